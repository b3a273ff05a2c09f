package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The Hong Kong quote screen (main menu 1).
 */
public class QuoteActivity extends AQuoteActivity {

	public QuoteActivity() {
		super(R.string.home_menu_hk_quote, 1);
	}
}
