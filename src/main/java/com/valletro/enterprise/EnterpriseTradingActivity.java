/*
 * Places a limit order in three steps: checkOrder validates the inputs, showConfirmDialog shows a
 * summary, and placeOrder sends request 501. buyMode is the one piece of side state. It starts as
 * buy, the incoming bundle may set it, the side button toggles it, and showSide, the confirmation
 * colours and the sent side all read it. The confirmation dialog's left and right buttons reuse
 * onClick(View): left only closes it, right closes it and places the order. orderListener shows a
 * server error, or moves to the UI thread so that showResult can close the progress dialog and
 * show the order number and status name.
 */
package com.valletro.enterprise;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.Message;
import app.OrderPlacementConfirmation;
import app.util.AppUtils;
import app.util.ResponseListener;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * The order entry screen. It opens with the bundle's symbol ("symbol" as a number, or "message"
 * as text), side ("is_buy") and quantity ("quantity"), lets the user edit the symbol, price and
 * quantity, and after a confirmation places a limit order (501).
 */
public class EnterpriseTradingActivity extends EnterpriseBaseActivity {

    private Button sideButton;
    private EditText symbolInput;
    private EditText priceInput;
    private EditText quantityInput;

    /**
     * true means buy, sent as "B"; false is sent as "S".
     */
    private boolean buyMode = true;

    /** Takes the reply of the placed order. */
    protected ResponseListener orderListener = new ResponseListener() {

        @Override
        public void onResponse(Message message, Object response) {
            // Replies of other types are ignored.
            if (response instanceof OrderPlacementConfirmation) {
                final OrderPlacementConfirmation confirmation = (OrderPlacementConfirmation) response;
                if (confirmation.hasError()) {
                    showErrorAlert(confirmation.getErrorCode(), confirmation.getErrorMessage());
                    return;
                }
                // showResult changes dialogs, so it runs on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResult(confirmation.getOrderId(), confirmation.getStatus());
                    }
                });
            }
        }

        @Override
        public void onError(Message message, Exception e) {
            handleRequestError(message, e);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The early return leaves every view field null, so nothing else in this class can run.
        if (((MWinner) getApplication()).getSession() == null) {
            AppUtils.startSwitchDialog(this, 101, false);
            return;
        }
        setContentView(R.layout.enterprise_trading);
        setTitleBarString(getString(R.string.home_menu_enterprise_trading));
        sideButton = (Button) findViewById(R.id.text_view_buy_sell);
        sideButton.setOnClickListener(this);
        symbolInput = (EditText) findViewById(R.id.text_view_symbol);
        priceInput = (EditText) findViewById(R.id.text_view_price);
        quantityInput = (EditText) findViewById(R.id.text_view_quantity);
        findViewById(R.id.button_confirm).setOnClickListener(this);

        // The extras sit in a nested Bundle under the key "bundle"; with none, the form starts
        // empty and on the buy side.
        Bundle extras = getIntent().getBundleExtra("bundle");
        if (extras != null) {
            // containsKey is needed because getInt returns 0 for a missing key. "symbol" wins over
            // "message", and an int symbol 5 shows as "5" with no leading zeros.
            if (extras.containsKey("symbol")) {
                symbolInput.setText(String.valueOf(extras.getInt("symbol")));
            } else if (extras.getString("message") != null) {
                symbolInput.setText(extras.getString("message"));
            }
            // A missing "is_buy" keeps the buy side.
            buyMode = extras.getBoolean("is_buy", true);
            // The quantity is filled only when it is above 0; a missing key reads as 0 and leaves
            // the field empty.
            if (extras.getLong("quantity", 0) > 0) {
                quantityInput.setText(String.valueOf(extras.getLong("quantity")));
            }
        }
        // Called after the bundle is read, so the button's text and colour match buyMode.
        showSide();
    }

    private void showSide() {
        sideButton.setText(buyMode ? R.string.enterprise_trading_buy : R.string.enterprise_trading_sell);
        sideButton.setBackgroundResource(buyMode ? R.color.enterprise_bid_bg_color : R.color.enterprise_ask_bg_color);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_view_buy_sell:
                // Each tap flips the side and repaints the button.
                buyMode = !buyMode;
                showSide();
                break;
            case R.id.button_confirm:
                checkOrder();
                break;
            case R.id.button_left:
                // The left and right buttons exist only in the confirmation dialog, so
                // currentDialog is that dialog when these cases run.
                currentDialog.cancel();
                break;
            case R.id.button_right:
                currentDialog.cancel();
                // The dialog is closed first, then the order is sent from the current contents of
                // the fields.
                placeOrder();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * Refuses an empty symbol, an empty or zero price and an empty or zero quantity, as the
     * modify screen does; else asks for a confirmation.
     */
    private void checkOrder() {
        // Price and quantity are trimmed before parsing, so surrounding spaces are accepted.
        String price = priceInput.getText().toString().trim();
        String quantity = quantityInput.getText().toString().trim();
        if (symbolInput.getText().toString().trim().length() == 0) {
            showMessage(getString(R.string.enterprise_please_input_symbol));
            return;
        }
        BigDecimal priceNumber;
        try {
            // BigDecimal throws on empty or non-numeric text. "" gives the input-price message and
            // "abc" gives the valid-price message.
            priceNumber = new BigDecimal(price);
        } catch (NumberFormatException e) {
            showMessage(getString(price.length() == 0 ? R.string.enterprise_please_input_price
                    : R.string.enterprise_please_input_valid_price));
            return;
        }
        // A parsed zero or negative price, such as "0" or "-1", gets the input-price message.
        if (priceNumber.signum() <= 0) {
            showMessage(getString(R.string.enterprise_please_input_price));
            return;
        }
        long quantityNumber;
        try {
            // Anything Long.parseLong refuses, such as "", "1.5" or a value beyond the long range,
            // becomes 0 and gets the quantity message below.
            quantityNumber = Long.parseLong(quantity);
        } catch (NumberFormatException e) {
            quantityNumber = 0;
        }
        if (quantityNumber <= 0) {
            showMessage(getString(R.string.enterprise_please_input_quantity));
            return;
        }
        // The parsed values are passed only for display in the summary.
        showConfirmDialog(priceNumber, quantityNumber);
    }

    private void showConfirmDialog(BigDecimal price, long quantity) {
        // Any earlier dialog is cancelled, so only one is open and currentDialog refers to the new
        // one.
        if (currentDialog != null) {
            currentDialog.cancel();
        }
        currentDialog = new Dialog(this);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setContentView(R.layout.enterprise_trading_dialog);
        // The background uses the bid or ask colour of the current side.
        currentDialog.findViewById(R.id.layout_background)
                .setBackgroundResource(buyMode ? R.color.enterprise_bid_bg_color : R.color.enterprise_ask_bg_color);
        ((TextView) currentDialog.findViewById(R.id.text_view_title)).setText(
                getString(R.string.home_menu_enterprise_trading) + " - " + sideButton.getText());
        LinearLayout list = (LinearLayout) currentDialog.findViewById(R.id.layout_list);
        // The amount is price times quantity in BigDecimal, so no rounding happens: 50.5 and 400
        // give "20200.0".
        String[] rows = {
                getString(R.string.enterprise_trading_symbol) + " : " + symbolInput.getText().toString().trim(),
                getString(R.string.enterprise_trading_price) + " : " + price.toPlainString(),
                getString(R.string.enterprise_trading_quantity) + " : " + quantity,
                getString(R.string.enterprise_trading_amount) + " : " + price.multiply(BigDecimal.valueOf(quantity)).toPlainString()};
        for (String row : rows) {
            TextView text = (TextView) LayoutInflater.from(this).inflate(R.layout.enterprise_trading_dialog_text_view, null);
            text.setText(row);
            list.addView(text);
        }
        // Both buttons come back to onClick(View) through the button_left and button_right cases.
        currentDialog.findViewById(R.id.button_left).setOnClickListener(this);
        currentDialog.findViewById(R.id.button_right).setOnClickListener(this);
        currentDialog.show();
    }

    /** Places the order as TradingService.placeOrder does (501). */
    private void placeOrder() {
        Message message = getSocketClient().createMessage(orderListener);
        // The fields are read again, trimmed; the symbol is upper-cased, so "abc" is sent as
        // "ABC". The price goes as typed text, not as the parsed BigDecimal.
        message.put(151, symbolInput.getText().toString().trim().toUpperCase());
        message.put(101, priceInput.getText().toString().trim());
        message.put(102, quantityInput.getText().toString().trim());
        // 150 carries the side, and 152 the order type, which is always "L" here.
        message.put(150, buyMode ? "B" : "S");
        message.put(152, "L");
        message.put(0, getLoginId());
        message.put(54, getToken());
        message.put(2, getLanguage());
        message.put(20, "MB");
        // Closed in showResult on success.
        progressDialog.show();
        sendRequest((short) 501, message);
    }

    private void showResult(String orderId, String status) {
        dismissProgressDialog();
        // The progress dialog is still closed, but no new dialog is opened on a finishing
        // activity.
        if (isFinishing()) {
            return;
        }
        // Two parallel resource arrays map a status code to a name by position. A code that is not
        // found gives -1 and no status line, and the bound check also covers a names array shorter
        // than the codes.
        List<String> symbols = Arrays.asList(getResources().getStringArray(R.array.enterprise_order_status_symbol));
        String[] names = getResources().getStringArray(R.array.enterprise_order_status);
        int index = symbols.indexOf(status);
        String text = getString(R.string.enterprise_order_status_request_received) + "\n"
                + getString(R.string.enterprise_order_status_order_no) + " : " + orderId
                + (index >= 0 && index < names.length ? "\n" + names[index] : "");
        currentDialog = AppUtils.createAlertDialog(this, getString(R.string.home_menu_enterprise_trading), text,
                android.R.drawable.ic_dialog_info, getString(R.string.ok), null);
        currentDialog.show();
    }
}
