package com.welvetec.opendoor.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvetec.opendoor.AppContextHolder;

/**
 * The SDK's small settings (preferences "com.welvetec.opendoor.config"): the outer user id, the
 * last door, sync times, and under each outer user id the numeric id the server gave for it.
 */
public final class ConfigStore {
    private final SharedPreferences preferences;

    private ConfigStore() {
        // AppContextHolder.appContext must be set before the first getInstance, which is when this
        // runs.
        preferences = AppContextHolder.appContext.getSharedPreferences("com.welvetec.opendoor.config", Context.MODE_PRIVATE);
    }

    private static final class InstanceHolder {
        static final ConfigStore instance = new ConfigStore();
    }

    public static ConfigStore getInstance() {
        return InstanceHolder.instance;
    }

    public void putString(String key, String value) {
        // commit writes synchronously, so every put blocks the caller until stored; its result is
        // ignored.
        preferences.edit().putString(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public long getLong(String key) {
        // 0 when the key is absent, so 0 reads as no saved value.
        return preferences.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    /** Stores the server's numeric id under the outer user id. */
    public void saveAppUserId(String outerAppUserId, long appUserId) {
        // The key is the outer user id itself, in the same preferences as the other settings.
        putLong(outerAppUserId, appUserId);
    }

    public long getTransformedId(String outerAppUserId) {
        // Reads the same value as getUserId.
        return getLong(outerAppUserId);
    }

    public long getUserId(String outerAppUserId) {
        return getLong(outerAppUserId);
    }
}
