package app.util.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            TextView text = new TextView(context);
            text.setPadding(8, 8, 8, 8);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(button(R.id.button_portfolio_buy, R.string.enterprise_trading_buy));
            row.addView(button(R.id.button_portfolio_sell, R.string.enterprise_trading_sell));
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
        if (item.getLastPrice() != null) {
            text.append('\n').append(item.getLastPrice());
            if (item.getChange() != null) {
                text.append("  ").append(item.getChange());
            }
            if (item.getChangePct() != null) {
                text.append(" (").append(item.getChangePct()).append(')');
            }
            if (item.getHigh() != null && item.getLow() != null) {
                text.append("  ").append(item.getLow()).append(" - ").append(item.getHigh());
            }
        }
        ((TextView) row.getChildAt(0)).setText(text);
        row.getChildAt(1).setTag(position);
        row.getChildAt(2).setTag(position);
        return row;
    }

    private Button button(int id, int title) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(title);
        button.setFocusable(false);
        button.setOnClickListener(buttonListener);
        return button;
    }
}
