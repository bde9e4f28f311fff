/*
 * Builds one schedule entry (an off time, an on time and a set of repeat weekdays) and merges it
 * into the existing per-day slice lists when the host asks for the result. A single
 * CustomTimePicker edits whichever of the two times is selected. mSelTimeView records which one,
 * and the picker's listener writes the change into mAddScheduleDay and refreshes that time's
 * label. The host calls setSchedules and setShareInfo before the views are built, because
 * initFragment reads the share info to decide whether to show the tip. getSchesResult returns null
 * while no weekday is chosen.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.SimpleTime;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.fragment.StandardFragment;

import java.util.List;

@SuppressLint("ValidFragment")
public class ScheAddFragment extends StandardFragment implements View.OnClickListener {

    /**
     * Values for mSelTimeView; while it holds INVALID, the picker is bound to neither time, so
     * picker changes are dropped.
     */
    public static final int SEL_TIME_INVALID = -1;
    public static final int SEL_TIME_OFF = 0;
    public static final int SEL_TIME_ON = 1;

    private TextTextItemView mTurnoff;
    private TextTextItemView mTurnon;
    private TextView mTvTurnoff;
    private TextView mTvTurnon;

    /**
     * One label per DATE_IDS entry, in Monday-to-Sunday order.
     */
    private TextView[] mTvDays = new TextView[DATE_IDS.length];
    private CustomTimePicker mTimePicker;
    private TextView mTvScheduleStartEndTip; // 共享的时候安排时间段提示

    /**
     * Starts as INVALID, so the first switchTimePicker call in initFragment always goes through.
     */
    private int mSelTimeView = SEL_TIME_INVALID; // 选中的时间选取
    /**
     * Indexed by schedule day index (see scheIndex), not by view order; null until setSchedules is
     * called.
     */
    private List<List<TimeSliceItem>> mSchedules = null; // 安排列表
    /**
     * Its day field stays 0 while no weekday is selected, and getSchesResult treats that as
     * nothing to save.
     */
    private ScheduleData mAddScheduleDay = new ScheduleData(); // 当期安排内容
    private SharingInfo mShareInfo = null;


    private int mType;
    private DeviceItem mDeviceItem;


    public static ScheAddFragment getInstance(int type, DeviceItem tItem) {
        ScheAddFragment fragment = new ScheAddFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("device_item", tItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default type 0 matches none of the tip cases in initFragment.
        mType = intFromArguments("type", 0);
        mDeviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_schedule_add, null);
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        // Sets the entry's time slice to (0, 0) before initFragment fills the labels and the
        // picker from it.
        mAddScheduleDay.time = new TimeSliceItem(0L, 0L);

        mTurnoff = findViewById(R.id.item_turn_off);
        mTvTurnoff = mTurnoff.getValueView();
        mTvTurnoff.setTextColor(getResources().getColorStateList(R.color.color_selector_gray_accent));
        mTurnon = findViewById(R.id.item_turn_on);
        mTvTurnon = mTurnon.getValueView();
        mTvTurnon.setTextColor(getResources().getColorStateList(R.color.color_selector_gray_accent));
        mTimePicker = rootView.findViewById(R.id.time_picker);
        View repeatView = findViewById(R.id.ll_repeat_day);
        for (int i = 0; i < DATE_IDS.length; ++i) {
            mTvDays[i] = (TextView) repeatView.findViewById(DATE_IDS[i]);
            // Initial selection follows mAddScheduleDay; scheIndex maps the view position to its
            // schedule day index.
            mTvDays[i].setSelected(mAddScheduleDay.isSelectedDay(scheIndex(i)));
            mTvDays[i].setOnClickListener(this);
        }
        mTvScheduleStartEndTip = findViewById(R.id.tv_schedule_for_start_end_tip);

        mTurnoff.setOnClickListener(this);
        mTurnon.setOnClickListener(this);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_schedule_add_title);

        // The tip is shown only without share info. Types 1, 2 and 8 each pick a text, and any
        // other type keeps the layout's own text.
        if (mShareInfo == null) {
            switch (mType) {
                case 1:
                    mTvScheduleStartEndTip.setText(R.string.tip_one_key_schedule_for_the_notify);
                    break;
                case 2:
                    mTvScheduleStartEndTip.setText(R.string.tip_one_key_schedule_for_the_camera);
                    break;
                case 8:
                    mTvScheduleStartEndTip.setText(R.string.tip_one_key_schedule_for_the_answer);
                    break;
            }
        } else {
            mTvScheduleStartEndTip.setVisibility(View.GONE);
        }

        mTimePicker.setOnTimePickerChangedListener(mOnTimePickerChangedListener);
        // timeToString(true, ...) formats the off time and timeToString(false, ...) the on time,
        // the same pairing used in onTimeChanged.
        mTvTurnoff.setText(mAddScheduleDay.timeToString(true, false));
        mTvTurnon.setText(mAddScheduleDay.timeToString(false, false));

        // Selects the off time first, so the picker opens on it.
        switchTimePicker(mAddScheduleDay.getOffSeconds(), true);
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener so later picker callbacks cannot write into a fragment whose views
        // are gone.
        mTimePicker.setOnTimePickerChangedListener(null);
        super.onDestroyView();
    }

    private CustomTimePicker.OnTimePickerChangedListener mOnTimePickerChangedListener = new CustomTimePicker.OnTimePickerChangedListener() {
        @Override
        public void onTimeChanged(CustomTimePicker view, int hour, int minute) {
            if (isFragmentValid()) {
                if (mSelTimeView == SEL_TIME_OFF) {
                    mAddScheduleDay.setOffTime(hour, minute);
                    mTvTurnoff.setText(mAddScheduleDay.timeToString(true, false));
                } else if (mSelTimeView == SEL_TIME_ON) {
                    mAddScheduleDay.setOnTime(hour, minute);
                    mTvTurnon.setText(mAddScheduleDay.timeToString(false, false));
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.item_turn_off: {
                switchTimePicker(mAddScheduleDay.getOffSeconds(), true);
            }
            break;
            case R.id.item_turn_on: {
                switchTimePicker(mAddScheduleDay.getOnSeconds(), false);
            }
            break;
            default: {
                // Any other id is matched against the weekday labels; the tapped label toggles and
                // the same flag is written to the entry under its schedule index.
                for (int i = 0; i < DATE_IDS.length; ++i) {
                    if (DATE_IDS[i] == id) {
                        mTvDays[i].setSelected(!mTvDays[i].isSelected());
                        mAddScheduleDay.setSelectDay(scheIndex(i), mTvDays[i].isSelected());
                        break;
                    }
                }
            }
        }
    }

    public void setSchedules(List<List<TimeSliceItem>> schelist) {
        mSchedules = schelist;
    }

    public List<List<TimeSliceItem>> getSchesResult() {
        // Null means no weekday was chosen; ScheduleEditActivity then shows a tip and stays open.
        if (mAddScheduleDay.day == 0) return null;

        // mSchedules is passed through as is, null if setSchedules was never called.
        return SetHelper.addScheToSlices(mSchedules, mAddScheduleDay);
    }

    public void setShareInfo(SharingInfo info) {
        mShareInfo = info;
    }

    public SharingInfo getShareInfo() {
        return mShareInfo;
    }

    private void switchTimePicker(int time, boolean isOff) {
        int index = isOff ? SEL_TIME_OFF : SEL_TIME_ON;
        // Tapping the time that is already being edited does nothing, so the picker keeps its
        // position.
        if(mSelTimeView == index) return;
        // Cleared while the picker is moved; otherwise the listener, still bound to the previous
        // time, would copy the newly loaded value into it (switching from off to on would
        // overwrite the off time with the on time).
        mSelTimeView = SEL_TIME_INVALID;

        SimpleTime simpleTime = SimpleTime.fromSeconds(time);
        // Exactly one of the two labels is selected at a time.
        mTvTurnoff.setSelected(isOff);
        mTvTurnon.setSelected(!isOff);
        mTimePicker.setCurrentTime(simpleTime.hour(), simpleTime.minute());
        mSelTimeView = index;
    }

    /**
     * Monday first and Sunday last; the position in this array is the view order that scheIndex
     * converts.
     */
    private static final int[] DATE_IDS = {R.id.tv_date_mon, R.id.tv_date_tue, R.id.tv_date_wed, R.id.tv_date_thu
            , R.id.tv_date_fri, R.id.tv_date_sat, R.id.tv_date_sun};

    /**
     * Maps view order to schedule day index: Monday (0) gives 1, Saturday (5) gives 6, and Sunday
     * (6) gives 0, so Sunday is day 0 in the schedule lists.
     */
    public static int scheIndex(int dateIndex) {
        return dateIndex >= 6 ? 0 : dateIndex + 1;
    }
}
