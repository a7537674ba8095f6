/*
 * Stand-in for the Lope smart-lock SDK's listener (com.lope.smartlife, not served anywhere): not the
 * vendor's code. LopeAPI calls these on the main thread.
 */
package com.lope.smartlife.sdk;

import com.lope.smartlife.frame.model.Access;
import com.lope.smartlife.frame.model.Lock;

import java.util.List;

public interface ILopeStateListener {

    void onInitSuccess();

    void onInitFail();

    void onScanning();

    void onScanFail(int errorCode);

    void onScanDetectedTogether(List<Lock> locks);

    void onScanDetectedImmediately(Lock lock);

    void onConnected();

    void onDisconnected();

    void onOpenSuccess();

    void onOpenFailed(int errorCode);

    void onSetLockSetSuccess();

    void onSetLockSetFail();

    void onTagAccessNotify(List<Access> accesses);
}
