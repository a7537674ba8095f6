package com.welvetec.opendoor.v4;

import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.qdaccess.QDPassRecordEntity;
import com.welvetec.statistics.StatisticsHelper;

import java.util.List;

/**
 * Pass-type codes are strings, not numbers; "6" and "7" tell the broadcast and connected BLE paths
 * apart in the passType argument.
 */
public interface OpenDoorCallback {
    /**
     * 通行类型-BLE（蓝牙Wi-Fi双通道）
     */
    String PASS_TYPE_BLE_WIFI = "1";

    /**
     * 通行类型- BLE（蓝牙连接状态）
     */
    String PASS_TYPE_BLE_CONNECT = "7";
    /**
     * 通行类型- BLE（蓝牙广播状态）
     */
    String PASS_TYPE_BLE_ADVERTISER = "6";

    /**
     * 返回开门结果
     *
     * @param mac    当前开门的mac
     * @param passType  开门类型
     * @param result 开门结果
     */
    void onOpenDoorResult(String mac, String passType, QDAccessResult result);

    /**
     * 返回开门日志记录
     *
     * @param mac     开门的mac
     * @param records 日志list
     */
    void onOpenDoorRecords(String mac, List<QDPassRecordEntity> records);

    /**
     * 返回过程中需要统计时间的步骤
     *
     * @param section 开门过程中需要统计时间的步骤
     */
    void onProgress(StatisticsHelper.OpenDoorsection section);

}
