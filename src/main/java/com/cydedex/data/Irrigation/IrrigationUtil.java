package com.cydedex.data.Irrigation;

import com.cydedex.data.IrrigationAlarmItem;
import com.cydedex.data.device.HoleItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The irrigation controller shown now: its zones (holes), schedules and watering records as the
 * pages last loaded them, and the calendar's rules on them. Months are 1-based; a schedule's
 * repeat_day is a weekday bit mask (bit 0 Sunday) and its canceled_dates are "yyyy-MM-dd".
 */
public class IrrigationUtil {

    private static List<HoleItem> holes = new ArrayList<>();
    private static List<IrrigationSchedule> schedules = new ArrayList<>();
    private static List<IrrigationAlarmItem> records = new ArrayList<>();

    public static void setHoles(List<HoleItem> list) {
        holes = list == null ? new ArrayList<HoleItem>() : list;
    }

    public static void setSchedules(List<IrrigationSchedule> list) {
        schedules = list == null ? new ArrayList<IrrigationSchedule>() : list;
    }

    public static List<IrrigationSchedule> getSchedules() {
        return schedules;
    }

    public static void setRecords(List<IrrigationAlarmItem> list) {
        records = list == null ? new ArrayList<IrrigationAlarmItem>() : list;
    }

    /** The zone at this index of the controller's list, or null when there is none. */
    public static HoleItem getHole(int index) {
        return index >= 0 && index < holes.size() ? holes.get(index) : null;
    }

    /** Whether a schedule waters on that day of the week. */
    public static boolean runsOn(IrrigationSchedule schedule, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day);
        return (schedule.repeat_day & (1 << (c.get(Calendar.DAY_OF_WEEK) - 1))) != 0;
    }

    /** A day is skipped when every schedule that waters on it has that date canceled. */
    public static boolean isSkipped(int year, int month, int day) {
        String date = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
        boolean runs = false;
        for (IrrigationSchedule schedule : schedules) {
            if (runsOn(schedule, year, month, day)) {
                runs = true;
                if (!schedule.canceled_dates.contains(date)) {
                    return false;
                }
            }
        }
        return runs;
    }

    /** A day is completed when a watering record was made on it. */
    public static boolean isCompleted(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        for (IrrigationAlarmItem record : records) {
            c.setTimeInMillis(record.create_time);
            if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) + 1 == month && c.get(Calendar.DAY_OF_MONTH) == day) {
                return true;
            }
        }
        return false;
    }
}
