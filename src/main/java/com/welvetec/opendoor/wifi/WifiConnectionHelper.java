package com.welvetec.opendoor.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi as the door opening uses it: switch on, scan, join the door's access point
 * (through WifiConnector) and leave it again.
 */
final class WifiConnectionHelper {
    private final Context context;
    private WifiManager wifiManager;
    private String joinedSsid;

    WifiConnectionHelper(Context context) {
        this.context = context;
    }

    void init() {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    boolean enableWifi() {
        return wifiManager.setWifiEnabled(true);
    }

    void startScan() {
        wifiManager.startScan();
    }

    List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    boolean connect(String ssid, String password, int authType) {
        boolean connected = new WifiConnector(wifiManager).connect(ssid, password, authType);
        if (connected) {
            joinedSsid = ssid;
        }
        return connected;
    }

    /** The SSID of the joined network, as WifiInfo gives it (possibly in quotes). */
    String getCurrentSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getSSID();
    }

    /** Leaves the door's access point so the phone returns to its own network. */
    void close() {
        if (joinedSsid != null) {
            String current = getCurrentSsid();
            if (current != null && current.contains(joinedSsid)) {
                wifiManager.disconnect();
            }
            joinedSsid = null;
        }
    }
}
