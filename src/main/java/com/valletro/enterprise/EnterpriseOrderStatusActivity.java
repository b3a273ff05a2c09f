/*
 * Shows the signed-in user's orders, loaded by a socket request or from broadcasts into allOrders,
 * then copied into filteredOrders by applyFilterAndSort using the filter and sort order saved in
 * userSettings. Tapping a row opens a menu chosen by the order's status and sets actionMode.
 * onClick(DialogInterface, int) uses actionMode to turn the tapped index into modify, cancel or
 * details; cancel opens a confirmation dialog whose right button sends a cancel request. After a
 * successful cancel, dismissing the result dialog sends a fresh status request. onResume registers
 * the receiver and requests status, and onPause unregisters it, so broadcasts are handled only
 * while the screen is resumed.
 */
package com.valletro.enterprise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.Message;
import app.StatusCheck;
import app.OrderStatusList;
import app.util.SettingsHelper;
import app.util.AppUtils;
import app.util.DecimalFormats;
import app.util.LookupTables;
import app.util.ResponseListener;
import app.util.adapter.OrderStatusAdapter;
import app.util.model.OrderStatusItem;
import app.util.model.StockQuote;

import java.text.Collator;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The activity is its own listener for the six toggle buttons, the confirmation dialog buttons,
 * list row taps, menu and password dialog clicks, and the dismissal of the cancel result dialog.
 */
public class EnterpriseOrderStatusActivity extends EnterpriseBaseActivity
    implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener,
    DialogInterface.OnDismissListener {
  /**
   * The adapter wraps the same filteredOrders list object, so clearing and refilling that list and
   * then calling notifyDataSetChanged is enough to redraw the rows.
   */
  private OrderStatusAdapter adapter;
  private ListView listView;

  /**
   * Order times are split into separate date and 24-hour time strings, for example a time shown as
   * 14:05:09.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
  /**
   * Groups thousands with no decimals, so a quantity of 12500 is shown as 12,500.
   */
  private DecimalFormat quantityFormat = new DecimalFormat("###,###");

  /**
   * Created once and reused by every applyFilterAndSort call.
   */
  private StatusComparator statusComparator = new StatusComparator();
  private BuySellComparator buySellComparator = new BuySellComparator();
  private TimeComparator timeComparator = new TimeComparator();

  /**
   * Both maps are keyed by status symbol and filled in onCreate. A status missing from statusNames
   * gets the unknown color and an empty description wherever orders are built.
   */
  private HashMap<String, String> statusNames = new HashMap<String, String>();
  private HashMap<String, Integer> statusColors = new HashMap<String, Integer>();

  /**
   * The adapter shows only filteredOrders; allOrders holds every order from the latest response
   * and is the source each time the view is filtered again.
   */
  private List<OrderStatusItem> filteredOrders = new Vector<OrderStatusItem>();
  private List<OrderStatusItem> allOrders = new Vector<OrderStatusItem>();

  /**
   * Set by onItemClick and then read by the menu handler, the confirmation dialog and the cancel
   * request, so it always refers to the row last tapped.
   */
  private OrderStatusItem selectedOrder;

  /**
   * The first three buttons choose the sort order and the last three choose the filter; setFilter
   * keeps exactly one button checked in each group.
   */
  private ToggleButton byTimeButton;
  private ToggleButton byStatusButton;
  private ToggleButton byBuySellButton;
  private ToggleButton allButton;
  private ToggleButton queueButton;
  private ToggleButton executedButton;

  /**
   * Holds an ActionMode value (or 7) that tells the click and dismiss handlers how to read an
   * index or button press. onItemClick, showCancelConfirmDialog and a successful cancel response
   * each overwrite it.
   */
  private int actionMode;

  /**
   * Built in onCreate and dismissed in onPause if it is showing; its OK button reaches
   * onClick(DialogInterface, int) with whatever actionMode is current.
   */
  private Dialog passwordDialog;

  /**
   * Menu modes set in onItemClick and in the cancel flow; each one decides how
   * onClick(DialogInterface, int) maps a menu index to an action.
   */
  public static final class ActionMode {
    public static final int MODIFY_AND_CANCEL = 1;

    public static final int CONFIRM_CANCEL = 2;

    public static final int REFRESH_AFTER_ACTION = 3;

    public static final int NO_ACTION = 4;

    public static final int CANCEL_AND_DETAIL = 5;

    public static final int MODIFY_ONLY = 6;
  }

  /**
   * Values 0 to 2 are sort orders and 3 to 5 are list filters. They share one numbering so that
   * setFilter can route either kind to the right toggle group and setting.
   */
  public static final class Filter {
    public static final int TIME = 0;

    public static final int STATUS = 1;

    public static final int BUY_SELL = 2;

    public static final int ALL = 3;

    public static final int QUEUE = 4;

    public static final int EXECUTED = 5;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Without a session the screen switches away and skips all view setup, so the adapter, list
    // view, buttons and password dialog stay null.
    if (((MWinner) getApplication()).getSession() == null) {
      AppUtils.startSwitchActivity(this, 101, false);
    } else {
      setContentView(R.layout.enterprise_order_status);

      super.setTitleBarString(this.getString(R.string.home_menu_enterprise_order_status));

      titleBar.showButton(R.id.button_refresh);

      // The name and symbol arrays are paired by index. The loop runs over the symbol array, so
      // the name array must have at least as many entries or the lookup throws.
      String[] statusNameList = this.getResources().getStringArray(
          R.array.enterprise_order_status);
      String[] statusSymbolList = this.getResources().getStringArray(
          R.array.enterprise_order_status_symbol);

      // Each symbol gets a display name and a color. For example, "Q" gets the queued color, and
      // any symbol not named in the chain gets the unknown color.
      for (int i = 0; i < statusSymbolList.length; i++) {
        statusNames.put(statusSymbolList[i], statusNameList[i]);

        // new
        if (statusSymbolList[i].equals("NEW"))
          statusColors.put(statusSymbolList[i], getResources().getColor(
              R.color.enterprise_order_status_new));
        // wait for approve
        else if (statusSymbolList[i].equals("WA"))
          statusColors.put(statusSymbolList[i], getResources().getColor(
              R.color.enterprise_order_status_wait_for_approve));
        // processing
        else if (statusSymbolList[i].equals("PRO"))
          statusColors.put(statusSymbolList[i], getResources().getColor(
              R.color.enterprise_order_status_processing));
        // queued
        else if (statusSymbolList[i].equals("Q"))
          statusColors.put(statusSymbolList[i], getResources().getColor(
              R.color.enterprise_order_status_queued));
        // rejected
        else if (statusSymbolList[i].equals("REJ"))
          statusColors.put(statusSymbolList[i], getResources().getColor(
              R.color.enterprise_order_status_rejected));
        // partially executed
        else if (statusSymbolList[i].equals("PEX"))
          statusColors.put(statusSymbolList[i], getResources().getColor(
              R.color.enterprise_order_status_partial_exec));
        // fully executed
        else if (statusSymbolList[i].equals("FEX"))
          statusColors.put(statusSymbolList[i], getResources().getColor(
              R.color.enterprise_order_status_fully_exec));
        // cancelled
        else if (statusSymbolList[i].equals("CAN"))
          statusColors.put(statusSymbolList[i], getResources().getColor(
              R.color.enterprise_order_status_cancelled));
        else
          statusColors.put(statusSymbolList[i], getResources().getColor(
              R.color.enterprise_order_status_unknown));
      }

      // button - by time
      byTimeButton = (ToggleButton) this.findViewById(R.id.button_by_time);
      // button - by status
      byStatusButton = (ToggleButton) this.findViewById(R.id.button_by_status);

      // button - by buy/sell
      byBuySellButton = (ToggleButton) this.findViewById(R.id.button_by_buy_sell);
      // button - all
      allButton = (ToggleButton) this.findViewById(R.id.button_all);
      // button - queue
      queueButton = (ToggleButton) this.findViewById(R.id.button_queue);
      // button - executed
      executedButton = (ToggleButton) this.findViewById(R.id.button_executed);

      // All six buttons share onClick(View), which tells them apart by view id.
      byTimeButton.setOnClickListener(this);
      byStatusButton.setOnClickListener(this);
      byBuySellButton.setOnClickListener(this);
      allButton.setOnClickListener(this);
      queueButton.setOnClickListener(this);
      executedButton.setOnClickListener(this);

      // create adapter
      adapter = new OrderStatusAdapter(this, filteredOrders);

      // set list view - order status
      listView = (ListView) findViewById(R.id.list_view_order_status);
      // Row taps go to onItemClick, which looks up the position in filteredOrders, the list this
      // adapter shows.
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);

      // restore the saved sort order and filter
      setFilter(userSettings.getSortOrder());
      // The saved sort value falls in the 0–2 branch of setFilter and the saved filter in the 3–5
      // branch, so each call sets one button group and writes its value back. The list stays empty
      // until the status request sent from onResume returns.
      setFilter(userSettings.getFilter());

      // The inflated layout becomes the body of the password dialog.
      View inputView = LayoutInflater.from(this).inflate(
          R.layout.enterprise_edit_text_trading_password_input_dialog, null);

      @SuppressWarnings("unused")
      EditText editTextPassword = (EditText) inputView
          .findViewById(R.id.edit_text_trading_password);

      // create alert dialog
      passwordDialog = createPasswordDialog(inputView);
    }
  }

  /**
   * Its OK button calls this activity's onClick(DialogInterface, int); Cancel only closes the
   * dialog.
   */
  private Dialog createPasswordDialog(View inputView) {
    return new AlertDialog.Builder(this)
        .setTitle(
            this.getString(R.string.enterprise_please_input_trading_password))
        .setView(inputView).setPositiveButton(R.string.ok, this)
        .setNegativeButton(R.string.cancel, null).create();
  }

  /**
   * Acts only on code "2"; other codes are ignored. The data items are cast to StockQuote and used
   * to refresh the stock names of the loaded orders.
   */
  @Override
  public void onResponse(String code, List<?> data) {
    if (code.equals("2")) {

      HashMap<String, String> stockNameMap = new HashMap<String, String>();

      // collect stock names by symbol, leading "0" removed
      if (data != null && data.size() > 0) {

        for (int i = 0; i < data.size(); i++) {
          final StockQuote quote = (StockQuote) data.get(i);
          // One leading zero is stripped from the symbol before it is used as a key, so a quote
          // for "00700" is stored under "0700"; a null symbol is stored as a null key.
          stockNameMap.put(quote.getSymbol() == null
              || !quote.getSymbol().startsWith("0") ? quote.getSymbol()
              : quote.getSymbol().substring(1), quote.getStockName());
        }
      }

      // update stock names of all orders
      for (int i = 0; i < allOrders.size(); i++) {
        // Orders whose symbol has no quote in this batch keep the stock name they have.
        if (stockNameMap.containsKey(allOrders.get(i).getSymbol())) {
          // A name is replaced only when the order's symbol exactly matches a key built above.
          allOrders.get(i).setStockName(
              stockNameMap.get(allOrders.get(i).getSymbol()));
        }
      }

      // Rebuilds the shown list so the adapter displays the new names.
      applyFilterAndSort();
    }
  }

  /**
   * Receives the order status list requested by requestOrderStatus and rebuilds allOrders from it
   * row by row.
   */
  protected ResponseListener orderStatusListener = new ResponseListener() {

    @Override
    public void onError(
            Message requestPackage, Exception exception) {
      // Closes the progress spinner before the base error handling runs.
      if (progressDialog != null) progressDialog.dismiss();

      handleRequestError(
          requestPackage, exception);
    }

    @Override
    public void onResponse(
            Message requestPackage, Object result) {

      if (result instanceof OrderStatusList) {
        final OrderStatusList list = (OrderStatusList) result;

        // An error response closes the progress dialog; the "Err.EmptyResponse" code is passed
        // over silently and every other code is shown to the user.
        if (list.hasError()) {
          progressDialog.dismiss();
          if (!"Err.EmptyResponse".equals(list.getErrorCode()))
            EnterpriseOrderStatusActivity.super.showError(list.getErrorCode(), list.getErrorMessage());
        } else {
          // A finishing activity does not rebuild its lists or touch the dialog.
          if (isFinishing()) return;

          // The lists back the adapter, so they are rebuilt on the UI thread.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              int size = list.getRowCount();

              // Replaces the whole set, so orders missing from this response disappear.
              allOrders.clear();

              for (int index = 0; index < size; index++) {

                // The list works like a cursor: moveToRow picks the row that the following getters
                // read.
                list.moveToRow(index);

                OrderStatusItem order = new OrderStatusItem();

                order.setOrderNo(list.getOrderId());
                order.setStockName(list.getStockName());
                order.setSymbol(list.getSymbol());

                // price
                order.setPrice(list.getPrice());

                // quantity
                order.setQuantity(list.getQuantity());

                // filled quantity
                order.setFilledQuantity(list.getFilledQuantity());

                // is bid
                order.setBuy(list.getSide() == 'B' ? true
                    : false);

                // status
                order.setStatus(list.getStatus());

                order.setTradeType(list.getTradeType());

                // exchange code
                order.setExchangeCode(list.getExchangeCode());

                // status description
                String status = list.getStatus();
                // Status description and color come from the maps built in onCreate.
                String statusFullName = statusNames.get(status);
                if (statusFullName == null) {
                  order.setStatusColor(getResources().getColor(
                      R.color.enterprise_order_status_unknown));
                  statusFullName = "";
                } else
                  order.setStatusColor(statusColors.get(status));

                order.setStatusDescription(statusFullName);

                // The same instant yields the date and time strings, their combination joined by a
                // space, and the millisecond timestamp that the comparators sort on.
                Calendar calendar = list.getOrderTime();

                order.setDate(dateFormat.format(calendar.getTime()));
                order.setTime(timeFormat.format(calendar.getTime()));
                order.setTimestamp(calendar.getTimeInMillis());
                order.setDateTime(dateFormat.format(calendar.getTime())
                    + " " + timeFormat.format(calendar.getTime()));

                // add to all list
                allOrders.add(order);

                // The shown list is rebuilt after each added row, so after the last row it
                // reflects every order. With zero rows the loop never runs and filteredOrders
                // keeps its earlier content.
                applyFilterAndSort();
              }

              // Closed whether or not any rows were read.
              progressDialog.dismiss();
            }
          });
        }
      }
    }
  };

  /**
   * Handles the reply to the cancel request sent from the confirmation dialog's right button.
   */
  protected ResponseListener orderActionListener = new ResponseListener() {
    @Override
    public void onError(
            Message requestPackage, Exception exception) {
      // Unlike the status listener, this path leaves the progress dialog to the base error
      // handling.
      EnterpriseOrderStatusActivity.super.handleRequestError(requestPackage, exception);
    }

    @Override
    public void onResponse(Message resultPackage, Object result) {
      if (result instanceof StatusCheck) {
        final StatusCheck response = (StatusCheck) result;

        // An error is shown, but processing continues; isSuccess alone decides which branch runs
        // below.
        if (response.hasError()) EnterpriseOrderStatusActivity.super
            .showError(response.getErrorCode(), response.getErrorMessage());

        if (EnterpriseOrderStatusActivity.this.isFinishing()) return;

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // On success, any open dialog is closed and actionMode becomes REFRESH_AFTER_ACTION.
            // The result dialog gets this activity as its dismiss listener, so closing it makes
            // onDismiss request the order status again.
            if (response.isSuccess()) {
              if (currentDialog != null) currentDialog.cancel();

              actionMode = ActionMode.REFRESH_AFTER_ACTION;

              String msg = EnterpriseOrderStatusActivity.this.getString(R.string.enterprise_order_status_request_received);

              currentDialog = AppUtils
                  .createAlertDialog(
                      EnterpriseOrderStatusActivity.this,
                      EnterpriseOrderStatusActivity.this
                          .getString(R.string.enterprise_order_status_cancel_order),
                      msg, android.R.drawable.ic_dialog_info,
                      EnterpriseOrderStatusActivity.this.getString(R.string.ok),
                      null);

              currentDialog
                  .setOnDismissListener(EnterpriseOrderStatusActivity.this);
              currentDialog.show();
            } else {
              // On failure, the server's error message is shown and the list is not refreshed.
              EnterpriseOrderStatusActivity.super.showMessage(response.getErrorMessage());
            }
            progressDialog.dismiss();
          }
        });
      }
    }
  };

  /**
   * Two pairs of actions are handled. Status actions carry a serializable "stock_list" of orders
   * that replaces allOrders; order actions only show a request-sent dialog.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (action != null) {
        if (action
            .equals("com.valletro.fcfl.action.EBROKER_ORDER_STATUS_RESPONSE") ||
            action
                .equals("com.valletro.fcfl.action.TOPTRADER_ORDER_STATUS_RESPONSE")) {
          @SuppressWarnings("unchecked")
          ArrayList<OrderStatusItem> list = (ArrayList<OrderStatusItem>)
              intent.getSerializableExtra("stock_list");

          // Each broadcast item is copied into a new OrderStatusItem, and its color and
          // description are worked out again from the local status maps. Trade type, exchange code
          // and the combined date-time are not copied.
          allOrders.clear();
          // copy all data
          for (int i = 0; i < list.size(); i++) {
            OrderStatusItem original = list.get(i);

            OrderStatusItem update = new OrderStatusItem();

            update.setOrderNo(original.getOrderNo());
            update.setSymbol(original.getSymbol());
            update.setStockName(original.getStockName());
            update.setPrice(original.getPrice());
            update.setQuantity(original.getQuantity());
            update.setFilledQuantity(original.getFilledQuantity());
            update.setBuy(original.isBuy());
            update.setStatus(original.getStatus());

            String statusFullName = statusNames.get(original.getStatus());
            if (statusFullName == null) {
              update.setStatusColor(getResources().getColor(
                  R.color.enterprise_order_status_unknown));
              statusFullName = "";
            } else {
              update.setStatusColor(statusColors.get(original.getStatus()));
            }

            update.setStatusDescription(statusFullName);

            update.setDate(original.getDate());
            update.setTime(original.getTime());
            update.setTimestamp(original.getTimestamp());

            allOrders.add(update);

            // As in the socket path, the shown list is rebuilt after each copied order.
            applyFilterAndSort();
          }

          progressDialog.dismiss();
        } else if (action.equals("com.valletro.fcfl.action.EBROKER_ORDER_RESPONSE") ||
            action.equals("com.valletro.fcfl.action.TOPTRADER_ORDER_RESPONSE")) {
          String msg = getString(R.string.enterprise_order_status_request_sent);

          currentDialog = AppUtils.createAlertDialog(EnterpriseOrderStatusActivity.this,
              getString(R.string.enterprise_order_status_cancel_order), msg,
              android.R.drawable.ic_dialog_info, getString(R.string.ok), null);

          // This dialog uses the base class's dismiss listener instead of this activity, so
          // closing it does not run onDismiss here.
          currentDialog.setOnDismissListener(getDismissListener());
          currentDialog.show();
        }
      }
    }
  };

  @Override
  protected void onPause() {
    super.onPause();
    // Pairs with the registration in onResume, so the receiver is active only while the screen is
    // resumed.
    unregisterReceiver(receiver);

    // Closes the password dialog if the screen is paused while it is showing.
    if (passwordDialog != null && passwordDialog.isShowing()) {
      passwordDialog.dismiss();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Listens for all four actions that the receiver checks for.
    registerReceiver(receiver, actionFilter("EBROKER_ORDER_STATUS_RESPONSE", "TOPTRADER_ORDER_STATUS_RESPONSE",
        "EBROKER_ORDER_RESPONSE", "TOPTRADER_ORDER_RESPONSE"));

    // Each return to the screen refreshes the orders.
    requestOrderStatus();
  }

  @SuppressWarnings("unchecked")
  private void requestOrderStatus() {
    // Stays visible until orderStatusListener dismisses it, on either success or error.
    progressDialog.show();

    Message requestPackage = getSocketClient()
        .createMessage(orderStatusListener);

    // The language code is upper-cased before sending.
    requestPackage.put(2,
        LookupTables.languageCodes[userSettings.getLanguage()].toUpperCase());
    // The login id, password and token are reused from the base session helpers.
    requestPackage.put(0, getLoginId());
    requestPackage.put(1, getLoginPassword());
    requestPackage.put(200, "");
    requestPackage.put(54, getToken());
    requestPackage.put(201, true);
    requestPackage.put(202, "ALL");
    requestPackage.put(25, super.getLanguage());
    requestPackage.put(20, "MB");

    // Sent as request type 504; the reply arrives at orderStatusListener.
    sendRequestWithFlag((short) 504,
        requestPackage, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Builds a custom confirmation dialog for selectedOrder. The background is colored by side, and
   * rows are added for symbol, an optional name, price, quantity and order number. Its left and
   * right buttons are handled in onClick(View).
   */
  private void showCancelConfirmDialog() {
    String buySell = selectedOrder.isBuy() ? getString(R.string.enterprise_trading_buy)
        : getString(R.string.enterprise_trading_sell);

    // CONFIRM_CANCEL is what lets the right button send the cancel request.
    actionMode = ActionMode.CONFIRM_CANCEL;

    // Only one dialog is kept in currentDialog, so the menu dialog is closed first.
    if (currentDialog != null) currentDialog.cancel();

    currentDialog = new Dialog(this);

    currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    currentDialog.setContentView(R.layout.enterprise_trading_dialog);

    if (selectedOrder.isBuy()) {
      (currentDialog.findViewById(R.id.layout_background))
          .setBackgroundResource(R.color.enterprise_bid_bg_color);
    } else {
      (currentDialog.findViewById(R.id.layout_background))
          .setBackgroundResource(R.color.enterprise_ask_bg_color);
    }

    TextView title = (TextView) currentDialog
        .findViewById(R.id.text_view_title);
    title
        .setText(getString(R.string.enterprise_order_status_confirm_cancel_order_title)
            + " - " + buySell);

    LinearLayout rowsLayout = (LinearLayout) currentDialog
        .findViewById(R.id.layout_list);

    // symbol
    LayoutInflater inflater = LayoutInflater.from(this);

    TextView stockSymbol = (TextView) inflater.inflate(
        R.layout.enterprise_trading_dialog_text_view, null);
    stockSymbol.setText(getString(R.string.enterprise_trading_symbol)
        + " : " + selectedOrder.getSymbol());
    rowsLayout.addView(stockSymbol);

    String market = selectedOrder.getExchangeCode();

    // The stock name row is added only for this exchange code.
    if ("HKEX".equals(market)) {
      TextView stockName = (TextView) inflater.inflate(
          R.layout.enterprise_trading_dialog_text_view, null);
      stockName.setText(getString(R.string.enterprise_trading_name)
          + " : " + selectedOrder.getStockName());
      rowsLayout.addView(stockName);
    }

    // price
    TextView price = (TextView) inflater.inflate(
        R.layout.enterprise_trading_dialog_text_view, null);
    // Price is formatted with the "0.000" pattern.
    price.setText(getString(R.string.enterprise_trading_price) + " : "
        + AppUtils.formatNumber(selectedOrder.getPrice(), "0.000"));
    rowsLayout.addView(price);

    // quantity
    TextView quantity = (TextView) inflater.inflate(
        R.layout.enterprise_trading_dialog_text_view, null);
    // For example, a quantity of 2000 is shown as 2,000.
    quantity.setText(getString(R.string.enterprise_trading_quantity)
        + " : " + quantityFormat.format(selectedOrder.getQuantity()));
    rowsLayout.addView(quantity);

    // order no
    TextView orderNo = (TextView) inflater.inflate(
        R.layout.enterprise_trading_dialog_text_view, null);
    orderNo.setText(getString(R.string.enterprise_order_status_order_no)
        + " : " + selectedOrder.getOrderNo());
    rowsLayout.addView(orderNo);

    View cancel = currentDialog
        .findViewById(R.id.button_left);
    // Both buttons go to onClick(View), which tells them apart by id.
    cancel.setOnClickListener(this);

    View confirm = currentDialog
        .findViewById(R.id.button_right);
    confirm.setOnClickListener(this);

    currentDialog.show();
  }

  /**
   * Turns the tapped index into a common option (0 modify, 1 cancel, 2 details), because each menu
   * lists different items. With MODIFY_AND_CANCEL the index is used as is; with CANCEL_AND_DETAIL
   * index 0 becomes 1 and index 1 becomes 2; with NO_ACTION index 0 becomes 2; with MODIFY_ONLY
   * index 0 stays modify.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    int option = which;

    // When actionMode is 7, every click is treated as cancel.
    if (actionMode == 7) {
      option = 1;
    } else if (actionMode == ActionMode.CANCEL_AND_DETAIL) {
      if (which == 0) {
        // cancel
        option = 1;
      } else if (which == 1) {
        // details
        option = 2;
      }
    } else if (actionMode == ActionMode.NO_ACTION) {
      // details
      if (which == 0) option = 2;
    }

    // Modify
    if (option == 0) {
      // The edit screen gets order number, trade type, symbol and exchange code under these keys.
      Bundle bundle = new Bundle();
      bundle.putString("source_id", selectedOrder.getOrderNo());
      bundle.putString("trade_type",
          selectedOrder.getTradeType());
      bundle.putString("symbol", selectedOrder.getSymbol());
      bundle
          .putString("exchange_code",
              selectedOrder.getExchangeCode());
      AppUtils.startActivityWithBundle(this,
          EnterpriseOrderStatusEditActivity.class, true, bundle);
    }
    // option == 1: Cancel, confirmation dialog will be displayed
    else if (option == 1) {
      showCancelConfirmDialog();
    }
    // Details
    else if (option == 2) {
      // The details screen gets the same keys as the edit screen, except symbol.
      Bundle bundle = new Bundle();
      bundle.putString("source_id", selectedOrder.getOrderNo());
      bundle.putString("trade_type",
          selectedOrder.getTradeType());
      bundle.putString("exchange_code",
          selectedOrder.getExchangeCode());
      AppUtils.startActivityWithBundle(this,
          EnterpriseOrderStatusDetailsActivity.class, true, bundle);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onClick(View view) {

    // Each sort or filter button saves its choice through setFilter and then rebuilds the shown
    // list from allOrders.
    switch (view.getId()) {
      case R.id.button_refresh:
        requestOrderStatus();
        break;
      case R.id.button_by_time:
        setFilter(Filter.TIME);
        applyFilterAndSort();
        break;
      case R.id.button_by_status:
        setFilter(Filter.STATUS);
        applyFilterAndSort();
        break;
      case R.id.button_by_buy_sell:
        setFilter(Filter.BUY_SELL);
        applyFilterAndSort();
        break;
      case R.id.button_all:
        setFilter(Filter.ALL);
        applyFilterAndSort();
        break;
      case R.id.button_queue:
        setFilter(Filter.QUEUE);
        applyFilterAndSort();
        break;
      case R.id.button_executed:
        setFilter(Filter.EXECUTED);
        applyFilterAndSort();
        break;
      case R.id.button_left:
        // The left button of the confirmation dialog only closes it.
        if (currentDialog != null) currentDialog.cancel();
        break;
      case R.id.button_right:
        // The right button sends a cancel only after showCancelConfirmDialog has set
        // CONFIRM_CANCEL; in any other mode it does nothing.
        if (actionMode == ActionMode.CONFIRM_CANCEL) {
          if (currentDialog != null) currentDialog.cancel();

          Message requestPackage = getSocketClient()
              .createMessage(orderActionListener);

          requestPackage.put(2,
              LookupTables.languageCodes[userSettings.getLanguage()].toUpperCase());
          requestPackage.put(0,
              getLoginId());
          requestPackage.put(1,
              getLoginPassword());
          // The request carries selectedOrder's number, symbol, side as "B" or "S", price,
          // quantity and trade type.
          requestPackage.put(100,
              selectedOrder.getOrderNo());
          requestPackage.put(155,
              getLoginPassword());
          requestPackage.put(151,
              selectedOrder.getSymbol());
          requestPackage.put(150,
              selectedOrder.isBuy() ? "B" : "S");
          requestPackage.put(101,
              selectedOrder.getPrice());
          requestPackage.put(102,
              selectedOrder.getQuantity());
          requestPackage.put(152,
              selectedOrder.getTradeType());
          requestPackage.put(54, getToken());
          // Adds the device's local IP address, together with token, language and the same channel
          // value that the status request sends.
          requestPackage.put(62,
              AppUtils
                  .getLocalIpAddress());
          requestPackage.put(25, getLanguage());
          requestPackage.put(20, "MB");

          progressDialog.show();

          // Sent as request type 503; the reply arrives at orderActionListener.
          sendRequestWithFlag((short) 503, requestPackage,
              false);
        }
        break;
      default:
        // Any other view id is handled by the base class.
        super.onClick(view);
        return;
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Only a dismissal after a successful cancel refreshes the list. actionMode stays
    // REFRESH_AFTER_ACTION until the next row tap or confirmation dialog changes it.
    if (actionMode == ActionMode.REFRESH_AFTER_ACTION) {
      // refresh order status
      requestOrderStatus();

      // The base dismiss listener is passed null instead of the dialog.
      if (getDismissListener() != null) getDismissListener().onDismiss(null);
    }
  }

  /**
   * The position indexes filteredOrders, the list the adapter shows, so it matches the tapped row.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    selectedOrder = filteredOrders.get(position);

    if (currentDialog != null) currentDialog.cancel();

    String orderStatus = selectedOrder.getStatus();

    String[] modifyCancelOrderStatusList = DecimalFormats.modifyCancelStatuses;
    String[] cancelOrderStatusList = DecimalFormats.cancelStatuses;
    String[] modifyOrderStatusList = DecimalFormats.modifyStatuses;

    adapter.getItem(position).getExchangeCode();

    CharSequence[] menuList = null;

    // The status lists are checked in order, so a status found in more than one list gets the
    // first matching menu, with modify-and-cancel taking precedence.
    if (Arrays.asList(modifyCancelOrderStatusList).contains(orderStatus)) {
      menuList = new CharSequence[] {
          getString(R.string.enterprise_order_status_menu_modify_order),
          getString(R.string.enterprise_order_status_menu_cancel_order),
          getString(R.string.enterprise_order_status_menu_order_details)};
      actionMode = ActionMode.MODIFY_AND_CANCEL;
    } else if (Arrays.asList(cancelOrderStatusList).contains(orderStatus)) {
      menuList = new CharSequence[] {
          getString(R.string.enterprise_order_status_menu_cancel_order),
          getString(R.string.enterprise_order_status_menu_order_details)};
      actionMode = ActionMode.CANCEL_AND_DETAIL;
    } else if (Arrays.asList(modifyOrderStatusList).contains(orderStatus)) {
      menuList = new CharSequence[] {getString(R.string.enterprise_order_status_menu_modify_order)};
      actionMode = ActionMode.MODIFY_ONLY;
    } else {
      menuList = new CharSequence[] {getString(R.string.enterprise_order_status_menu_order_details)};
      actionMode = ActionMode.NO_ACTION;
    }

    // Menu item taps go to onClick(DialogInterface, int); the button labelled cancel only closes
    // the menu.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder
        .setTitle(getString(R.string.enterprise_order_status_order_no) +
            " : " + selectedOrder.getOrderNo())
        .setItems(menuList, this)
        .setPositiveButton(R.string.cancel, null);

    currentDialog = builder.create();
    currentDialog.show();
  }

  /**
   * Handles sort values (0–2) and filter values (3–5) in one switch; each branch updates its own
   * button group and saves the setting at once. Values outside 0–5 change nothing.
   */
  public void setFilter(int filter) {
    switch (filter) {
      case Filter.TIME:
        byTimeButton.setChecked(true);
        byStatusButton.setChecked(false);
        byBuySellButton.setChecked(false);
        userSettings.setSortOrder(Filter.TIME);
        SettingsHelper.saveSortOrder(this, userSettings);
        break;
      case Filter.STATUS:
        byTimeButton.setChecked(false);
        byStatusButton.setChecked(true);
        byBuySellButton.setChecked(false);
        userSettings.setSortOrder(Filter.STATUS);
        SettingsHelper.saveSortOrder(this, userSettings);
        break;
      case Filter.BUY_SELL:
        byTimeButton.setChecked(false);
        byStatusButton.setChecked(false);
        byBuySellButton.setChecked(true);
        userSettings.setSortOrder(Filter.BUY_SELL);
        SettingsHelper.saveSortOrder(this, userSettings);
        break;
      case Filter.ALL:
        allButton.setChecked(true);
        queueButton.setChecked(false);
        executedButton.setChecked(false);
        userSettings.setFilter(Filter.ALL);
        SettingsHelper.saveFilter(this, userSettings);
        break;
      case Filter.QUEUE:
        allButton.setChecked(false);
        queueButton.setChecked(true);
        executedButton.setChecked(false);
        userSettings.setFilter(Filter.QUEUE);
        SettingsHelper.saveFilter(this, userSettings);
        break;
      case Filter.EXECUTED:
        allButton.setChecked(false);
        queueButton.setChecked(false);
        executedButton.setChecked(true);
        userSettings.setFilter(Filter.EXECUTED);
        SettingsHelper.saveFilter(this, userSettings);
        break;
    }
  }

  /**
   * Rebuilds filteredOrders from allOrders. ALL keeps every order; QUEUE keeps "Q" and the listed
   * numeric codes; EXECUTED keeps "FEX", "PEX" and the listed numeric codes. For example, under
   * EXECUTED, statuses "FEX", "Q" and "PEX" keep two orders.
   */
  public void applyFilterAndSort() {

    filteredOrders.clear();

    for (int i = 0; i < allOrders.size(); i++) {
      // QUEUE and EXECUTED call equals on each order's status, so those filters need a non-null
      // status.
      int currentFilter = userSettings.getFilter();

      if (currentFilter == Filter.ALL ||
          (currentFilter == Filter.QUEUE
              && (allOrders.get(i).getStatus().equals("Q")
              || allOrders.get(i).getStatus().equals("301")
              || allOrders.get(i).getStatus().equals("311")
              || allOrders.get(i).getStatus().equals("313")
              || allOrders.get(i).getStatus().equals("321")
              || allOrders.get(i).getStatus().equals("322")
              || allOrders.get(i).getStatus().equals("323")
              || allOrders.get(i).getStatus().equals("301"))) ||
          (currentFilter == Filter.EXECUTED &&
              (allOrders.get(i).getStatus().equals("FEX") ||
                  allOrders.get(i).getStatus().equals("PEX") ||
                  allOrders.get(i).getStatus().equals("601") ||
                  allOrders.get(i).getStatus().equals("611") ||
                  allOrders.get(i).getStatus().equals("613") ||
                  allOrders.get(i).getStatus().equals("621") ||
                  allOrders.get(i).getStatus().equals("622") ||
                  allOrders.get(i).getStatus().equals("623") ||
                  allOrders.get(i).getStatus().equals("701") ||
                  allOrders.get(i).getStatus().equals("711") ||
                  allOrders.get(i).getStatus().equals("713") ||
                  allOrders.get(i).getStatus().equals("721") ||
                  allOrders.get(i).getStatus().equals("722") ||
                  allOrders.get(i).getStatus().equals("723") ||
                  allOrders.get(i).getStatus().equals("801") ||
                  allOrders.get(i).getStatus().equals("802")))) {
        filteredOrders.add(allOrders.get(i));
      }
    }

    int sort = userSettings.getSortOrder();

    // A sort value outside 0–2 leaves the orders in allOrders order.
    switch (sort) {
      case Filter.TIME:
        Collections.sort(filteredOrders, timeComparator);
        break;
      case Filter.STATUS:
        Collections.sort(filteredOrders, statusComparator);
        break;
      case Filter.BUY_SELL:
        Collections.sort(filteredOrders, buySellComparator);
        break;
    }

    // Tells the adapter that its backing list changed.
    adapter.notifyDataSetChanged();
  }

  /**
   * Sorts newest first: with timestamps 1000 and 2000, compare(1000-item, 2000-item) returns 1, so
   * the 2000 item comes first.
   */
  public static class TimeComparator implements Comparator<OrderStatusItem> {
    public final int compare(OrderStatusItem c1, OrderStatusItem c2) {
      if (c1.getTimestamp() == c2.getTimestamp()) return 0;
      return c1.getTimestamp() < c2.getTimestamp() ? 1 : -1;
    }
  }

  /**
   * Sorts by status symbol, using the default locale's collation, so "CAN" comes before "FEX".
   */
  public static class StatusComparator implements Comparator<OrderStatusItem> {
    private final Collator collator = Collator.getInstance();

    public final int compare(OrderStatusItem c1, OrderStatusItem c2) {
      return collator.compare(c1.getStatus(), c2.getStatus());
    }
  }

  /**
   * Puts buys before sells, and within each side sorts newest first using the same rule as
   * TimeComparator; Collections.sort is stable, so orders with equal timestamps keep their
   * filtered order.
   */
  public static class BuySellComparator implements Comparator<OrderStatusItem> {
    public final int compare(OrderStatusItem c1, OrderStatusItem c2) {
      if (c1.isBuy() && !c2.isBuy())
        return -1;
      else if (!c1.isBuy() && c2.isBuy())
        return 1;
      else {
        // sort by time
        if (c1.getTimestamp() == c2.getTimestamp()) return 0;
        return c1.getTimestamp() < c2.getTimestamp() ? 1 : -1;
      }
    }
  }
}
