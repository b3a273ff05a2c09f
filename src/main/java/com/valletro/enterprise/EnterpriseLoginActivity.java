/*
 * Drives an enterprise trading login screen. The user's id and password go through a background
 * configuration fetch and then a pair of socket requests. The login reply then picks one of four
 * paths: a one-time password dialog, a second password dialog that asks for chosen character
 * positions, a registration reminder, or a session request with code "13" straight away. A
 * broadcast receiver handles replies from the trading service and drives the same dialogs, so both
 * paths share twoFactorState, pendingPassword, otpPrefix and the digit field lists. Every dialog
 * is built once in onCreate and must exist before any callback or broadcast shows it. A password
 * change goes out as a socket request or as a broadcast, depending on whether the application
 * marks a change as pending.
 */
package com.valletro.enterprise;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valletro.dzh.LandingActivity;
import com.valletro.dzh.MWinner;
import com.valletro.dzh.data.LegacyDatabase;
import com.valletro.fcfl.R;

import app.data.AccountInfo;
import app.StatusCheck;
import app.LoginResult;
import app.Message;
import app.util.AppLauncher;
import app.util.BackgroundTask;
import app.util.AppUtils;
import app.util.DecimalFormats;
import app.util.LookupTables;
import app.util.ResponseListener;
import app.util.SessionKeys;
import app.util.SettingsHelper;
import app.util.Startup;
import app.util.model.AccountState;
import app.util.model.AccountType;
import app.util.model.KeyValueParser;
import app.util.model.LanguageSettings;
import app.util.model.TradeSession;
import app.util.stats.Tracker;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * The activity listens to itself in several roles: dismissal of its own alerts (which ends the
 * screen), focus changes on the password field, view clicks, the change-password dialog button and
 * the account type spinner.
 */
public class EnterpriseLoginActivity extends EnterpriseBaseActivity
        implements DialogInterface.OnDismissListener, View.OnFocusChangeListener,
        View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener {

    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private TextView errorView;
    private TextView methodView;
    private LinearLayout buttonLayout;
    private Button confirmButton;
    private Button cancelButton;

    /**
     * Shown when the server asks for selected characters of a second password; its eight digit
     * fields are held in passwordDigitEdits.
     */
    private Dialog secondPasswordDialog;
    private TextView secondPasswordHintView;

    /**
     * A single dialog serves every kind of one-time code (email, SMS, authenticator, software
     * token); its title and hint text are rewritten each time before it is shown.
     */
    private Dialog oneTimePasswordDialog;
    private TextView oneTimePasswordHint;
    private TextView emailHintView;
    private EditText oneTimePasswordEdit;

    private Dialog registrationDialog;

    private TextView typeText;
    private ArrayAdapter<AccountType> typeAdapter;
    private Spinner typeSpinner;

    /**
     * Set from the "IP" value of the configuration response fetched in LoginInitTask.
     */
    private String serverIp;
    private LanguageSettings settings;

    private PlaceholderTask placeholderTask;
    private LoginInitTask loginInitTask;

    private EditText userIdEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private Button moreButton;
    private View rememberLayout;
    private CheckBox rememberCheckBox;
    private View telLayout;

    private Dialog changePasswordDialog;
    private View changeIdContainer;
    private View oldPasswordContainer;
    private EditText dialogUserIdEdit;

    private DialogInterface.OnDismissListener dismissListener = null;

    private String message = "";
    /**
     * Holds the new password while the trading service starts; the receiver sends it in a
     * change-password request when a CONNTECTED broadcast arrives with the pending flag set.
     */
    private String pendingPassword = "";

    /**
     * The eight digit fields in layout order, so index 0 is the first character. A field's enabled
     * state marks a position the user must fill, and both the confirm handler and the
     * focus-advance watcher read it.
     */
    private ArrayList<EditText> passwordDigitEdits = new ArrayList<EditText>();
    /**
     * Position labels paired by index with passwordDigitEdits; a label is visible only for a
     * position the server asked for.
     */
    private ArrayList<TextView> passwordOrderViews = new ArrayList<TextView>();
    /**
     * Written by the digit TextWatcher and read by the Runnable it posts, so focus moves only
     * after the current text event has finished.
     */
    EditText focusedEdit = null;
    EditText nextEdit = null;
    /**
     * Registration expiry reformatted as yyyy/MM/dd for the reminder dialog text.
     */
    private String expiryDate = "";

    private List<AccountType> typeList = new Vector<AccountType>();

    private String sessionKey = null;
    private String sessionToken = null;
    private String sessionId = null;

    private boolean pendingDialogFlag = false;

    private long startTimeMillis = 0;

    /**
     * Set to REGISTER by EBROKER_LOGIN_SUCCESS with type "-1", or to RESEND by type "5" with
     * status "0", "-1" or "-2"; only RESEND is checked, by the resend-code response handler.
     */
    private TwoFactorState twoFactorState = TwoFactorState.NONE;

    enum TwoFactorState {
        NONE,
        REGISTER,
        RESEND
    }

    /**
     * Copied from the login reply and put before whatever code the user types in
     * submitOneTimePassword.
     */
    private String otpPrefix = "";
    /**
     * Letter and digit pairs from the login reply; only auth method "P" reads them, to choose
     * which digit fields to enable.
     */
    private String passwordOrderCode = "";

    /**
     * Seconds left on the one-time password timer; countdownRunnable reads it and counts it down.
     */
    private int countdown = 0;

    /**
     * True while a change opened by the EBROKER_CHANGE_PASSWORD_DIALOG broadcast is in progress. A
     * success then goes on to the session request instead of only showing a message.
     */
    private boolean changingPassword = false;

    /**
     * Created with the activity, so it posts to the thread that built it; countdownRunnable
     * reposts itself through it.
     */
    private Handler handler = new Handler();
    private BroadcastReceiver receiver;

    // Counts the one-time password timer down once a second, then enables the confirm button.
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Starting at 3, the runs show 2, 1 and 0 one second apart, and the next run finds
            // zero and enables the button. The negative slot carries the confirm label, so the
            // code cannot be confirmed until the count ends.
            if (countdown > 0) {
                countdown--;
                oneTimePasswordHint.setText(getString(R.string.enterprise_2fa_one_time_password_message, "" + countdown));
                handler.postDelayed(EnterpriseLoginActivity.this.countdownRunnable, 1000);
            } else if (countdown == 0) {
                ((AlertDialog) oneTimePasswordDialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            }
        }
    };

    /**
     * The receiver is only built here. Its onReceive runs after onResume registers it, by which
     * time onCreate has already built the dialogs and views it uses.
     */
    public EnterpriseLoginActivity() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // An intent without an action is ignored.
                if (action != null) {
                    // Either CONNTECTED action means the trading service is up. The application's
                    // pending-change flag decides whether to push the held new password or to go
                    // on with login.
                    if (action.equals("com.valletro.fcfl.action.EBROKER_CONNTECTED") ||
                            action.equals("com.valletro.fcfl.action.TOPTRADER_CONNTECTED")) {
                        MWinner application = (MWinner) getApplication();

                        Intent sendIntent;
                        if (application.isPasswordChangePending()) {
                            // The flag is cleared before the request is built, so each pending
                            // change is sent only once even if a second connection broadcast
                            // comes.
                            application.setPasswordChangePending(false);

                            sendIntent = new Intent();
                            sendIntent.setAction("com.valletro.fcfl.action.EBROKER_CHANGE_PASSWORD_REQUEST");
                            // setPackage limits delivery of the change request to receivers inside
                            // this application.
                            sendIntent.setPackage(context.getPackageName());
                            sendIntent.putExtra("message", pendingPassword);
                        } else {
                            sendIntent = new Intent();
                            // The EBROKER connection continues with EBROKER_LOGIN; the TOPTRADER
                            // connection asks for a session with TOPTRADER_GETSESSION.
                            sendIntent.setAction(
                                    action.equals("com.valletro.fcfl.action.EBROKER_CONNTECTED") ?
                                            "com.valletro.fcfl.action.EBROKER_LOGIN" :
                                            "com.valletro.fcfl.action.TOPTRADER_GETSESSION"
                            );
                        }
                        context.sendBroadcast(sendIntent);
                    } else if (action.equals("com.valletro.fcfl.action.TOPTRADER_LOGIN_SUCCESS")) {
                        MWinner application = (MWinner) getApplication();
                        AccountState accountState = application.getAccountState();
                        TradeSession session = application.getTradeSession();

                        // No password order means no second password step, so the "13" session
                        // request starts at once from the stored user id and password hash.
                        if (accountState.getPasswordOrder() == null
                                || "".equals(accountState.getPasswordOrder())) {
                            serverTask = new ServerRequestTask();
                            serverTask.execute("13", SessionKeys.buildLoginUrl((MWinner) getApplication(), session.getUserId(), session.getPasswordHash()));
                        } else {
                            // Other dialogs are closed before the second password dialog opens
                            // over the screen.
                            dismissDialogs();

                            try {
                                for (TextView tv : passwordOrderViews) {
                                    tv.setVisibility(View.INVISIBLE);
                                }

                                // Each character of the order is a 1-based field position. For
                                // "135", fields 1, 3 and 5 (list indexes 0, 2 and 4) are enabled
                                // and labelled. A non-digit or a position outside 1 to 8 throws,
                                // and the catch skips the dialog and sends the session request
                                // instead.
                                for (int i = 0; i < accountState.getPasswordOrder().length(); i++) {
                                    int index = Integer.parseInt(accountState.getPasswordOrder().charAt(i) + "");
                                    passwordDigitEdits.get(index - 1).setEnabled(true);
                                    passwordOrderViews.get(index - 1).setVisibility(View.VISIBLE);
                                }

                                // clean two factors
                                //
                                for (EditText et : passwordDigitEdits) {
                                    et.setText("");
                                }

                                secondPasswordDialog.show();
                            } catch (Exception e) {
                                serverTask = new ServerRequestTask();
                                serverTask.execute("13", SessionKeys.buildLoginUrl((MWinner) getApplication(), session.getUserId(), session.getPasswordHash()));
                            }
                        }
                    } else if (action.equals("com.valletro.fcfl.action.EBROKER_LOGIN_SUCCESS")) {
                        // type_id chooses the second factor: "-1" registration, "2" email, "3"
                        // SMS, "4" authenticator, "5" software token. A missing or any other value
                        // falls through to finishing the login below.
                        String typeId = intent.getStringExtra("type_id");
                        // For email and SMS this extra is where the code was sent; it is added in
                        // brackets after the second hint line.
                        String destination = intent.getStringExtra("message");

                        if (typeId != null) {
                            if ("-1".equals(typeId)) {
                                // Both progress dialogs may still be open from the login request,
                                // so each one is closed if it exists before the second factor
                                // screen shows.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                if (loginProgressDialog != null) {
                                    loginProgressDialog.dismiss();
                                }

                                twoFactorState = TwoFactorState.REGISTER;

                                // Registration mode swaps the input area for a headline and
                                // relabels the login, tel and more buttons. Each button's current
                                // label is saved in its tag before its new text is set.
                                findViewById(R.id.layout_input).setVisibility(View.GONE);
                                findViewById(R.id.layout_headline).setVisibility(View.VISIBLE);

                                Button button = (Button) findViewById(R.id.button_login);
                                button.setTag(button.getText().toString());
                                button.setText(R.string.enterprise_2fa_register_button_register);

                                button = (Button) findViewById(R.id.layout_tel);
                                button.setTag(button.getText().toString());
                                button.setText(R.string.cancel);

                                button = (Button) findViewById(R.id.button_more);
                                button.setTag(button.getText().toString());
                                button.setText(R.string.enterprise_2fa_register_button_about);
                                // Returning here skips saving the session and the session request
                                // below, so the user stays on the registration screen.
                                return;
                            } else if ("2".equals(typeId)) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                if (loginProgressDialog != null) {
                                    loginProgressDialog.dismiss();
                                }

                                oneTimePasswordDialog.setTitle(getString(R.string.enterprise_2fa_title));
                                // The email and SMS cases differ only in hint strings; both show
                                // the destination line, which the authenticator case hides.
                                oneTimePasswordHint.setText(R.string.enterprise_2fa_email_hints_1);
                                emailHintView.setText(getString(R.string.enterprise_2fa_email_hints_2) + " (" + destination + ")");
                                emailHintView.setVisibility(View.VISIBLE);

                                oneTimePasswordDialog.show();

                                return;
                            } else if ("3".equals(typeId)) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                if (loginProgressDialog != null) {
                                    loginProgressDialog.dismiss();
                                }

                                oneTimePasswordDialog.setTitle(getString(R.string.enterprise_2fa_title));
                                oneTimePasswordHint.setText(R.string.enterprise_2fa_sms_hints_1);
                                emailHintView.setText(getString(R.string.enterprise_2fa_sms_hints_2) + " (" + destination + ")");
                                emailHintView.setVisibility(View.VISIBLE);
                                oneTimePasswordDialog.show();

                                return;
                            } else if ("4".equals(typeId)) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                if (loginProgressDialog != null) {
                                    loginProgressDialog.dismiss();
                                }

                                oneTimePasswordDialog.setTitle(getString(R.string.enterprise_2fa_title));
                                oneTimePasswordHint.setText(R.string.enterprise_2fa_google_authenticator_hints_1);
                                // An authenticator code has no destination, so the second hint
                                // line is hidden.
                                emailHintView.setVisibility(View.GONE);
                                oneTimePasswordDialog.show();

                                return;
                            } else if ("5".equals(typeId)) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                if (loginProgressDialog != null) {
                                    loginProgressDialog.dismiss();
                                }

                                // A status of "0", "-1" or "-2" switches the screen to resend mode
                                // with the same relabelling as registration. Any other status
                                // broadcasts EBROKER_QUERY_LOGIN and opens the dialog for the
                                // software token code.
                                String status = intent.getStringExtra("status");
                                if ("0".equals(status) || "-1".equals(status) || "-2".equals(status)) {
                                    twoFactorState = TwoFactorState.RESEND;

                                    findViewById(R.id.layout_input).setVisibility(View.GONE);
                                    findViewById(R.id.layout_headline).setVisibility(View.VISIBLE);

                                    Button button = (Button) findViewById(R.id.button_login);
                                    button.setTag(button.getText().toString());
                                    button.setText(R.string.enterprise_2fa_register_button_resend);

                                    button = (Button) findViewById(R.id.layout_tel);
                                    button.setTag(button.getText().toString());
                                    button.setText(R.string.cancel);

                                    button = (Button) findViewById(R.id.button_more);
                                    button.setTag(button.getText().toString());
                                    button.setText(R.string.enterprise_2fa_register_button_about);
                                } else {
                                    Intent queryLoginIntent = new Intent();
                                    queryLoginIntent.setAction("com.valletro.fcfl.action.EBROKER_QUERY_LOGIN");
                                    sendBroadcast(queryLoginIntent);

                                    oneTimePasswordDialog.setTitle(getString(R.string.enterprise_2fa_title));
                                    oneTimePasswordHint.setText(R.string.enterprise_2fa_software_token_hints_1);
                                    emailHintView.setVisibility(View.GONE);
                                    oneTimePasswordDialog.show();
                                }

                                return;
                            }
                        }

                        MWinner application = (MWinner) getApplication();
                        AccountState accountState = application.getAccountState();
                        TradeSession session = application.getTradeSession();

                        // With no second factor needed, the session takes the typed user id and an
                        // MD5 hex of the typed password. The "13" session request URL is later
                        // built from these.
                        session.setUserId(accountState.getUserId());
                        session.setPasswordHash(AppUtils.md5Hex(accountState.getPassword()));

                        application.setTradeSession(session);

                        // A password_reminder extra sends the flow to the reminder broadcast,
                        // whose handler starts ReminderTask. Without it, the session request
                        // starts now.
                        String pwdReminderFlag = intent.getStringExtra("password_reminder");
                        String pwdReminderContent = intent.getStringExtra("password_reminder_option");
                        if (pwdReminderFlag != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction("com.valletro.fcfl.action.EBROKER_CHANGE_PASSWORD_REMINDER");
                            sendIntent.putExtra("password_reminder", pwdReminderFlag);
                            sendIntent.putExtra("password_reminder_option", pwdReminderContent);
                            sendBroadcast(sendIntent);
                        } else {
                            serverTask = new ServerRequestTask();
                            serverTask.execute("13", SessionKeys.buildLoginUrl((MWinner) getApplication(), session.getUserId(), session.getPasswordHash()));
                        }
                    } else if (action.equals("com.valletro.fcfl.action.EBROKER_PASSWORD_REMIND_RESPONSE")) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // Once the reminder is handled, login carries on with the same session
                        // request from the stored id and hash.
                        TradeSession session = ((MWinner) getApplication()).getTradeSession();
                        serverTask = new ServerRequestTask();
                        serverTask.execute("13", SessionKeys.buildLoginUrl((MWinner) getApplication(), session.getUserId(), session.getPasswordHash()));
                    } else if (action.equals("com.valletro.fcfl.action.EBROKER_CHANGE_PASSWORD_RESPONSE")) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // An error_code extra means the change failed. Its message is shown, and
                        // dismissing that message reopens the change-password dialog so the user
                        // can try again.
                        String error = intent.getStringExtra("error_code");
                        if (error != null) {
                            showMessageWithListener(
                                    intent.getStringExtra("error_message"),
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (changePasswordDialog != null) {
                                                changePasswordDialog.show();
                                            }
                                        }
                                    });
                        } else {

                            // A change opened by the DIALOG broadcast ends in an OK dialog whose
                            // click starts the session request. A change from the Change button
                            // only reports success.
                            if (changingPassword) {
                                messageDialog = AppUtils.createAlertIconDialog(
                                        EnterpriseLoginActivity.this,
                                        getString(R.string.enterprise_change_password),
                                        getString(R.string.enterprise_change_password_success),
                                        getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                MWinner application = (MWinner) getApplication();
                                                TradeSession session = application.getTradeSession();
                                                serverTask = new ServerRequestTask();
                                                serverTask.execute("13", SessionKeys.buildLoginUrl((MWinner) getApplication(), session.getUserId(), session.getPasswordHash()));
                                            }
                                        }
                                );
                                messageDialog.show();
                            } else {
                                showMessageDialog(
                                        getString(R.string.enterprise_change_password),
                                        getString(R.string.enterprise_change_password_success)
                                );
                            }

                            // The login password field is emptied after every successful change.
                            if (passwordEdit != null) {
                                passwordEdit.setText("");
                            }

                            // Cleared so that a later change started from the Change button only
                            // shows the success message.
                            changingPassword = false;
                        }
                    } else if (action.equals("com.valletro.fcfl.action.EBROKER_RESEND_CODE_RESPONSE")) {
                        // The reply is acted on only in resend mode. It runs the tel layout's
                        // click handler, which opens the dialer in onClick.
                        if (twoFactorState == TwoFactorState.RESEND) {
                            telLayout.performClick();
                        }
                    } else if (action.equals("com.valletro.fcfl.action.EBROKER_CHANGE_PASSWORD_REMINDER")) {

                        // Every progress and one-time password dialog is closed before
                        // ReminderTask runs. It gets the reminder URL for the session's user id
                        // and the two reminder extras, in that order.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        if (loginProgressDialog != null) {
                            loginProgressDialog.dismiss();
                        }

                        if (oneTimePasswordDialog != null) {
                            oneTimePasswordDialog.dismiss();
                        }

                        String pwdReminderFlag = intent.getStringExtra("password_reminder");
                        String pwdReminderContent = intent.getStringExtra("password_reminder_option");

                        EnterpriseLoginActivity.this.remindTask = new ReminderTask();
                        EnterpriseLoginActivity.this.remindTask.execute(SessionKeys.getReminderUrl(((MWinner) getApplication()).getTradeSession().getUserId()), pwdReminderFlag, pwdReminderContent);
                    } else if (action.equals("com.valletro.fcfl.action.EBROKER_CHANGE_PASSWORD_DIALOG")) {
                        // The form is reset, which also fetches the password rule text, and
                        // changingPassword marks the change so that success goes on to the session
                        // request.
                        if (changePasswordDialog != null) {
                            resetChangePasswordForm();
                            changePasswordDialog.show();
                            changingPassword = true;
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so trading-service broadcasts reach this
        // screen only between those calls.
        registerReceiver(receiver, actionFilter("EBROKER_CONNTECTED", "TOPTRADER_CONNTECTED", "TOPTRADER_LOGIN_SUCCESS",
                "EBROKER_LOGIN_SUCCESS", "EBROKER_PASSWORD_REMIND_RESPONSE", "EBROKER_CHANGE_PASSWORD_RESPONSE",
                "EBROKER_RESEND_CODE_RESPONSE", "EBROKER_CHANGE_PASSWORD_REMINDER", "EBROKER_CHANGE_PASSWORD_DIALOG"));

        // While a password change is still pending, every resume resets and reshows the
        // change-password form through resetOnDismiss.
        if (((MWinner) getApplication()).isPasswordChangePending()) {
            resetOnDismiss.onDismiss(null);
        }
    }

    private abstract class PlaceholderTask extends BackgroundTask<Integer, Integer, Integer> {
    }

    /**
     * Runs before every login attempt. It moves legacy settings over once, sets the proxy for the
     * current network and fetches the server configuration; onPostExecute sends the socket login
     * only when the result is not null.
     */
    private class LoginInitTask extends BackgroundTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            MWinner application = (MWinner) getApplication();

            // App mode 2 marks the move as done, so the legacy data is read only the first time.
            // The mode is saved before any codes are copied.
            if (settings.getAppMode() != 2) {
                settings.setAppMode(2);
                SettingsHelper.saveAppMode(application, settings);

                // The legacy database is opened and closed before its static storedIndex,
                // primaryCodes and secondaryCodes are read below.
                new LegacyDatabase(application).close();

                // A storedIndex of -1 means none was stored, and the saved legacy index is left
                // alone.
                if (LegacyDatabase.storedIndex != -1) {
                    settings.setLegacyIndex(LegacyDatabase.storedIndex);
                    SettingsHelper.saveLegacyIndex(application, settings);
                }

                // Codes are added from the last array entry to the first. An entry that is not an
                // integer is skipped by the empty catch, and settings are saved after each code
                // added.
                for (int i = LegacyDatabase.primaryCodes.length - 1; i >= 0; --i) {
                    try {
                        settings.addPrimaryCode(Integer.parseInt(LegacyDatabase.primaryCodes[i]));
                        SettingsHelper.savePrimaryCodes(application, settings);
                    } catch (Exception e) {
                    }
                }

                for (int i = LegacyDatabase.secondaryCodes.length - 1; i >= 0; --i) {
                    try {
                        settings.addSecondaryCode(Integer.parseInt(LegacyDatabase.secondaryCodes[i]));
                        SettingsHelper.saveSecondaryCodes(application, settings);
                    } catch (Exception e) {
                    }
                }
            }

            // Runs before every fetch attempt set, so the proxy follows whatever network is active
            // at login time.
            configureProxy();

            // up to four attempts; only timeouts and unknown hosts are retried
            for (int i = 0; i < 4; i++) {
                try {
                    // The connection state is reset to 0 at the start of each attempt.
                    application.setConnectionState(0);
                    String url = SessionKeys.getConfigUrl();
                    String response = AppUtils.fetchUrl(application, url);
                    KeyValueParser properties = new KeyValueParser(response);

                    // The parsed Version is thrown away. The call only checks that the value is
                    // numeric: anything else throws NumberFormatException, and the general catch
                    // turns that into a null result without retrying.
                    Integer.parseInt(properties.getValue("Version"));
                    serverIp = properties.getValue("IP");

                    // Every endpoint below is fixed in code and set on each successful fetch; only
                    // serverIp comes from the response.
                    application.setLoginUrl("https://logon.quoteapp.example/product/QWMobile/login/login.ashx");
                    application.setSessionIdUrl("https://logon.quoteapp.example/product/QWMobile/login/getSessionID.ashx");

                    application.setDelayQuoteUrl("http://www.quoteapp.example/apps/data/iphone/GetDelayQuoteCDF.ashx");
                    application.setDelayTop20Url("http://www.quoteapp.example/apps/data/iphone/GetDelayTop20CDF.ashx");
                    application.setDelayWarrantUrl("http://www.quoteapp.example/apps/data/iphone/GetDelayQuoteCDF.ashx");
                    application.setDelayNewsHeadlineUrl("http://www.quoteapp.example/apps/data/iphone/GetDelayNewsHeadline.ashx");
                    application.setDelayNewsContentUrl("http://www.quoteapp.example/apps/data/iphone/GetDelayNewsContent.ashx");

                    application.setHkQuoteUrl("http://mpdata.quoteapp.example/servlet/getMobileQuote");
                    application.setUsQuoteUrl("http://mpdata.quoteapp.example/servlet/getMobileQuote");
                    application.setCnQuoteUrl("http://mpdata.quoteapp.example/servlet/getMobileQuote");

                    application.setNewsHeadlineUrl("http://www.quoteapp.example/apps/data/iphone/GetRTNewsHeadline.ashx");
                    application.setNewsContentUrl("http://www.quoteapp.example/apps/data/iphone/GetRTNewsContent.ashx");

                    application.setIndexQuoteUrl("http://www.quoteapp.example/apps/data/iphone/GetDelayIndex.ashx");

                    application.setSearchUrl("http://www.quoteapp.example/apps/data/iphone/GetStockSearch.ashx");
                    application.setChartUrl("http://charts.quoteapp.example/servlet/Charts");

                    application.setRtQuoteEnUrl("http://www.quoteapp.example/EN/LTP/RTQuote.aspx");
                    application.setRtQuoteTcUrl("http://www.quoteapp.example/TC/LTP/RTQuote.aspx");
                    application.setRtQuoteScUrl("http://www.quoteapp.example/SC/LTP/RTQuote.aspx");

                    // Any non-null result means success to onPostExecute.
                    return 0;
                } catch (SocketTimeoutException e) {
                } catch (UnknownHostException e) {
                } catch (Exception e) {
                    return null;
                }
            }

            return null;
        }

        /**
         * On "wifi" the proxy host is null and the port 0. Otherwise the platform default host and
         * port are used, and a negative default port becomes 80. For example, mobile data with no
         * proxy set gives a host of null, a default port of -1, and a stored port of 80.
         */
        public void configureProxy() {
            MWinner application = (MWinner) getApplication();
            String extraInfo = AppUtils.getNetworkExtraInfo(application);
            application.setNetworkType(extraInfo);

            int port = 0;

            if (extraInfo.equals("wifi")) {
                application.setProxyHost(null);
            } else {
                application.setProxyHost(Proxy.getDefaultHost());
                application.setProxyPort(Proxy.getDefaultPort());

                if (application.getProxyPort() >= 0) {
                    return;
                }
                port = 80;
            }
            application.setProxyPort(port);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A null result covers every failed fetch. The alert's dismiss listener is the
            // activity, whose onDismiss calls finish, so a network failure closes the login
            // screen.
            if (result == null) {
                messageDialog = AppUtils.createAlertIconDialog(EnterpriseLoginActivity.this,
                        getString(R.string.network_error_title),
                        getString(R.string.network_error),
                        getString(R.string.ok),
                        null
                );
                messageDialog.setOnDismissListener(EnterpriseLoginActivity.this);
                messageDialog.show();
            } else {
                sendLoginRequests();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

    }

    /**
     * Also called directly with a null dialog from onResume, which is why it never uses its
     * argument.
     */
    private DialogInterface.OnDismissListener resetOnDismiss = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            resetChangePasswordForm();
        }
    };

    /**
     * Given to setAlertDismissListener in onCreate; it does nothing when an alert closes.
     */
    private DialogInterface.OnDismissListener noopOnDismiss = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    };

    /**
     * Starts the "13" session request from the stored user id and password hash when its dialog
     * button is clicked.
     */
    private DialogInterface.OnClickListener launchSessionListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            TradeSession session = ((MWinner) getApplication()).getTradeSession();
            serverTask = new ServerRequestTask();
            serverTask.execute("13", SessionKeys.buildLoginUrl((MWinner) getApplication(), session.getUserId(), session.getPasswordHash()));
        }
    };

    /**
     * Hides the error line, empties all four fields, and fetches the rule text when rule URLs
     * exist. If the dialog exists, it is shown and the login password field is emptied.
     */
    private void resetChangePasswordForm() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        dialogUserIdEdit.setText("");
        oldPasswordEdit.setText("");
        newPasswordEdit.setText("");
        confirmPasswordEdit.setText("");

        if (DecimalFormats.passwordRuleUrls.length > 0) {
            new ServerInfoTask().execute(new Boolean[]{true});
        }

        if (changePasswordDialog != null) {
            changePasswordDialog.show();
            passwordEdit.setText("");
        }
    }

    /**
     * Fetches the password rule text for the current language index into methodView. Any exception
     * gives null, which leaves the existing text in place.
     */
    public class ServerInfoTask extends BackgroundTask<Boolean, Void, String> {

        @Override
        protected String doInBackground(Boolean... params) {
            try {
                return AppUtils.fetchUrl(
                        (MWinner) getApplication(),
                        DecimalFormats.passwordRuleUrls[settings.getLanguage()]
                );
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                return;
            }

            methodView.setText(result);
        }

    }

    /**
     * Joins each fixed directory, which already ends in a slash, with the given name and returns
     * true at the first path that exists; false if none do.
     */
    public static boolean existsInSystemPath(String file) {

        boolean result = false;

        String[] paths = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                          "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/",
                          "/data/local/"};

        for (String path : paths) {
            File f = new File(path + file);
            if (f.exists()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Used twice in onCreate, for the root alert and the ad-layout branch.
     */
    public static boolean isDeviceRooted() {
        return existsInSystemPath("su");
    }

    /**
     * Returns a string resource id for the first rule broken, or -1 when the pair is valid. The
     * checks run in order: empty new, empty confirm, non-ASCII new, mismatch. For "abc" and "abd",
     * both are non-empty and ASCII, so the result is enterprise_password_not_match.
     */
    private int validateNewPassword(
            String newPassword,
            String confirmNewPassword
    ) {
        if (newPassword.equals("")) {
            return R.string.enterprise_enter_new_password;
        } else if (confirmNewPassword.equals("")) {
            return R.string.enterprise_enter_confirm_new_password;
        }

        // \A and \z anchor the whole string, so one non-ASCII character anywhere fails. The
        // confirm value needs no check of its own, because it must equal this one next.
        if (!newPassword.matches("\\A\\p{ASCII}*\\z")) {
            return R.string.enterprise_invalid_input;
        }

        if (!newPassword.equals(confirmNewPassword)) {
            return R.string.enterprise_password_not_match;
        }

        return -1;
    }


    /**
     * Builds a profile request and the login request and sends them in one call. Code 506 goes
     * with the profile message and 500 with the login message, so the two arrays must stay in
     * matching order. Replies arrive at profileCallback and loginCallback.
     */
    public void sendLoginRequests() {
        Message profileRequest = super.getSocketClient().createMessage(profileCallback);
        // Key 2 carries the upper-cased language code for the current language index; every
        // request built in this class sets it.
        profileRequest.put(
                2,
                LookupTables.languageCodes[settings.getLanguage()].toUpperCase()
        );

        // The login id and password come from base class getters, under keys 0 and 1.
        Message requestMessage = super.getSocketClient().createMessage(loginCallback);
        requestMessage.put(
                0,
                super.getLoginId()
        );
        requestMessage.put(
                1,
                super.getLoginPassword()
        );
        requestMessage.put(
                2,
                LookupTables.languageCodes[settings.getLanguage()].toUpperCase()
        );
        requestMessage.put(
                50,
                null
        );

        requestMessage.put(
                51,
                ""
        );
        requestMessage.put(
                61,
                "2.0.0"
        );
        // Key 22 carries the device's local IP address; the keys around it hold fixed client
        // strings.
        requestMessage.put(
                22,
                AppUtils.getLocalIpAddress()
        );
        requestMessage.put(
                23,
                "TSCI_ANDROID"
        );
        requestMessage.put(
                24,
                "1"
        );
        requestMessage.put(
                20,
                "MB"
        );

        super.sendRequests(
                new short[]{
                        506,
                        500
                },
                new Message[]{
                        profileRequest,
                        requestMessage
                }
        );
    }

    /**
     * Either way accountInfo is filled: with the server's reply when it has no error, otherwise
     * with AppUtils.requestSpreadTable. A transport error also takes that fallback.
     */
    protected ResponseListener profileCallback = new ResponseListener() {

        @Override
        public void onResponse(Message requestMessage, Object responseObject) {
            final AccountInfo response = (AccountInfo) responseObject;

            if (response.hasError()) {
                accountInfo = AppUtils.requestSpreadTable(
                        (MWinner) getApplication()
                );
            } else {
                accountInfo = response;
            }
        }

        @Override
        public void onError(Message requestMessage, Exception e) {
            accountInfo = AppUtils.requestSpreadTable(
                    (MWinner) getApplication()
            );
        }
    };

    /**
     * Handles the socket login reply. It records the session and account details, starts the
     * trading service when a server is named, then picks the next step from the auth method
     * letter.
     */
    protected ResponseListener loginCallback = new ResponseListener() {

        @Override
        public void onResponse(Message requestMessage, Object responseObject) {
            LoginResult response = (LoginResult) responseObject;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (loginProgressDialog != null) {
                loginProgressDialog.dismiss();
            }

            // An error shows an alert and stops here, leaving the session and account state
            // unchanged.
            if (response.hasError()) {
                EnterpriseLoginActivity.super.showErrorAlert(
                        response.getErrorCode(),
                        response.getErrorMessage()
                );
            } else {
                final MWinner application = (MWinner) getApplication();
                final TradeSession session = application.getTradeSession();

                // A null or failing id gives an empty user id instead of stopping the login.
                try {
                    session.setUserId(response.getMdpUserId().trim());
                } catch (Exception e) {
                    session.setUserId("");
                }
                // The returned password becomes a String, is trimmed and is stored only as an MD5
                // hex; that hash later goes into the session request URL.
                session.setPasswordHash(AppUtils.md5Hex(new String(response.getMdfPassword()).trim()));

                AccountState accountState = application.getAccountState();
                accountState.setAccountCode(response.getAccountId());
                accountState.setTradingServer(response.getTradingServer());
                accountState.setSessionId(response.getSessionId());

                otpPrefix = response.getOtpPrefix();
                passwordOrderCode = response.getPasswordOrder();

                // The trading service starts only when the reply names a non-empty trading server.
                if (response.getTradingServer() != null && !"".equals(response.getTradingServer())) {
                    Intent i = new Intent(EnterpriseLoginActivity.this, TradingService.class);
                    startService(i);
                }

                application.setAccountState(accountState);
                application.setTradeSession(session);

                // The auth method letter is compared ignoring case. "A" shows a second-password
                // change message; "E", "S" and "T" open the one-time password dialog with a
                // matching title; "P" opens the second password dialog; anything else goes to the
                // registration check.
                if ("A".equalsIgnoreCase(response.getAuthMethod())) {
                    EnterpriseLoginActivity.super.showErrorAlert(
                            response.getErrorCode(),
                            getResources().getString(R.string.enterprise_change_2_password)
                    );
                } else if ("E".equalsIgnoreCase(response.getAuthMethod())) {
                    // Dialog work is posted with runOnUiThread because views must be touched on
                    // the UI thread. If the callback is already on that thread, it runs at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            oneTimePasswordDialog.setTitle(getString(R.string.enterprise_one_time_password_title_email));
                            oneTimePasswordDialog.show();
                        }
                    });
                } else if ("S".equalsIgnoreCase(response.getAuthMethod())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            oneTimePasswordDialog.setTitle(getString(R.string.enterprise_one_time_password_title_sms));
                            oneTimePasswordDialog.show();
                        }
                    });
                } else if ("T".equalsIgnoreCase(response.getAuthMethod())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            oneTimePasswordDialog.setTitle(getString(R.string.enterprise_one_time_password_title_software_token));
                            oneTimePasswordDialog.show();
                        }
                    });
                } else if ("P".equalsIgnoreCase(response.getAuthMethod())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (TextView textView : passwordOrderViews) {
                                textView.setVisibility(View.INVISIBLE);
                            }

                            // The order code is read in pairs: "F" counts positions from the front
                            // and "L" from the back. For "F2L1", F2 enables index 1 (the second
                            // field) and L1 enables 8 - 1 = 7 (the eighth field). A code shorter
                            // than two characters enables nothing new and leaves every label
                            // hidden.
                            if (passwordOrderCode.length() >= 2) {
                                for (int i = 0; i < passwordDigitEdits.size(); i++) {
                                    passwordDigitEdits.get(i).setEnabled(false);
                                }

                                for (int i = 0; i < passwordOrderViews.size(); i++) {
                                    passwordOrderViews.get(i).setVisibility(View.INVISIBLE);
                                }

                                int index;
                                String code;
                                for (int i = 0; i < passwordOrderCode.length(); i = i + 2) {
                                    code = passwordOrderCode.charAt(i) + "";
                                    index = Integer.parseInt(passwordOrderCode.charAt(i + 1) + "");

                                    if ("F".equalsIgnoreCase(code)) {
                                        passwordDigitEdits.get(index - 1).setEnabled(true);
                                        passwordOrderViews.get(index - 1).setVisibility(View.VISIBLE);
                                    } else if ("L".equalsIgnoreCase(code)) {
                                        passwordDigitEdits.get(8 - index).setEnabled(true);
                                        passwordOrderViews.get(8 - index).setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // clean two factors
                            //
                            for (EditText et : passwordDigitEdits) {
                                et.setText("");
                            }

                            secondPasswordDialog.show();
                        }
                    });
                } else {
                    // A "Y" flag with a yyyy-MM-dd expiry leads to one of two dialogs. Before the
                    // expiry, a reminder with a skip button is shown; after it, a blocking error
                    // is shown; both return before the session request. An empty expiry, a parse
                    // failure or a time equal to the expiry falls through to the session request.
                    if ("Y".equalsIgnoreCase(response.getRegistrationFlag())) {
                        String expiry = response.getRegistrationExpiry();

                        try {
                            if (!TextUtils.isEmpty(expiry)) {
                                Date expiryDate = (new SimpleDateFormat("yyyy-MM-dd")).parse(expiry);
                                Date now = new Date();

                                // Reformatted as yyyy/MM/dd and kept in the field so the reminder
                                // message can include it.
                                EnterpriseLoginActivity.this.expiryDate = (new SimpleDateFormat("yyyy/MM/dd")).format(expiryDate);

                                if (expiryDate != null && now != null) {
                                    if (now.before(expiryDate)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                registrationDialog = new AlertDialog.Builder(EnterpriseLoginActivity.this)
                                                        .setTitle(R.string.enterprise_software_registration_reminder)
                                                        .setMessage(getString(R.string.enterprise_software_registration_reminder_content, EnterpriseLoginActivity.this.expiryDate))
                                                        .setPositiveButton(
                                                                R.string.enterprise_software_registration_skip,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        // Skip closes the reminder and goes on with the
                                                                        // session request, using the session captured when
                                                                        // the reply arrived.
                                                                        registrationDialog.dismiss();

                                                                        serverTask = new ServerRequestTask();
                                                                        serverTask.execute("13", SessionKeys.buildLoginUrl((MWinner) getApplication(), session.getUserId(), session.getPasswordHash()));
                                                                    }
                                                                }
                                                        )
                                                        .setCancelable(false)
                                                        .create();

                                                registrationDialog.show();
                                            }
                                        });

                                        return;
                                    } else if (now.after(expiryDate)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                registrationDialog = new AlertDialog.Builder(EnterpriseLoginActivity.this)
                                                        .setTitle(R.string.enterprise_software_registration_error)
                                                        .setMessage(R.string.enterprise_software_registration_error_content)
                                                        .setPositiveButton(R.string.enterprise_software_registration_cancel, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                // The error dialog only closes; no session request
                                                                // follows, so the user stays on the login screen.
                                                                registrationDialog.dismiss();
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .create();

                                                registrationDialog.show();
                                            }
                                        });

                                        return;
                                    }
                                }
                            }
                        } catch (ParseException e) {
                        }
                    }

                    serverTask = new ServerRequestTask();
                    serverTask.execute("13", SessionKeys.buildLoginUrl((MWinner) getApplication(), session.getUserId(), session.getPasswordHash()));
                }
            }
        }

        @Override
        public void onError(Message requestMessage, Exception e) {
            EnterpriseLoginActivity.super.handleRequestError(requestMessage, e);
        }
    };

    /**
     * Handles the reply to change request 513. Success closes the dialog and shows a message. The
     * confirm button, disabled when the request went out, is enabled again on every outcome.
     */
    protected ResponseListener changePasswordCallback = new ResponseListener() {

        @Override
        public void onResponse(Message requestMessage, Object responseObject) {
            StatusCheck response = (StatusCheck) responseObject;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The button and dialogs are touched on the UI thread; the progress dialog is closed
            // before the post.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    confirmButton.setEnabled(true);
                    if (response.hasError()) {
                        showErrorAlert(response.getErrorCode(), response.getErrorMessage());
                    } else {
                        changePasswordDialog.dismiss();
                        showMessageDialog(getString(R.string.enterprise_change_password), getString(R.string.enterprise_change_password_success));
                    }
                }
            });
        }


        @Override
        public void onError(Message requestMessage, Exception e) {
            // The error path enables the button straight away, without posting to the UI thread.
            confirmButton.setEnabled(true);
            EnterpriseLoginActivity.super.handleRequestError(requestMessage, e);
        }
    };

    /**
     * Every alert that takes the activity as its dismiss listener (network error, rooted-device
     * and platform-version alerts) closes the whole screen when dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * Sends request 524 with the login id, the language, the base class token and otpPrefix plus
     * the typed code under key 29. A prefix "AB" with "123456" sends "AB123456". The one-time
     * password dialog and the second password dialog both use it.
     */
    public void submitOneTimePassword(String value) {
        if (progressDialog != null) {
            progressDialog.show();
        }

        Message message = super.getSocketClient().createMessage(oneTimePasswordCallback);
        message.put(
                0,
                super.getLoginId()
        );
        message.put(
                29,
                otpPrefix + value
        );
        message.put(
                2,
                LookupTables.languageCodes[settings.getLanguage()].toUpperCase()
        );
        message.put(
                54,
                super.getToken()
        );

        super.sendRequest((short) 524, message);
    }

    /**
     * A failure shows the error and stops the trading service that the login reply may have
     * started. Success goes on to the "13" session request.
     */
    protected ResponseListener oneTimePasswordCallback = new ResponseListener() {

        @Override
        public void onResponse(Message requestMessage, Object responseObject) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (loginProgressDialog != null) {
                loginProgressDialog.dismiss();
            }

            LoginResult response = (LoginResult) responseObject;

            if (response.hasError()) {
                EnterpriseLoginActivity.super.showErrorAlert(
                        response.getErrorCode(),
                        response.getErrorMessage()
                );

                Intent intent = new Intent(EnterpriseLoginActivity.this, TradingService.class);
                stopService(intent);
            } else {
                final MWinner application = (MWinner) getApplication();
                final TradeSession session = application.getTradeSession();

                serverTask = new ServerRequestTask();
                serverTask.execute("13", SessionKeys.buildLoginUrl((MWinner) getApplication(), session.getUserId(), session.getPasswordHash()));
            }
        }

        @Override
        public void onError(Message requestMessage, Exception e) {
            EnterpriseLoginActivity.super.handleRequestError(requestMessage, e);
        }
    };

    /**
     * Checks the new password pair. When valid and a change is pending, it stores the password,
     * starts the trading service and closes the dialog; the receiver then sends the change once
     * the service connects. When valid and nothing is pending, it broadcasts the change request at
     * once.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MWinner application = (MWinner) getApplication();

        String newPassword = newPasswordEdit.getText().toString();
        String confirmNewPassword = confirmPasswordEdit.getText().toString();

        int errorId = validateNewPassword(newPassword, confirmNewPassword);

        if (errorId == -1) {
            if (progressDialog != null) {
                progressDialog.show();
            }

            if (application.isPasswordChangePending()) {
                Intent intent = new Intent(EnterpriseLoginActivity.this, TradingService.class);
                pendingPassword = newPassword;

                startService(intent);

                dialogInterface.dismiss();
            } else {
                Intent intent = new Intent();
                intent.setAction("com.valletro.fcfl.action.EBROKER_CHANGE_PASSWORD_REQUEST");
                intent.setPackage(getPackageName());
                intent.putExtra("message", newPassword);
                sendBroadcast(intent);
            }
        } else {
            // The error text is set while the view is hidden. A new Handler shows it and reopens
            // the dialog 100 ms later, so this runs after the current click has finished.
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
                errorView.setText(errorId);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (EnterpriseLoginActivity.this.errorView != null) {
                        EnterpriseLoginActivity.this.errorView.setVisibility(View.VISIBLE);
                    }

                    changePasswordDialog.show();
                }
            }, 100);
        }
    }

    /**
     * A result with "flag" set resets the launch target to 0, saves it, opens the switch dialog
     * and closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            boolean switchFlag = data.getBooleanExtra("flag", false);
            if (switchFlag) {
                settings.setLaunchTarget(0);
                SettingsHelper.saveLaunchTarget(this, settings);

                AppUtils.startSwitchDialog(this, -1, false);
                this.finish();
            }
        }
    }

    /**
     * Builds every dialog and view binding that the receiver and callbacks use. It restores saved
     * settings, session and account state, then shows any entry message and the timed ad layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any running trading service is stopped each time the screen is created, so a new login
        // starts without one.
        stopService(new Intent(this, TradingService.class));

        // On a rooted device a message appears whose button closes the screen. Setup below still
        // runs behind it.
        boolean rootFlag = isDeviceRooted();

        if (rootFlag) {
            this.messageDialog = AppUtils.createMessageDialog(
                    this,
                    getString(R.string.enterprise_root_alert_message),
                    getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
            this.messageDialog.show();
        }

        Bundle bundle = getIntent().getBundleExtra("bundle");

        boolean fromMainPage = false;
        if (bundle != null) {
            // A main_menu value of 101 marks entry from the main page, which skips the task check
            // below.
            if (bundle.getInt("main_menu", -1) == 101) {
                fromMainPage = true;
            }
        }

        if (!fromMainPage) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Only the top task is checked. If its base activity is SwitchActivity and it already
            // holds more than one activity, this screen closes and stops setting up.
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo task : taskInfo) {
                int numActivities = task.numActivities;
                String rootActivity = task.baseActivity.getClassName();

                if (numActivities > 1 && "com.valletro.dzh.SwitchActivity".equals(rootActivity)) {
                    finish();
                    return;
                }
            }
        }

        Startup.run();

        final LayoutInflater inflater = LayoutInflater.from(this);
        View changePasswordView = inflater.inflate(R.layout.enterprise_edit_text_password, null);

        changeIdContainer = changePasswordView.findViewById(R.id.layout_change_password_id_container);
        oldPasswordContainer = changePasswordView.findViewById(R.id.layout_change_password_old_pwd_container);
        dialogUserIdEdit = (EditText) changePasswordView.findViewById(R.id.edit_text_user_id);
        oldPasswordEdit = (EditText) changePasswordView.findViewById(R.id.edit_text_old_password);
        newPasswordEdit = (EditText) changePasswordView.findViewById(R.id.edit_text_password);
        confirmPasswordEdit = (EditText) changePasswordView.findViewById(R.id.edit_text_confirm_password);
        errorView = (TextView) changePasswordView.findViewById(R.id.text_view_desp);
        methodView = (TextView) changePasswordView.findViewById(R.id.text_view_method);
        buttonLayout = (LinearLayout) changePasswordView.findViewById(R.id.linear_layout_button);
        confirmButton = (Button) changePasswordView.findViewById(R.id.button_confirm);
        cancelButton = (Button) changePasswordView.findViewById(R.id.button_cancel);
        TextView hintDescView = (TextView) changePasswordView.findViewById(R.id.text_view_confirm_password);
        hintDescView.setText(getString(R.string.enterprise_confirm_new_password_ayers));

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        buttonLayout.setVisibility(View.VISIBLE);

        // The dialog has no builder buttons; the layout's own confirm and cancel buttons are
        // routed to onClick(View).
        changePasswordDialog = new AlertDialog.Builder(EnterpriseLoginActivity.this)
                .setTitle(getString(R.string.enterprise_change_password))
                .setView(changePasswordView)
                .create();

        // Closing the dialog by any route empties all four fields.
        changePasswordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogUserIdEdit.setText("");
                oldPasswordEdit.setText("");
                newPasswordEdit.setText("");
                confirmPasswordEdit.setText("");
            }
        });

        final View oneTimePasswordView = inflater.inflate(R.layout.enterprise_edit_text_one_time_password, null);
        oneTimePasswordEdit = (EditText) oneTimePasswordView.findViewById(R.id.edit_text_one_time_password);

        // Both buttons get null listeners here and real ones in onShow. AlertDialog's own handler
        // dismisses on every press, while the replacements decide when to close. The confirm label
        // sits in the negative slot, the one countdownRunnable enables.
        oneTimePasswordDialog = new AlertDialog.Builder(EnterpriseLoginActivity.this)
                .setView(oneTimePasswordView)
                .setPositiveButton(R.string.cancel, null)
                .setNegativeButton(R.string.confirm, null)
                .setCancelable(false)
                .create();

        oneTimePasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                // getButton returns the buttons only once the dialog is showing, which is why the
                // listeners are set in onShow.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The typed code is sent as is, even when empty, and the dialog then
                        // closes.
                        String value = oneTimePasswordEdit.getText().toString();
                        submitOneTimePassword(value);
                        oneTimePasswordDialog.dismiss();
                    }
                });

                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel empties both the code and the login password and closes any
                        // progress dialog, which ends this login attempt.
                        oneTimePasswordEdit.setText("");
                        passwordEdit.setText("");
                        oneTimePasswordDialog.dismiss();

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        if (loginProgressDialog != null) {
                            loginProgressDialog.dismiss();
                        }
                    }
                });
            }
        });

        // init second password view
        final View secondPasswordView = inflater.inflate(R.layout.enterprise_edit_text_second_password, null);

        // The eight field ids in position order; this order becomes the index order of
        // passwordDigitEdits.
        int[] digitIds = {
                R.id.edit_text_second_pwd_1,
                R.id.edit_text_second_pwd_2,
                R.id.edit_text_second_pwd_3,
                R.id.edit_text_second_pwd_4,
                R.id.edit_text_second_pwd_5,
                R.id.edit_text_second_pwd_6,
                R.id.edit_text_second_pwd_7,
                R.id.edit_text_second_pwd_8
        };

        // Each field gets its own watcher and is added to passwordDigitEdits in id order.
        for (int i = 0; i < digitIds.length; i++) {
            EditText et = (EditText) secondPasswordView.findViewById(digitIds[i]);
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // Deleting text, which leaves it empty, does nothing. Focus is moved to the
                    // hint view during the scan, then the posted Runnable gives it back to the
                    // typed field and moves it to the next enabled one if there is one. With
                    // positions 2, 5 and 7 enabled, typing in 2 moves to 5; typing in 7 finds no
                    // next field, so focus returns to 7.
                    if (charSequence.length() > 0) {
                        boolean found = false;
                        focusedEdit = null;
                        nextEdit = null;

                        // move focus to the next enabled digit after the one just typed in
                        for (EditText et : passwordDigitEdits) {
                            if (found && et.isEnabled()) {
                                nextEdit = et;
                                break;
                            } else if (et.isFocused()) {
                                focusedEdit = et;
                                secondPasswordHintView.requestFocus();
                                found = true;
                            }
                        }

                        secondPasswordHintView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (focusedEdit != null) {
                                    focusedEdit.requestFocus();
                                    focusedEdit = null;
                                }

                                if (nextEdit != null) {
                                    nextEdit.requestFocus();
                                    nextEdit = null;
                                }
                            }
                        });
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            passwordDigitEdits.add(et);
        }

        int[] orderIds = {
                R.id.text_view_second_pwd_order_1,
                R.id.text_view_second_pwd_order_2,
                R.id.text_view_second_pwd_order_3,
                R.id.text_view_second_pwd_order_4,
                R.id.text_view_second_pwd_order_5,
                R.id.text_view_second_pwd_order_6,
                R.id.text_view_second_pwd_order_7,
                R.id.text_view_second_pwd_order_8
        };

        // Position labels are collected in the same order as the digit fields, so one index
        // matches a label to its field.
        for (int i = 0; i < orderIds.length; i++) {
            TextView tv = (TextView) secondPasswordView.findViewById(orderIds[i]);
            passwordOrderViews.add(tv);
        }

        secondPasswordHintView = (TextView) secondPasswordView.findViewById(R.id.text_view_desp);
        // The hint text is parsed as HTML but the view starts hidden; it is still used as a place
        // to park focus while moving between digits.
        secondPasswordHintView.setText(Html.fromHtml(getString(R.string.enterprise_input_second_password_hints)));
        secondPasswordHintView.setVisibility(View.GONE);

        secondPasswordDialog = new AlertDialog.Builder(EnterpriseLoginActivity.this)
                .setTitle(getString(R.string.enterprise_input_second_password_title))
                .setView(secondPasswordView)
                .setPositiveButton(R.string.confirm, null)
                .setCancelable(false)
                .create();

        secondPasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The enabled fields are joined in list order. With fields 1, 3 and 5
                        // enabled and holding "4", "7" and "2", the value is "472". An empty
                        // enabled field shows an alert and returns, so nothing is sent and the
                        // dialog stays open.
                        String value = "";
                        for (int i = 0; i < passwordDigitEdits.size(); i++) {
                            EditText et = passwordDigitEdits.get(i);
                            if (!et.isEnabled()) {
                                continue;
                            }

                            if (et.getText().length() > 0) {
                                value += et.getText();
                            } else {
                                EnterpriseLoginActivity.super.showErrorAlert(
                                        "",
                                        getString(R.string.enterprise_input_second_password_empty)
                                );

                                return;
                            }
                        }

                        // Sent through the same request 524 as the one-time codes, with otpPrefix
                        // put in front.
                        submitOneTimePassword(value);
                        secondPasswordDialog.dismiss();
                    }
                });

                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // clean fields
                        //
                        for (EditText et : passwordDigitEdits) {
                            et.setText("");
                        }

                        secondPasswordHintView.requestFocus();
                    }
                });
            }
        });

        // end of two factors

        super.setChangePasswordDismissListener(resetOnDismiss);

        super.setAlertDismissListener(noopOnDismiss);

        setContentView(R.layout.enterprise_login);

        // createInstance sets up cookie syncing, which older platform versions need before
        // CookieManager is used; session cookies are then removed on every creation.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeSessionCookie();

        String versionName = "";
        try {
            // If the package info lookup fails, versionName stays empty and the label shows only
            // its prefix.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException e) {}
        ((TextView) findViewById(R.id.text_view_version)).setText(getString(R.string.enterprise_login_version) + " " + versionName);

        // Settings must be loaded here, before any click, task or callback reads the language or
        // app mode from them.
        settings = SettingsHelper.loadLanguageSettings(this);

        // A value of -1 means never stored; it is replaced by 0 and saved, and the launch state
        // below gets the same treatment.
        if (settings.getVersionCode() == -1) {
            settings.setVersionCode(0);
            SettingsHelper.saveVersionCode(this, settings);
        }

        if (settings.getLaunchState() == -1) {
            settings.setLaunchState(0);
            SettingsHelper.saveLaunchState(this, settings);
        }

        MWinner application = (MWinner) getApplication();
        TradeSession session = application.getTradeSession();
        // Session and account state are read from storage only when the application holds none, so
        // values from an earlier login in the same process are kept.
        if (session == null) {
            application.setTradeSession(SettingsHelper.loadTradeSession(this));
        }

        AccountState accountState = application.getAccountState();

        if (accountState == null) {
            accountState = SettingsHelper.loadAccountState(this);
            application.setAccountState(accountState);
        }

        userIdEdit = (EditText) findViewById(R.id.edit_text_user_id);
        passwordEdit = (EditText) findViewById(R.id.edit_text_password);
        // Each time the password field gains focus, onFocusChange empties it together with the
        // saved password.
        passwordEdit.setOnFocusChangeListener(EnterpriseLoginActivity.this);

        loginButton = (Button) findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);
        findViewById(R.id.button_change).setOnClickListener(this);

        rememberLayout = findViewById(R.id.layout_remember);
        rememberLayout.setOnClickListener(this);

        rememberCheckBox = (CheckBox) findViewById(R.id.check_box_remember);
        rememberCheckBox.setOnClickListener(this);

        // Without remember-me, the stored user id is erased and saved, so it is not filled in next
        // time.
        if (accountState.isRememberUser()) {
            userIdEdit.setText(accountState.getUserId());
        } else {
            accountState.setUserId("");

            SettingsHelper.saveAccountState(this, accountState);
        }

        rememberCheckBox.setChecked(accountState.isRememberUser());

        telLayout = findViewById(R.id.layout_tel);
        telLayout.setOnClickListener(this);

        if (bundle != null) {
            String message = bundle.getString("message");

            // A "message" string in the launch bundle is shown as soon as the screen is built.
            if (message != null) {
                showMessage(message);
            }
        }

        // The more button gets a click handler only when help URLs exist.
        if (DecimalFormats.helpUrls.length > 0) {
            moreButton = (Button) findViewById(R.id.button_more);
            moreButton.setOnClickListener(this);
        }
        final boolean isLogout = bundle != null ? bundle.getBoolean("is_logout", false) : false;

        // The ad layout is shown only when the screen was not opened by a logout. Rooted devices
        // and platforms below KitKat get an alert whose dismissal closes the screen.
        if (findViewById(R.id.layout_ad) != null && !isLogout) {
            findViewById(R.id.layout_ad).setVisibility(View.VISIBLE);

            startTimeMillis = System.currentTimeMillis();

            if (isDeviceRooted()) {
                messageDialog = AppUtils.createAlertIconDialog(
                        EnterpriseLoginActivity.this,
                        getString(DecimalFormats.alertTitles[0]),
                        getString(DecimalFormats.alertMessages[0]),
                        getString(R.string.ok),
                        null
                );
                messageDialog.setOnDismissListener(this);
                messageDialog.show();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // startTimeMillis was set just above, so the delay is close to 2000 ms; a negative
                // value is raised to 0.
                long delay = 2000 - (System.currentTimeMillis() - startTimeMillis);

                if (delay < 0) {
                    delay = 0;
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.layout_ad).setVisibility(View.INVISIBLE);
                    }
                }, delay);
            } else {
                messageDialog = AppUtils.createAlertIconDialog(
                        EnterpriseLoginActivity.this,
                        getString(DecimalFormats.alertTitles[3]),
                        getString(DecimalFormats.alertMessages[3]),
                        getString(R.string.ok),
                        null
                );
                messageDialog.setOnDismissListener(this);
                messageDialog.show();
            }
        }

        // Tracking is enabled before init runs.
        Tracker.getInstance().setEnabled(true);
        Tracker.getInstance().init();
    }

    @Override
    public void onUserInteraction() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * One handler serves every clickable view on the screen and in the change-password layout,
     * told apart by view id; unknown ids go to the base class.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        MWinner application = (MWinner) getApplication();
        AccountState accountState = application.getAccountState();

        switch (view.getId()) {
            case R.id.layout_remember:
                // Tapping the row clicks the checkbox, which runs its case below and saves the
                // choice.
                rememberCheckBox.performClick();
                break;
            case R.id.check_box_remember:
                accountState.setRememberUser(rememberCheckBox.isChecked());
                SettingsHelper.saveAccountState(this, accountState);
                application.setAccountState(accountState);
                break;
            case R.id.layout_tel:
                final Uri uri = Uri.parse("tel:55501234");
                intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
                break;
            case R.id.text_view_type:
                typeSpinner.performClick();
                break;
            case R.id.button_confirm:
                // The soft keyboard is hidden before checking, so the error message or progress
                // dialog is not covered.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);

                String newPassword = newPasswordEdit.getText().toString();
                // This path checks with AppUtils.getPasswordError, not validateNewPassword; -1
                // means the pair is acceptable.
                int errorId = AppUtils.getPasswordError(
                        newPassword,
                        confirmPasswordEdit.getText().toString()
                );

                if (errorId == -1) {
                    Message message = super.getSocketClient().createMessage(changePasswordCallback);
                    message.put(
                            2,
                            LookupTables.languageCodes[settings.getLanguage()].toUpperCase()
                    );
                    // A user id typed in the dialog is trimmed and upper-cased; an empty field
                    // falls back to the stored user id.
                    message.put(
                            0,
                            dialogUserIdEdit.length() > 0 ? dialogUserIdEdit.getText().toString().trim().toUpperCase() : ((MWinner) getApplication()).getAccountState().getUserId()
                    );
                    message.put(
                            26,
                            oldPasswordEdit.getText().toString().trim()
                    );
                    message.put(
                            27,
                            newPassword
                    );
                    message.put(
                            54,
                            super.getToken()
                    );

                    super.sendRequest((short) 513, message);

                    // Disabled until changePasswordCallback answers or cancel is pressed, so the
                    // request cannot be sent twice.
                    confirmButton.setEnabled(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage(getString(errorId));
                        }
                    });
                }
                break;
            case R.id.button_cancel:
                if (changePasswordDialog != null) {
                    changePasswordDialog.dismiss();
                }

                // Cancel also cancels the pending reply handler and enables the confirm button
                // again.
                changePasswordCallback.cancel();
                confirmButton.setEnabled(true);
                break;
            case R.id.button_change:
                if (changePasswordDialog != null) {
                    // Opened from the Change button, the dialog shows the user id and old password
                    // fields as well.
                    changeIdContainer.setVisibility(View.VISIBLE);
                    oldPasswordContainer.setVisibility(View.VISIBLE);
                    changePasswordDialog.show();
                }
                break;
            case R.id.button_login:
                // The remember choice, the trimmed upper-case user id and the typed password are
                // saved before LoginInitTask starts, which then sends them through the base class
                // login getters.
                accountState.setRememberUser(rememberCheckBox.isChecked());
                accountState.setUserId(userIdEdit.getText().toString().trim().toUpperCase());

                String typedPassword = passwordEdit.getText().toString();

                if (!typedPassword.equals(accountState.getPassword())) {
                    accountState.setPassword(typedPassword);
                }

                SettingsHelper.saveAccountState(this, accountState);
                application.setAccountState(accountState);

                showProgressDialog(R.string.login_in_progress);

                loginInitTask = new LoginInitTask();
                loginInitTask.execute(0, 0);
                break;
            case R.id.button_more:
                // The help URL for the current language goes to LandingActivity under the same
                // "message" bundle key that this screen reads in onCreate.
                String url = DecimalFormats.helpUrls[settings.getLanguage()];

                intent = new Intent(this, LandingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("message", url);
                intent.putExtra("bundle", bundle);

                startActivity(intent);
                break;
            default:
                super.onClick(view);
                break;
        }
    }


    @Override
    public void onResponse(String code, List<?> list) {
        // Reply code "55" fills the account type list; other codes go to the base class. An empty
        // list returns without touching the spinner. The spinner selects the entry matching both
        // saved group and type ids: a match at the third entry gives index 2, and no match keeps
        // 0.
        if (code.equals("55")) {
            typeList.clear();
            typeList.addAll((Collection<? extends AccountType>) list);

            if (typeList.size() == 0) {
                return;
            }

            typeText.setText(typeList.get(0).getName());

            int pendingIndex = 0;
            AccountType at = null;
            for (int i = 0; i < typeList.size(); i++) {
                at = typeList.get(i);
                if (accountTypePreference.getGroupId().equals(at.getGroupId()) && accountTypePreference.getTypeId().equals(at.getTypeId())) {
                    pendingIndex = i;
                    break;
                }
            }

            typeAdapter.notifyDataSetChanged();
            typeSpinner.setSelection(pendingIndex);
        } else {
            super.onResponse(code, list);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // A selection shows the type's name, gives it to the application and saves its type id and
        // group id as the preference.
        typeText.setText(typeList.get(i).getName());

        MWinner application = (MWinner) getApplication();
        AccountType at = typeList.get(i);

        application.setAccountType(at);

        accountTypePreference.setTypeId(at.getTypeId());
        SettingsHelper.saveTypeId(this, accountTypePreference);

        accountTypePreference.setGroupId(at.getGroupId());
        SettingsHelper.saveGroupId(this, accountTypePreference);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }


    /**
     * Focusing the password field empties it and the saved password, so a stored password is never
     * left filled in.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view.getId() == R.id.edit_text_password) {
            if (hasFocus) {
                MWinner application = (MWinner) getApplication();
                AccountState accountState = application.getAccountState();

                passwordEdit.setText("");
                accountState.setPassword("");

                SettingsHelper.saveAccountState(this, accountState);
                application.setAccountState(accountState);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Open dialogs are closed and running background tasks are cancelled with interruption, so
        // none of them outlive the screen.
        if (messageDialog != null) {
            messageDialog.dismiss();
        }

        dismissDialogs();

        if (loginInitTask != null) {
            loginInitTask.cancel(true);
            loginInitTask = null;
        }

        if (placeholderTask != null) {
            placeholderTask.cancel(true);
            placeholderTask = null;
        }
    }
}
