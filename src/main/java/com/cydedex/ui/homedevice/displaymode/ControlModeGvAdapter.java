/*
 * Fills a grid with device tiles that all share one kind, which is fixed when the adapter is
 * built. getView reuses each tile's child views through a ViewHolder stored as the view tag, then
 * bindDatas casts the item at that position to the info class for that kind. It hands the item to
 * a matching bind method, which sets the icon, shows or hides the value text and the on/off
 * switch, and attaches a click handler. Most click handlers look the device up in DeviceMgr by id
 * at click time and open a play, detail, settings or alarm-list screen. Light tiles can also send
 * an on/off change to the device and redraw the grid when the change succeeds.
 */
package com.cydedex.ui.homedevice.displaymode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.newdata.item.AlertInfo;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.data.newdata.item.BluetoothInfo;
import com.cydedex.data.newdata.item.CameraInfo;
import com.cydedex.data.newdata.item.EmergencyInfo;
import com.cydedex.data.newdata.item.HumidityInfo;
import com.cydedex.data.newdata.item.LightInfo;
import com.cydedex.data.newdata.item.RepeaterInfo;
import com.cydedex.data.newdata.item.RingAlertInfo;
import com.cydedex.data.newdata.item.TemperatureInfo;
import com.cydedex.data.newdata.item.WindowInfo;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.newdevicelist.LoadingSwitch;
import com.cydedex.ui.activity.RepeaterSignalStrengthActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.BluetoothFragment;
import com.cydedex.ui.devset.buzzer.BuzzerSettingFragment;
import alert.home.AlarmListFragment;
import com.cydedex.ui.light.LightOptionActivity;
import com.cydedex.ui.light.RepeaterNightLightSetFragment;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.DoorbellCameraPlayActivity;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

import java.util.List;

/**
 * Control页面GridView的适配器
 */
public class ControlModeGvAdapter extends BaseAdapter {

    /** 数据源 */
    private List<BaseInfo> mDatas = null;
    /** 上下文环境 */
    private Context mContext = null;
    /** 支持的类型 */
    private int mItemType = 0;

    /** 加载dialog */
    private Dialog mLoadDialog = null;

    /**
     * The list is kept as the same object the caller passed in, so changes made to it show up
     * after notifyDataSetChanged. type must match the class of every element, because bindDatas
     * casts each one according to this value.
     */
    public ControlModeGvAdapter(Context context, List<BaseInfo> infos, int type) {
        mContext = context;
        mDatas = infos;
        mItemType = type;
    }

    @Override
    public int getCount() {
        // A null list reports zero tiles, so the grid shows nothing instead of failing.
        return mDatas != null ? mDatas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount this has no null check; callers only pass positions below getCount.
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows a slot rather than a device when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // Child views are inflated and looked up only for a new tile; a recycled tile gets its
        // holder back from the tag set below.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.newdevicelist_gv_item_default_control, null);
            vh.iv = convertView.findViewById(R.id.iv);
            vh.tvRoomName = convertView.findViewById(R.id.tv_room_name);
            vh.tvValue = convertView.findViewById(R.id.tv_value);
            vh.tvDeviceName = convertView.findViewById(R.id.tv_device_name);
            vh.tvRoomName.setSingleLine();
            vh.ls = convertView.findViewById(R.id.loading_switch);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Binding runs for new and recycled tiles alike, so each bind method sets the visibility
        // of ls and tvValue itself to clear whatever the previous occupant of the view left
        // behind.
        bindDatas(position, vh, convertView);
        return convertView;
    }

    private void bindDatas(int position, ViewHolder vh, View convertView) {
        BaseInfo baseInfo = mDatas.get(position);

        vh.tvRoomName.setText(baseInfo.name);
        vh.tvDeviceName.setText(baseInfo.roomName);

        // The branch comes from the adapter-wide mItemType, not from the item, so an element of
        // another class throws ClassCastException at the cast. A type with no case sets only the
        // two labels above.
        switch (mItemType) {
        case BaseInfo.TYPE_LIVE: {// LIVE
            bindLiveData(vh, (CameraInfo) baseInfo, convertView);
            break;
        }
        case BaseInfo.TYPE_MOTION: {// MOTION
            bindMotionData(vh, (AlertInfo) baseInfo, convertView);
            break;
        }
        case BaseInfo.TYPE_RING_ALERT: {// BUTTON AND CHIME
            bindRingAlertData(vh, (RingAlertInfo) baseInfo, convertView);
            break;
        }
        case BaseInfo.TYPE_WINDOW: {// DOOR AND WINDOW SENSOR
            bindWindowData(vh, (WindowInfo) baseInfo, convertView);
            break;
        }
        case BaseInfo.TYPE_TEMPERATURE: {// TEMPERATURE
            bindTemperatureData(vh, (TemperatureInfo) baseInfo, convertView);
            break;
        }
        case BaseInfo.TYPE_HUMIDITY: {// HUMIDITY
            bindHumidityData(vh, (HumidityInfo) baseInfo, convertView);
            break;
        }
        case BaseInfo.TYPE_REPEATER: {// REPEATER RANGE
            bindRepeaterData(vh, (RepeaterInfo) baseInfo, convertView);
            break;
        }
        case BaseInfo.TYPE_LIGHT: {// LIGHTING
            // Only the light binding needs the position, so that a successful switch can write the
            // updated item back into the same slot.
            bindLightData(vh, (LightInfo) baseInfo, convertView, position);
            break;
        }
        case BaseInfo.TYPE_BLUETOOTH: {// BLUETOOTH
            bindBluetoothData(vh, (BluetoothInfo) baseInfo, convertView);
            break;
        }
        case BaseInfo.TYPE_SMOKE: {// SMOKE
            bindSmokeData(vh, (AlertInfo) baseInfo, convertView);
            break;
        }
        case BaseInfo.TYPE_COMBUSTIBLE_GAS: {// COMBUSTIBLE GAS
            bindCombustibleGasData(vh, (AlertInfo) baseInfo, convertView);
            break;
        }
        case BaseInfo.TYPE_EMERGENCY_BUTTON: {// EMERGENCY BUTTON
            bindEmergencyBtnData(vh, (EmergencyInfo) baseInfo, convertView);
            break;
        }
        case BaseInfo.TYPE_BUZZER_SETTING: {// BUZZER SETTING
            bindBuzzerSettingData(vh, (AlertInfo) baseInfo, convertView);
            break;
        }
        }
    }

    /** 摄像头 */
    private void bindLiveData(ViewHolder vh, final CameraInfo baseInfo, View convertView) {
        vh.iv.setImageResource(R.drawable.icon_gv_camera);
        vh.ls.setVisibility(View.GONE);
        vh.tvValue.setVisibility(View.GONE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device is fetched again by id when tapped, so the current DeviceMgr entry is
                // used rather than data captured at bind time; if the id is no longer known, the
                // tap does nothing.
                DeviceItem item = DeviceMgr.getCurrInstance().getInstanceDevice(baseInfo.id);

                if(item == null) return;

                if (!item.isGroup()) {
                    startPlayActivity(item, 0);
                } else {
                    // For a group, the member devices are resolved from group.devIds and filled
                    // into the group before launch, so the play screen gets the whole group; both
                    // paths use channel 0.
                    DeviceGroup group = (DeviceGroup) item;
                    List<DeviceItem> devices = DeviceMgr.getInstanceDevices(group.devIds);
                    group.fillDevices(devices);
                    startPlayActivity(group, 0);
                }
            }
        });
    }

    /** 摄像头的移动侦测 */
    private void bindMotionData(ViewHolder vh, final AlertInfo baseInfo, View convertView) {
        vh.iv.setImageResource(R.drawable.icon_gv_alerts);
        vh.ls.setVisibility(View.GONE);
        vh.tvValue.setVisibility(View.GONE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the alarm list for this device with the fixed alert type this tile passes.
                gotoDeviceAlertActivity(baseInfo.id, 65537);
            }
        });
    }

    /** 灯泡 */
    private void bindLightData(ViewHolder vh, final LightInfo baseInfo, View convertView, final int position) {
        vh.iv.setImageResource(R.drawable.icon_gv_light);
        vh.tvValue.setVisibility(View.GONE);
        vh.ls.setVisibility(View.VISIBLE);
        // The switch shows 1 for on and 0 for off, taken from the cached isLightOn.
        vh.ls.setState(baseInfo.isLightOn ? 1 : 0);
        vh.ls.setOnSwitchListener(new LoadingSwitch.OnSwitchListener() {
            @Override
            public void onSwitchClick(View v, int intState) {
                // An offline light only shows a toast, and no request is sent.
                if (!baseInfo.isOnline) {
                    UIHelper.showCenterToast(mContext, R.string.device_is_offline);
                } else {
                    // 切换为与当前状态相反的开关值
                    final boolean lightOn = intState != 1;
                    // Example: intState 1 (currently on) gives lightOn false and sends 0; intState
                    // 0 gives lightOn true and sends 1.
                    int switchValue = lightOn ? 1 : 0;
                    // The dialog is kept in a field so the asynchronous callback below can dismiss
                    // it.
                    mLoadDialog = DlgHelper.showLoadingDlg(mContext);
                    // The new value is written to the device's "light_switch" key; the result code
                    // comes back through the listener.
                    DeviceMgr.getCurrInstance().modifyDevice(baseInfo.id, "light_switch", switchValue, new HttpResult.OnCommonListener() {
                        @Override
                        public void onResult(int result) {
                            // The dialog is dismissed before the result is checked, so it closes
                            // on failure as well as on success.
                            mLoadDialog.dismiss();
                            if (NetUtil.IsSuccess(result)) {
                                // On success the cached flag is flipped and written back at the
                                // same position, and the grid is redrawn so the switch shows the
                                // new state. DeviceMgr is then asked to refresh its devices, with
                                // no listener.
                                baseInfo.isLightOn = lightOn;
                                mDatas.set(position, baseInfo);
                                notifyDataSetChanged();
                                DeviceMgr.getCurrInstance().refreshDevices(null);
                                UIHelper.showToast(mContext, R.string.errcode_100100074);
                            } else {
                                // On failure the error text for the result code is shown, and the
                                // item and its switch state stay as they were.
                                UIHelper.showToast(mContext, NetUtil.errorDetail(result));
                            }
                        }
                    });
                }
            }
        });
        // A tap on the tile itself, as opposed to the switch, opens a settings screen, again only
        // when the light is online.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!baseInfo.isOnline) {
                    UIHelper.showCenterToast(mContext, R.string.device_is_offline);
                } else {
                    // The light's own type picks the screen. Type 15 hosts
                    // RepeaterNightLightSetFragment inside StandardActivity, and any other type
                    // opens LightOptionActivity; both receive the id as "device_id".
                    switch (baseInfo.type) {
                    case 15: {// LAMP(夜灯)
                        Intent intent = new Intent(mContext, StandardActivity.class);
                        intent.putExtra("device_id", baseInfo.id);
                        intent.putExtra("extra_fragment", RepeaterNightLightSetFragment.class);
                        mContext.startActivity(intent);
                        break;
                    }
                    default: {
                        Intent intent = new Intent(mContext, LightOptionActivity.class);
                        intent.putExtra("device_id", baseInfo.id);
                        mContext.startActivity(intent);
                        break;
                    }
                    }
                }
            }
        });
    }

    /** DOOR AND WINDOW SENSOR */
    private void bindWindowData(ViewHolder vh, final WindowInfo baseInfo, View convertView) {
        vh.iv.setImageResource(R.drawable.icon_gv_window);
        vh.ls.setVisibility(View.GONE);
        vh.tvValue.setVisibility(View.GONE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same alarm-list path as motion tiles, with a different fixed alert
                // type.
                gotoDeviceAlertActivity(baseInfo.id, 12288);
            }
        });
    }

    /** TEMPERATURE */
    private void bindTemperatureData(ViewHolder vh, final TemperatureInfo baseInfo, View convertView) {
        vh.iv.setImageResource(R.drawable.icon_gv_temperature);
        vh.ls.setVisibility(View.GONE);
        vh.tvValue.setVisibility(View.VISIBLE);
        // The unit is looked up per device, up to twice. 1 converts the value with degreeToFah and
        // adds "F"; 2 and any other value show the raw value with "℃".
        if (Utils.getTemperatureUnit(baseInfo.id) == 2) {
            vh.tvValue.setText(baseInfo.temperature + "℃");
        } else if (Utils.getTemperatureUnit(baseInfo.id) == 1) {
            //转化为华氏温度（显示）
            vh.tvValue.setText(Utils.degreeToFah(baseInfo.temperature) + "F");
        } else {
            vh.tvValue.setText(baseInfo.temperature + "℃");
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TemperatureActivity.class);
                intent.putExtra("device_id", baseInfo.id);
                mContext.startActivity(intent);
            }
        });
    }

    /** HUMIDITY */
    private void bindHumidityData(ViewHolder vh, final HumidityInfo baseInfo, View convertView) {
        vh.iv.setImageResource(R.drawable.icon_gv_humidity);
        vh.ls.setVisibility(View.GONE);
        vh.tvValue.setVisibility(View.VISIBLE);
        // The raw value gets a percent sign, e.g. 45 is shown as "45%".
        vh.tvValue.setText(baseInfo.humidity + "%");
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HumidActivity.class);
                intent.putExtra("device_id", baseInfo.id);
                mContext.startActivity(intent);
            }
        });
    }

    /** REPEATER RANGE */
    private void bindRepeaterData(ViewHolder vh, final RepeaterInfo baseInfo, View convertView) {
        vh.iv.setImageResource(R.drawable.icon_gv_repeater);
        vh.ls.setVisibility(View.GONE);
        vh.tvValue.setVisibility(View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signal strength screen gets the whole DeviceItem as "device_item", not just
                // the id.
                DeviceItem deviceItem = DeviceMgr.getInstanceDevice(baseInfo.id);
                Intent intent = new Intent(mContext, RepeaterSignalStrengthActivity.class);
                intent.putExtra("device_item", deviceItem);
                mContext.startActivity(intent);
            }
        });
    }

    /** BLUETOOTH */
    private void bindBluetoothData(ViewHolder vh, final BluetoothInfo baseInfo, View convertView) {
        vh.iv.setImageResource(R.drawable.icon_gv_bluetooth);
        vh.ls.setVisibility(View.GONE);
        vh.tvValue.setVisibility(View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // StandardActivity shows the fragment class passed as "extra_fragment"; the light,
                // buzzer and alarm tiles use the same pattern.
                Intent intent = new Intent(mContext, StandardActivity.class);
                intent.putExtra("device_id", baseInfo.id);
                intent.putExtra("extra_fragment", BluetoothFragment.class);
                mContext.startActivity(intent);
            }
        });
    }

    /** BUTTON AND CHIME */
    private void bindRingAlertData(ViewHolder vh, final RingAlertInfo baseInfo, View convertView) {
        vh.iv.setImageResource(R.drawable.icon_gv_ring_alert);
        vh.ls.setVisibility(View.GONE);
        vh.tvValue.setVisibility(View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDeviceAlertActivity(baseInfo.id, 3200);
            }
        });
    }

    /** Smoke */
    private void bindSmokeData(ViewHolder vh, final AlertInfo baseInfo, View convertView) {
        vh.iv.setImageResource(R.drawable.icon_gv_ring_alert);
        vh.ls.setVisibility(View.GONE);
        vh.tvValue.setVisibility(View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Smoke, combustible gas and emergency button tiles all pass Integer.MIN_VALUE as
                // the alert type.
                gotoDeviceAlertActivity(baseInfo.id, Integer.MIN_VALUE);
            }
        });
    }

    /** Combustible Gas */
    private void bindCombustibleGasData(ViewHolder vh, final AlertInfo baseInfo, View convertView) {
        vh.iv.setImageResource(R.drawable.icon_gv_ring_alert);
        vh.ls.setVisibility(View.GONE);
        vh.tvValue.setVisibility(View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDeviceAlertActivity(baseInfo.id, Integer.MIN_VALUE);
            }
        });
    }

    /** Emergency Button */
    private void bindEmergencyBtnData(ViewHolder vh, final EmergencyInfo baseInfo, View convertView) {
        vh.iv.setImageResource(R.drawable.icon_gv_ring_alert);
        vh.ls.setVisibility(View.GONE);
        vh.tvValue.setVisibility(View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDeviceAlertActivity(baseInfo.id, Integer.MIN_VALUE);
            }
        });
    }

    /** Buzzer Setting */
    private void bindBuzzerSettingData(ViewHolder vh, final AlertInfo baseInfo, View convertView) {
        vh.iv.setImageResource(R.drawable.icon_gv_buzzer_setting);
        vh.ls.setVisibility(View.GONE);
        vh.tvValue.setVisibility(View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buzzer settings fragment gets the DeviceItem found for this id when tapped.
                DeviceItem deviceItem = DeviceMgr.getInstanceDevice(baseInfo.id);
                Intent intent = new Intent(mContext, StandardActivity.class);
                intent.putExtra("extra_fragment", BuzzerSettingFragment.class);
                intent.putExtra("device_item", deviceItem);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * 按设备类型打开对应的播放页面
     */
    protected void startPlayActivity(DeviceItem item, int channel) {
        // intent stays null unless item.type() is one of the listed codes, so a tap on any other
        // type opens nothing. Codes 0, 1, 2, 7, 14 and 65535 open CameraPlayActivity with the
        // channel. Codes 3 and 8 open the doorbell screen, and code 6 opens CameraPlayActivity,
        // both without a channel.
        Intent intent = null;
        switch (item.type()) {
        case 0:
        case 1:
        case 2:
        case 7:
        case 14: {
            intent = new Intent(mContext, CameraPlayActivity.class);
            intent.putExtra("device_item", item);
            intent.putExtra("device_channel", channel);
            break;
        }
        case 3:
        case 8:{
            intent = new Intent(mContext, DoorbellCameraPlayActivity.class);
            intent.putExtra("device_item", item);
            break;
        }
        case 6: {
            intent = new Intent(mContext, CameraPlayActivity.class);
            intent.putExtra("device_item", item);
            break;
        }
        case 65535:
            intent = new Intent(mContext, CameraPlayActivity.class);
            intent.putExtra("device_item", item);
            intent.putExtra("device_channel", channel);
            break;
        }
        if (intent != null) {
            mContext.startActivity(intent);
        }
    }

    /**
     * The "key_alarm_info" profile string is reset to empty on every call, even when the device is
     * not found. The alarm list then opens only if DeviceMgr knows the id, with the device and the
     * alert type as extras.
     */
    private void gotoDeviceAlertActivity(String deviceId, int alarmType) {
        UserProfile.writeString("key_alarm_info", "");
        DeviceItem deviceItem = DeviceMgr.getCurrInstance().getInstanceDevice(deviceId);
        if (deviceItem != null) {
            Intent intent = new Intent(mContext, StandardActivity.class);
            intent.putExtra("extra_fragment", AlarmListFragment.class);
            intent.putExtra("device_item", deviceItem);
            intent.putExtra("alert_type", alarmType);
            mContext.startActivity(intent);
        }
    }

    /**
     * Holds one tile's child views so they are looked up only once per inflated view. It is an
     * inner class, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder {
        public ImageView iv;
        public TextView tvRoomName;
        public TextView tvValue; // 温度、湿度等数值
        public TextView tvDeviceName;
        public LoadingSwitch ls; // 开关
    }

}
