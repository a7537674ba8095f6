/*
 * Callback contract for reading a card: a prompt to present the card, then the result with the
 * card's uuid.
 */
package com.welvetec.opendoor.callback;

import com.welvetec.qdaccess.QDAccessResult;

/**
 * @ClassName: IReadCardCallback
 * @Description:
 * 读卡回调函数
 */

public interface IReadCardCallback {
    void onRequestReadCard();
    void onReadCardResult(QDAccessResult result, String uuid);
}
