package com.cydedex.ui.sensor.irrigation;

import com.cydedex.data.IrrigationAlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;

import java.util.ArrayList;
import java.util.List;

import app.navigation.EventMessage;
import app.util2.DateUtils;

/**
 * 历史: the controller's watering records, newest first; the history menu item (event 28) loads
 * them again.
 */
public class HistoryFragment extends IrrigationPage {

    public static HistoryFragment newInstance(DeviceItem device, AccessItem access) {
        return withItems(new HistoryFragment(), device, access);
    }

    @Override
    protected void loadData() {
        loadRecords((code, list) -> {
            List<String> texts = new ArrayList<>();
            for (Object item : list) {
                IrrigationAlarmItem record = (IrrigationAlarmItem) item;
                texts.add(DateUtils.formatLocal("dd/MM hh:mm a", record.create_time) + "  " + record.getDescribe(getActivity()));
            }
            showRows(texts);
        });
    }

    @Override
    protected void onEventMessage(EventMessage event) {
        if (event.what == 28 && isViewAlive()) {
            loadData();
        }
    }
}
