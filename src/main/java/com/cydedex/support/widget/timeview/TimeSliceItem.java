/*
 * A time range within one day, with start and end as offsets in seconds (0–86400 per the field
 * notes), plus a color and a repeat_day value. Equality and hashing use only start and end, so
 * ranges that differ only in color are equal. clone goes through the copy constructor.
 */
package com.cydedex.support.widget.timeview;

import android.graphics.Color;

import java.io.Serializable;

public class TimeSliceItem implements Serializable, Cloneable{
	private static final long serialVersionUID = 1L;
	
	public static final int DAY_SECONDS 	= 24 * 60 * 60;
	public static final int DAY_MILLIS 		= 24 * 60 * 60 * 1000;
	
	public long		start	= 0;		/** 0 - 86400	*/
	public long		end		= 0;		/** 0 - 86400	*/
	public int		color;
	public int		repeat_day = 0;
	
	public TimeSliceItem(TimeSliceItem src) {
		start = src.start;
		end = src.end;
		color = src.color;
		repeat_day = src.repeat_day;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof TimeSliceItem) {
			TimeSliceItem other = (TimeSliceItem)o;
			return (start == other.start && end == other.end);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return 31 * (int)(start ^ (start >>> 32)) + (int)(end ^ (end >>> 32));
	}
	
	@Override
	public TimeSliceItem clone() {
		return new TimeSliceItem(this);
	}
	
	public TimeSliceItem(int color) {
		this.color = color;
	}
	
	/**
	 * Defaults the color to Color.GREEN.
	 */
	public TimeSliceItem(long start, long end) {
		this(start, end, Color.GREEN);
	}

	public TimeSliceItem(long start, long end, int color) {
		this.start = start;
		this.end = end;
		this.color = color;
	}
}
