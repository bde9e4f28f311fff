/*
 * Converts between schedule records and per-day slice lists for the schedule screens, and from
 * slices to a JSON string. schesToSlices and addScheToSlices build seven-slot lists for day
 * indexes 0 to 6, where a slot stays null until a slice lands on that day. slicesToString folds
 * equal slices from several days into one entry with a day bitmask, and formatTime renders seconds
 * as HH:MM.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.content.Context;

import com.cydedex.R;
import com.cydedex.data.ScheduleData;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class SetHelper {

	/**
	 * Seconds in a day, 86400. It is the end of slices that run to midnight and the wrap point in
	 * formatTime.
	 */
	protected static final int DAY_SECONDS = 60 * 60 *24;

	public static List<List<TimeSliceItem>> schesToSlices(Context context, List<ScheduleData> lst) {

        List<List<TimeSliceItem>> ret;
        // A null or empty list returns null rather than seven empty slots, and
        // ScheduleFragment.updateSchedules treats that as no slices.
        if (Utils.isEmpty(lst)) {
			ret = null;
		} else {
			ret = new ArrayList<>();

            int i;
            for (i=0; i<7; i++) {
                ret.add(null);
            }

            for(ScheduleData item : lst) {
                if (item.time == null) {
                    continue;
                }
                // The colour is written into the record's own time object, and that one object is
                // added to every selected day, so a change to one day's slice shows on all of
                // them.
                if (item.is_limit == 0) {
                    item.time.color = context.getResources().getColor(R.color.gray_4);
                } else {
                    item.time.color = context.getResources().getColor(R.color.red);
                }

                for (i=0; i<7; i++) {
                    if (item.isSelectedDay(i)) {
                        List<TimeSliceItem> day = ret.get(i);
                        if (day == null) {
                            day = new ArrayList<>();
                            ret.set(i, day);
                        }

                        day.add(item.time);
                    }
                }
            }
		}

		return ret;
	}

	public static List<List<TimeSliceItem>> addScheToSlices(List<List<TimeSliceItem>> arrayTimeWeek, ScheduleData scheduleData) {
		if( scheduleData != null
				&& (scheduleData.time != null
				|| scheduleData.day != 0) ) {

			if( arrayTimeWeek == null ) {
				arrayTimeWeek = new ArrayList<>();
				for (int i = 0; i < 7; i++) {
					arrayTimeWeek.add(null);
				}
			}

			for (int i = 0; i < 7; i++) {
				if (!scheduleData.isSelectedDay(i)) {
					continue;
				}

				TimeSliceItem item = scheduleData.time;
				if (item == null) {
					continue;
				}

				List<TimeSliceItem> arrayTimeDay = arrayTimeWeek.get(i);
				if (arrayTimeDay == null) {
					arrayTimeDay = new ArrayList<>();
					arrayTimeWeek.set(i, arrayTimeDay);
				}

				// end > start is a slice within the day, and start == end == 0 is a whole day.
				// Anything else crosses midnight and is split, e.g. start 79200 and end 7200 give
				// 79200 to 86400 on day i and 0 to 7200 on the next day.
				if (item.end > item.start) {
					arrayTimeDay.add(item);
				} else if (item.end == item.start && item.end == 0) { // 全天
					arrayTimeDay.add(new TimeSliceItem(item.start, DAY_SECONDS));
				} else { // 需要切分出两个片段
					arrayTimeDay.add(new TimeSliceItem(item.start, DAY_SECONDS));

					// After day 6, the second piece wraps to day 0.
					if (i == 6) { // 最后一天，跨入第 0 天
						List<TimeSliceItem> day0 = arrayTimeWeek.get(0);
						if (day0 == null) {
							day0 = new ArrayList<TimeSliceItem>();
							arrayTimeWeek.set(0, day0);
						}
						arrayTimeWeek.get(0).add(new TimeSliceItem(0, item.end));
					} else {
						List<TimeSliceItem> dayNext = arrayTimeWeek.get(i + 1);
						if (dayNext == null) {
							dayNext = new ArrayList<TimeSliceItem>();
							arrayTimeWeek.set(i + 1, dayNext);
						}
						arrayTimeWeek.get(i + 1).add(new TimeSliceItem(0, item.end));
					}
				}
			}
		}
		
		return arrayTimeWeek;
	}

	public static String slicesToString(Context context, List<List<TimeSliceItem>> arrayTimeWeek) {
        JSONArray retArr = new JSONArray();
		// A null or empty week returns "[]".
		if( !Utils.isEmpty(arrayTimeWeek) ) {
			ArrayList<TimeSliceItem> arrayTargetTime = new ArrayList<>();
            for( int i=0; i<arrayTimeWeek.size(); i++ ) {
				List<TimeSliceItem> arrayTimeDay = arrayTimeWeek.get(i);
				if( arrayTimeDay == null ) {
					continue;
				}

                // Slices with equal start and end on several days become one entry whose
                // repeat_day has bit i set for each day, e.g. 28800 to 43200 on days 1 and 3 gives
                // repeat_day 10. The first such slice object is the one kept, and its repeat_day
                // is overwritten.
                for( TimeSliceItem section : arrayTimeDay ) {
                    boolean doseInsert = false;
	                for( TimeSliceItem targetSection : arrayTargetTime ) {
		                if( section.start == targetSection.start
				                && section.end == targetSection.end ) {
			                targetSection.repeat_day |= (1 << i);
							doseInsert = true;
			                break;
		                }
	                }

					if( !doseInsert ) {
						section.repeat_day = (1 << i);
						arrayTargetTime.add(section);
					}
                }
            }

            for( TimeSliceItem section : arrayTargetTime ) {
                try {
                    JSONObject obj = new JSONObject();
                    // start is written as off_at and end as on_at.
                    obj.put("off_at", formatTime(section.start));
                    obj.put("on_at", formatTime(section.end));
                    obj.put("repeat_day", section.repeat_day);
					retArr.put(obj);
                } catch (Exception e) {
                }
            }
        }

        return retArr.toString();
	}

	public static String formatTime(long seconds) {
		// Values of a day or more wrap, so 86400 prints as 00:00.
		if( DAY_SECONDS <= seconds ) {
			// 开始时间为24时 或 结束时间为24时，都按0时处理
			seconds %= DAY_SECONDS;
		}
		// Leftover seconds below a minute are dropped, and each part below 10 gets a leading zero,
		// e.g. 34200 gives h 9 and m 30, printed as 09:30.
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;

		String sRet;
		if( 9 < h && 9 < m ) {
			sRet = h + ":" + m;
		}
		else if( 9 < h ) {
			sRet = h + ":0" + m;
		}
		else if( 9 < m ) {
			sRet = "0" + h + ":" + m;
		}
		else {
			sRet = "0" + h + ":0" + m;
		}

		return sRet;
	}
}
