/*
 * Shows one device's on/off settings for one scene mode as five switch rows and sends each change
 * to the server through DeviceApi.setDeviceMode. newInstance packs the device, mode type and
 * PushAlarmItem into arguments. initData reads them back, sets each switch from the item's fields
 * and hides the rows the device does not support. Both switch listeners map the touched row to an
 * operation name and send the new value. On success they write it into the PushAlarmItem; on
 * failure they cancel the switch and show a toast. Devices of type 6 take 1 and 2 for on and off;
 * others take 1 and 0.
 */
package app.devicesettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import account.DeviceManager;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.prefs.UserPrefs;
import app.util2.AppUtils;

public class DeviceModeSettingsFragment extends BaseFragment {

    /** camera on-off */
    private TextTextItemView cameraSwitch;

    /** wistles alert */
    private TextTextItemView alertSwitch;

    /** public */
    private TextTextItemView shareSwitch;

    /**
     * Motion detection row; updateVisibility shows it only for owned devices of type 31.
     */
    private TextTextItemView motionDetectionSwitch;

    /**
     * Lamp row; it shows for devices of type 6 whatever their ownership, and only the type-6
     * branches store its value, in light_switch.
     */
    private TextTextItemView lampSwitch;

    /**
     * Scene mode these settings belong to, read from the arguments (0 if absent). It goes with
     * every request, and it is compared with the stored current scene mode to decide whether the
     * share setting is also applied locally.
     */
    private int modeType;

    /** Device information object */
    private DeviceItem deviceItem;

    /**
     * Setting values for this device and mode. initData reads them into the switches, successful
     * requests write the sent value back, and its device_type feeds updateVisibility.
     */
    private PushAlarmItem alarmItem;

    /**
     * Holds the switch last touched. Both listeners set it before sending; each result callback
     * acts on the switch that was current when its request was sent.
     */
    private LoadingSwitch currentSwitch = null;

    /**
     * Handles a tap on a row's switch. The value to send is worked out from the switch's current
     * state rather than handed in, and the switch is moved before the server answers.
     */
    private LoadingSwitch.OnSwitchListener switchClickListener = new LoadingSwitch.OnSwitchListener() {
        @Override
        public void onSwitchClick(View v, int state) {
            String ops = null;
            final int id = v.getId();
            if (id == AppResources.id.item_camera) {
                currentSwitch = cameraSwitch.getLoadingSwitchView();
                ops = "device_on";
            } else if (id == AppResources.id.item_alert) {
                currentSwitch = alertSwitch.getLoadingSwitchView();
                ops = "alarm_push";
            } else if (id == AppResources.id.item_share) {
                currentSwitch = shareSwitch.getLoadingSwitchView();
                ops = "share_on";
            } else if (id == AppResources.id.item_motion_detection) {
                currentSwitch = motionDetectionSwitch.getLoadingSwitchView();
                ops = "motion_detection";
            } else if (id == AppResources.id.item_lamp) {
                currentSwitch = lampSwitch.getLoadingSwitchView();
                ops = "light_switch";
            }
            // Final copy, because the anonymous callback can only capture effectively final
            // locals.
            final LoadingSwitch loadingSwitch = currentSwitch;
            if (deviceItem.type() == 6) {
                // devices of type 6 take 1 for on and 2 for off
                int value = (currentSwitch.getState() == 0) ? 1 : 2;
                final String opts = ops;
                // Moves the switch to the requested position (1 on, 0 off) before the reply; a
                // failed result calls cancel() on this same switch.
                currentSwitch.setState((value == 1 ? 1 : 0));
                currentSwitch.setState(2);
                // The operation name picks which setting changes; the device is addressed by its
                // physical_id and type.
                DeviceApi.setDeviceMode(deviceItem.physical_id, deviceItem.type(), modeType, ops, value, new MomentCallbacks.ResultListener() {

                    @Override
                    public void onResult(int result) {

                        loadingSwitch.setLoading(false);
                        if (ErrorCodes.isSuccess(result)) {
                            // Only the lamp value is recorded in this branch, as 1 or 2. initData
                            // later shows 2 as off, since only 1 counts as on.
                            if (v.getId() == AppResources.id.item_lamp) {
                                alarmItem.light_switch = value;
                            }
                            // The local setting is updated only for the share row, and only when
                            // the edited mode is the user's current scene mode. With no stored
                            // mode, the default 0 makes mode 0 count as current.
                            if((modeType == UserPrefs.getUserInt("key_current_scene_mode", 0)) && (v.getId() == AppResources.id.item_share)){
                                DeviceManager.getInstance().updateLocalSetting(deviceItem,opts,value);//update local environment
                            }
                        } else {
                            // On failure the stored item is left unchanged.
                            loadingSwitch.cancel();
                            AppUtils.showShortToastRes(AppResources.string.operate_failed);
                        }
                    }
                });
            } else {
                // Toggles: state 0 sends 1 (on), and any other state sends 0 (off).
                int value = (currentSwitch.getState() == 0) ? 1 : 0;

                final String opts = ops;
                currentSwitch.setState(value == 1 ? 1 : 0);
                currentSwitch.setState(2);
                DeviceApi.setDeviceMode(deviceItem.physical_id, deviceItem.type(), modeType, ops, value, new MomentCallbacks.ResultListener() {

                    @Override
                    public void onResult(int result) {

                        loadingSwitch.setLoading(false);
                        if (ErrorCodes.isSuccess(result)) {
                            // Each row writes its own field. The lamp is not stored here, and
                            // updateVisibility shows the lamp row only for type 6 devices, which
                            // take the other branch.
                            final int id = v.getId();
                            if (id == AppResources.id.item_camera) {
                                alarmItem.device_on = value;
                            } else if (id == AppResources.id.item_alert) {
                                alarmItem.alarm_push = value;
                            } else if (id == AppResources.id.item_share) {
                                alarmItem.share_on = value;
                            } else if (id == AppResources.id.item_motion_detection) {
                                alarmItem.motion_detection = value;
                            }
                            if((modeType == UserPrefs.getUserInt("key_current_scene_mode", 0)) && (v.getId() == AppResources.id.item_share)){
                                DeviceManager.getInstance().updateLocalSetting(deviceItem,opts,value);//update local environment
                            }
                        } else {
                            loadingSwitch.cancel();
                            AppUtils.showShortToastRes(AppResources.string.operate_failed);
                        }
                    }
                });
            }
        }
    };

    /**
     * Handles a switch whose new value arrives as the value argument, so nothing is worked out
     * from the current state; only the loading indicator is set before sending.
     */
    private LoadingSwitch.OnCheckedChangedListener checkedChangeListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View v, final int value) {
            String ops = null;
            final int id = v.getId();
            if (id == AppResources.id.item_camera) {
                currentSwitch = cameraSwitch.getLoadingSwitchView();
                ops = "device_on";
            } else if (id == AppResources.id.item_alert) {
                currentSwitch = alertSwitch.getLoadingSwitchView();
                ops = "alarm_push";
            } else if (id == AppResources.id.item_share) {
                currentSwitch = shareSwitch.getLoadingSwitchView();
                ops = "share_on";
            } else if (id== AppResources.id.item_motion_detection) {
                currentSwitch = motionDetectionSwitch.getLoadingSwitchView();
                ops = "motion_detection";
            } else if (id == AppResources.id.item_lamp) {
                currentSwitch = lampSwitch.getLoadingSwitchView();
                ops = "light_switch";
            }
            currentSwitch.setLoading(true);
            final LoadingSwitch loadingSwitch = currentSwitch;
            if (deviceItem.type() == 6) {
                // Maps the switch value to the type 6 encoding: 1 stays 1, and 0 or any other
                // value becomes 2.
                int sentValue = (value == 1) ? 1 : 2;
                final String opts = ops;
                DeviceApi.setDeviceMode(deviceItem.physical_id, deviceItem.type(), modeType, ops, sentValue, new MomentCallbacks.ResultListener() {

                    @Override
                    public void onResult(int result) {

                        loadingSwitch.setLoading(false);
                        if (ErrorCodes.isSuccess(result)) {
                            if (v.getId() == AppResources.id.item_lamp) {
                                // Stores the encoded value, so turning the lamp off saves 2 rather
                                // than 0.
                                alarmItem.light_switch = sentValue;
                            }
                            if((modeType == UserPrefs.getUserInt("key_current_scene_mode", 0)) && (v.getId() == AppResources.id.item_share)){
                                DeviceManager.getInstance().updateLocalSetting(deviceItem,opts,sentValue);//update local environment
                            }
                        } else {
                            loadingSwitch.cancel();
                            AppUtils.showShortToastRes(AppResources.string.operate_failed);
                        }
                    }
                });
            } else {
                final String opts = ops;
                // Devices that are not type 6 get the switch value unchanged.
                DeviceApi.setDeviceMode(deviceItem.physical_id, deviceItem.type(), modeType, ops, value, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int result) {

                        loadingSwitch.setLoading(false);
                        if (ErrorCodes.isSuccess(result)) {
                            final int id = v.getId();
                            if (id == AppResources.id.item_camera) {
                                alarmItem.device_on = value;
                            } else if (id == AppResources.id.item_alert) {
                                alarmItem.alarm_push = value;
                            } else if (id == AppResources.id.item_share) {
                                alarmItem.share_on = value;
                            } else if (id == AppResources.id.item_motion_detection) {
                                alarmItem.motion_detection = value;
                            }
                            if((modeType == UserPrefs.getUserInt("key_current_scene_mode", 0)) && (v.getId() == AppResources.id.item_share)){
                                DeviceManager.getInstance().updateLocalSetting(deviceItem,opts,value);//update local environment
                            }
                        } else {
                            loadingSwitch.cancel();
                            AppUtils.showShortToastRes(AppResources.string.operate_failed);
                        }
                    }
                });
            }
        }
    };

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with no parent, so the root's layout parameters are not resolved against
        // container and the view is not attached here.
        return inflater.inflate(AppResources.layout.fragment_set_device_mode_settings, null);
    }

    /**
     * The argument keys must match the ones read in initData; the device goes in as Serializable
     * and the alarm item as Parcelable.
     */
    public static DeviceModeSettingsFragment newInstance(DeviceItem deviceItem, int modeType, PushAlarmItem alarmItem) {
        DeviceModeSettingsFragment f = new DeviceModeSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putInt("extra_mode_type", modeType);
        bundle.putParcelable("extra_alarm_item", alarmItem);
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected void initView() {
        // Each row is looked up by the same id that the listeners compare against to pick the
        // switch and operation.
        cameraSwitch = (TextTextItemView) findView(AppResources.id.item_camera);
        alertSwitch = (TextTextItemView) findView(AppResources.id.item_alert);
        shareSwitch = (TextTextItemView) findView(AppResources.id.item_share);
        motionDetectionSwitch = (TextTextItemView) findView(AppResources.id.item_motion_detection);
        lampSwitch = (TextTextItemView) findView(AppResources.id.item_lamp);

        // Every row gets both listeners, and each listener resolves the row from the view id, so
        // one instance of each serves all five rows.
        cameraSwitch.setOnSwitchListener(switchClickListener);
        alertSwitch.setOnSwitchListener(switchClickListener);
        shareSwitch.setOnSwitchListener(switchClickListener);
        motionDetectionSwitch.setOnSwitchListener(switchClickListener);
        lampSwitch.setOnSwitchListener(switchClickListener);
        cameraSwitch.setOnCheckedChangedListener(checkedChangeListener);
        alertSwitch.setOnCheckedChangedListener(checkedChangeListener);
        shareSwitch.setOnCheckedChangedListener(checkedChangeListener);
        motionDetectionSwitch.setOnCheckedChangedListener(checkedChangeListener);
        lampSwitch.setOnCheckedChangedListener(checkedChangeListener);
    }

    /** Enables or disables every mode switch row. */
    private void setOptionEnabled(boolean enabled) {
        cameraSwitch.setEnabled(enabled);
        alertSwitch.setEnabled(enabled);
        shareSwitch.setEnabled(enabled);
        motionDetectionSwitch.setEnabled(enabled);
        lampSwitch.setEnabled(enabled);
    }

    @Override
    protected void initData(Bundle extras) {
        // Rows stay disabled while the arguments are read and the switches are set.
        setOptionEnabled(false);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        modeType = intFromArguments("extra_mode_type", 0);
        alarmItem = (PushAlarmItem) parcelableFromArguments("extra_alarm_item");
        // Only a stored 1 shows as on; 0, 2 or any other value shows as off.
        cameraSwitch.setSwitchState(alarmItem.device_on == 1 ?
                1 : 0);
        alertSwitch.setSwitchState(alarmItem.alarm_push == 1 ?
                1 : 0);
        shareSwitch.setSwitchState(alarmItem.share_on == 1 ?
                1 : 0);
        motionDetectionSwitch.setSwitchState(alarmItem.motion_detection == 1 ?
                1 : 0);
        lampSwitch.setSwitchState(alarmItem.light_switch == 1 ?
                1 : 0);
        setOptionEnabled(true);
        // Needs deviceItem and alarmItem, so it must run after they are read above.
        updateVisibility();
    }

    /**
     * Decides which rows show: camera follows light, alert follows operate, share follows view and
     * motion follows motion. A device that is not owned shows none of these four. For example, an
     * owned type 31 device shows alert and motion but hides camera and share.
     */
    private void updateVisibility() {
        boolean operate = deviceItem.isOwned();
        boolean view = false;
        boolean light = false;
        boolean motion = false;
        if (deviceItem.isOwned()) {
            light = deviceItem.isFuncCapacityValid(0);
            // The camera row is hidden for device type 1 and for an item device_type of 8 or 3,
            // even when capability 0 is valid.
            if (deviceItem.type() == 1 || alarmItem.device_type == 8
                    || alarmItem.device_type == 3) {
                light = false;
            }
            // Capability 1 hides the camera row and keeps the alert row only for type 30; type 31
            // turns the alert row back on below.
            if (deviceItem.isFuncCapacityValid(1)) {
                light = false;
                if (deviceItem.type() == 30) {
                    operate = true;
                } else {
                    operate = false;
                }
            }
            // Type 31 is the only type that gets the motion row and loses the share row.
            if (deviceItem.type() == 31) {
                operate = true;
                light = false;
                motion = true;
            } else {
                view = true;
            }
        }


        cameraSwitch.setVisibility(light ? View.VISIBLE : View.GONE);
        alertSwitch.setVisibility(operate? View.VISIBLE : View.GONE);
        shareSwitch.setVisibility(view ? View.VISIBLE : View.GONE);
        motionDetectionSwitch.setVisibility(motion ? View.VISIBLE :View.GONE);
        // Lamp visibility depends only on the device type, not on ownership.
        lampSwitch.setVisibility(deviceItem.type() == 6 ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false for every device and mode.
     */
    public boolean isFeatureEnabled() {
        return false;
    }
}
