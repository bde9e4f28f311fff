/*
 * Lets the user turn sound detection on or off for one device and choose its sensitivity.
 * newInstance stores the device ID and type, onCreate reads them back, and initPageAndData wires
 * the switch and the three-button sensitivity bar before loadSoundDetection fetches the device and
 * seeds both controls. Toggling writes "sound_detection" and a button press writes
 * "sound_sensitivity" through DeviceApi.setDeviceParamByKey. The local fields switchState and
 * selectedSensitivity change only after the server reports success or the device is loaded.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ThreeButtonsView;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.AppUtils;
import app.util2.DialogUtils;

public class SoundDetectionFragment extends BaseFragment implements LoadingSwitch.OnSwitchListener,
    ThreeButtonsView.OnButtonClickListener {
    private TextTextItemView switchItemView;
    private LoadingSwitch switchView;
    private ThreeButtonsView sensitivityButtons;
    private View contentContainer;
    private DeviceItem deviceItem;
    private Dialog loadingDialog;
    /**
     * Mirror the last value loaded from the server or confirmed by it; selectedSensitivity lets
     * onClick skip requests that would not change anything.
     */
    private int switchState;
    private int selectedSensitivity;

    private String deviceId;
    private int deviceType;

    /**
     * The switch shows a loading state while the request runs. On failure the switch is cancelled
     * and the server's error text is shown; on success updateSwitchState applies the new value.
     */
    private void setSoundDetection(final int state) {
        switchView.setLoading(true);
        DeviceApi.setDeviceParamByKey(deviceId, deviceType, "sound_detection", state, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int result) {
                switchView.setLoading(false);

                if (ErrorCodes.isSuccess(result)) {
                    updateSwitchState(state);
                    AppUtils.showShortToastRes(AppResources.string.errcode_100100074);
                } else {
                    switchView.cancel();
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                }
            }
        });
    }

    public static SoundDetectionFragment newInstance(String deviceId, int deviceType) {
        SoundDetectionFragment fragment = new SoundDetectionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_device_id", deviceId);
        bundle.putInt("type", deviceType);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void updateSwitchState(int state) {
        switchState = state;
        // Only state 1 counts as on and reveals the sensitivity container; any other value,
        // including one loaded from the server, hides it and shows the switch as off.
        if (state == 1) {
            contentContainer.setVisibility(View.VISIBLE);
            switchView.setSwitchState(1);
        } else {
            switchView.setSwitchState(0);
            contentContainer.setVisibility(View.GONE);
        }
    }

    private void updateSensitivity(int value) {
        selectedSensitivity = value;
        sensitivityButtons.setPosition(value);
    }

    /**
     * Reads the first element of the response's data array. A parse error leaves deviceItem
     * unchanged, so on a first load it stays null and the same error toast as a failed request is
     * shown.
     */
    public void loadSoundDetection() {
        // Stored in the field because the callback dismisses this same dialog.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        DeviceApi.getDeviceListByIds(deviceId, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                loadingDialog.dismiss();
                if (ErrorCodes.isSuccess(result)) {
                    try {
                        JSONObject item = response.getJSONArray("data").getJSONObject(0);
                        deviceItem = DeviceItem.createFromJson(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (deviceItem != null) {
                        updateSwitchState(deviceItem.sound_detection);
                        updateSensitivity(deviceItem.sound_sensitivity);
                    } else {
                        AppUtils.showShortToastRes(AppResources.string.errcode_100100107);
                    }
                } else {
                    AppUtils.showShortToastRes(AppResources.string.errcode_100100107);
                }
            }
        });
    }

    @Override
    protected void onInitPage(Bundle savedInstanceState) {
        setPageTitle(AppResources.string.txt_setting_item_sound_detection);
    }

    public void bindListeners() {
        switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, int state) {
                // Translates the switch's new state into a request, sending anything other than 1
                // as 0.
                if (state == 1) {
                    setSoundDetection(1);
                } else {
                    setSoundDetection(0);
                }
            }
        });

        sensitivityButtons.setOnButtonClickListener(this);
    }

    @Override
    public void onClick(final int position) {
        // Pressing the already selected position sends nothing; otherwise the bar moves only after
        // the server accepts the new value.
        if (selectedSensitivity != position) {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
            DeviceApi.setDeviceParamByKey(deviceId, deviceType, "sound_sensitivity", position,
                new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int result) {
                        loadingDialog.dismiss();
                        if (ErrorCodes.isSuccess(result)) {
                            updateSensitivity(position);
                            AppUtils.showShortToastRes(AppResources.string.errcode_100100074);
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                        }
                    }
                });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments that newInstance sets; a missing device type reads as 0.
        deviceId = getArguments().getString("extra_device_id");
        deviceType = getArguments().getInt("type");
    }

    /**
     * Here state is treated as the switch's current value, so the request asks for the opposite: 1
     * sends 0, and anything else sends 1.
     */
    @Override
    public void onSwitchClick(View view, int state) {
        if (state == 1) {
            setSoundDetection(0);
        } else {
            setSoundDetection(1);
        }
    }

    @Override
    protected void initPageAndData() {
        switchItemView = findViewById(AppResources.id.item_sound_detection_switch);
        switchView = switchItemView.getLoadingSwitchView();
        contentContainer = findViewById(AppResources.id.ll_container);
        sensitivityButtons = findViewById(AppResources.id.tbv_sound_detection_sensitivity);
        // The switch starts as on until loadSoundDetection applies the stored value.
        switchView.setSwitchState(1);
        bindListeners();
        loadSoundDetection();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_set_sound_detection, null);
    }
}
