/*
 * Formats a chat timestamp against the current local calendar, picks one of four patterns by how
 * far back the time is, and renders it with the China locale.
 */
package com.talvifen.doorapp.qqim.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 聊天列表时间显示
 */
public class TimeUtil {

    /**
     * 今天显示"HH:mm"，昨天显示"昨天 HH:mm"，今年显示"MM-dd HH:mm"，更早显示"yyyy-MM-dd HH:mm"
     */
    public static String getChatTimeStrWithTimeMillis(long timeMillis) {
        return format(timeMillis, "HH:mm", "昨天 HH:mm", "MM-dd HH:mm", "yyyy-MM-dd HH:mm");
    }

    /**
     * 今天显示"HH:mm"，昨天显示"昨天"，今年显示"MM-dd"，更早显示"yyyy-MM-dd"
     */
    public static String getChatTimeShortStrWithTimeMillis(long timeMillis) {
        return format(timeMillis, "HH:mm", "昨天", "MM-dd", "yyyy-MM-dd");
    }

    private static String format(long timeMillis, String today, String yesterday, String thisYear, String other) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMillis);
        String pattern = other;
        if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
            // Days are compared only within the same year, so the last evening of a year seen the
            // next morning gets the full-date pattern, not the yesterday one. A later time this
            // year gives a negative count and uses the this-year pattern.
            int days = now.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR);
            pattern = days == 0 ? today : days == 1 ? yesterday : thisYear;
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(time.getTime());
    }
}
