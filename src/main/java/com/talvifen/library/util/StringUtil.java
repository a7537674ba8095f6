/*
 * Null-tolerant string helpers: blank checks, parsing that falls back to zero, BigDecimal
 * formatting, JSON access and conversion, and numeric version comparison.
 */
package com.talvifen.library.util;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 字符串工具
 */
public class StringUtil {

    /** null、空串或只有空白 */
    public static boolean isStringNullOrEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /** null 或长度为 0 */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** null 转为 "" */
    public static String getDefaultString(String str) {
        return str == null ? "" : str;
    }

    /** 取 json 中 key 的值，解析失败返回 "" */
    public static String getJsonString(String json, String key) {
        if (isStringNullOrEmpty(json) || key == null) {
            return "";
        }
        try {
            // optString yields "" for a missing key; malformed JSON throws and also ends as "".
            return new JSONObject(json).optString(key);
        } catch (Exception e) {
            return "";
        }
    }

    /** 是否全为数字 */
    public static boolean isNumberStr(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isDigit accepts any Unicode decimal digit, not just 0-9; there is no
            // length limit, so a long digit string passes even where parseInt would overflow to 0.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static int parseInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLong(String str) {
        try {
            return Long.parseLong(str.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public static float parseFloat(String str) {
        try {
            return Float.parseFloat(str.trim());
        } catch (Exception e) {
            return 0f;
        }
    }

    /** 保留两位小数 */
    public static String formatPoint2(String value) {
        try {
            // BigDecimal keeps the decimal text exact, so "1.005" rounds half up to "1.01"; null
            // or non-numeric input gives "0.00".
            return new BigDecimal(value.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (Exception e) {
            return "0.00";
        }
    }

    /** 最多保留 digits 位小数，去掉末尾的 0 */
    public static String formatWithDecimal(String value, int digits) {
        try {
            BigDecimal d = new BigDecimal(value.trim()).setScale(digits, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            // stripTrailingZeros can leave a negative scale: "100" with 2 digits becomes 100.00,
            // then 1E+2, and setScale(0) turns it back into "100"; "2.500" gives "2.5". On failure
            // the input is returned unchanged.
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        } catch (Exception e) {
            return value;
        }
    }

    public static JSONObject convertMapToJson(Map<String, String> map) {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Each entry is put separately, so one failing entry is printed and skipped
                // without losing the rest; a null map gives an empty object.
                try {
                    json.put(entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }

    /**
     * 比较版本号 "1.2.0" 与 "1.3.0"，前者旧返回负数，相同返回 0，前者新返回正数
     */
    public static int compareVersion(String version1, String version2) {
        String[] v1 = getDefaultString(version1).trim().split("\\.");
        String[] v2 = getDefaultString(version2).trim().split("\\.");
        int length = Math.max(v1.length, v2.length);
        for (int i = 0; i < length; i++) {
            // Missing parts count as 0 and non-numeric parts parse to 0, so "1.2" equals "1.2.0",
            // and "1.10" is newer than "1.9" because 10 > 9.
            int a = i < v1.length ? parseInt(v1[i]) : 0;
            int b = i < v2.length ? parseInt(v2[i]) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
