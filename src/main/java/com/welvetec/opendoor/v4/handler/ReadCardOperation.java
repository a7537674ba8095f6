/*
 * Drives one card read on the device. start builds a read request for the current MAC, wraps it as
 * packet 20 and sends it, and onCommandPrepared then arms a 3000 timeout for the device's
 * acknowledgement. An ack with command 113 tells the callback the read has been requested and
 * swaps in the configured read timeout. onReadCardResult then delivers the outcome to the callback
 * once. Statistics checkpoints are recorded at send, ack-wait and result-wait so the time cost of
 * each stage can be measured.
 */
package com.welvetec.opendoor.v4.handler;

import com.welvetec.opendoor.OpenDoorConfig;
import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.protocol.AdvertiserNameCodec;
import com.welvetec.opendoor.bean.PacketChunker;
import com.welvetec.opendoor.callback.statistics.ReadCardCallbackWrapper;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.statistics.StatisticsHelper;

/*

  读卡

 */
public final class ReadCardOperation extends BaseOpenDoorHandler {
    private boolean          finished = false; //是否结束READ指令操作,收到读卡结果后置为true
    private ReadCardCallbackWrapper callback;

    public final void setCallback(ReadCardCallbackWrapper callback) {
        this.callback = callback;
    }

    @Override
    public final void onCommandPrepared(PacketChunker chunk) {
        super.onCommandPrepared(chunk);
        //此时数据已经发送
        StatisticsHelper.getInstance().recordTimeCost(StatisticsHelper.OpenDoorsection.READ_CARD_RECEIVE_ACK);
        // 3000 bounds only the wait for the ack; onAckReceived replaces it with the longer read
        // timeout once command 113 arrives.
        helper.startTimeout(3000);
    }

    @Override
    public final void start() {
        super.start();
        PacketChunker chunk = null;
        //设置参数
        AdvertiserNameCodec.init();
        byte[] rawData = AdvertiserNameCodec.buildReadCardMsg(getMac());
        // A null or empty message leaves chunk null, so nothing is sent and the failure is
        // reported at once with an empty card string.
        if (null != rawData && rawData.length != 0) {
            chunk = new PacketChunker(20, rawData);
            StatisticsHelper.getInstance().recordTimeCost(StatisticsHelper.OpenDoorsection.READ_CARD_SEND_REQUEST);
        } else {
            Logger.log("ReadCardHandler", "ProtocolHelper.buildProtocolWriteCardDataMsgV2 is failure");
            callback.notifyReadCardResult(QDAccessResult.READ_CARD_BUILD_DATA_FIAL,
                    getMac(), "");
            // Clearing the callback means a later ack or result reports nothing more. Both
            // onAckReceived and onReadCardResult check it for null.
            this.callback = null;
        }
        if (null != chunk) {
            helper.sendCommand(chunk);
        }
    }

    @Override
    protected final void onAckReceived(int cmd, byte result) {
        super.onAckReceived(cmd, result);
        // 113 is 0x71, the same value onReadCardResult treats as a successful read.
        if (cmd == 113) {
            ReadCardCallbackWrapper callback = this.callback;
            if (null != callback) {
                callback.onRequestReadCard();
            }
            StatisticsHelper.getInstance().recordTimeCost(StatisticsHelper.OpenDoorsection.READ_CARD_RECEIVE_RESULT);
            helper.startTimeout(OpenDoorConfig.getReadTimeout());
        }
    }

    @Override
    protected final void onReadCardResult(int resultCode, String cardData) {
        if (null != callback) {
            QDAccessResult result;
            // Only result code 0x71 counts as success; any other code becomes READ_CARD_FAIL.
            if (resultCode == 0x71) {
                result = QDAccessResult.OK;
            } else {
                result = QDAccessResult.READ_CARD_FAIL;
            }
            callback.notifyReadCardResult(result,
                    getMac(), cardData);

            // Clearing the callback makes a repeated result report nothing, and finished is set
            // only on this reported path.
            this.callback = null;
            this.finished = true;
        }
        // The timeout is set to 0 even when no callback remained to notify.
        helper.startTimeout(0);
    }

    @Override
    public final boolean isFinished() {
        return finished;
    }
}
