/*
 * Singleton that parses analytics-call URLs passed from a web page and writes the function name
 * and arguments to the debug log.
 */
package com.talvifen.doorapp.util;

import android.content.Context;

import com.talvifen.library.util.Log;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 友盟 H5 统计桥接（X5 WebView）。友盟统计 SDK 不在本工程中，这里只解析页面发来的
 * "umanalytics:{functionName, arguments}" 并记录日志，不上报。
 */
public class UMHBAnalyticsSDK {

    private static UMHBAnalyticsSDK mInstance;
    private Context mContext;

    private UMHBAnalyticsSDK(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized UMHBAnalyticsSDK getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UMHBAnalyticsSDK(context);
        }
        return mInstance;
    }

    public void execute(String url, WebView webView) throws Exception {
        if (url == null || !url.startsWith("umanalytics")) {
            return;
        }
        // The JSON starts after the first colon, so umanalytics:{"functionName":"onEvent"} yields
        // onEvent with null arguments. A missing functionName or bad JSON throws JSONException to
        // the caller.
        JSONObject json = new JSONObject(url.substring(url.indexOf(':') + 1));
        String functionName = json.getString("functionName");
        JSONArray arguments = json.optJSONArray("arguments");
        Log.d("UMHybrid", functionName + " " + arguments);
    }
}
