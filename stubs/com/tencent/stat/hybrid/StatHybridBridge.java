/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat), not the real SDK: the methods a page calls through
 * "tencentMtaHyb:" URLs; each records the call with StatService.
 */
package com.tencent.stat.hybrid;

import org.json.JSONObject;

public class StatHybridBridge {

    public void trackCustomKVEvent(JSONObject args) {
        StatHybridHandler.record("event " + args);
    }

    public void trackBeginPage(JSONObject args) {
        StatHybridHandler.record("page begin " + args);
    }

    public void trackEndPage(JSONObject args) {
        StatHybridHandler.record("page end " + args);
    }
}
