/*
 * Thin wrapper over android.util.Log where every call is dropped while the public, mutable DEBUG
 * flag is false; calls without a tag use the fixed TAG, and tagged calls resolve their tag through
 * tag().
 */
package com.talvifen.library.util;

/**
 * 日志，默认 TAG 为 CommonUtil.EBEI_TECH，DEBUG 为 false 时不输出
 */
public class Log {

    public static boolean DEBUG = true;
    private static final String TAG = "talvifen";

    /**
     * A Class tag becomes its simple name, null falls back to TAG, and anything else becomes its
     * String.valueOf form.
     */
    private static String tag(Object tag) {
        if (tag instanceof Class) {
            return ((Class<?>) tag).getSimpleName();
        }
        return tag == null ? TAG : String.valueOf(tag);
    }

    public static void v(String msg) {
        if (DEBUG) android.util.Log.v(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(Object tag, String msg) {
        if (DEBUG) android.util.Log.d(tag(tag), String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(Object tag, String msg) {
        if (DEBUG) android.util.Log.i(tag(tag), String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(Object tag, String msg) {
        if (DEBUG) android.util.Log.e(tag(tag), String.valueOf(msg));
    }
}
