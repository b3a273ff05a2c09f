package com.valletro.dzh;

import com.valletro.fcfl.R;

/**
 * A news story; the bundle names it (news_id, source_id, category_id, page_no, company_news, position, headline_list).
 */
public class NewsContentActivity extends AQuoteActivity {

	public NewsContentActivity() {
		super(R.string.home_menu_news, -1);
	}
}
