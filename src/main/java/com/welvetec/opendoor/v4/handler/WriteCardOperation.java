/*
 * Writes key/value pairs to a card through the device and reports each written card. start joins
 * the map into one KEY@value@ string, splits the connect timeout evenly across the entries and
 * sends the request as packet 18. onCommandPrepared arms a 3000 ack timeout for that packet, while
 * the cancel packet 19 from buildCancelMessage sets the timeout to 0 instead. An ack with command
 * 0x71 notifies the callback and switches to the full connect timeout. Each result removes the
 * entry whose key equals the reported card data, and the callback is dropped once the map is
 * empty.
 */
package com.welvetec.opendoor.v4.handler;

import android.text.TextUtils;

import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.OpenDoorConfig;
import com.welvetec.opendoor.protocol.AdvertiserNameCodec;
import com.welvetec.opendoor.bean.PacketChunker;
import com.welvetec.opendoor.callback.statistics.WriteCardCallbackWrapper;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.statistics.StatisticsHelper;

import java.util.HashMap;
import java.util.Set;

/*

  写卡

 */
public final class WriteCardOperation extends BaseOpenDoorHandler {
    private boolean finished; //收到写卡结果后置为true
    private HashMap<String, String> cardData;
    private WriteCardCallbackWrapper callback;

    public final void setCallback(WriteCardCallbackWrapper callback) {
        this.callback = callback;
    }

    public final void setCardData(HashMap<String, String> cardData) {
        this.cardData = cardData;
    }

    @Override
    public final void start() {
        super.start();
        // setCardData must be called before start, because the map is read here without a null
        // check.
        final HashMap<String, String> writeCardData = cardData;
        final Set<String> set = writeCardData.keySet();
        final StringBuilder builder = new StringBuilder();
        // Each non-empty key becomes KEY@value@: {"a1":"9"} gives "A1@9@".
        for (String key : set) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            final String end = writeCardData.get(key);
            key = key.toUpperCase();
            builder.append(key + "@" + end + "@");
        }

        final String keyVal = builder.toString();
        PacketChunker chunk = null;
        // An empty string means no key was non-empty, so the failure is reported and the callback
        // cleared without sending anything.
        if (TextUtils.isEmpty(keyVal)) {
            callback.notifyWriteCardAck(QDAccessResult.WRITE_CARD_BUILD_DATA_FIAL,
                    getMac(), "");
            callback = null;
        } else {
            // count includes any entries skipped for an empty key, and it is at least 1 here
            // because keyVal is not empty; a connect timeout of 30000 over 3 entries gives each
            // card 10000.
            int count = cardData.size();
            int writeCardTimeout = OpenDoorConfig.getConnectTimeout() / count;
            AdvertiserNameCodec.init();
            byte[] rawData = AdvertiserNameCodec.buildWriteCardMsg(getMac(), writeCardTimeout, keyVal);
            if (null != rawData && rawData.length != 0) {
                chunk = new PacketChunker(18, rawData);
                StatisticsHelper.getInstance().recordTimeCost(StatisticsHelper.OpenDoorsection.WRITE_CARD_SEND_REQUEST);
            } else {
                Logger.log("WriteCardHandler", "ProtocolHelper.buildProtocolWriteCardDataMsgV2 is failure");
                callback.notifyWriteCardAck(QDAccessResult.WRITE_CARD_BUILD_DATA_FIAL,
                        getMac(), "");
                callback = null;
            }
        }
        if (null != chunk) {
            helper.sendCommand(chunk);
        }
    }

    @Override
    public final void onCommandPrepared(PacketChunker chunk) {
        super.onCommandPrepared(chunk);
        // 0x12 and 0x13 are 18 and 19, the packet ids that start and buildCancelMessage use for
        // the write and cancel messages.
        if (chunk.getPacketId() == 0x12){
            //写卡
            StatisticsHelper.getInstance().recordTimeCost(StatisticsHelper.OpenDoorsection.WRITE_CARD_RECEIVE_ACK);
            helper.startTimeout(3000);
        } else if (chunk.getPacketId() == 0x13){
            //取消写卡操作
            helper.startTimeout(0);
        }
    }

    /**
     * 取消写卡操作
     *
     * @return data to send
     */
    public final PacketChunker buildCancelMessage() {
        // Returns null when the message cannot be built; this method does not call sendCommand, so
        // the caller must send the returned packet itself.
        PacketChunker chunk = null;
        AdvertiserNameCodec.init();
        byte[] rawData = AdvertiserNameCodec.buildCancelWriteCardMsg(getMac());
        if (null != rawData && rawData.length != 0) {
            chunk = new PacketChunker(19, rawData);
        } else {
            Logger.log("WriteCardHandler", "ProtocolHelper.buildProtocolCancelWriteCardDataMsgV2 is failure");
        }
        return chunk;
    }

    @Override
    protected final void onAckReceived(int cmd, byte result) {
        super.onAckReceived(cmd, result);
        if (cmd == 0x71) {
            WriteCardCallbackWrapper callback = this.callback;
            if (null != callback) {
                callback.onRequestReadCard();
            }
            StatisticsHelper.getInstance().recordTimeCost(StatisticsHelper.OpenDoorsection.WRITE_CARD_RECEIVE_RESULT);
            // From here the full connect timeout, not the per-card share, bounds the wait for
            // results.
            helper.startTimeout(OpenDoorConfig.getConnectTimeout());
        }
    }

    @Override
    protected final void onDistributeCardResult(int resultCode, String cardData) {
        super.onDistributeCardResult(resultCode, cardData);
        if (null != callback) {
            QDAccessResult result;
            if (resultCode == 0x71) {
                result = QDAccessResult.OK;
            } else {
                result = QDAccessResult.WRITE_CARD_FAIL;
            }
            // 0x75 is checked after the success test and overrides WRITE_CARD_FAIL with
            // WRITE_CARD_NO_TARGET_CARD.
            if (resultCode == 0x75) {
                result = QDAccessResult.WRITE_CARD_NO_TARGET_CARD;
            }
            callback.notifyWriteCardAck(result, getMac(), cardData);

            // finished becomes true on the first reported result, even if other entries remain in
            // the map.
            this.finished = true;
            // If no key matches the reported card data, the map is unchanged and the callback
            // stays set for further results.
            this.cardData.remove(cardData);
            if (this.cardData.isEmpty()) {
                this.callback = null;
                helper.startTimeout(0);
            }
        }
    }

    @Override
    public final boolean isFinished() {
        return finished;
    }
}
