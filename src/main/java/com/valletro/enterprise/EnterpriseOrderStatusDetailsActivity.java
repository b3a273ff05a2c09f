/*
 * Shows the details of one order. onCreate checks for a session, reads the order's source_id from
 * the intent's "bundle" extra, builds status name and colour lookups from paired resource arrays,
 * and sends request 505 with requestListener as the callback. The OrderDetails reply can arrive in
 * two ways: through that listener, which posts it to the UI thread, or through a broadcast
 * receiver that is registered between onResume and onPause. Both paths end in showOrderDetails,
 * which fills the text views, shows a reject reason for some statuses, rebuilds the trade table
 * and dismisses the progress dialog. The view fields and lookup maps are set in onCreate, so they
 * must exist before showOrderDetails runs.
 */
package com.valletro.enterprise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.util.AppUtils;
import app.util.LookupTables;
import app.util.ResponseListener;
import app.util.model.ResponseRecord;
import app.util.model.TradeSession;
import app.Message;
import app.OrderDetails;
import app.TradeList;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The Class EnterpriseOrderStatusDetailsActivity.
 * 
 */
public class EnterpriseOrderStatusDetailsActivity extends EnterpriseBaseActivity {

    private Vector<ResponseRecord> m_Records = new Vector<>();
    
    /**
     * Set in onCreate only when the bundle's exchange_code is exactly "HKEX". It decides whether
     * the type row shows a looked-up trading type name or the fixed price-limit label.
     */
    private boolean hkexOrder;
    /**
     * Parallel to tradingTypeSymbols: the symbol at index i is displayed as the name at the same
     * index.
     */
    private String[] tradingTypeNames;
    private String[] tradingTypeSymbols;
    /**
     * Prints whole numbers with comma grouping and no fraction digits, e.g. 12345 becomes
     * "12,345".
     */
    private DecimalFormat quantityFormat = new DecimalFormat("###,###");
    /**
     * Keyed by the status symbols from enterprise_order_status_symbol. statusColors uses the same
     * keys, so a symbol found here also has a colour.
     */
    private HashMap<String, String> statusNames = new HashMap<>();
    private HashMap<String, Integer> statusColors = new HashMap<>();
    
    // Layout components
    private TextView titleText;
    private TextView nameText;
    private TextView symbolText;
    private TextView priceText;
    private TextView outstandingQtyText;
    private TextView typeText;
    private TextView executedQtyText;
    private TextView executedPriceText;
    private TextView statusText;
    private TextView orderNoText;
    private TextView rejectReasonText;
    private TextView dateText;
    private View rejectReasonLayout;

    private TableLayout transactionTable;
    
    /**
     * Holds the intent's "bundle" extra. A null bundle, or one without source_id, closes the
     * activity in onCreate.
     */
    private Bundle requestBundle = null;

    /** The OrderDetails request listener. */
    protected ResponseListener requestListener = new ResponseListener() {

        // Reply handler for request 505. On error it dismisses the progress dialog and reports the
        // server error. It then stops if the activity is finishing; otherwise it hands the reply
        // to the UI thread, where only a reply without an error is rendered.
        @Override
        public void onResponse(Message msg, final Object packet) {
            if (packet instanceof OrderDetails) {

                final OrderDetails response = (OrderDetails) packet;
                if (response.hasError()) {
                    progressDialog.dismiss();
                    String message = response.getErrorMessage();

                    // A null or empty error message falls back to the error code, so the user sees
                    // some text. For example, a reply with no message and code "E1" is shown as
                    // "E1".
                    if (message == null || message.length() == 0) {
                        message = response.getErrorCode();
                    }

                    EnterpriseOrderStatusDetailsActivity.super.showServerError(response.getErrorCode(), message);
                }
                // Checked after the error is reported, so a closing activity never schedules a
                // view update.
                if (isFinishing()) {
                    return;
                }
                // The listener may be called off the main thread, and the views must only be
                // touched on the UI thread.
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        if (!response.hasError()) {
                            showOrderDetails(response);
                        }
                    }
                });
            }
        }
        
        @Override
        public void onError(Message msg, Exception error) {
            // Transport failures go to the base-class handler instead of showing details.
            EnterpriseOrderStatusDetailsActivity.super.handleRequestError(msg, error);
        }
    };

    /**
     * Second way to deliver an order-details reply. It accepts only the two action strings below
     * and reads an OrderDetails serialized under "order_details". It calls showOrderDetails
     * directly because a receiver registered this way runs on the main thread.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Extract data from the intent
            if (action != null && 
                    (action.equals("com.valletro.fcfl.action.EBROKER_ORDER_DETAILS_RESPONSE") ||
                     action.equals("com.valletro.fcfl.action.TOPTRADER_ORDER_DETAILS_RESPONSE")))
            {
                OrderDetails response = (OrderDetails) intent.getSerializableExtra("order_details");
                showOrderDetails(response);
            }
        }
    };
    
    /*
     * (non-Javadoc)
     * 
     * @see com.valletro.enterprise.EnterpriseBaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session, the switch dialog is started with code 101 and nothing else is set
        // up, so the views and lookups stay null.
        MWinner application = (MWinner) getApplication();
        if (application.getSession() == null) {
            AppUtils.startSwitchDialog(this, 101, false);
        } else {
            requestBundle = getIntent().getBundleExtra("bundle");

            // source_id is the order reference sent in the request; without it there is nothing to
            // ask for, so the screen closes at once.
            if (requestBundle == null || requestBundle.getString("source_id") == null) {
                finish();
                return;
            }

            
            String sourceId = requestBundle.getString("source_id");
            requestBundle.getString("trade_type");
            // The constant-first equals treats a missing exchange_code as a non-HKEX order instead
            // of throwing.
            hkexOrder = "HKEX".equals(requestBundle.getString("exchange_code"));

            setContentView(R.layout.enterprise_order_status_details);
            super.setTitleBarString(getString(R.string.enterprise_order_status_order_details));

            tradingTypeNames = getResources().getStringArray(R.array.enterprise_trading_type);
            tradingTypeSymbols = getResources().getStringArray(R.array.enterprise_trading_type_symbol);
            
            // The two status arrays are read as parallel: symbol i is shown with display name i.
            // The loop runs over the symbol array's length, so the display array must be at least
            // that long.
            String[] statusArray = getResources().getStringArray(R.array.enterprise_order_status);
            String[] statusSymbolArray = getResources().getStringArray(R.array.enterprise_order_status_symbol);
            for (int i = 0; i < statusSymbolArray.length; i++) {
                statusNames.put(statusSymbolArray[i], statusArray[i]);
                
                // Eight symbols get their own colours. Any other symbol in the array gets the
                // unknown colour, so every symbol ends up with an entry in statusColors.
                if (statusSymbolArray[i].equals("NEW")) {
                    statusColors.put(statusSymbolArray[i], getResources().getColor(R.color.enterprise_order_status_new));
                    
                } else if (statusSymbolArray[i].equals("WA")) {
                    statusColors.put(statusSymbolArray[i], getResources().getColor(R.color.enterprise_order_status_wait_for_approve));
                    
                } else if (statusSymbolArray[i].equals("PRO")) {
                    statusColors.put(statusSymbolArray[i], getResources().getColor(R.color.enterprise_order_status_processing));
                    
                } else if (statusSymbolArray[i].equals("Q")) {
                    statusColors.put(statusSymbolArray[i], getResources().getColor(R.color.enterprise_order_status_queued));
                    
                } else if (statusSymbolArray[i].equals("REJ")) {
                    statusColors.put(statusSymbolArray[i], getResources().getColor(R.color.enterprise_order_status_rejected));
                    
                } else if (statusSymbolArray[i].equals("PEX")) {
                    statusColors.put(statusSymbolArray[i], getResources().getColor(R.color.enterprise_order_status_partial_exec));
                    
                } else if (statusSymbolArray[i].equals("FEX")) {
                    statusColors.put(statusSymbolArray[i], getResources().getColor(R.color.enterprise_order_status_fully_exec));
                    
                } else if (statusSymbolArray[i].equals("CAN")) {
                    statusColors.put(statusSymbolArray[i], getResources().getColor(R.color.enterprise_order_status_cancelled));
                    
                } else {
                    statusColors.put(statusSymbolArray[i], getResources().getColor(R.color.enterprise_order_status_unknown));
                }
            }
            
            // Find views
            titleText = findViewById(R.id.text_view_order_details_title);
            nameText = findViewById(R.id.text_view_name);
            symbolText = findViewById(R.id.text_view_symbol);
            priceText = findViewById(R.id.text_view_price);
            outstandingQtyText = findViewById(R.id.text_view_o_s_qty);
            executedQtyText = findViewById(R.id.text_view_executed_qty);
            executedPriceText = findViewById(R.id.text_view_executed_price);
            typeText = findViewById(R.id.text_view_type);
            statusText = findViewById(R.id.text_view_status);
            orderNoText = findViewById(R.id.text_view_order_no);
            rejectReasonText = findViewById(R.id.text_view_reject_reason);
            dateText = findViewById(R.id.text_view_date);
            rejectReasonLayout = findViewById(R.id.layout_reject_reason);
            transactionTable = findViewById(R.id.layout_order_status_details_transaction_table);

            // Request the order details
            progressDialog.show();
            
            TradeSession tradeSession = application.getTradeSession();
            // The message is bound to requestListener, so the reply to this request is routed back
            // to it and not to onResponse.
            Message msg = super.getSocketClient().createMessage(requestListener);
            // The user's language setting is an index into LookupTables.languageCodes, and the
            // code is sent in upper case.
            msg.put(2, LookupTables.languageCodes[userSettings.getLanguage()].toUpperCase());
            msg.put(0, super.getLoginId());
            msg.put(1, super.getLoginPassword());
            msg.put(100, sourceId);
            msg.put(54, super.getToken());
            msg.put(57, tradeSession.getSessionId());

            super.sendRequest((short) 505, msg);
        }
    }

    /**
     * On server response.
     * 
     * @param code the code
     * @param results the results
     */
    @Override
    public void onResponse(String code, List<?> results) {
        // Only a "0" code with a non-empty list is examined. The first result is cast to
        // ResponseRecord, and no view is changed here.
        if (code.equals("0")) {
            if (results != null && results.size() > 0) {
                ResponseRecord candidate = (ResponseRecord) results.get(0);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the activity is in the foreground, for the same two action names
        // that onReceive checks.
        registerReceiver(receiver, actionFilter("EBROKER_ORDER_DETAILS_RESPONSE", "TOPTRADER_ORDER_DETAILS_RESPONSE"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume. Broadcasts sent while the screen is paused are not delivered to
        // it.
        unregisterReceiver(receiver);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Show order details.
     *
     * @param order the order
     */
    private void showOrderDetails(OrderDetails order) {
        String bs = null;
        // Any value other than 'B' is shown as sell. The title becomes the details title plus " -
        // " plus the buy or sell label.
        if (order.getBuySell() == 'B') {
            bs = getString(R.string.enterprise_trading_buy);
            titleText.setText(getString(R.string.enterprise_order_status_order_details) + " - " + bs);
        }
        else {
            bs = getString(R.string.enterprise_trading_sell);
            titleText.setText(getString(R.string.enterprise_order_status_order_details) + " - " + bs);
        }
        
        nameText.setText(order.getProductName());
        // The symbol text is updated only for a non-null code, so a null code leaves the view's
        // previous text.
        if (order.getProductCode() != null)
            symbolText.setText(order.getProductCode().trim());
        // Concatenating with "" uses Java's default number-to-string form instead of a fixed
        // decimal format.
        priceText.setText(order.getPrice() + "");
        // Outstanding is the ordered quantity minus the executed quantity. For example, 10000
        // ordered and 4000 executed shows "6,000".
        outstandingQtyText.setText(quantityFormat.format(order.getQuantity() - order.getExecutedQuantity()));
        if (isHkexOrder())
            typeText.setText(getTradingTypeName(order.getTradeType()));
        else
            typeText.setText(getString(R.string.enterprise_trading_type_price_limit));
        executedQtyText.setText(quantityFormat.format(order.getExecutedQuantity()));
        
        // A queued order ("Q") shows N/A for the executed price. Every other status shows the
        // average price to three decimals, e.g. 12.5 becomes "12.500".
        if ((order.getStatus() != null) && (order.getStatus().equals("Q"))) {
            executedPriceText.setText(getString(R.string.enterprise_order_status_na));
        }
        else {
            executedPriceText.setText(AppUtils.formatNumber(order.getAveragePrice(), "0.000"));
        }
        
        String text = null;
        if (order.getStatus() != null) {
            text = statusNames.get(order.getStatus());
        }
        // A null status, or a symbol missing from statusNames, gives empty text in the unknown
        // colour. A known symbol takes its colour from statusColors.
        if (text == null) {
            text = "";
            statusText.setTextColor(getResources().getColor(R.color.enterprise_order_status_unknown));
        }
        else {
            statusText.setTextColor(statusColors.get(order.getStatus()));
        }
        statusText.setText(text);
        orderNoText.setText(order.getOrderId());
        Calendar dateCalendar = order.getTimestamp();
        // The timestamp is printed as date, then a space, then a 24-hour time, in the device's
        // default time zone. A null timestamp leaves the date view unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat tdf = new SimpleDateFormat("HH:mm:ss");
        if (dateCalendar != null)
            dateText.setText(sdf.format(dateCalendar.getTime()) + " " + tdf.format(dateCalendar.getTime()));
        
        // Six status strings show the reject-reason row. This method only ever makes the row
        // visible; its hidden state comes from the layout.
        if ((order.getStatus() != null) && ((order.getStatus().equals("REJ")) 
                || (order.getStatus().equals("IAT"))
                || (order.getStatus().equals("401"))
                || (order.getStatus().equals("Approval Rejected"))
                || (order.getStatus().equals("Override Fail"))
                || (order.getStatus().equals("Cancel")))) {
            rejectReasonLayout.setVisibility(View.VISIBLE);
            rejectReasonText.setText(order.getRejectReason());
        }

        TradeList transactions = order.getTrades();
        // Cleared first so a second delivery, through the listener or the broadcast, replaces the
        // rows instead of adding to them.
        transactionTable.removeAllViews();
        
        int cnt = 0;
        if (transactions != null)
            cnt = transactions.getRowCount();
        
        // The transaction heading is shown only when there is at least one trade.
        View title = findViewById(R.id.text_view_transaction_record);
        if (cnt > 0)
            title.setVisibility(View.VISIBLE);
        else
            title.setVisibility(View.GONE);

        for (int ii = 0; ii < cnt; ++ii) {
            // TradeList works like a cursor: moveToRow selects the row that getPrice and
            // getQuantity then read. Displayed numbering starts at 1.
            transactions.moveToRow(ii);
            TableRow row = (TableRow) getLayoutInflater()
                    .inflate(R.layout.enterprise_order_status_details_transaction_row, null);
            TextView no = row.findViewById(R.id.text_view_transaction_no);
            TextView price = (TextView) row.findViewById(R.id.text_view_transaction_price);
            TextView qty = (TextView) row.findViewById(R.id.text_view_transaction_quantity);
            no.setText((ii + 1) + ".");
            price.setText(AppUtils.formatNumber(transactions.getPrice(), "0.000"));
            qty.setText(quantityFormat.format(transactions.getQuantity()));
            transactionTable.addView(row);
        }
        // Dismissing here covers both delivery paths, since the broadcast path has no other place
        // that dismisses the dialog.
        progressDialog.dismiss();
    }

    /**
     * Index of trading type symbol.
     *
     * @param value the value
     * @return the int
     */
    public int indexOfTradingTypeSymbol(String value) {
        // Linear search that returns the first matching index. A value that matches no symbol
        // falls back to 0, so the first trading type name is shown.
        int index = 0;
        for (int ii = 0; ii < tradingTypeSymbols.length; ++ii) {
            if (value.equals(tradingTypeSymbols[ii])) {
                index = ii;
                break;
            }
        }
        return index;
    }

    /**
     * Gets the trading type name.
     *
     * @param value the value
     * @return the trading type name
     */
    public String getTradingTypeName(String value) {
        // Relies on tradingTypeNames having at least as many entries as tradingTypeSymbols,
        // because the index comes from the symbol array.
        return tradingTypeNames[indexOfTradingTypeSymbol(value)];
    }

    /**
     * Checks if is hkex order.
     *
     * @return true, if is hkex order
     */
    public boolean isHkexOrder() {
        return hkexOrder;
    }
}
