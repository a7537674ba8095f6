/*
 * Stand-in for the Tencent MID library's helper (com.tencent.mid.util.Util), not the real library.
 */
package com.tencent.mid.util;

public class Util {

    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
