/*
 * Tests the order status list, its per-order menu and the details and modify screens. They start
 * from the three orders the server returns for account 100001 and add orders sent by broadcast or
 * placed through the shared client. openOrderStatus sets the screen and list fields, and every
 * other helper reads them, so each list test calls it first. The details and modify screens are
 * built from the intent that the status screen's menu tap started. Rows are read as
 * OrderStatusItem objects from the adapter, except in rowText, which renders a row's view to get
 * its text.
 */
package com.valletro.enterprise;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valletro.TestApp;
import com.valletro.dzh.MWinner;
import com.valletro.dzh.SwitchActivity;
import com.valletro.fcfl.R;

import app.Message;
import app.Protocol;
import app.QueryRequest;
import app.util.ResponseListener;
import app.util.model.AccountState;
import app.util.model.OrderStatusItem;
import app.util.model.StockQuote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Order status (504), cancel (503), details (505) and modify (505 + 502), from the trade menu. */
@RunWith(RobolectricTestRunner.class)
public class OrderStatusTest {

    /**
     * The result text closeResult waits for after a cancel or a modify is sent.
     */
    private static final String RECEIVED = "Your request has been received.";

    /**
     * Set by openOrderStatus and read by the row helpers; they stay null until it runs, and a test
     * that rebuilds the screen must set both again.
     */
    private EnterpriseOrderStatusActivity screen;
    private ListView list;

    @Before
    public void setUp() {
        TestApp.start();
    }

    // ---- the jobs

    @Test
    public void theListShowsTodaysOrdersAndKeepsItsToggles() {
        // The three orders of 100001 appear in the list's default order, newest first.
        openOrderStatus(3);
        assertEquals(Arrays.asList("700 PEX Partially executed", "1299 REJ Rejected", "388 CAN Cancelled"), rows());
        assertEquals(color(R.color.enterprise_order_status_rejected), order("1299").getStatusColor());
        // A row shows the price to three decimals, x the quantity, then the executed quantity in
        // parentheses: 500 ordered with 200 executed.
        assertTrue(rowText(0).contains("300.000 x 500 (200)"));

        screen.findViewById(R.id.button_by_buy_sell).performClick();
        screen.findViewById(R.id.button_executed).performClick();
        // Sorting by side and keeping only executed orders leaves the partially executed 700
        // alone.
        assertEquals(Arrays.asList("700 PEX Partially executed"), rows());

        // Rebuilding the screen from its own intent checks that the toggles persist: by side and
        // executed stay checked, and the other four do not.
        screen = Robolectric.buildActivity(EnterpriseOrderStatusActivity.class, screen.getIntent()).setup().visible().get();
        list = screen.findViewById(R.id.list_view_order_status);
        TestApp.waitFor(() -> list.getAdapter().getCount() == 1);
        boolean[] checked = new boolean[6];
        int[] toggles = {R.id.button_by_time, R.id.button_by_status, R.id.button_by_buy_sell, R.id.button_all,
                R.id.button_queue, R.id.button_executed};
        for (int i = 0; i < 6; i++) {
            checked[i] = ((ToggleButton) screen.findViewById(toggles[i])).isChecked();
        }
        assertTrue(Arrays.equals(new boolean[] {false, false, true, false, false, true}, checked));
    }

    @Test
    public void cancelIsConfirmedSentAndTheListReloads() {
        openOrderStatus(3);
        // A partially executed order's menu offers all three actions; item 1 is cancel.
        assertEquals(Arrays.asList("Modify order", "Cancel order", "Order details"), menu("700"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Symbol : 700", "Name : Tencent Holdings", "Price : 300.000", "Quantity : 500",
                "Order No. : 100001"), texts(confirm.findViewById(R.id.layout_list)));
        // The right button of the confirmation sends the cancel.
        confirm.findViewById(R.id.button_right).performClick();
        closeResult();
        // After the result closes the list reloads, and 700 now reads CAN.
        TestApp.waitFor(() -> "CAN".equals(order("700").getStatus()));
        assertEquals("Cancelled", order("700").getStatusDescription());
    }

    @Test
    public void detailsShowTheOrderItsTradesAndTheRejectReason() {
        openOrderStatus(3);
        Activity details = openFromMenu("700", "Order details", EnterpriseOrderStatusDetailsActivity.class);
        // The order number fills in only when the details reply arrives, so its text marks the
        // screen as loaded.
        TestApp.waitFor(() -> text(details, R.id.text_view_order_no).length() > 0);
        int[] fields = {R.id.text_view_order_details_title, R.id.text_view_name, R.id.text_view_symbol,
                R.id.text_view_price, R.id.text_view_o_s_qty, R.id.text_view_executed_qty, R.id.text_view_type,
                R.id.text_view_status, R.id.text_view_order_no};
        List<String> shown = new ArrayList<>();
        for (int id : fields) {
            shown.add(text(details, id));
        }
        // The price shows as 300.0 here but 300.000 in the list; the outstanding quantity is 500 -
        // 200 = 300.
        assertEquals(Arrays.asList("Order Details - Buy", "Tencent Holdings", "700", "300.0", "300", "200", "Limit",
                "Partially executed", "100001"), shown);
        assertTrue(text(details, R.id.text_view_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // A non-rejected order hides the reject reason. Its trade table has one row: index, price
        // and quantity.
        assertEquals(View.GONE, details.findViewById(R.id.layout_reject_reason).getVisibility());
        ViewGroup trades = details.findViewById(R.id.layout_order_status_details_transaction_table);
        assertEquals(1, trades.getChildCount());
        assertEquals(Arrays.asList("1.", "300.000", "200"), texts((ViewGroup) trades.getChildAt(0)));

        // The same status screen opens a second details screen for the rejected 1299, which shows
        // the reason and has no trades.
        Activity rejected = openFromMenu("1299", "Order details", EnterpriseOrderStatusDetailsActivity.class);
        TestApp.waitFor(() -> text(rejected, R.id.text_view_order_no).length() > 0);
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.layout_reject_reason).getVisibility());
        assertEquals("Price deviates too far from the market price", text(rejected, R.id.text_view_reject_reason));
        assertEquals(0, ((ViewGroup) rejected.findViewById(R.id.layout_order_status_details_transaction_table)).getChildCount());
    }

    @Test
    public void modifyPicksPriceAndQuantityConfirmsAndSends() {
        openOrderStatus(3);
        Activity edit = openEdit("700");
        edit.findViewById(R.id.layout_price).performClick();
        ListAdapter prices = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        // Index 51 is one step above the current price at index 50; in this price range a step is
        // 0.2, so 300.0 becomes 300.2.
        assertEquals("300.2", prices.getItem(51));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(51);
        edit.findViewById(R.id.layout_quantity).performClick();
        // Quantity option i is (i + 1) x the board lot; index 5 is 600, so this stock's lot is
        // 100.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        edit.findViewById(R.id.button_confirm).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Amount = 300.2 x 600 = 180120.0.
        assertEquals(Arrays.asList("Symbol : 700", "Name : Tencent Holdings", "Type : Limit", "Price : 300.200",
                "Quantity : 600", "Amount : 180120.0"), texts(confirm.findViewById(R.id.layout_list)));
        confirm.findViewById(R.id.button_right).performClick();
        closeResult();
        // The edit screen finishes once the result closes; the list needs a refresh before it
        // shows 600 at 300.2.
        assertTrue(edit.isFinishing());

        screen.findViewById(R.id.button_refresh).performClick();
        TestApp.waitFor(() -> order("700").getQuantity() == 600);
        assertEquals(300.2f, order("700").getPrice(), 0.0001f);
    }

    // ---- the rules they rest on

    @Test
    public void eachStatusHasItsNameColourAndMenu() {
        openOrderStatus(3);
        // XYZ stands for any code outside the known set: it gets the unknown colour, an empty
        // description and the raw code at the end of the row.
        String[] statuses = {"NEW", "WA", "PRO", "Q", "REJ", "PEX", "FEX", "CAN", "XYZ"};
        int[] colors = {R.color.enterprise_order_status_new, R.color.enterprise_order_status_wait_for_approve,
                R.color.enterprise_order_status_processing, R.color.enterprise_order_status_queued,
                R.color.enterprise_order_status_rejected, R.color.enterprise_order_status_partial_exec,
                R.color.enterprise_order_status_fully_exec, R.color.enterprise_order_status_cancelled,
                R.color.enterprise_order_status_unknown};
        List<OrderStatusItem> orders = new ArrayList<>();
        for (int i = 0; i < statuses.length; i++) {
            // Timestamps fall from 1000 to 992 as i rises, so the default newest-first sort keeps
            // S0 to S8 at positions 0 to 8, which rowText(8) relies on.
            orders.add(item(statuses[i], "S" + i, true, 1000 - i));
        }
        broadcast(orders);
        List<String> details = Arrays.asList("Order details");
        List<String> cancel = Arrays.asList("Cancel order", "Order details");
        List<String> both = Arrays.asList("Modify order", "Cancel order", "Order details");
        // NEW, WA and PRO allow cancel; Q and PEX allow modify and cancel; REJ, FEX, CAN and
        // unknown codes offer details only.
        List<?>[] menus = {cancel, cancel, cancel, both, details, both, details, details, details};
        for (int i = 0; i < statuses.length; i++) {
            OrderStatusItem shown = order("S" + i);
            // The status code is the assert message, so a failure names the status it came from.
            assertEquals(statuses[i], color(colors[i]), shown.getStatusColor());
            assertEquals(statuses[i], menus[i], menu("S" + i));
        }
        assertEquals("", order("S8").getStatusDescription());
        assertTrue(rowText(8).endsWith("XYZ"));
        assertEquals("Waiting for approval", order("S1").getStatusDescription());
        // the cancel-and-details menu's second row opens the details
        menu("S0");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(EnterpriseOrderStatusDetailsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aQuoteBatchNamesTheOrdersOfItsSymbolsAndPassesOverAQuoteWithoutOne() {
        openOrderStatus(3);
        // The first quote has no symbol and is passed over. The second, 0700, names order 700, so
        // the match must treat 0700 and 700 as the same symbol.
        screen.onResponse("2", Arrays.asList(new StockQuote(null, "None"), new StockQuote("0700", "Tencent")));
        assertEquals("Tencent", order("700").getStockName());
    }

    @Test
    public void togglesSortByTimeStatusOrSideAndFilterQueuedOrExecuted() {
        openOrderStatus(3);
        // Q sell, FEX buy, 301 buy, CAN sell, PEX buy, 601 sell; 301 and 601 are codes outside the
        // named set.
        broadcast(Arrays.asList(item("Q", "A", false, 3000), item("FEX", "B", true, 1000), item("301", "C", true, 2000),
                item("CAN", "D", false, 4000), item("PEX", "E", true, 5000), item("601", "F", false, 500)));
        // Newest first: E 5000, D 4000, A 3000, C 2000, B 1000, F 500.
        assertEquals("E D A C B F", symbols());
        screen.findViewById(R.id.button_by_status).performClick();
        // Status codes in string order: 301, 601, CAN, FEX, PEX, Q.
        assertEquals("C F D B E A", symbols());
        screen.findViewById(R.id.button_by_buy_sell).performClick();
        // Buys first (E, C, B), then sells (D, A, F), each group newest first.
        assertEquals("E C B D A F", symbols());
        screen.findViewById(R.id.button_queue).performClick();
        // The queued filter keeps Q and 301, still sorted by side.
        assertEquals("C A", symbols());
        screen.findViewById(R.id.button_executed).performClick();
        // The executed filter keeps PEX, FEX and 601: buys E and B, then sell F.
        assertEquals("E B F", symbols());
        screen.findViewById(R.id.button_by_status).performClick();
        // Choosing by status replaces the side sort, so 601, FEX, PEX.
        assertEquals("F B E", symbols());
        screen.findViewById(R.id.button_all).performClick();
        // All clears the filter and keeps the status sort, giving the same order as the first
        // status sort.
        assertEquals("C F D B E A", symbols());
    }

    @Test
    public void priceOptionsFollowTheTickBandsAndQuantityOptionsTheBoardLot() {
        openOrderStatus(3);
        // Orders for 2800 at 10.00 x 1500 and for 5 at 0.015 x 400 join the three already there,
        // making five.
        place("2800", "10.00", "1500");
        place("5", "0.015", "400");
        screen.findViewById(R.id.button_refresh).performClick();
        TestApp.waitFor(() -> list.getAdapter().getCount() == 5);

        Activity edit = openEdit("2800");
        AlertDialog prices = pick(edit, R.id.layout_price);
        assertEquals(101, prices.getListView().getAdapter().getCount());
        // Steps are 0.01 below 10 and 0.02 from 10 up, so 50 steps down reach 9.5 and 50 steps up
        // reach 11.0, with the current price checked at index 50.
        assertEquals(Arrays.asList("9.5", "9.99", "10.0", "10.02", "11.0"), items(prices, 0, 49, 50, 51, 100));
        assertEquals(50, prices.getListView().getCheckedItemPosition());
        AlertDialog quantities = pick(edit, R.id.layout_quantity);
        assertEquals(50, quantities.getListView().getAdapter().getCount());
        // The lot for 2800 is 500: option i is (i + 1) x 500, so 1500 is index 2 and index 49 is
        // 25,000.
        assertEquals(Arrays.asList("500", "1,500", "25,000"), items(quantities, 0, 2, 49));
        assertEquals(2, quantities.getListView().getCheckedItemPosition());

        Activity penny = openEdit("5");
        AlertDialog low = pick(penny, R.id.layout_price);
        assertEquals(101, low.getListView().getAdapter().getCount());
        // Only five steps of 0.001 lie between 0.015 and 0.01, so the current price sits at index
        // 5 and the other 95 steps run up to 0.11.
        assertEquals(Arrays.asList("0.01", "0.014", "0.015", "0.016", "0.11"), items(low, 0, 4, 5, 6, 100));
    }

    @Test
    public void typedPriceAndQuantityAreChecked() {
        openOrderStatus(3);
        Activity edit = openEdit("700");
        // A lone dot is invalid, while empty and zero both ask for the price.
        assertEquals("Please enter a valid price.", type(edit, R.id.layout_price, "."));
        assertEquals("Please enter the price.", type(edit, R.id.layout_price, ""));
        assertEquals("Please enter the price.", type(edit, R.id.layout_price, "0.0"));
        // A null result means no message replaced the input, and the value shows in the row.
        assertEquals(null, type(edit, R.id.layout_price, "301.4"));
        assertEquals("301.4", text(edit, R.id.text_view_price));
        assertEquals("Please enter the quantity.", type(edit, R.id.layout_quantity, ""));
        assertEquals("Please enter the quantity.", type(edit, R.id.layout_quantity, "0"));
        assertEquals(null, type(edit, R.id.layout_quantity, "1200"));
        // The typed quantity 1200 is shown with grouping as 1,200.
        assertEquals("1,200", text(edit, R.id.text_view_quantity));
    }

    @Test
    public void withoutALoginEachScreenGoesToTheSwitchScreen() {
        Class<?>[] screens = {EnterpriseOrderStatusActivity.class, EnterpriseOrderStatusDetailsActivity.class,
                EnterpriseOrderStatusEditActivity.class};
        // Each route is main_menu/dialog_id, with - when the bundle has no dialog_id: the list and
        // edit screens give 101 with no dialog, and the details screen gives 0 with dialog 101.
        String[] routes = {"101/-", "0/101", "101/-"};
        Bundle order = new Bundle();
        // The bundle names a source account, but no login has been made, so each screen turns to
        // the switch screen.
        order.putString("source_id", "100001");
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screens[i],
                    new Intent().putExtra("bundle", order)).setup().get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(SwitchActivity.class.getName(), next.getComponent().getClassName());
            Bundle bundle = next.getBundleExtra("bundle");
            assertEquals(routes[i], bundle.getInt("main_menu") + "/"
                    + (bundle.containsKey("dialog_id") ? bundle.getInt("dialog_id") : "-"));
        }
    }

    // ---- helpers

    /** Logs in, opens the order status entry of the trade menu and waits for the list (504). */
    private void openOrderStatus(int rows) {
        Activity menu = Robolectric.buildActivity(EnterpriseTradeActivity.class, TestApp.login("100001")).setup().visible().get();
        ((ListView) menu.findViewById(R.id.list_view_home_menu)).performItemClick(null, 1, 1);
        screen = Robolectric.buildActivity(EnterpriseOrderStatusActivity.class, shadowOf(menu).getNextStartedActivity())
                .setup().visible().get();
        list = screen.findViewById(R.id.list_view_order_status);
        // Waiting for the expected count means the list has been filled by the reply, not just
        // created.
        TestApp.waitFor(() -> list.getAdapter().getCount() == rows);
    }

    private OrderStatusItem order(String symbol) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            OrderStatusItem item = (OrderStatusItem) list.getAdapter().getItem(i);
            // The first order with an equal symbol is returned; a symbol with no order fails the
            // test.
            if (item.getSymbol().equals(symbol)) {
                return item;
            }
        }
        throw new AssertionError("no order of " + symbol);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            OrderStatusItem item = (OrderStatusItem) list.getAdapter().getItem(i);
            rows.add(item.getSymbol() + " " + item.getStatus() + " " + item.getStatusDescription());
        }
        return rows;
    }

    private String symbols() {
        // Lets queued work run before reading, so the order reflects the last click.
        TestApp.waitFor(() -> true);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(i > 0 ? " " : "").append(((OrderStatusItem) list.getAdapter().getItem(i)).getSymbol());
        }
        return text.toString();
    }

    private String rowText(int position) {
        // Renders the row with no recycled view; the row view must be a TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /** Taps the order in the list and returns the rows of the menu it opens. */
    private List<String> menu(String symbol) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by identity with the order that order() returns, so only that row
            // is tapped even if symbols repeat.
            if (list.getAdapter().getItem(i) == order(symbol)) {
                list.performItemClick(null, i, i);
            }
        }
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(items.getItem(i).toString());
        }
        return labels;
    }

    private Activity openFromMenu(String symbol, String label, Class<? extends Activity> type) {
        int row = menu(symbol).indexOf(label);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        // Taking the started intent removes it from the queue, so each menu tap can be read only
        // once.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** Opens the modify screen of the order and waits for its details (505). */
    private Activity openEdit(String symbol) {
        Activity edit = openFromMenu(symbol, "Modify order", EnterpriseOrderStatusEditActivity.class);
        TestApp.waitFor(() -> text(edit, R.id.text_view_order_no).length() > 0);
        return edit;
    }

    private static AlertDialog pick(Activity edit, int row) {
        edit.findViewById(row).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog dialog, int... positions) {
        List<String> items = new ArrayList<>();
        for (int position : positions) {
            items.add(dialog.getListView().getAdapter().getItem(position).toString());
        }
        return items;
    }

    /** Types a value through the picker's edit button; returns the message it shows, or null. */
    private static String type(Activity edit, int row, String value) {
        // The picker's positive button opens a text input, and that input's negative button
        // submits the typed value.
        pick(edit, row).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> true);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(value);
        input.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.waitFor(() -> true);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // If the latest alert is still the input, no message was raised; otherwise the message
        // alert is dismissed so that the next call starts cleanly.
        if (shown == input) {
            return null;
        }
        shown.dismiss();
        return String.valueOf(shadowOf(shown).getMessage());
    }

    /** Waits for the result dialog of a request and closes it. */
    private static void closeResult() {
        // The result alert may not exist yet, hence the null check before its message is read.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && RECEIVED.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        TestApp.waitFor(() -> true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    private static OrderStatusItem item(String status, String symbol, boolean buy, long timestamp) {
        OrderStatusItem item = new OrderStatusItem();
        // The order number is the symbol with 9 before it, so each injected order has its own
        // number.
        item.setOrderNo("9" + symbol);
        item.setSymbol(symbol);
        item.setStatus(status);
        item.setBuy(buy);
        item.setTimestamp(timestamp);
        return item;
    }

    /** The order list as TradingService broadcasts it. */
    private static void broadcast(List<OrderStatusItem> orders) {
        // The list is copied into an ArrayList, the type the extra is put as.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.valletro.fcfl.action.EBROKER_ORDER_STATUS_RESPONSE")
                .putExtra("stock_list", new ArrayList<>(orders)));
        TestApp.waitFor(() -> true);
    }

    /** Places a queued buy order for the logged-in account through the protocol (501). */
    private static void place(String product, String price, String quantity) {
        AccountState state = ((MWinner) RuntimeEnvironment.getApplication()).getAccountState();
        Protocol client = EnterpriseBaseActivity.getSharedClient();
        Object[] reply = new Object[1];
        // The reply is read right after sendMessage returns, so the listener is expected to have
        // been called by then.
        Message message = client.createMessage(new ResponseListener() {
            @Override
            public void onResponse(Message message, Object response) {
                reply[0] = response;
            }
        });
        // Fields: 151 product, 101 price, 102 quantity, 150 B, 152 L, 0 account id, 54 session id,
        // and 20 MB.
        message.put(151, product);
        message.put(101, price);
        message.put(102, quantity);
        message.put(150, "B");
        message.put(152, "L");
        message.put(0, state.getAccountId());
        message.put(54, state.getSessionId());
        message.put(20, "MB");
        client.sendMessage((short) 501, message);
        assertFalse(String.valueOf(reply[0]), ((QueryRequest) reply[0]).hasError());
    }
}
