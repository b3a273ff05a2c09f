package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * Shows how the indices bar works; started for a result (request 1000).
 */
public class IndicesBarDemoActivity extends AQuoteActivity {

	public IndicesBarDemoActivity() {
		super(R.string.home_menu_indices, -1);
	}
}
