/*
 * Stand-in for the Huawei push agent SDK (com.huawei.android.pushagent), not the real SDK: the broadcast actions and
 * extras its receivers read, and the events a push receiver is told about.
 */
package com.huawei.android.pushagent;

public class PushReceiver {

    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_PUSH_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_EVENT = "com.huawei.intent.action.PUSH";
    public static final String KEY_TOKEN = "device_token";
    public static final String KEY_MSG_DATA = "msg_data";
    public static final String KEY_EVENT = "event_type";

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
    }
}
