package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Android system's time format tool class
 */
@SuppressLint("SimpleDateFormat") public final class TimeUtils {
    /** 12小时小时制，精确到秒 */
    public static final String TIME_FORMAT_HMS_A = "hh:mm:ss a";
    /** 12小时小时制，精确到秒，不带上下午标记 */
    public static final String TIME_FORMAT_HMS = "hh:mm:ss";
    /** 分钟和秒 */
    public static final String TIME_FORMAT_MS = "mm:ss";
    /** 中间用/隔开，日期和月份 */
    public static final String TIME_FORMAT_DM = "dd/MMM";
    /** MMM dd, yyyy 如 Apr 09, 2015 */
    public static final String TIME_FORMAT_MDY = "MMM dd, yyyy";

    public static final String TIME_FORMAT_DEF = "yyyy-MM-dd HH:mm:ss";
    public static final String TIME_FORMAT_SHOW = "M/d/yyyy hh:mm:ssa";

    public static final String TIME_FORMAT_NORMAL_DATE = "yyyy.MM.dd";

    public static final String TIME_FORMAT_NORMAL_DATE_2 = "yyyy-MM-dd";

    /**
     * 86,400,000 ms, computed in int. It fits below Integer.MAX_VALUE before widening to long.
     */
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Shared by formatDate and parseDate. It keeps the default time zone that was in effect when
     * the class loaded.
     */
    private static SimpleDateFormat def_fm = new SimpleDateFormat(TIME_FORMAT_DEF);

    /**
     * @brief Date format
     * @param format  the string format you want to get
     * @param tz switch to the specified time zone  
     * @param curTime current time,milliseconds
     * @return formated string
     */
    public final static String formatDeviceTime(String format, long curTime, TimeZone tz) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(curTime);
        // A null zone falls back to GMT+0, not the phone's zone.
        if (tz == null)
            c.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        else
            c.setTimeZone(tz);

        return format(format, c);
    }

    /**
     * @brief Date format
     * @param format  the string format you want to get
     * @param curTime current time,milliseconds
     * @return formated string
     */
    public final static String formatTime(String format, long curTime) {
        Calendar c = Calendar.getInstance();
        // Calendar.getInstance uses the phone's current default zone.
        c.setTimeInMillis(curTime);
        return format(format, c);
    }

    private final static String format(String format, Calendar c) {
        // Uses Android DateFormat pattern letters, which differ in places from SimpleDateFormat.
        return DateFormat.format(format, c).toString();
    }

    /**
     * @brief Get the current time formatted with the given pattern
     * @param pattern  the string format you want to get,返回的日期格式
     * @return formated string
     */
    public final static String getCurFormatTime(String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    /**
     * @brief get system's time zone
     * @return system's time zone
     */
    public static String getPhoneTime() {
        TimeZone tz = TimeZone.getDefault();
        // An empty zone id is returned as "".
        return TextUtils.isEmpty(tz.getID()) ? "" : tz.getID();
    }

    /**
     * @brief get the difference of system time and Greenwich Mean Time, minutes
     * @return the difference of system time and Greenwich Mean Time, minutes
     */
    public static int getPhoneTimeOffset() {
        TimeZone tz = TimeZone.getDefault();
        // Raw offset only, without daylight saving, in minutes. UTC+08:00 is 28,800,000 ms and
        // gives 480; UTC-03:30 gives -210.
        return TextUtils.isEmpty(tz.getID()) ? 0 : (tz.getRawOffset() / 60 / 1000);
    }

    /**
     * @brief get formated time string
     * @param currentMS  current time, milliseconds
     * @return  formated time string
     */
    public final static String formatDate(long currentMS) {
        return def_fm.format(new Date(currentMS));
    }

    public final static String formatDate(Date d) {
        return def_fm.format(d);
    }

    /**
     * Expects TIME_FORMAT_DEF text. Returns null for null, empty or unparseable input.
     */
    public final static Date parseDate(String value) {
        Date date = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                date = def_fm.parse(value);
            } catch (Exception e) {
                e.printStackTrace();
                date = null;
            }
        }
        return date;
    }
}
