/*
 * Stand-in for the Lope smart-lock SDK's lock found by a scan (com.lope.smartlife, not served
 * anywhere): not the vendor's code. A lock is a door in Bluetooth range offering the lock service;
 * its mac is the Bluetooth address and its firmware edition the character after "QD" in its name.
 */
package com.lope.smartlife.frame.model;

public class Lock {

    private final String mac;
    private final String fwVersion;

    public Lock(String mac, String fwVersion) {
        this.mac = mac;
        this.fwVersion = fwVersion;
    }

    public String getMac() {
        return mac;
    }

    public String getFwVersion() {
        return fwVersion;
    }
}
