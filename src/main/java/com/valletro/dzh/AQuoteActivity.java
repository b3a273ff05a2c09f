package com.valletro.dzh;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valletro.android.view.IndicesBar;
import com.valletro.android.view.MainMenuBar;
import com.valletro.android.view.TitleBar;
import com.valletro.fcfl.R;

import java.util.List;

/**
 * The common base of the quote app's screens: the title bar, the indices bar, the screen's body
 * and the main menu bar, built in code. The bundle extra and its "page_id" are kept for the
 * screen.
 */
public abstract class AQuoteActivity extends BaseActivity {

	private final int titleId;
	private final int menuPageId;

	protected Bundle extras;
	protected int pageId;
	protected FrameLayout body;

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

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		TitleBar bar = new TitleBar(this, null);
		bar.setId(R.id.layout_title_bar);
		if (menuPageId != -1) {
			bar.setTag(String.valueOf(menuPageId));
		}
		root.addView(bar);

		IndicesBar indices = new IndicesBar(this, null);
		indices.setId(R.id.layout_indices_bar);
		root.addView(indices);

		body = new FrameLayout(this);
		root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		MainMenuBar menu = new MainMenuBar(this, null);
		menu.setId(R.id.layout_main_menu_bar);
		root.addView(menu);

		setContentView(root);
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
