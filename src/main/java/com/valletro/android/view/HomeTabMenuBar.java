/*
 * Builds one row of equal-width toggle tabs from the TITLES resources, each tagged with its index.
 * A click reads the tag back and goes through setChecked. setChecked leaves exactly one tab
 * checked and reports the position to the listener, if one is set.
 */
package com.valletro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.valletro.fcfl.R;

/**
 * The tabs of the home menu: 0 quote, 1 market, 2 trade, 3 settings.
 */
public class HomeTabMenuBar extends LinearLayout implements View.OnClickListener {

	public interface HomeTabMenuBarEventListener {
		void onTabSelected(int tabPosition);
	}

	/**
	 * The order here fixes each tab's position, and the tabs array is sized from this list.
	 */
	private static final int[] TITLES = { R.string.home_menu_hk_quote, R.string.home_tab_market,
			R.string.main_menu_trading, R.string.menu_settings };

	private final ToggleButton[] tabs = new ToggleButton[TITLES.length];
	private HomeTabMenuBarEventListener listener;

	public HomeTabMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		for (int i = 0; i < TITLES.length; i++) {
			String title = context.getString(TITLES[i]);
			tabs[i] = new ToggleButton(context);
			tabs[i].setTextOn(title);
			tabs[i].setTextOff(title);
			tabs[i].setText(title);
			tabs[i].setChecked(false);
			// A boxed Integer that onClick casts back to find the position.
			tabs[i].setTag(i);
			tabs[i].setOnClickListener(this);
			// A width of 0 with weight 1 gives every tab an equal share of the row.
			addView(tabs[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
	}

	public void setHomeTabMenuBarEventListener(HomeTabMenuBarEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Selects the tab (an index out of range selects the first) and tells the listener.
	 */
	public void setChecked(int tabPosition) {
		// A position of 7 or -2, for example, becomes 0.
		if (tabPosition < 0 || tabPosition >= tabs.length) {
			tabPosition = 0;
		}
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setChecked(i == tabPosition);
		}
		if (listener != null) {
			listener.onTabSelected(tabPosition);
		}
	}

	@Override
	public void onClick(View view) {
		// A ToggleButton flips itself before its listener runs. Here setChecked restores the
		// state, so clicking the checked tab keeps it checked and still notifies the listener.
		setChecked((Integer) view.getTag());
	}
}
