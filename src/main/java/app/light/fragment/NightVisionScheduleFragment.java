/*
 * Lets the user set the two times of a night-vision schedule with one shared time picker and two
 * selectable rows. Times arrive in the arguments as seconds of the day and go into a ScheduleData,
 * whose time slice is created in initView. getScheduleData hands that object to the caller.
 * editingState records which row the picker is editing, and the picker listener writes each change
 * and refreshes that row's label. The off row is backed by setOffTime and getOffSeconds, and the
 * on row by setOnTime and getOnSeconds.
 */
package app.light.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.List;

@SuppressLint("ValidFragment")
public class NightVisionScheduleFragment extends BaseFragment implements View.OnClickListener {

    protected int type;
    protected DeviceItem deviceItem;
    protected List scheduleList = null;
    protected ScheduleData scheduleData = new ScheduleData();
    /**
     * Seconds of the day from the sun_rise_time argument, 0 if absent. initData stores it as the
     * off time.
     */
    private int sunRiseTime; //日出
    /**
     * Seconds of the day from the sun_set_time argument, 0 if absent. initData stores it as the on
     * time.
     */
    private int sunSetTime; //日落

    private View turnOffItem;
    private View turnOnItem;
    private TextView offTimeText;
    private TextView onTimeText;
    private CustomTimePicker timePicker;

    private int editingState = -1; // 0:关 ,1:开, -1:未编辑

    /**
     *
     * @param sunRiseTime  日出时间
     * @param sunSetTime  日落时间
     */
    public static NightVisionScheduleFragment newInstance(int type, DeviceItem deviceItem,int sunRiseTime,
                                                          int sunSetTime) {
        NightVisionScheduleFragment fragment = new NightVisionScheduleFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("device_item", deviceItem);
        arg.putInt("type", type);
        arg.putInt("sun_rise_time", sunRiseTime);
        arg.putInt("sun_set_time", sunSetTime);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * The day parameter is a time in seconds of the day. Picking the row that is already being
     * edited does nothing.
     */
    private void setEditingMode(int day, boolean onClosing) {
        int state = (onClosing ? 0 : 1);
        if (editingState != state) {
            // While the picker is repositioned, the listener sees -1 and ignores any change it
            // reports, so the other row's time is kept.
            editingState = -1;
            TimeOfDay time = TimeOfDay.fromSeconds(day);
            offTimeText.setSelected(onClosing);
            onTimeText.setSelected(!onClosing);
            timePicker.setCurrentTime(time.hour(), time.minute());
            editingState = state;
        }
    }

    /**
     * Returns the field itself, so later picker edits still reach a caller that holds it.
     */
    public ScheduleData getScheduleData() {
        return scheduleData;
    }

    /**
     * State 0 writes the off time and its label, state 1 writes the on time and its label, and -1
     * ignores the change.
     */
    final CustomTimePicker.OnTimePickerChangedListener timeChangedListener = new CustomTimePicker.OnTimePickerChangedListener() {

        @Override
        public void onTimeChanged(CustomTimePicker view, int hour, int minute) {
            if (editingState == 0) {
                scheduleData.setOffTime(hour, minute);
                offTimeText.setText(scheduleData.timeToString(true, false));
            } else if (editingState == 1) {
                scheduleData.setOnTime(hour, minute);
                onTimeText.setText(scheduleData.timeToString(false, false));
            }
        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(AppResources.string.light_night_vision_schedule);
        // Runs before the listener is attached and leaves editingState at 0, which selects the off
        // row.
        setEditingMode(scheduleData.getOffSeconds(), true);
        timePicker.setOnTimePickerChangedListener(timeChangedListener);

        // The off time is set before its label is drawn, so timeToString reads the new value.
        scheduleData.setOffSeconds(sunRiseTime);
        TimeOfDay startTime = TimeOfDay.fromSeconds(sunRiseTime);
        timePicker.setCurrentTime(startTime.hour(), startTime.minute());
        offTimeText.setText(scheduleData.timeToString(true, false));

        scheduleData.setOnSeconds(sunSetTime);
        TimeOfDay endTime = TimeOfDay.fromSeconds(sunRiseTime);
        // Runs with editingState still 0. If the picker reports a change here, the listener writes
        // it into the off time.
        timePicker.setCurrentTime(endTime.hour(), endTime.minute());
        onTimeText.setText(scheduleData.timeToString(false, false));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.item_turn_off) {
            // Tapping a row moves the picker to that row's stored time.
            setEditingMode(scheduleData.getOffSeconds(), true);
        } else if (id == AppResources.id.item_turn_on) {
            setEditingMode(scheduleData.getOnSeconds(), false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = intFromArguments("type", 0);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        sunRiseTime = intFromArguments("sun_rise_time", 0);
        sunSetTime = intFromArguments("sun_set_time", 0);
    }

    @Override
    protected void initView() {
        // Creates the zero-length slice that initData then fills.
        scheduleData.time = new TimeSliceItem(0L, 0L);
        turnOffItem = findView(AppResources.id.item_turn_off);
        turnOnItem = findView(AppResources.id.item_turn_on);

        offTimeText = (TextView) findView(AppResources.id.tv_turn_off);
        onTimeText = (TextView) findView(AppResources.id.tv_turn_on);

        timePicker = (CustomTimePicker) findView(AppResources.id.time_picker);

        turnOffItem.setOnClickListener(this);
        turnOnItem.setOnClickListener(this);
    }

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent view.
        return inflater.inflate(AppResources.layout.fragment_light_night_vision_schedule_set, null);
    }
}
