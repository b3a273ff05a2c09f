package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The news screen (main menu 4).
 */
public class NewsActivity extends AQuoteActivity {

	public NewsActivity() {
		super(R.string.home_menu_news, 4);
	}
}
