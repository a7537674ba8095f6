/*
 * Sends form-encoded POST requests through one shared OkHttp client held by a lazily created
 * singleton. It adds the stored cookie header when one is set and passes the asynchronous result
 * to the given callback.
 */
package com.welvetec.http;

import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class HttpSender {
    private static final String TAG = HttpSender.class.getSimpleName();
    private String cookie;
    private OkHttpClient client;

    public static HttpSender getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 简单通用的
     *
     * @param url      请求链接
     * @param body     数据内容
     * @param callback 回调
     */


    @SuppressWarnings("all")
    public final void post(final String url, final JSONObject body, final Callback callback) {
        // Each JSON key becomes a form field holding the value's toString(), so nested objects go
        // out as JSON text; a null body gives an empty form.
        FormBody.Builder builder = new FormBody.Builder();
        if (body != null) {
            for (Iterator<String> iter = body.keys(); iter.hasNext(); ) {
                String key = iter.next();
                Object obj = body.opt(key);
                builder.add(key, obj.toString());
            }
        }

        FormBody requestBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        if (!TextUtils.isEmpty(cookie)) {
            requestBuilder.addHeader("Cookie", cookie);
        }
        Request request = requestBuilder.url(url).post(requestBody).build();
        OkHttpClient client = getClient();
        // enqueue runs the call on OkHttp's dispatcher threads, so the callback fires off the
        // caller's thread.
        client.newCall(request).enqueue(callback);
    }

    private HttpSender() {
    }

    /**
     * The holder class delays creating the instance until getInstance first runs, and class
     * initialization creates it once.
     */
    private static final class SingletonHolder {
        static HttpSender instance = new HttpSender();
    }

    /**
     * The client is built on first use and reused afterwards; if building throws, the error is
     * logged and null is returned.
     */
    private OkHttpClient getClient() {
        if (client == null) {
            try {
                // Default certificate and hostname verification
                OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                client = builder.build();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return client;
    }
}
