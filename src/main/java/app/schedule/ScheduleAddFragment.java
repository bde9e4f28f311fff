/*
 * Lets the user build one on/off schedule: a shared time picker edits either the off time or the
 * on time, and seven toggles choose the repeat days, all written into the schedule field. The
 * field pickerMode ties these together: applyTime sets which time the picker edits, and the change
 * listener writes picker values into the schedule only for that time. bindViews must run before
 * initViewState, because initViewState uses the views it finds and the time slice it creates. The
 * caller supplies the existing week slices through setSlices and then reads the merged result from
 * getSlices.
 */
package app.schedule;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.List;

import app.util2.ScheduleUtil;

@SuppressLint("ValidFragment")
public class ScheduleAddFragment extends BaseFragment implements View.OnClickListener
{
    private static final int[] dayViewIds = new int[] {
        R.id.tv_date_mon, R.id.tv_date_tue, R.id.tv_date_wed, R.id.tv_date_thu,
        R.id.tv_date_fri, R.id.tv_date_sat, R.id.tv_date_sun
    };

    private TextTextItemView turnOffItem;
    private TextTextItemView turnOnItem;
    private TextView offTimeView;
    private TextView onTimeView;
    /**
     * Indexed like dayViewIds, so position 0 is Monday and 6 is Sunday; toWeekday converts a
     * position for the schedule.
     */
    private TextView[] dayViews = new TextView[ScheduleAddFragment.dayViewIds.length];
    private CustomTimePicker timePicker;
    private TextView tipView;
    // 0 while the picker edits the off time, 1 for the on time, -1 while the picker is being set from code
    private int pickerMode = -1;
    private List slices = null;
    private ScheduleData schedule = new ScheduleData();
    private int type;

    private DeviceItem deviceItem;
    
    private SharingInfo sharingInfo = null;

    /**
     * The arguments are read back in onCreate under the same keys, and type falls back to 0 when
     * it is missing.
     */
    public static ScheduleAddFragment newInstance(int type, DeviceItem deviceItem)
    {
        ScheduleAddFragment fragment = new ScheduleAddFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Maps a Monday-first view position to the schedule's day index, where Sunday is 0
    public static int toWeekday(int pos)
    {
        // Worked values: Monday at position 0 gives 1, Saturday at 5 gives 6, and Sunday at 6
        // gives 0.
        return ( 6 <= pos) ? 0 : (pos + 1);
    }

    private void applyTime(int time, boolean off)
    {
        int pickerMode = off ? 0 : 1;
        // Skipping when the mode is unchanged keeps a second tap on the same row from resetting
        // the picker to the stored time.
        if (this.pickerMode != pickerMode)
        {
            // Any change callback fired while the picker is moved from code sees mode -1 and
            // leaves the schedule alone.
            this.pickerMode = -1;
            TimeOfDay tod = TimeOfDay.fromSeconds(time);
            offTimeView.setSelected(off);
            onTimeView.setSelected(!off);
            timePicker.setCurrentTime(tod.hour(), tod.minute());
            // The real mode is set only after the picker holds the stored time, so the user's
            // later moves go to the right field.
            this.pickerMode = pickerMode;
        }
    }

    private CustomTimePicker.OnTimePickerChangedListener timeChangedListener = new CustomTimePicker.OnTimePickerChangedListener()
    {
        @Override
        public void onTimeChanged(CustomTimePicker picker, int hour, int minute)
        {
            // Ignores callbacks once the fragment is no longer active, so late picker events do
            // not touch the schedule or labels.
            if(isActive())
            {
                if (pickerMode == 0)
                {
                    schedule.setOffTime(hour, minute);
                    offTimeView.setText(schedule.timeToString(true, false));
                }else if(pickerMode == 1)
                {
                    schedule.setOnTime(hour, minute);
                    onTimeView.setText(schedule.timeToString(false, false));
                }    
            }
        }
    };

    /**
     * Gives null while schedule.day is 0; otherwise it hands the stored slices and this schedule
     * to ScheduleUtil.addScheduleToWeek and returns that result.
     */
    public List getSlices()
    {
        if (0 == schedule.day)
        {
            return null;
        }
        return ScheduleUtil.addScheduleToWeek(slices, schedule);
    }
    
    public SharingInfo getSharingInfo()
    {
        return sharingInfo;
    }

    public void setSlices(List slices)
    {
        this.slices = slices;
    }
    
    /**
     * Must be called before initViewState to take effect, because the tip is hidden or filled only
     * there.
     */
    public void setSharingInfo(SharingInfo info)
    {
        this.sharingInfo = info;
    }

    @Override
    protected void initViewState(Bundle savedInstanceState)
    {
        setTitle(R.string.txt_setting_schedule_add_title);

        if (null == sharingInfo)
        {
            // Only types 2, 1 and 8 get a tip text; any other type leaves the layout's own text in
            // place.
            switch (type)
            {
            case 2:
                this.tipView.setText(R.string.tip_one_key_schedule_for_the_camera);
                break;

            case 1:
                this.tipView.setText(R.string.tip_one_key_schedule_for_the_notify);
                break;

            case 8:
                 this.tipView.setText(R.string.tip_one_key_schedule_for_the_answer);
                break;
            }
        }
        else
        {
            tipView.setVisibility(View.GONE);
        }
        timePicker.setOnTimePickerChangedListener(timeChangedListener);
        offTimeView.setText(schedule.timeToString(true, false));
        onTimeView.setText(schedule.timeToString(false, false));
        // pickerMode is reset to -1 here, so this call always runs and opens the picker on the off time.
        pickerMode = -1;
        applyTime(schedule.getOffSeconds(), true);
    }

    @Override
    public void onClick(View clicked)
    {
        // The time rows are checked first, then the id is searched among the day views; clicks
        // from other views do nothing.
        int id = clicked.getId();
        
        if (id == R.id.item_turn_off)
        {
            applyTime(schedule.getOffSeconds(), true);
            return;
        }
        
        if (id == R.id.item_turn_on)
        {
            applyTime(schedule.getOnSeconds(), false);
            return;
        }

        for (int i = 0; i < ScheduleAddFragment.dayViewIds.length; i++)
        {
            if (ScheduleAddFragment.dayViewIds[i] == id)
            {
                // The view's selected state is the source of truth, and the schedule is updated
                // from it so the two stay in step.
                dayViews[i].setSelected(!dayViews[i].isSelected());
                schedule.setSelectDay(toWeekday(i), dayViews[i].isSelected());
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        type = intFromArguments("type", 0);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onDestroyView()
    {
        // Detaching before the views go keeps picker callbacks from reaching views that no longer
        // exist.
        timePicker.setOnTimePickerChangedListener(null);
        super.onDestroyView();
    }

    @Override
    protected void bindViews()
    {
        // Both times start at 0 here, before any label, day state or the picker reads them.
        schedule.time = new TimeSliceItem(0L, 0L);
        turnOffItem = (TextTextItemView) findView(R.id.item_turn_off);
        offTimeView = turnOffItem.getValueView();
        offTimeView.setTextColor(getResources().getColorStateList(R.color.color_selector_gray_accent));
        turnOnItem = (TextTextItemView) findView(R.id.item_turn_on);
        onTimeView = turnOnItem.getValueView();
        onTimeView.setTextColor(getResources().getColorStateList(R.color.color_selector_gray_accent));
        timePicker = (CustomTimePicker) findView(R.id.time_picker);
        View root = findView(R.id.ll_repeat_day);
        for (int i = 0; i < ScheduleAddFragment.dayViewIds.length; i++)
        {
            dayViews[i] = (TextView) root.findViewById(ScheduleAddFragment.dayViewIds[i]);
            // Each toggle starts from the schedule's state for the matching day index.
            dayViews[i].setSelected(schedule.isSelectedDay(toWeekday(i)));
            dayViews[i].setOnClickListener(this);
        }
        tipView = (TextView) findView(R.id.tv_schedule_for_start_end_tip);
        turnOffItem.setOnClickListener(this);
        turnOnItem.setOnClickListener(this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_schedule_add, null);
    }
}
