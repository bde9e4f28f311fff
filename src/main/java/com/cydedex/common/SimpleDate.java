/*
 * Holds a calendar date as separate year, month (1 to 12) and day fields, with no time of day.
 * Instances come from the current clock, a millisecond instant (read in the local zone or a given
 * zone), another instance, or the validating factories fromYMD and fromString, which return null
 * for years outside 1900 to 2298 or for impossible days. addDays moves the date through
 * rectifyDay, which walks month by month using rectifyMonth and daysOnMonth and fails once the
 * year leaves that range. toString and fromString share the "-" separator, and getBeginMillis and
 * getEndMillis turn the date back into millisecond bounds at local midnight.
 */
package com.cydedex.common;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 简单的日期数据对象
 * 
 */
public class SimpleDate implements Serializable {


	private static final long serialVersionUID = 1L;

	/**
	 * 天的毫秒数：1000 * 60 * 60 * 24
	 */
	public static final int DAY_MILLIS = 86400000;
	
	/**
	 * 天的的秒数：60 * 60 * 24
	 */
	public static final int DAY_SECONDS = 86400;
	
	/**
	 * 最小允许年时间
	 */
	public static final int MIN_VALID_YEAR = 1900;
	
	/**
	 * 最大允许年时间
	 */
	public static final int MAX_VALID_YEAR = 2299;
	
	/**
	 * 月天数
	 */
	public static final int[] MONTH_DAYS = new int[]{ 0, 31, 28, 31, 30, 31, 30,
		31, 31, 30, 31, 30, 31 };
	
	/**
	 * month is 1-based, unlike Calendar.MONTH, which is why each constructor adds 1 when reading a
	 * Calendar.
	 */
	int year, month, day;
	
	/**
	 * 默认生成系统时间
	 */
	public SimpleDate() {
		Calendar cal = Calendar.getInstance();
		this.year = cal.get(Calendar.YEAR);
		this.month = cal.get(Calendar.MONTH) + 1;
		this.day = cal.get(Calendar.DATE);
	}

	/**
	 * 拷贝构造
	 * 
	 * @param dat
	 */
	public SimpleDate(SimpleDate dat) {
		if (dat != null) {
			this.year = dat.year;
			this.month = dat.month;
			this.day = dat.day;
		} else {
			Calendar cal = Calendar.getInstance();
			this.year = cal.get(Calendar.YEAR);
			this.month = cal.get(Calendar.MONTH) + 1;
			this.day = cal.get(Calendar.DATE);
		}
	}

	/**
	 * @param millis
	 */
	public SimpleDate(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		this.year = cal.get(Calendar.YEAR);
		this.month = cal.get(Calendar.MONTH) + 1;
		this.day = cal.get(Calendar.DATE);
	}
	
	/**
	 * @param millis
	 * @param zone  时区
	 */
	public SimpleDate(long millis, TimeZone zone) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		if (zone == null) {
			// A null zone falls back to GMT+0; setting the zone after the instant makes the fields
			// below read that same instant in the chosen zone.
			cal.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		} else {
			cal.setTimeZone(zone);
		}
		this.year = cal.get(Calendar.YEAR);
		this.month = cal.get(Calendar.MONTH) + 1;
		this.day = cal.get(Calendar.DATE);
	}

	/**
	 * @param date
	 */
	public SimpleDate(Date date) {
		this(date.getTime());
	}

	/**
	 * 按年月日创建对象
	 * 
	 * @param y
	 * @param m
	 * @param d
	 * @return 日期无效时返回null
	 */
	public static SimpleDate fromYMD(int y, int m, int d) {
		return isValidDate(y, m, d) ? new SimpleDate(y, m, d) : null;
	}

	/**
	 * Private, so building a date from raw numbers from outside must go through fromYMD's
	 * validation.
	 */
	private SimpleDate(int y, int m, int d) {
		this.year = y;
		this.month = m;
		this.day = d;
	}

	/**
	 * 按字符序列创建对象
	 * 
	 * @param str
	 * @return 格式不符或日期无效时返回null
	 */
	public static SimpleDate fromString(String str) {
		if (!TextUtils.isEmpty(str)) {
			// Splits on "-", so "2015-03-07" gives 2015, 3, 7. A non-numeric part gives null.
			String[] strs = str.split(DATE_FORMAT);
			if (strs.length == 3) {
				try {
					int y = Integer.valueOf(strs[0]);
					int m = Integer.valueOf(strs[1]);
					int d = Integer.valueOf(strs[2]);
					return fromYMD(y, m, d);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}
	
	

	public int year() {
		return year;
	}

	public int month() {
		return month;
	}

	public int day() {
		return day;
	}

	/**
	 *  调整到指定的的时间的天数，如果天数发生变化，年月也会跟着变化
	 * @param dayOffset 指定的天数 不允许大于[MIN_VALID_YEAR, MAX_VALID_YEAR)时间范围
	 * @return 本对象
	 */
	public SimpleDate addDays(int dayOffset) {
		// The result may change year and month as well: 2015-01-31 plus 1 gives day 32, which
		// rolls over to 2015-02-01. It throws once the result leaves years 1900 to 2298.
		if (rectifyDay(day + dayOffset)) {
			return this;
		}
		throw new RuntimeException("The date is out of limited.");
	}

	@Override
	public String toString() {
		// Pads month and day to two digits: 2015, 3, 7 gives "2015-03-07", the form fromString
		// reads back.
		String mStr = (9 < month) ? "" + month : "0" + month;
		String dStr = (9 < day) ? "" + day : "0" + day;
		return year + DATE_FORMAT + mStr + DATE_FORMAT + dStr;
	}
	
	/**
	 * 判断与参数对象是否相等
	 * @param obj
	 * @return 相等返回true
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof SimpleDate) {
			SimpleDate dat = (SimpleDate) obj;
			return (dat.year == this.year && dat.month == this.month && dat.day == this.day);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (year * 31 + month) * 31 + day;
	}
	
	/**
	 * 比较日期数据大小
	 * @param dat
	 * @return = 0：相同； < 0 该对象小；> 0 该对象大;
	 */
	public int compareTo(SimpleDate dat) {
		// dat must not be null; the result is always -1, 0 or 1, comparing year, then month, then
		// day.
		if (this.year < dat.year) {
			return -1;
		} else if (this.year > dat.year) {
			return 1;
		} else if (this.month < dat.month) {
			return -1;
		} else if (this.month > dat.month) {
			return 1;
		} else if (this.day < dat.day) {
			return -1;
		} else if (this.day > dat.day) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * 获取该时间开始时刻对应的事件的毫秒
	 * @return
	 */
	public long getBeginMillis() {
		// This Date constructor takes the year as an offset from 1900 and a 0-based month, and
		// returns midnight in the default time zone.
		Date date = new Date(year - 1900,month - 1,day);
		return date.getTime(); 
	}
	
	/**
	 * 获取该时间结束时刻对应的事件的毫秒
	 * @return
	 */
	public long getEndMillis() {
		// The end is the next day's begin, so it works as an exclusive upper bound.
		return getBeginMillis() + DAY_MILLIS;
	}


	/**
	 * 调整日期
	 * @param day
	 * @return
	 */
	private boolean rectifyDay(int day) {
		// A non-positive day borrows from the previous month: 2015-03-01 minus 1 gives day 0, the
		// month steps back to February, and 0 + 28 = 28 recurses to set 2015-02-28.
		if (day <= 0) {
			this.month--;
			if (rectifyMonth()) {
				int offset = daysOnMonth(this.year, this.month);
				return rectifyDay(day + offset);
			}
		} else {
			// Overflow carries the excess into the next month and recurses until the day fits.
			int mDays = daysOnMonth(this.year, this.month);
			if (mDays < day) {
				int offset = day - mDays;
				this.month++;
				if (rectifyMonth()) {
					return rectifyDay(offset);
				}
			} else {
				this.day = day;
				return true;
			}
		}
		// Reached only when rectifyMonth reports that the year fell out of range.
		return false;
	}

	/**
	 * 调整月数（1 <= value <= 12）
	 * @return
	 */
	private boolean rectifyMonth() {

		if (this.month <= 0) { // 向左移动
			// Brings month back into 1 to 12: month 0 becomes December of the previous year, and
			// month -1 gives yCount 0 and mOffset 1, so November of the previous year.
			int yCount = -this.month / 12;
			this.year -= (yCount + 1);
			int mOffset = -this.month % 12;
			this.month = 12 - mOffset;
		} else if (12 < this.month) { // 向右移动
			// Month 13 gives yCount 1 and month 1; month 24 gives yCount 1 and 24 % 12 = 0, which
			// becomes 12.
			int yCount = (this.month - 1) / 12;
			this.year += yCount;
			this.month = this.month % 12;
			if (this.month == 0) this.month = 12;
		}

		// The upper bound is exclusive, matching isValidDate, so 2299 is rejected.
		return ((MIN_VALID_YEAR <= this.year) && (this.year < MAX_VALID_YEAR));
	}

	/**
	 * 是否润年
	 * 
	 * @param year
	 * @return
	 */
	private static boolean isLeapYear(int year) {
		return (	(year % 4 == 0 && year % 100 != 0) || 
					year % 400 == 0);
	}

	/**
	 * 月天数
	 * 
	 * @param month
	 * @return
	 */
	private static int daysOnMonth(int year, int month) {
		// February gains a day in leap years: 2000 is one (divisible by 400) while 1900 is not. A
		// month outside 1 to 12 gives 0, which isValidDate rejects for any day of 1 or more.
		if (month == 2 && isLeapYear(year)) {
			return MONTH_DAYS[month] + 1;
		} else if (1 <= month && month <= 12) {
			return MONTH_DAYS[month];
		}
		return 0;
	}


	/**
	 * 判断日期是否有效
	 * @param y
	 * @param m
	 * @param d
	 * @return
	 */
	private static boolean isValidDate(int y, int m, int d) {
		if (	!(y >= MIN_VALID_YEAR && MAX_VALID_YEAR > y) || // 年超出限制
				!(m >= 1 && 12 >= m)						 || // 月超出限制
			!(d >= 1 && daysOnMonth(y, m) >= d)) {			// 日期超出限制
			return false;
		}
		return true;
	}
	
	/**数据分割*/
	public static final String DATE_FORMAT = "-";
}
