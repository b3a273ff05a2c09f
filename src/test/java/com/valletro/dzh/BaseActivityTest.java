/*
 * Checks what BaseActivity does for every screen, using the home menu reached through HomeTest's
 * helpers after a login with the local trading and quote servers started in setUp. Alerts are
 * delivered by broadcasting the alert action. The test then reads the dialog the home screen keeps
 * in its alertDialog field and checks which intent the button press started. Other tests drive the
 * options menu, the refresh action, the idle logout timer, the indices bar fed from the quote
 * cache, and the title-bar login and logout shortcuts. Replies arrive on other threads, so each
 * check after a request goes through TestApp.waitFor.
 */
package com.valletro.dzh;

import static com.valletro.dzh.HomeTest.follow;
import static com.valletro.dzh.HomeTest.home;
import static com.valletro.dzh.HomeTest.startHome;
import static com.valletro.dzh.HomeTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valletro.TestApp;
import com.valletro.fcfl.R;

import app.util.PageClasses;
import app.util.SessionKeys;
import app.util.SettingsHelper;
import app.util.model.LanguageSettings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The base screen's jobs (BaseActivity), on the home menu; and the quote service's login screen. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Before
    public void setUp() {
        TestApp.start();
    }

    /**
     * The running application is the app's MWinner class, which holds the session, the server
     * version and the offline flag.
     */
    private static MWinner app() {
        return (MWinner) RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only screens started
     * since the previous one, and null when none was started.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Sends an alert as the push service does and presses the alert's "View" button. */
    private static Intent viewAlert(HomeActivity home, String type, String message) {
        // The flag extra is "N" followed by the type; for a news alert it turns up as the news id
        // of the opened screen.
        app().sendBroadcast(new Intent("com.valletro.fcfl.action.ALERT_MESSAGE").putExtra("message", message)
                .putExtra("alert_type", type).putExtra("flag", "N" + type));
        idle();
        AlertDialog alert = (AlertDialog) home.alertDialog;
        assertEquals(message, shadowOf(alert).getMessage().toString());
        // The negative button is the alert's "View" button.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return next(home);
    }

    @Test
    public void anIpoAlertOpensTheIpoList() {
        HomeActivity home = home();
        Intent next = viewAlert(home, "1", "New IPO: ABC");
        assertEquals(35, next.getBundleExtra("bundle").getInt("page_id"));
        assertEquals(home.getString(R.string.ipo_list), title(follow(next)));
    }

    @Test
    public void eachAlertTypeOpensItsScreen() {
        HomeActivity home = home();
        // Types 2 and 3 open the IPO list with page_id 36 and 37 (36 + i). Type 4 opens dividend
        // history with no page_id. Type 200 opens a news article whose news_id is the flag "N200".
        String[] types = {"2", "3", "4", "200"};
        Class<?>[] screens = {IPOListActivity.class, IPOListActivity.class, DividendHistoryActivity.class,
                NewsContentActivity.class};
        for (int i = 0; i < types.length; i++) {
            Intent next = viewAlert(home, types[i], "alert " + types[i]);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Bundle extras = next.getBundleExtra("bundle");
            assertEquals(i < 2 ? 36 + i : -1, extras.getInt("page_id", -1));
            assertEquals(i == 3 ? "N200" : null, extras.getString("news_id"));
        }
        // Type 100 shows the message, but "View" starts no screen.
        assertNull(viewAlert(home, "100", "a message"));
    }

    @Test
    public void anUpgradeAlertChecksTheVersionAndOffersTheNewerOne() {
        HomeActivity home = home();
        // Type 6 carries no message; the dialog text comes from the version the app fetches from
        // the server.
        app().sendBroadcast(new Intent("com.valletro.fcfl.action.ALERT_MESSAGE").putExtra("alert_type", "6"));
        TestApp.waitFor(() -> "1.1".equals(app().getServerVersion()));
        // After the version arrives, the looper is advanced 500 ms so that delayed main-thread
        // work has run before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AlertDialog upgrade = (AlertDialog) home.alertDialog;
        assertEquals(home.getString(R.string.upgrade_alert_message, "1.1"), shadowOf(upgrade).getMessage().toString());
        // The positive button starts a market: URI for the app's package.
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.valletro.dzh", next(home).getDataString());
    }

    @Test
    public void theOptionsMenuDoesWhatItsItemsSay() {
        HomeActivity home = home();
        shadowOf(home).clickMenuItem(R.id.menu_about);
        assertEquals(DisclaimerActivity.class.getName(), next(home).getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.menu_comment_box);
        assertEquals(SessionKeys.getHelpUrl(0), next(home).getDataString());

        shadowOf(home).clickMenuItem(R.id.menu_settings);
        HomeActivity settings = (HomeActivity) follow(next(home));
        assertEquals("Language", HomeTest.row(settings, 1));

        // Quitting first asks for confirmation; the positive button restarts through the launcher
        // with main_menu 100.
        shadowOf(home).clickMenuItem(R.id.menu_quit_app);
        ((AlertDialog) home.alertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(100, next(home).getBundleExtra("bundle").getInt("main_menu"));
    }

    @Test
    public void refreshRepeatsTheScreensRequest() {
        HomeActivity home = home();
        // With the home screen's own refresh action, no loading dialog remains once the looper is
        // idle.
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        idle();
        assertFalse(home.loadingDialog.isShowing());

        // The action is a request code and a URL; while it runs the loading dialog shows, and it
        // closes once the version reply is stored.
        home.setRefreshAction(new String[] {"54", SessionKeys.getVersionUrl()});
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        assertTrue(home.loadingDialog.isShowing());
        TestApp.waitFor(() -> "1.1".equals(app().getServerVersion()));
        assertFalse(home.loadingDialog.isShowing());

        // A fresh home screen with a null action shows the network error alert instead of loading
        // anything.
        HomeActivity fresh = startHome();
        fresh.setRefreshAction(null);
        shadowOf(fresh).clickMenuItem(R.id.menu_refresh);
        TestApp.waitFor(() -> !fresh.loadingDialog.isShowing());
        assertEquals(fresh.getString(R.string.network_error), shadowOf((AlertDialog) fresh.alertDialog).getMessage().toString());
    }

    @Test
    public void fifteenIdleMinutesLogOut() {
        HomeActivity home = home();
        // Ten idle minutes, an interaction, then ten more leave the session in place, because the
        // timer restarts at the interaction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        home.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertNull(next(home));
        assertNotNull(app().getSession());

        // Five more minutes make fifteen since the interaction. The app then clears the session
        // and restarts with dialog_id 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        TestApp.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(6, next(home).getBundleExtra("bundle").getInt("dialog_id"));
        assertNull(app().getSession());
    }

    @Test
    public void theIndicesBarShowsTheQuoteCacheAndUpdatesWhileTheServiceIsBound() {
        HomeActivity home = home();
        // The app is offline, so the first bar entry comes from the quote cache: name, last,
        // change and percent change.
        assertTrue(app().isOffline());
        TextView bar = (TextView) home.indicesBar.getChildAt(0);
        TestApp.waitFor(() -> bar.getText().toString().startsWith("Hang Seng Index 18120.50 +140.25 (+0.78%)\n"));

        LanguageSettings settings = SettingsHelper.loadLanguageSettings(home);
        settings.setLanguage(2);
        SettingsHelper.saveLanguage(home, settings);
        // After the language is saved as 2, ten simulated seconds pass before the bar shows the
        // index's Chinese name with the same figures.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestApp.waitFor(() -> bar.getText().toString().startsWith("恒生指數 18120.50"));
    }

    /** A quote screen from the launcher: the login shortcut, the quote service's login "13", the logout shortcut. */
    @Test
    public void theTitleBarsShortcutsLogInThroughTheQuoteServiceAndLogOut() {
        // main_menu 1 makes the launcher open a quote screen. Without a session it shows the login
        // shortcut and hides the logout one.
        Bundle bundle = new Bundle();
        bundle.putInt("main_menu", 1);
        Activity quote = follow(new Intent().putExtra("bundle", bundle).setClassName("com.valletro.fcfl", SwitchActivity.class.getName()));
        assertEquals(View.GONE, quote.findViewById(R.id.button_logout_shortcut).getVisibility());
        assertEquals(View.VISIBLE, quote.findViewById(R.id.button_login_shortcut).getVisibility());
        quote.findViewById(R.id.button_login_shortcut).performClick();
        Activity login = follow(next(quote));
        assertEquals(login.getString(R.string.menu_login), title(login));
        ((TextView) login.findViewById(R.id.edit_text_user_id)).setText("100002");
        ((TextView) login.findViewById(R.id.edit_text_password)).setText("pass1234");
        login.findViewById(R.id.button_login).performClick();
        TestApp.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity account = follow(next(login));
        // The quote service's login leads to the configured account screen and leaves a session id
        // in the application.
        assertEquals(PageClasses.accountActivityClass, account.getClass());
        assertNotNull(app().getSession().getSessionId());

        assertEquals(View.GONE, account.findViewById(R.id.button_login_shortcut).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.button_logout_shortcut).getVisibility());
        // Logging out clears the session and restarts with dialog_id 6, the same as the idle
        // timeout.
        account.findViewById(R.id.button_logout_shortcut).performClick();
        TestApp.waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
        assertEquals(6, next(account).getBundleExtra("bundle").getInt("dialog_id"));
        assertNull(app().getSession());

        // home() logs in again; the question and letter buttons open the indices bar demo and help
        // URL 0.
        HomeActivity home = home();
        home.findViewById(R.id.button_question).performClick();
        assertEquals(IndicesBarDemoActivity.class.getName(), next(home).getComponent().getClassName());
        home.findViewById(R.id.button_letter).performClick();
        assertEquals(SessionKeys.getHelpUrl(0), next(home).getDataString());
    }
}
