/*
 * Base for timestamped items owned by a user that gives them a relative time label. showTime
 * measures against one clock value shared by all items. That value starts as the device time at
 * class load and is replaced by setServerTime. It does not advance on its own, so labels are only
 * as current as the last setServerTime call.
 */
package com.cydedex.data;

import android.content.Context;

import app.model2.JsonModel;
import app.util2.AppUtils;
import app.util2.CommonUtils;

import com.cydedex.AppResources;

public abstract class EssayItem extends JsonModel
{
    private static final long serialVersionUID = 1L;
	/**归属用户id*/
	abstract public String getUserid();
	
	/**获取时间*/
	abstract public long getTimestamp();

	public static final long ONE_SECOND = 1000L;
	public static final long ONE_MINUTE = 60 * ONE_SECOND;
	public static final long ONE_HOUR = 60 * ONE_MINUTE;
	public static final long ONE_DAY = 24 * ONE_HOUR;
	public static final long TEN_DAYS = 10 * ONE_DAY;

	private static long 				gServerCurrTime = System.currentTimeMillis();

	/**显示时间*/
	public String showTime(Context context)
	{
		// Timestamps must be in milliseconds to match the clock. An interval of 3 hours gives
		// interval / ONE_HOUR = 3 and the hours-ago text with "3", while 90 seconds gives mins = 1
		// and the one-minute text. A negative interval, from a timestamp later than the clock,
		// falls into the first branch.
		long interval = gServerCurrTime - getTimestamp();
		if (interval < ONE_MINUTE)
		{
			return AppUtils.getStringRes(AppResources.string.people_timestamp_a_min_ago);
		}
		else if(interval < ONE_HOUR)
		{
			long mins = interval / ONE_MINUTE;
            if (mins == 1) {
                return AppUtils.getStringRes(AppResources.string.people_timestamp_a_min_ago);
            }
			return AppUtils.getFormattedString(AppResources.string.people_timestamp_mins_ago, String.valueOf(mins));
		}
		else if(interval < ONE_DAY)
		{
			long hours = interval / ONE_HOUR;
            if (hours == 1) {
                return AppUtils.getStringRes(AppResources.string.people_timestamp_a_hour_ago);
            }
			return AppUtils.getFormattedString(AppResources.string.people_timestamp_hours_ago, String.valueOf(hours));
		}
		else if(interval < TEN_DAYS)
		{
			long days = interval / ONE_DAY;
            if (days == 1) {
                return AppUtils.getStringRes(AppResources.string.people_timestamp_a_day_ago);
            }
			return AppUtils.getFormattedString(AppResources.string.people_timestamp_days_ago, String.valueOf(days));
		}
		else {
			return CommonUtils.formatDateMdy(getTimestamp());
		}
	}
	
	public static void setServerTime(long server_time)
	{
		gServerCurrTime = server_time;
	}

	public static long getServerTime() {
		return gServerCurrTime;
	}
}
