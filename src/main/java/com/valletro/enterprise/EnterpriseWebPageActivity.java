package com.valletro.enterprise;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page of the menus (an enterprise menu entry or a news item): the bundle's "title" over
 * the page at its "url".
 */
public class EnterpriseWebPageActivity extends EnterpriseBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
