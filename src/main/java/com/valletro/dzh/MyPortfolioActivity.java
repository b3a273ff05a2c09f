package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The quote app's own portfolio screen.
 */
public class MyPortfolioActivity extends AQuoteActivity {

	public MyPortfolioActivity() {
		super(R.string.home_menu_my_portfolio, -1);
	}
}
