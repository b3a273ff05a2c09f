/*
 * Lists IPO offers fetched with request 606 and applies for a tapped offer with request 607.
 * offerListener builds the display text and a detail array for each offer in local lists, then
 * swaps both into rows and offers inside one UI-thread runnable. Because both are filled in one
 * loop, a list position indexes both of them. onItemClick opens a quantity dialog filled from
 * those details, and its confirm button sends the product code and quantity. applyListener then
 * reports the outcome. The refresh button repeats request 606.
 */
package com.valletro.enterprise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.Message;
import app.StatusCheck;
import app.TradeInfo;
import app.util.AppUtils;
import app.util.ResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * eIPO: the offers (606); a tap on an offer applies for it with a quantity (607).
 */
public class EnterpriseIpoActivity extends EnterpriseBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Backing list of the adapter; it is only replaced inside the UI-thread runnable and followed
     * by notifyDataSetChanged.
     */
    private final List<String> rows = new ArrayList<String>();

    /** Per row: product code, product name, lot size and minimum quantity of the offer. */
    private final List<String[]> offers = new ArrayList<String[]>();

    /**
     * Created in onCreate only when a session exists.
     */
    private ArrayAdapter<String> adapter;

    protected ResponseListener offerListener = new ResponseListener() {

        @Override
        public void onResponse(Message message, Object response) {
            // Replies of other types leave the list and the progress dialog as they are.
            if (!(response instanceof TradeInfo)) {
                return;
            }
            TradeInfo offer = (TradeInfo) response;
            if (offer.hasError()) {
                // Returning here keeps the rows of the previous fetch on screen.
                showServerError(offer.getErrorCode(), getString(R.string.enterprise_trading_fund_common_error_message));
                return;
            }
            // Filled into locals first, so the adapter's list and offers are changed only in the
            // runnable on the UI thread and always together.
            final List<String> list = new ArrayList<String>();
            final List<String[]> details = new ArrayList<String[]>();
            for (int i = 0; i < offer.getRowCount(); i++) {
                // moveToRow selects the row that the following getters read.
                offer.moveToRow(i);
                // Each row has three lines: code and name; currency, price and lot size; start to
                // close date with the offer status.
                list.add(offer.getProductCode() + " " + offer.getProductName() + "\n"
                        + getString(R.string.enterprise_trading_price) + " : " + offer.getCurrency() + " " + offer.getOfferPrice()
                        + "  " + getString(R.string.enterprise_trading_lot_size) + " : " + offer.getLotSize() + "\n"
                        + getString(R.string.enterprise_order_status_date) + " : " + offer.getStartDate() + " ~ "
                        + offer.getCloseDate() + "  " + offer.getOfferStatus());
                // The index order is relied on by onItemClick: 0 code, 1 name, 2 lot size, 3
                // minimum quantity.
                details.add(new String[] {offer.getProductCode(), offer.getProductName(), offer.getLotSize(), offer.getMinQuantity()});
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both lists are cleared and refilled in the same run, so their lengths stay
                    // equal for onItemClick.
                    rows.clear();
                    rows.addAll(list);
                    offers.clear();
                    offers.addAll(details);
                    adapter.notifyDataSetChanged();
                    // Closes the progress dialog that requestOffers opened.
                    dismissProgressDialog();
                }
            });
        }

        @Override
        public void onError(Message message, Exception e) {
            handleRequestError(message, e);
        }
    };

    protected ResponseListener applyListener = new ResponseListener() {

        @Override
        public void onResponse(Message message, Object response) {
            if (response instanceof StatusCheck) {
                StatusCheck r = (StatusCheck) response;
                if (r.hasError()) {
                    showServerError(r.getErrorCode(), getString(R.string.enterprise_trading_fund_common_error_message));
                } else {
                    showMessage(getString(R.string.enterprise_order_status_request_received));
                }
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
        if (((MWinner) getApplication()).getSession() == null) {
            AppUtils.startSwitchDialog(this, 101, false);
            return;
        }
        setContentView(R.layout.enterprise_ipo);
        setTitleBarString(getString(R.string.enterprise_trading_eipo));
        ListView list = (ListView) findViewById(R.id.list_view_ipo);
        // The refresh button is handled in onClick below.
        titleBar.showButton(R.id.button_refresh);
        // The adapter wraps rows itself, so changes to rows show after notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        requestOffers();
    }

    private void requestOffers() {
        Message message = getSocketClient().createMessage(offerListener);
        message.put(0, getLoginId());
        message.put(54, getToken());
        // Opened before the send and closed only when a valid offer list arrives.
        progressDialog.show();
        sendRequest((short) 606, message);
    }

    /**
     * Asks for the quantity to apply for, the offer's minimum (or lot size) to start with.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is also the index into offers, because both lists were filled in the
        // same loop.
        final String[] offer = offers.get(position);
        final EditText quantityInput = (EditText) LayoutInflater.from(this).inflate(R.layout.enterprise_edit_text_trading_qty, null);
        quantityInput.setHint(R.string.enterprise_trading_quantity);
        // An empty or missing minimum falls back to the lot size: minimum "" with lot size "1000"
        // gives "1000", and minimum "500" gives "500".
        quantityInput.setText(offer[3] != null && offer[3].length() > 0 ? offer[3] : offer[2]);
        currentDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.enterprise_trading_eipo) + " - " + offer[0] + " " + offer[1])
                .setView(quantityInput)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String quantity = quantityInput.getText().toString();
                        // Only an empty entry is refused; the quantity is not parsed or checked
                        // against the lot size here.
                        if (quantity.equals("")) {
                            showMessage(getString(R.string.enterprise_please_input_quantity));
                            return;
                        }
                        Message message = getSocketClient().createMessage(applyListener);
                        message.put(0, getLoginId());
                        message.put(54, getToken());
                        // The product code goes in 151 and the quantity in 102, the same keys the
                        // order screen uses for symbol and quantity.
                        message.put(151, offer[0]);
                        message.put(102, quantity);
                        sendRequest((short) 607, message);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        currentDialog.show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_refresh) {
            // Refresh reopens the progress dialog inside requestOffers.
            requestOffers();
        } else {
            super.onClick(view);
        }
    }
}
