/*
 * Stand-in for the X5 Cordova engine (org.jeremyup.cordova.x5engine, not served by any registry): a
 * CordovaWebViewEngine over the served Tencent X5 WebView (com.tencent.smtt.sdk), so that Cordova loads pages in
 * X5WebView and the page's cordova.exec reaches the plugins through the "_cordovaNative" bridge.
 * Written from the app's use (CordovaBaseActivity) and Cordova 10's engine contract.
 */
package org.jeremyup.cordova.x5engine;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebSettings;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.json.JSONException;

public class X5WebViewEngine implements CordovaWebViewEngine {

    protected final X5WebView webView;
    protected CordovaPreferences preferences;
    protected CordovaBridge bridge;
    protected CordovaWebViewEngine.Client client;
    protected CordovaWebView parentWebView;
    protected CordovaInterface cordova;
    protected PluginManager pluginManager;
    protected CordovaResourceApi resourceApi;
    protected NativeToJsMessageQueue nativeToJsMessageQueue;

    public X5WebViewEngine(X5WebView webView) {
        this.webView = webView;
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, CordovaWebViewEngine.Client client,
                     CordovaResourceApi resourceApi, PluginManager pluginManager,
                     NativeToJsMessageQueue nativeToJsMessageQueue) {
        if (this.cordova != null) {
            throw new IllegalStateException();
        }
        this.parentWebView = parentWebView;
        this.preferences = parentWebView.getPreferences();
        this.cordova = cordova;
        this.client = client;
        this.resourceApi = resourceApi;
        this.pluginManager = pluginManager;
        this.nativeToJsMessageQueue = nativeToJsMessageQueue;
        webView.init(this, cordova);

        // Only these two settings are set in this stub. Cordova's engine also turns on DOM storage
        // and databases, allows file access, and applies the user agent from the preferences.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        nativeToJsMessageQueue.addBridgeMode(new NativeToJsMessageQueue.OnlineEventsBridgeMode(
                new NativeToJsMessageQueue.OnlineEventsBridgeMode.OnlineEventsBridgeModeDelegate() {
                    @Override
                    public void setNetworkAvailable(boolean value) {
                        webView.setNetworkAvailable(value);
                    }

                    @Override
                    public void runOnUiThread(Runnable r) {
                        X5WebViewEngine.this.cordova.getActivity().runOnUiThread(r);
                    }
                }));
        nativeToJsMessageQueue.addBridgeMode(new NativeToJsMessageQueue.EvalBridgeMode(this, cordova));
        bridge = new CordovaBridge(pluginManager, nativeToJsMessageQueue);
        webView.addJavascriptInterface(new X5ExposedJsApi(bridge), "_cordovaNative");
    }

    /** The object the page reaches as window._cordovaNative. */
    public static class X5ExposedJsApi implements ExposedJsApi {
        private final CordovaBridge bridge;

        X5ExposedJsApi(CordovaBridge bridge) {
            this.bridge = bridge;
        }

        @JavascriptInterface
        public String exec(int bridgeSecret, String service, String action, String callbackId, String arguments)
                throws JSONException, IllegalAccessException {
            return bridge.jsExec(bridgeSecret, service, action, callbackId, arguments);
        }

        @JavascriptInterface
        public void setNativeToJsBridgeMode(int bridgeSecret, int value) throws IllegalAccessException {
            bridge.jsSetNativeToJsBridgeMode(bridgeSecret, value);
        }

        @JavascriptInterface
        public String retrieveJsMessages(int bridgeSecret, boolean fromOnlineEvent) throws IllegalAccessException {
            return bridge.jsRetrieveJsMessages(bridgeSecret, fromOnlineEvent);
        }
    }

    @Override
    public CordovaWebView getCordovaWebView() {
        return parentWebView;
    }

    @Override
    public ICordovaCookieManager getCookieManager() {
        final CookieManager cookies = CookieManager.getInstance();
        return new ICordovaCookieManager() {
            public void setCookiesEnabled(boolean accept) {
                cookies.setAcceptCookie(accept);
            }

            public void setCookie(String url, String value) {
                cookies.setCookie(url, value);
            }

            public String getCookie(String url) {
                return cookies.getCookie(url);
            }

            public void clearCookies() {
                cookies.removeAllCookie();
            }

            public void flush() {
                cookies.flush();
            }
        };
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void loadUrl(String url, boolean clearNavigationStack) {
        webView.loadUrl(url);
    }

    @Override
    public String getUrl() {
        return webView.getUrl();
    }

    @Override
    public void stopLoading() {
        webView.stopLoading();
    }

    @Override
    public void clearCache() {
        webView.clearCache(true);
    }

    @Override
    public void clearHistory() {
        webView.clearHistory();
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void setPaused(boolean value) {
        if (value) {
            webView.onPause();
            webView.pauseTimers();
        } else {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    public void destroy() {
        webView.chromeClient.destroyLastDialog();
        webView.destroy();
    }

    @Override
    public void evaluateJavascript(String js, final ValueCallback<String> callback) {
        webView.evaluateJavascript(js, callback == null ? null : new com.tencent.smtt.sdk.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                callback.onReceiveValue(value);
            }
        });
    }
}
