package com.cydedex.ui.sensor.irrigation;

import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.Irrigation.IrrigationUtil;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 计划列表: the controller's schedules, each with its name, local start time and the enabled zones
 * it waters.
 */
public class ScheduleListFragment extends IrrigationPage {

    public static ScheduleListFragment newInstance(DeviceItem device, AccessItem access) {
        return withItems(new ScheduleListFragment(), device, access);
    }

    @Override
    protected void loadData() {
        loadSchedules(this::showSchedules);
    }

    private void showSchedules() {
        List<String> texts = new ArrayList<>();
        for (IrrigationSchedule schedule : IrrigationUtil.getSchedules()) {
            StringBuilder text = new StringBuilder(schedule.schedule_name).append("  ").append(schedule.getSectionTime());
            for (HoleItem hole : schedule.getWorkingHole()) {
                text.append("  ").append(hole.getHoleName());
            }
            texts.add(text.toString());
        }
        showRows(texts);
    }
}
