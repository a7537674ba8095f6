/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat), not the real SDK: tags the web view's user agent and
 * hands "tencentMtaHyb:{methodName, args}" URLs to StatHybridBridge.
 */
package com.tencent.stat.hybrid;

import android.app.Application;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tencent.stat.StatService;

import java.net.URLDecoder;

import org.json.JSONObject;

public class StatHybridHandler {

    private static final String PREFIX = "tencentMtaHyb:";

    public static void init(Application application) {
    }

    public static void initWebSettings(WebSettings settings) {
        String ua = settings.getUserAgentString();
        if (ua != null && !ua.contains(" TencentMTA/1")) {
            settings.setUserAgentString(ua + " TencentMTA/1");
        }
    }

    public static boolean handleWebViewUrl(WebView webView, String url) {
        if (webView == null || url == null || !url.toLowerCase().startsWith(PREFIX.toLowerCase())) {
            return false;
        }
        try {
            JSONObject call = new JSONObject(URLDecoder.decode(url, "UTF-8").substring(PREFIX.length()));
            StatHybridBridge.class.getMethod(call.getString("methodName"), JSONObject.class)
                    .invoke(new StatHybridBridge(), call.getJSONObject("args"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    static void record(String event) {
        StatService.report(event);
    }
}
