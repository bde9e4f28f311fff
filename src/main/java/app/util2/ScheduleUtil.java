/*
 * Converts schedule data into per-weekday lists of time slices, and converts those lists into
 * JSON. A week is a seven-element list indexed 0 to 6, holding null for days without slices and
 * otherwise a list of TimeSliceItem with start and end in seconds since midnight.
 * buildDayColoredSlices, addScheduleToWeek and appendScheduleSlices build such weeks from
 * ScheduleData, and addScheduleToWeek splits ranges that pass midnight. toRepeatJson and
 * toOnceJson turn a week into a JSON array string, with formatTime rendering each time as HH:MM.
 */
package app.util2;

import android.content.Context;

import com.cydedex.AppResources;
import com.cydedex.data.ScheduleData;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ScheduleUtil {

    /**
     * Returns null for no schedules. The same sched.time object is added to every selected day,
     * and its color is set in place: gray when is_limit is 0, red otherwise.
     */
    public static List buildDayColoredSlices(Context context, List schedules) {
        if (CommonUtils.isListEmpty(schedules)) {
            return null;
        }
        List days = new ArrayList();
        for (int i = 0; i < 7; ++i) {
            days.add(null);
        }

        for (Object obj : schedules) {
            ScheduleData sched = (ScheduleData) obj;
            if (sched.is_limit == 0) {
                sched.time.color = context.getResources().getColor(AppResources.color.gray_4);
            } else {
                sched.time.color = context.getResources().getColor(AppResources.color.red);
            }

            for (int day = 0; day < 7; ++day) {
                if (sched.isSelectedDay(day)) {
                    List daySlices = (List) days.get(day);
                    if (daySlices == null) {
                        daySlices = new ArrayList();
                        days.set(day, daySlices);
                    }
                    daySlices.add(sched.time);
                }
            }
        }
        return days;
    }

    public static String toRepeatJson(Context context, List daySlices) {
        JSONArray arr = new JSONArray();

        if (CommonUtils.isListEmpty(daySlices)) {
            return arr.toString();
        }

        // Slices with equal start and end on different days become one entry whose repeat_day has
        // bit 1 << day set for each of those days. Example: 08:00–09:00 on days 0 and 2 gives
        // repeat_day 5.
        List merged = new ArrayList();
        for (int day = 0; day < daySlices.size(); ++day) {
            List dayList = (List) daySlices.get(day);
            if (dayList == null) continue;

            for (Object sliceObj : dayList) {
                TimeSliceItem slice = (TimeSliceItem) sliceObj;
                boolean matched = false;

                // Check if this slice time range already exists in merged
                for (int m = 0; m < merged.size(); ++m) {
                    TimeSliceItem existing = (TimeSliceItem) merged.get(m);
                    if (slice.start == existing.start && slice.end == existing.end) {
                        existing.repeat_day |= (1 << day);
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    // Overwrites repeat_day on the caller's slice object and keeps that object as
                    // the merged entry.
                    slice.repeat_day = 1 << day;
                    merged.add(slice);
                }
            }
        }

        for (int m = 0; m < merged.size(); ++m) {
            TimeSliceItem slice = (TimeSliceItem) merged.get(m);
            try {
                JSONObject obj = new JSONObject();
                // Here start is written as off_at and end as on_at.
                obj.put("off_at", formatTime(slice.start));
                obj.put("on_at", formatTime(slice.end));
                obj.put("repeat_day", slice.repeat_day);
                arr.put(obj);
            } catch (Exception e) {
                // ignore
            }
        }
        return arr.toString();
    }

    public static List addScheduleToWeek(List daySlices, ScheduleData sched) {
        // Returns the week unchanged when there is nothing to add; a null week is created with
        // seven null days.
        if (sched == null || (sched.time == null && sched.day == 0)) {
            return daySlices;
        }

        if (daySlices == null) {
            daySlices = new ArrayList();
            for (int i = 0; i < 7; ++i) {
                daySlices.add(null);
            }
        }

        for (int day = 0; day < 7; ++day) {
            if (sched.isSelectedDay(day)) {
                TimeSliceItem slice = sched.time;
                if (slice == null) continue;

                List dayList = (List) daySlices.get(day);
                if (dayList == null) {
                    dayList = new ArrayList();
                    daySlices.set(day, dayList);
                }

                // Example for day 6 with start 79200 (22:00) and end 7200 (02:00): day 6 gets
                // 79200–86400, and day 0, wrapping round, gets 0–7200. A start equal to a non-zero
                // end also takes the split branch.
                if (slice.end > slice.start) {
                    // Same-day plan: start < end
                    dayList.add(slice);
                } else if (slice.end == 0) {
                    // End time is 00:00 — run until the end of the day
                    TimeSliceItem day24h = new TimeSliceItem(slice.start, 24 * 3600L);
                    dayList.add(day24h);
                } else {
                    // Cross-midnight plan: start > end
                    // Segment 1: current day start → end of day (86400s)
                    TimeSliceItem seg1 = new TimeSliceItem(slice.start, 24 * 3600L);
                    dayList.add(seg1);

                    // Segment 2: next day 0:00 → slice.end
                    int nextDay = (day == 6) ? 0 : day + 1;
                    List nextList = (List) daySlices.get(nextDay);
                    if (nextList == null) {
                        nextList = new ArrayList();
                        daySlices.set(nextDay, nextList);
                    }
                    TimeSliceItem seg2 = new TimeSliceItem(0L, slice.end);
                    nextList.add(seg2);
                }
            }
        }
        return daySlices;
    }

    public static String toOnceJson(List daySlices) {
        JSONArray arr = new JSONArray();
        if (CommonUtils.isListEmpty(daySlices)) {
            return arr.toString();
        }

        // Only day 0 is read; each of its slices goes out with repeat_day 1, start as on_at and
        // end as off_at.
        List dayZero = (List) daySlices.get(0);
        if (dayZero == null) {
            return arr.toString();
        }

        for (Object sliceObj : dayZero) {
            TimeSliceItem slice = (TimeSliceItem) sliceObj;
            try {
                JSONObject obj = new JSONObject();
                obj.put("on_at", formatTime(slice.start));
                obj.put("off_at", formatTime(slice.end));
                obj.put("repeat_day", 1);
                arr.put(obj);
            } catch (Exception e) {
                // ignore
            }
        }
        return arr.toString();
    }

    public static List appendScheduleSlices(List daySlices, ScheduleData sched) {
        if (sched == null || (sched.time == null && sched.day == 0)) {
            return daySlices;
        }

        // Unlike addScheduleToWeek, this adds sched.time as-is to each selected day, with no split
        // at midnight and one object shared by those days.
        if (daySlices == null) {
            daySlices = new ArrayList();
            for (int i = 0; i < 7; ++i) {
                daySlices.add(null);
            }
        }

        for (int day = 0; day < 7; ++day) {
            if (sched.isSelectedDay(day)) {
                List dayList = (List) daySlices.get(day);
                if (dayList == null) {
                    dayList = new ArrayList();
                    daySlices.set(day, dayList);
                }
                dayList.add(sched.time);
            }
        }
        return daySlices;
    }

    public static String formatTime(long seconds) {
        // Values of a day or more wrap, so 86400 prints as 00:00; leftover seconds are dropped.
        if (86400L <= seconds) {
            seconds %= 86400L;
        }
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;

        // Each part gets a leading zero below 10. Example: 34200 is 9 h 30 min and gives 09:30.
        if (hours > 9L && minutes > 9L) {
            return hours + ":" + minutes;
        } else if (hours > 9L) {
            return hours + ":0" + minutes;
        } else if (minutes > 9L) {
            return "0" + hours + ":" + minutes;
        } else {
            return "0" + hours + ":0" + minutes;
        }
    }
}
