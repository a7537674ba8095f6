/*
 * Handles Huawei push SDK callbacks. On token registration it saves the token and platform name in
 * preferences and, if a user is logged in, binds the device on the server through PushUtils.
 * Incoming payloads become local notifications only while the app is in the background, opened
 * notifications are cancelled, and plugin report events are logged. onPushMsg returns false on
 * every path.
 */
package com.talvifen.doorapp.push.huawei;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvifen.doorapp.push.xiaomi.PushUtils;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.homepage.HomepageActivity;
import com.talvifen.library.constant.SPConstants;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;
import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.huawei.android.pushagent.api.PushManager;

public class PushReceiverHuawei extends PushEventReceiver {

    private static final int SEND_MY_STATE = -1;

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        String belongId = extras.getString("belongId");
        String content = "获取token和belongId成功，token = " + token + "," + "belongId = " + belongId;
        // This turns notification messages on, mirroring PushUtils.stopPushService, which turns
        // them off.
        PushManager.enableReceiveNotifyMsg(context, true);

        // PushUtils reads channel_id and channel_style back to build the bind request, so both are
        // written before sendMyStateUrl runs.
        SPManager.getInstance(context).put("channel_id", token);
        SPManager.getInstance(context).put("channel_style", "huawei");

        Log.i("注册成功" + "onToken" + content);
        // The default is true, so no bind is sent until a login has stored false.
        if (!SPManager.getInstance(context).get("isLoginOffline", true)) {
            PushUtils.sendMyStateUrl(context, SPConstants.LOGIN_STATE);
        }
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            String content = "收到一条Push消息： " + new String(msg, "UTF-8");
            Log.i(getClass(), "华为推送:收到一条推送 " + new String(msg, "UTF-8"));
            // The default is true, so no notification appears unless the app has recorded that it
            // is in the background.
            if (SPManager.getInstance(context).get("isAPPForeground", true)) {
                return false;
            }
            // The payload must contain "@ebei@"; without it strs[1] throws and the catch drops the
            // message.
            String[] strs = new String(msg, "UTF-8").split("@ebei@");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Example: "Door open@ebei@Gate 2" gives title "Door open" and message "Gate 2"; any
            // text after a second separator is ignored.
            String title = strs[0];
            String message = strs[1];
            // Tapping opens the home page. With request code 0 and flags 0, later calls reuse a
            // matching PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, HomepageActivity.class), 0);
            // The id falls in 0..99, and a repeated id replaces an earlier notification instead of
            // adding a new one.
            int ranNotificationId = (int) (Math.random() * 100);
            notificationManager.notify(ranNotificationId, PublicUtil.getNotification(title, message, pendingIntent, ranNotificationId).build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            // 0 is the default when the extra is absent, so in that case nothing is cancelled.
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            String content = "收到通知附加消息： " + extras.getString("pushMsg");
            Log.i("onEvent" + content);

        } else if (PushReceiver.Event.PLUGINRSP.equals(event)) {
            final int TAG_OPERATE_RESULT = 2;
            final int LBS_OPERATE_RESULT = 1;
            int type = extras.getInt("reportType", -1);
            // Type 1 is labelled as an LBS result and type 2 as a TAG result; any other type gets
            // an empty label.
            String operation = (LBS_OPERATE_RESULT == type) ? "LBS report result :"
                    : ((TAG_OPERATE_RESULT == type) ? "TAG report result :" : "");
            Log.i("onEvent" + operation + extras.getBoolean("isReportSuccess",
                    false));
        }
        super.onEvent(context, event, extras);
    }

}
