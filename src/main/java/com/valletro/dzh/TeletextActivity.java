package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The teletext quote screen (main menu 1 when teletext is enabled).
 */
public class TeletextActivity extends AQuoteActivity {

	public TeletextActivity() {
		super(R.string.home_menu_teletext, 1);
	}
}
