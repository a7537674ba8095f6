/*
 * Stand-in for the X5 Cordova engine's chrome client (org.jeremyup.cordova.x5engine, not served by any registry):
 * answers the page's prompt() bridge calls (gap_init, exec) through Cordova's bridge and shows alert/confirm/prompt
 * dialogs. Written from the app's use (CordovaBaseActivity subclasses it and calls the two-argument
 * openFileChooser as super before it shows its own chooser) and Cordova 10's engine contract.
 */
package org.jeremyup.cordova.x5engine;

import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import org.apache.cordova.CordovaDialogsHelper;

public class X5WebChromeClient extends WebChromeClient {

    protected final X5WebViewEngine parentEngine;
    private final CordovaDialogsHelper dialogsHelper;

    public X5WebChromeClient(X5WebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
        this.dialogsHelper = new CordovaDialogsHelper(parentEngine.webView.getContext());
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        dialogsHelper.showAlert(message, new CordovaDialogsHelper.Result() {
            @Override
            public void gotResult(boolean success, String value) {
                if (success) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        dialogsHelper.showConfirm(message, new CordovaDialogsHelper.Result() {
            @Override
            public void gotResult(boolean success, String value) {
                if (success) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String origin, String message, String defaultValue,
                              final JsPromptResult result) {
        // The bridge answers cordova.js's own prompts (gap_init:, gap:, gap_bridge_mode: ...).
        String handledRet = parentEngine.bridge.promptOnJsPrompt(origin, message, defaultValue);
        if (handledRet != null) {
            result.confirm(handledRet);
        } else {
            dialogsHelper.showPrompt(message, defaultValue, new CordovaDialogsHelper.Result() {
                @Override
                public void gotResult(boolean success, String value) {
                    if (success) {
                        result.confirm(value);
                    } else {
                        result.cancel();
                    }
                }
            });
        }
        return true;
    }

    /** Older WebViews' file chooser hook; the engine opens no chooser itself (the app's subclass does). */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
    }

    public void destroyLastDialog() {
        dialogsHelper.destroyLastDialog();
    }
}
