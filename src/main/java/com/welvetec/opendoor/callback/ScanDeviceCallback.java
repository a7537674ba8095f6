/*
 * Receives each scanned device's MAC and signal strength, then a notice when the scan ends.
 */
package com.welvetec.opendoor.callback;

public interface ScanDeviceCallback {
    void onScanResult(String mac, int rssi);
    void onScanFinish();
}
