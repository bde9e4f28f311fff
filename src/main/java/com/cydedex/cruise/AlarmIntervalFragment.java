/*
 * Shows a device's alarm interval as one of three buttons and saves a new choice to the server. On
 * every resume it fetches the device by id, maps the stored alarm_interval to a button position
 * and selects it. A tap on a different button sends (position + 1) * 30 and moves the selection
 * only after the server reports success. The device id and type come from the arguments read in
 * onCreate, and buttonsView must be bound in initViews before any result arrives, since both paths
 * call setSelectedIndex.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.ThreeButtonsView;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.DialogUtils;
import app.util2.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmIntervalFragment extends BaseFragment implements ThreeButtonsView.OnButtonClickListener {

    private String deviceId;

    private int type;

    /**
     * Position the server currently holds; onClick compares a tap against it to skip requests for
     * the button already selected.
     */
    private int selectedIndex = 0;

    private DeviceItem deviceItem;

    private ThreeButtonsView buttonsView;

    private Dialog progressDialog;

    /**
     * Shows a loading dialog, requests the device list for deviceId and builds the item from the
     * first entry of the response's data array; a non-success code and a missing item both show
     * the same error toast.
     */
    public void loadDeviceSettings() {
        progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        DeviceApi.getDeviceListByIds(deviceId, new HttpRequestManager.OnHttpResultListener() {

            @Override
            public void onHttpResult(int requestCode, JSONObject result) {
                progressDialog.dismiss();
                if (ErrorCodes.isSuccess(requestCode)) {
                    try {
                        JSONArray jsonArray = result.getJSONArray("data");
                        JSONObject jo = jsonArray.getJSONObject(0);
                        // A JSONException leaves deviceItem as it was after any earlier load, so
                        // the null check below can still pass with the previous item.
                        deviceItem = DeviceItem.createFromJson(jo);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (deviceItem != null) {
                        Log.e("aaa", "  " + deviceItem.alarm_interval);
                        // Intervals of 30, 60 and 90 seconds map to button positions 0..2
                        int position = 0;
                        // Values below 30 clamp to the first button and values above 90 to the
                        // last; in between, integer division rounds down, so 60 gives 60/30-1 = 1
                        // and 45 gives 1-1 = 0.
                        if (deviceItem.alarm_interval < 30) {
                            position = 0;
                        } else if (deviceItem.alarm_interval >= 30 && deviceItem.alarm_interval <= 90) {
                            position = deviceItem.alarm_interval / 30 - 1;
                        } else {
                            position = 2;
                        }

                        Log.e("aaa", "设置位置" + position);
                        setSelectedIndex(position);
                    } else {
                        ToastUtils.showShortToastRes(AppResources.string.errcode_100100107);
                    }

                } else {
                    ToastUtils.showShortToastRes(AppResources.string.errcode_100100107);
                }
            }
        });
    }

    public void bindButtonListener() {
        buttonsView.setOnButtonClickListener(this);
    }

    /**
     * Stores the index and moves the visible selection; buttonsView is assigned only in initViews.
     */
    public void setSelectedIndex(int i) {
        selectedIndex = i;
        buttonsView.setPosition(i);
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle("Notification Cooldown");
    }

    @Override
    public void onClick(final int position) {
        // A tap on the already selected button sends nothing.
        if (selectedIndex != position) {
            progressDialog = DialogUtils.showDefaultLoadingDialog(context);
            // The value sent comes from the position: position 2 sends (2 + 1) * 30 = 90.
            DeviceApi.setDeviceParamByKey(deviceId, type, "alarm_interval", (position + 1) * 30, new MomentCallbacks.ResultListener() {

                @Override
                public void onResult(int requestCode) {
                    progressDialog.dismiss();
                    if (ErrorCodes.isSuccess(requestCode)) {
                        setSelectedIndex(position);
                        ToastUtils.showShortToastRes(AppResources.string.errcode_100100074);
                    } else {
                        ToastUtils.showShortToast(ErrorCodes.getErrorMessage(requestCode));
                        // On failure it re-applies the unchanged selectedIndex, so the buttons
                        // show the value still held by the server.
                        setSelectedIndex(selectedIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString returns null if the id key is absent from the arguments.
        deviceId = getArguments().getString("extra_device_id");
        type = getArguments().getInt("type");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so the selection reflects the server value after returning to
        // this screen.
        loadDeviceSettings();
    }

    @Override
    protected void initViews() {
        buttonsView = (ThreeButtonsView) findView(AppResources.id.tbv_motion_detection_setting);
        bindButtonListener();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_devsetting_timeinterval, null);
    }
}
