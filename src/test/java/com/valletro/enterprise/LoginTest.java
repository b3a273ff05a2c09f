/*
 * Builds the login and trade screens and logs in account ids that each lead the server down a
 * different branch: a plain login, a wrong password, a one-time password, a second password, a
 * registration reminder or stop, a password change, and a login from elsewhere. Messages are read
 * from the latest alert through shownMessage. That method returns an empty string rather than
 * null, so waitFor conditions can call equals on it. The app field is the running MWinner
 * application, whose session, login URL and account state the tests read or reset. Logout and the
 * duplicate-login end are followed through the switch screen to the home screen before their
 * message is checked.
 */
package com.valletro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.valletro.TestApp;
import com.valletro.dzh.HomeActivity;
import com.valletro.dzh.MWinner;
import com.valletro.dzh.SwitchActivity;
import com.valletro.fcfl.R;

import app.Message;
import app.protocol.request.TradingRequests;

import java.net.MalformedURLException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The login screen against the trading and quote/logon stand-ins: each branch of its login, change password, remember-me. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The test application must be an MWinner for this cast to hold; the tests read the session
     * and login URL from it and reset its account state.
     */
    private final MWinner app = (MWinner) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts from what TestApp.start prepares; some log in with TestApp.login,
        // others type into a fresh login screen.
        TestApp.start();
    }

    @Test
    public void aPlainAccountLogsInToTheAccountScreenAndLogsOutToTheHomeMenu() {
        // Account 100001 logs in with no extra step, so the trade screen can be built from the
        // returned intent at once.
        Activity trade = Robolectric.buildActivity(EnterpriseTradeActivity.class, TestApp.login("100001")).setup().visible().get();
        assertNotNull(app.getSession());
        assertTrue(app.getLoginUrl().startsWith("https://"));

        // On a logged-in trade screen the login menu item logs out. The screen then starts another
        // activity, and its intent is passed on to home.
        shadowOf(trade).clickMenuItem(R.id.menu_login);
        TestApp.waitFor(() -> shadowOf(trade).peekNextStartedActivity() != null);
        home(shadowOf(trade).getNextStartedActivity());
        assertEquals(app.getString(R.string.logout_success), shownMessage());
        assertNull(app.getSession());
        // A new trade screen built with no session and no intent starts another screen at once,
        // with dialog_id 101 in its bundle.
        Activity again = Robolectric.buildActivity(EnterpriseTradeActivity.class).setup().get();
        assertEquals(101, shadowOf(again).getNextStartedActivity().getBundleExtra("bundle").getInt("dialog_id"));
    }

    @Test
    public void aWrongPasswordShowsTheServersError() {
        Activity login = TestApp.loginScreen();
        TestApp.typeLogin(login, "100001", "wrong");
        // The server's text and its code arrive together in one message, and no screen is started.
        TestApp.waitFor(() -> shownMessage().equals("Invalid user ID or password (SEE100)"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theOneTimePasswordGoesWithItsPrefixAndLogsIn() {
        Activity login = TestApp.loginScreen();
        TestApp.typeLogin(login, "100002", "pass1234");
        // Account 100002 is answered with a one-time password prompt, shown with its email title.
        AlertDialog otp = dialogWith(R.id.edit_text_one_time_password);
        assertEquals(app.getString(R.string.enterprise_one_time_password_title_email), shadowOf(otp).getTitle());

        ((EditText) otp.findViewById(R.id.edit_text_one_time_password)).setText("123456");
        // The negative button submits the code here; the dialog closes at once, and the trade
        // screen starts after the reply.
        otp.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(otp.isShowing());
        TestApp.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(EnterpriseTradeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSecondPasswordAsksForTheDigitsOfItsOrder() {
        Activity login = TestApp.loginScreen();
        TestApp.typeLogin(login, "100005", "pass1234");
        // Account 100005 is answered with an eight-box second password dialog.
        AlertDialog second = dialogWith(R.id.edit_text_second_pwd_1);
        int[] boxes = {R.id.edit_text_second_pwd_1, R.id.edit_text_second_pwd_2, R.id.edit_text_second_pwd_3,
                R.id.edit_text_second_pwd_4, R.id.edit_text_second_pwd_5, R.id.edit_text_second_pwd_6,
                R.id.edit_text_second_pwd_7, R.id.edit_text_second_pwd_8};
        StringBuilder enabled = new StringBuilder();
        for (int i = 0; i < boxes.length; i++) {
            // The 1-based numbers of the enabled boxes are joined. Boxes 2 and 6 of 8 give 26, the
            // 6th being 3rd from the last (8 - 3 + 1 = 6).
            enabled.append(second.findViewById(boxes[i]).isEnabled() ? i + 1 : "");
        }
        assertEquals("26", enabled.toString()); // F2L3: the 2nd digit and the 3rd from the last

        ((EditText) second.findViewById(R.id.edit_text_second_pwd_2)).setText("3");
        // With only one of the two enabled boxes filled, confirm shows the empty-second-password
        // message.
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> shownMessage().equals(app.getString(R.string.enterprise_input_second_password_empty)));

        ((EditText) second.findViewById(R.id.edit_text_second_pwd_6)).setText("4");
        // With both enabled boxes filled, the login goes through to the trade screen.
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(EnterpriseTradeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRegistrationReminderGoesOnAndAnExpiredRegistrationStops() {
        Activity login = TestApp.loginScreen();
        // Account 100008's registration has expired: the alert's OK closes it and no screen
        // starts.
        TestApp.typeLogin(login, "100008", "pass1234");
        TestApp.waitFor(() -> shownMessage().equals(app.getString(R.string.enterprise_software_registration_error_content)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An always-true condition serves only to let waitFor run pending work before the check
        // that nothing started.
        TestApp.waitFor(() -> true);
        assertNull(shadowOf(login).getNextStartedActivity());

        TestApp.typeLogin(login, "100007", "pass1234");
        // Account 100007's registration ends 30 days after the device date, and the reminder shows
        // that date in the yyyy/MM/dd pattern.
        String expiry = LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        TestApp.waitFor(() -> shownMessage().equals(app.getString(R.string.enterprise_software_registration_reminder_content, expiry)));
        // After the reminder's OK the login continues to a started screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
    }

    /** After another account's login on the device, as the 513 then carries that login's session. */
    @Test
    public void changePasswordFromTheLoginScreen() {
        // The earlier login of 100001 gives the 513 a session to carry; the account being changed
        // is 100009.
        TestApp.login("100001");
        Activity login = TestApp.loginScreen();
        login.findViewById(R.id.button_change).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.edit_text_user_id)).setText("100009");
        ((EditText) change.findViewById(R.id.edit_text_old_password)).setText("wrong");
        // Each case holds a new password, its confirmation and the name of the expected string.
        // The local checks catch an empty new password, an empty confirmation, a password with é,
        // and a mismatch. Only the last case passes them all and reaches the server, which refuses
        // the wrong old password with SEE560.
        String[][] cases = {{"", "", "enterprise_enter_new_password"}, {"abc123", "", "enterprise_enter_confirm_new_password"},
                {"abc\u00e9", "abc\u00e9", "enterprise_invalid_input"}, {"abc123", "abc124", "enterprise_password_not_match"},
                {"newpass1", "newpass1", null}};
        for (String[] c : cases) {
            ((EditText) change.findViewById(R.id.edit_text_password)).setText(c[0]);
            ((EditText) change.findViewById(R.id.edit_text_confirm_password)).setText(c[1]);
            change.findViewById(R.id.button_confirm).performClick();
            // String names are resolved to ids at run time through getIdentifier, so the table can
            // hold them as text.
            String expected = c[2] == null ? "The old password is incorrect (SEE560)"
                    : app.getString(app.getResources().getIdentifier(c[2], "string", app.getPackageName()));
            TestApp.waitFor(() -> shownMessage().equals(expected));
        }
        // After the server's refusal the confirm button is enabled again, so the same dialog can
        // send the right old password.
        assertTrue(change.findViewById(R.id.button_confirm).isEnabled());

        ((EditText) change.findViewById(R.id.edit_text_old_password)).setText("pass1234");
        change.findViewById(R.id.button_confirm).performClick();
        TestApp.waitFor(() -> shownMessage().equals(app.getString(R.string.enterprise_change_password_success)));
        // Success closes the dialog, and the new password then logs 100009 in.
        assertFalse(change.isShowing());
        TestApp.typeLogin(login, "100009", "newpass1");
        TestApp.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
    }

    @Test
    public void rememberMeKeepsTheUserIdAcrossStarts() {
        // The first pass, without remember-me, expects the next screen's user id to be empty; the
        // second expects 100001 to be kept.
        for (boolean remember : new boolean[] {false, true}) {
            Activity login = TestApp.loginScreen();
            if (remember) {
                login.findViewById(R.id.layout_remember).performClick();
            }
            TestApp.typeLogin(login, "100001", "pass1234");
            TestApp.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

            app.setAccountState(null); // a new start reads the saved settings
            Activity next = TestApp.loginScreen();
            assertEquals(remember ? "100001" : "", ((EditText) next.findViewById(R.id.edit_text_user_id)).getText().toString());
            EditText password = next.findViewById(R.id.edit_text_password);
            password.setText("pass1234");
            // Moving focus away and back to the password field must clear it, so a typed password
            // never survives a refocus.
            next.findViewById(R.id.edit_text_user_id).requestFocus();
            password.requestFocus();
            assertEquals("", password.getText().toString());
        }
    }

    @Test
    public void aLoginElsewhereEndsTheSessionAtTheNextCheck() throws MalformedURLException {
        Intent tradeIntent = TestApp.login("100001");
        // The login started TradingService; building it from that intent and running startCommand
        // opens its connection.
        TradingService service = Robolectric.buildService(TradingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        assertNotNull(service.connection);
        Activity trade = Robolectric.buildActivity(EnterpriseTradeActivity.class, tradeIntent).setup().visible().get();

        // A second client logs the same account in with a 500 request, field 0 holding the user id
        // and field 1 the password.
        TradingRequests elsewhere = new TradingRequests();
        elsewhere.setUrl("https://trade.broker.example:8443");
        Message login = elsewhere.createMessage(null);
        login.put(0, "100001");
        login.put(1, "pass1234");
        elsewhere.sendMessage((short) 500, login);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the CHECK_SESSION tick, then 515
        // Once the session has ended, the trade screen starts another activity; that intent leads
        // to the home screen, which shows the duplicate-login message with the session cleared.
        TestApp.waitFor(() -> shadowOf(trade).peekNextStartedActivity() != null);
        home(shadowOf(trade).getNextStartedActivity());
        assertEquals(app.getString(R.string.duplicate_login), shownMessage());
        assertNull(app.getSession());
    }

    /** Opens the home menu as the launcher does with the intent a screen started. */
    private static void home(Intent launcher) {
        // The switch screen is built from the intent the trade screen started, and the home screen
        // from the intent the switch screen started in turn.
        Activity switcher = Robolectric.buildActivity(SwitchActivity.class, launcher).setup().get();
        Robolectric.buildActivity(HomeActivity.class, shadowOf(switcher).getNextStartedActivity()).setup().visible();
    }

    /** The message of the alert on top, or "" when none shows. */
    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A missing, hidden or message-less alert all give an empty string.
        return dialog == null || !dialog.isShowing() || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /** Waits for the dialog that holds the view. */
    private static AlertDialog dialogWith(int viewId) {
        // The latest dialog may still be an earlier one; looking for the view id makes sure it is
        // the dialog wanted.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
