/*
 * Parses a trimmed int, returning 0 for null, blank, non-numeric or out-of-range text.
 */
package com.talvifen.library.util;

/**
 * 数字工具
 */
public class MathUtil {

    /** 解析失败返回 0 */
    public static int parseInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
