/*
 * Serves the tiles of the Device page, where every tile belongs to the one device in the
 * DeviceModeInfo given at construction. Each overridden hook recovers that device's id by casting
 * mBaseModeInfo back to DeviceModeInfo. It then opens the play, settings, buzzer or alarm-list
 * screen for that device. The smoke, combustible gas and emergency hooks are empty, so those tiles
 * open nothing here.
 */
package com.cydedex.ui.homedevice.displaymode;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.newdata.mode.BaseModeInfo;
import com.cydedex.data.newdata.mode.DeviceModeInfo;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.buzzer.BuzzerSettingFragment;
import alert.home.AlarmListFragment;

import java.util.List;

/**
 * Device页面GridView的适配器
 */
public class DeviceModeGvAdapter extends BaseModeGvAdapter {

    /**
     * Every hook below relies on the info passed here being a DeviceModeInfo.
     */
    public DeviceModeGvAdapter(Context context, DeviceModeInfo info) {
        super(context, info);
    }

    /**
     * 打开设备的播放页面
     */
    @Override
    protected void gotoLiveFragment(BaseModeInfo baseInfo) {
        // The baseInfo parameter is not read; the adapter's own device id is used. A group has its
        // member devices filled in from devIds before playback on channel 0.
        DeviceModeInfo deviceInfo = (DeviceModeInfo) mBaseModeInfo;
        DeviceItem item = DeviceMgr.getInstanceDevice(deviceInfo.id);
        if (item != null) {
            if (!item.isGroup()) {
                startPlayActivity(item, 0);
            } else {
                DeviceGroup group = (DeviceGroup) item;
                List<DeviceItem> devices = DeviceMgr.getInstanceDevices(group.devIds);
                group.fillDevices(devices);
                startPlayActivity(group,  0);
            }
        }
    }


    @Override
    public void bindSettingData(ViewHolder vh, View convertView) {
        // The setting string is shown both as the type label and as the value text. The tap opens
        // DeviceSettingFragment inside StandardActivity2 and passes the id as "extra_physical_id"
        // rather than as a device item.
        vh.iv.setImageResource(R.drawable.icon_gv_setting);
        vh.tvType.setText(R.string.default_device_list_device_setting);

        vh.ls.setVisibility(View.GONE);
        vh.tvValue.setVisibility(View.VISIBLE);
        vh.tvValue.setText(R.string.default_device_list_device_setting);
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DeviceModeInfo deviceInfo = (DeviceModeInfo) mBaseModeInfo;
                Intent intent = new Intent(mContext, StandardActivity2.class);
                intent.putExtra("extra_fragment", DeviceSettingFragment.class);
                intent.putExtra("extra_physical_id", deviceInfo.id);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    protected void gotoMotion() {
        // Opens the alarm list for this device with the same fixed alert type the control grid
        // uses for motion.
        gotoDeviceAlertActivity(65537);
    }

    @Override
    public void gotoWindow() {
        gotoDeviceAlertActivity(12288);
    }

    @Override
    protected void gotoSmoke() {
    }

    @Override
    protected void gotoCombustibleGas() {
    }

    @Override
    protected void gotoEmergencyBtn() {
    }

    @Override
    protected void gotoBuzzerSetting() {
        DeviceModeInfo deviceInfo = (DeviceModeInfo) mBaseModeInfo;
        // The buzzer settings screen gets the DeviceItem looked up at the moment of the tap.
        DeviceItem deviceItem = DeviceMgr.getInstanceDevice(deviceInfo.id);
        Intent intent = new Intent(mContext, StandardActivity.class);
        intent.putExtra("extra_fragment", BuzzerSettingFragment.class);
        intent.putExtra("device_item", deviceItem);
        mContext.startActivity(intent);
    }

    @Override
    protected void gotoRingAlert() {
        gotoDeviceAlertActivity(3200);
    }

    /**
     * Works like the control grid's version, but takes the id from mBaseModeInfo. It always clears
     * "key_alarm_info", and it opens the screen only when the device is found.
     */
    private void gotoDeviceAlertActivity(int alarmType) {
        UserProfile.writeString("key_alarm_info", "");
        DeviceModeInfo deviceInfo = (DeviceModeInfo) mBaseModeInfo;
        DeviceItem deviceItem = DeviceMgr.getCurrInstance().getInstanceDevice(deviceInfo.id);
        if(deviceItem != null){
            Intent intent = new Intent(mContext, StandardActivity.class);
            intent.putExtra("extra_fragment", AlarmListFragment.class);
            intent.putExtra("device_item", deviceItem);
            intent.putExtra("alert_type", alarmType);
            mContext.startActivity(intent);
        }
    }
}
