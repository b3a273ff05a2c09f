/*
 * Renders each OrderStatusItem as one styled text in the platform's single-TextView row layout and
 * reuses the base adapter's view recycling. The first line names the side and symbol, plus the
 * stock name when known. The second line carries the price, the total and executed quantity, the
 * time when known and the status, and only the status is coloured.
 */
package app.util.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valletro.fcfl.R;

import app.util.DecimalFormats;
import app.util.model.OrderStatusItem;

import java.util.List;

/**
 * The rows of the order status list: side, symbol and name, then price, quantity with the
 * executed part, time and the status in its colour.
 */
public class OrderStatusAdapter extends ArrayAdapter<OrderStatusItem> {

    public OrderStatusAdapter(Context context, List<OrderStatusItem> orders) {
        super(context, android.R.layout.simple_list_item_1, orders);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_1 inflates to a bare TextView, so this cast holds; the text set below
        // replaces whatever a recycled row showed before.
        TextView row = (TextView) super.getView(position, convertView, parent);
        OrderStatusItem order = getItem(position);
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(getContext().getString(order.isBuy() ? R.string.enterprise_trading_buy : R.string.enterprise_trading_sell))
                .append("  ").append(order.getSymbol());
        if (order.getStockName() != null) {
            text.append(' ').append(order.getStockName());
        }
        text.append('\n').append(DecimalFormats.PRICE_FORMAT.format(order.getPrice()))
                .append(" x ").append(DecimalFormats.QUANTITY_FORMAT.format(order.getQuantity()))
                .append(" (").append(DecimalFormats.QUANTITY_FORMAT.format(order.getFilledQuantity())).append(')');
        if (order.getTime() != null) {
            text.append("  ").append(order.getTime());
        }
        text.append("  ");
        // Records where the status begins, so that the colour span covers only the status and none
        // of the text before it.
        int start = text.length();
        // An empty description counts as missing, so the raw status symbol is shown instead of a
        // blank.
        text.append(order.getStatusDescription() != null && order.getStatusDescription().length() > 0
                ? order.getStatusDescription() : order.getStatus());
        text.setSpan(new ForegroundColorSpan(order.getStatusColor()), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        row.setText(text);
        return row;
    }
}
