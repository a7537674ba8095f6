/*
 * Runs one standalone card command on the device, chosen by the bundle's operation code: add a
 * card, delete cards or read a card. start builds the matching message, wraps it in a packet id
 * (49 add, 50 delete, 48 read) and sends it; onCommandPrepared then arms the bundle's timeout. The
 * device's answer arrives through one of three result hooks. Each hook marks the operation
 * finished, sets the timeout to 0 and forwards an outcome through reportResult, which also turns a
 * null result into the timeout code for the current operation. A canceled bundle sends nothing and
 * reports nothing.
 */
package com.welvetec.opendoor.v4.handler;

import android.bluetooth.BluetoothGatt;

import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.protocol.AdvertiserNameCodec;
import com.welvetec.opendoor.bean.PacketChunker;
import com.welvetec.opendoor.callback.IStandaloneCardCallback;
import com.welvetec.opendoor.v4.StandaloneCardBundle;
import com.welvetec.qdaccess.QDAccessResult;

import java.util.List;

/**
 * 单机的卡操作（读卡、加卡、删卡）
 *
 */

public final class StandaloneCardOperation extends BaseOpenDoorHandler {
    private boolean                     finished;
    private final StandaloneCardBundle  bundle;
    private IStandaloneCardCallback     callback;

    /**
     * The bundle is required and fixed for the life of the handler; the callback may be null, in
     * which case build failures and results go unreported.
     */
    public StandaloneCardOperation(final StandaloneCardBundle bundle, final IStandaloneCardCallback callback) {
        if (null == bundle) {
            throw new NullPointerException("Please set param <StandaloneCardBundle bundle>");
        }
        this.bundle = bundle;
        this.callback = callback;
        finished = false;
    }

    @Override
    public final boolean isFinished() {
        return finished;
    }

    @Override
    public final void start() {
        super.start();
        // A bundle canceled before start sends no packet and makes no callback.
        if (bundle.isCanceled()) {
            return;
        }
        final int cmd = bundle.getOperation();
        Logger.log("StandaloneCardHandler", "handleStartSendData...mCardCmd:" + cmd);
        PacketChunker chunk = null;
        // An operation code not handled below leaves chunk null, so nothing is sent and no
        // callback is made.
        switch (cmd) {
            case StandaloneCardBundle.OPERATION_WRITE_CARD_NO: //加卡
                {
                    final String mac = bundle.getMac();
                    final List<Long> cardNos = bundle.getCardNos();
                    final long end = bundle.getEndTime();
                    final List<Integer> floors = bundle.getFloors();
                    // A null floor list is sent as an empty array rather than failing.
                    int floorCount = 0;
                    if(null != floors){
                        floorCount = floors.size();
                    }
                    final int [] targetFloors = new int[floorCount];
                    for(int i = 0 ; i < floorCount ; i++){
                        targetFloors[i] = floors.get(i);
                    }
                    AdvertiserNameCodec.init();
                    // Only the first card number in the bundle is added, and onStandaloneCardAdded
                    // later reports that same card number.
                    final byte[] rawData = AdvertiserNameCodec.buildStandaloneAddCardMsg(mac, cardNos.get(0), end, targetFloors);
                    if (null != rawData && rawData.length != 0) {
                        chunk = new PacketChunker(49, rawData);
                    } else {
                        Logger.log("StandaloneCardHandler", "ProtocolHelper.buildStandaloneAddCardNoMsg is failure");
                        if(null != callback){
                            callback.onHandleCardAck(StandaloneCardBundle.OPERATION_WRITE_CARD_NO, QDAccessResult.WRITE_CARD_BUILD_DATA_FIAL, 0);
                        }
                    }
                }
                break;
            case StandaloneCardBundle.OPERATION_DELETE_CARD_NO: //删卡
                {
                    final List<Long> delList = bundle.getCardNos();
                    // Every card number in the bundle is unboxed into one array, so a single
                    // command deletes the whole list.
                    final int size = delList.size();
                    final long[] delCardArray = new long[size];
                    for (int i = 0; i < size; i++) {
                        delCardArray[i] = delList.get(i);
                    }
                    AdvertiserNameCodec.init();
                    final byte[] rawData = AdvertiserNameCodec.buildStandaloneDelCardMsg(getMac(), delCardArray);
                    if (null != rawData && rawData.length != 0) {
                        chunk = new PacketChunker(50, rawData);
                    } else {
                        Logger.log("StandaloneCardHandler", "ProtocolHelper.buildStandaloneDelCardNoMsg is failure");
                        if(null != callback){
                            callback.onHandleCardAck(StandaloneCardBundle.OPERATION_DELETE_CARD_NO, QDAccessResult.DELETE_CARD_BUILD_DATA_FAIL, 0);
                        }
                    }
                }
                break;

            case StandaloneCardBundle.OPERATION_READ_CARD_NO: //读卡
                {
                    AdvertiserNameCodec.init();
                    // The bundle timeout is divided by 1000 with integer division: 15000 becomes
                    // 15, and any value below 1000 becomes 0.
                    final byte[] rawData = AdvertiserNameCodec.buildStandaloneReadCardMsg(getMac(), bundle.getTimeout() / 1000);
                    if (null != rawData && rawData.length != 0) {
                        chunk = new PacketChunker(48, rawData);
                    } else {
                        Logger.log("StandaloneCardHandler", "ProtocolHelper.buildStandaloneReadCardNoMsg is failure");
                        if(null != callback){
                            callback.onHandleCardAck(StandaloneCardBundle.OPERATION_READ_CARD_NO, QDAccessResult.READ_CARD_BUILD_DATA_FIAL, 0);
                        }
                    }
                }
                break;
        }
        // On a build failure the callback has already been told, and no packet goes out.
        if(null != chunk){
            helper.sendCommand(chunk);
        }
    }

    @Override
    public final void onCommandPrepared(PacketChunker chunk) {
        super.onCommandPrepared(chunk);
        Logger.log("StandaloneCardHandler", "handleSendDataFinish...mStandaloneCardBundle:"+bundle);
        // The whole bundle timeout covers both the ack and the result; unlike the read and write
        // handlers, no shorter ack window is armed first.
        helper.startTimeout(bundle.getTimeout());
    }

    @Override
    public final void onDataReceived(BluetoothGatt gatt, byte[] rawData) {
        super.onDataReceived(gatt, rawData);
    }

    @Override
    public final void onDataRead(BluetoothGatt gatt, byte[] rawData, int status) {
        super.onDataRead(gatt, rawData, status);
    }

    @Override
    protected final void onAckReceived(final int cmd, final byte ack) {
        super.onAckReceived(cmd, ack);
    }

    @Override
    protected final void onStandaloneCardRead(int result, long cardNum) {
        // finished is set and the timeout set to 0 before reporting, so the handler ends even when
        // a canceled bundle suppresses the report.
        finished = true;
        helper.startTimeout(0);
        // Result 0 is success here, unlike the 0x71 success code used by the read and write card
        // handlers.
        reportResult((0==result?QDAccessResult.OK:QDAccessResult.READ_CARD_FAIL), cardNum);
    }

    @Override
    protected final void onStandaloneCardAdded(int result) {
        finished = true;
        helper.startTimeout(0);
        // The reported card number is the first one in the bundle, matching the single card start
        // sent.
        reportResult((0==result?QDAccessResult.OK:QDAccessResult.WRITE_CARD_FAIL), bundle.getCardNos().get(0));
    }

    @Override
    protected final void onStandaloneCardDeleted(int result) {
        finished = true;
        helper.startTimeout(0);
        // Deletion carries no card number, so it is reported with card number 0.
        reportResult((0==result?QDAccessResult.OK:QDAccessResult.DELETE_CARD_FAIL), 0);
    }

    /**
     * 结果为null时按当前操作类型回调超时
     */
    public final void reportResult(QDAccessResult result, final long cardNo) {
        // Nothing is reported once the bundle is canceled or when no callback was given.
        if (!bundle.isCanceled() && callback != null) {
            // The mapping is add to WRITE_CARD_TIMEOUT, delete to DELETE_CARD_RESULT_TIMEOUT and
            // read to READ_CARD_RESULT_TIMEOUT; an unknown operation passes null on to the
            // callback.
            if(result == null) {
                final int cmd = bundle.getOperation();
                switch (cmd) {
                    case StandaloneCardBundle.OPERATION_WRITE_CARD_NO:
                        result = QDAccessResult.WRITE_CARD_TIMEOUT;
                        break;
                    case StandaloneCardBundle.OPERATION_DELETE_CARD_NO:
                        result = QDAccessResult.DELETE_CARD_RESULT_TIMEOUT;
                        break;
                    case StandaloneCardBundle.OPERATION_READ_CARD_NO:
                        result = QDAccessResult.READ_CARD_RESULT_TIMEOUT;
                        break;
                    default:
                        break;
                }
            }
            // The operation code is read from the bundle again, so the callback learns which
            // command the result belongs to.
            callback.onHandleCardAck(bundle.getOperation(), result, cardNo);
        }
    }
}
