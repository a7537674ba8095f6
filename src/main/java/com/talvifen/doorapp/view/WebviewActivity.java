/*
 * A screen that loads the extra "url" in a Tencent X5 WebView, with JavaScript and DOM storage
 * turned on and the extra "titleName" as its title. Back steps through the page history before it
 * leaves the screen, and the web view is destroyed when the screen goes away.
 */
package com.talvifen.doorapp.view;

import android.content.Intent;
import android.os.Bundle;

import com.talvifen.doorapp.R;
import com.talvifen.library.ui.CommonTitleBar;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Plain web page screen (bank payment details opened by the plugin's outUrlView): extras "url" and "titleName".
 */
public class WebviewActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_webview);
        Intent intent = getIntent();
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.view_title);
        // A missing extra leaves the title as null.
        titleBar.setTitle(intent.getStringExtra("titleName"));
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Pages open inside this view, not in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous page first and only closes the screen once there is no history
        // left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before super.onDestroy, so it is gone before the activity
        // finishes being torn down.
        mWebView.destroy();
        super.onDestroy();
    }
}
