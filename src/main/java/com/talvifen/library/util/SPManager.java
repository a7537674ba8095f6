/*
 * Wraps one private preferences file in a lazily created process-wide instance, with typed get/put
 * overloads chosen by the static type of the default or value.
 */
package com.talvifen.library.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 管理，全应用一个实例
 */
public class SPManager {

    private static final String SP_NAME = "talvifen_sp";
    private static SPManager instance;
    private final SharedPreferences sp;

    private SPManager(Context context) {
        // The first caller's application context is kept, or its own context if that is null;
        // contexts passed on later calls are ignored.
        Context app = context.getApplicationContext();
        sp = (app != null ? app : context).getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SPManager getInstance(Context context) {
        if (instance == null) {
            instance = new SPManager(context);
        }
        return instance;
    }

    public String get(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public boolean get(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public int get(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public long get(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public void put(String key, String value) {
        // apply() updates memory at once and writes to disk in the background; reading a key with
        // a getter of a different type than it was stored with throws ClassCastException.
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }
}
