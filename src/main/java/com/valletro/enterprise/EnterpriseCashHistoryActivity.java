package com.valletro.enterprise;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.Message;
import app.PositionResult;
import app.util.AppUtils;
import app.util.ResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Cash history (602): the deposits and withdrawals of the account, the latest first.
 */
public class EnterpriseCashHistoryActivity extends EnterpriseBaseActivity {

    private final List<String> rows = new ArrayList<String>();

    private ArrayAdapter<String> adapter;

    protected ResponseListener historyListener = new ResponseListener() {

        @Override
        public void onResponse(Message message, Object response) {
            if (!(response instanceof PositionResult)) {
                return;
            }
            PositionResult history = (PositionResult) response;
            if (history.hasError()) {
                showServerError(history.getErrorCode(), history.getErrorMessage());
                return;
            }
            final List<String> list = new ArrayList<String>();
            for (int i = 0; i < history.getRowCount(); i++) {
                history.moveToRow(i);
                list.add(0, history.getRequestTime() + "  " + history.getStatus() + "\n"
                        + history.getCurrency() + " " + AppUtils.formatNumber(history.getAmount(), "#,##0.00") + "  "
                        + history.getReference() + "\n"
                        + getString(R.string.enterprise_trading_bank_account) + " : " + history.getBankCode() + " "
                        + history.getBankAccount() + "  " + history.getRemark());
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
        ListView list = new ListView(this);
        setTitledContentView(getString(R.string.enterprise_trading_history)).addView(list, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        titleBar.showButton(R.id.button_refresh);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        requestHistory();
    }

    private void requestHistory() {
        Message message = getSocketClient().createMessage(historyListener);
        message.put(0, getLoginId());
        message.put(54, getToken());
        message.put(2, getLanguage());
        message.put(20, "MB");
        progressDialog.show();
        sendRequest((short) 602, message);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_refresh) {
            requestHistory();
        } else {
            super.onClick(view);
        }
    }
}
