/*
 * Lets the user set a night light's on and off times and saves them as schedule mode 1. The device
 * item comes from the fragment arguments, and its light_from and light_to strings seed both the
 * text pair lightFrom/lightTo and the second counts turnOnSeconds/turnOffSeconds. Tapping either
 * row shows the time picker and selects that row; picker changes then update whichever row is
 * selected, both as text and as seconds. The confirm button, or opening the fragment while the
 * device is in another mode, sends the pair through DeviceApi and copies it into the device item
 * on success.
 */
package app.light.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.CustomTimePicker;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.util2.AppUtils;
import app.util2.DialogUtils;

public class NightLightTimerFragment extends NightLightBaseFragment implements View.OnClickListener {
    private Context context = null;
    private View rootView = null;

    private TextView turnOnTimeView;
    private TextView turnOffTimeView;
    private TextTextItemView turnOnItem;
    private TextTextItemView turnOffItem;
    private TextView tipView;
    private CustomTimePicker timePicker;
    private View confirmButton;

    private String lightFrom;
    private String lightTo;
    private DeviceItem deviceItem;
    private long turnOnSeconds;
    private long turnOffSeconds;
    private OnTimerSelectedListener timerListener;

    /**
     * The selection state of the on view decides which time the picker edits: 7:30 gives 7*3600 +
     * 30*60 = 27000 seconds for the selected row, and the row shows "07:30".
     */
    CustomTimePicker.OnTimePickerChangedListener timeChangedListener = new CustomTimePicker.OnTimePickerChangedListener() {

        @Override
        public void onTimeChanged(CustomTimePicker view, int hourOfDay,
                                  int minute) {
            if (turnOnTimeView.isSelected())
                turnOnSeconds = hourOfDay * 60 * 60 + minute * 60;
            else
                turnOffSeconds = hourOfDay * 60 * 60 + minute * 60;
            showTime(formatTime(hourOfDay, minute), turnOnTimeView.isSelected());
        }
    };

    private void saveSchedule() {
        //拉下来时间一样，那就时间无效
        if (turnOffSeconds == turnOnSeconds) {
            AppUtils.showShortToastRes(R.string.tip_device_set_notify_schedule_valid_unequal_tip);
            return;
        }
        showPicker(false);
        Dialog dialog = DialogUtils.showLoadingDialogRes(context, R.string.txt_wait_loading);
        // Copies are taken so the callback stores exactly the times that were sent, even if the
        // fields change while the request is pending.
        final String from = lightFrom;
        final String to = lightTo;
        DeviceApi.setLightSchedule(deviceItem, buildParamsJson(1, from, to), new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int ret) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if (ErrorCodes.isSuccess(ret)) {
                    // Mode 1 and the sent times mirror what the request asked for; the updated
                    // item is then handed to listener.
                    deviceItem.light_mode = 1;
                    deviceItem.light_from = from;
                    deviceItem.light_to = to;
                    listener.setDeviceItem(deviceItem);
                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(ret));
                }
            }
        });
    }

    /**
     * Puts mode, start and end into one JSON object, for example
     * {"light_mode":1,"light_from":"22:00","light_to":"06:00"}; a JSONException is only printed.
     */
    private String buildParamsJson(int lightMode, String from, String to) {
        JSONObject json = new JSONObject();
        try {
            json.put("light_mode", lightMode);
            json.put("light_from", from);
            json.put("light_to", to);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static NightLightTimerFragment newInstance(DeviceItem deviceQueueItem) {
        NightLightTimerFragment nightLightSetModeFragment = new NightLightTimerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceQueueItem);
        nightLightSetModeFragment.setArguments(bundle);
        return nightLightSetModeFragment;
    }

    /**
     * Reads an "HH:mm" string as seconds since midnight: "22:15" gives 22*3600 + 15*60 = 80100,
     * and a blank string gives 0.
     */
    private long parseTimeToSeconds(String time) {
        if (TextUtils.isEmpty(time.trim())) return 0;
        String[] s = time.trim().split(":");
        return Integer.parseInt(s[0].trim()) * 60 * 60 + Integer.parseInt(s[1].trim()) * 60;
    }

    /**
     * Zero-pads each part to two digits, so (7, 5) becomes "07:05".
     */
    private String formatTime(int hour, int minute) {
        String hourString = "" + hour;
        String minuteString = "" + minute;
        if (hour < 10) hourString = "0" + hourString;
        if (minute < 10) minuteString = "0" + minuteString;
        return hourString + ":" + minuteString;
    }

    private void parseTimes(String lightFrom, String lightTo) {
        turnOnSeconds = parseTimeToSeconds(lightFrom);
        turnOffSeconds = parseTimeToSeconds(lightTo);
    }

    /**
     * Shows the device's stored start and end times, resets the second counts from them and
     * selects a row. With true, the start goes to the on row and the end to the off row.
     */
    private void applyLightMode(boolean isScheduleMode) {
        showTime(deviceItem.light_from, isScheduleMode);
        showTime(deviceItem.light_to, !isScheduleMode);
        parseTimes(deviceItem.light_from, deviceItem.light_to);
        selectItem(isScheduleMode);
    }

    private void initViews(View view) {
        turnOnItem = view.findViewById(R.id.item_turn_on);
        turnOffItem = view.findViewById(R.id.item_turn_off);
        turnOnTimeView = turnOnItem.getValueView();
        turnOffTimeView = turnOffItem.getValueView();
        turnOnTimeView.setTextColor(getResources().getColorStateList(R.color.color_selector_black_accent));
        turnOffTimeView.setTextColor(getResources().getColorStateList(R.color.color_selector_black_accent));
        tipView = view.findViewById(R.id.tv_light_mode_timer_tip);
        timePicker = view.findViewById(R.id.time_picker);
        confirmButton = view.findViewById(R.id.btn_confirm);
        timePicker.setOnTimePickerChangedListener(timeChangedListener);
        showPicker(false);

        applyLightMode(true);
        // The save uses the times just loaded, so equal stored times end in the rejection toast
        // instead of a request.
        if (1 != deviceItem.light_mode) {//如果夜灯不是定时模式，进入定时后默认保存下来
            saveSchedule();
        }

        turnOnItem.setOnClickListener(this);
        turnOffItem.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Writes one end of the range into the text pair, keeping the other end, and shows it on the
     * on or off row.
     */
    private void showTime(String time, boolean on) {
        if (on) {
            setTimeRange(time, lightTo);
            turnOnTimeView.setText(time);
            Logger.logDebugMessage("time:"+time);
        } else {
            setTimeRange(lightFrom, time);
            turnOffTimeView.setText(time);
        }

    }

    private void setTimeRange(String lightFrom, String lightTo) {
        this.lightFrom = lightFrom;
        this.lightTo = lightTo;
    }

    private void updatePicker(int hourOfDay, int minute) {
        if (timePicker.getVisibility() == View.VISIBLE)
            timePicker.setCurrentTime(hourOfDay, minute);
    }

    private void showPicker(boolean show) {
        tipView.setVisibility(show ? View.GONE : View.VISIBLE);
        timePicker.setVisibility(show ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks one row as selected and, only while the picker is visible, moves the picker to the
     * current clock time; this is why onClick shows the picker first.
     */
    private void selectItem(boolean isTurnOn) {
        final Calendar cal;
        cal = Calendar.getInstance();
        turnOnTimeView.setSelected(isTurnOn);
        turnOffTimeView.setSelected(!isTurnOn);
        updatePicker(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    public void setOnTimerSelectedListener(OnTimerSelectedListener listener) {
        timerListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item_turn_on) {
            showPicker(true);
            selectItem(true);
            // timerListener is called without a check, so it must be set through
            // setOnTimerSelectedListener before a row is tapped.
            timerListener.onTimerSelected();
        } else if (id == R.id.item_turn_off) {
            showPicker(true);
            selectItem(false);
            timerListener.onTimerSelected();
        } else if (id == R.id.btn_confirm) {
            saveSchedule();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the item stored by newInstance under "device_item". onCreate runs before
        // onCreateView, so initViews can rely on it.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        setTimeRange(deviceItem.light_from, deviceItem.light_to);
        parseTimes(deviceItem.light_from, deviceItem.light_to);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // The inflated view is kept and reused when the view is recreated, but initViews runs each
        // time to rebind listeners and reload the times.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_night_light_set_timer, null);
        }
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the picker listener so picker callbacks stop reaching this fragment once its
        // view is gone.
        timePicker.setOnTimePickerChangedListener(null);
        super.onDestroyView();
    }

    public interface OnTimerSelectedListener {
        void onTimerSelected();
    }
}
