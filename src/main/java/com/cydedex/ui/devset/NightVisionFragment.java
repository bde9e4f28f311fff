/*
 * Lets the user pick a camera's night vision mode and, in the auto modes, a sensitivity level or a
 * spotlight-off delay, reading the current values from the server and writing each change back.
 * The device id, type and channel come in as fragment arguments; initPageAndData binds the views
 * and listeners, then loadDeviceInfo fetches the device and passes its nightvision, night_level
 * and light_off_after values to the update*Ui methods. Mode buttons go through onClick(View) to
 * setNightVisionMode, the older level selector calls applyNightLevel directly, and the newer
 * selector goes through onClick(int), which chooses by the current mode. Each write uses one of
 * two paths: type 30 sends a JSON channel list through setHubDeviceList, and other types set a
 * single key with setDeviceParamByKey. The UI and cached fields change only after a successful
 * result.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.ThreeButtonsView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for configuring night vision settings.
 * <p>
 * This fragment allows the user to select between different night vision modes:
 * Auto, Always On, and Always Off. It also supports setting the night level (sensitivity)
 * and light duration for specific device types.
 * </p>
 */
public class NightVisionFragment extends BaseFragment implements View.OnClickListener, ThreeButtonsView.OnButtonClickListener {
    /**
     * Read from the arguments in onCreate. deviceType is the caller's value and is used for
     * request routing, while some checks read deviceItem.device_type from the server instead, so
     * the two can differ.
     */
    private String deviceId;
    private int deviceType;
    private int channelId;

    private TextView autoButton;
    private TextView onButton;
    private TextView offButton;
    private TextView hintText;
    private TextView hintBottomText;
    private TextView tipText;
    private TextView modeText;

    /**
     * Two alternative selectors in the same container: autoModeButtons for sensitivity and
     * autoModeNewButtons for light duration. updateNightVisionUi shows one of them depending on
     * the mode.
     */
    private ThreeButtonsView autoModeButtons;
    private ThreeButtonsView autoModeNewButtons;
    private View autoContainer;
    private DeviceItem deviceItem;
    private Dialog progressDialog;

    // 1 auto, 2 always on, 3 always off, 4 auto (double light), 5 always on (double light)
    private int nightVisionMode = 1;
    /**
     * Last level or duration index confirmed by the server or loaded from it. applyNightLevel
     * compares a tap against nightLevel to skip requests that would change nothing.
     */
    private int nightLevel = 0;
    private int lightOffAfterIndex = 0;

    /**
     * Factory method to create a new instance of NightVisionFragment.
     *
     * @param deviceId Device id
     * @param type     Device type
     * @param channel  Channel id
     * @return A new instance of NightVisionFragment
     */
    public static NightVisionFragment newInstance(String deviceId, int type, int channel) {
        // Argument keys must match those read in onCreate. Note that the channel key is upper-case
        // and the others are not.
        NightVisionFragment fragment = new NightVisionFragment();
        Bundle args = new Bundle();
        args.putString("extra_device_id", deviceId);
        args.putInt("type", type);
        args.putInt("EXTRA_CHANNEL_ID", channel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Updates the UI to reflect the current night vision mode.
     *
     * @param mode The new night vision mode
     */
    private void updateNightVisionUi(final int mode) {
        // Clearing all three highlights first means only the branch below decides which single
        // button ends up accent-colored.
        resetButtonColors();
        // Stored before rendering, so both click handlers see the new mode. This method runs only
        // on load or after a successful write, so a failed request leaves the previous mode in
        // place.
        nightVisionMode = mode;
        switch (mode) {
            case 1:
                // For types 35 and 37, mode 1 is the "off" state (see onClick(View)), which is why
                // the off button is highlighted here instead of auto while the sensitivity
                // selector is still shown.
                if (deviceItem.device_type == 35 || deviceItem.device_type == 37) {
                    autoModeNewButtons.setVisibility(View.GONE);
                    autoModeButtons.setVisibility(View.VISIBLE);
                    autoContainer.setVisibility(View.VISIBLE);
                    offButton.setTextColor(Color.WHITE);
                    offButton.setBackgroundColor(getResources().getColor(R.color.color_accent));

                    String featureList = deviceItem.feature_list;
                    // A feature_list containing "no-nv-sensitivity" hides the whole sensitivity
                    // row and its hint. An empty or null list counts as "has sensitivity".
                    if(!TextUtils.isEmpty(featureList) && featureList.contains("no-nv-sensitivity")){
                        view(R.id.ll_sensitivity).setVisibility(View.GONE);
                        hintText.setVisibility(View.GONE);
                    }else{
                        view(R.id.ll_sensitivity).setVisibility(View.VISIBLE);
                        hintText.setText(R.string.tips_txt_night_vision_auto);
                        hintBottomText.setText(R.string.tips_txt_night_vision_auto_light_strength_desc);
                    }

                } else {
                    // Plain auto mode on other devices: the auto container is shown as it stands,
                    // with no change to which selector is visible.
                    autoContainer.setVisibility(View.VISIBLE);
                    autoButton.setTextColor(Color.WHITE);
                    autoButton.setBackgroundColor(getResources().getColor(R.color.color_accent));
                }

                // Custom-brand builds replace the layout's label text with a hard-coded string
                // chosen by locale, one for a Chinese locale and an English one otherwise.
                if (BrandConfig.isCustomBrand()){
                    if (CommonUtils.isChineseLocale()) {
                        tipText.setText("灵敏度");
                    } else {
                        tipText.setText("Sensitivity:");
                    }
                }

                break;
            case 2:
                autoContainer.setVisibility(View.GONE);
                onButton.setTextColor(Color.WHITE);
                onButton.setBackgroundColor(getResources().getColor(R.color.color_accent));
                break;
            // Modes 2 and 3 hide the auto container, so neither selector can be tapped in these
            // modes.
            case 3:
                autoContainer.setVisibility(View.GONE);
                offButton.setTextColor(Color.WHITE);
                offButton.setBackgroundColor(getResources().getColor(R.color.color_accent));
                break;
            // Double-light auto: the duration selector replaces the sensitivity selector, and
            // tapping it reaches applyLightOffAfter through onClick(int).
            case 4:
                autoModeNewButtons.setVisibility(View.VISIBLE);
                autoModeButtons.setVisibility(View.GONE);
                autoContainer.setVisibility(View.VISIBLE);
                view(R.id.ll_sensitivity).setVisibility(View.VISIBLE);
                autoButton.setTextColor(Color.WHITE);
                autoButton.setBackgroundColor(getResources().getColor(R.color.color_accent));
                hintText.setText(R.string.tips_txt_night_vision_auto_dl);
                hintBottomText.setText(R.string.tips_txt_night_vision_auto_light_strength_desc_dl);
                if (BrandConfig.isCustomBrand()){
                    if (CommonUtils.isChineseLocale()) {
                        modeText.setText("夜视模式");
                    }
                    // In a custom-brand build the mode label is replaced only in a Chinese locale,
                    // while the tip label is replaced in every locale.
                    if (CommonUtils.isChineseLocale()) {
                        tipText.setText("时长");
                    }else {
                        tipText.setText("Spotlight time");
                    }

                }
                break;
            case 5:
                hintText.setText(R.string.tips_txt_night_vision_awayson_dl);
                autoContainer.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the sensitivity row's space in the layout while
                // hiding it. Neither selector's visibility is touched in this branch, so they keep
                // whatever the previous mode set.
                view(R.id.ll_sensitivity).setVisibility(View.INVISIBLE);
                onButton.setTextColor(Color.WHITE);
                onButton.setBackgroundColor(getResources().getColor(R.color.color_accent));
                break;
            default:
                break;
        }
    }

    /**
     * Builds a JSON string for setting night vision mode and night level for a hub channel.
     *
     * @param nightvision The night vision mode to set
     * @param nightlevel  The night level (sensitivity) to set
     * @return A JSON string representing the device list to update
     */
    private String buildNightLevelJson(int nightvision, int nightlevel) {
        // Result is always a one-element JSON array, for example nightvision 2 and level -1 give
        // [{"physical_id":..., "channel_id":..., "nightvision":2}].
        JSONArray array = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            // Starts with the hub's own physical_id and replaces it with the passive device whose
            // channel_id matches channelId. If none matches, the hub's id is sent.
            String physical_id = deviceItem.physical_id;
            if (deviceItem.passive_device != null) {
                for (AccessItem item : deviceItem.passive_device) {
                    if (item.channel_id == channelId) {
                        physical_id = item.physical_id;
                        break;
                    }
                }
            }
            obj.put("physical_id", physical_id);
            obj.put("channel_id", channelId);
            // -1 is the "leave unchanged" marker: that field is left out of the object, so one
            // builder serves both mode writes and level writes.
            if(nightvision != -1){
                obj.put("nightvision", nightvision);
            }
            if(nightlevel != -1){
                obj.put("night_level", nightlevel);
            }

            array.put(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Builds a JSON string for setting the light duration for a hub channel.
     *
     * @param lightOffAfter The duration in seconds for how long the light stays on
     * @return A JSON string representing the device settings
     */
    private String buildLightOffAfterJson(int lightOffAfter) {
        JSONArray array = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            String physical_id = deviceItem.physical_id;
            // Unlike buildNightLevelJson, passive_device is not null-checked here. Any exception
            // in this block is caught, and then the array is returned with nothing added.
            for (AccessItem item : deviceItem.passive_device) {
                if (item.channel_id == channelId) {
                    physical_id = item.physical_id;
                    break;
                }
            }
            obj.put("physical_id", physical_id);
            obj.put("channel_id", channelId);
            // -1 again means "omit the field".
            if (lightOffAfter != -1) {
                obj.put("light_off_after", lightOffAfter);
            }

            array.put(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Sends a request to set the night vision mode.
     *
     * @param nightVision The selected night vision mode
     */
    public void setNightVisionMode(final int nightVision) {
        // One shared dialog field. Each callback dismisses whatever dialog the field holds when
        // the result arrives.
        progressDialog = DialogUtils.showDefaultLoadingDialog(context);

        // Type 30 is routed as a hub channel: only nightvision is sent, with night_level omitted
        // through -1.
        if(deviceType == 30){
            DeviceApi.setHubDeviceList(deviceItem, buildNightLevelJson(nightVision, -1), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int errCode) {
                    progressDialog.dismiss();
                    if (ErrorCodes.isSuccess(errCode)) {
                        // The UI, and with it nightVisionMode, moves to the new mode only on
                        // success. On failure the user sees the server's error message and the old
                        // highlight stays.
                        updateNightVisionUi(nightVision);
                        AppUtils.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                    }
                }
            });
        }else {
            DeviceApi.setDeviceParamByKey(deviceId, deviceType, "nightvision", nightVision, new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(final int errCode) {
                    progressDialog.dismiss();
                    if (ErrorCodes.isSuccess(errCode)) {
                        Logger.logDebugMessage("succeed to operate==========nightvision=" + nightVision);

                        updateNightVisionUi(nightVision);
                        AppUtils.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                    }
                }
            });
        }
    }

    @Override
    protected void onInitPage(Bundle savedInstanceState) {
        // Only the title is set here; view binding and data loading happen in initPageAndData.
        setTitle(R.string.txt_setting_item_night_vision);
    }

    /**
     * Fetches the latest device information.
     */
    public void loadDeviceInfo() {
        // getContext() is used here, while the write methods use the inherited context field.
        progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        DeviceApi.getDeviceListByIds(deviceId, new HttpRequestManager.OnHttpResultListener() {

            @Override
            public void onHttpResult(int errCode, JSONObject msg) {
                progressDialog.dismiss();
                if (!ErrorCodes.isSuccess(errCode)) {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                    return;
                }
                try {
                    // Only the first entry of "data" is used. A JSONException leaves deviceItem at
                    // its earlier value, which is null on the first load, and that case falls
                    // through to the error toast below.
                    JSONArray dataArray = msg.getJSONArray("data");
                    JSONObject data = dataArray.getJSONObject(0);
                    deviceItem = DeviceItem.createFromJson(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (deviceItem != null) {

                    // For a hub, the mode and level come from the passive device on this channel.
                    // If no channel matches, nothing is updated and no message is shown.
                    if (deviceType == 30) {
                        if (deviceItem.passive_device != null) {
                            for (AccessItem item : deviceItem.passive_device) {
                                if (item.channel_id == channelId) {
                                    // updateNightVisionUi runs before updateNightLevelUi, so the
                                    // mode decides which selector is visible before its position
                                    // is set.
                                    updateNightVisionUi(item.nightvision);
                                    updateNightLevelUi(item.night_level);
                                    break;
                                }
                            }
                        } else {
                            AppUtils.showShortToastRes(R.string.errcode_100100107);
                        }
                    } else {
                        updateNightVisionUi(deviceItem.nightvision);
                        updateNightLevelUi(deviceItem.night_level);
                        // The light duration is loaded when the argument type is 35 or the server
                        // type is 37, which mirrors the mixed checks in onClick(int).
                        if (deviceType == 35 || deviceItem.device_type == 37) {
                            updateLightOffAfterUi(deviceItem.light_off_after);
                        }
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }

        });
    }

    public void bindListeners() {
        autoButton.setOnClickListener(this);
        onButton.setOnClickListener(this);
        offButton.setOnClickListener(this);
        // The older selector always writes night_level directly, while the newer one goes through
        // onClick(int) and is dispatched by the current mode.
        autoModeButtons.setOnButtonClickListener(new ThreeButtonsView.OnButtonClickListener() {

            @Override
            public void onClick(int position) {
                applyNightLevel(position);
            }
        });
        autoModeNewButtons.setOnButtonClickListener(this);
    }

    public void resetButtonColors() {
        autoButton.setBackgroundColor(Color.WHITE);
        onButton.setBackgroundColor(Color.WHITE);
        offButton.setBackgroundColor(Color.WHITE);
        autoButton.setTextColor(Color.BLACK);
        onButton.setTextColor(Color.BLACK);
        offButton.setTextColor(Color.BLACK);
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until loadDeviceInfo has produced a deviceItem, because the mode
        // mapping below reads its device_type.
        if (deviceItem == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tv_night_vision_auto) {
            // Auto is mode 4 for double-light types and mode 1 otherwise. A request is sent only
            // if that mode is not already the current one.
            if (deviceItem.device_type == 35 || deviceItem.device_type == 37) {
                if(nightVisionMode != 4){
                    setNightVisionMode(4);
                }
            } else {
                if (nightVisionMode != 1) {
                    setNightVisionMode(1);
                }
            }

        } else if (id == R.id.tv_night_vision_on) {
            // Always-on is mode 5 for double-light types and mode 2 otherwise.
            if (deviceItem.device_type == 35 || deviceItem.device_type == 37) {
                if(nightVisionMode != 5){
                    setNightVisionMode(5);
                }
            } else {
                if (nightVisionMode != 2) {
                    setNightVisionMode(2);
                }
            }

        } else if (id == R.id.tv_night_vision_off) {
            if (deviceItem.device_type == 35 || deviceItem.device_type == 37) {
                // Double-light devices use mode 1 for off
                if(nightVisionMode != 1){
                    setNightVisionMode(1);
                }
            } else {
                if (nightVisionMode != 3) {
                    setNightVisionMode(3);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is assumed non-null, which holds when the fragment is built through
        // newInstance.
        deviceId = getArguments().getString("extra_device_id");
        deviceType = getArguments().getInt("type");
        channelId = getArguments().getInt("EXTRA_CHANNEL_ID");
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // Hides the menu item with id 5, if the menu has one.
            MenuItem menuItem = menu.findItem(5);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so the layout's root is returned unattached.
        return inflater.inflate(R.layout.fragment_set_night_vision, null);
    }

    @Override
    protected void initPageAndData() {
        // Views must be bound before loadDeviceInfo, because its callback calls the update*Ui
        // methods that use them.
        autoButton = (TextView) view(R.id.tv_night_vision_auto);
        onButton = (TextView) view(R.id.tv_night_vision_on);
        offButton = (TextView) view(R.id.tv_night_vision_off);
        tipText = (TextView) view(R.id.mTv_tip);
        autoContainer = view(R.id.ll_auto_container);
        autoModeButtons = (ThreeButtonsView) view(R.id.tbv_night_vision_auto_mode);
        autoModeNewButtons = (ThreeButtonsView) view(R.id.tbv_night_vision_auto_mode_new);
        hintText = (TextView) view(R.id.tv_hint);
        hintBottomText = (TextView) view(R.id.tv_hint_bottom);
        modeText = (TextView) view(R.id.tv_mode);

        // Set different button text for device types 35 and 37
        if (deviceType == 35 || deviceType == 37) {
            autoButton.setText(R.string.txt_night_vision_auto_double_light);
            onButton.setText(R.string.txt_night_vision_always_on_double_light);
            offButton.setText(R.string.txt_night_vision_always_off_double_light);
            modeText.setVisibility(View.VISIBLE);
        }else{
            modeText.setVisibility(View.GONE);
        }

        // Listeners are bound before data arrives; the deviceItem null checks in both onClick
        // methods cover the window until the load completes.
        bindListeners();
        loadDeviceInfo();
    }

    public void updateNightLevelUi(final int nightlevel) {
        // The level is used directly as the selector position, so a loaded level of 1 selects the
        // second button.
        nightLevel = nightlevel;
        autoModeButtons.setPosition(nightlevel);
    }

    /**
     * Updates the position of the light duration selector for specific DL devices.
     *
     * @param lightOffAfter The light duration in seconds (10, 30, or 60)
     */
    public void updateLightOffAfterUi(final int lightOffAfter) {
        // Maps seconds to a selector index: 10 gives 0, 30 gives 1, 60 gives 2. Any other value,
        // for example 45, falls back to 0 and so shows as 10 seconds.
        int index = 0;
        switch (lightOffAfter) {
            case 10: index = 0; break;
            case 30: index = 1; break;
            case 60: index = 2; break;
            default: index = 0; break;
        }
        // Cached here and nowhere else; applyLightOffAfter does not update it after a write.
        lightOffAfterIndex = index;
        autoModeNewButtons.setPosition(index);
    }

    /**
     * Applies the selected night level to the device.
     *
     * @param position The position index of the selected level (0-2)
     */
    private void applyNightLevel(final int position) {
        // A request is sent only when the device has loaded and the tapped level differs from the
        // current one.
        if (nightLevel != position && deviceItem != null) {
            progressDialog = DialogUtils.showDefaultLoadingDialog(context);

            // Hub channels get a list with nightvision omitted through -1 and only night_level
            // set. Other devices get the single night_level key.
            if(deviceType == 30){
                DeviceApi.setHubDeviceList(deviceItem, buildNightLevelJson(-1, position), new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int errCode) {
                        progressDialog.dismiss();
                        if (ErrorCodes.isSuccess(errCode)) {
                            // nightLevel is updated only on success, so after a failure tapping
                            // the same position again sends a new request.
                            updateNightLevelUi(position);
                            AppUtils.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                        }
                    }
                });
            }else {
                DeviceApi.setDeviceParamByKey(deviceId, deviceType, "night_level", position, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(final int errCode) {
                        progressDialog.dismiss();
                        if (ErrorCodes.isSuccess(errCode)) {
                            Logger.logDebugMessage("succeed to operate==========position=" + position);

                            updateNightLevelUi(position);
                            AppUtils.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                        }
                    }
                });
            }
        }
    }

    /**
     * Applies the selected light duration to the device.
     *
     * @param index The index of the selected duration option
     */
    private void applyLightOffAfter(final int index) {
        // Maps index to seconds: 0 gives 10, 1 gives 30, 2 gives 60. An unknown index gives 30,
        // while an unknown stored value maps back to index 0 in updateLightOffAfterUi.
        int value = 30; // default
        switch (index) {
            case 0: value = 10; break;
            case 1: value = 30; break;
            case 2: value = 60; break;
            default: value = 30; break;
        }

        // No equality check here, unlike applyNightLevel, so each tap sends a request even if the
        // duration is unchanged.
        progressDialog = DialogUtils.showDefaultLoadingDialog(context);

        if(deviceType == 30){
            DeviceApi.setHubDeviceList(deviceItem, buildLightOffAfterJson(value), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int errCode) {
                    progressDialog.dismiss();
                    if (ErrorCodes.isSuccess(errCode)) {
                        // On success the current mode is redrawn unchanged; the duration selector
                        // keeps the position the user tapped.
                        updateNightVisionUi(nightVisionMode);
                        AppUtils.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                    }
                }
            });
        }else {
            // Non-hub devices take the duration in seconds under the light_off_after key.
            DeviceApi.setDeviceParamByKey(deviceId, deviceType, "light_off_after", value, new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(final int errCode) {
                    progressDialog.dismiss();
                    if (ErrorCodes.isSuccess(errCode)) {
                        Logger.logDebugMessage("succeed to operate==========nightvision=" + index);

                        updateNightVisionUi(nightVisionMode);
                        AppUtils.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                    }
                }
            });
        }
    }

    /**
     * Dispatches position selection from the three buttons view based on the current mode.
     *
     * @param position The button position index
     */
    @Override
    public void onClick(int position) {
        // Called by autoModeNewButtons. The current mode decides what a position means: a level in
        // mode 2, a duration in mode 4, and a level in mode 1 on double-light devices.
        if (deviceItem == null) {
            return;
        }
        if (nightVisionMode == 2) {
            applyNightLevel(position);
        } else if (nightVisionMode == 4) {
            // Mode 4 is the double-light auto mode, where this selector is the visible duration
            // control.
            applyLightOffAfter(position);
        } else if (nightVisionMode == 1 && 
                (deviceType == 35 || deviceItem.device_type == 37)) {
            // Mode 1 counts here only when the argument type is 35 or the server type is 37. Any
            // other mode, such as 3 or 5, makes the tap do nothing.
            applyNightLevel(position);
        }
    }

}
