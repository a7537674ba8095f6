/*
 * Process-wide static settings: connect and read timeouts in milliseconds (30000 by default), a
 * firmware-upgrade switch, and the BLE pass type. getPassType checks BLE advertiser support once,
 * caches the answer in bluetoothSupported and maps it to the advertiser or connect pass type.
 */
package com.welvetec.opendoor;

import com.welvetec.opendoor.blue.advertiser.BleAdvertiser;
import com.welvetec.opendoor.v4.OpenDoorCallback;

public final class OpenDoorConfig {

	/**
	 * 默认超时时间
	 */
	private static int connectTimeout = 30 * 1000;

	/**
	 * 默认超时时间
	 */
	private static int readTimeout = 30 * 1000;

	private static boolean firmwareChecked;

	/**
	 * 是否允许固件升级
	 */
	private static boolean firmwareUpgradeEnabled = true;

	private static Boolean bluetoothSupported;

	public static int getConnectTimeout() {
		return connectTimeout;
	}

	public static void setConnectTimeout(int connectTimeout) {
		OpenDoorConfig.connectTimeout = connectTimeout;
	}

	public static int getReadTimeout() {
		return readTimeout;
	}

	public static void setReadTimeout(int readTimeout) {
		OpenDoorConfig.readTimeout = readTimeout;
	}

	public static boolean isFirmwareUpgradeEnabled() {
		return firmwareUpgradeEnabled;
	}

	public static void setFirmwareUpgradeEnabled(boolean enable) {
		OpenDoorConfig.firmwareUpgradeEnabled = enable;
	}

    public static String getPassType() {
        // Null means support has not been checked yet; every later call reuses the cached answer
        // without asking BleAdvertiser again.
        if (bluetoothSupported == null) {
            new BleAdvertiser();
            bluetoothSupported = BleAdvertiser.isBleSupported() ? true : false;
        }

        return  bluetoothSupported ? OpenDoorCallback.PASS_TYPE_BLE_ADVERTISER : OpenDoorCallback.PASS_TYPE_BLE_CONNECT;
    }
}
