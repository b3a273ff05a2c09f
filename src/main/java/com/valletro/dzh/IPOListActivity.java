package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The IPO list; the bundle's page_id (35, 36, 37) names the list.
 */
public class IPOListActivity extends AQuoteActivity {

	public IPOListActivity() {
		super(R.string.ipo_list, -1);
	}
}
