/*
 * Describes one Bluetooth door device by its MAC, the minimum signal strength at which it counts
 * as recognized, a physical address and an edition. The threshold starts at -90 unless set, and
 * identity rests on the MAC alone.
 */
package com.welvetec.opendoor.v4;

import com.welvetec.opendoor.bean.Contants;

/**
 * <p>设备信息实体类。</p>
 */
public class DeviceInfo {

    /**
     * 蓝牙信号最小默认值
     */
    public static final int BLUETOOTH_DEFAULT_MIN_VALUE = -90;
    /**
     * 设备蓝牙Mac地址
     */
    private String mac;
    /**
     * 蓝牙信号最小可识别值
     */
    private int minRssi = BLUETOOTH_DEFAULT_MIN_VALUE;
    /**
     * 设备物理地址
     */
    private String address;
    /**
     * 设备版本信息
     */
    private Contants.DeviceEdition deviceEdition;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getMinRssi() {
        return minRssi;
    }

    /**
     * No range check is made, so any int, including a positive one, is stored as given.
     */
    public void setMinRssi(int minRssi) {
        this.minRssi = minRssi;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Contants.DeviceEdition getDeviceEdition() {
        return deviceEdition;
    }

    public void setDeviceEdition(Contants.DeviceEdition deviceEdition) {
        this.deviceEdition = deviceEdition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfo that = (DeviceInfo) o;

        // Only the MAC is compared: entries for the same MAC with thresholds -90 and -70 are
        // equal, and two entries with null MACs are equal too.
        return mac != null ? mac.equals(that.mac) : that.mac == null;
    }

    @Override
    public int hashCode() {
        return mac != null ? mac.hashCode() : 0;
    }

    @Override
    public String toString() {
        // A null edition prints as null; otherwise its enum name is used.
        return "DeviceInfo{" +
            "mac='" + mac + '\'' +
            ", minRssi=" + minRssi +
            ", address='" + address + '\'' +
            ", deviceEdition=" + (deviceEdition == null ? null : deviceEdition.name()) +
            '}';
    }
}
