/*
 * Wraps a write-card callback so that each acknowledgement first commits a timing record with code
 * 102 and pass type "0", and then reaches the wrapped callback if one was given.
 */
package com.welvetec.opendoor.callback.statistics;

import com.welvetec.opendoor.callback.IWriteCardCallback;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.statistics.StatisticsHelper;

/**
 * 写卡数据统计回调包装
 */
public final class WriteCardCallbackWrapper implements IWriteCardCallback {
    private IWriteCardCallback delegate;

    public WriteCardCallbackWrapper(IWriteCardCallback callback) {
        this.delegate = callback;
    }

    public final void notifyWriteCardAck(QDAccessResult result, String mac, String deviceId) {
        // The record is committed before the null check, so statistics are kept even without a
        // delegate; result must not be null.
        StatisticsHelper.getInstance().commitTimeCostRecord(mac, 102, result.getErrCode(), "0");
        if (this.delegate != null) {
            this.delegate.onWriteCardAck(result, deviceId);
        }
    }

    public final void onWriteCardAck(QDAccessResult result, String deviceId) {
        // Acknowledgements that arrive through the interface carry no MAC, so the record gets a
        // null one.
        notifyWriteCardAck(result, null, deviceId);
    }

    public final void onRequestReadCard() {
        if (this.delegate != null) {
            this.delegate.onRequestReadCard();
        }
    }
}
