/*
 * Callback contract for writing a card: a read-card prompt, then the write acknowledgement with a
 * reason.
 */
package com.welvetec.opendoor.callback;

import com.welvetec.qdaccess.QDAccessResult;

/**
 * @ClassName: IWriteCardCallback
 */

public interface IWriteCardCallback {
    void onRequestReadCard();
    void onWriteCardAck(QDAccessResult result, String reason);
}
