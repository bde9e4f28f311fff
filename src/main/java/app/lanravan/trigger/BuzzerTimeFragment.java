/*
 * Lets the user pick a buzzer duration from 10 to 120 in steps of 10 and saves it to the hub.
 * Picker index i maps to the value (i + 1) * 10, and the stored accessItem.buzzer_last maps back
 * with buzzer_last / 10 - 1. The right title-bar action sends the chosen value with
 * DeviceApi.setHubDeviceList. On success it posts event 10 with the value string and pops itself;
 * on failure it shows an error toast and stays open.
 */
package app.lanravan.trigger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.TitleBarActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.MomentCallbacks;
import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.AppUtils;

public class BuzzerTimeFragment extends TitleBarActivity {
    private NumberPicker numberPicker;
    /**
     * Holds the 12 labels shown by the picker, filled in initView.
     */
    private String[] durationOptions = new String[12];
    private TextTextItemView lastForItem;

    private DeviceItem deviceItem;
    private AccessItem accessItem;

    public BuzzerTimeFragment() {
        // Required empty public constructor
    }

    public static BuzzerTimeFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        BuzzerTimeFragment fragment = new BuzzerTimeFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("access_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("access_item");
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_sound_light_time, null);
    }

    @Override
    protected void initArguments(Bundle args) {

    }

    @Override
    protected void initView() {
        setTitle(AppResources.string.alarm_settings);

        for (int i = 0; i < 12; i++) {
            // Index 0 becomes "10", index 3 "40", index 11 "120".
            durationOptions[i] = String.valueOf((i + 1) * 10);
        }

        numberPicker = (NumberPicker) findView(AppResources.id.number_picker);
        lastForItem = (TextTextItemView) findView(AppResources.id.ittv_buzzing_last_for);

        numberPicker.setDisplayedValues(durationOptions);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(11);
        // Inverse of the label mapping: 30 gives 30 / 10 - 1 = 2. Integer division rounds down, so
        // 35 also gives index 2.
        numberPicker.setValue(accessItem.buzzer_last / 10 - 1);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Reads the picker's current value, which equals newVal here, and shows its label.
                String lasttime = getResources().getString(AppResources.string.txt_settting_buzzing_last_for_default_time, durationOptions[numberPicker.getValue()]+"");
                lastForItem.setValueText(lasttime);
            }
        });
        // The first text uses the stored value as it is, not the picker label.
        String lasttime = getResources().getString(AppResources.string.txt_settting_buzzing_last_for_default_time, accessItem.buzzer_last + "");
        lastForItem.setValueText(lasttime);

    }

    @Override
    protected void onLeftClick() {
        popFragment();
    }

    @Override
    protected void onRightClick() {
        // Saves the label at the current index, e.g. index 3 sends "40".
        saveSetting(durationOptions[numberPicker.getValue()]);
    }

    private void saveSetting(final String time) {
        // Event 10 carries the same value that was sent to the hub.
        DeviceApi.setHubDeviceList(deviceItem, buildTimeJson(accessItem, time), new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int result) {
                if (ErrorCodes.isSuccess(result)) {
                    NavigationHelper.openPlayer(new EventMessage(10, time));
                    popFragment();
                } else {
                    AppUtils.showShortToastRes(AppResources.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * Builds a one-element array such as [{"physical_id":..., "buzzer_last":40}] for the
     * accessory.
     */
    private String buildTimeJson(AccessItem accessItem, String time) {
        JSONArray timeSetJson = new JSONArray();

        JSONObject json = new JSONObject();
        try {
            json.put("physical_id", accessItem.physical_id);
            // The label is turned into a number so buzzer_last is sent as a JSON number, not a
            // string.
            json.put("buzzer_last", Integer.valueOf(time));
            timeSetJson.put(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logDebugTagged("BuzzerTime", "timeSetJson = " + timeSetJson.toString());
        return timeSetJson.toString();
    }

}
