/*
 * Quote screen with the disclaimer title and no title bar page tag.
 */
package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The disclaimer screen.
 */
public class DisclaimerActivity extends AQuoteActivity {

	public DisclaimerActivity() {
		super(R.string.home_menu_disclaimer, -1);
	}
}
