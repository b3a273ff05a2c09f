/*
 * Without a session, onCreate hands off to the enterprise login through startSwitchDialog(101) and
 * stops. Otherwise it fills both date fields, binds the list and sends request 602. The reply
 * reaches historyListener, which formats every row on the listener's thread and then swaps the
 * list contents on the UI thread. The refresh button resends the request with whatever dates are
 * typed at that moment.
 */
package com.valletro.enterprise;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.Message;
import app.PositionResult;
import app.util.AppUtils;
import app.util.ResponseListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Cash history (602, cashIo): the deposits and withdrawals from one date to another (fields 606
 * and 607, yyyy-MM-dd; the last month to start with), one row per entry of the reply; the
 * refresh button asks again.
 */
public class EnterpriseCashHistoryActivity extends EnterpriseBaseActivity {

    /**
     * This is the adapter's backing list; it is changed only on the UI thread, each time followed
     * by notifyDataSetChanged.
     */
    private final List<String> rows = new ArrayList<String>();

    private ArrayAdapter<String> adapter;

    private EditText fromDateInput;

    private EditText toDateInput;

    protected ResponseListener historyListener = new ResponseListener() {

        @Override
        public void onResponse(Message message, Object response) {
            // Any other kind of reply is ignored, so the rows and the progress dialog stay as they
            // are.
            if (!(response instanceof PositionResult)) {
                return;
            }
            PositionResult history = (PositionResult) response;
            if (history.hasError()) {
                // A server error shows its code with the generic fund message and leaves the
                // previous rows in place; the alert also closes the progress dialog.
                showServerError(history.getErrorCode(), getString(R.string.enterprise_trading_fund_common_error_message));
                return;
            }
            // Rows are built into a local list first, so the adapter's list is never changed off
            // the UI thread.
            final List<String> list = new ArrayList<String>();
            for (int i = 0; i < history.getRowCount(); i++) {
                // moveToRow(i) positions the result so that the following getters read entry i.
                history.moveToRow(i);
                // Each entry becomes four lines: id, status and reference; currency, amount with
                // two decimals, and remark; the bank code and account; and the request and process
                // times.
                list.add(history.getTransactionId() + "  " + history.getStatus() + "  " + history.getReference() + "\n"
                        + history.getCurrency() + " " + AppUtils.formatNumber(history.getAmount(), "#,##0.00") + "  "
                        + history.getRemark() + "\n"
                        + getString(R.string.enterprise_trading_bank_account) + " : " + history.getBankCode() + " "
                        + history.getBankAccount() + "\n"
                        + history.getRequestTime() + " / " + history.getProcessTime());
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rows.clear();
                    rows.addAll(list);
                    adapter.notifyDataSetChanged();
                    dismissProgressDialog();
                }
            });
        }

        @Override
        public void onError(Message message, Exception e) {
            // A request that fails before any reply shows a network alert, which also ends the
            // progress wait.
            handleRequestError(message, e);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (((MWinner) getApplication()).getSession() == null) {
            AppUtils.startSwitchDialog(this, 101, false);
            // Returning here skips setContentView, so none of the fields below are set up.
            return;
        }
        setContentView(R.layout.enterprise_cash_history);
        setTitleBarString(getString(R.string.enterprise_trading_history));
        titleBar.showButton(R.id.button_refresh);
        SimpleDateFormat format = new SimpleDateFormat(AppUtils.dateFormat);
        Calendar day = Calendar.getInstance();
        toDateInput = dateInput(R.id.edit_text_to_date, format.format(day.getTime()));
        // The end date is today, and the calendar is moved back one month for the start. Calendar
        // clamps the day, so the 31st goes back to the last day of a shorter month.
        day.add(Calendar.MONTH, -1);
        fromDateInput = dateInput(R.id.edit_text_from_date, format.format(day.getTime()));
        ListView list = (ListView) findViewById(R.id.list_view_cash_history);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        requestHistory();
    }

    private EditText dateInput(int id, String date) {
        EditText input = (EditText) findViewById(id);
        // The hint shows the expected pattern whenever the user clears the field.
        input.setHint(AppUtils.dateFormat);
        input.setText(date);
        return input;
    }

    private void requestHistory() {
        Message message = getSocketClient().createMessage(historyListener);
        message.put(0, getLoginId());
        message.put(54, getToken());
        // The dates are sent exactly as typed, without any check in this screen.
        message.put(606, fromDateInput.getText().toString());
        message.put(607, toDateInput.getText().toString());
        // The dialog is shown before sending; a reply, a server error or a network failure hides
        // it again.
        progressDialog.show();
        sendRequest((short) 602, message);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_refresh) {
            // Each refresh replaces every row with the new reply rather than appending to them.
            requestHistory();
        } else {
            super.onClick(view);
        }
    }
}
