/*
 * Reads, counts, deletes and inserts a user's door device rows in the userbluetoothdeviceinfo
 * table. The methods are static and share one static lock, so callers do not need the instance
 * from getInstance. Reads go through queryDevices, which uses fillDeviceList to turn each cursor
 * row into a UserDoorDeviceInfo.
 */
package com.welvetec.sqldatabase;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class UserDoorDeviceInfoManager {
    /**
     * A static monitor guarding the query, count, delete and insert. When queryDevices and
     * fillDeviceList are reached from getDevicesByAppUserId, they run inside it.
     */
    private static final Object lock = new Object();

    private UserDoorDeviceInfoManager() {
    }

    private static final class DeviceInfoManagerHolder {
        public static final UserDoorDeviceInfoManager instance = new UserDoorDeviceInfoManager();
    }

    public static UserDoorDeviceInfoManager getInstance() {
        return DeviceInfoManagerHolder.instance;

    }

    /**
     * Returns every row for the user and never returns null. An empty list covers both the case of
     * no rows and a failed query.
     */
    public static ArrayList<UserDoorDeviceInfo> getDevicesByAppUserId(String app_user_id) {
        synchronized (lock) {
            return queryDevices("app_user_id=?", app_user_id);
        }
    }

    /**
     * Counts the user's rows; removeDevicesByAppUserId does the delete.
     */
    public static int countDevicesByAppUserId(String app_user_id) {
        synchronized (lock) {
            return DatabaseManager.SingletonHolder.instance.countRows("userbluetoothdeviceinfo", "app_user_id =? ", new String[]{app_user_id});
        }
    }

    /**
     * selectionArgs is a single value, wrapped into a one-element array to fill the single ? in
     * selection. Errors are printed, and the list built so far is returned.
     */
    private static ArrayList<UserDoorDeviceInfo> queryDevices(String selection, String selectionArgs){
        ArrayList<UserDoorDeviceInfo> deviceList = new ArrayList<UserDoorDeviceInfo>();
        DatabaseManager helper = DatabaseManager.SingletonHolder.instance;
        Cursor cursor = null;
        try {
            cursor = helper.queryCursor("userbluetoothdeviceinfo", selection, new String[]{selectionArgs});
            fillDeviceList(deviceList, cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return deviceList;
    }

    private static void fillDeviceList(ArrayList<UserDoorDeviceInfo> deviceList,Cursor cursor) {
        // A null or empty cursor leaves the list unchanged.
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        while (!cursor.isAfterLast()) {
            // A row that fails to map is skipped. moveToNext sits outside the try, so the loop
            // still advances past a failing row instead of retrying it forever.
            try {
                UserDoorDeviceInfo device = new UserDoorDeviceInfo();
                device.id = cursor.getString(cursor.getColumnIndex("id"));
                device.province = cursor.getString(cursor.getColumnIndex("province"));
                device.city = cursor.getString(cursor.getColumnIndex("city"));
                device.project = cursor.getString(cursor.getColumnIndex("project"));
                device.roomid = cursor.getString(cursor.getColumnIndex("roomid"));
                // Column names differ from field names here: mac fills devicemac, wifirssi fills
                // wifi_rssi and bluetoothrssi fills bluetooth_rssi. These match the keys
                // insertDevices writes.
                device.devicemac = cursor.getString(cursor.getColumnIndex("mac"));
                device.description = cursor.getString(cursor.getColumnIndex("description"));
                device.type = cursor.getString(cursor.getColumnIndex("type"));
                device.timer = cursor.getString(cursor.getColumnIndex("timer"));
                device.wifi_rssi = cursor.getString(cursor.getColumnIndex("wifirssi"));
                device.bluetooth_rssi = cursor.getString(cursor.getColumnIndex("bluetoothrssi"));
                device.version = cursor.getString(cursor.getColumnIndex("version"));
                device.app_user_id = cursor.getString(cursor.getColumnIndex("app_user_id"));
                deviceList.add(device);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
    }

    public static boolean removeDevicesByAppUserId(String app_user_id) {
        // A null user id returns false without taking the lock or touching the database.
        if (app_user_id != null) {
            synchronized (lock) {
                return DatabaseManager.SingletonHolder.instance.deleteWhere("userbluetoothdeviceinfo", "app_user_id =? ", new String[]{app_user_id});
            }
        }
        return false;
    }

    public static boolean insertDevices(List<UserDoorDeviceInfo> devices){
        // devices must not be null. The id field is not written, and the ContentValues are built
        // outside the lock, so only the insertAll call is serialized.
        List<ContentValues> list=new ArrayList<>();
        for (UserDoorDeviceInfo device : devices) {
            ContentValues v = new ContentValues();
            v.put("province", device.getProvince());
            v.put("city", device.getCity());
            v.put("project", device.getProject());
            v.put("roomid", device.getRoomID());
            v.put("mac", device.getDeviceMAC());
            v.put("description", device.getDescription());
            v.put("type", device.getType());
            v.put("timer", device.getTimer());
            v.put("wifirssi", device.getWifiRssi());
            v.put("bluetoothrssi", device.getBluetoothRssi());
            v.put("version", device.getVersion());
            v.put("app_user_id", device.getApp_user_id());
            list.add(v);
        }
        synchronized (lock)
        {
            return DatabaseManager.SingletonHolder.instance.insertAll("userbluetoothdeviceinfo", list);
        }
    }

}
