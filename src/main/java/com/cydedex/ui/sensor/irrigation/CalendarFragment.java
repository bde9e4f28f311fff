package com.cydedex.ui.sensor.irrigation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.Irrigation.IrrigationUtil;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 日历: this month's calendar with an irrigation mark on each day a schedule waters (MonthView
 * leaves out past, skipped and, greyed, completed days).
 */
public class CalendarFragment extends IrrigationPage {

    MonthView monthView;

    public static CalendarFragment newInstance(DeviceItem device, AccessItem access) {
        return withItems(new CalendarFragment(), device, access);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        super.onCreateView(inflater, container);
        monthView = new MonthView(getActivity());
        return monthView;
    }

    @Override
    protected void loadData() {
        loadSchedules(() -> loadRecords((code, list) -> monthView.setFirstInfo(scheduledDays())));
    }

    /** The date keys of this month's days on which some schedule waters. */
    private ArrayList<Integer> scheduledDays() {
        Calendar month = Calendar.getInstance();
        int year = month.get(Calendar.YEAR);
        int m = month.get(Calendar.MONTH) + 1;
        ArrayList<Integer> days = new ArrayList<>();
        for (int day = 1; day <= month.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
            for (IrrigationSchedule schedule : IrrigationUtil.getSchedules()) {
                if (IrrigationUtil.runsOn(schedule, year, m, day)) {
                    days.add(DateUtil.toDateKey(year, m, day));
                    break;
                }
            }
        }
        return days;
    }
}
