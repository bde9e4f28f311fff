/*
 * Holds one repeating on and off schedule: a bit mask of weekdays plus a time slice given in
 * seconds from midnight. The slice's start holds the off time and its end holds the on time, so
 * every setter and getter here maps on and off to end and start in that way. fromJsonObj fills the
 * mask and both times from "H:M" strings, and formatTime renders a seconds value as zero-padded
 * text in 24-hour or 12-hour form.
 */
package com.cydedex.data;

import com.cydedex.AppResources;
import com.cydedex.common.TimeOfDay;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import app.model2.JsonModel;
import app.util2.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleData extends JsonModel {

    private static final long serialVersionUID = 1L;

    private final static  int HALF_DAY_HOURS = 12;
    private final static String TIME_FORMAT = ":";

    public final static int INDEX_SUN = 0;
    public final static int INDEX_MON = 1;
    public final static int INDEX_TUE = 2;
    public final static int INDEX_WED = 3;
    public final static int INDEX_THU = 4;
    public final static int INDEX_FRI = 5;
    public final static int INDEX_SAT = 6;

    public final static int TYPE_NOTIFY = 1;
    public final static int TYPE_CAMERA = 2;
    public final static int TYPE_LIVEVIDEO = 4;
    /**
     * Type values are powers of two, so they can be combined as bit flags.
     */
    public final static int TYPE_ANSWERING = 8;
    public final static int TYPE_LIGTHT_SHCE = 16;

    /**
     * Bit i set means weekday index i is selected, e.g. Monday and Wednesday give 2 + 8 = 10.
     */
    public int day = 0;
    public int is_limit = 0;
    public TimeSliceItem time;

    public static ScheduleData createFromJson(JSONObject obj) {
        return createFromJson(ScheduleData.class,obj);
    }

    /**
     * 设置选了的日期
     */
    public void setSelectDay(int index, boolean add) {
        // Indexes outside 0..6 are ignored. add=true always sets the bit; add=false always
        // clears.
        if (index < 0 || index > INDEX_SAT) return;
        int dayBit = 1 << index;
        if (add) day |= dayBit;
        else day &= ~dayBit;
    }

    public boolean isSelectedDay(int index) {
        // Does no range check, e.g. index 3 tests the bit worth 8.
        return (day & (1 << index)) != 0;
    }

    public void setOnTime(int h, int m) {
        if(time == null){
            // With no slice yet, the off side starts at 0; e.g. 7:30 stores 7*3600 + 30*60 = 27000
            // as the on time.
            time = new TimeSliceItem(0, h * 3600 + m * 60);
        }else{
            time.end = h * 3600 + m * 60;
        }
    }
    public void setOffTime(int h, int m) {
        if(time == null){
            time = new TimeSliceItem(h * 3600 + m * 60, 0);
        }else{
            time.start = h * 3600 + m * 60;
        }
    }

    public void setOnSeconds(int second) {
        if(time == null){
            time = new TimeSliceItem(0, second);
        }else{
            time.end = second;
        }
    }

    public void setOffSeconds(int second) {
        if(time == null){
            time = new TimeSliceItem(second, 0);
        }else{
            time.start = second;
        }
    }

    public int getOnSeconds() {
        // Returns 0 while no slice exists, the same value as midnight.
        return time == null ? 0 : (int)time.end;
    }

    public int getOffSeconds() {
        return time == null ? 0 : (int)time.start;
    }

    public void setTime(int start, int end) {
        if(time == null){
            time = new TimeSliceItem(start, end);
        }else {
            time.start = start;
            time.end = end;
        }
    }

    public void resetTime() {
        time = null;
    }

    public String timeToString(boolean start, boolean is_24) {
        int time;
        // start=true reads the off time, matching the start side of the slice.
        if (start) time = getOffSeconds();
        else time = getOnSeconds();

        return formatTime(time, is_24);
    }

    public static String formatTime(int seconds, boolean is_24) {
        StringBuilder sb = new StringBuilder();
        TimeOfDay timeOfDay = TimeOfDay.fromSeconds(seconds);
        int hour = timeOfDay.hour();
        int display_hour = 0;
        int am_pm = 0;
        // am_pm is 1 for hours below 12 and picks the AM string; hours 12 and up give 0 and the PM
        // string.
        if (HALF_DAY_HOURS > hour) {
            am_pm = 1;
        }
        if (is_24) display_hour = hour;
        else display_hour = hour % HALF_DAY_HOURS;
        // In 12-hour form hour 0 shows as 12 AM and hour 12 as 12 PM, e.g. 13:05 renders as
        // "01:05" followed by the PM string.
        if (!is_24 && display_hour == 0) display_hour = HALF_DAY_HOURS;
        if (9 < display_hour) sb.append(display_hour + TIME_FORMAT);
        else sb.append("0" + display_hour + TIME_FORMAT);

        if (9 < timeOfDay.minute()) sb.append("" + timeOfDay.minute());
        else sb.append("0" + timeOfDay.minute());

        // The AM or PM text is appended with no space; 24-hour output has no suffix.
        if (!is_24) sb.append(AppUtils.getStringRes(am_pm == 0 ? AppResources.string.pm : AppResources.string.am));
        return sb.toString();
    }

    @Override
    public boolean fromJsonObj(JSONObject obj) {
        try {
            // repeat_day, off_at and on_at are required; a missing key throws and the method
            // returns false, while is_limit keeps its old value when absent.
            day = obj.getInt("repeat_day");
            if(obj.has("is_limit")) {
                is_limit = obj.getInt("is_limit");
            }
            String offTime = obj.getString("off_at");
            String onTime = obj.getString("on_at");

            // Each time must hold at least two parts split on ":", e.g. "07:30" gives hour 7 and
            // minute 30; a shorter or non-numeric value throws and any fields already set stay
            // changed.
            String[] offTimes = offTime.split(TIME_FORMAT);
            String[] onTimes = onTime.split(TIME_FORMAT);

            // The off time is set first, so on a null slice it creates the slice and the on time
            // then fills its end.
            setOffTime(Integer.valueOf(offTimes[0]), Integer.valueOf(offTimes[1]));
            setOnTime(Integer.valueOf(onTimes[0]), Integer.valueOf(onTimes[1]));

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
