/*
 * A quote screen titled stock chart, with -1 as its menu number.
 */
package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The stock chart screen.
 */
public class StockChartActivity extends AQuoteActivity {

	public StockChartActivity() {
		super(R.string.home_menu_stock_chart, -1);
	}
}
