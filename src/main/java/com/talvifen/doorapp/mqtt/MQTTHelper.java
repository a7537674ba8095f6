/*
 * Static helpers that start, message and stop PushService; starting needs a stored userId, from
 * which a device ID is built and saved first.
 */
package com.talvifen.doorapp.mqtt;

import android.content.Context;
import android.util.Log;

import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;

public class MQTTHelper {


    public static MQTTHelper mMqttHelper;

    /**
     * Lazily creates the shared instance, rechecking inside the class lock after the unlocked null
     * check.
     */
    public static MQTTHelper getInstance() {
        if (mMqttHelper == null) {
            synchronized (MQTTHelper.class) {
                if (mMqttHelper == null) {
                    mMqttHelper = new MQTTHelper();
                }
            }
        }
        return mMqttHelper;
    }

    public static void startWork(Context context) {
        String userId = SPManager.getInstance(context).get("userId", "");
        // Without a stored userId nothing is saved and the service is not started.
        if (StringUtil.isStringNullOrEmpty(userId)) {
            Log.i("MQTTHelper", "没有获取当前登录人的信息");
            return;
        }
        // Example: a stored userId of "42" saves deviceID "1:42" before the service starts.
        SPManager.getInstance(context).put("deviceID", 1 + ":" + userId);
        PushService.actionStart(context);
    }

    public static void sendMessage(Context context, String message) {
        PushService.actionSendMessage(context, message);
    }

    public static void stopWork(Context context) {
        PushService.actionStop(context);
    }
}
