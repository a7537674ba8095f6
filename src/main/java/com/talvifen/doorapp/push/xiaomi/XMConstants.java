/*
 * App id and key that PushUtils passes to MiPushClient.registerPush.
 */
package com.talvifen.doorapp.push.xiaomi;

public class XMConstants {

    public static final String XM_APP_ID = "XIAOMI_APP_ID_PLACEHOLDER";
    public static final String XM_APP_KEY = "XIAOMI_APP_KEY_PLACEHOLDER";
}
