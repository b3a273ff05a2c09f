/*
 * Robolectric tests that drive the portfolio screen of a logged-in enterprise user and check what
 * it shows and what it starts. Each test begins from setUp, which logs in as 100001, opens the
 * trade menu and reaches the portfolio through fromMenu at position 2. Because positions, quotes
 * and cash arrive asynchronously, every check that depends on a reply first polls with
 * TestApp.waitFor. Row buttons start the order entry screen through an intent that place() later
 * consumes from the shadow's started-activity queue, so a click must come before each place()
 * call. The menu and portfolio fields are shared per test, and some tests replace portfolio with a
 * freshly opened screen.
 */
package com.valletro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valletro.TestApp;
import com.valletro.dzh.SwitchActivity;
import com.valletro.fcfl.R;

import app.Message;
import app.protocol.request.TradingRequests;
import app.util.DecimalFormats;
import app.util.adapter.StockAdapter;
import app.util.model.StockQuote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The portfolio from the trade menu of 100001: positions with quotes, cash, and orders from a row. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioTest {

    /**
     * Integer.MIN_VALUE is passed through the same amount format as text, so the cash tests feed
     * showCashInfo the exact string that must come out as N/A.
     */
    private static final String MIN_VALUE = DecimalFormats.AMOUNT_FORMAT.format(Integer.MIN_VALUE);

    private Activity menu;
    private EnterprisePortfolioActivity portfolio;

    /** Logs in, opens the portfolio from the trade menu and waits for the positions' quotes. */
    @Before
    public void setUp() {
        TestApp.start();
        menu = Robolectric.buildActivity(EnterpriseTradeActivity.class, TestApp.login("100001")).setup().visible().get();
        portfolio = fromMenu(menu, 2, EnterprisePortfolioActivity.class);
        // Positions can appear before their quotes, so the wait needs both four rows and a last
        // price on row 0; asserting earlier would see rows without their quote line.
        TestApp.waitFor(() -> rows().getCount() == 4 && rows().getItem(0).getLastPrice() != null);
    }

    /**
     * Each row reads symbol, name and exchange, then quantity @ average price, then last, change
     * (percent) and low - high.
     */
    @Test
    public void positionsShowWithRealTimeQuotesOfTheirNumericSymbols() {
        assertEquals("5 HSBC Holdings  HKEX\n4,000 @ 58.200\n62.50  0.70 (1.13%)  61.70 - 62.90", row(0));
        assertEquals("700 Tencent Holdings  HKEX\n500 @ 305.400\n320.00  3.60 (1.14%)  315.80 - 322.60", row(1));
        // The US row shows only two lines, because no quote has reached it at this point.
        assertEquals("AAPL Apple Inc.  US\n20 @ 172.500", row(3));
        assertEquals(portfolio.getString(R.string.real_time), text(portfolio, R.id.text_view_method));
        // The last-update stamp must have the form yyyy-MM-dd HH:mm:ss.
        assertTrue(text(portfolio, R.id.text_view_last_update).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    /** A delayed-quote user (AL 1) reaches the portfolio, whose quotes are the delayed "2". */
    @Test
    public void aDelayedQuoteUserSeesItsPositionsWithDelayedQuotes() {
        // A second user, 100009, is logged in from its own menu, and portfolio is reassigned so
        // that rows() and row() read this screen.
        Activity delayed = Robolectric.buildActivity(EnterpriseTradeActivity.class, TestApp.login("100009")).setup().visible().get();
        portfolio = fromMenu(delayed, 2, EnterprisePortfolioActivity.class);
        TestApp.waitFor(() -> rows().getCount() == 1 && rows().getItem(0).getLastPrice() != null);
        assertEquals("1299 AIA Group  HKEX\n200 @ 67.000\n68.00  0.00 (0.00%)  67.70 - 68.45", row(0));
        assertEquals(portfolio.getString(R.string.delay_15_mins), text(portfolio, R.id.text_view_method));
    }

    @Test
    public void cashShowsTheSummaryAndOneRowPerCurrencyAndTheTabIsKept() {
        portfolio.findViewById(R.id.button_cash).performClick();
        ListView currencies = portfolio.findViewById(R.id.list_view_currency);
        // The summary and the currency list load separately, so the wait covers both two currency
        // rows and a filled seventh summary value.
        TestApp.waitFor(() -> currencies.getAdapter().getCount() == 2 && !cashValues().get(6).isEmpty());
        assertEquals(Arrays.asList("Account No.", "Cash Balance", "Credit Limit", "Buying Power", "Market Value",
                "Used Buying Power", "Spend Limit"), cashTexts(R.id.text_view_cash_info_label));
        // spend limit = cash + credit - used buying power (the open buy order of 700)
        assertEquals(Arrays.asList("100001", "1,390,000.00", "0.00", "1,390,000.00", "458,140.00", "90,090.00",
                "1,299,910.00"), cashValues());
        assertEquals("HKD  1,000,000.00", text(currencies.getAdapter().getView(0, null, currencies)));
        assertEquals("USD  50,000.00", text(currencies.getAdapter().getView(1, null, currencies)));

        // A new portfolio opened from the same menu starts on the cash tab with the stock layout
        // hidden, so the chosen tab outlives the screen instance.
        Activity again = fromMenu(menu, 2, EnterprisePortfolioActivity.class);
        assertTrue(((ToggleButton) again.findViewById(R.id.button_cash)).isChecked());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.layout_stock).getVisibility());
    }

    @Test
    public void aBuyFromAPositionIsPlacedListedAndFilledIntoPositionAndCash() {
        // Row 1 is Tencent; its buy button starts order entry with the numeric symbol 700 as an
        // int.
        rows().getView(1, null, stockList()).findViewById(R.id.button_portfolio_buy).performClick();
        assertEquals(700, shadowOf(portfolio).peekNextStartedActivity().getBundleExtra("bundle").getInt("symbol"));
        String result = place("320", "100");
        // The fill is reported in the confirmation message itself, matched with any order number.
        assertTrue(result, result.matches("Your request has been received.\nOrder No. : \\d+\nFully executed"));

        // Order status is entry 1 of the trade menu.
        ListView orders = fromMenu(menu, 1, EnterpriseOrderStatusActivity.class).findViewById(R.id.list_view_order_status);
        TestApp.waitFor(() -> orders.getAdapter().getCount() == 4);
        List<String> orderRows = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            // The time column is replaced with " / " so the expected text does not depend on the
            // clock.
            orderRows.add(text(orders.getAdapter().getView(i, null, orders)).replaceAll("  \\d\\d:\\d\\d:\\d\\d  ", " / "));
        }
        // contains is used because the new order's position among the four rows is not fixed.
        assertTrue(orderRows.toString(), orderRows.contains("Buy  700 Tencent Holdings\n320.000 x 100 (100) / Fully executed"));

        portfolio.findViewById(R.id.button_refresh).performClick();
        // 500 held plus 100 bought gives 600 once the refresh has replaced the rows.
        TestApp.waitFor(() -> rows().getCount() == 4 && rows().getItem(1).getQuantity() == 600);
        assertTrue(row(1), row(1).startsWith("700 Tencent Holdings  HKEX\n600 @ "));
        // 1,390,000.00 - 32,000 (100 x 320) - 32 (0.1 % of 32,000) = 1,357,968.00.
        portfolio.findViewById(R.id.button_cash).performClick();
        // 32,000 and the charge of 0.1 %
        TestApp.waitFor(() -> cashValues().get(1).equals("1,357,968.00"));
    }

    /** Sells of every holding fill; the empty list that follows sends no quote request. */
    @Test
    public void sellingEveryHoldingLeavesAnEmptyList() {
        // The list is not refreshed inside the loop, so indices 0 to 3 keep pointing at the four
        // original rows.
        for (int i = 0; i < 4; i++) {
            rows().getView(i, null, stockList()).findViewById(R.id.button_portfolio_sell).performClick();
            // A null quantity keeps the prefilled quantity, so each sell is for the whole holding.
            assertTrue(place("1", null).endsWith("Fully executed"));
        }
        portfolio.findViewById(R.id.button_refresh).performClick();
        // The wait also covers the latest dialog closing, so the empty state is checked after
        // loading ends.
        TestApp.waitFor(() -> rows().getCount() == 0 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(portfolio, R.id.text_view_last_update));
        assertEquals(View.GONE, portfolio.findViewById(R.id.text_view_method).getVisibility());
    }

    @Test
    public void aUsPositionIsSoldAsTextWithItsExchangeAndTheHeldQuantity() {
        // Row 3 is the US position AAPL.
        rows().getView(3, null, stockList()).findViewById(R.id.button_portfolio_sell).performClick();
        Intent intent = shadowOf(portfolio).getNextStartedActivity();
        Bundle bundle = intent.getBundleExtra("bundle");
        // A US row passes no numeric symbol; it sends the text symbol, the exchange code and the
        // held quantity as a long.
        assertFalse(bundle.containsKey("symbol"));
        assertEquals(Arrays.asList("AAPL", "US", false, 20L), Arrays.asList(bundle.getString("message"),
                bundle.getString("exchange_code"), bundle.getBoolean("is_buy"), bundle.getLong("quantity")));
        // The same intent is built into order entry, which must show AAPL, Sell and 20.
        Activity trading = Robolectric.buildActivity(EnterpriseTradingActivity.class, intent).setup().visible().get();
        assertEquals(Arrays.asList("AAPL", "Sell", "20"), Arrays.asList(text(trading, R.id.text_view_symbol),
                text(trading, R.id.text_view_buy_sell), text(trading, R.id.text_view_quantity)));
    }

    /** Quotes "23" / "2" match a row by number (zero-padded keys too); US quotes by trimmed upper-case symbol. */
    @Test
    public void quotesMatchRowsByNumberAndUsRowsBySymbol() {
        // Key "0005" matches row 5 by its number, and the HK row keeps its own name.
        portfolio.onResponse("2", Arrays.asList(new StockQuote("0005;HSBC;63.00;1.20;1.94;63.10;61.70;61.80;100")));
        assertEquals("5 HSBC Holdings  HKEX\n4,000 @ 58.200\n63.00  1.20 (1.94%)  61.70 - 63.10", row(0));
        // " aapl " matches AAPL after trimming and upper-casing, and the US row takes "Apple" from
        // the quote.
        portfolio.onResponse("57", Arrays.asList(new StockQuote(" aapl ;Apple;191.00;2.40;1.27;191.50;188.30;188.60;1")));
        assertEquals("AAPL Apple  US\n20 @ 172.500\n191.00  2.40 (1.27%)  188.30 - 191.50", row(3));
        // Row 1 has no matching quote in either reply, so it stays unchanged.
        assertEquals("700 Tencent Holdings  HKEX\n500 @ 305.400\n320.00  3.60 (1.14%)  315.80 - 322.60", row(1));
    }

    /** Values fill the views from an offset, shifting the old ones down; Integer.MIN_VALUE shows as N/A. */
    @Test
    public void cashInfoFillsFromAnOffsetAndShowsMinValueAsNotAvailable() {
        // Seven value views exist, so the eighth value is dropped.
        portfolio.showCashInfo(Arrays.asList("a", MIN_VALUE, "c", "d", "e", "f", "g", "beyond the views"));
        assertEquals(Arrays.asList("a", "N/A", "c", "d", "e", "f", "g"), cashValues());
        // Offset 2 inserts X and N/A at positions 2 and 3, pushing c, d and e down, while f and g
        // fall off the end.
        portfolio.fillCashInfo(Arrays.asList("X", MIN_VALUE), 2);
        assertEquals(Arrays.asList("a", "N/A", "X", "N/A", "c", "d", "e"), cashValues());
        // A negative offset changes nothing, as the next assertion shows.
        portfolio.fillCashInfo(Arrays.asList("Z"), -1);
        // showCashInfo overwrites from position 0 without shifting, so only "a" becomes "Q".
        portfolio.showCashInfo(Arrays.asList("Q"));
        assertEquals(Arrays.asList("Q", "N/A", "X", "N/A", "c", "d", "e"), cashValues());
    }

    @Test
    public void aLoginElsewhereEndsTheSessionOnTheNextReply() throws Exception {
        // A separate client logs in to the same account; its reply is ignored through the empty
        // callbacks.
        TradingRequests otherDevice = new TradingRequests();
        otherDevice.setUrl("https://trade.broker.example:8443");
        Message login = otherDevice.createMessage(new Message.Request() {
            @Override
            public void onResponse(Message m, Object response) {
            }

            @Override
            public void onError(Message m, Object error) {
            }
        });
        // Field 0 carries the account and field 1 its password, sent as request type 500.
        login.put(0, "100001");
        login.put(1, "pass1234");
        otherDevice.sendMessage((short) 500, login);
        // The refresh produces the portfolio's next reply, which must end the session.
        portfolio.findViewById(R.id.button_refresh).performClick();
        TestApp.waitFor(() -> shadowOf(portfolio).peekNextStartedActivity() != null);
        Intent next = shadowOf(portfolio).getNextStartedActivity();
        assertEquals(SwitchActivity.class.getName(), next.getComponent().getClassName());
        // The session end goes to SwitchActivity with dialog id 11.
        assertEquals(11, next.getBundleExtra("bundle").getInt("dialog_id"));
    }

    /** Clicks an entry of the trade menu and starts the screen it opens. */
    static <T extends Activity> T fromMenu(Activity menu, int position, Class<T> type) {
        ((ListView) menu.findViewById(R.id.list_view_home_menu)).performItemClick(null, position, position);
        // getNextStartedActivity consumes the intent, and asserting the class first makes a wrong
        // menu position fail clearly.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** Starts the order entry that a row's button opened, enters price (and quantity), places the order. */
    private String place(String price, String quantity) {
        // This consumes the intent started by the last row button, so it fails if no button was
        // clicked first.
        Activity trading = Robolectric.buildActivity(EnterpriseTradingActivity.class,
                shadowOf(portfolio).getNextStartedActivity()).setup().visible().get();
        ((EditText) trading.findViewById(R.id.text_view_price)).setText(price);
        if (quantity != null) {
            ((EditText) trading.findViewById(R.id.text_view_quantity)).setText(quantity);
        }
        trading.findViewById(R.id.button_confirm).performClick();
        // Confirmation is handled by TradingEntryTest.placeConfirmed, whose result message is
        // returned.
        return TradingEntryTest.placeConfirmed();
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(View view) {
        // A view that is not a TextView must have a TextView as its first child; otherwise the
        // cast fails.
        return ((TextView) (view instanceof TextView ? view : ((ViewGroup) view).getChildAt(0))).getText().toString();
    }

    static String message(AlertDialog dialog) {
        // Reads the message an AlertDialog was built with, through its shadow.
        return shadowOf(dialog).getMessage().toString();
    }

    private ListView stockList() {
        return portfolio.findViewById(R.id.list_view_stock);
    }

    private StockAdapter rows() {
        // The cast gives access to getItem, so waits can check quantities and last prices.
        return (StockAdapter) stockList().getAdapter();
    }

    private String row(int index) {
        // A fresh view is built for each call, so the text reflects the adapter's current data.
        return text(rows().getView(index, null, stockList()));
    }

    private List<String> cashValues() {
        return cashTexts(R.id.text_view_cash_info_value);
    }

    private List<String> cashTexts(int id) {
        ViewGroup container = portfolio.findViewById(R.id.layout_cash_container);
        List<String> texts = new ArrayList<String>();
        // Each child of the cash container is one entry, and its label or value is found by id
        // inside it, so list order follows child order.
        for (int i = 0; i < container.getChildCount(); i++) {
            texts.add(text(container.getChildAt(i).findViewById(id)));
        }
        return texts;
    }
}
