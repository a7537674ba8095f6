package com.welvetec.opendoor;

import android.bluetooth.BluetoothDevice;
import android.net.wifi.ScanResult;

import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.statistics.StatisticsHelper;

import java.util.List;

/**
 * 开鉴权门过程中，状态情况反馈
 */
public interface IOpenDoorCallback {

    /**
     * 开门过程中，出现异常，需重试
     */
    void retryOrFailure(String deviceName, int errorCode, String errorMsg);


    /**
     * 开门第一步，扫描Wifi后回调
     *
     * @param results list<ScanResult>
     */
    void onScanWifi(List<ScanResult> results);

    /**
     * 开门第一步，扫描Ble后回调
     *
     * @param device Bluetooth device
     * @param rssi   信号强度
     */
    void onScanBlue(BluetoothDevice device, int rssi,String uuid);

    /**
     * 和设备蓝牙连接后的回调
     *
     * @param success boolean
     */
    void onConnectDevice(boolean success, String reason);

    /**
     * 进度反馈
     */
    void onProgress(StatisticsHelper.OpenDoorsection data);

    /**
     * 发送差分包给设备完毕，靠开门命令升级
     *
     * @param success boolean
     */
    void onSendUpdateFileFinish(boolean success);

    /**
     * 设备提示开门成功
     *
     * @param doorType  门类型
     */
    void onOpenDoorSuc(String direction, byte[] doorType);

    /**
     * 回调蓝牙断开
     */
    void onRemoteBlueDisconection(String deviceMac);

    /**
     * 开门流程完全结束,蓝牙自动断开
     */

    void onOpenDoorResult(String direction, String content, QDAccessResult openDoorResult);

    /**
     * 开门结束后，代理回调通用方法
     */
    void onSuccess(String direction, byte[] doorType);

    /**
     * 开门结束后，SDK判定为失败
     */
    void onOpenDoorFail(String direction, int errorCode, String message);

    /**
     * 断开蓝牙连接后，会回调此方法
     */
    void onDisconnect();

    /**
     * 开门流程扫描周边蓝牙超时
     */
    void onOpenScanTimeOut();

    /**
     * 开门流程连接设备超时或通过率0%
     */
    void onOpenBlueTimeOut();
}
