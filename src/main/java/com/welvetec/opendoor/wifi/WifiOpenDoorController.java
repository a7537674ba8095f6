/*
 * Drives one Wi-Fi door-open attempt: the caller sets a callback, supplies the user id (which
 * starts a 20-second timeout) and the found device's MAC and edition, then onWifiConnected runs
 * openDoor. openDoor builds an open-door packet and hands it in chunks to the WifiOpenDoorHelper,
 * and onDataReceived checks the device's reply. Success, failure and timeout are all posted to one
 * Handler on a looper from AppLooper. Each handler case removes the other pending outcomes,
 * releases the helper and nulls the callback before calling it, so one set callback hears at most
 * one result.
 */
package com.welvetec.opendoor.wifi;

import android.os.Handler;
import android.os.Message;

import com.welvetec.opendoor.IOpenDoorCallback;
import com.welvetec.opendoor.IQDAccessBusiness;
import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.OpenDoorRequestBase;
import com.welvetec.opendoor.bean.Contants;
import com.welvetec.opendoor.bean.PacketChunker;
import com.welvetec.opendoor.callback.IReadCardCallback;
import com.welvetec.opendoor.callback.IStandaloneCardCallback;
import com.welvetec.opendoor.callback.IWriteCardCallback;
import com.welvetec.opendoor.config.ConfigStore;
import com.welvetec.opendoor.protocol.AdvertiserNameCodec;
import com.welvetec.opendoor.core.AppLooper;
import com.welvetec.opendoor.core.CardSyncHelper;
import com.welvetec.opendoor.impl.OpenDoorCallBackImpl;
import com.welvetec.opendoor.v4.DeviceInfo;
import com.welvetec.opendoor.v4.StandaloneCardBundle;
import com.welvetec.opendoor.v4.UserInfo;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.qdaccess.QDRFCardItem;
import com.welvetec.sqldatabase.OpendoorRFCardManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WifiOpenDoorController implements IQDAccessBusiness, WifiOpenDoorListener {

    private static final String TAG = WifiOpenDoorController.class.getSimpleName();

    /**
     * Codes for the three outcomes; every case removes all three from the queue, so whichever
     * outcome is handled first wins and any others still queued are dropped.
     */
    private static final int MSG_OPENDOOR_FAILURE = 20160303;
    private static final int MSG_OPENDOOR_SUCCESS = 20160404;
    private static final int MSG_OPENDOOR_TIMEOUT = 20160202;
    /**
     * Timeout in milliseconds, used only by onUserId: 20000 gives the attempt 20 seconds before
     * MSG_OPENDOOR_TIMEOUT is handled.
     */
    private static final int WifiConfigTimeout = 20000;

    /**
     * handler组件
     */
    private Handler handler = new Handler(AppLooper.getLooper(TAG)) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Cases run one at a time on the looper's thread, in the order messages were posted.
            switch (msg.what) {
                case MSG_OPENDOOR_TIMEOUT:
                    Logger.log(TAG, "MSG_OPENDOOR_TIMEOUT...status:" + helper.getStatus());
                    // 移除所有的超时信息
                    handler.removeMessages(MSG_OPENDOOR_TIMEOUT);
                    handler.removeMessages(MSG_OPENDOOR_FAILURE);
                    handler.removeMessages(MSG_OPENDOOR_SUCCESS);
                    // 释放所有占用的资源
                    helper.release();
                    // call open door callback
                    if (callback != null) {
                        // Copying the callback to a local and nulling the field means a later
                        // outcome finds callback null and reports nothing.
                        IOpenDoorCallback imp = callback;
                        callback = null;
                        // The helper's status is read after helper.release() and mapped by
                        // toAccessResult; for example, status 7 gives
                        // ERROR_FIND_BLE_SERVICE_TIMEOUT.
                        QDAccessResult accessResult = toAccessResult(helper.getStatus());
                        // 回调 开门结果
                        imp.retryOrFailure(OpenDoorRequestBase.defaultPassType,
                                accessResult.getErrCode(), accessResult.getUserTips());
                        // On timeout the callback gets retryOrFailure with the default pass type
                        // first, then the result itself.
                        imp.onOpenDoorResult(deviceMac, "1", accessResult);
                    }
                    break;
                case MSG_OPENDOOR_FAILURE:
                    Logger.log(TAG, "MSG_OPENDOOR_FAILURE...status:" + helper.getStatus());
                    // 移除所有的超时信息
                    handler.removeMessages(MSG_OPENDOOR_TIMEOUT);
                    handler.removeMessages(MSG_OPENDOOR_FAILURE);
                    handler.removeMessages(MSG_OPENDOOR_SUCCESS);
                    // 释放所有占用的资源
                    helper.release();
                    // call open door callback
                    if (callback != null) {
                        IOpenDoorCallback imp = callback;
                        callback = null;
                        QDAccessResult accessResult= QDAccessResult.ERROR_WIFI_OPENDOOR_FAILUER;
                        // An enum in msg.obj is taken as the result, so onOpenDoorResult and
                        // postFailure choose the error; a null obj keeps
                        // ERROR_WIFI_OPENDOOR_FAILUER.
                        if(msg.obj!=null && msg.obj.getClass().isEnum()){
                            accessResult =  (QDAccessResult)msg.obj;
                        }
                        imp.onOpenDoorResult(deviceMac, "1", accessResult);

                    }
                    break;
                case MSG_OPENDOOR_SUCCESS:
                    Logger.log(TAG, "MSG_OPENDOOR_SUCCESS...status:" + helper.getStatus());
                    // 移除所有的超时信息
                    handler.removeMessages(MSG_OPENDOOR_TIMEOUT);
                    handler.removeMessages(MSG_OPENDOOR_FAILURE);
                    handler.removeMessages(MSG_OPENDOOR_SUCCESS);
                    // 释放所有占用的资源
                    helper.release();
                    // call open door result callback
                    if (callback != null) {
                        IOpenDoorCallback imp = callback;
                        callback = null;
                        // Only success calls onDisconnect after the result; the failure and
                        // timeout cases do not.
                        imp.onOpenDoorResult(deviceMac, "1", QDAccessResult.OK);
                        imp.onDisconnect();
                    }
                    break;
            }
        }
    };

    /**
     * WiFi开门辅助类
     */
    private WifiOpenDoorHelper helper;

    /**
     * 构造函数
     *
     * @param helper {@link WifiOpenDoorHelper}
     */
    public WifiOpenDoorController(WifiOpenDoorHelper helper) {
        // One helper serves every step: openDoor sends through it, a verified reply makes it
        // rescan, and every outcome releases it.
        this.helper = helper;
    }

    // 开门回调
    protected IOpenDoorCallback callback;
    // 用户sz用户id
    protected String outerAppUserId;
    // 开门设备的Mac地址
    protected String deviceMac;

    /**
     * 设置开门回调
     *
     * @param callback 设置将要使用的开门回调({@link IOpenDoorCallback})
     */
    @Override
    public final void setOpenDoorCallback(IOpenDoorCallback callback) {
        this.callback = callback;
    }

    /**
     * 设置用户id并启动开门超时
     *
     * @param userId 用户id
     */
    @Override
    public final void onUserId(String userId) {
        // The timeout is started here and nowhere else, so if onUserId is never called a stalled
        // attempt does not end on its own.
        outerAppUserId = userId;
        // 启动超时监听
        handler.sendEmptyMessageDelayed(MSG_OPENDOOR_TIMEOUT, WifiConfigTimeout);
    }

    /**
     * Edition from onDeviceFound; it decides the packet format, whether the stored user id is
     * checked, whether cards are sent and whether reply bytes are stripped.
     */
    private Contants.DeviceEdition deviceEdition;

    /**
     * 设置扫描到的设备MAC地址
     *
     * @param deviceMac     设备mac地址
     * @param deviceEdition 设备版本
     */
    @Override
    public final void onDeviceFound(String deviceMac, Contants.DeviceEdition deviceEdition) {
        this.deviceMac = deviceMac;
        this.deviceEdition = deviceEdition;
    }

    /**
     * wifi连接回调
     */
    @Override
    public final void onWifiConnected() {
        Logger.log(TAG, "sendData :");
        // callback is cast to OpenDoorCallBackImpl, so it must be that type or null when the Wi-Fi
        // connects.
        openDoor(OpenDoorRequestBase.defaultPassType, (OpenDoorCallBackImpl)callback);
    }

    /**
     * 开门失败回调
     */
    @Override
    public final void onOpenDoorResult(QDAccessResult accessResult) {
        // The result travels in msg.obj, and the failure case hands it to the callback as is
        // because it is an enum.
        Message msgFail = handler.obtainMessage(MSG_OPENDOOR_FAILURE, accessResult);
        if (handler != null) {
            handler.sendMessage(msgFail);
        }
    }

    /**
     * 错误码转换,将helper的错误状态映射为QD错误码
     * @param status helper的状态
     * @return QD错误码
     */
    protected static QDAccessResult toAccessResult(int status) {

        QDAccessResult ret;
        // Maps a helper status to an error code; for example, 8 or 9 gives ERROR_TOO_FAR_DEVICE,
        // while unlisted values such as 1 or 4 fall to ERROR_WIFI_OPENDOOR_TIMEOUT.
        switch (status) {
            case 2:
                ret = QDAccessResult.ERROR_NO_WIFI_PREMISSION;
                break;
            case 3:
                ret = QDAccessResult.ERROR_NO_FIND_DEVICE;
                break;
            case 5:
            case 6:
                ret = QDAccessResult.ERROR_CONNECT_WIFI_TIMEOUT;
                break;
            case 7:
                ret = QDAccessResult.ERROR_FIND_BLE_SERVICE_TIMEOUT;
                break;
            case 8:
            case 9:
                ret = QDAccessResult.ERROR_TOO_FAR_DEVICE;
                break;
            case 10:
            case 11:
                ret = QDAccessResult.ERROR_SEND_DATA_TIMEOUT;
                break;
            case 12:
            case 13:
                ret = QDAccessResult.ERROR_RECEIVE_DATA_TIMEOUT;
                break;
            case 14:
                ret = QDAccessResult.ERROR_CLOSE_DEVICE_TIMEOUT;
                break;
            default: ret = QDAccessResult.ERROR_WIFI_OPENDOOR_TIMEOUT; break;
        }
        return ret;
    }

    /**
     * Errors found inside this class take the same handler path as onOpenDoorResult.
     */
    private void postFailure(QDAccessResult error){
        Message msgFail = handler.obtainMessage(
                MSG_OPENDOOR_FAILURE, error);
        if (handler != null) {
            handler.sendMessage(msgFail);
        }
    }

    // 开门时下发的本地卡信息
    protected List<QDRFCardItem> rfCards;
    /**
     * 开门操作
     *
     * @param passtype 操作类型
     * @param callback 开门结果回调{@link OpenDoorCallBackImpl}.
     */
    @Override
    public void openDoor(String passtype, final OpenDoorCallBackImpl callback) {
        // With no MAC the call only logs and posts nothing, so the attempt ends only by the
        // timeout, if onUserId started it.
        if (deviceMac != null) {
            // 如果 outerAppUserId 为空或用户id无效则直接返回(V1版设备不校验用户id)
            if (outerAppUserId == null
                    || (!Contants.DeviceEdition.V1.equals(deviceEdition)
                        && ConfigStore.getInstance().getUserId(outerAppUserId) <= 0)) {
                Logger.log(TAG, "sendData...outer or inner app_user_id is null");
                // V1 passes with any non-null outer id; other editions also need a stored inner id
                // greater than zero. Returning here sends no packet.
                postFailure(QDAccessResult.ERROR_SZ_APP_USER_ID_NULL);
                return;
            }
            // 获取本地卡信息
            rfCards = !Contants.DeviceEdition.V2.equals(deviceEdition) ?
                    null : OpendoorRFCardManager.getInstance().getUnhandledCards(outerAppUserId, deviceMac);
            // Cards are loaded only when the edition equals V2, so any other edition sends null.
            // The list stays in the field so a verified reply can sync it.
            Logger.log(TAG, "sendData...mRFCards:" + rfCards);
            // 构建软开门命令数据
            long userId = ConfigStore.getInstance().getUserId(outerAppUserId);
            UserInfo info = new UserInfo();
            info.setOuter_app_user_id(outerAppUserId);
            info.setUserId(userId);
            //准备开门命令
            byte buffer[]= AdvertiserNameCodec.getInstance().buildOpenDoorMessage(deviceEdition, deviceMac, info, rfCards);
            // A null or empty packet fails the attempt with ERROR_BUILD_PACKET, and nothing is
            // sent.
            if(buffer == null || buffer.length == 0){
                Logger.log(TAG, "ProtocolHelper.build_open_door_msg is failure");
                postFailure(QDAccessResult.ERROR_BUILD_PACKET);
            }else{
                // The whole packet goes to PacketChunker with 0x05, and the helper sends the
                // chunker.
                PacketChunker chunker= new PacketChunker(0x05, buffer);
                helper.sendOpenDoorCommand(chunker);
            }
        } else {
            //请传入DeviceMac
            Logger.log(TAG, "sendData...DeviceMAC is null");
        }
    }

    /**
     * The card, user-info and device-list members of IQDAccessBusiness are empty here and never
     * call the callbacks passed to them.
     */
    @Override
    public void setUserInfo(UserInfo info) {}

    @Override
    public void setDeviceList(List<DeviceInfo> devs) {}

    @Override
    public void setDeviceMacList(List<String> macs) {}

    @Override
    public void readCard(int timeout, IReadCardCallback callback) {
    }

    @Override
    public void writeCard(HashMap<String, String> cardInfo, int timeout, IWriteCardCallback callback) {
    }

    @Override
    public void cancelWriteCard() {
    }

    @Override
    public void executeStandaloneCard(StandaloneCardBundle card, IStandaloneCardCallback callback) {
    }

    /**
     * 校验设备返回的数据,成功则通知开门成功
     * @param encryptdata 设备返回的数据
     */
    @Override
    public final void onDataReceived(byte []encryptdata) {
        // V2及以上版本跳过前10个字节
        if (Contants.DeviceEdition.V2.compareTo(deviceEdition) <= 0) {
            // compareTo <= 0 holds for V2 and any edition declared after it; for example, a
            // 30-byte reply from such a device is checked as its last 20 bytes.
            encryptdata= Arrays.copyOfRange(encryptdata, 10, encryptdata.length);
        }
        // Checked against the same edition and MAC that openDoor used to build the packet.
        boolean success= AdvertiserNameCodec.getInstance().checkOpenDoorResponse(deviceEdition, deviceMac, encryptdata);
        if (success) {
            Logger.log(TAG, " analyseUserPassLogInfo success ");
            helper.scanForQdWifi();
            // The success message carries the stripped reply, but the success case never reads
            // msg.obj.
            Message msgSucc = handler.obtainMessage(MSG_OPENDOOR_SUCCESS, encryptdata);
            msgSucc.sendToTarget();
            // 设置软开门标记为false
            ConfigStore.getInstance().putBoolean("openDoorMode", false);
            // 同步本次下发的卡信息
            if (rfCards != null && rfCards.size() > 0) {
                // Cards are synced only after a verified reply, and rfCards is then cleared so a
                // second reply cannot sync the same cards again.
                CardSyncHelper.syncCards(outerAppUserId, deviceMac, rfCards);
                rfCards = null;
            }
        } else {
            Logger.log(TAG, " analyseUserPassLogInfo failure");
            // Any reply that fails the check is reported as ERROR_OPEN_DOOR_BUSY through the
            // failure case.
            postFailure(QDAccessResult.ERROR_OPEN_DOOR_BUSY);
        }
    }
}
