/*
 * A quote screen titled industry top 10, with -1 instead of a main menu number.
 */
package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The industry top 10 screen.
 */
public class IndustryTopTenActivity extends AQuoteActivity {

	public IndustryTopTenActivity() {
		super(R.string.home_menu_industry_top_10, -1);
	}
}
