package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * The constituents of a group; the bundle's page_id names it: 8 index, 9 industry, 10 ETFs.
 */
public class ConstituentsActivity extends AQuoteActivity {

	public ConstituentsActivity() {
		super(R.string.home_menu_index_constituents, -1);
	}

	@Override
	protected int getTitleId() {
		switch (pageId) {
		case 9:
			return R.string.home_menu_industry_constituents;
		case 10:
			return R.string.home_menu_etfs;
		default:
			return super.getTitleId();
		}
	}
}
