/*
 * Formats, parses and subtracts times, with yyyy-MM-dd HH:mm:ss as the input shape for every
 * string parse; parse failures fall back to the input text or to 0.
 */
package com.talvifen.library.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具，默认格式 yyyy-MM-dd HH:mm:ss
 */
public class TimeUtil {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentTime() {
        return getCurrentTime(DEFAULT_PATTERN);
    }

    public static String getCurrentTime(String pattern) {
        // A new SimpleDateFormat is built per call, so no formatter instance is shared; the
        // pattern uses the default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    public static String getDateToString(Date date) {
        return new SimpleDateFormat(DEFAULT_PATTERN, Locale.getDefault()).format(date);
    }

    /** 把 yyyy-MM-dd HH:mm:ss 的时间按 pattern 重新格式化，解析失败返回原值 */
    public static String getDateToString(String date, String pattern) {
        try {
            Date d = new SimpleDateFormat(DEFAULT_PATTERN, Locale.getDefault()).parse(date);
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(d);
        } catch (Exception e) {
            return date;
        }
    }

    /** yyyy-MM-dd HH:mm:ss 转毫秒，失败返回 0 */
    public static long getTimeMillis(String date) {
        try {
            return new SimpleDateFormat(DEFAULT_PATTERN, Locale.getDefault()).parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 两个时间的差，unit 为 "second"、"minute"、"hour"、"day"，其他按毫秒
     */
    public static long calculateDiffTime(String startTime, String endTime, String unit) {
        // An unparsable time counts as 0 ms, and the result is negative when end precedes start.
        long diff = getTimeMillis(endTime) - getTimeMillis(startTime);
        if ("second".equals(unit)) {
            return diff / 1000;
        } else if ("minute".equals(unit)) {
            return diff / (60 * 1000);
        } else if ("hour".equals(unit)) {
            // Integer division truncates toward zero: a 90-minute gap of 5,400,000 ms gives 1 for
            // "hour"; the 86,400,000 day factor still fits in an int.
            return diff / (60 * 60 * 1000);
        } else if ("day".equals(unit)) {
            return diff / (24 * 60 * 60 * 1000);
        }
        return diff;
    }
}
