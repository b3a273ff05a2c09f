package com.valletro.dzh;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valletro.android.view.TitleBar;
import com.valletro.fcfl.R;

import app.util.AppUtils;
import app.util.model.TradeSession;

import java.util.List;

/**
 * The quote service's login: the login id and the key (the password's MD5) go into the trade
 * session, then {@link BaseActivity#login()} requests the session ("13").
 */
public class LoginActivity extends BaseActivity {

	private EditText loginIdEdit;
	private EditText loginKeyEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TitleBar bar = new TitleBar(this, null);
		bar.setId(R.id.layout_title_bar);
		root.addView(bar);

		TradeSession session = ((MWinner) getApplication()).getTradeSession();
		loginIdEdit = new EditText(this);
		loginIdEdit.setId(R.id.edit_text_user_id);
		loginIdEdit.setHint(R.string.enterprise_login_id);
		loginIdEdit.setSingleLine(true);
		if (session != null && session.getUserId() != null) {
			loginIdEdit.setText(session.getUserId());
		}
		root.addView(loginIdEdit);

		loginKeyEdit = new EditText(this);
		loginKeyEdit.setId(R.id.edit_text_password);
		loginKeyEdit.setHint(R.string.enterprise_login_password);
		loginKeyEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		root.addView(loginKeyEdit);

		Button loginButton = new Button(this);
		loginButton.setId(R.id.button_login);
		loginButton.setText(R.string.menu_login);
		loginButton.setOnClickListener(this);
		root.addView(loginButton);

		setContentView(root);
		setTitleBarResource(R.string.menu_login);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.button_login) {
			TradeSession session = ((MWinner) getApplication()).getTradeSession();
			if (session == null) {
				showDialogById(5);
				return;
			}
			session.setUserId(loginIdEdit.getText().toString().trim());
			session.setPasswordHash(AppUtils.md5Hex(loginKeyEdit.getText().toString()));
			// The session is the logon server's, as after the enterprise login's configuration:
			// the logout signs out there ("14").
			((MWinner) getApplication()).setConnectionState(0);
			login();
		} else {
			super.onClick(view);
		}
	}

	@Override
	public void onResponse(String requestType, List<?> result) {
		// login() ends in BaseActivity's own handling of "13"; no other request is sent here.
	}
}
