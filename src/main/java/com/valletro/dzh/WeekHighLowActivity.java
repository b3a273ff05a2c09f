package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The 52-week high and low screen.
 */
public class WeekHighLowActivity extends AQuoteActivity {

	public WeekHighLowActivity() {
		super(R.string.home_menu_52_week_high_low, -1);
	}
}
