package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The Hong Kong top 20 screen (main menu 2).
 */
public class HKTopActivity extends AQuoteActivity {

	public HKTopActivity() {
		super(R.string.home_menu_hk_top_20, 2);
	}
}
