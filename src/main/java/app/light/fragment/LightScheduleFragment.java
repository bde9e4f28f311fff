/*
 * Lets the user set a light's turn-on and turn-off times with one shared time picker and two
 * selectable rows. Times arrive in the arguments as seconds of the day and are loaded into a
 * ScheduleData, whose time slice is created in initView. initData then fills both labels.
 * editingState records which row the picker is editing, and the picker listener writes each change
 * into scheduleData and refreshes that row's label. The off row is backed by the setOnTime and
 * getOnSeconds pair, and the on row by setOffTime and getOffSeconds. getScheduleList appends the
 * slice to scheduleList through ScheduleUtil.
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

import app.util2.ScheduleUtil;

@SuppressLint("ValidFragment")
public class LightScheduleFragment extends BaseFragment implements View.OnClickListener {

    protected int type;
    protected DeviceItem deviceItem;
    protected List scheduleList = null;
    protected ScheduleData scheduleData = new ScheduleData();
    /**
     * Seconds of the day from the turn_on_time argument, 0 if absent.
     */
    private int sunRiseTime; //开灯
    private int turnOffTime; //关灯

    private View turnOffItem;
    private View turnOnItem;
    private TextView offTimeText;
    private TextView onTimeText;
    private CustomTimePicker timePicker;

    private int editingState = -1; // 0:关 ,1:开, -1:未编辑

    /**
     *
     * @param turnOnTime  开灯时间
     * @param turnOffTime  关灯时间
     */
    public static LightScheduleFragment newInstance(int type, DeviceItem deviceItem,int turnOnTime,
                                                          int turnOffTime) {
        LightScheduleFragment fragment = new LightScheduleFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("device_item", deviceItem);
        arg.putInt("type", type);
        arg.putInt("turn_on_time", turnOnTime);
        arg.putInt("turn_off_time", turnOffTime);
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
            // While the picker is repositioned, the listener sees -1, so any change it reports is
            // ignored and does not overwrite the other row's time.
            editingState = -1;
            TimeOfDay time = TimeOfDay.fromSeconds(day);
            offTimeText.setSelected(onClosing);
            onTimeText.setSelected(!onClosing);
            timePicker.setCurrentTime(time.hour(), time.minute());
            editingState = state;
        }
    }

    public List getScheduleList() {
        // Resets day to 0x7f on every call, just before the slice is appended.
        scheduleData.day = 0x7f;
        return ScheduleUtil.appendScheduleSlices(scheduleList, scheduleData);
    }

    /**
     * False while the slice start equals its end. That covers the zero slice from initView, as
     * well as equal turn-on and turn-off times.
     */
    public boolean isTimeSet() {
        TimeSliceItem time = scheduleData.time;
        return time.end != time.start;
    }

    /**
     * State 0 writes through setOnTime and refreshes the off label, state 1 writes through
     * setOffTime and refreshes the on label, and -1 ignores the change.
     */
    final CustomTimePicker.OnTimePickerChangedListener timeChangedListener = new CustomTimePicker.OnTimePickerChangedListener() {

        @Override
        public void onTimeChanged(CustomTimePicker view, int hour, int minute) {
            if (editingState == 0) {
                scheduleData.setOnTime(hour, minute);
                offTimeText.setText(scheduleData.timeToString(false, false));
            } else if (editingState == 1) {
                scheduleData.setOffTime(hour, minute);
                onTimeText.setText(scheduleData.timeToString(true, false));
            }
        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(AppResources.string.light_schedule);
        // Runs before the listener is attached, so the picker moving here cannot write into
        // scheduleData. editingState becomes 0, which selects the off row.
        setEditingMode(scheduleData.getOnSeconds(), true);
        timePicker.setOnTimePickerChangedListener(timeChangedListener);

        // The slice start holds the turn-on time and its end the turn-off time, as
        // ScheduleUtil.toOnceJson saves them and LightScheduleActivity reads them.
        scheduleData.setOffSeconds(sunRiseTime);
        TimeOfDay startTime = TimeOfDay.fromSeconds(sunRiseTime);
        timePicker.setCurrentTime(startTime.hour(), startTime.minute());
        onTimeText.setText(scheduleData.timeToString(true, false));

        scheduleData.setOnSeconds(turnOffTime);
        TimeOfDay endTime = TimeOfDay.fromSeconds(turnOffTime);
        // The picker ends on the turn-off time, which matches the off row selected above. If the
        // listener fires with state 0, it only rewrites the same value through setOnTime.
        timePicker.setCurrentTime(endTime.hour(), endTime.minute());
        offTimeText.setText(scheduleData.timeToString(false, false));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.item_turn_off) {
            setEditingMode(scheduleData.getOnSeconds(), true);
        } else if (id == AppResources.id.item_turn_on) {
            setEditingMode(scheduleData.getOffSeconds(), false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each missing argument defaults to 0.
        type = intFromArguments("type", 0);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        sunRiseTime = intFromArguments("turn_on_time", 0);
        turnOffTime = intFromArguments("turn_off_time", 0);
    }

    @Override
    protected void initView() {
        // Creates the zero-length slice that initData fills and that isTimeSet compares.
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
        return inflater.inflate(AppResources.layout.fragment_light_schedule_set, null);
    }
}
