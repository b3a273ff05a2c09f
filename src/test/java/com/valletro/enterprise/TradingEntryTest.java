/*
 * Drives the order entry screen through Robolectric. The trade menu opens the trading activity,
 * and enter fills in the symbol, price and quantity and presses confirm. Each refused entry must
 * raise an alert carrying its string resource. A valid entry's confirmation is then placed through
 * placeConfirmed, and the text of the resulting alert is returned.
 */
package com.valletro.enterprise;

import static com.valletro.enterprise.PortfolioTest.message;
import static com.valletro.enterprise.PortfolioTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valletro.TestApp;
import com.valletro.fcfl.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The order entry screen from the trade menu's trading entry. */
@RunWith(RobolectricTestRunner.class)
public class TradingEntryTest {

    /**
     * It opens empty on the buy side; an empty symbol, an empty, "." or zero price and an empty or
     * zero quantity are refused with their message; the server's refusal is shown.
     */
    @Test
    public void theEmptyEntryRefusesMissingOrZeroValuesAndShowsTheServersRefusal() {
        TestApp.start();
        // The menu is built with the intent TestApp.login gives for account 100001, and it is made
        // visible so its views can take clicks.
        Activity menu = Robolectric.buildActivity(EnterpriseTradeActivity.class, TestApp.login("100001")).setup().visible().get();
        Activity trading = PortfolioTest.fromMenu(menu, 0, EnterpriseTradingActivity.class);
        // A fresh screen shows an empty symbol, price and quantity, and the buy side.
        assertEquals(Arrays.asList("", "Buy", "", ""), Arrays.asList(text(trading, R.id.text_view_symbol),
                text(trading, R.id.text_view_buy_sell), text(trading, R.id.text_view_price), text(trading, R.id.text_view_quantity)));
        // Each row holds a symbol, a price, a quantity and the expected message. Every row changes
        // one field of the valid entry 700/320/100, so the message shows which check fired. "." is
        // refused as an invalid price, while "0" gets the same message as an empty price.
        Object[][] refused = {
                {"", "320", "100", R.string.enterprise_please_input_symbol},
                {"700", "", "100", R.string.enterprise_please_input_price},
                {"700", ".", "100", R.string.enterprise_please_input_valid_price},
                {"700", "0", "100", R.string.enterprise_please_input_price},
                {"700", "320", "", R.string.enterprise_please_input_quantity},
                {"700", "320", "0", R.string.enterprise_please_input_quantity}};
        for (Object[] entry : refused) {
            enter(trading, (String) entry[0], (String) entry[1], (String) entry[2]);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertEquals(trading.getString((Integer) entry[3]), message(alert));
            // Closed so it is no longer showing when the next row is entered.
            alert.dismiss();
        }

        // A quantity of 150 passes the screen's own checks, so it reaches the confirmation and
        // then the server.
        enter(trading, "700", "320", "150");
        ViewGroup confirmation = ShadowDialog.getLatestDialog().findViewById(R.id.layout_list);
        // The fourth row of the confirmation list is the amount, 320 × 150 = 48000.
        assertEquals("Amount : 48000", text(confirmation.getChildAt(3)));
        // The server refuses the order because 150 is not a multiple of the lot size 100.
        assertEquals("The quantity must be a positive multiple of the lot size 100 (SEE531)", placeConfirmed());
    }

    private static void enter(Activity trading, String symbol, String price, String quantity) {
        ((EditText) trading.findViewById(R.id.text_view_symbol)).setText(symbol);
        ((EditText) trading.findViewById(R.id.text_view_price)).setText(price);
        ((EditText) trading.findViewById(R.id.text_view_quantity)).setText(quantity);
        // The caller reads the latest alert right after this click, so the screen's checks must
        // have shown it by the time the click returns.
        trading.findViewById(R.id.button_confirm).performClick();
    }

    /** Places the order of the confirmation shown and returns the text of the result. */
    static String placeConfirmed() {
        // Kept so that the wait can tell the result apart from any alert shown earlier.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick();
        TestApp.waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so without this check the progress
            // dialog shown while the order is sent would end the wait.
            return latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        return message(ShadowAlertDialog.getLatestAlertDialog());
    }
}
