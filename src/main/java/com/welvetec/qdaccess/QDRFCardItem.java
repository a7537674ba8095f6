package com.welvetec.qdaccess;

/**
 * An access card to hand to a lock: number, list timestamp and state (1 black list, 2 white
 * list, the ordinals of CardRecord.CardState).
 */
public class QDRFCardItem {
    private final long cardNo;
    private final long cardTimestamp;
    private final byte cardState;

    public QDRFCardItem(long cardNo, long cardTimestamp, byte cardState) {
        this.cardNo = cardNo;
        this.cardTimestamp = cardTimestamp;
        this.cardState = cardState;
    }

    public long getCardNo() {
        return cardNo;
    }

    public long getCardTimestamp() {
        return cardTimestamp;
    }

    public byte getCardState() {
        return cardState;
    }

    @Override
    public String toString() {
        return "QDRFCardItem{cardNo=" + cardNo + ", cardTimestamp=" + cardTimestamp + ", cardState=" + cardState + '}';
    }
}
