/*
 * Wraps a read-card callback so that each result first commits a timing record with code 103 and
 * pass type "0", and then reaches the wrapped callback if one was given.
 */
package com.welvetec.opendoor.callback.statistics;

import com.welvetec.opendoor.callback.IReadCardCallback;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.statistics.StatisticsHelper;

/**
 * 读卡数据统计回调包装
 */
public final class ReadCardCallbackWrapper implements IReadCardCallback {
    private IReadCardCallback delegate;

    public ReadCardCallbackWrapper(IReadCardCallback callback) {
        this.delegate = callback;
    }

    public final void onRequestReadCard() {
        if (this.delegate != null) {
            this.delegate.onRequestReadCard();
        }
    }

    public final void notifyReadCardResult(QDAccessResult result, String mac, String uuid) {
        // The record is committed before the null check, so statistics are kept even without a
        // delegate; result must not be null.
        StatisticsHelper.getInstance().commitTimeCostRecord(mac, 103, result.getErrCode(), "0");
        if (this.delegate != null) {
            this.delegate.onReadCardResult(result, uuid);
        }
    }

    public final void onReadCardResult(QDAccessResult result, String uuid) {
        // Results that arrive through the interface carry no MAC, so the record gets a null one.
        notifyReadCardResult(result, null, uuid);
    }
}
