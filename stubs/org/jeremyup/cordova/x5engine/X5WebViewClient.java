/*
 * Stand-in for the X5 Cordova engine's page client (org.jeremyup.cordova.x5engine, not served by any registry):
 * tells Cordova about navigation and page loads in an X5WebView and applies Cordova's request allow list.
 * Written from the app's use (CordovaBaseActivity subclasses it) and Cordova 10's engine contract.
 */
package org.jeremyup.cordova.x5engine;

import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class X5WebViewClient extends WebViewClient {

    protected final X5WebViewEngine parentEngine;
    boolean isCurrentlyLoading;

    public X5WebViewClient(X5WebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return parentEngine.client.onNavigationAttempt(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        isCurrentlyLoading = true;
        parentEngine.bridge.reset();
        parentEngine.client.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!isCurrentlyLoading && !url.startsWith("about:")) {
            return;
        }
        isCurrentlyLoading = false;
        parentEngine.client.onPageFinishedLoading(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (!isCurrentlyLoading) {
            return;
        }
        parentEngine.client.onReceivedError(errorCode, description, failingUrl);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Only the allow list is applied in this stub; Cordova's engine client then also passes
        // allowed URLs through the resource API for remapping.
        if (!parentEngine.pluginManager.shouldAllowRequest(url)) {
            // Blocked by Cordova's allow list: an empty answer.
            return new WebResourceResponse("text/plain", "UTF-8", null);
        }
        return null;
    }
}
