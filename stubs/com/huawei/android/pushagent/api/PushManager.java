/*
 * Stand-in for the Huawei push agent SDK (com.huawei.android.pushagent), not the real SDK: requesting a token gives
 * this install a device token (kept in its own preferences) and hands it to the app's PushEventReceiver with the
 * agent's registration broadcast; the notify-message switch is kept as a flag. Nothing leaves the device.
 */
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.android.pushagent.PushReceiver;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("huawei_push_standin", Context.MODE_PRIVATE);
    }

    public static void requestToken(Context context) {
        String token = prefs(context).getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("token", token).apply();
        }
        context.sendBroadcast(new Intent(PushReceiver.ACTION_TOKEN)
                .setPackage(context.getPackageName())
                .putExtra(PushReceiver.KEY_TOKEN, token.getBytes(StandardCharsets.UTF_8))
                .putExtra("belongId", "1"));
    }

    public static void enableReceiveNotifyMsg(Context context, boolean enable) {
        prefs(context).edit().putBoolean("receiveNotifyMsg", enable).apply();
    }
}
