package app.util.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valletro.fcfl.R;

import app.util.model.HomeMenuItem;

import java.util.List;

/**
 * The rows of a menu list: the title (R.id.text_view_title, or the row itself when it is a
 * TextView) with the icon at its start; a locked entry is shown dimmed and cannot be chosen.
 */
public class MenuAdapter extends ArrayAdapter<HomeMenuItem> {

    private final int layout;

    public MenuAdapter(Context context, List<HomeMenuItem> items, int layout) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        TextView title = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.text_view_title);
        HomeMenuItem item = getItem(position);
        if (item.getTitleResId() != -1) {
            title.setText(item.getTitleResId());
        } else {
            title.setText(item.getTitle());
        }
        title.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
        title.setTypeface(null, item.isHighlighted() ? Typeface.BOLD : Typeface.NORMAL);
        row.setAlpha(item.isLocked() ? 0.5f : 1f);
        return row;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isLocked();
    }
}
