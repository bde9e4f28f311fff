/*
 * Holds one scheduled scene-mode task: a start and end time as "H:M" text, a mode number, a
 * weekday bitmask and an id, filled from JSON, from a parcel or by the constructor. Each of these
 * paths also parses start_time into the two-int start array, which getTimeAndMode uses for its
 * zero-padded time. The day-string methods turn the bitmask into a comma-separated list of
 * localized weekday names. Parcel writing and reading must keep the same field order.
 */
package com.cydedex.data.sceneschedule;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydedex.AppResources;
import com.cydedex.data.base.ParcelableItem;
import com.cydedex.support.util.Logger;
import com.nine.nson.Nson;

import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.CommonUtils;

/**
 * 定时任务信息
 */

public class ScheduleInfo extends ParcelableItem {
    /**
     * 开始时间
     */
    public String start_time = "0:0";
    /**
     * 结束时间
     */
    public String end_time = "0:0";
    /**
     * 模式执行模式
     */
    public int mode = 0;
    /**
     * 任务id
     */
    public int id = -1;
    /**
     * 重复星期
     */
    public int repeat_day = 0;

    /**
     * Not written to or read from the parcel, so it returns to 0 after a parcel round trip.
     */
    public int fakeType = 0;

    /**
     * Hour and minute parsed from start_time, e.g. "7:30" gives {7, 30}; it is rebuilt rather than
     * parceled.
     */
    public int[] start = new int[2];

    /**
     * @param start 开始时间
     * @param end 结束时间
     * @param mode 模式
     * @param repeat_day 哪天重复
     */
    public ScheduleInfo(String start, String end, int mode, int repeat_day, int id) {
        this.mode = mode;
        this.repeat_day = repeat_day;
        this.start_time = start;
        this.end_time = end;
        this.start = getTime(start);
        this.id = id;
    }

    /**
     * Splits on ':' and trims each part, so "07 : 5" gives {7, 5}; text without a colon or with
     * non-numeric parts throws instead of returning.
     */
    private int[] getTime(String time) {
        int[] time_arr = new int[2];
        String[] sec = time.split(":");
        time_arr[0] = Integer.parseInt(sec[0].trim());
        time_arr[1] = Integer.parseInt(sec[1].trim());
        return time_arr;
    }

    public ScheduleInfo() {
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            // Nson fills the public fields first, so start can only be derived after it; any parse
            // failure is caught and reported as false.
            Nson.fromJson(this, json);
            this.start = getTime(start_time);
            return true;
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    private static final int[] DATE_IDS = {
            AppResources.string.sun, AppResources.string.mon, AppResources.string.tue,
            AppResources.string.wed, AppResources.string.thu, AppResources.string.fri,
            AppResources.string.sat};

    /**
     * Index 0 is Sunday through 6 Saturday, matching DATE_IDS; with two bits set the loop builds
     * "A, B, ", trim leaves "A, B," and dropping the last char gives "A, B".
     */
    public static String getDaysString(int repeat_day) {
        String string = "";
        for (int day = 0; day < 7; day++) {
            if (CommonUtils.isBitSet(repeat_day, day)) {
                string += AppUtils.getStringRes(DATE_IDS[day]) + ", ";
            }
        }
        string = string.trim();
        if (string.length() == 0)
            return "";
        return string.substring(0, string.length() - 1);
    }

    /** The mode names by mode number: 0 away, 1 home, 2 sleep, 3 custom. */
    private static final int[] MODE_IDS = {AppResources.string.scene_mode_away, AppResources.string.scene_mode_home,
            AppResources.string.scene_mode_sleep, AppResources.string.scene_mode_custom};

    /** The start time, the "switch to" text and the mode name, e.g. "07:30 Switch to Home", the name in the colour. */
    public CharSequence getTimeAndMode(int switchToRes, int colorRes) {
        // An out-of-range mode yields an empty name, so the colour span below covers zero
        // characters.
        String modeName = mode >= 0 && mode < MODE_IDS.length ? AppUtils.getStringRes(MODE_IDS[mode]) : "";
        // With start {7, 5} the time renders as "07:05".
        android.text.SpannableString text = new android.text.SpannableString(String.format("%02d:%02d %s %s",
                start[0], start[1], AppUtils.getStringRes(switchToRes), modeName));
        // The span runs from the end of the text back over the mode name's length, colouring just
        // that name.
        text.setSpan(new android.text.style.ForegroundColorSpan(AppUtils.getResources().getColor(colorRes)),
                text.length() - modeName.length(), text.length(), 0);
        return text;
    }

    /**
     * Same result as the static version, built from this task's own repeat_day.
     */
    public String getDaysString(){
        String string = "";
        for (int i = 0; i < 7; i++) {
            if (CommonUtils.isBitSet(repeat_day, i)){
                string += AppUtils.getStringRes(DATE_IDS[i]) + ", ";
            }
        }
        String trimmed = string.trim();
        Logger.logDebugMessage("string="+string);
        if (trimmed.length() == 0)
            return "";
        return trimmed.substring(0, trimmed.length() - 1);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is start_time, end_time, mode, repeat_day, id; the Parcel constructor reads in
        // exactly this order.
        dest.writeString(start_time);
        dest.writeString(end_time);
        dest.writeInt(mode);
        dest.writeInt(repeat_day);
        dest.writeInt(id);
    }

    protected ScheduleInfo(Parcel in) {
        start_time = in.readString();
        end_time = in.readString();
        mode = in.readInt();
        repeat_day = in.readInt();
        id = in.readInt();
        // Derived here because start itself is not in the parcel.
        start = getTime(start_time);
    }

    public static final Parcelable.Creator<ScheduleInfo> CREATOR = new Parcelable.Creator<ScheduleInfo>() {
        @Override
        public ScheduleInfo createFromParcel(Parcel in) {
            return new ScheduleInfo(in);
        }

        @Override
        public ScheduleInfo[] newArray(int size) {
            return new ScheduleInfo[size];
        }
    };
}
