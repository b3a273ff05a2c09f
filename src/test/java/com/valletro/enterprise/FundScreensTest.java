/*
 * Drives the fund screens through Robolectric: each test logs in, taps a numbered entry of a menu
 * list, builds the activity that tap started, then fills its form or waits for its list, and
 * checks the alert message or row text that comes back. The helpers keep no fields. State passes
 * between steps only through the activities they return and the latest alert dialog that
 * Robolectric records, so an alertText check must come after the click that raised the dialog.
 * List rows are read as adapter item strings joined by newlines, so contains checks match any part
 * of any row.
 */
package com.valletro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.valletro.TestApp;
import com.valletro.fcfl.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Withdraw, deposit, cash history, eIPO and eIPO history, each opened from a trade menu after a login. */
@RunWith(RobolectricTestRunner.class)
public class FundScreensTest {

    /**
     * The common text of a refused fund request; the server's code follows it in parentheses, as
     * with SEE540 below.
     */
    static final String FUND_ERROR = "The request could not be processed. Please try again later.";

    @Before
    public void setUp() {
        // Runs before every test, so each test begins from what TestApp.start prepares before it
        // logs in.
        TestApp.start();
    }

    @Test
    public void withdrawSends601AndShowsTheSuccessMessage() {
        withdrawUsd(tradeMenu());
    }

    @Test
    public void aRefusedWithdrawalShowsTheFixedMessageWithTheCode() {
        // Position 4 of the trade menu is the withdraw screen, the same entry withdrawUsd uses;
        // this account number is one the server refuses, and the alert joins FUND_ERROR with the
        // code.
        submit(open(tradeMenu(), 4), "99999999", "004", "1", "");
        TestApp.waitFor(() -> (FUND_ERROR + " (SEE540)").equals(alertText()));
    }

    @Test
    public void depositSends600() {
        // Position 3 opens the deposit screen, which uses the same field ids as withdraw, so
        // submit fills it too.
        submit(open(tradeMenu(), 3), "800", "024", "555-1", "salary");
        TestApp.waitFor(() -> "Your request has been received.".equals(alertText()));
    }

    /** Amount, bank code and bank account must be filled, checked in that order; remarks may be empty. */
    @Test
    public void withdrawReportsTheFirstEmptyField() {
        // One screen is reused, and each submit fills one more field than the last, so the message
        // moves on to the next empty field.
        Activity screen = open(tradeMenu(), 4);
        submit(screen, "", "", "", "");
        // No waitFor here: the assert runs straight after submit, so this alert must already show
        // once submit has idled the main looper.
        assertEquals("Please enter the amount.", alertText());
        submit(screen, "1", "", "", "");
        assertEquals("Please enter the bank code.", alertText());
        submit(screen, "1", "004", "", "");
        assertEquals("Please enter the bank account.", alertText());
    }

    /** A deposit and a withdrawal made above are rows of the history; the dates (606/607) choose the rows. */
    @Test
    public void cashHistoryLists602ByDate() {
        Activity menu = tradeMenu();
        submit(open(menu, 3), "800", "024", "555-1", "salary");
        TestApp.waitFor(() -> "Your request has been received.".equals(alertText()));
        // The same menu activity is reused; each open takes the intent of its own tap, so the
        // deposit screen's intent does not get in the way.
        withdrawUsd(menu);
        Activity history = open(menu, 5);
        // The history arrives later, so the test waits for both the withdrawal's remarks and a USD
        // deposit row before it checks the exact text.
        TestApp.waitFor(() -> rows(history).contains("rent") && rows(history).contains("USD deposit"));
        // Rows show currency, signed amount with grouping and two decimals, then remarks: the
        // deposit of 800 appears as HKD 800.00, and the USD withdrawal of 2500 as USD -2,500.00.
        assertTrue(rows(history), rows(history).contains("HKD 800.00  salary") && rows(history).contains("USD -2,500.00  rent"));
        // The to date is taken as the screen shows it; copying it into the from date narrows the
        // range to that single day.
        String today = ((EditText) history.findViewById(R.id.edit_text_to_date)).getText().toString();
        ((EditText) history.findViewById(R.id.edit_text_from_date)).setText(today);
        history.findViewById(R.id.button_refresh).performClick();
        // The wait ends when the older USD deposit row drops out; the count of 2 matches the
        // deposit and withdrawal made in this test.
        TestApp.waitFor(() -> !rows(history).contains("USD deposit"));
        assertEquals(2, list(history).getAdapter().getCount());
    }

    @Test
    public void eipoListsThe606OffersAndApplies607WithTheQuantity() {
        // The eIPO screens are reached from the home menu's trade tab; there position 7 is the
        // offer list used by apply, and position 8 the application history.
        Activity home = TradeMenuTest.homeTradeTab();
        apply(home, "9988", "200");
        Activity applications = open(home, 8);
        TestApp.waitFor(() -> rows(applications).contains("9988"));
        assertTrue(rows(applications), rows(applications).contains("Quantity : 200") && rows(applications).contains("Applied"));
    }

    @Test
    public void eipoHistoryCancelsWith609AndTheStatusChanges() {
        Activity home = TradeMenuTest.homeTradeTab();
        apply(home, "6618", "100");
        Activity applications = open(home, 8);
        TestApp.waitFor(() -> rows(applications).contains("Applied"));
        // A tap on the first row opens a confirmation alert, and its positive button sends the
        // cancel.
        list(applications).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> rows(applications).contains("Cancelled"));
    }

    /** The trade menu after a login of the plain account 100001. */
    static Activity tradeMenu() {
        // TestApp.login returns the intent the trade screen starts with; setup runs the activity's
        // lifecycle through resume.
        Intent intent = TestApp.login("100001");
        return Robolectric.buildActivity(EnterpriseTradeActivity.class, intent).setup().visible().get();
    }

    /** The screen that a tap on the menu's entry opens. */
    static Activity open(Activity menu, int position) {
        ListView list = menu.findViewById(R.id.list_view_home_menu);
        // With a null view, the position is passed as both the position and the id.
        list.performItemClick(null, position, position);
        return next(menu);
    }

    /** The screen that the activity started last, built as the system starts it. */
    static Activity next(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second next for
        // one tap gets null and fails at getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class is resolved from the intent's component name, so the screen is built with
            // its real type and the exact intent it was started with.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().visible().get();
        } catch (ClassNotFoundException e) {
            // A class name that does not resolve fails the test as an assertion instead of a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /** The message of the alert shown last, or null while none shows. */
    static String alertText() {
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into the text "null"; the method returns null only
        // when there is no latest dialog or it has been dismissed.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }

    /** Withdraws USD 2,500 (the third currency of the choice) through the menu's withdraw screen. */
    private static void withdrawUsd(Activity menu) {
        Activity withdraw = open(menu, 4);
        withdraw.findViewById(R.id.relative_layout_withdraw_currency).performClick();
        // Index 2 is the third item of the currency choice that the currency row opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        submit(withdraw, "2500", "004", "123-456789-838", "rent");
        TestApp.waitFor(() -> "Your withdrawal request has been submitted.".equals(alertText()));
    }

    private static void submit(Activity screen, String amount, String bankCode, String bankAccount, String remarks) {
        ((EditText) screen.findViewById(R.id.edit_text_withdraw_amount)).setText(amount);
        ((EditText) screen.findViewById(R.id.edit_text_withdraw_bank_code)).setText(bankCode);
        ((EditText) screen.findViewById(R.id.edit_text_withdraw_bank_account)).setText(bankAccount);
        ((EditText) screen.findViewById(R.id.edit_text_withdraw_remarks)).setText(remarks);
        screen.findViewById(R.id.button_confirm).performClick();
        // Idling the main looper runs the work the click posted, so an alert raised on the UI
        // thread is showing before submit returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Applies for the offer through the eIPO screen of the home menu's trade tab. */
    private static void apply(Activity home, String code, String quantity) {
        Activity eipo = open(home, 7);
        // The offers load later; a row containing Open shows that the list has arrived.
        TestApp.waitFor(() -> rows(eipo).contains("Open"));
        ListView offers = list(eipo);
        for (int i = 0; i < offers.getAdapter().getCount(); i++) {
            // Rows begin with the code and a space, so 9988 does not match a row for 99880. Each
            // matching row gets a tap, and the latest dialog is the one used.
            if (offers.getAdapter().getItem(i).toString().startsWith(code + " ")) {
                offers.performItemClick(null, i, i);
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(quantity);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button sends the application; the shared received message shows that it was
        // accepted.
        TestApp.waitFor(() -> "Your request has been received.".equals(alertText()));
    }

    static ListView list(Activity screen) {
        // The search starts at the content frame and returns the first ListView met, or null when
        // the screen has none.
        return find((ViewGroup) screen.findViewById(android.R.id.content));
    }

    private static ListView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // A ListView is itself a ViewGroup, so it is tested first and returned without
            // searching inside it. The order is depth-first, so an earlier sibling's nested list
            // comes before a later sibling.
            if (group.getChildAt(i) instanceof ListView) {
                return (ListView) group.getChildAt(i);
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                ListView list = find((ViewGroup) group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The texts of a list screen's rows, one a line. */
    static String rows(Activity screen) {
        StringBuilder text = new StringBuilder();
        ListView list = list(screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item's toString is appended, so what the text holds depends on the adapter's
            // item type.
            text.append(list.getAdapter().getItem(i)).append('\n');
        }
        return text.toString();
    }
}
