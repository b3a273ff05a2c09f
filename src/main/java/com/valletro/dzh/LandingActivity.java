package com.valletro.dzh;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valletro.fcfl.R;

/**
 * Shows the web page whose URL is the bundle's "message" (the help page of the login screen).
 */
public class LandingActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing);
		webView = (WebView) findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient());

		Bundle bundle = getIntent().getBundleExtra("bundle");
		String url = bundle == null ? null : bundle.getString("message");
		if (url != null && !url.equals("")) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
