/*
 * Delegates entirely to EbeiApplication.exit(), so its effect is whatever that method does.
 */
package com.talvifen.doorapp.util;

import com.talvifen.doorapp.application.EbeiApplication;

/**
 * 界面相关工具
 */
public class ActivityUtils {

    /**
     * 关闭所有界面
     */
    public static void finishAllActivities() {
        EbeiApplication.exit();
    }
}
