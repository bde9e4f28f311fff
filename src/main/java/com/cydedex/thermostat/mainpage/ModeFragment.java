package com.cydedex.thermostat.mainpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.Message2;
import com.cydedex.library.event.MessageCenter;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.widget.thermostat.DoubleCtrlView;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.util2.CommonUtils;
import app.util2.ToastUtils;

/**
 * The thermostat's mode page: its current temperature and humidity, its work mode (0 auto, 1 cool,
 * 2 heat, 3 off, the codes ThermostatHomeActivity.applyMode paints) and its heat-to / cool-to
 * set-points. The device keeps temperatures in Fahrenheit; a temp_show_type other than 0 shows them
 * in Celsius. Changes are saved as device settings; a saved mode is posted as event 406 with the
 * mode in arg1.
 */
public class ModeFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener,
        DoubleCtrlView.onTempSelectListener {
    /** DoubleCtrlView reads the mode under this key to tell which set-points may change. */
    private static final String KEY_MODE = "key_thermostat_mode";
    /** The mode buttons, in the order of the mode codes. */
    private static final int[] MODE_BUTTONS = {R.id.rb_thermostat_auto, R.id.rb_thermostat_cool,
            R.id.rb_thermostat_heat, R.id.rb_thermostat_off};

    private DeviceItem deviceItem;
    private TextView currentText;
    private RadioGroup modeGroup;
    private DoubleCtrlView ctrlView;

    public static ModeFragment newInstance(DeviceItem deviceItem) {
        ModeFragment fragment = new ModeFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_mode, container, false);
    }

    @Override
    protected void initViews() {
        currentText = findViewById(R.id.tv_thermostat_current);
        modeGroup = findViewById(R.id.rg_thermostat_mode);
        ctrlView = findViewById(R.id.dcv_thermostat);
        ctrlView.setCanLocked(true);
        ctrlView.setOnTemperSelectListener(this);
        showDevice();
    }

    private boolean inCelsius() {
        return deviceItem.temp_show_type != 0;
    }

    private int shown(double fahrenheit) {
        return (int) Math.round(inCelsius() ? CommonUtils.fahrenheitToCelsius(fahrenheit) : fahrenheit);
    }

    private void showDevice() {
        String text = ToastUtils.getStringRes(R.string.txt_thermostat_temp_humi);
        currentText.setText(String.format(text, shown(deviceItem.current_temp), (int) deviceItem.current_hum));
        Profile.writeInt(KEY_MODE, deviceItem.work_mode);
        ctrlView.setUnitMode(inCelsius() ? DoubleCtrlView.Unit.Celsius : DoubleCtrlView.Unit.Fahrenheit);
        ctrlView.setFristTemp(shown(deviceItem.cool_temp), shown(deviceItem.heat_temp));
        ctrlView.EnableAll();
        modeGroup.setOnCheckedChangeListener(null);
        if (deviceItem.work_mode >= 0 && deviceItem.work_mode < MODE_BUTTONS.length) {
            modeGroup.check(MODE_BUTTONS[deviceItem.work_mode]);
        }
        modeGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int mode = 0;
        while (MODE_BUTTONS[mode] != checkedId) {
            mode++;
        }
        final int newMode = mode;
        DeviceApi.setDeviceOptionItem(deviceItem, "work_mode", newMode, result -> {
            if (!ErrorCodes.isSuccess(result)) {
                ToastUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                showDevice();
                return;
            }
            deviceItem.work_mode = newMode;
            Profile.writeInt(KEY_MODE, newMode);
            ctrlView.EnableAll();
            Message2 message = new Message2(406);
            message.arg1 = newMode;
            MessageCenter.post(message);
        });
    }

    /** Called on the view's timer thread once the taps on the set-points stop. */
    @Override
    public void onTimeReturn(final int leftTemp, final int rightTemp) {
        runOnUiThread(() -> {
            saveTemp("heat_temp", leftTemp);
            saveTemp("cool_temp", rightTemp);
        });
    }

    private void saveTemp(final String name, int shownTemp) {
        final int fahrenheit = inCelsius() ? CommonUtils.celsiusToFahrenheit(shownTemp) : shownTemp;
        DeviceApi.setDeviceOptionItem(deviceItem, name, fahrenheit, result -> {
            if (!ErrorCodes.isSuccess(result)) {
                ToastUtils.showShortToast(ErrorCodes.getErrorMessage(result));
            } else if (name.equals("heat_temp")) {
                deviceItem.heat_temp = fahrenheit;
            } else {
                deviceItem.cool_temp = fahrenheit;
            }
        });
    }

    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
        // 8 carries the device as its settings page saved it (its temperature unit)
        if (event.what == 8 && event.obj instanceof DeviceItem && getView() != null) {
            deviceItem = (DeviceItem) event.obj;
            showDevice();
        }
    }
}
