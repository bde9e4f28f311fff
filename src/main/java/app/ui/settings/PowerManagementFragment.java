/*
 * Lets the user pick one of three power modes for a device attached to a hub, each mode paired
 * with an alarm duration: 1 with 10, 2 with 20, 3 with 30. The DeviceItem comes from the
 * arguments. Its stored mode is shown at once, then the hub is fetched and this device's mode and
 * duration are copied from the hub's passive_device list. Tapping a different mode sets powerMode
 * and alarmDuration and calls savePowerMode, which posts them to the hub. deviceItem.power_mode
 * holds the last confirmed mode, used to roll back on failure.
 */
package app.ui.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.DialogUtils;
import app.util2.ToastUtils;

/**
 * 电源管理设置
 */
public class PowerManagementFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Holds the last fetched or confirmed mode, while powerMode holds the selected one, which may
     * not be saved yet.
     */
    private DeviceItem deviceItem;
    private RelativeLayout batteryModeLayout;
    private RelativeLayout balancedModeLayout;
    private RelativeLayout prioritizeModeLayout;

    private ImageView batteryModeIcon;
    private ImageView balancedModeIcon;
    private ImageView prioritizeModeIcon;

    /**
     * This is null whenever no loading dialog is showing.
     */
    private Dialog loadingDialog = null;

    //Default battery mode
    private int alarmDuration = 10;
    /**
     * powerMode and alarmDuration change only together, in the pairs 1/10, 2/20 and 3/30 used in
     * both updatePowerModeView and onClick.
     */
    private int powerMode = 1;

    /**
     * Clearing the field after dismissing makes a second call do nothing.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    public static PowerManagementFragment newInstance(DeviceItem deviceItem){
        PowerManagementFragment frag = new PowerManagementFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one used in newInstance.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        // Without this, onPrepareOptionsMenu would not be called, so the menu item would not be
        // hidden.
        setHasOptionsMenu(true);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_power_management, container, false);
    }

    @Override
    protected void onInitView() {
        // The views must be found first, because initData immediately updates the mode icons.
        initPageViews();
        initData();
    }

    @Override
    protected void onInitTitle(Bundle savedInstanceState) {

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // The menu item with id 5 is hidden on this screen if the menu has one.
            MenuItem item = menu.findItem(5);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    private void initPageViews() {
        setTitle(R.string.txt_setting_item_power_management);
        batteryModeLayout = (RelativeLayout) findView(R.id.rlt_battery);
        balancedModeLayout = (RelativeLayout) findView(R.id.rlt_balanced);
        prioritizeModeLayout = (RelativeLayout) findView(R.id.rlt_prioritize);

        batteryModeLayout.setOnClickListener(this);
        balancedModeLayout.setOnClickListener(this);
        prioritizeModeLayout.setOnClickListener(this);

        batteryModeIcon = (ImageView) findView(R.id.img1);
        balancedModeIcon = (ImageView) findView(R.id.img2);
        prioritizeModeIcon = (ImageView) findView(R.id.img3);
    }

    private void initData() {
        // The cached mode is shown before the request returns, so the screen is not blank while
        // loading.
        updatePowerModeView(deviceItem.power_mode);
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        // The fetch uses hub_id. The reply describes the hub, whose passive_device list contains
        // this device.
        DeviceApi.getDeviceListByIds(deviceItem.hub_id, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int rc, JSONObject result) {
                dismissLoadingDialog();
                if (ErrorCodes.isSuccess(rc)) {
                    try {
                        JSONArray jsonArray = result.getJSONArray("data");
                        DeviceItem item = DeviceItem.createFromJson(jsonArray.getJSONObject(0));

                        // This device is matched by physical_id. If nothing matches or the list is
                        // null, deviceItem keeps its earlier mode and duration.
                        for (int i = 0; item.passive_device != null && i < item.passive_device.size(); i++) {
                            if (item.passive_device.get(i).physical_id.equals(deviceItem.physical_id)) {
                                deviceItem.alarm_duration = item.passive_device.get(i).alarm_duration;
                                deviceItem.power_mode = item.passive_device.get(i).power_mode;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updatePowerModeView(deviceItem.power_mode);
                } else {
                    ToastUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * All three icons are hidden first so that only one shows. A mode outside 1 to 3 leaves every
     * icon hidden and powerMode and alarmDuration unchanged.
     */
    private void updatePowerModeView(int mode) {
        batteryModeIcon.setVisibility(View.INVISIBLE);
        balancedModeIcon.setVisibility(View.INVISIBLE);
        prioritizeModeIcon.setVisibility(View.INVISIBLE);

        if (mode == 1) {
            batteryModeIcon.setVisibility(View.VISIBLE);
            powerMode = 1;
            alarmDuration = 10;
        } else if (mode == 2) {
            balancedModeIcon.setVisibility(View.VISIBLE);
            powerMode = 2;
            alarmDuration = 20;
        } else if (mode == 3) {
            prioritizeModeIcon.setVisibility(View.VISIBLE);
            powerMode = 3;
            alarmDuration = 30;
        }
    }

    /**
     * Builds a one-element array such as
     * [{"physical_id":…,"channel_id":…,"alarm_duration":20,"power_mode":2}] from the current
     * selection.
     */
    private String buildPowerModeJson() {
        JSONArray array = new JSONArray();
        try {
            JSONObject jSub = new JSONObject();
            jSub.put("physical_id", deviceItem.physical_id);
            jSub.put("channel_id", deviceItem.channel_id);
            jSub.put("alarm_duration", alarmDuration);
            jSub.put("power_mode", powerMode);
            array.put(jSub);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Sends the powerMode and alarmDuration already set by onClick. On failure both go back to
     * the saved mode.
     */
    public void savePowerMode() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        DeviceApi.setHubDevicesById(deviceItem.hub_id, deviceItem.hub_type, buildPowerModeJson(), new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int rc) {
                dismissLoadingDialog();
                if (ErrorCodes.isSuccess(rc)) {
                    // Only a successful save updates the confirmed mode in deviceItem.
                    deviceItem.power_mode = powerMode;
                    updatePowerModeView(powerMode);
                    ToastUtils.showShortToastRes(R.string.errcode_100100074);
                } else {
                    // The mode rolls back to the confirmed one. For example, with 1 saved and 3
                    // tapped, 3 and 30 are sent; on failure powerMode returns to 1, and
                    // updatePowerModeView(1) resets alarmDuration to 10.
                    powerMode = deviceItem.power_mode;
                    updatePowerModeView(powerMode);
                    ToastUtils.showShortToast(ErrorCodes.getErrorMessage(rc));
                }
            }
        });
    }

    /**
     * Each of the three rows follows the same rule: tapping the mode already selected does
     * nothing, and tapping any other sets its mode and duration pair and saves. Clicks on other
     * views are ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.rlt_battery) {
            if (id != R.id.rlt_balanced) {
                if (id == R.id.rlt_prioritize) {
                    if (powerMode != 3) {
                        powerMode = 3;
                        alarmDuration = 30;
                        savePowerMode();
                        return;
                    }
                    return;
                }
                return;
            } else if (powerMode != 2) {
                powerMode = 2;
                alarmDuration = 20;
                savePowerMode();
                return;
            } else {
                return;
            }
        } else if (powerMode != 1) {
            powerMode = 1;
            alarmDuration = 10;
            savePowerMode();
        }
    }
}
