/*
 * Helpers for Apache HttpClient requests: one copies the stored token preference, or an empty
 * string when unset, into a "token" header; the other treats status 401 as an invalid token.
 */
package com.talvifen.doorapp.http;

import android.os.Handler;
import android.os.Looper;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.library.util.SPManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Apache http 请求的 token 处理
 */
public class ClientTokenUtil {

	public static void AddTokenToHeader(HttpRequestBase request) {
		request.addHeader("token", SPManager.getInstance(EbeiApplication.getContext()).get("token", ""));
	}

	/**
	 * 401 时在主线程弹出 token 失效提示并返回 false
	 */
	public static boolean checkTokenIsValid(HttpResponse response) {
		if (response != null && response.getStatusLine().getStatusCode() == 401) {
			// The alert is posted to the main looper so this check can run on a request thread;
			// false is returned at once without waiting for the alert.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					HttpService.getInstance().showTokenInvalidAlert();
				}
			});
			return false;
		}
		return true;
	}
}
