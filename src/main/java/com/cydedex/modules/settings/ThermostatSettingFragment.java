package com.cydedex.modules.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.Message2;
import com.cydedex.library.event.MessageCenter;
import com.cydedex.support.widget.itemview.TextTextItemView;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.util2.ToastUtils;

/**
 * The thermostat's settings page (hosted by StandardActivity with "device_item"): the unit its
 * temperatures are shown in, temp_show_type 0 Fahrenheit and 1 Celsius. A saved unit is posted as
 * event 8 with the device, which the thermostat's home screen and mode page take up.
 */
public class ThermostatSettingFragment extends BaseFragment {
    private DeviceItem deviceItem;
    private TextTextItemView celsiusItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_setting, container, false);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle(R.string.txt_device_set);
    }

    @Override
    protected void initViews() {
        celsiusItem = findViewById(R.id.item_thermostat_celsius);
        celsiusItem.setKeyText(R.string.thermostat_setting_celsius);
        celsiusItem.getLoadingSwitchView().setState(deviceItem.temp_show_type != 0 ? 1 : 0);
        celsiusItem.getLoadingSwitchView().setOnCheckedChangedListener((v, check) ->
                DeviceApi.setDeviceOptionItem(deviceItem, "temp_show_type", check, result -> {
                    if (!ErrorCodes.isSuccess(result)) {
                        ToastUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                        celsiusItem.getLoadingSwitchView().cancel();
                        return;
                    }
                    deviceItem.temp_show_type = check;
                    MessageCenter.post(new Message2(8, deviceItem));
                }));
    }
}
