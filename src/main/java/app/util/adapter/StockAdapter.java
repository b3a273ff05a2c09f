/*
 * Builds the portfolio rows from the caller's list of PortfolioItem. The adapter holds that list
 * by reference and reads it on every call, so the list's contents at draw time decide the rows.
 * Each row's text shows symbol, name and exchange, then quantity at average price, then the latest
 * quote when one is known. The one listener given handles both the buy and the sell clicks and
 * reads the row index from the clicked button's tag.
 */
package app.util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valletro.fcfl.R;

import app.util.DecimalFormats;
import app.util.model.LanguageSettings;
import app.util.model.PortfolioItem;

import java.util.List;

/**
 * The rows of the portfolio's positions: the position with its exchange and its latest quote,
 * with a buy and a sell button (R.id.button_portfolio_buy / _sell) whose tag is the row's index
 * and whose clicks go to the screen.
 */
public class StockAdapter extends BaseAdapter {

    private final Context context;
    private final List<PortfolioItem> items;
    private final View.OnClickListener buttonListener;

    /**
     * @param settings The screen's settings; the rows need none of them.
     */
    public StockAdapter(Context context, List<PortfolioItem> items, LanguageSettings settings,
            View.OnClickListener buttonListener) {
        this.context = context;
        this.items = items;
        this.buttonListener = buttonListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PortfolioItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to its item only while the list
        // keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.list_item_stock, parent, false);
            // Listeners are attached only when a row is first inflated, because a recycled row
            // keeps the ones it already has.
            row.findViewById(R.id.button_portfolio_buy).setOnClickListener(buttonListener);
            row.findViewById(R.id.button_portfolio_sell).setOnClickListener(buttonListener);
        }
        PortfolioItem item = items.get(position);
        StringBuilder text = new StringBuilder(item.getSymbol());
        if (item.getName() != null) {
            text.append(' ').append(item.getName());
        }
        if (item.getExchangeCode() != null) {
            text.append("  ").append(item.getExchangeCode());
        }
        text.append('\n').append(DecimalFormats.QUANTITY_FORMAT.format(item.getQuantity()))
                .append(" @ ").append(DecimalFormats.PRICE_FORMAT.format(item.getAveragePrice()));
        // Without a last price the quote line is left out entirely, together with its change,
        // percentage and range, even when those values are set.
        if (item.getLastPrice() != null) {
            text.append('\n').append(item.getLastPrice());
            if (item.getChange() != null) {
                text.append("  ").append(item.getChange());
            }
            if (item.getChangePct() != null) {
                text.append(" (").append(item.getChangePct()).append(')');
            }
            // The range needs both ends and is skipped when only one of them is known.
            if (item.getHigh() != null && item.getLow() != null) {
                text.append("  ").append(item.getLow()).append(" - ").append(item.getHigh());
            }
        }
        ((TextView) row.findViewById(R.id.text_view_stock)).setText(text);
        // The tags are set on every call, not only on inflation, because a recycled row still
        // carries the index of the position it showed before.
        row.findViewById(R.id.button_portfolio_buy).setTag(position);
        row.findViewById(R.id.button_portfolio_sell).setTag(position);
        return row;
    }
}
