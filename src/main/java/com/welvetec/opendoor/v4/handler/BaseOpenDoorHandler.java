/*
 * Base session callback that links the BLE flow to the QDAccessMsgHandler message parser.
 * Notification bytes are pushed into the parser, tagged with the device MAC. Parsed messages come
 * back through msgCallback and are sent to protected hooks that subclasses override, each of which
 * does nothing by default. start() registers msgCallback, so parsed messages are delivered only
 * after discovery has finished. BleDoorFlow.connect() supplies the helper, while deviceInfo and
 * userInfo are set by the caller before the session starts.
 */
package com.welvetec.opendoor.v4.handler;

import android.bluetooth.BluetoothGatt;

import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.bean.PacketChunker;
import com.welvetec.opendoor.v4.BleOpenDoorCallback;
import com.welvetec.opendoor.v4.BleDoorFlow;
import com.welvetec.opendoor.v4.DeviceInfo;
import com.welvetec.opendoor.v4.UserInfo;
import com.welvetec.qdaccess.QDAccessMsgHandler;
import com.welvetec.qdaccess.QDPassRecordEntity;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class BaseOpenDoorHandler implements BleOpenDoorCallback {

    /**
     * Set by BleDoorFlow.connect(); subclasses use it to send commands, read and schedule
     * disconnects.
     */
    protected BleDoorFlow helper;
    /**
     * Must be set before notifications arrive, because every incoming packet is tagged with its
     * MAC.
     */
    protected DeviceInfo deviceInfo;
    protected UserInfo userInfo;

    public final void setHelper(BleDoorFlow helper) { this.helper = helper; }
    public final void setDeviceInfo(DeviceInfo deviceInfo) { this.deviceInfo = deviceInfo; }
    public final void setUserInfo(UserInfo userInfo) { this.userInfo = userInfo; }
    protected final String getMac() { return deviceInfo.getMac(); }
    /**
     * Always false here; subclasses that track completion override it.
     */
    public boolean isFinished() { return false; }
    @Override
    public boolean isOpenDoorSuccess() { return isFinished(); }

    @Override
    public void start() {
        // The callback is registered at start and never unregistered by this class.
        QDAccessMsgHandler.registCallback(msgCallback);
    }

    /**
     * No-op by default; only subclasses that poll the write characteristic use read results.
     */
    @Override
    public void onDataRead(BluetoothGatt gatt, byte[] value, int status) { }

    @Override
    public void onDataReceived(BluetoothGatt gatt, byte[] value) {
        // Raw notification bytes go to the parser as they arrive, and any decoded message comes
        // back through msgCallback.
        QDAccessMsgHandler.QDAccessJNIPushData(deviceInfo.getMac(), value);
    }

    /**
     * No-op by default; a subclass decides what follows a fully written command.
     */
    @Override
    public void onCommandPrepared(PacketChunker commandBuilder) {}

    // 以下回调由子类按需覆盖
    protected void onOpenDoorResult(int result) {}
    /**
     * These hooks are empty here, so an unhandled message type is silently dropped.
     */
    protected void onUpdateStateReport(String softwareVersion, String hardwareVersion, int deviceStatus, int currentUpdateFilePos, int currentUpdateVersionNum) {}
    protected void onPassRecords(ArrayList<QDPassRecordEntity> passRecordList) {}
    protected void onAckReceived(int ack, byte param) {}
    protected void onDistributeCardResult(int result, String cardId) {}
    protected void onReadCardResult(int result, String cardId) {}
    protected void onStandaloneCardDeleted(int result) {}
    protected void onStandaloneCardAdded(int result) {}
    protected void onStandaloneCardRead(int result, long cardNo) {}

    /**
     * Each parser event is logged, then passed unchanged to the matching protected hook.
     */
    private QDAccessMsgHandler.IQDAccessMsgCallback msgCallback = new QDAccessMsgHandler.IQDAccessMsgCallback() {
        @Override
        public void onReceiveAck(int ack, byte param) {
            onAckReceived(ack, param);
        }

        @Override
        public void onOpenDoorAck(int result) {
            Logger.log("QDAcessHandler", "onOpenDoorAck result == " + result);
            onOpenDoorResult(result);
        }

        @Override
        public void onPassRecordsAck(ArrayList<QDPassRecordEntity> passRecordList) {

            Logger.log("QDAcessHandler", "onPassRecordsAck size == " + passRecordList.size());
            // Only the create_time of each record is gathered, for the log line below.
            String[] createTimes = new String[passRecordList.size()];
            for (int i = 0; i < passRecordList.size(); i++) {
                createTimes[i] = passRecordList.get(i).create_time;
            }
            Logger.log("QDAcessHandler", "createTimes ==  " + Arrays.toString(createTimes));

            // The hook receives the same list the parser delivered.
            onPassRecords(passRecordList);
        }

        @Override
        public void onDistributeCardAck(int result, String cardId) {
            Logger.log("QDAcessHandler", "onDistributeCardAck result == " + result + " cardNo = " + cardId);
            onDistributeCardResult(result, cardId);
        }

        @Override
        public void onReadCardAck(int result, String cardId) {
            Logger.log("QDAcessHandler", "onReadCardAck result == " + result + " cardNo = " + cardId);
            onReadCardResult(result, cardId);
        }

        @Override
        public void onUpdateStateReportAck(String softwareVersion, String hardwareVersion, int deviceStatus, int currentUpdateFilePos, int currentUpdateVersionNum) {
            Logger.log("QDAcessHandler", "onUpdateStateReportAck software_version == " + softwareVersion + " hardware_version = " + hardwareVersion + " current_update_file_pos = " + currentUpdateFilePos + " current_update_version_num = " + currentUpdateVersionNum);
            onUpdateStateReport(softwareVersion, hardwareVersion, deviceStatus, currentUpdateFilePos, currentUpdateVersionNum);
        }

        @Override
        public void onStandaloneReadCardAck(int result, long cardNo) {
            Logger.log("QDAcessHandler", "onStandaloneReadCardAck result == " + result + " cardNo = " + cardNo);
            onStandaloneCardRead(result, cardNo);
        }

        @Override
        public void onStandaloneAddCardAck(int result) {
            Logger.log("QDAcessHandler", "onStandaloneAddCardAck result == " + result);
            onStandaloneCardAdded(result);
        }

        @Override
        public void onStandaloneDelCardAck(int result) {
            Logger.log("QDAcessHandler", "onStandaloneDelCardAck result == " + result);
            onStandaloneCardDeleted(result);
        }
    };
}
