package com.talvifen.doorapp.view.opendoor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One door device the member may open, as the server lists it in data.devices (and the app
 * caches in SP "doorDevicesInfo"): its vendor, Bluetooth mac, opening key, id and address.
 */
public class DeviceInfo {

    private String deviceId;
    private String deviceVendor;
    private String mac;
    private String key;
    private String address;

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public String getMac() {
        return mac;
    }

    public String getKey() {
        return key;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Reads "deviceId", "deviceVendor", "mac", "key" and "address"; missing keys leave their
     * fields as they were, and a parse error is only printed.
     */
    public void initWithJson(String jsonString) {
        try {
            // A malformed string throws here, before any field is assigned, so the object keeps
            // its previous values.
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("deviceId")) {
                // Each key is guarded by has(), so calling this again on the same object
                // overwrites only the keys present. optString turns numbers and booleans into
                // their text.
                deviceId = jsonObject.optString("deviceId");
            }
            if (jsonObject.has("deviceVendor")) {
                deviceVendor = jsonObject.optString("deviceVendor");
            }
            if (jsonObject.has("mac")) {
                mac = jsonObject.optString("mac");
            }
            if (jsonObject.has("key")) {
                key = jsonObject.optString("key");
            }
            if (jsonObject.has("address")) {
                address = jsonObject.optString("address");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
