/*
 * Test helper that opens CordovaBaseActivity on the unpacked H5 home and drives the Cordova
 * JavaScript bridge from Java. The constructor grants permissions, unpacks the bundle, builds the
 * activity, reports the page as loaded, and then fetches the bridge object and its secret, which
 * every later exec and retrieveJsMessages call presents. call sends a request under a fresh
 * callback id, and answer polls the queued messages until that id shows up. exec joins the two and
 * fails the test when no answer arrives.
 */
package com.talvifen.doorapp.plugin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.talvifen.doorapp.util.H5Util;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;

import org.apache.cordova.ExposedJsApi;
import org.jeremyup.cordova.x5engine.X5WebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The offline H5 home in CordovaBaseActivity, reached the way the page's cordova.js reaches native code: the bridge
 * secret from prompt("gap_init:"), then window._cordovaNative.exec(...) and retrieveJsMessages(...).
 */
class H5Page {

    final CordovaBaseActivity activity;
    final String url;
    private final ExposedJsApi bridge;
    /**
     * Integer parsed from the bridge's answer to the gap_init prompt and passed with each bridge
     * call.
     */
    private final int secret;
    /**
     * Every message decoded so far, keyed by callback id, so a reply read while waiting for a
     * different id is still found later.
     */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * Counter appended to the service name so each call gets its own id; the first EbeiPlugins
     * call is "EbeiPlugins1".
     */
    private int callbacks;

    H5Page() {
        Context app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the activity is built, so its setup finds them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        H5Util h5Util = new H5Util(app);
        // This unpacks the bundled package, so getH5Url(null) names an index.html that exists.
        h5Util.initH5Url();
        url = h5Util.getH5Url(null);
        activity = Robolectric.buildActivity(CordovaBaseActivity.class,
                new Intent(app, CordovaBaseActivity.class).putExtra("url", url)).setup().get();
        X5WebView webView = activity.getWebView();
        // The page loads, as the web view reports it; otherwise Cordova's load timeout shows its error in a later test.
        webView.getWebViewClient().onPageStarted(webView, url, null);
        webView.getWebViewClient().onPageFinished(webView, url);
        // This is the object registered under the name cordova.js calls, cast so exec can be
        // invoked directly.
        bridge = (ExposedJsApi) shadowOf((WebView) webView.getView()).getJavascriptInterface("_cordovaNative");
        final String[] answer = new String[1];
        // The chrome client answers a "gap_init:" prompt by confirming the secret as text, and the
        // anonymous result keeps that value.
        webView.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", new JsPromptResult() {
            public void confirm(String value) {
                answer[0] = value;
            }

            public void confirm() {
            }

            public void cancel() {
            }
        });
        // If no value was ever confirmed, answer[0] is null, parseInt throws, and construction
        // fails.
        secret = Integer.parseInt(answer[0]);
    }

    /** cordova.exec(..., "EbeiPlugins", action, args); returns the callback id. */
    String call(String action, String jsonArgs) throws Exception {
        return call("EbeiPlugins", action, jsonArgs);
    }

    String call(String service, String action, String jsonArgs) throws Exception {
        // For example, the third call through this object with service "EbeiPlugins" gets the id
        // "EbeiPlugins3".
        String callbackId = service + (++callbacks);
        // No result comes back here; plugin replies are queued and read by answer through
        // retrieveJsMessages.
        bridge.exec(secret, service, action, callbackId, jsonArgs);
        return callbackId;
    }

    /** The message cordova.js gets for the call ("S01 id payload" on success, "F09 id payload" on error). */
    String answer(String callbackId) throws Exception {
        // Ten-second deadline; once it passes, the lookup returns null for an id never seen, and
        // exec turns that into a failed assertion.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Running the main looper lets plugin work posted there finish and queue its reply
            // before the messages are read.
            shadowOf(Looper.getMainLooper()).idle();
            String messages = bridge.retrieveJsMessages(secret, false);
            // Encoded as "<length> <message>" one after another.
            for (int at = 0; messages != null && at < messages.length(); ) {
                // Worked example: "16 S01 EbeiPlugins1" gives space=2 and length=16, so the
                // message is "S01 EbeiPlugins1", its key is "EbeiPlugins1", and at moves to 19,
                // the end.
                int space = messages.indexOf(' ', at);
                int length = Integer.parseInt(messages.substring(at, space));
                String message = messages.substring(space + 1, space + 1 + length);
                answers.put(message.split(" ")[1], message);
                at = space + 1 + length;
            }
            if (answers.containsKey(callbackId) || System.currentTimeMillis() > end) {
                return answers.get(callbackId);
            }
            // Short pause between polls so work on other threads can complete.
            Thread.sleep(20);
        }
    }

    String exec(String action, String jsonArgs) throws Exception {
        String answer = answer(call(action, jsonArgs));
        assertNotNull(action + " answered", answer);
        return answer;
    }
}
