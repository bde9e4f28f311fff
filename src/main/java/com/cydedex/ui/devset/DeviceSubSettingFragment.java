package com.cydedex.ui.devset;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import account.DeviceManager;
import app.ui.settings.MotionDetectionSettingsFragment;

/**
 * One setting of an NVR (DeviceActionDispatcher, device type 1), hosted by StandardActivity: lists the
 * NVR's channel cameras and opens the setting page of the chosen one. Arguments: "device_item" (the
 * NVR) and "extra_fragment_type": 0 night vision, 1 motion detection, 2 sound detection, 3 volume,
 * 4 frame rate.
 */
public class DeviceSubSettingFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final int[] TITLES = {R.string.txt_setting_item_night_vision, R.string.txt_setting_item_zone_detection_setting,
            R.string.txt_setting_item_sound_detection, R.string.dev_setting_volume_upper, R.string.txt_setting_item_frame_rate};

    private DeviceItem nvr;
    private int settingType;
    private final List<DeviceItem> channels = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void initArguments(android.os.Bundle savedInstanceState) {
        nvr = serializeFromArguments("device_item");
        settingType = intFromArguments("extra_fragment_type", 0);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_device_sub_setting, null);
    }

    @Override
    protected void initViews() {
        if (settingType >= 0 && settingType < TITLES.length) {
            setTitleText(getString(TITLES[settingType]));
        }
        ListView listView = findView(R.id.device_list);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onInitData(android.os.Bundle savedInstanceState) {
        if (nvr == null || nvr.passive_device == null) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (AccessItem item : nvr.passive_device) {
            ids.add(item.physical_id);
        }
        if (ids.isEmpty()) {
            return;
        }
        DeviceManager.getInstance().queryDevicesByIds(ids, records -> {
            if (!isFragmentValid() || records == null) {
                return;
            }
            channels.clear();
            adapter.clear();
            for (Object record : records) {
                DeviceItem channel = (DeviceItem) record;
                channels.add(channel);
                adapter.add(channel.getDeviceName());
            }
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceItem channel = channels.get(position);
        switch (settingType) {
            case 0:
                startFragment(NightVisionFragment.newInstance(channel.physical_id, channel.type(), channel.channel_id));
                break;
            case 1:
                startFragment(MotionDetectionSettingsFragment.newInstance(channel.physical_id, channel.device_type, channel.channel_id));
                break;
            case 2:
                startFragment(SoundDetectionFragment.newInstance(channel.physical_id, channel.type()));
                break;
            case 3:
                startFragment(DeviceVolumeFragment.newInstance(channel));
                break;
            case 4:
                startFragment(FrameRateSettingFragment.newInstance(channel));
                break;
            default:
                break;
        }
    }
}
