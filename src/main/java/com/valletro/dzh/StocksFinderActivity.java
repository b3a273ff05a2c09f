/*
 * A quote screen titled stocks finder, with -1 instead of a main menu number.
 */
package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The stocks finder screen.
 */
public class StocksFinderActivity extends AQuoteActivity {

	public StocksFinderActivity() {
		super(R.string.home_menu_hk_stocks_finder, -1);
	}
}
