/*
 * Lists the account's IPO applications fetched with request 608 and cancels a tapped one with
 * request 609 after a confirmation dialog. historyListener builds the display rows and the
 * matching application ids in local lists, then replaces rows and applicationIds together on the
 * UI thread. This keeps a list position valid for both lists. After a successful cancel,
 * cancelListener fetches the history again so the list shows the new state. The progress dialog is
 * opened only by onCreate and the refresh button, and it is closed when a history reply is shown.
 */
package com.valletro.enterprise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.AccountInfo;
import app.Message;
import app.StatusCheck;
import app.util.AppUtils;
import app.util.ResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * eIPO application history: the applications of the account (608); a tap on one cancels it after
 * a confirmation (609), and the list is fetched again.
 */
public class EnterpriseIpoHistoryActivity extends EnterpriseBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Backing list of the adapter; it only changes inside the UI-thread runnable.
     */
    private final List<String> rows = new ArrayList<String>();

    /**
     * Runs in step with rows: the id at a position belongs to the row shown there.
     */
    private final List<String> applicationIds = new ArrayList<String>();

    private ArrayAdapter<String> adapter;

    protected ResponseListener historyListener = new ResponseListener() {

        @Override
        public void onResponse(Message message, Object response) {
            // Replies of other types leave the list and the progress dialog unchanged.
            if (!(response instanceof AccountInfo)) {
                return;
            }
            AccountInfo application = (AccountInfo) response;
            if (application.hasError()) {
                // Returning here keeps the previous rows and ids.
                showServerError(application.getErrorCode(), getString(R.string.enterprise_trading_fund_common_error_message));
                return;
            }
            // Built locally so the shared lists are touched only on the UI thread, in one step.
            final List<String> list = new ArrayList<String>();
            final List<String> ids = new ArrayList<String>();
            for (int i = 0; i < application.getRowCount(); i++) {
                application.moveToRow(i);
                // Each row shows the product code and application id, then quantity with currency
                // and amount, then status and applied time.
                list.add(application.getProductCode() + "  " + getString(R.string.enterprise_order_status_order_no) + " : "
                        + application.getApplicationId() + "\n"
                        + getString(R.string.enterprise_trading_quantity) + " : " + application.getAppliedQuantity() + "  "
                        + getString(R.string.enterprise_trading_amount) + " : " + application.getCurrency() + " "
                        + application.getAppliedAmount() + "\n"
                        + getString(R.string.enterprise_order_status_status) + " : " + application.getApplicationStatus() + "  "
                        + application.getAppliedTime());
                // Added in the same iteration as the row text, so both lists keep the same order.
                ids.add(application.getApplicationId());
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rows.clear();
                    rows.addAll(list);
                    applicationIds.clear();
                    applicationIds.addAll(ids);
                    adapter.notifyDataSetChanged();
                    // Closes the progress dialog opened in onCreate or by refresh; a refetch after
                    // a cancel opens none.
                    dismissProgressDialog();
                }
            });
        }

        @Override
        public void onError(Message message, Exception e) {
            handleRequestError(message, e);
        }
    };

    protected ResponseListener cancelListener = new ResponseListener() {

        @Override
        public void onResponse(Message message, Object response) {
            if (response instanceof StatusCheck) {
                StatusCheck r = (StatusCheck) response;
                if (r.hasError()) {
                    showServerError(r.getErrorCode(), getString(R.string.enterprise_trading_fund_common_error_message));
                } else {
                    // A refetch only on success, so the cancelled application's new status
                    // replaces the old row.
                    requestHistory();
                }
            }
        }

        @Override
        public void onError(Message message, Exception e) {
            handleRequestError(message, e);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (((MWinner) getApplication()).getSession() == null) {
            AppUtils.startSwitchDialog(this, 101, false);
            return;
        }
        setContentView(R.layout.enterprise_ipo_history);
        setTitleBarString(getString(R.string.enterprise_trading_eipo_application_history));
        ListView list = (ListView) findViewById(R.id.list_view_ipo_history);
        titleBar.showButton(R.id.button_refresh);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Shown here rather than in requestHistory, so the refetch after a cancel runs without it.
        progressDialog.show();
        requestHistory();
    }

    private void requestHistory() {
        Message message = getSocketClient().createMessage(historyListener);
        message.put(0, getLoginId());
        message.put(54, getToken());
        sendRequest((short) 608, message);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read when the tap happens and captured by the confirm listener, so a refresh while the
        // dialog is open does not change which application is cancelled.
        final String applicationId = applicationIds.get(position);
        currentDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.enterprise_trading_eipo_application_history))
                .setMessage(getString(R.string.enterprise_trading_eipo_cancel_confirm) + "\n" + rows.get(position))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message message = getSocketClient().createMessage(cancelListener);
                        message.put(0, getLoginId());
                        message.put(54, getToken());
                        // Field 100 carries the application id of the tapped row.
                        message.put(100, applicationId);
                        sendRequest((short) 609, message);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        currentDialog.show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_refresh) {
            // Refresh opens the progress dialog before it fetches, as onCreate does.
            progressDialog.show();
            requestHistory();
        } else {
            super.onClick(view);
        }
    }
}
