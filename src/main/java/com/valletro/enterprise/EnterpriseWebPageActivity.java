package com.valletro.enterprise;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.util.AppUtils;

/**
 * A web page of the menus (an enterprise menu entry or a news item): the bundle's "title" over
 * the page at its "url". As the other trade screens, without a login it goes to the switch screen.
 */
public class EnterpriseWebPageActivity extends EnterpriseBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (((MWinner) getApplication()).getSession() == null) {
            AppUtils.startSwitchDialog(this, 101, false);
            return;
        }
        Bundle extras = getIntent().getBundleExtra("bundle");
        String title = extras != null ? extras.getString("title") : null;
        String url = extras != null ? extras.getString("url") : null;
        if (url == null) {
            finish();
            return;
        }
        setContentView(R.layout.enterprise_web_page);
        setTitleBarString(title != null ? title : "");
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
