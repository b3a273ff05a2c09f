package app.util.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.util.model.CurrencyItem;

import java.util.List;

/**
 * The rows of the portfolio's cash by currency: currency and balance, and the available balance
 * when the reply gave one.
 */
public class CurrencyAdapter extends ArrayAdapter<CurrencyItem> {

    public CurrencyAdapter(Context context, List<CurrencyItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        CurrencyItem item = getItem(position);
        StringBuilder text = new StringBuilder(item.getCurrency()).append("  ").append(item.getBalance());
        if (item.getAvailableBalance() != null) {
            text.append("  (").append(item.getAvailableBalance()).append(')');
        }
        row.setText(text);
        return row;
    }

    /**
     * Empties the list before a new reply fills it.
     */
    public void reset() {
        clear();
    }
}
