package com.talvifen.doorapp.view.opendoor.bean;

/**
 * A door found by the door SDK's scan: its name (the door's ssid) and signal strength.
 */
public class Device {

    private String ssid;
    private int rssi;

    /**
     * Values are stored as given. Without equals, two scans of one door are distinct objects.
     */
    public Device(String ssid, int rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }
}
