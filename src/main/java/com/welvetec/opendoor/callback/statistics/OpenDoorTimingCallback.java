/*
 * Wraps another open-door callback to time an open attempt and record failures. The constructor
 * starts a timer keyed by the user id, and each onProgress forwards the section and records its
 * time. onOpenDoorResult stores the MAC and pass type, then routes OK to onOpenDoorSuc and
 * anything else to onOpenDoorFail. Both forward to the delegate and then commit the timing record
 * with code 100, and a failure also builds one pass record that PassLogSaver saves and uploads.
 */
package com.welvetec.opendoor.callback.statistics;

import android.text.TextUtils;

import com.welvetec.opendoor.OpenDoorConfig;
import com.welvetec.opendoor.config.ConfigStore;
import com.welvetec.opendoor.impl.OpenDoorCallBackImpl;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.qdaccess.QDPassRecordEntity;
import com.welvetec.statistics.PassLogSaver;
import com.welvetec.statistics.StatisticsHelper;

import java.util.ArrayList;

/**
 * 开门统计IopenDoorCallBack实现
 */
public final class OpenDoorTimingCallback extends OpenDoorCallBackImpl {
    private OpenDoorCallBackImpl delegate;
    private String macAddr;
    private String appUserId;
    /**
     * Starts as the configured pass type and is replaced by the type passed to onOpenDoorResult.
     */
    private String passType = OpenDoorConfig.getPassType();

    /**
     * Timing starts here, keyed by the user id, so build this wrapper right before the open
     * attempt begins.
     */
    public OpenDoorTimingCallback(String appUserId, OpenDoorCallBackImpl callback) {
        // 开门开始时间
        StatisticsHelper.getInstance().startRecordTimeCost(appUserId);
        this.delegate = callback;
        this.appUserId = appUserId;
    }

    @Override
    public final void onOpenDoorResult(String mac, String type, QDAccessResult result) {
        super.onOpenDoorResult(mac, type, result);
        // The MAC and type are kept in fields because onOpenDoorSuc and onOpenDoorFail are then
        // called with an empty MAC, and they read these fields instead.
        this.macAddr = mac;
        this.passType = type;
        if (QDAccessResult.OK == result) {
            onOpenDoorSuc("", null);
        } else {
            onOpenDoorFail("", result.getErrCode(), result.getUserTips());
        }
    }

    @Override
    public final void onOpenDoorSuc(String mac, byte[] data) {
        delegate.onOpenDoorSuc(mac, data);
        // If onOpenDoorSuc is reached without onOpenDoorResult, macAddr is still null and passType
        // is still the config default.
        StatisticsHelper.getInstance().commitTimeCostRecord(macAddr, 100, QDAccessResult.OK.getErrCode(), passType);
    }

    @Override
    public final void onOpenDoorFail(String mac, int errCode, String reason) {
        delegate.onOpenDoorFail(mac, errCode, reason);
        StatisticsHelper.getInstance().commitTimeCostRecord(macAddr, 100, errCode, passType);
        String userId = appUserId;
        // When the constructor got no user id, this falls back to the stored outer user id.
        if (TextUtils.isEmpty(userId)) {
            userId = ConfigStore.getInstance().getString("outer_app_user_id", "");
        }
        long transformedId = ConfigStore.getInstance().getTransformedId(userId);
        QDPassRecordEntity passRecord = new QDPassRecordEntity();
        // The time is in whole seconds since the epoch, so 1500000000123 ms becomes "1500000000".
        passRecord.create_time = String.valueOf(System.currentTimeMillis() / 1000);
        passRecord.app_user_id = String.valueOf(transformedId);
        passRecord.mac_addr = macAddr;
        passRecord.passby_method = "0";
        passRecord.pass_result_code = errCode;
        ArrayList<QDPassRecordEntity> passRecordList = new ArrayList<QDPassRecordEntity>();
        passRecordList.add(passRecord);
        PassLogSaver.saveAndUploadPassLog(macAddr, userId, passRecordList);
    }

    @Override
    public final void onProgress(StatisticsHelper.OpenDoorsection section) {
        delegate.onProgress(section);

        StatisticsHelper.getInstance().recordTimeCost(section);
    }
}
