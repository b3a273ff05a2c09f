/*
 * Collects a deposit on the withdraw layout: a currency row that opens a single-choice dialog,
 * four text fields and a confirm button. On confirm it checks amount, bank code and bank account
 * in that order and stops at the first empty one. If all are filled, it sends request 600 with
 * login id, token and fields 601 to 605, and depositListener shows either the server error or a
 * request-received message. selectedCurrencyIndex links the picker dialog to the shown currency,
 * so the dialog reopens on the last choice. Without a session, onCreate opens the switch dialog
 * and returns before any view is built.
 */
package com.valletro.enterprise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.Message;
import app.StatusCheck;
import app.util.AppUtils;
import app.util.ResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Deposit (600, cashIn): the withdraw screen's form and checks (currency, amount, remarks, bank
 * code and account), sent as a deposit.
 */
public class EnterpriseDepositActivity extends EnterpriseBaseActivity implements DialogInterface.OnClickListener {

    /**
     * The position in this array is the index held by selectedCurrencyIndex and passed back as the
     * dialog's which, so the dialog's names must keep this order.
     */
    private static final int[] currencyResIds = {
            R.string.enterprise_trading_hkd,
            R.string.enterprise_trading_cny,
            R.string.enterprise_trading_usd
    };

    private TextView currencyText;
    private EditText amountInput;
    private EditText remarksInput;
    private EditText bankCodeInput;
    private EditText bankAccountInput;

    /**
     * Starts at 0 to match the first currency that onCreate writes into currencyText.
     */
    private int selectedCurrencyIndex = 0;

    /** As the withdraw's: an error shows the fixed message with the reply's code. */
    protected ResponseListener depositListener = new ResponseListener() {

        @Override
        public void onResponse(Message message, Object response) {
            // Replies of any other type are ignored without a message.
            if (response instanceof StatusCheck) {
                StatusCheck r = (StatusCheck) response;
                if (r.hasError()) {
                    showServerError(r.getErrorCode(), getString(R.string.enterprise_trading_fund_common_error_message));
                } else {
                    showMessage(getString(R.string.enterprise_order_status_request_received));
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
        // The early return leaves every view field null and registers no click listener, so none
        // of the handlers below can run.
        if (((MWinner) getApplication()).getSession() == null) {
            AppUtils.startSwitchDialog(this, 101, false);
            return;
        }
        setContentView(R.layout.enterprise_fund_withdraw);
        setTitleBarString(getString(R.string.enterprise_trading_deposit));
        currencyText = (TextView) findViewById(R.id.text_view_withdraw_currency);
        amountInput = (EditText) findViewById(R.id.edit_text_withdraw_amount);
        remarksInput = (EditText) findViewById(R.id.edit_text_withdraw_remarks);
        bankCodeInput = (EditText) findViewById(R.id.edit_text_withdraw_bank_code);
        bankAccountInput = (EditText) findViewById(R.id.edit_text_withdraw_bank_account);
        // Shows entry 0 so the visible text agrees with the starting selectedCurrencyIndex before
        // any choice is made.
        currencyText.setText(currencyResIds[0]);
        // The currency row and the confirm button both reach onClick(View) below.
        findViewById(R.id.relative_layout_withdraw_currency).setOnClickListener(this);
        findViewById(R.id.button_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The choice dialog calls this; which is the tapped position in names, and names is built
        // in currencyResIds order, so tapping the third entry gives 2 and shows the USD string.
        dialog.dismiss();
        selectedCurrencyIndex = which;
        currencyText.setText(currencyResIds[which]);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.relative_layout_withdraw_currency:
                // The names are rebuilt from resources on each open, in the same order as
                // currencyResIds.
                List<String> names = new ArrayList<String>();
                for (int id : currencyResIds) {
                    names.add(getString(id));
                }
                // Passing this as the choice listener routes the pick to onClick(DialogInterface,
                // int), and selectedCurrencyIndex marks the checked entry.
                currentDialog = new AlertDialog.Builder(this).setTitle(R.string.enterprise_trading_currency)
                        .setSingleChoiceItems(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names),
                                selectedCurrencyIndex, this).create();
                currentDialog.show();
                break;
            case R.id.button_confirm:
                // The withdraw's checks: the first empty field of amount, bank code, bank account.
                if (amountInput.getText().toString().equals("")) {
                    // Only an empty string is refused: text made only of spaces passes, and the
                    // amount is never parsed as a number here. Remarks are not checked at all.
                    showMessage(getString(R.string.enterprise_trading_input_amount_empty));
                } else if (bankCodeInput.getText().toString().equals("")) {
                    showMessage(getString(R.string.enterprise_trading_input_bank_code_empty));
                } else if (bankAccountInput.getText().toString().equals("")) {
                    showMessage(getString(R.string.enterprise_trading_input_bank_account_empty));
                } else {
                    Message message = getSocketClient().createMessage(depositListener);
                    message.put(0, getLoginId());
                    message.put(54, getToken());
                    // Field 601 gets the displayed currency text, not the index.
                    message.put(601, currencyText.getText().toString());
                    message.put(602, amountInput.getText().toString());
                    message.put(603, remarksInput.getText().toString());
                    message.put(604, bankCodeInput.getText().toString());
                    message.put(605, bankAccountInput.getText().toString());
                    sendRequest((short) 600, message);
                }
                break;
            default:
                // Any other id, such as a title bar button, is handled by the base activity.
                super.onClick(view);
                break;
        }
    }
}
