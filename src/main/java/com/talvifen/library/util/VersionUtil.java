/*
 * Reads this app's own version name and code from PackageManager, returning "" or 0 if the lookup
 * throws.
 */
package com.talvifen.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 应用版本
 */
public class VersionUtil {

    private static PackageInfo getPackageInfo(Context context) throws Exception {
        // Flags 0 asks only for the basic package info, which carries both version fields.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getVersionName(Context context) {
        try {
            String name = getPackageInfo(context).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
