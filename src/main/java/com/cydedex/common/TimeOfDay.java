/*
 * Represents a time of day as hour, minute and second with no date. Values come from checked
 * fields, a "H:M" or "H:M:S" string, or a seconds count wrapped into one day. addSeconds and the
 * setters change the instance in place, and getSeconds gives the seconds since midnight used by
 * hashing and arithmetic.
 */
package com.cydedex.common;

import android.text.TextUtils;

import java.io.Serializable;

public class TimeOfDay implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TIME_FORMAT = ":";

    protected static final int DAY_SECONDS = 60 * 60 * 24;
    protected static final int DAY_MILLIS = DAY_SECONDS * 1000;

    int hour;
    int minute;
    int second;

    /**
     * A null argument gives midnight, 00:00:00.
     */
    public TimeOfDay(TimeOfDay time) {
        if (null != time) {
            hour = time.hour;
            minute = time.minute;
            second = time.second;
        } else {
            hour = 0;
            minute = 0;
            second = 0;
        }
    }

    private TimeOfDay(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public TimeOfDay() {
        hour = minute = second = 0;
    }

    private static boolean isValidTime(int hour, int minute, int second) {
        return 0 <= hour && 24 > hour
                && 0 <= minute && 60 > minute
                && 0 <= second && 60 > second;
    }

    public static TimeOfDay fromHMS(int hour, int minute, int second) {
        if (!TimeOfDay.isValidTime(hour, minute, second))
            return null;
        return new TimeOfDay(hour, minute, second);
    }

    public static TimeOfDay fromSeconds(int seconds) {
        if (DAY_SECONDS <= seconds || 0 > seconds) {
            // Wraps into one day: 90000 becomes 3600, which is 01:00:00, and -1 becomes -1 + 86400
            // = 86399, which is 23:59:59.
            seconds %= DAY_SECONDS;
            if (0 > seconds) {
                seconds += DAY_SECONDS;
            }
        }
        int hour = seconds / 3600;
        seconds %= 3600;
        int minute = seconds / 60;
        seconds %= 60;
        return new TimeOfDay(hour, minute, seconds);
    }

    public static TimeOfDay fromString(String time) {
        if (TextUtils.isEmpty(time)) {
            return null;
        }
        // Two parts mean the seconds are 0; out-of-range values give null, while non-numeric parts
        // make Integer.valueOf throw NumberFormatException.
        String[] timeSplit = time.split(TIME_FORMAT);
        if (timeSplit.length == 3) {
            return TimeOfDay.fromHMS(Integer.valueOf(timeSplit[0]), Integer.valueOf(timeSplit[1]), Integer.valueOf(timeSplit[2]));
        } else if (timeSplit.length == 2) {
            return TimeOfDay.fromHMS(Integer.valueOf(timeSplit[0]), Integer.valueOf(timeSplit[1]), 0);
        } else {
            return null;
        }

    }

    public TimeOfDay addSeconds(int seconds) {
        // Going through fromSeconds wraps past midnight, so 23:59:59 plus 2 seconds becomes
        // 00:00:01.
        TimeOfDay date = TimeOfDay.fromSeconds(this.getSeconds() + seconds);
        this.hour = date.hour;
        this.minute = date.minute;
        this.second = date.second;
        return this;
    }

    public int getSeconds() {
        return this.hour * 60 * 60 + this.minute * 60 + this.second;
    }

    /**
     * @param time
     * @return  -2:  参与比较的对象为空
     *          1:     本时间晚于time
     *          0:     两个时间相等
     *         -1:     本时间早于time
     */
    public int compareTo(TimeOfDay time) {
        if (null != time) {
            if (this.hour < time.hour) {
                return -1;
            } else if (this.hour > time.hour) {
                return 1;
            }
            if (this.minute < time.minute) {
                return -1;
            } else if (this.minute > time.minute) {
                return 1;
            }
            if (this.second < time.second) {
                return -1;
            } else if (this.second > time.second) {
                return 1;
            }
            return 0;
        }
        // A null argument returns -2, so a caller testing for a result below 0 treats null as
        // earlier.
        return -2;
    }

    public int hour() {
        return this.hour;
    }

    public int minute() {
        return this.minute;
    }

    public int second() {
        return this.second;
    }

    public boolean isEmpty() {
        // Midnight cannot be told apart from an empty value.
        return (0 == hour && 0 == minute && 0 == second);
    }

    /**
     * 时分秒全部设置为零
     */
    public TimeOfDay resetEmpty() {
        second = minute = hour = 0;
        return this;
    }

    public int setHour(int hour) {
        int old = this.hour;
        // An out-of-range value leaves the field unchanged; the old value is returned either way.
        if (0 <= hour && 24 > hour)
            this.hour = hour;
        return old;
    }

    public int setMinute(int minute) {
        int old = this.minute;
        if (0 <= minute && 60 > minute)
            this.minute = minute;
        return old;
    }

    public int setSecond(int second) {
        int old = this.second;
        if (0 <= second && 60 > second)
            this.second = second;
        return old;
    }

    @Override
    public String toString() {
        String snHour = "";
        String snMinute = "";
        String snSecond = "";
        // Each part is zero-padded to two digits, so toString yields HH:mm:ss text that fromString
        // parses back.
        if (9 < this.hour) {
            snHour += this.hour + TIME_FORMAT;
        } else {
            snHour += "0" + this.hour + TIME_FORMAT;
        }
        if (9 < this.minute) {
            snMinute += this.minute + TIME_FORMAT;
        } else {
            snMinute += "0" + this.minute + TIME_FORMAT;
        }
        if (9 < this.second) {
            snSecond += this.second + "";
        } else {
            snSecond += "0" + this.second;
        }
        return snHour + snMinute + snSecond;
    }

    @Override
    public boolean equals(Object v) {
        if (v != null && v instanceof TimeOfDay) {
            TimeOfDay va = (TimeOfDay) v;
            return va.hour == this.hour && va.minute == this.minute
                    && va.second == this.second;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each valid time has a distinct seconds count, which keeps this consistent with equals.
        return getSeconds();
    }
}
