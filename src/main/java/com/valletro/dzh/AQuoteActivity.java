package com.valletro.dzh;

import android.os.Bundle;

import com.valletro.fcfl.R;

import java.util.List;

/**
 * The common base of the quote app's screens: the title bar, the indices bar and the main menu
 * bar (layout quote). The bundle extra and its "page_id" are kept for the screen.
 */
public abstract class AQuoteActivity extends BaseActivity {

	private final int titleId;
	private final int menuPageId;

	protected Bundle extras;
	protected int pageId;

	/**
	 * @param titleId The string resource of the title.
	 * @param menuPageId The title bar's page id (the main menu's number of the screen), or -1.
	 */
	protected AQuoteActivity(int titleId, int menuPageId) {
		this.titleId = titleId;
		this.menuPageId = menuPageId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extras = getIntent().getBundleExtra("bundle");
		if (extras == null) {
			extras = new Bundle();
		}
		pageId = extras.getInt("page_id", -1);

		setContentView(R.layout.quote);
		if (menuPageId != -1) {
			findViewById(R.id.layout_title_bar).setTag(String.valueOf(menuPageId));
		}
		setTitleBarResource(getTitleId());
	}

	protected int getTitleId() {
		return titleId;
	}

	@Override
	public void onResponse(String requestType, List<?> result) {
		// The quote screens send no requests of their own.
	}
}
