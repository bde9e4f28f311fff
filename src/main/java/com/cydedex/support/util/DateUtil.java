package com.cydedex.support.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers of the usage charts and the irrigation calendar. Timestamps are in seconds.
 */
public class DateUtil {

    /** Today moved by offset units of the Calendar field type (e.g. Calendar.DATE), formatted. */
    public static String getOffsetDate(String format, int type, int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(type, offset);
        return new SimpleDateFormat(format, Locale.US).format(calendar.getTime());
    }

    /** The time in seconds; -1 when the text does not match the format. */
    public static long toTimestamp(String text, String format) {
        Date date = parseDate(text, format);
        return date == null ? -1 : date.getTime() / 1000;
    }

    /** Null when the text does not match the format. */
    public static Date parseDate(String text, String format) {
        try {
            return new SimpleDateFormat(format, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The first second of the date's month, in seconds, as text. */
    public static String getMonthStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return String.valueOf(calendar.getTimeInMillis() / 1000);
    }

    /** The last second of the date's month, in seconds, as text. */
    public static String getMonthEndTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return String.valueOf(calendar.getTimeInMillis() / 1000);
    }

    /** First and last day of the week index weeks from this one (0 = this week), formatted. */
    public static String[] getDateRange(String format, int index) {
        SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.WEEK_OF_YEAR, index);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        String start = fmt.format(calendar.getTime());
        calendar.add(Calendar.DATE, 6);
        return new String[]{start, fmt.format(calendar.getTime())};
    }

    /** A day as the number yyyyMMdd (month 1-12). */
    public static int toDateKey(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }
}
