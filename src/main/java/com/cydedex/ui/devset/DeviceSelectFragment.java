package com.cydedex.ui.devset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import account.DeviceManager;
import app.playback2.CameraPlayLauncher;

/**
 * Picks the camera to watch from the emergency screen when several can show video: the devices whose
 * capability 0 is valid and that the user owns or whose video sharing is on (EmergencyFragment's rule).
 * A tap opens live view of that device.
 */
public class DeviceSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private final List<DeviceItem> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_device_sub_setting, null);
    }

    @Override
    protected void initViews() {
        ListView listView = findView(R.id.device_list);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        DeviceManager.getInstance().loadAllDevices(deviceList -> {
            if (!isFragmentValid() || deviceList == null) {
                return;
            }
            devices.clear();
            adapter.clear();
            for (Object each : deviceList) {
                DeviceItem device = (DeviceItem) each;
                if (device.isFuncCapacityValid(0) && (device.isOwned() || !device.isSharedVideoOff())) {
                    devices.add(device);
                    adapter.add(device.getDeviceName());
                }
            }
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CameraPlayLauncher.launch(getActivity(), devices.get(position), 0, 0, 0L);
    }
}
