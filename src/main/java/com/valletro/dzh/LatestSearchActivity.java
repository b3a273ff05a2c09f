/*
 * A quote screen titled latest search, with -1 instead of a main menu number.
 */
package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The latest searches screen.
 */
public class LatestSearchActivity extends AQuoteActivity {

	public LatestSearchActivity() {
		super(R.string.home_menu_hk_lastest_search, -1);
	}
}
