package com.valletro.enterprise;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.valletro.dzh.BaseActivity;
import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.Message;
import app.Protocol;
import app.data.AccountInfo;
import app.util.AppUtils;
import app.util.LookupTables;
import app.util.PriceStep;
import app.util.SettingsHelper;
import app.util.model.AccountState;
import app.util.model.AccountType;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

/**
 * The base of the trading screens: a progress dialog that is ready after onCreate, the error and
 * message alerts, the handling of a failed request, and the values that the trading requests
 * carry, read from the account state that the login keeps on the application.
 */
public abstract class EnterpriseBaseActivity extends BaseActivity {

    /** The spread table (506), from the login or TradingService; the tick sizes are read from it. */
    public static AccountInfo accountInfo;

    protected Dialog messageDialog;

    protected Dialog currentDialog;

    protected ProgressDialog loginProgressDialog;

    /** The bar at the bottom of the screen, hidden while the keyboard is open; null without one. */
    protected View footerView;

    protected AccountType accountTypePreference;

    /** The account state of the login; it also keeps the portfolio's last page. */
    protected AccountState sessionState;

    private DialogInterface.OnDismissListener alertDismissListener;

    private DialogInterface.OnDismissListener changePasswordDismissListener;

    /**
     * @return The trading client that the screens share (getSocketClient), for TradingService.
     */
    static Protocol getSharedClient() {
        return getSocketClient();
    }

    /**
     * @return A filter of the broadcast actions named, each after "com.valletro.fcfl.action.".
     */
    static IntentFilter actionFilter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("com.valletro.fcfl.action." + action);
        }
        return filter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MWinner app = (MWinner) getApplication();
        if (app.getAccountState() == null) {
            app.setAccountState(SettingsHelper.loadAccountState(this));
        }
        sessionState = app.getAccountState();
        PriceStep.getInstance().setSpreadTable(accountInfo);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading));
        // A reply of the quote server (ServerRequestTask) closes the loading dialog; it ends the
        // wait of the progress dialog too, as for the portfolio's quotes.
        loadingDialog = new Dialog(this, R.style.loadingProgressDialog) {
            @Override
            public void dismiss() {
                super.dismiss();
                dismissProgressDialog();
            }
        };
        loadingDialog.setContentView(R.layout.loading_progress_bar);
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(this);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        footerView = findViewById(R.id.layout_main_menu_bar_container);
    }

    @Override
    protected void onDestroy() {
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * Replies of the quote server that a screen does not take end the wait for them.
     */
    @Override
    public void onResponse(String requestType, List<?> result) {
        dismissProgressDialog();
    }

    /**
     * Hides the progress dialog but keeps it, as the screens show it again with
     * progressDialog.show().
     */
    @Override
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected void dismissDialogs() {
        for (Dialog dialog : new Dialog[] {messageDialog, currentDialog, loginProgressDialog, progressDialog}) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public void setAlertDismissListener(DialogInterface.OnDismissListener listener) {
        alertDismissListener = listener;
    }

    /**
     * @param listener Called when an alert without an error code is dismissed: the login's request
     * to change the password.
     */
    public void setChangePasswordDismissListener(DialogInterface.OnDismissListener listener) {
        changePasswordDismissListener = listener;
    }

    /**
     * Shows an error of the server, from any thread, and ends the wait for the request.
     */
    public void showErrorAlert(final String code, final String message) {
        final boolean hasCode = code != null && code.length() > 0;
        String text = message != null && message.length() > 0 ? message : hasCode ? code : "";
        if (hasCode && !text.equals(code)) {
            text += " (" + code + ")";
        }
        openAlert(getString(R.string.error), text, code == null ? changePasswordDismissListener : alertDismissListener);
    }

    public void showError(String code, String message) {
        showErrorAlert(code, message);
    }

    public void showServerError(String code, String message) {
        showErrorAlert(code, message);
    }

    public void handleError(String code, String message) {
        showErrorAlert(code, message);
    }

    /**
     * Tells that a request failed before the server answered: a timeout, an unknown host, or
     * another network error.
     */
    public void handleRequestError(Message request, Exception e) {
        int text = e instanceof SocketTimeoutException ? R.string.network_error_time_out
                : e instanceof UnknownHostException ? R.string.network_error_no_connection : R.string.network_error;
        openAlert(getString(R.string.network_error_title), getString(text), alertDismissListener);
    }

    public void handleException(Message request, Exception e) {
        handleRequestError(request, e);
    }

    public void onRequestError(Message request, Exception e) {
        handleRequestError(request, e);
    }

    public void showMessage(String message) {
        showMessageWithListener(message, alertDismissListener);
    }

    public void showMessageWithListener(String message, DialogInterface.OnDismissListener listener) {
        openAlert(null, message, listener);
    }

    /**
     * The account logged in elsewhere: the session is over.
     */
    public void handleLoginConflict(String code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialogs();
                forceLogout();
            }
        });
    }

    private void openAlert(final String title, final String message, final DialogInterface.OnDismissListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (loginProgressDialog != null) {
                    loginProgressDialog.dismiss();
                }
                if (isFinishing()) {
                    return;
                }
                if (messageDialog != null) {
                    messageDialog.dismiss();
                }
                messageDialog = title == null
                        ? AppUtils.createMessageDialog(EnterpriseBaseActivity.this, message, getString(R.string.ok), null)
                        : AppUtils.createAlertIconDialog(EnterpriseBaseActivity.this, title, message, getString(R.string.ok), null);
                messageDialog.setOnDismissListener(listener);
                messageDialog.show();
            }
        });
    }

    /** Field 0 of a request, the account code: the login's account, else the id the user typed. */
    public String getLoginId() {
        AccountState state = ((MWinner) getApplication()).getAccountState();
        return state != null ? state.getAccountId() : "";
    }

    /** Field 1 of a request, the password of the login. */
    public String getLoginPassword() {
        AccountState state = ((MWinner) getApplication()).getAccountState();
        return state != null && state.getPassword() != null ? state.getPassword() : "";
    }

    /** Field 54 of a request, the id of the trading session that the login opened. */
    public String getToken() {
        AccountState state = ((MWinner) getApplication()).getAccountState();
        return state != null && state.getSessionId() != null ? state.getSessionId() : "";
    }

    /** Field 25 of a request, the language of the screens as the server names it (EN, SC, TC ...). */
    public String getLanguage() {
        return LookupTables.languageCodes[userSettings.getLanguage()].toUpperCase();
    }
}
