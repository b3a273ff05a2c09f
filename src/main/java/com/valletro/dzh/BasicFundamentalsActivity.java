/*
 * Quote screen titled basic fundamentals; -1 leaves the title bar's page tag unset.
 */
package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The basic fundamentals screen.
 */
public class BasicFundamentalsActivity extends AQuoteActivity {

	public BasicFundamentalsActivity() {
		super(R.string.home_menu_basic_fundamentals, -1);
	}
}
