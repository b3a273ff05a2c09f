/*
 * Quote screen with the dividend history title; -1 sets no page tag.
 */
package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The dividend history screen.
 */
public class DividendHistoryActivity extends AQuoteActivity {

	public DividendHistoryActivity() {
		super(R.string.home_menu_dividend_history, -1);
	}
}
