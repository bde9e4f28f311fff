/*
 * Represents a calendar date as year, month 1 to 12 and day, with no time of day. Instances come
 * from the current time, epoch milliseconds, a "-"-separated string or checked year, month and day
 * values. Parsing and fromYMD return null for dates outside years 1900 to 2298 or with impossible
 * days. addDays moves the date in place by carrying overflow from day into month into year.
 * getBeginMillis and getEndMillis turn the date back into UTC epoch bounds.
 */
package com.cydedex.common;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarDate implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DATE_FORMAT = "-";
    public static final int MIN_VALID_YEAR = 1900;
    public static final int MAX_VALID_YEAR = 2299;

    public static final int DAY_SECONDS = 60 * 60 * 24;
    public static final int DAY_MILLIS = DAY_SECONDS * 1000;

    /**
     * Index 0 is padding so that months 1 to 12 index directly; February's leap day is added in
     * daysOnMonth.
     */
    public static final int[] MONTH_DAYS = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    int year;
    int month;
    int day;

    /**
     * A null argument gives today's date in the default time zone; Calendar.MONTH is zero-based,
     * hence the +1.
     */
    public CalendarDate(CalendarDate time) {
        if (null != time) {
            year = time.year;
            month = time.month;
            day = time.day;
        } else {
            Calendar dateTime = Calendar.getInstance();
            year = dateTime.get(Calendar.YEAR);
            month = dateTime.get(Calendar.MONTH) + 1;
            day = dateTime.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Fields are read in the device's default time zone, so the same instant can give different
     * days on different devices.
     */
    public CalendarDate(long date) {
        Calendar datetime = Calendar.getInstance();
        datetime.setTimeInMillis(date);
        year = datetime.get(Calendar.YEAR);
        month = datetime.get(Calendar.MONTH) + 1;
        day = datetime.get(Calendar.DAY_OF_MONTH);
    }

    private CalendarDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public CalendarDate(Date date) {
        this(date.getTime());
    }

    public CalendarDate(long date, TimeZone timeZone) {
        Calendar datetime = Calendar.getInstance();
        datetime.setTimeInMillis(date);
        if (timeZone == null) {
            // A null zone falls back to UTC rather than to the device zone.
            datetime.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        } else {
            datetime.setTimeZone(timeZone);
        }
        year = datetime.get(Calendar.YEAR);
        month = datetime.get(Calendar.MONTH) + 1;
        day = datetime.get(Calendar.DAY_OF_MONTH);
    }

    public CalendarDate() {
        Calendar dateTime = Calendar.getInstance();

        year = dateTime.get(Calendar.YEAR);
        month = dateTime.get(Calendar.MONTH) + 1;
        day = dateTime.get(Calendar.DAY_OF_MONTH);
    }

    private static boolean isLeapYear(int year) {
        // Gregorian rule: 1900 is not leap (divisible by 100 but not 400), while 2000 is leap
        // (divisible by 400).
        return (((year % 4 == 0) && (year % 100 != 0)) || (0 == year % 400));
    }

    /**
     * @param year 年
     * @param month  月 1-12
     * @return  对应月的天数
     */
    private static int daysOnMonth(int year, int month) {
        if ((2 == month) && isLeapYear(year)) {
            return MONTH_DAYS[month] + 1;
        }
        // Months outside 1 to 12 give 0, which makes isValidDate fail for any day.
        if ((1 <= month) && (month <= 12)) {
            return MONTH_DAYS[month];
        }
        return 0;
    }


    public static CalendarDate fromString(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        // Expects exactly three parts, such as "Y-M-D"; a non-numeric part makes Integer.valueOf
        // throw NumberFormatException instead of returning null.
        String[] timeSplit = date.split(DATE_FORMAT);
        if (timeSplit.length != 3) {
            return null;
        }
        return CalendarDate.fromYMD(Integer.valueOf(timeSplit[0]), Integer.valueOf(timeSplit[1]), Integer.valueOf(timeSplit[2]));
    }

    public static CalendarDate fromYMD(int year, int month, int day) {
        if (!CalendarDate.isValidDate(year, month, day))
            return null;
        return new CalendarDate(year, month, day);
    }

    private static boolean isValidDate(int year, int month, int day) {
        // The upper bound is strict, so the accepted years are 1900 to 2298.
        return ((MIN_VALID_YEAR <= year) && (MAX_VALID_YEAR > year))
                && ((1 <= month) && (12 >= month))
                && ((1 <= day) && (daysOnMonth(year, month) >= day ));
    }

    private boolean rectifyDay(int dayOfMonth) {
        if (0 >= dayOfMonth) {
            this.month -= 1;
            // Example stepping backward: day 1 of month 1 plus -1 gives 0, the month becomes 0,
            // rectifyMonth turns that into December of the previous year, and the recursion sets
            // the day to 0 + 31 = 31.
            return rectifyMonth() ? rectifyDay(dayOfMonth + daysOnMonth(this.year, this.month)) : false;
        }
        int totalDaysOfMonth = daysOnMonth(this.year, this.month);
        if (totalDaysOfMonth < dayOfMonth) {
            this.month += 1;
            // Example stepping forward: day 31 of January plus 1 gives 32, which exceeds 31, so
            // the month becomes 2 and the recursion sets the day to 32 - 31 = 1.
            return rectifyMonth() ? rectifyDay(dayOfMonth - totalDaysOfMonth) : false;
        }else{
            this.day = dayOfMonth;
        }
        return true;
    }

    private boolean rectifyMonth() {
        if (0 >= this.month) {
            int carry = -this.month;
            this.year -= (carry / 12 + 1);
            // Example: month -13 gives carry 13, the year drops by 2 and the month becomes 12 - 1
            // = 11, which is November two years back.
            this.month = 12 - carry % 12;
        } else if (12 < this.month) {
            this.year += (this.month - 1) / 12;
            this.month = this.month % 12;
            // Example: month 24 adds 23 / 12 = 1 year, and 24 % 12 = 0 is mapped to 12.
            this.month = 0 == this.month ? 12 : this.month;
        }
        return ( MIN_VALID_YEAR <= year) && (MAX_VALID_YEAR > year );
    }

    public CalendarDate addDays(int days) {
        // Changes this instance and returns it; a caller that needs the old date should copy it
        // first with the copy constructor.
        if (!this.rectifyDay(this.day + days))
            throw new RuntimeException("The date is out of limited.");
        return this;
    }

    /**
     * @return 1:     本日期晚于date
     *          0:     两个日期相同
     *         -1:     本日期早于date
     */
    public int compareTo(CalendarDate date) {
        // Compares year, then month, then day; a null argument throws NullPointerException.
        if (this.year < date.year) {
            return -1;
        } else if (date.year < this.year) {
            return 1;
        }
        if (this.month < date.month) {
            return -1;
        } else if (date.month < this.month) {
            return 1;
        }
        if (this.day < date.day) {
            return -1;
        } else if (date.day < this.day) {
            return 1;
        }
        return 0;
    }

    public int year() {
        return this.year;
    }

    public int month() {
        return this.month;
    }

    public int day() {
        return this.day;
    }

    /**
     * @return 获取当天开始时刻的时间戳
     */
    public long getBeginMillis()
    {
        // Date.UTC takes the year minus 1900 and a zero-based month, so the result is midnight UTC
        // whatever zone built this date.
        return Date.UTC(year-1900, month-1, day, 0, 0, 0);
    }

    /**
     * @return 获取当天结束时刻的时间戳
     */
    public long getEndMillis()
    {
        // DAY_MILLIS is 86,400,000, so this is the next day's begin instant.
        return getBeginMillis() + CalendarDate.DAY_MILLIS;
    }

    @Override
    public String toString() {
        String month = "";
        if (9 < this.month) {
            month += this.month;
        } else {
            // Pads single-digit months and days with a leading zero, producing output that
            // fromString parses back.
            month += "0" + this.month;
        }
        String day = "";
        if (9 < this.day) {
            day += this.day;
        } else {
            day += "0" + this.day;
        }
        return this.year + DATE_FORMAT + month + DATE_FORMAT + day;
    }

    @Override
    public boolean equals(Object v) {
        if(v != null && v instanceof CalendarDate) {
            CalendarDate va = (CalendarDate) v;
            return va.year == this.year && va.month == this.month
                    && va.day == this.day;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal dates give equal hashes, which keeps this consistent with equals.
        return (year * 12 + month) * 31 + day;
    }

    /**
     * @return 获取当前月的最后一天
     */
    public CalendarDate getLastDayThisMonth() {
        // Goes through fromYMD, so it returns null when the year is outside the valid range.
        return CalendarDate.fromYMD(year(), month(), CalendarDate.daysOnMonth(year(), month()));
    }
}
