/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat), not the real SDK: gives out its logger.
 */
package com.tencent.stat.common;

public class StatCommonHelper {

    private static final StatLogger LOGGER = new StatLogger();

    public static StatLogger getLogger() {
        return LOGGER;
    }
}
