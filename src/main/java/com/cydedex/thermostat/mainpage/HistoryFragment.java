package com.cydedex.thermostat.mainpage;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import app.api.AlarmApi;
import app.http.ErrorCodes;

/**
 * The thermostat's history page: the device's messages from the cloud (the alarm search of this
 * physical_id), newest first, each as its time and what happened.
 */
public class HistoryFragment extends BaseFragment {
    private static final int PAGE_SIZE = 20;

    private DeviceItem deviceItem;
    private ArrayAdapter<String> adapter;

    public static HistoryFragment newInstance(DeviceItem deviceItem) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_history, container, false);
    }

    @Override
    protected void initViews() {
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.lv_thermostat_history)).setAdapter(adapter);
        AlarmApi.queryAlarmItems(deviceItem.physical_id, "", "", "", 0, 0, PAGE_SIZE, 0, 0, "",
                new AlarmApi.ListIntListener<AlarmItem>() {
                    @Override
                    public void onResultWithInt(int result, List<AlarmItem> items, int total) {
                        if (!ErrorCodes.isSuccess(result) || items == null || getView() == null) {
                            return;
                        }
                        adapter.clear();
                        for (AlarmItem item : items) {
                            adapter.add(DateFormat.format("yyyy-MM-dd HH:mm", item.create_time) + "  "
                                    + item.getDescribe(deviceItem));
                        }
                    }
                });
    }
}
