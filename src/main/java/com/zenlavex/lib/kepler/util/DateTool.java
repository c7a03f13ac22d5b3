/*
 * Each method builds a new SimpleDateFormat per call and formats a millisecond timestamp in the
 * default time zone. The methods return either formatted strings or single fields parsed back to
 * int.
 */
package com.zenlavex.lib.kepler.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 日期工具类
 */
public class DateTool {
    /**
     * 将当前时间戳转化为小时和分钟.
     *
     * @param systemTime. 时间戳
     * @return 小时;分钟,例如:11:22.
     */
    public static String getHourAndMinute(long systemTime) {
        // "HH" is the 24-hour clock, so 13:05 gives "13:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(new Date(systemTime));
    }

    /**
     * 将当前时间戳换算成小时
     *
     * @param systemTime
     * @return
     */
    public static int getHour(long systemTime) {
        int hour = 0;
        String hourStr = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH");
            hourStr = sdf.format(new Date(systemTime));
            // The zero-padded hour "09" parses to 9, so the range is 0 to 23. If parsing fails,
            // the result stays 0.
            hour = Integer.valueOf(hourStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return hour;
    }

    /**
     * 将当前时间戳换算成月
     *
     * @param systemTime
     * @return
     */
    public static int getMonth(long systemTime) {
        int month = 0;
        String monthStr = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MM");
            monthStr = sdf.format(new Date(systemTime));
            // "MM" counts months from 01, so the result is 1 to 12. It stays 0 if parsing fails.
            month = Integer.valueOf(monthStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return month;
    }

    /**
     * 将当前时间戳换算成天
     *
     * @param systemTime
     * @return
     */
    public static int getDay(long systemTime) {
        int day = 0;
        String dayStr = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd");
            dayStr = sdf.format(new Date(systemTime));
            // "dd" is the day of the month, so "07" parses to 7. It stays 0 if parsing fails.
            day = Integer.valueOf(dayStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return day;
    }

    /**
     * 将当前时间转化为月份和天.
     *
     * @param systemTime. 时间戳
     * @return 月份-天,例如:01-01.
     */
    public static String getMonthAndDay(long systemTime) {
        // Both fields are zero-padded, so January 1 gives "01-01".
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        return sdf.format(new Date(systemTime));
    }

    /**
     * 将时间戳转换为2015-07-07 13:50:00字符串
     *
     * @param millisecond
     * @return
     */
    public static String millisecondToDateStr(long millisecond) {

        // The calendar uses the default zone and only converts the millis back to a Date before
        // formatting.
        GregorianCalendar ca = new GregorianCalendar();
        ca.setTimeInMillis(millisecond);
        SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return fm.format(ca.getTime());
    }
}
