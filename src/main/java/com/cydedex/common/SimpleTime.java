/*
 * Holds a time of day as hour, minute and second, with 00:00:00 also serving as the empty value.
 * The setters ignore out-of-range values, and the factories fromHMS and fromString return null for
 * them, while fromSeconds and addSeconds build a value from a count of seconds taken modulo one
 * day. getSeconds converts back to that count and also serves as hashCode, and compareTo orders
 * the fields in turn. toString writes zero-padded HH:mm:ss, which fromString reads back, along
 * with HH:mm.
 */
package com.cydedex.common;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 简单的时间数据对象
 * 
 */
public class SimpleTime implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * 天的毫秒数：1000 * 60 * 60 * 24
	 */
	protected static final int DAY_MILLIS = 86400000;
	
	/**
	 * 天的的秒数：60 * 60 * 24
	 */
	protected static final int DAY_SECONDS = 86400;
	
	int hour, minute, second;
	
	/**
	 * 空时间
	 */
	public SimpleTime() {
		this.hour = 0;
		this.minute = 0;
		this.second = 0;
	}
	
	/**
	 * @param time
	 */
	public SimpleTime(SimpleTime time) {
		if (time != null) {
			this.hour = time.hour;
			this.minute = time.minute;
			this.second = time.second;
		} else {
			this.hour = 0;
			this.minute = 0;
			this.second = 0;
		}
	}
	
	/**
	 * 清空
	 */
	public SimpleTime resetEmpty() {
		this.hour = 0;
		this.minute = 0;
		this.second = 0;
		return this;
	}
	
	/**
	 * 是否空(00:00:00)
	 * @return
	 */
	public boolean isEmpty() {
		return hour == 0 && minute == 0 && second == 0;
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
	
	/**
	 * 设置小时
	 * @param hour
	 * @return 原始时间
	 */
	public int setHour(int hour) {
		int orgHour = this.hour;
		// An out-of-range hour leaves the field unchanged; the previous value is returned either
		// way.
		if (hour >= 0 && hour < 24) {
			this.hour = hour;
		}
		return orgHour;
	}
	
	/**
	 * 设置分钟
	 * @param minute
	 * @return 原始时间
	 */
	public int setMinute(int minute) {
		int orgMinute = this.minute;
		if (minute >= 0 && minute < 60) {
			this.minute = minute;
		}
		return orgMinute;
	}
	
	/**
	 * 设置秒
	 * @param second
	 * @return 原始时间
	 */
	public int setSecond(int second) {
		int orgSecond = this.second;
		if (second >= 0 && second < 60) {
			this.second = second;
		}
		return orgSecond;
	}
	
	/**
	 * 获取时间的秒。 = 小时 * 3600 + 分钟 * 60 + 秒
	 * @return
	 */
	public int getSeconds() {
		return this.hour * 3600 + this.minute * 60 + this.second;
	}
	
	/**
	 * 添加时间后，自动调整
	 * @param offset
	 * @return
	 */
	public SimpleTime addSeconds(int offset) {
		// 23:59:30 plus 45 gives 86415 % 86400 = 15, which is 00:00:15. Java's % keeps the
		// dividend's sign, so 00:00:10 minus 20 gives -10, which the next step lifts to 86390, or
		// 23:59:50.
		int total = (getSeconds() + offset) % DAY_SECONDS;
		if (total < 0) {
			total += DAY_SECONDS;
		}
		SimpleTime tmp = fromSeconds(total);
		this.hour = tmp.hour;
		this.minute = tmp.minute;
		this.second = tmp.second;
		return this;
	}
	
	/**
	 * Returns -1, 0 or 1, and -2 for a null argument, so a test on the sign alone reads null as
	 * this time being earlier.
	 */
	public int compareTo(SimpleTime to) {
		if (to != null) {
			if (this.hour < to.hour) {
				return -1;
			} else if (this.hour > to.hour) {
				return 1;
			} else if (this.minute < to.minute) {
				return -1;
			} else if (this.minute > to.minute) {
				return 1;
			} else if (this.second < to.second) {
				return -1;
			} else if (this.second > to.second) {
				return 1;
			} else {
				return 0;
			}
		}
		
		return -2;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof SimpleTime) {
			SimpleTime st = (SimpleTime)obj;
			return st.hour == this.hour && st.minute == this.minute && st.second == this.second;
		} 
		return false;
	}

	@Override
	public int hashCode() {
		// Equal fields give equal seconds, so this agrees with equals.
		return getSeconds();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append((9 < hour) ? (hour + ":") : "0" + hour + ":");
		builder.append((9 < minute) ? (minute + ":") : "0" + minute + ":");
		builder.append((9 < second) ? ("" + second) : "0" + second);
		return builder.toString();
	}
	
	/**
	 *  按字符序列创建对象
	 * @param str
	 * @return
	 */
	public static SimpleTime fromString(String str) {
		if (!TextUtils.isEmpty(str)) {
			// Three parts give hour, minute and second, and two give hour and minute with zero
			// seconds. A non-numeric part throws NumberFormatException out of this method, while
			// out-of-range values give null through fromHMS.
			String[] strs = str.split(":");
			if (strs.length == 3) {
				int h = Integer.valueOf(strs[0]);
				int m = Integer.valueOf(strs[1]);
				int s = Integer.valueOf(strs[2]);
				return fromHMS(h, m, s);
			} else if (strs.length == 2) {
				int h = Integer.valueOf(strs[0]);
				int m = Integer.valueOf(strs[1]);
				return fromHMS(h, m, 0);
			}
		}
		return null;
	}
	
	/**
	 * 按小时分钟秒创建
	 * @param h
	 * @param m
	 * @param s
	 * @return SimpleTime
	 */
	public static SimpleTime fromHMS(int h, int m, int s) {
		return isValidTime(h, m, s) ? new SimpleTime(h, m, s) : null;
	}

	/**
	 * 从总秒数独到时间对象
	 * @param seconds 超过1天秒数时取余
	 * @return 
	 */
	public static SimpleTime fromSeconds(int seconds) {
		// 3725 gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 5 seconds, or 01:02:05; 90000 is
		// first reduced to 3600, which gives 01:00:00.
		seconds = (DAY_SECONDS <= seconds) ? (seconds % DAY_SECONDS) : seconds;
		int h = seconds / 3600;
		int m = ((seconds % 3600) / 60);
		int s = seconds % 60;
		return new SimpleTime(h, m, s);
	}
	
	/**
	 * 简单的时间数据对象
	 * @param hour
	 * @param minute
	 * @param second
	 */
	private SimpleTime(int hour, int minute, int second) {
		// Skips validation; fromHMS calls it only after isValidTime passes, and fromSeconds calls
		// it with values it has already reduced.
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}
	
	/**
	 * 判断时间数据有效性
	 * @param hour
	 * @param minute
	 * @param second
	 * @return
	 */
	private static boolean isValidTime(int hour, int minute, int second) {
		return	(hour >= 0 && hour < 24) &&
				(minute >= 0 && minute < 60) &&
				(second >= 0 && second < 60);
	}
	
	// 分割符
	public static final String TIME_FORMAT = ":";
	
}
