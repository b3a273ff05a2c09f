package com.valletro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

/**
 * The bar at the top of a screen: a back button, the title, the login or logout shortcut and a
 * refresh button; the home page's bar has question and letter buttons instead of the back button.
 * Its page id is the number in its tag ({@code android:tag} in a layout); page 0 is the home page.
 */
public class TitleBar extends LinearLayout {

	private final ImageButton backButton;
	private final TextView titleView;
	private final ImageButton refreshButton;
	private final Button loginButton;
	private final Button logoutButton;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		backButton = new ImageButton(context);
		backButton.setId(R.id.button_title_bar_back);
		backButton.setImageResource(android.R.drawable.ic_menu_revert);
		backButton.setVisibility(getPageId() == 0 ? GONE : VISIBLE);
		addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		titleView = new TextView(context);
		titleView.setId(R.id.text_view_title);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextSize(18f);
		titleView.setSingleLine(true);
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		button(context, R.id.button_question, R.string.home_menu_indices).setVisibility(getPageId() == 0 ? VISIBLE : GONE);
		button(context, R.id.button_letter, R.string.menu_comment_box).setVisibility(getPageId() == 0 ? VISIBLE : GONE);
		loginButton = button(context, R.id.button_login_shortcut, R.string.menu_login);
		logoutButton = button(context, R.id.button_logout_shortcut, R.string.menu_logout);

		refreshButton = new ImageButton(context);
		refreshButton.setId(R.id.button_refresh);
		refreshButton.setImageResource(android.R.drawable.ic_popup_sync);
		refreshButton.setVisibility(GONE);
		addView(refreshButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Hands the clicks of the bar's buttons to the listener (the screen).
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) != titleView) {
				getChildAt(i).setOnClickListener(listener);
			}
		}
	}

	/**
	 * Shows the session's shortcut when the screen shows.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		showSessionShortcut();
	}

	/**
	 * Shows it again when the window shows on a later return to the screen.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		showSessionShortcut();
	}

	/**
	 * Shows the login shortcut while the app has no session, the logout shortcut while it has one.
	 */
	private void showSessionShortcut() {
		boolean session = ((MWinner) getContext().getApplicationContext()).getSession() != null;
		loginButton.setVisibility(session ? GONE : VISIBLE);
		logoutButton.setVisibility(session ? VISIBLE : GONE);
	}

	private Button button(Context context, int id, int textId) {
		Button button = new Button(context);
		button.setId(id);
		button.setText(textId);
		button.setVisibility(GONE);
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return button;
	}

	public int getPageId() {
		Object tag = getTag();
		if (tag != null) {
			try {
				return Integer.parseInt(tag.toString().trim());
			} catch (NumberFormatException e) {
			}
		}
		return -1;
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	public View getButtonBack() {
		return backButton;
	}

	public boolean isBackButtonShown() {
		return backButton.getVisibility() == VISIBLE;
	}

	public void showButton(int id) {
		View button = findViewById(id);
		if (button != null) {
			button.setVisibility(VISIBLE);
		}
	}

	/**
	 * Sets the request that the refresh button repeats (its tag, read by the screen's onClick) and
	 * shows the button.
	 */
	public void setRefreshAction(String[] args) {
		refreshButton.setTag(args);
		refreshButton.setVisibility(VISIBLE);
	}

	/**
	 * Repeats the refresh action, if the bar has one.
	 */
	public void refresh() {
		if (refreshButton.getVisibility() == VISIBLE) {
			refreshButton.performClick();
		}
	}
}
