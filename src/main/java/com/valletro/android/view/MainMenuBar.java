package com.valletro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valletro.fcfl.R;

/**
 * The main menu at the bottom of a screen: home, quote, top 20, indices, news and trade. The
 * screen handles the clicks by the buttons' ids.
 */
public class MainMenuBar extends LinearLayout {

	private static final int[] IDS = { R.id.main_menu_button_home, R.id.main_menu_button_quote,
			R.id.main_menu_button_top20, R.id.main_menu_button_indices, R.id.main_menu_button_news,
			R.id.main_menu_button_trade };
	private static final int[] TITLES = { R.string.main_menu_home, R.string.home_menu_hk_quote,
			R.string.home_menu_hk_top_20, R.string.home_menu_indices, R.string.home_menu_news,
			R.string.main_menu_trading };

	private final Button[] buttons = new Button[IDS.length];

	public MainMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		for (int i = 0; i < IDS.length; i++) {
			buttons[i] = new Button(context);
			buttons[i].setId(IDS[i]);
			buttons[i].setText(TITLES[i]);
			buttons[i].setTextSize(11f);
			addView(buttons[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		for (Button button : buttons) {
			button.setOnClickListener(listener);
		}
	}

	/**
	 * Labels the quote button for delayed quotes (offline mode) or plain quotes.
	 */
	public void setQuoteButtonText(boolean offline) {
		String text = getContext().getString(R.string.home_menu_hk_quote);
		if (offline) {
			text += "\n" + getContext().getString(R.string.delay_15_mins);
		}
		buttons[1].setText(text);
	}
}
