/*
 * Concrete open-door session for the BLE flow. start() builds the open-door command, attaching up
 * to five unhandled RF cards on V2 devices, and sends it in chunks. Once the last chunk is
 * written, the write characteristic is read again and again until an 8-byte reply passes
 * verifyResponse. A parsed open-door result of 113 or 116 also counts as success; it syncs the
 * attached cards and schedules disconnect after 1 s. Firmware state reports switch the session
 * into upgrade mode: it sends the file description or the next file frame, then disconnects as
 * soon as that command is fully written.
 */
package com.welvetec.opendoor.v4.handler;

import android.bluetooth.BluetoothGatt;
import android.util.Base64;

import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.protocol.AdvertiserNameCodec;
import com.welvetec.opendoor.core.CardSyncHelper;
import com.welvetec.opendoor.dao.DeviceInfoDao;
import com.welvetec.opendoor.bean.Contants;
import com.welvetec.opendoor.bean.PacketChunker;
import com.welvetec.opendoor.v4.OpenDoorCallback;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.qdaccess.QDPassRecordEntity;
import com.welvetec.qdaccess.QDRFCardItem;
import com.welvetec.qdaccess.firmware.BrakeFirmwareManager;
import com.welvetec.qdaccess.firmware.CheckVersionResult;
import com.welvetec.sqldatabase.OpendoorRFCardManager;
import com.welvetec.statistics.StatisticsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public final class V2OpenDoorHandler extends BaseOpenDoorHandler {

    private List<QDRFCardItem> rfCards;
    private OpenDoorCallback openDoorCallback;
    private boolean upgradeStarted = false;
    private boolean openDoorSucceeded = false;

    public final void setOpenDoorCallback(OpenDoorCallback openDoorCallback) {
        this.openDoorCallback = openDoorCallback;
    }

    @Override
    public void start() {
        super.start();
        StatisticsHelper.getInstance().recordTimeCost(StatisticsHelper.OpenDoorsection.BLE_SEND_OPENDOOR_COMMAND);

        byte[] command = null;
        Logger.log("OpenDoorHandler", "mDeviceInfo == " + deviceInfo);
        // Cards are looked up only for V2 devices; other editions build the command with a null
        // list.
        rfCards = Contants.DeviceEdition.V2.equals(deviceInfo.getDeviceEdition())
                ? OpendoorRFCardManager.getInstance().getUnhandledCards(userInfo.getOuter_app_user_id(), deviceInfo.getMac())
                : null;
        Logger.log("OpenDoorHandler", "sendData...mRFCards:" + rfCards);
        // The list is capped at five, so with eight pending cards only the first five go into this
        // command.
        if (rfCards != null && rfCards.size() > 5) rfCards = rfCards.subList(0, 5);
        AdvertiserNameCodec.init();
        command = AdvertiserNameCodec.buildCommand(deviceInfo.getDeviceEdition(), deviceInfo.getMac(), userInfo, rfCards);
        PacketChunker pendingCommand = null;
        // An empty or null command sends nothing, and the session then ends at the flow's
        // disconnect deadline.
        if (command != null && command.length > 0) pendingCommand = new PacketChunker(5, command);
        if (pendingCommand != null) helper.sendCommand(pendingCommand);
    }

    @Override
    public void onCommandPrepared(PacketChunker pendingCommand) {
        // In upgrade mode a finished write ends the session at once; otherwise the reply is read
        // from the write characteristic.
        if (upgradeStarted) {
            helper.scheduleDisconnect(0);
        } else {
            helper.readCharacteristic();
        }
    }

    @Override
    public void onDataRead(BluetoothGatt gatt, byte[] value, int status) {
        boolean isOpenDoorSuccess = false;
        if (value != null) {
            Logger.log("OpenDoorHandler", " handleCharacteristicRead...mWriteGC...read_response:" + Arrays.toString(value));
            // Only an 8-byte reply is checked; any other length, or a null value, counts as a
            // failure and triggers another read.
            if (value.length == 8) {
                isOpenDoorSuccess = verifyResponse(value);
            }
        }

        // Failure reads again straight away, so polling continues until a reply verifies or the
        // disconnect deadline fires.
        if (!isOpenDoorSuccess) {
            helper.readCharacteristic();
            return;
        }

        // This path marks success and notifies, but it does not sync RF cards and does not
        // schedule a disconnect.
        openDoorSucceeded = true;
        if (openDoorCallback != null) openDoorCallback.onOpenDoorResult(deviceInfo.getMac(), OpenDoorCallback.PASS_TYPE_BLE_CONNECT, QDAccessResult.OK);
    }

    private boolean verifyResponse(byte[] value) {
        Logger.log("OpenDoorHandler", "parseAdvertiserResult...");
        int itemCount = value.length / 4;
        for (int j = 0; j < itemCount; j+=4) {
            Logger.log("OpenDoorHandler", "data  = " + Arrays.toString(value));
            // The whole reply is Base64-decoded without padding, and the check below needs exactly
            // three decoded bytes.
            byte[] byteRc = Base64.decode(value, Base64.NO_PADDING);
            Logger.log("OpenDoorHandler", "byteRc  = " + Arrays.toString(byteRc));
            if (byteRc.length == 3) {
                long hash = userInfo.getUserId();
                Logger.log("OpenDoorHandler", "result:" + byteRc[0] + ",hash:" + String.format("%x", hash) + ",byteRc:" + new String(Hex.encodeHex(byteRc)));
                // Bytes 1 and 2 must equal the low two bytes of the user id. For id 0x1A2B,
                // byteRc[1] must be 0x2B and byteRc[2] must be 0x1A.
                if (((hash & 0xffL) == (byteRc[1] & 0xff)) && ((hash >>> 8 & 0xffL) == (byteRc[2] & 0xff))) {
                    // Once the user matches, result codes 113 and 116 mean success and any other
                    // code means failure.
                    if (113 == byteRc[0] || 116 == byteRc[0])
                        return true;
                    else
                        return false;
                }
            }
        }
        return false;
    }

    @Override
    protected void onOpenDoorResult(int result) {
        super.onOpenDoorResult(result);
        boolean isSuccess = false;
        if (result == 113 || result == 116) {
            isSuccess = true;
        }
        if (isSuccess) {
            //write open success
            openDoorSucceeded = true;
            QDAccessResult status = QDAccessResult.OK;
            if (openDoorCallback != null) openDoorCallback.onOpenDoorResult(deviceInfo.getMac(), OpenDoorCallback.PASS_TYPE_BLE_CONNECT, status);
            // Cards are synced only when some were attached. The list is then nulled, so a
            // repeated success does not sync them again.
            if ((rfCards != null) && (rfCards.size() > 0)) {
                CardSyncHelper.syncCards(userInfo.getOuter_app_user_id(), deviceInfo.getMac(), rfCards);
                rfCards = null;
            }
        }
        // The 1-second disconnect is scheduled on failure too, replacing any earlier deadline.
        helper.scheduleDisconnect(1000);
    }

    @Override
    protected void onPassRecords(ArrayList<QDPassRecordEntity> passRecordList) {
        super.onPassRecords(passRecordList);
        if (openDoorCallback != null) openDoorCallback.onOpenDoorRecords(deviceInfo.getMac(), passRecordList);
    }

    @Override
    protected void onUpdateStateReport(String softwareVersion, String hardwareVersion, int deviceStatus, int currentUpdateFilePos, int currentUpdateVersionNum) {
        super.onUpdateStateReport(softwareVersion, hardwareVersion, deviceStatus, currentUpdateFilePos, currentUpdateVersionNum);
        // The reported software version is stored before the server is asked whether a newer
        // version exists.
        BrakeFirmwareManager.getInstance().setBrakeFirmwareVersion(deviceInfo.getMac(), softwareVersion);
        DeviceInfoDao.getInstance().updateSoftwareVersion(deviceInfo.getMac(), softwareVersion);
        CheckVersionResult.VersionInfo versionInfo = BrakeFirmwareManager.getInstance().getNewVersion(userInfo.getOuter_app_user_id(), deviceInfo.getMac(), deviceStatus);
        Logger.log("OpenDoorHandler", "upgrade version == " + versionInfo);
        // Without a newer version the session ends at once. With one, the deadline moves to 6 s
        // and upgrade mode is turned on.
        if (versionInfo != null) {
            helper.scheduleDisconnect(6000);
            upgradeStarted = true;
            // A version number of 0 means the device has no file description yet, so the
            // description is sent first.
            if (currentUpdateVersionNum == 0) {//still dont send file desc
                sendUpdateFileDesc(versionInfo);
            } else {
                if (currentUpdateVersionNum == versionInfo.getVersionInfo().getVersion_code()) {
                    Logger.log("OpenDoorHandler", "sendUpdateFileData  current_update_file_pos = " + currentUpdateFilePos);
                    // With a size of 1000 and a position of 1000 nothing is sent. With a position
                    // of 800, 800+300 ≥ 1000 logs the final frame, and the frame is still sent.
                    if (currentUpdateFilePos >= versionInfo.getVersionInfo().getFile_size()) {
                        Logger.log("OpenDoorHandler", "current_update_file_pos == file_size, sendUpdateFileData finish ");
                        return;
                    } else if (currentUpdateFilePos + 300 >= versionInfo.getVersionInfo().getFile_size()) {
                        Logger.log("OpenDoorHandler", "send update file finish ");
                    }
                    String path = versionInfo.getVersionInfo().getFile_path();
                    // The frame is read from the stored file starting at the device's reported
                    // position.
                    byte[] fileFrame = BrakeFirmwareManager.getInstance().getFileFrame(path, currentUpdateFilePos);

                    if (fileFrame != null) {
                        Logger.log("OpenDoorHandler", "fileFrame size == " + fileFrame.length);
                        Logger.log("OpenDoorHandler", "fileFrame == " + Arrays.toString(fileFrame));
                        AdvertiserNameCodec.init();
                        byte[] data = AdvertiserNameCodec.buildFileFrame(deviceInfo.getMac(), currentUpdateFilePos, fileFrame, fileFrame.length);
                        // Each frame is sent as a new command, and the write-completion handler
                        // ends the session once it has been written.
                        helper.sendCommand(new PacketChunker(0x15, data));
                    } else {
                        Logger.log("OpenDoorHandler", "fileFrame == null ");
                    }
                } else {
                    // When the device reports a different version than the server, the description
                    // is sent again so the transfer starts over for the new version.
                    Logger.log("OpenDoorHandler", "current_update_version_num != server getVersion_code");
                    sendUpdateFileDesc(versionInfo);
                }
            }
        } else {
            helper.scheduleDisconnect(0);
        }
    }

    /**
     * Builds the description from the server's version code, file size and MD5, then sends it as a
     * chunked command.
     */
    private void sendUpdateFileDesc(CheckVersionResult.VersionInfo versionInfo) {
        Logger.log("OpenDoorHandler", "sendUpdateFileDesc");
        int ver = versionInfo.getVersionInfo().getVersion_code();
        int fileSize = versionInfo.getVersionInfo().getFile_size();
        String md5 = versionInfo.getVersionInfo().getMd5sum();
        AdvertiserNameCodec.init();
        byte[] data = AdvertiserNameCodec.buildFileDesc(deviceInfo.getMac(), ver, fileSize, md5);
        helper.sendCommand(new PacketChunker(0x15, data));
    }

    /**
     * True once either the read path or the parsed open-door result has recorded success.
     */
    @Override
    public boolean isOpenDoorSuccess() {
        return openDoorSucceeded;
    }
}
