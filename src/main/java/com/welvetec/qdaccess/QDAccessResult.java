/*
 * Lists the outcomes the door operations can report, each pairing a numeric code with a
 * Chinese-language message for the user. The codes run from 0 to 38 without gaps in declaration
 * order, so each code equals its constant's ordinal.
 */
package com.welvetec.qdaccess;

/**
 * Result of a door-SDK operation: a code that goes to the server (pass logs, timing records) and
 * a tip shown to the user. Only OK is a success.
 */
public enum QDAccessResult {
    OK(0, "开门成功"),
    ERROR_BLEDEVICE_NULL(1, "没有可开的门禁设备"),
    ERROR_BLEDEVICE_NULL_WITH_ROOM(2, "该房间没有可开的门禁设备"),
    ERROR_SZ_APP_USER_ID_NULL(3, "用户信息无效"),
    ERROR_BLE_INIT_EXCEPTION(4, "蓝牙初始化失败"),
    ERROR_BLE_OPEN_DOOR_TIMEOUT(5, "蓝牙开门超时"),
    ERROR_BLE_SCAN_TIMEOUT(6, "蓝牙扫描超时"),
    ERROR_NO_BLUETOOTH_PREMISSION(7, "没有蓝牙权限或蓝牙未打开"),
    ERROR_NO_FIND_DEVICE(8, "附近没有门禁设备"),
    ERROR_NO_FIND_DEVICE_NOAUTHORIZE(9, "附近没有您有权限的门禁设备"),
    ERROR_OPEN_DOOR_FREQUENTLY(10, "开门过于频繁"),
    ERROR_OPEN_DOOR_BUSY(11, "门禁设备忙"),
    ERROR_BUILD_PACKET(12, "开门数据生成失败"),
    ERROR_NO_WIFI_PREMISSION(13, "没有WiFi权限或WiFi未打开"),
    ERROR_NO_LOCATION_PREMISSION(14, "没有定位权限"),
    ERROR_NOT_COMPITABLE_DEVICE(15, "不支持的门禁设备"),
    ERROR_CONNECT_WIFI_TIMEOUT(16, "连接门禁WiFi超时"),
    ERROR_CONNECT_WIFI_FAILURE(17, "连接门禁WiFi失败"),
    ERROR_INIT_WIFI_FAILUER(18, "WiFi初始化失败"),
    ERROR_WRITE_WIFI_DATA_EXCEPTION(19, "WiFi发送数据失败"),
    ERROR_READ_WIFI_DATA_EXCEPTION(20, "WiFi接收数据失败"),
    ERROR_FIND_BLE_SERVICE_TIMEOUT(21, "查找服务超时"),
    ERROR_TOO_FAR_DEVICE(22, "距离门禁设备太远"),
    ERROR_SEND_DATA_TIMEOUT(23, "发送数据超时"),
    ERROR_RECEIVE_DATA_TIMEOUT(24, "接收数据超时"),
    ERROR_CLOSE_DEVICE_TIMEOUT(25, "断开设备超时"),
    ERROR_WIFI_OPENDOOR_TIMEOUT(26, "WiFi开门超时"),
    ERROR_WIFI_OPENDOOR_FAILUER(27, "WiFi开门失败"),
    WRITE_CARD_BUILD_DATA_FIAL(28, "写卡数据生成失败"),
    WRITE_CARD_FAIL(29, "写卡失败"),
    WRITE_CARD_NO_TARGET_CARD(30, "未找到要写的卡"),
    WRITE_CARD_TIMEOUT(31, "写卡超时"),
    WRITE_CARD_UNSUPPORT(32, "设备不支持读写卡"),
    READ_CARD_BUILD_DATA_FIAL(33, "读卡数据生成失败"),
    READ_CARD_FAIL(34, "读卡失败"),
    READ_CARD_RESULT_TIMEOUT(35, "读卡超时"),
    DELETE_CARD_BUILD_DATA_FAIL(36, "删卡数据生成失败"),
    DELETE_CARD_RESULT_TIMEOUT(37, "删卡超时"),
    DELETE_CARD_FAIL(38, "删卡失败");

    /**
     * Fixed per constant; nothing here checks that codes are unique, so a new constant needs a
     * code of its own.
     */
    private final int errCode;
    private final String userTips;

    /**
     * Runs once per constant when the enum class loads.
     */
    QDAccessResult(int errCode, String userTips) {
        this.errCode = errCode;
        this.userTips = userTips;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getUserTips() {
        return userTips;
    }

    /**
     * Identity comparison is enough because each enum constant exists only once.
     */
    public boolean isSuccess() {
        return this == OK;
    }
}
