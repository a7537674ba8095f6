/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat), not the real SDK: its logger, on android.util.Log.
 */
package com.tencent.stat.common;

import android.util.Log;

public class StatLogger {

    public void d(Object msg) {
        Log.d("MtaSDK", String.valueOf(msg));
    }

    public void e(Throwable e) {
        Log.e("MtaSDK", String.valueOf(e), e);
    }
}
