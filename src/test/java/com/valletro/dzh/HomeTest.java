/*
 * Drives the home menu reached through the launcher with main_menu 0 after a login, and provides
 * the static helpers that BaseActivityTest imports. The home, startHome and follow helpers start
 * screens and step through SwitchActivity. The tab, list, row, click and title helpers read and
 * press the menu's tab bar, list rows and title bar. Tests check which screen and page_id each
 * entry opens, that the chosen tab and language outlast a new start, how the portfolio name is
 * cleaned, and the change-password dialog against the trading server. The cancel case holds the
 * request worker with a latch, so that cancel lands while the request is pending.
 */
package com.valletro.dzh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.TestApp;
import com.valletro.enterprise.EnterpriseTradeActivity;
import com.valletro.fcfl.R;

import app.util.BackgroundTask;
import app.util.SettingsHelper;

import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The home menu (HomeActivity) from the launcher with a session: tabs, entries and settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        TestApp.start();
    }

    /** Logs in, then opens the home menu from the launcher (main_menu 0). */
    static HomeActivity home() {
        // TestApp.login leaves a session in the application, which the home menu needs; its
        // returned trade-menu intent is not used.
        TestApp.login("100001");
        return startHome();
    }

    static HomeActivity startHome() {
        Bundle bundle = new Bundle();
        bundle.putInt("main_menu", 0);
        return (HomeActivity) follow(new Intent().putExtra("bundle", bundle).setClassName("com.valletro.fcfl", SwitchActivity.class.getName()));
    }

    /** Starts the screen of the intent; a SwitchActivity is followed to the screen it opens. */
    static Activity follow(Intent intent) {
        // The class named in the intent is loaded and built as that activity, passing the intent
        // on so it sees the same extras.
        Class<? extends Activity> screen;
        try {
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        // A SwitchActivity only forwards, so its next intent is followed recursively until a real
        // screen is reached.
        return activity instanceof SwitchActivity ? follow(shadowOf(activity).getNextStartedActivity()) : activity;
    }

    /**
     * Tab numbers are child positions in the menu bar: 0 quote, 1 market, 2 enterprise, 3
     * settings, as the tests use them.
     */
    static void tab(Activity home, int tab) {
        ((ViewGroup) home.findViewById(R.id.layout_home_menu_bar)).getChildAt(tab).performClick();
    }

    static ListView list(Activity home) {
        return home.findViewById(R.id.list_view_home_menu);
    }

    /** The text of a row of the shown tab (row 0 is the ad header). */
    static String row(Activity home, int position) {
        ListView list = list(home);
        // A null convertView makes the adapter build a fresh row, so the text is read without the
        // row being on screen.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    static void click(Activity home, String title) {
        // Rows start at 1 because row 0 is the ad header; the looper is idled so the click's
        // effects are in place, and a missing title fails the test.
        for (int i = 1; i < list(home).getAdapter().getCount(); i++) {
            if (row(home, i).equals(title)) {
                list(home).performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static String title(Activity screen) {
        // The title TextView is looked up inside the title bar layout, since the id alone may
        // occur elsewhere.
        return ((TextView) screen.findViewById(R.id.layout_title_bar).findViewById(R.id.text_view_title)).getText().toString();
    }

    @Test
    public void quoteAndMarketEntriesOpenTheirScreensAndTheTabIsKept() {
        Class<?>[][] screens = {
                {QuoteActivity.class, StockChartActivity.class, LatestSearchActivity.class, MyPortfolioActivity.class,
                        HKTopActivity.class, ConstituentsActivity.class, ConstituentsActivity.class, ConstituentsActivity.class,
                        ForexActivity.class, StocksFinderActivity.class},
                {IndicesActivity.class, NewsActivity.class, DividendHistoryActivity.class, BasicFundamentalsActivity.class,
                        WeekHighLowActivity.class, IndustryTopTenActivity.class}};
        // Only the three constituents entries of tab 0 carry a page_id (8, 9, 10); a missing
        // bundle or key counts as -1.
        int[] pageIds = {-1, -1, -1, -1, -1, 8, 9, 10, -1, -1};
        HomeActivity home = home();
        for (int tab = 0; tab < 2; tab++) {
            tab(home, tab);
            // The adapter count is one more than the entries because of the header row.
            assertEquals(screens[tab].length + 1, list(home).getAdapter().getCount());
            for (int i = 0; i < screens[tab].length; i++) {
                list(home).performItemClick(null, i + 1, i + 1);
                Intent next = shadowOf(home).getNextStartedActivity();
                assertEquals(screens[tab][i].getName(), next.getComponent().getClassName());
                Bundle extras = next.getBundleExtra("bundle");
                assertEquals(tab == 0 ? pageIds[i] : -1, extras == null ? -1 : extras.getInt("page_id"));
                // Each opened screen's title must match the menu row that opened it.
                assertEquals(row(home, i + 1), title(follow(next)));
            }
        }
        // A new home screen opens on tab 1, the last one shown, so its first row is "Indices".
        assertEquals("Indices", row(startHome(), 1));
    }

    @Test
    public void aLanguageChoiceIsSavedAppliedAndReloadsTheEnterpriseMenu() {
        HomeActivity home = home();
        tab(home, 3);
        click(home, "Language");
        // Item 2 of the language list picks traditional Chinese, and the home menu restarts itself
        // to apply it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        HomeActivity again = (HomeActivity) follow(shadowOf(home).getNextStartedActivity());
        assertEquals(2, SettingsHelper.loadLanguageSettings(again).getLanguage());
        assertEquals(Locale.TRADITIONAL_CHINESE, again.getResources().getConfiguration().locale);
        tab(again, 2);
        assertEquals("研究報告", row(again, 9));
        assertEquals("聯絡我們", row(again, 11));
        // Replaying reply code 17 with the app's stored enterprise menu rebuilds the list with 12
        // rows, header included. The trade screen shows the same localized entry.
        again.onResponse("17", new Vector<>(((MWinner) again.getApplication()).getEnterpriseMenu()));
        assertEquals(12, list(again).getAdapter().getCount());
        Activity trade = Robolectric.buildActivity(EnterpriseTradeActivity.class).setup().get();
        assertEquals("研究報告", row(trade, 6));
    }

    @Test
    public void thePortfolioNameIsTrimmedCutAndTitlesTheMenuEntry() {
        HomeActivity home = home();
        tab(home, 3);
        // A blank entry comes second and must not overwrite the first name.
        for (String typed : new String[] {"  My Growth Stocks ", "   "}) {
            click(home, "Portfolio Name");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // "  My Growth Stocks " is trimmed to 16 characters, then cut to its first 10, "My Growth
        // ", trailing space included. The menu row appends " Portfolio", giving two spaces, and a
        // new home screen shows the same saved name.
        assertEquals("My Growth ", SettingsHelper.loadLanguageSettings(home).getPortfolioName());
        tab(home, 0);
        assertEquals("My Growth  Portfolio", row(home, 4));
        assertEquals("My Growth  Portfolio", row(startHome(), 4));
    }

    /**
     * Opens the dialog from the settings tab, fills the three fields and presses confirm,
     * returning the dialog for further checks.
     */
    private static Dialog changePassword(HomeActivity home, String oldPassword, String newPassword, String confirm) {
        tab(home, 3);
        click(home, "Change Password");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_old_password)).setText(oldPassword);
        ((EditText) dialog.findViewById(R.id.edit_text_password)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.edit_text_confirm_password)).setText(confirm);
        dialog.findViewById(R.id.button_confirm).performClick();
        return dialog;
    }

    @Test
    public void changePasswordChangesItOnTheTradingServer() {
        HomeActivity home = home();
        Dialog dialog = changePassword(home, "pass1234", "newpass88", "newpass88");
        // Confirm is disabled and the progress dialog shows while the request is pending; the
        // field is set to null when the reply is handled.
        assertFalse(dialog.findViewById(R.id.button_confirm).isEnabled());
        assertTrue(home.progressDialog.isShowing());
        TestApp.waitFor(() -> home.progressDialog == null);

        // A fresh login with the new password reaches the trade menu, which shows the server
        // stored it.
        Activity login = TestApp.loginScreen();
        TestApp.typeLogin(login, "100001", "newpass88");
        TestApp.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(EnterpriseTradeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordChecksFailureAndCancel() {
        HomeActivity home = home();
        Dialog dialog = changePassword(home, "wrong", "newpass88", "newpass88");
        TestApp.waitFor(() -> home.alertDialog != null && home.alertDialog.isShowing());
        assertEquals(home.getString(R.string.enterprise_change_password_failed), message(home));
        // After the failure alert, confirm is enabled again so the user can retry.
        assertTrue(dialog.findViewById(R.id.button_confirm).isEnabled());
        home.alertDialog.dismiss();

        // the worker that sends requests is held, so that cancel comes while the request is pending
        CountDownLatch held = new CountDownLatch(1);
        onWorker(held);
        dialog = changePassword(home, "wrong", "newpass88", "newpass88");
        dialog.findViewById(R.id.button_cancel).performClick();
        held.countDown();
        assertFalse(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.button_confirm).isEnabled());
        // The test relies on this task running after the cancelled request on the same worker.
        // Once it completes, that request's reply has been handled, and it must not have shown an
        // alert.
        CountDownLatch sent = onWorker(new CountDownLatch(0));
        TestApp.waitFor(() -> sent.getCount() == 0);
        assertFalse(home.alertDialog.isShowing());
    }

    /** Runs a task on the worker that sends the requests; it waits for the latch, then counts the returned one down. */
    private static CountDownLatch onWorker(CountDownLatch latch) {
        // done is counted down in onPostExecute, so waiting for it with TestApp.waitFor, which
        // idles the main looper, also waits for the worker's earlier work to finish.
        CountDownLatch done = new CountDownLatch(1);
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    // Interruption only ends the wait early, with the thread's interrupt flag set
                    // again.
                    latch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done.countDown();
            }
        }.execute();
        return done;
    }

    private static String message(HomeActivity home) {
        // The message is read through the shadow of the alert dialog the home screen keeps.
        return shadowOf((AlertDialog) home.alertDialog).getMessage().toString();
    }
}
