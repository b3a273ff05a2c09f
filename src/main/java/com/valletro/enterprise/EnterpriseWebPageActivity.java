package com.valletro.enterprise;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valletro.dzh.MWinner;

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
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setTitledContentView(title != null ? title : "").addView(webView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.loadUrl(url);
    }
}
