/*
 * Callback for an offline card swipe acknowledgement, carrying an int result, a QDAccessResult and
 * a long id value.
 */
package com.welvetec.opendoor.callback;

import com.welvetec.qdaccess.QDAccessResult;

/**
 * @ClassName: IStandaloneCardCallback
 * @Description:
 * 脱机有源卡 刷卡回调函数
 */

public interface IStandaloneCardCallback {
    void onHandleCardAck(int result,QDAccessResult qdAccessResult, long typeWithId);
}
