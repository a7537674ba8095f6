package com.welvetec.opendoor.blue.scan;

/**
 * A door seen by a scan: ssid is the door's MAC read from its advertised name.
 */
public class ScanResult {
    public String ssid;
    public int rssi;

    public ScanResult(String ssid, int rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        // Equal by ssid alone, so the same door with another rssi counts as equal; a null ssid
        // equals nothing, not even itself.
        return o instanceof ScanResult && ssid != null && ssid.equals(((ScanResult) o).ssid);
    }

    @Override
    public int hashCode() {
        return ssid == null ? 0 : ssid.hashCode();
    }

    @Override
    public String toString() {
        return "ScanResult{ssid=" + ssid + ", rssi=" + rssi + '}';
    }
}
