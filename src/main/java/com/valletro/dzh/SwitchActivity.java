package com.valletro.dzh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valletro.enterprise.EnterpriseLoginActivity;
import com.valletro.enterprise.EnterpriseTradeActivity;

/**
 * The launcher. Routes by the bundle's "main_menu" and "dialog_id" and finishes itself: 101 (menu
 * or dialog) and a start without a bundle open the enterprise login, 5 the trade menu, 1 to 4 the
 * quote screens of the main menu, 0, 100 and the rest the home menu. The bundle goes on to the
 * screen, which shows the dialog named by "dialog_id".
 */
public class SwitchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getBundleExtra("bundle");
		if (bundle == null) {
			bundle = new Bundle();
			bundle.putInt("main_menu", 101);
		}
		int mainMenu = bundle.getInt("main_menu", 101);
		if (bundle.getInt("dialog_id", -1) == 101) {
			mainMenu = 101;
			bundle.putInt("main_menu", 101);
			bundle.putInt("dialog_id", -1);
		}

		Class<?> target;
		switch (mainMenu) {
		case 101:
			target = EnterpriseLoginActivity.class;
			break;
		case 5:
			target = EnterpriseTradeActivity.class;
			break;
		case 1:
			target = ((MWinner) getApplication()).isTeletextEnabled() ? TeletextActivity.class : QuoteActivity.class;
			break;
		case 2:
			target = HKTopActivity.class;
			break;
		case 3:
			target = IndicesActivity.class;
			break;
		case 4:
			target = NewsActivity.class;
			break;
		default:
			target = HomeActivity.class;
			break;
		}

		Intent intent = new Intent(this, target);
		intent.putExtra("bundle", bundle);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
}
