/*
 * Base open-door callback that gives most events an empty or log-only default, so subclasses
 * override only the events they use. onSuccess routes to onOpenDoorSuc. retryOrFailure reports
 * onOpenDoorFail only when no registered ReadyChecker reports itself ready.
 */
package com.welvetec.opendoor.impl;

import android.bluetooth.BluetoothDevice;
import android.net.wifi.ScanResult;

import com.welvetec.opendoor.IOpenDoorCallback;
import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.ReadyChecker;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.statistics.StatisticsHelper;

import java.util.List;

public abstract class OpenDoorCallBackImpl implements IOpenDoorCallback {
    private static final String TAG = "QC202/OpenDoorCallBackImpl";
    /**
     * Set by registsSelectMode; while it is null, retryOrFailure always reports the failure.
     */
    private ReadyChecker mSelector;

    public void registsSelectMode(ReadyChecker selector) {
        this.mSelector = selector;
    }

    public void onSendUpdateFileFinish(boolean success) {

    }
    public void onSuccess(String mac, byte[] data) {
        onOpenDoorSuc(mac, data);
    }

    public void retryOrFailure(String mac, int errCode, String reason) {
        Logger.log(TAG, "OpenDoorCallBackImpl retryOrFailure type:" + mac + ",errcode:" + errCode
                + ",reason:" + reason);
        // A registered checker that returns true makes this call report nothing; a checker that
        // returns false, or no checker at all, passes errCode and reason on to onOpenDoorFail.
        boolean retry = mSelector != null && mSelector.isReady();
        Logger.log(TAG, "OpenDoorCallBackImpl retry:" + retry);

        if (!retry) {
            onOpenDoorFail(mac, errCode, reason);
        }
    }

    @Override
    public void onDisconnect() {

    }

    /**
     * No-op by default; OpenDoorTimingCallback overrides it to route results to success or
     * failure.
     */
    public void onOpenDoorResult(String mac, String type, QDAccessResult result) {

    }
    public void onOpenBlueTimeOut(){
        Logger.log(TAG,"onOpenBlueTimeOut ");

    }
    public void onOpenScanTimeOut(){
        Logger.log(TAG,"onOpenScanTimeOut ");

    }
    public void onConnectDevice(boolean success,String errorMsg){
        Logger.log(TAG,"onConnectDevice ");

    }
    public void onScanBlue(BluetoothDevice blueDevice, int rssi ,String scanId){
        Logger.log(TAG,"onScanBlue ");

    }
    public void onRemoteBlueDisconection(String deviceMac){
        Logger.log(TAG,"onRemoteBlueDisconection type:"+deviceMac);

    }
    public void onScanWifi(List<ScanResult> scanResult){
        Logger.log(TAG,"onScanWifi ");

    }

    public void onProgress(StatisticsHelper.OpenDoorsection section) {

    }
}
