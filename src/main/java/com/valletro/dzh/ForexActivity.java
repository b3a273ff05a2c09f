/*
 * Quote screen with the forex title and no page tag.
 */
package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The forex screen.
 */
public class ForexActivity extends AQuoteActivity {

	public ForexActivity() {
		super(R.string.home_menu_forex, -1);
	}
}
