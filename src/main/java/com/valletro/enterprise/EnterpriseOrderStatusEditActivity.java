/*
 * Shows one existing order fetched from the server and lets the user change its price and quantity
 * before sending a modify request. onCreate reads the order's source id, trade type and exchange
 * code from the launching intent's bundle, builds status name and colour tables, then asks the
 * server for the order. The reply, whether it comes through orderDetailsListener or a broadcast,
 * lands in showOrderDetails, which fills the views and rebuilds the price and quantity choice
 * lists. Taps on the price or quantity row open either a pick-list (HKEX mode) or a typed input,
 * and one shared dialog click handler tells them apart through pendingAction. The confirm button
 * shows a summary dialog whose right button sends the modify request; a success reply shows a
 * notice, and dismissing that notice closes the page.
 */
package com.valletro.enterprise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.Message;
import app.OrderDetails;
import app.StatusCheck;
import app.util.AppUtils;
import app.util.DecimalFormats;
import app.util.LookupTables;
import app.util.ResponseListener;
import app.util.model.ResponseRecord;
import app.util.model.TradeSession;
import app.util.PriceStep;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The Class EnterpriseOrderStatusEditActivity.
 * Shows the details of an order and lets the user modify it.
 */
public class EnterpriseOrderStatusEditActivity extends EnterpriseBaseActivity implements DialogInterface.OnDismissListener, DialogInterface.OnClickListener {

	/**
	 * Values of pendingAction. Every dialog here uses this activity as its click listener, so
	 * onClick(DialogInterface, int) reads pendingAction to learn which dialog the click came from:
	 * the two SHOW values are the pick-lists, the two NUMBER values are the typed inputs, and
	 * CONFIRM is the summary dialog.
	 */
	private static final int PENDING_SHOW_PRICE_INPUT_DIALOG = 4;

	private static final int PENDING_SHOW_QTY_INPUT_DIALOG = 3;

	private static final int PENDING_SHOW_CONFIRM_DIALOG = 1;

	private static final int PENDING_DIALOG_NUMBER_PRICE_INPUT = 6;

	private static final int PENDING_DIALOG_NUMBER_QTY_INPUT = 5;

	private TextView orderDetailsTitleView;

	private Button confirmButton;

    /**
     * Groups thousands with commas and shows no decimals, e.g. 12000 shows as "12,000"; the commas
     * are stripped again before the text is parsed or sent.
     */
    private DecimalFormat quantityFormat = new DecimalFormat("###,###");

    /**
     * Set just before each dialog is shown and read by both click handlers, so it always names the
     * most recently opened dialog.
     */
    private int pendingAction;

    private Bundle extras = null;

    private TextView symbolView, buySellView, priceView, quantityView, typeView, statusView, orderNoView;

    private TextView nameView, executedPriceView, executedQuantityView;

    /**
     * Filled in the same onCreate loop as statusColors with the same keys, so a status found here
     * always has a colour there too.
     */
    private HashMap<String, String> statusNames = new HashMap<String, String>();

    /**
     * Pick-list contents. The adapters made in onCreate wrap these same list objects, so clearing
     * and refilling them in buildQuantityOptions and buildPriceOptions changes what the dialogs
     * list.
     */
    private List<String> quantityOptions = new Vector<String>();

    private List<String> priceOptions = new Vector<String>();

    private ArrayAdapter<String> priceAdapter;

    private ArrayAdapter<String> quantityAdapter;

    private EditText priceInput, quantityInput;

    /**
     * Checked row of the price pick-list; set to -1 after a typed price so that no row shows as
     * checked.
     */
    private int priceIndex = 0;

    /**
     * Checked row of the quantity pick-list; set to -1 after a typed quantity.
     */
    private int quantityIndex = 0;

    private boolean hkexMode;

    /**
     * Built in onCreate and dismissed in onPause if it is showing.
     */
    private Dialog passwordDialog;

	/**
	 * Matched by position with tradingTypeSymbols: the name for a symbol sits at that symbol's
	 * index.
	 */
	private String[] tradingTypeNames;

	private String[] tradingTypeSymbols;

	private HashMap<String, Integer> statusColors = new HashMap<String, Integer>();

	private String sourceId;

	private String tradeType;

	/**
	 * Lot size from the order details; 0 means not yet known and leaves the quantity list as its
	 * single "0" placeholder.
	 */
	private int boardLot = 0;

	/**
	 * Order price from the details; 0 leaves the price list as its placeholder.
	 */
	private float currentPrice = 0;

	/**
	 * The order's quantity as formatted text, used to find which quantity row to check.
	 */
	private String quantityText = "";

	/**
	 * True for side 'B'; picks the summary dialog's background colour and the "B"/"S" side sent in
	 * the modify request.
	 */
	private boolean buyMode = true;
	private BroadcastReceiver orderReceiver;

    /**
     * Builds the receiver once here so the same instance is registered in onResume and
     * unregistered in onPause. A details broadcast refills the screen just like a direct reply; an
     * order broadcast shows a notice whose dismissal closes the page through onDismiss.
     */
    public EnterpriseOrderStatusEditActivity() {
    	orderReceiver = new BroadcastReceiver() {

    		@Override
    		public void onReceive(Context context, Intent intent) {
    			String action = intent.getAction();
    			// Intents without an action are ignored.
    			if (action != null) {
    				if (action.equals("com.valletro.fcfl.action.EBROKER_ORDER_DETAILS_RESPONSE") || action.equals("com.valletro.fcfl.action.TOPTRADER_ORDER_DETAILS_RESPONSE")) {
    					OrderDetails orderDetails = (OrderDetails) intent.getSerializableExtra("order_details");
    					showOrderDetails(orderDetails);
    				} else if (action.equals("com.valletro.fcfl.action.EBROKER_ORDER_RESPONSE") || action.equals("com.valletro.fcfl.action.TOPTRADER_ORDER_RESPONSE")) {
    					String message = getString(R.string.enterprise_order_status_request_sent);
    					alertDialog = AppUtils.createAlertDialog(EnterpriseOrderStatusEditActivity.this, getString(R.string.enterprise_order_status_modify_order), message, android.R.drawable.ic_dialog_info, getString(R.string.ok), null);
    					alertDialog.setOnDismissListener(EnterpriseOrderStatusEditActivity.this);
    					alertDialog.show();
    				}
    			}
    		}
    	};
    }

    /**
     * Wraps the given view in a password prompt; OK goes to onClick(DialogInterface, int), while
     * Cancel has no listener and just closes the prompt.
     */
    private Dialog createPasswordDialog(View view) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.enterprise_please_input_trading_password));
		dialogBuilder.setView(view);
		dialogBuilder.setPositiveButton(R.string.ok, this);
		dialogBuilder.setNegativeButton(R.string.cancel, null);
	    return dialogBuilder.create();
    }

    /**
     * Fills every view from one order and prepares the edit lists. It must run on the UI thread,
     * and it closes the progress dialog that requestOrderDetails opened.
     */
    private void showOrderDetails(OrderDetails details) {
		String status;
    	// 'B' means buy; any other side character is shown as sell.
    	if (details.getBuySell() == 'B') {
    		buyMode = true;
    		status = getString(R.string.enterprise_trading_buy);
			buySellView.setText(status);
			orderDetailsTitleView.setText(getString(R.string.enterprise_order_status_order_details) + " - " + status);
    	} else {
    		buyMode = false;
    		status = getString(R.string.enterprise_trading_sell);
			buySellView.setText(status);
			orderDetailsTitleView.setText(getString(R.string.enterprise_order_status_order_details) + " - " + status);
    	}
		nameView.setText(details.getProductName());
		if (details.getProductCode() != null) {
			symbolView.setText(details.getProductCode().trim());
		}
		priceView.setText(AppUtils.formatNumber(details.getPrice(), "0.000"));
		quantityView.setText(quantityFormat.format(details.getQuantity()));
		executedQuantityView.setText(quantityFormat.format(details.getExecutedQuantity()));
		executedPriceView.setText(AppUtils.formatNumber(details.getAveragePrice(), "0.000"));
		// Only HKEX orders show the name of the order's own trade type; all others show
		// price-limit.
		if (isHkexMode()) {
			typeView.setText(getTradingTypeName(details.getTradeType())); // quotetype
		} else {
			typeView.setText(getString(R.string.enterprise_trading_type_price_limit)); // quotetype
		}
		status = details.getStatus();
		// A status missing from the resource tables shows blank text in the unknown colour.
		String statusText = statusNames.get(status);
		if (statusText == null) {
			statusView.setTextColor(getResources().getColor(R.color.enterprise_order_status_unknown));
			statusText = "";
		} else {
			statusView.setTextColor(statusColors.get(status));
		}
		statusView.setText(statusText);
		orderNoView.setText(details.getOrderId());
		// A failure reading the lot size leaves the previous value, 0 at first.
		try {
			boardLot = details.getLotSize();
		} catch (Exception e) {

		}
		// currentPrice and quantityText must be set before the two build calls below, which read
		// them.
		currentPrice = details.getPrice();
		quantityText = quantityFormat.format(details.getQuantity());
		buildQuantityOptions();
		buildPriceOptions();
		// Type "A" locks the price row, greying its text and box; type "L" unlocks it; other types
		// leave the row as it was. The lock also decides whether the summary shows price and
		// amount rows and whether the request sends the shown price or "0".
		if (details.getTradeType().equals("A")) {
    		findViewById(R.id.layout_price).setClickable(false);
    		priceView.setTextColor(getResources().getColor(R.color.light_gray_color));
    		findViewById(R.id.view_trading_price_input_box).setBackgroundResource(R.drawable.enterprise_input_box_disabled);
		} else if (details.getTradeType().equals("L")) {
    		findViewById(R.id.layout_price).setClickable(true);
    		priceView.setTextColor(getResources().getColor(R.color.black_color));
    		findViewById(R.id.view_trading_price_input_box).setBackgroundResource(R.drawable.enterprise_input_box);
		}
		progressDialog.dismiss();
    }

    /**
     * Opens the progress dialog and asks the server (request 505) for the order named by sourceId,
     * sending language, login, token and trade session id; orderDetailsListener handles the reply.
     */
    private void requestOrderDetails() {
    	progressDialog.show();
    	MWinner app = (MWinner) getApplication();
    	TradeSession tradeSession = app.getTradeSession();
    	Message message = super.getSocketClient().createMessage(orderDetailsListener);
    	// The language code is found by using the user's language setting as an index into
    	// LookupTables.languageCodes.
    	message.put(2, LookupTables.languageCodes[userSettings.getLanguage()].toUpperCase());
    	message.put(0, super.getLoginId());
    	message.put(1, super.getLoginPassword());
		message.put(100, sourceId);
		message.put(54, super.getToken());
		message.put(57, tradeSession.getSessionId());
    	super.sendRequest((short) 505, message);
    }

    /**
     * The order details listener.
     */
    protected ResponseListener orderDetailsListener = new ResponseListener() {

		@Override
		public void onResponse(final Message message, final Object response) {
			// Replies of any other type are ignored.
			if (response instanceof OrderDetails) {
					final OrderDetails details = (OrderDetails) response;
					if (details.hasError()) {
						handleError(details.getErrorCode(), details.getErrorMessage());
					} else {
		    			// A closing page gets no view updates.
		    			if (isFinishing()) {
		    				return;
		    			}
	    				// Network callbacks hand the view work to the UI thread.
	    				runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showOrderDetails(details);
							}
						});
					}
    		}
		}

		@Override
		public void onError(Message message, Exception ex) {
			handleException(message, ex);
		}
	};

	/**
     * The order modify listener.
     */
    protected ResponseListener orderModifyListener = new ResponseListener() {

		@Override
		public void onResponse(final Message message, final Object response) {
			if (response instanceof StatusCheck) {
    				final StatusCheck result = (StatusCheck) response;
    				// handleError runs first; the UI step below still runs and picks its dialog
    				// from isSuccess.
    				if (result.hasError()) {
    					handleError(result.getErrorCode(), result.getErrorMessage());
    				}
	    			if (isFinishing()) {
	    				return;
	    			}
    				runOnUiThread(new Runnable() {

						@Override
						public void run() {
					    	// On success any open dialog is replaced by a notice that the request
					    	// was received, and dismissing it closes the page through onDismiss.
					    	// Otherwise the server's error message is shown and the page stays
					    	// open.
					    	if (result.isSuccess()) {
					    		if (alertDialog != null) {
									alertDialog.cancel();
								}
								String title = getString(R.string.enterprise_order_status_modify_order);
								String message = getString(R.string.enterprise_order_status_request_received);
								alertDialog = AppUtils.createAlertDialog(EnterpriseOrderStatusEditActivity.this, title, message, android.R.drawable.ic_dialog_info, getString(R.string.ok), null);
					    		alertDialog.setOnDismissListener(EnterpriseOrderStatusEditActivity.this);
								alertDialog.show();
					    	} else {
					    		showMessageDialog(getString(R.string.enterprise_order_status_error_modify_order_title), result.getErrorMessage());
					    	}
					    	// The progress dialog shown when the request was sent closes in both
					    	// cases.
					    	progressDialog.dismiss();
						}
					});
    		}
		}

		@Override
		public void onError(Message message, Exception ex) {
			handleException(message, ex);
		}
	};

    /**
     * Rebuilds the price list as up to 50 tick steps on one side of the order price, the price
     * itself, then steps on the other side until the list holds 101 rows. E.g. if a tick size of 0
     * stops the first loop after 10 steps, 90 steps follow on the other side.
     */
    private void buildPriceOptions() {
    	if (currentPrice == 0) {
    		return;
    	}
    	List<String> before = new ArrayList<String>();
    	List<String> after = new ArrayList<String>();
    	// Going through String.valueOf keeps the float's short decimal form, so 1.23f starts as
    	// the double 1.23 rather than the float's exact binary value.
    	double newPrice = new BigDecimal(String.valueOf(currentPrice)).doubleValue();
		for (int i = 0; i < 50; i++) {
			// Each step asks PriceStep for the tick size at the price just reached, so step sizes
			// can change across price bands; each new price is put at the front, so the furthest
			// step ends up first.
			double tickSize = PriceStep.getInstance().getTickSize(true, symbolView.getText().toString(), newPrice);
			if (tickSize == 0) {
				break;
			}
			newPrice = AppUtils.roundToStep(newPrice, tickSize, false);
			before.add(0, String.valueOf(newPrice));
		}

    	newPrice = new BigDecimal(String.valueOf(currentPrice)).doubleValue();
		// The bound stays fixed because before no longer changes inside this loop.
		for (int i = 0; i < (100 - before.size()); i++) {
			double tickSize = PriceStep.getInstance().getTickSize(false, symbolView.getText().toString(), newPrice);
			newPrice = AppUtils.roundToStep(newPrice, tickSize, true);
			after.add(String.valueOf(newPrice));
		}
		priceOptions.clear();
		priceOptions.addAll(before);
		// The order price sits between the two halves.
		priceOptions.add(String.valueOf(currentPrice));
		priceOptions.addAll(after);
		// indexOf returns the first row whose text equals the price string, or -1 if none does.
		priceIndex = priceOptions.indexOf(String.valueOf(currentPrice));
    }

    /**
     * Fills the quantity list with the first 50 multiples of the lot size, e.g. lot 500 gives 500,
     * 1000, up to 25000, each formatted by QUANTITY_FORMAT, then checks the row that matches the
     * order's quantity. A lot size of 0 leaves the list unchanged.
     */
    private void buildQuantityOptions() {
    	if (boardLot == 0) {
    		return;
    	}
    	// Any exception is swallowed, leaving the list as far as it got.
    	try {
			quantityOptions.clear();
			for (int i = 0; i < 50; ++i) {
				quantityOptions.add(DecimalFormats.QUANTITY_FORMAT.format((i + 1) * boardLot));
			}
			quantityIndex = findQuantityIndex(quantityText);
    	} catch (Exception e) {

    	}
    }

    /**
     * Builds the summary from what the screen shows now, which includes any edits, not from the
     * order as fetched.
     */
    private void showConfirmDialog() {
    	if (alertDialog != null) {
	    	alertDialog.cancel();
    	}
    	String price = "";
    	String amount = "";
    	// The amount is price times quantity with commas removed, e.g. "1.250" and "2,000" give
    	// 2500.000. If either text fails to parse, price and amount both stay empty strings.
    	try {
	        String p = priceView.getText().toString();
	        String quantity = quantityView.getText().toString().replaceAll(",", "");
	        BigDecimal priceNumber = new BigDecimal(p);
    		BigDecimal quantityNumber = new BigDecimal(quantity);
    		price = DecimalFormats.PRICE_FORMAT.format(priceNumber);
    		amount = priceNumber.multiply(quantityNumber).toString();
		} catch (Exception e) {

		}
    	// Set before showing so that a click on the right button is taken as confirmation.
    	pendingAction = PENDING_SHOW_CONFIRM_DIALOG;
    	// This dialog gets no dismiss listener, so closing it keeps the page open.
    	alertDialog = new Dialog(this);
    	alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.enterprise_trading_dialog);
		if (buyMode) {
			alertDialog.findViewById(R.id.layout_background).setBackgroundResource(R.color.enterprise_bid_bg_color);
		} else {
			alertDialog.findViewById(R.id.layout_background).setBackgroundResource(R.color.enterprise_ask_bg_color);
		}
		((TextView) alertDialog.findViewById(R.id.text_view_title)).setText(getString(R.string.enterprise_order_status_confirm_modify_order_title) + " - " + buySellView.getText());
		LinearLayout layoutList = (LinearLayout) alertDialog.findViewById(R.id.layout_list);
		LayoutInflater li = LayoutInflater.from(this);
		TextView symbolTextView = (TextView) li.inflate(R.layout.enterprise_trading_dialog_text_view, null);
		symbolTextView.setText(getString(R.string.enterprise_trading_symbol) + " : " + symbolView.getText());
		layoutList.addView(symbolTextView);
    	// The name row appears only in HKEX mode.
    	if (isHkexMode()) {
			TextView nameTextView = (TextView) li.inflate(R.layout.enterprise_trading_dialog_text_view, null);
			nameTextView.setText(getString(R.string.enterprise_trading_name) + " : " + nameView.getText());
			layoutList.addView(nameTextView);
    	}
    	TextView typeTextView = (TextView) li.inflate(R.layout.enterprise_trading_dialog_text_view, null);
		typeTextView.setText(getString(R.string.enterprise_trading_type) + " : " + typeView.getText());
		layoutList.addView(typeTextView);
		// Price and amount rows appear only while the price row is clickable, that is, unless
		// trade type "A" locked it.
		if (findViewById(R.id.layout_price).isClickable()) {
			TextView priceTextView = (TextView) li.inflate(R.layout.enterprise_trading_dialog_text_view, null);
			priceTextView.setText(getString(R.string.enterprise_trading_price) + " : " + price);
			layoutList.addView(priceTextView);
		}
		TextView quantityTextView = (TextView) li.inflate(R.layout.enterprise_trading_dialog_text_view, null);
		quantityTextView.setText(getString(R.string.enterprise_trading_quantity) + " : " + quantityView.getText());
		layoutList.addView(quantityTextView);
		if (findViewById(R.id.layout_price).isClickable()) {
			TextView totalTextView = (TextView) li.inflate(R.layout.enterprise_trading_dialog_text_view, null);
			totalTextView.setText(getString(R.string.enterprise_trading_amount) + " : " + amount);
			layoutList.addView(totalTextView);
		}
		// Both buttons go to onClick(View): the left one just cancels and the right one sends the
		// modify request.
		alertDialog.findViewById(R.id.button_left).setOnClickListener(this);
		alertDialog.findViewById(R.id.button_right).setOnClickListener(this);
		alertDialog.show();
    }

    //
    // getIndex functions
    //
    /**
     * Gets the quantity index.
     *
     * @param quantity the quantity
     * @return the quantity index
     */
    public int findQuantityIndex(String quantity) {
    	// Linear search comparing without commas, so "2,000" matches "2000"; a quantity not in the
    	// list gives row 0.
    	int index = 0;
    	for (int i = 0; i < quantityOptions.size(); i++) {
    		if (quantity.replaceAll(",", "").equals(quantityOptions.get(i).replaceAll(",", ""))) {
    			index = i;
    			break;
    		}
    	}
    	return index;
    }

    /**
     * Gets the trading type index.
     *
     * @param symbol the symbol
     * @return the trading type index
     */
	public int findTradingTypeIndex(String symbol) {
    	// An unknown symbol gives index 0, so getTradingTypeName falls back to the first name in
    	// the array.
    	int index = 0;
    	for (int i = 0; i < tradingTypeSymbols.length; i++) {
    		if (symbol.equals(tradingTypeSymbols[i])) {
    			index = i;
    			break;
    		}
    	}
    	return index;
    }

	/**
	 * Gets the trading type name.
	 *
	 * @param symbol the symbol
	 * @return the trading type name
	 */
	public String getTradingTypeName(String symbol) {
		int index = findTradingTypeIndex(symbol);
		return tradingTypeNames[index];
	}

	//
	// getter functions
	//
	/**
	 * Checks if is hkex mode.
	 *
	 * @return true, if is hkex mode
	 */
	public boolean isHkexMode() {
		if (hkexMode) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Handle response.
	 *
	 * @param action the action
	 * @param response the response
	 */
	@Override
	public void onResponse(String action, List<?> response) {
		if (action.equals("0")) {
			if (response != null && response.size() > 0) {
				ResponseRecord d = (ResponseRecord) response.get(0);
			}
		}
	}

	/**
	 * On dialog click action.
	 * Go to next dialog if user choose from list or input.
	 *
	 * @param dialog the dialog
	 * @param which the which
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dispatches on pendingAction, not on the dialog argument: the same handler serves list
		// picks, the lists' Edit and Cancel buttons, and the OK of the typed-input dialogs.
		switch (pendingAction) {
		case PENDING_DIALOG_NUMBER_PRICE_INPUT: {
			// Typed-input dialogs put OK on the negative button with this listener and Cancel on
			// the positive one with none, so only OK reaches this case and which is not checked.
			String newPriceStr = priceInput.getText().toString().trim();
			// A lone "." is rejected first, then blank or zero asks for a price. An accepted value
			// is shown exactly as typed.
			if (newPriceStr.equals(".")) {
				super.showMessage(getString(R.string.enterprise_please_input_valid_price));
			} else if (newPriceStr.equals("") || Double.parseDouble(newPriceStr) == 0) {
				super.showMessage(getString(R.string.enterprise_please_input_price));
			} else {
				priceIndex = -1;
				priceView.setText(newPriceStr);
			}
			break;
		}
		case PENDING_DIALOG_NUMBER_QTY_INPUT: {
			String newQuantityStr = quantityInput.getText().toString().trim();
			// Only a positive whole number of at most nine digits (leading zeros aside) goes on
			// to Integer.parseInt; anything else asks for the quantity again.
			if (!newQuantityStr.matches("0*[1-9][0-9]{0,8}")) {
				super.showMessage(getString(R.string.enterprise_please_input_quantity));
			} else {
				quantityIndex = -1;
				// Nine digits at most is 999999999, below the largest int, so parseInt cannot
				// overflow here; leading zeros drop out, e.g. "007" shows as 7.
				quantityView.setText(DecimalFormats.QUANTITY_FORMAT.format(Integer.parseInt(newQuantityStr)));
			}
			break;
		}
		case PENDING_SHOW_PRICE_INPUT_DIALOG:
			// The list dialog closes first. Its positive button reads Edit and swaps in a typed
			// price dialog, its negative button is Cancel, and any other which is the picked row
			// index, 0 or more.
			dialog.dismiss();
			if (which == DialogInterface.BUTTON_POSITIVE) {
				pendingAction = PENDING_DIALOG_NUMBER_PRICE_INPUT;
				priceInput = (EditText) LayoutInflater.from(this).inflate(R.layout.enterprise_edit_text_trading_price, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(getString(R.string.enterprise_trading_price));
				dialogBuilder.setView(priceInput);
				dialogBuilder.setPositiveButton(R.string.cancel, null);
				dialogBuilder.setNegativeButton(R.string.ok, this);
				dialogBuilder.create().show();
				break;
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				break;
			}
			// The row index doubles as priceIndex so reopening the list checks the same row.
			priceIndex = which;
			priceView.setText(priceAdapter.getItem(priceIndex));
			break;
		case PENDING_SHOW_QTY_INPUT_DIALOG:
			// Same flow as the price list, for quantity.
			dialog.dismiss();
			if (which == DialogInterface.BUTTON_POSITIVE) {
				pendingAction = PENDING_DIALOG_NUMBER_QTY_INPUT;
				quantityInput = (EditText) LayoutInflater.from(this).inflate(R.layout.enterprise_edit_text_trading_qty, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(getString(R.string.enterprise_trading_quantity));
				dialogBuilder.setView(quantityInput);
				dialogBuilder.setPositiveButton(R.string.cancel, null);
				dialogBuilder.setNegativeButton(R.string.ok, this);
				dialogBuilder.create().show();
				break;
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				break;
			}
			quantityIndex = which;
			quantityView.setText(quantityAdapter.getItem(quantityIndex));
			break;
		}
	}

	/**
	 * On click action.
	 *
	 * @param v the v
	 */
	@Override
	public void onClick(View v) {
		AlertDialog.Builder dialogBuilder;
		switch (v.getId()) {
		case R.id.layout_quantity:
			// HKEX orders pick from the lot-size list, with Edit leading to typed input; other
			// orders go straight to typed input.
			if (isHkexMode()) {
				pendingAction = PENDING_SHOW_QTY_INPUT_DIALOG;
				if (alertDialog != null) {
					alertDialog.cancel();
				}
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(getString(R.string.enterprise_trading_qty));
				dialogBuilder.setSingleChoiceItems(quantityAdapter, quantityIndex, this);
				dialogBuilder.setPositiveButton(R.string.edit, this);
				dialogBuilder.setNegativeButton(R.string.cancel, this);
				alertDialog = dialogBuilder.create();
				alertDialog.show();
			} else {
				pendingAction = PENDING_DIALOG_NUMBER_QTY_INPUT;
				quantityInput = (EditText) LayoutInflater.from(this).inflate(R.layout.enterprise_edit_text_trading_qty, null);
				AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(this);
				dialogBuilder2.setTitle(getString(R.string.enterprise_trading_quantity));
				dialogBuilder2.setView(quantityInput);
				dialogBuilder2.setPositiveButton(R.string.cancel, null);
				dialogBuilder2.setNegativeButton(R.string.ok, this);
				dialogBuilder2.create().show();
				super.onClick(v);
			}
			break;
		case R.id.layout_price:
			if (isHkexMode()) {
				pendingAction = PENDING_SHOW_PRICE_INPUT_DIALOG;
				if (alertDialog != null) {
					alertDialog.cancel();
				}
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(getString(R.string.enterprise_trading_price));
				// A priceIndex of -1 opens the list with no row checked.
				dialogBuilder.setSingleChoiceItems(priceAdapter, priceIndex, this);
				dialogBuilder.setPositiveButton(R.string.edit, this);
				dialogBuilder.setNegativeButton(R.string.cancel, this);
				alertDialog = dialogBuilder.create();
				alertDialog.show();
			} else {
				pendingAction = PENDING_DIALOG_NUMBER_PRICE_INPUT;
				priceInput = (EditText) LayoutInflater.from(this).inflate(R.layout.enterprise_edit_text_trading_price, null);
				AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(this);
				dialogBuilder2.setTitle(getString(R.string.enterprise_trading_price));
				dialogBuilder2.setView(priceInput);
				dialogBuilder2.setPositiveButton(R.string.cancel, null);
				dialogBuilder2.setNegativeButton(R.string.ok, this);
				dialogBuilder2.create().show();
			}
			break;
		case R.id.button_confirm:
			showConfirmDialog();
			break;
		// The summary's left button cancels it and the page stays open.
		case R.id.button_left:
			if (alertDialog != null) {
				alertDialog.cancel();
			}
			break;
		case R.id.button_right:
			// Acts only while the summary dialog is the pending one.
			if (pendingAction == PENDING_SHOW_CONFIRM_DIALOG) {
				if (alertDialog != null) {
					alertDialog.cancel();
				}
				// Builds the modify request (502) with the order id, new price, quantity without
				// commas, symbol, side, trade type, token, device IP and language;
				// orderModifyListener handles the reply, which closes the progress dialog shown
				// here.
				Message message = super.getSocketClient().createMessage(orderModifyListener);
		    	message.put(2, LookupTables.languageCodes[userSettings.getLanguage()].toUpperCase());
		    	message.put(0, super.getLoginId());
		    	message.put(1, super.getLoginPassword());
				message.put(100, sourceId);
				// When the price row is locked the price field is sent as "0" instead of the shown
				// price.
				message.put(101, findViewById(R.id.layout_price).isClickable() ? priceView.getText() : "0");
				message.put(102, quantityView.getText().toString().replaceAll(",", ""));
				message.put(155, super.getLoginPassword());
		    	message.put(151, symbolView.getText());
		    	message.put(150, buyMode ? "B" : "S");
		    	message.put(152, tradeType);
		    	message.put(54, super.getToken());
				message.put(62, AppUtils.getLocalIpAddress());
				message.put(25, super.getLanguage());
				message.put(20, "MB");
				progressDialog.show();
				super.sendRequestWithFlag((short) 502, message, false);
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * On create action.
	 *
	 * @param savedInstanceState the saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MWinner app = (MWinner) getApplication();
		// Without a session the app switches activity and none of the setup below runs, so the
		// view fields stay unset.
		if (app.getSession() == null) {
			AppUtils.startSwitchActivity(this, 101, false);
		} else {
			extras = getIntent().getBundleExtra("bundle");
			// The bundle must carry source_id, which becomes the order id in both requests;
			// trade_type is sent back as-is in the modify request, and exchange_code "HKEX" turns
			// on pick-list mode.
			if (extras != null && extras.getString("source_id") != null) {
				sourceId = extras.getString("source_id");
		    	tradeType = extras.getString("trade_type");
		    	hkexMode = "HKEX".equals(extras.getString("exchange_code"));
		    	extras.getString("symbol");

		    	setContentView(R.layout.enterprise_order_status_edit);
		    	super.setTitleBarString(getString(R.string.enterprise_order_status_modify_order));

		    	tradingTypeNames = getResources().getStringArray(R.array.enterprise_trading_type);
		    	tradingTypeSymbols = getResources().getStringArray(R.array.enterprise_trading_type_symbol);
		    	String[] statusNameList = getResources().getStringArray(R.array.enterprise_order_status);
				String[] statusSymbolList = getResources().getStringArray(R.array.enterprise_order_status_symbol);
				// Names and symbols are matched by position, so both arrays must have the same
				// length and order. NEW, WA, PRO, Q, REJ, PEX, FEX and CAN get their own colours;
				// any other symbol gets the unknown colour.
				for (int i = 0; i < statusSymbolList.length; i++) {
					statusNames.put(statusSymbolList[i], statusNameList[i]);
					Resources resources = getResources();
					if (statusSymbolList[i].equals("NEW")) {
						statusColors.put(statusSymbolList[i], resources.getColor(R.color.enterprise_order_status_new));
					} else if (statusSymbolList[i].equals("WA")) {
						statusColors.put(statusSymbolList[i], resources.getColor(R.color.enterprise_order_status_wait_for_approve));
					} else if (statusSymbolList[i].equals("PRO")) {
						statusColors.put(statusSymbolList[i], resources.getColor(R.color.enterprise_order_status_processing));
					} else if (statusSymbolList[i].equals("Q")) {
						statusColors.put(statusSymbolList[i], resources.getColor(R.color.enterprise_order_status_queued));
					} else if (statusSymbolList[i].equals("REJ")) {
						statusColors.put(statusSymbolList[i], resources.getColor(R.color.enterprise_order_status_rejected));
					} else if (statusSymbolList[i].equals("PEX")) {
						statusColors.put(statusSymbolList[i], resources.getColor(R.color.enterprise_order_status_partial_exec));
					} else if (statusSymbolList[i].equals("FEX")) {
						statusColors.put(statusSymbolList[i], resources.getColor(R.color.enterprise_order_status_fully_exec));
					} else if (statusSymbolList[i].equals("CAN")) {
						statusColors.put(statusSymbolList[i], resources.getColor(R.color.enterprise_order_status_cancelled));
					} else {
						statusColors.put(statusSymbolList[i], resources.getColor(R.color.enterprise_order_status_unknown));
					}
				}

				orderDetailsTitleView = (TextView) findViewById(R.id.text_view_order_details_title);
				nameView = (TextView) findViewById(R.id.text_view_name);
				symbolView = (TextView) findViewById(R.id.text_view_symbol);
				buySellView = (TextView) findViewById(R.id.text_view_buy_sell);
				priceView = (TextView) findViewById(R.id.text_view_price);
				quantityView = (TextView) findViewById(R.id.text_view_quantity);
				executedPriceView = (TextView) findViewById(R.id.text_view_executed_price);
				executedQuantityView = (TextView) findViewById(R.id.text_view_executed_quantity);
				typeView = (TextView) findViewById(R.id.text_view_type);
				statusView = (TextView) findViewById(R.id.text_view_status);
				orderNoView = (TextView) findViewById(R.id.text_view_order_no);

				confirmButton = (Button) findViewById(R.id.button_confirm);
				confirmButton.setOnClickListener(this);
				findViewById(R.id.layout_price).setOnClickListener(this);
		    	findViewById(R.id.layout_quantity).setOnClickListener(this);

		    	View passwordView = LayoutInflater.from(this).inflate(R.layout.enterprise_edit_text_trading_password_input_dialog, null);
		    	EditText passwordInput = (EditText) passwordView.findViewById(R.id.edit_text_trading_password);
	            passwordDialog = createPasswordDialog(passwordView);

	            // Each list starts with a "0" placeholder so the adapters have content before the
	            // details reply arrives; the build methods replace it once the price and lot size
	            // are known.
	            priceOptions.add("0");
	            priceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, priceOptions);
	            quantityOptions.add("0");
	            quantityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, quantityOptions);

				// Sent last, after every view field is set, because the reply fills those views.
				requestOrderDetails();
			} else {
				// Without the order's bundle parameters the page cannot be displayed, so close it.
				finish();
			}
		}
	}

	/**
	 * On destroy action.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * On dismiss action.
	 * Closes the page when a result dialog gets dismissed.
	 *
	 * @param dialog the dialog
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only the result notices register this listener, so dismissing one of them closes the
		// page.
		finish();
	}

	/**
	 * On pause action.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two calls must stay matched.
		unregisterReceiver(orderReceiver);
		if (passwordDialog != null && passwordDialog.isShowing()) {
			passwordDialog.dismiss();
		}
	}

	/**
	 * On resume action.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while the page is resumed, so broadcasts sent while it is paused are not
		// handled here.
		registerReceiver(orderReceiver, actionFilter("EBROKER_ORDER_DETAILS_RESPONSE", "TOPTRADER_ORDER_DETAILS_RESPONSE",
				"EBROKER_ORDER_RESPONSE", "TOPTRADER_ORDER_RESPONSE"));
	}

}
