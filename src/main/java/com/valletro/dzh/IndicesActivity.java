package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The indices screen (main menu 3).
 */
public class IndicesActivity extends AQuoteActivity {

	public IndicesActivity() {
		super(R.string.home_menu_indices, 3);
	}
}
