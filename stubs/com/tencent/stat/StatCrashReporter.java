/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat), not the real SDK: keeps the crash-report switches,
 * reports nothing.
 */
package com.tencent.stat;

import android.content.Context;

public class StatCrashReporter {

    private static StatCrashReporter instance;
    private boolean instantReporting;
    private boolean javaCrashHandler;
    private boolean jniNativeCrash;

    public static synchronized StatCrashReporter getStatCrashReporter(Context context) {
        if (instance == null) {
            instance = new StatCrashReporter();
        }
        return instance;
    }

    public void setEnableInstantReporting(boolean enable) {
        instantReporting = enable;
    }

    public void setJavaCrashHandlerStatus(boolean enable) {
        javaCrashHandler = enable;
    }

    public void setJniNativeCrashStatus(boolean enable) {
        jniNativeCrash = enable;
    }
}
