/*
 * Looks up and updates the user's doors, which are stored through UserDoorDeviceInfoManager and
 * DatabaseManager. Each lookup loads every door of the user and compares them in memory, returning
 * the first match or null. queryDevice and getDeviceVersion only delegate.
 */
package com.welvetec.opendoor.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvetec.sqldatabase.DatabaseManager;
import com.welvetec.sqldatabase.UserDoorDeviceInfo;
import com.welvetec.sqldatabase.UserDoorDeviceInfoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's doors (table userbluetoothdeviceinfo) as the SDK looks them up.
 */
public final class DeviceInfoDao {

    private static final class InstanceHolder {
        static final DeviceInfoDao instance = new DeviceInfoDao();
    }

    public static DeviceInfoDao getInstance() {
        return InstanceHolder.instance;
    }

    /** Replaces the user's doors with the server's list. */
    public void insertDoorList(String outerAppUserId, List<UserDoorDeviceInfo> doors) {
        // Old rows are removed first, so a null list leaves the user with no doors rather than the
        // previous ones.
        UserDoorDeviceInfoManager.removeDevicesByAppUserId(outerAppUserId);
        if (doors != null) {
            UserDoorDeviceInfoManager.insertDevices(doors);
        }
    }

    public UserDoorDeviceInfo findDevice(String outerAppUserId, String mac) {
        for (UserDoorDeviceInfo device : UserDoorDeviceInfoManager.getDevicesByAppUserId(outerAppUserId)) {
            // Matching is exact and case-sensitive, and a null mac matches nothing.
            if (mac != null && mac.equals(device.devicemac)) {
                return device;
            }
        }
        return null;
    }

    public UserDoorDeviceInfo queryDevice(String outerAppUserId, String mac) {
        return findDevice(outerAppUserId, mac);
    }

    /** The door's Wi-Fi SSID is "QD_" and its MAC, as the locks name themselves. */
    public UserDoorDeviceInfo findByUserAndSsid(String outerAppUserId, String ssid) {
        for (UserDoorDeviceInfo device : UserDoorDeviceInfoManager.getDevicesByAppUserId(outerAppUserId)) {
            // The whole text must match: "QD_AABBCCDDEEFF" finds the door whose devicemac is
            // "AABBCCDDEEFF", while the same SSID wrapped in quotes finds none.
            if (ssid != null && ssid.equals("QD_" + device.devicemac)) {
                return device;
            }
        }
        return null;
    }

    public String getVersion(String outerAppUserId, String mac) {
        UserDoorDeviceInfo device = findDevice(outerAppUserId, mac);
        return device == null ? null : device.version;
    }

    public String getDeviceVersion(String outerAppUserId, String mac) {
        return getVersion(outerAppUserId, mac);
    }

    /** Stores the firmware version a lock reported on every row of that door. */
    public void updateSoftwareVersion(String mac, String softwareVersion) {
        List<ContentValues> rows = new ArrayList<>();
        // Rows are picked by the mac column alone, across all users, so every user's copy of the
        // door gets the new version.
        Cursor cursor = DatabaseManager.getInstance().queryCursor("userbluetoothdeviceinfo", "mac=?", new String[]{mac});
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                values.put("version", softwareVersion);
                rows.add(values);
            }
        } finally {
            cursor.close();
        }
        // Ids are gathered first and written after the cursor is closed; when no rows match, an
        // empty list is passed.
        DatabaseManager.getInstance().updateAll("userbluetoothdeviceinfo", rows);
    }
}
