package com.valletro.dzh;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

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

		setContentView(R.layout.login);
		setTitleBarResource(R.string.menu_login);

		TradeSession session = ((MWinner) getApplication()).getTradeSession();
		loginIdEdit = (EditText) findViewById(R.id.edit_text_user_id);
		if (session != null && session.getUserId() != null) {
			loginIdEdit.setText(session.getUserId());
		}
		loginKeyEdit = (EditText) findViewById(R.id.edit_text_password);
		findViewById(R.id.button_login).setOnClickListener(this);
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
