/*
 * Picks the push service for the device and reports this device's push binding to the server.
 * Huawei devices use the Huawei SDK. Elsewhere MiPush registers when either the stored channel id
 * or MiPush's own id is empty; otherwise MiPush resumes and the bind request goes out directly.
 * sendMyStateUrl builds a JSON message from the channel values the receivers saved and posts it to
 * the bind or unbind endpoint.
 */
package com.talvifen.doorapp.push.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.library.constant.SPConstants;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.huawei.android.pushagent.api.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushUtils {

    /**
     * Both start and stop check this flag with the manufacturer, so they always choose the same
     * service.
     */
    private static boolean IS_PUSH_SUPPORT_HUAWEI = true;

    public static void startPushService(Activity activity) {

        if (IS_PUSH_SUPPORT_HUAWEI && "huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            Log.i("---启动华为推送---");
            PushManager.requestToken(activity);
        } else if (StringUtil.isStringNullOrEmpty(SPManager.getInstance(activity).get("channel_id", "")) || StringUtil.isStringNullOrEmpty(MiPushClient.getRegId(activity))) {
            Log.i("---启动小米推送---");
            MiPushClient.registerPush(activity, XMConstants.XM_APP_ID, XMConstants.XM_APP_KEY);
        } else {
            Log.i("---恢复小米推送---");
            MiPushClient.resumePush(activity, null);
            // No register call is made on this path, so the bind request is sent here.
            sendMyStateUrl(activity, SPConstants.LOGIN_STATE);
        }
    }

    public static void stopPushService(Activity activity) {

        if (IS_PUSH_SUPPORT_HUAWEI && "huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            Log.i("---停止华为推送---");
            // This only disables notification messages; the token stays stored and no unbind
            // request is sent.
            PushManager.enableReceiveNotifyMsg(activity, false);
        } else {
            Log.i("---暂停小米推送---");
            MiPushClient.pausePush(activity, null);
        }
    }

    private static Map<String, String> sendMyStateUrlParams(String bind){
        EbeiApplication.getUserAccount();
        // These are empty strings until a receiver has registered, and they are sent as they are.
        String deviceid = SPManager.getInstance(EbeiApplication.getContext()).get("channel_id", "");
        String platform = SPManager.getInstance(EbeiApplication.getContext()).get("channel_style", "");

        Map<String, String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("platform", platform);
            jsonObject.put("deviceid", deviceid);
            jsonObject.put("dev", "0");
            jsonObject.put("time", TimeUtil.getCurrentTime());
            jsonObject.put("userid", SPManager.getInstance(EbeiApplication.getContext()).get("userId", ""));
            jsonObject.put("role", "1");
            // Any state other than LOGIN_STATE, including null, produces bind "0".
            if (SPConstants.LOGIN_STATE.equals(bind)) {
                jsonObject.put("bind", "1");
            } else {
                jsonObject.put("bind", "0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole JSON object goes as one string under "message"; if a put throws, the fields
        // added before it are still sent.
        params.put("message", jsonObject.toString());

        return params;
    }

    public static void sendMyStateUrl(Context context, String state) {

        Map<String, String> params = sendMyStateUrlParams(state);
        HttpService httpService = HttpService.getInstance();
        HttpCommonServiceRx serviceRetrofit = httpService.getRxGsonRetrofit().create(HttpCommonServiceRx.class);
        // The same state picks the endpoint: LOGIN_STATE calls doBindPush, anything else
        // doUnBindPush. Params and headers both come from the one map.
        httpService.executeHttp(context, SPConstants.LOGIN_STATE.equals(state) ? serviceRetrofit.doBindPush(HttpService.generateParams(params), HttpService.generateHeaders(params))
                        : serviceRetrofit.doUnBindPush(HttpService.generateParams(params), HttpService.generateHeaders(params)),
                new HttpListener<String>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(String result) {
                        Log.i("pushservice", "sendMyStateUrl : result = " + result);
                    }

                    @Override
                    public void onError(EbeiErrorCode ebeiErrorCode) {
                    }
                }, String.class);
        // This line runs right after the request is handed off, before any response arrives.
        Log.i("pushservice", "state = " + state);
    }

}
