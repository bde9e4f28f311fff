/*
 * Formatting helpers build a Calendar for an instant, in GMT+0 or the device zone, and pass it
 * through formatLocalized, which reorders some patterns for a Chinese locale before
 * android.text.format.DateFormat renders them. The daylight-saving pair checks a date against an
 * ICU time zone and compares it with today's GMT date. checkIntervalAllowed is a process-wide rate
 * limiter whose state lives in static fields: a minimum gap between passing calls, then a cap on
 * passes per ten-minute window.
 */
package app.util2;

import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.cydedex.common.CalendarDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public abstract class DateFormatUtil {

    private static SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 获取到gmt+0的时间
     *
     * @param format 日期显示格式
     * @param time   时间
     */
    public static String formatInGmt(String format, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Setting the zone after the instant keeps the same moment and recomputes the fields the
        // formatter reads, now in GMT+0.
        c.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return formatLocalized(format, c);
    }

    /**
     * Only exact matches of the listed patterns are rewritten for a Chinese locale, e.g. "hh:mm:ss
     * a" becomes "a hh:mm:ss" so the AM/PM marker comes first; any other pattern is used
     * unchanged.
     */
    private static String formatLocalized(String format, Calendar c) {
        if (CommonUtils.isChineseLocale()) {
            switch (format) {
                case "hh:mm:ss a":
                    format = "a hh:mm:ss";
                    break;
                case "MMM dd, yyyy":
                    format = "M月d日,yyyy年";
                    break;
                case "M/d/yyyy hh:mm:ss a":
                    format = "M/d/yyyy a hh:mm:ss";
                    break;
                case "dd/MM hh:mm a":
                    format = "MM/dd hh:mm a";
                    break;
                case "M/d hh:mm:ss a":
                    format = "M/d a hh:mm:ss";
                    break;
                case "dd/MMM":
                    format = "d日/M月";
                    break;
                default:
                    break;
            }
        }
        return (DateFormat.format(format, c)).toString();
    }

    /**
     * 比较指定日期与当前GMT日期在给定时区下的夏令时状态
     *
     * @return 1 指定日期不在夏令时而当前日期在夏令时
     * -1 指定日期在夏令时而当前日期不在夏令时
     * 0 两者相同
     */
    public static int compareDaylightSaving(int utcYear, int utcMonth, int utcDay, String gmtPlusTimezone) {
        // The android.icu time zone used by isInDaylightTime needs API 24, so older devices always
        // get 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            long currentGmtPlusTime = System.currentTimeMillis();

            CalendarDate currentGmtDate = new CalendarDate(currentGmtPlusTime, new SimpleTimeZone(0, "GMT"));
            boolean isUtcDaylightShow = isInDaylightTime(utcYear, utcMonth, utcDay, gmtPlusTimezone);
            boolean isCurrentDaylightShow = isInDaylightTime(currentGmtDate.year(), currentGmtDate.month(), currentGmtDate.day(), gmtPlusTimezone);
            // Example: a winter date checked while the current GMT date falls in summer gives 1.
            if (!isUtcDaylightShow && isCurrentDaylightShow) {
                return 1;
            } else if (isUtcDaylightShow && !isCurrentDaylightShow) {
                return -1;
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * 获取当前时间格式化后的字符串。
     */
    public static String formatNow(String fmtStr) {
        SimpleDateFormat format = new SimpleDateFormat(fmtStr);
        return format.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 将毫秒数转换成“1:00”的形式
     *
     * @param time 毫秒数
     * @return 格式化后的字符串
     */
    public static String formatDuration(long time) {
        // Example: 3725000 ms is 3725 s, giving "1:02:05"; 65000 ms has no hours and gives
        // "01:05".
        time = time / 1000;
        long seconds = time % 60;
        long minutes = (time / 60) % 60;
        long hours = time / 3600;
        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
        formatBuilder.setLength(0);

        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * 根据指定格式显示GMT+0的时间
     *
     * @param format 日期显示格式
     * @param time   时间
     */
    public static String formatInGmtZone(String format, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return formatLocalized(format, c);
    }

    /**
     * 判断指定日期在给定时区下是否处于夏令时
     */
    public static boolean isInDaylightTime(int utcYear, int utcMonth, int utcDay, String gmtPlusTimezone) {
        try {
            android.icu.util.TimeZone timeZone = android.icu.util.TimeZone.getTimeZone(gmtPlusTimezone);
            // utcMonth is 1-based while GregorianCalendar months start at 0; the calendar is built
            // at midnight in the device's default zone.
            GregorianCalendar weekOfDate = new GregorianCalendar(utcYear, utcMonth - 1, utcDay);
            Date nowJava = weekOfDate.getTime();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (timeZone.useDaylightTime() && timeZone.inDaylightTime(nowJava)) {
                    return true;
                }

            }
        } catch (Exception e) {

        }
        // Also reached when anything above throws, so errors count as not in daylight time.
        return false;
    }
    /**
     * A 6 s minimum gap between passing checks and a 10-minute (600000 ms) window.
     */
    final private static long MIN_INTERVAL = 6000, WINDOW_LENGTH = 60 * 10 * 1000;
    final private static int MAX_CALLS_PER_WINDOW = 100;
    private static long lastCheckTime, lastCallTime, windowStartTime, windowCallTime;
    private static int windowCount;

    // 在每个时间窗口内最多允许 MAX_CALLS_PER_WINDOW 次
    private static boolean checkWindowLimit() {
        windowCallTime = System.currentTimeMillis();
        // windowStartTime starts at 0, so the first call opens a window. The opening call passes
        // with the count at 0, and later ones pass while the incremented count stays below 100,
        // giving 100 passes per window; the count keeps rising after that.
        if ((windowCallTime - windowStartTime) > WINDOW_LENGTH) {
            windowStartTime = windowCallTime;
            windowCount = 0;
            return true;
        }
        return (++windowCount) < MAX_CALLS_PER_WINDOW;
    }

    /**
     * Uses the device's default zone, unlike the two GMT+0 variants.
     */
    public static String formatLocal(String format, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return formatLocalized(format, c);
    }

    /**
     * 检查时间间隔事件是否允许
     *
     * @return true 为可以操作，false 不能操作
     */
    public static boolean checkIntervalAllowed() {
        Log.e("aaa", "===========  checkIntreval");
        // The window check runs only after the gap check passes, so calls rejected as too soon do
        // not use up the window's quota.
        return checkMinInterval() ? checkWindowLimit() : false;
    }

    /**
     * 将分钟数转换为  10:00格式
     */
    public static String formatMinutes(int minutes) {
        // Example: 125 gives "02:05"; 6000 or more gives an hour part wider than two digits, such
        // as "100:00".
        if (minutes <= 0) {
            return "00:00";
        }
        int hour = minutes / 60;
        int minute = minutes % 60;
        String hstr = (hour < 10)
                ? "0" + hour
                : (hour + "");

        String mstr = (minute < 10)
                ? "0" + minute
                : (minute + "");

        return hstr + ":" + mstr;
    }

    /**
     * utc时间格式化
     */
    public static String formatUtc(long date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone timeZone = new SimpleTimeZone(0, "GMT");
        simpleDateFormat.setTimeZone(timeZone);
        return simpleDateFormat.format(new Date(date));
    }

    // 距上次通过的检查超过 MIN_INTERVAL 才返回 true
    private static boolean checkMinInterval() {
        long time = System.currentTimeMillis();
        lastCallTime = time;
        // Strictly greater: a call exactly 6000 ms after the last pass is refused, and a refused
        // call does not move lastCheckTime.
        if (time - lastCheckTime > MIN_INTERVAL) {
            lastCheckTime = time;
            return true;
        }
        return false;
    }

}
