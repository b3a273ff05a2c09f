/*
 * Collects a withdrawal: a currency chosen in a single-choice dialog from three fixed string
 * resources, plus amount, remarks, bank code and bank account. It sends them as request type 601
 * with withdrawListener as the callback. onClick(View) checks that amount, bank code and bank
 * account are non-empty, in that order, before submitting, and onClick(DialogInterface) records
 * the chosen currency. A global layout listener on the content view hides the footer while the
 * soft keyboard looks open and shows it again when it closes.
 */
package com.valletro.enterprise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.util.AppUtils;
import app.util.ResponseListener;
import app.Message;
import app.StatusCheck;

import java.util.List;
import java.util.Vector;

@Deprecated
public class EnterpriseWithdrawActivity extends EnterpriseBaseActivity implements View.OnClickListener,
        DialogInterface.OnClickListener
{
    private TextView currencyText;
    private EditText amountInput;
    private EditText remarksInput;
    private EditText bankCodeInput;
    private EditText bankAccountInput;
    private RelativeLayout currencyLayout;
    private Button confirmButton;

    private ArrayAdapter<String> currencyAdapter;
    private List<String> currencyNames = new Vector<String>();
    /**
     * Index into currencyResIds and currencyNames. It starts at 0, so the first currency is
     * checked when the dialog first opens.
     */
    private int selectedCurrencyIndex = 0;

    /**
     * The order fixes the dialog positions: the index passed to onClick(DialogInterface) picks the
     * entry at the same index here.
     */
    private static final int[] currencyResIds = 
    {
        R.string.enterprise_trading_hkd,
        R.string.enterprise_trading_cny,
        R.string.enterprise_trading_usd
    };

    /**
     * The withdraw request listener.
     */
    protected ResponseListener withdrawListener =
            new ResponseListener()
    {
        // On error it shows a fixed common message, whatever text the server sent. On success the
        // confirmation is posted to the UI thread.
        @Override
        public void onResponse(Message msg, final Object packet)
        {
            if (packet instanceof StatusCheck)
            {
                StatusCheck response = (StatusCheck) packet;
                if (response.hasError())
                {
                    EnterpriseWithdrawActivity.super.showServerError(response.getErrorCode(),
                            getString(R.string.enterprise_trading_fund_common_error_message));
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showMessage(getResources().getString(R.string.enterprise_trading_withdraw_success_message));
                        }
                    });
                }
            }
        }
        
        @Override
        public void onError(Message msg, Exception error)
        {
            // Transport failures go to the base-class handler.
            EnterpriseWithdrawActivity.super.handleRequestError(msg, error);
        }
    };

    /*
     * (non-Javadoc)
     * 
     * @see com.valletro.enterprise.EnterpriseBaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Without a session, the switch dialog starts with code 101 and the form is never built.
        if (((MWinner) getApplication()).getSession() == null) {
            AppUtils.startSwitchDialog(this, 101, false);
        } else {
            setContentView(R.layout.enterprise_fund_withdraw);
            super.setTitleBarString(getString(R.string.enterprise_trading_withdraw));

            // bindViews must come first, because setupViews uses the views it finds.
            bindViews();
            setupViews();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valletro.enterprise.EnterpriseBaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valletro.enterprise.EnterpriseBaseActivity#onResponse(java.lang.String, java.util.List)
     */
    @Override
    public void onResponse(String packetType, List<?> results)
    {
    }

    /**
     * Bind views.
     */
    private void bindViews()
    {
        currencyText = findViewById(R.id.text_view_withdraw_currency);
        amountInput = findViewById(R.id.edit_text_withdraw_amount);
        remarksInput = findViewById(R.id.edit_text_withdraw_remarks);
        bankCodeInput = findViewById(R.id.edit_text_withdraw_bank_code);
        bankAccountInput = findViewById(R.id.edit_text_withdraw_bank_account);
        currencyLayout = findViewById(R.id.relative_layout_withdraw_currency);
        confirmButton = findViewById(R.id.button_confirm);

        // Keeps the soft keyboard hidden when the screen opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Submit withdraw.
     */
    private void submitWithdraw()
    {
        // The currency is taken from the displayed text. Any case of "cny" is sent as "CNY"; other
        // currencies are sent exactly as displayed.
        String currencyStr = currencyText.getText().toString();
        if(currencyStr.equalsIgnoreCase("CNY"))
            currencyStr = "CNY";
        
        // The message is bound to withdrawListener, so the reply goes to it. The amount and bank
        // fields are sent as raw text, unparsed.
        Message msg = super.getSocketClient().createMessage(withdrawListener);
        msg.put(0, super.getLoginId());
        msg.put(54, super.getToken());
        msg.put(601, currencyStr);
        msg.put(602, amountInput.getText().toString());
        msg.put(603, remarksInput.getText().toString());
        msg.put(604, bankCodeInput.getText().toString());
        msg.put(605, bankAccountInput.getText().toString());

        super.sendRequest((short) 601, msg);
    }

    /**
     * Setup views.
     */
    private void setupViews()
    {
        // Cleared first so calling setupViews again does not duplicate the currency entries.
        currencyNames.clear();
        for (int ii = 0; ii < currencyResIds.length; ++ii)
        {
            currencyNames.add(getResources().getString(currencyResIds[ii]));
        }
        // Shows the first currency by default, matching selectedCurrencyIndex 0.
        currencyText.setText(currencyNames.get(0));
        currencyLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        
        // Backs the single-choice list in the currency dialog.
        currencyAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, currencyNames);

        watchKeyboardVisibility();
    }

    /**
     * On each layout pass it compares the root view height with the visible window height. For
     * example, a root of 1920 with a visible frame of 1100 gives 820, so the keyboard counts as
     * open and the footer is hidden. keyboardVisible ensures footer visibility changes only on an
     * open or close transition, not on every pass.
     */
    public void watchKeyboardVisibility()
    {
        final View content = this.getWindow().getDecorView().findViewById(android.R.id.content);
        
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
        
            @Override
            public void onGlobalLayout() {
        
                Rect r = new Rect();
                EnterpriseWithdrawActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        
                int heightDiff = content.getRootView().getHeight() - r.height();
        
                if (heightDiff > 100) { // more than 100 pixels means the keyboard is open
                    if (!keyboardVisible && footerView != null) {
                        footerView.setVisibility(View.GONE);
                    }
                    keyboardVisible = true;
                    
                } else if (keyboardVisible) {
                    if (footerView != null) {
                        footerView.setVisibility(View.VISIBLE);
                    }
                    keyboardVisible = false;
                }
            }
        });
    }
    /**
     * Shared across layout passes so the footer is toggled only when the keyboard state changes.
     */
    boolean keyboardVisible = false;

    // Listeners

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        // which is the tapped row's index, in the same order as currencyResIds. It is stored so
        // the dialog reopens with this currency checked.
        selectedCurrencyIndex = which;
        currencyText.setText(getString(currencyResIds[which]));
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.relative_layout_withdraw_currency:
                // Cancels any earlier dialog so only one currency dialog is shown at a time.
                if (alertDialog != null)
                {
                    alertDialog.cancel();
                }
                alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.enterprise_trading_currency))
                        .setSingleChoiceItems(currencyAdapter, selectedCurrencyIndex, this).create();
                alertDialog.setOnDismissListener(super.getDismissListener());
                alertDialog.show();
                break;
            case R.id.button_confirm:
                
                // Only the first empty field gets a message, and remarks are optional. Only an
                // exactly empty string fails, so a single space passes.
                if (amountInput.getText().toString().equals(""))
                {
                    showMessage(getResources().getString(R.string.enterprise_trading_input_amount_empty));
                }
                else if (bankCodeInput.getText().toString().equals(""))
                {
                    showMessage(getResources().getString(R.string.enterprise_trading_input_bank_code_empty));
                }
                else if (bankAccountInput.getText().toString().equals(""))
                {
                    showMessage(getResources().getString(R.string.enterprise_trading_input_bank_account_empty));
                }
                else
                {
                    submitWithdraw();
                }
                break;
            default:
                // Other clicks are handled by the base activity.
                super.onClick(view);
                break;
        }
    }
}
