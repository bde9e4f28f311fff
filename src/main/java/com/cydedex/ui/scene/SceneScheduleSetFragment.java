/*
 * Lets the user edit one saved scene-mode schedule: its mode, start time and repeat days, then
 * save it or delete it through UserManager. initData reads the ScheduleInfo and list position from
 * the arguments and loads them into the radio group, the seven day views and the time picker.
 * Listeners then keep mType, start_time, hour, minute, days and mDaysCount in step with the
 * widgets. On a successful save or delete, the position is returned with setResult before the
 * fragment finishes; a save also returns a rebuilt ScheduleInfo.
 */
package com.cydedex.ui.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.manager.UserManager;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.ui.fragment.StandardFragment;

import org.json.JSONObject;

public class SceneScheduleSetFragment extends StandardFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public static final String EXTRA_DATA_SCHEDULE_INFO = "extra_data_schedule_info";
    public static final String EXTRA_DATA_SCHEDULE_INFO_POSITION = "extra_data_schedule_info_position";

    /**
     * Result code from the set request that shows the time-conflict dialog instead of the generic
     * error toast.
     */
    private static final int HAS_ALREADY_SCHEDULE_RESULT = 100500034;

    /**
     * Sunday first: index i here is the same index i used for the bit tests on the days mask and
     * for mTvDays.
     */
    private static final int DATE_IDS[] = {
            R.id.tv_date_sun, R.id.tv_date_mon, R.id.tv_date_tue, R.id.tv_date_wed, R.id.tv_date_thu, R.id.tv_date_fri,
            R.id.tv_date_sat};

    private TextView mTextLeft = null;
    private TextView mTextTitle = null;
    private TextView mTextRight = null;

    private RadioGroup mRgSceneMode;
    private CustomTimePicker mTimePicker;
    private TextView mTvDays[] = new TextView[DATE_IDS.length];

    private View mBtnDeleteSchedule;

    private Dialog mShowLoadingDlg;

    /**
     * Start time sent to the server; the time picker listener rebuilds it as hour + ":" + minute.
     */
    private String start_time = "00:00";
    /**
     * Mode value 0 to 3 (away, home, sleep, custom), as mapped by initMode and setMode.
     */
    private int mType = 0;

    /**
     * Repeat-day bit mask, one bit per entry of DATE_IDS.
     */
    private int days = 0;
    /**
     * Save is refused while this is 0. It is kept in step with the day views by setDate and
     * handleSelectDate.
     */
    private int mDaysCount;
    private int hour = 0;
    private int minute = 0;
    /**
     * Server id of the schedule; it is sent as the key for both delete and set.
     */
    private int id = -1;
    /**
     * Row of the schedule in the caller's list, echoed back in every result intent; -1 means no
     * valid arguments.
     */
    private int mCurrentPosition = -1;

    public static SceneScheduleSetFragment getInstance(ScheduleInfo info, int position)
    {
        SceneScheduleSetFragment fragment = new SceneScheduleSetFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_DATA_SCHEDULE_INFO_POSITION, position);
        bundle.putParcelable(EXTRA_DATA_SCHEDULE_INFO, info);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any value read here is replaced by info.mode in initData, which runs later from
        // initFragment.
        mType = intFromArguments("type", 0);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_scene_schedule_add, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {

        mTimePicker = root.findViewById(R.id.time_picker);
        View llRepeatDay = findViewById(R.id.ll_repeat_day);
        for (int i = 0; i < DATE_IDS.length; i++) {
            mTvDays[i] = (TextView) llRepeatDay.findViewById(DATE_IDS[i]);
            // days is still 0 here, so every day starts unselected until setDate applies the
            // stored mask.
            mTvDays[i].setSelected(Utils.isBitValid(days, i));
            mTvDays[i].setOnClickListener(this);
        }

        mTextLeft = findViewById(R.id.text_left);
        mTextRight = findViewById(R.id.text_right);
        mTextTitle = findViewById(R.id.text_title);
        mRgSceneMode = findViewById(R.id.rg_scene_mode);
        mBtnDeleteSchedule = findViewById(R.id.btn_delete_schedule);
        mBtnDeleteSchedule.setVisibility(View.VISIBLE);
        View rbSceneModeCustom = findViewById(R.id.rb_scene_mode_custom);
        assert rbSceneModeCustom != null;
        // The custom mode button is hidden or shown by a boolean resource.
        rbSceneModeCustom.setVisibility(getResources().getBoolean(R.bool.show_custom_mode) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {

        mTextTitle.setText(R.string.title_txt_edit_schedule);

        mTimePicker.setOnTimePickerChangedListener(mOnTimePickerChangedListener);
        mTextLeft.setOnClickListener(this);
        mTextRight.setOnClickListener(this);
        mBtnDeleteSchedule.setOnClickListener(this);
        mRgSceneMode.setOnCheckedChangeListener(this);

        initData();
    }

    private void initData() {
        Bundle args = getArguments();
        ScheduleInfo info = null;
        if (args != null) {
            mCurrentPosition = args.getInt(EXTRA_DATA_SCHEDULE_INFO_POSITION, -1);
            info = args.getParcelable(EXTRA_DATA_SCHEDULE_INFO);
        }

        // Without a valid position and schedule there is nothing to edit, so the fragment closes
        // at once.
        if (mCurrentPosition == -1 || info == null) {
            finishFragment();
            return;
        }

        start_time = info.start_time;
        mType = info.mode;
        days = info.repeat_day;

        // start holds hour at index 0 and minute at index 1.
        hour = info.start[0];
        minute = info.start[1];
        id = info.id;

        // initMode checks a radio button, which fires onCheckedChanged and so setMode, writing the
        // same mType back.
        initMode(mType);
        // setDate also sets mDaysCount, which saveTime needs to be above 0.
        setDate(days);

        mTimePicker.setCurrentTime(hour, minute);
    }

    /**
     * Maps 0 to away, 1 to home, 2 to sleep and 3 to custom; any other value leaves the group
     * unchanged.
     */
    private void initMode(int type) {

        switch (type) {
            case 0:
                mRgSceneMode.check(R.id.rb_scene_mode_away);
                break;
            case 1:
                mRgSceneMode.check(R.id.rb_scene_mode_home);
                break;
            case 2:
                mRgSceneMode.check(R.id.rb_scene_mode_sleep);
                break;
            case 3:
                mRgSceneMode.check(R.id.rb_scene_mode_custom);
                break;
            default:
                break;
        }
        mRgSceneMode.invalidate();
    }

    @Override
    public void onDestroyView() {
        // Detaches the picker listener so no time callback reaches this fragment after its views
        // are gone.
        mTimePicker.setOnTimePickerChangedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.text_left:
                finishFragment();
                break;
            case R.id.text_right:
                saveTime();
                break;
            case R.id.btn_delete_schedule:
                handleDeleteSchedule();
                break;
            default:
                // Any other clicked view, in practice one of the seven day views, goes to the day
                // toggle.
                handleSelectDate(v);
        }
    }

    /**
     * The loading dialog cannot be cancelled, so the user waits for the callback, which dismisses
     * it in both branches.
     */
    private void handleDeleteSchedule() {

        mShowLoadingDlg = DlgHelper.showLoadingDlg(getActivity());
        mShowLoadingDlg.setCancelable(false);

        UserManager.userModeScheduleDel(id + "", new HttpRequest.OnHttpResultListener() {

            @Override
            public void onHttpResult(int result, JSONObject jsonObj) {

                mShowLoadingDlg.dismiss();

                if (NetUtil.IsSuccess(result)) {
                    Intent intent = new Intent();
                    // A delete result carries only the position, unlike a save, which also carries
                    // a ScheduleInfo.
                    intent.putExtra(EXTRA_DATA_SCHEDULE_INFO_POSITION, mCurrentPosition);
                    setResult(Activity.RESULT_OK, intent);
                    finishFragment();
                } else { // errcode
                    UIHelper.showToast(getActivity(), R.string.errcode_100100107);
                }

            }
        });
    }

    /**
     * Flips the clicked day view, then rebuilds the whole mask and count from all seven views, so
     * days and mDaysCount always match what is shown. If the view is not a day view, nothing flips
     * but the mask is still rebuilt.
     */
    private void handleSelectDate(View v) {
        mDaysCount = 0;
        days = 0;
        for (int i = 0; i < DATE_IDS.length; i++) {
            if (DATE_IDS[i] == v.getId()) {
                mTvDays[i].setSelected(!mTvDays[i].isSelected());
                break;
            }
        }
        for (int i = 0; i < DATE_IDS.length; i++) {
            if (mTvDays[i].isSelected()) {
                days = Utils.setBitValid(days, 1, i);
                mDaysCount++;
            } else {
                days = Utils.setBitValid(days, 0, i);
            }
        }
    }

    /**
     * Refuses to send when no day is selected and shows the error toast instead.
     */
    private void saveTime() {
        if (mDaysCount > 0) {
            mShowLoadingDlg = DlgHelper.showLoadingDlg(getActivity());
            mShowLoadingDlg.setCancelable(false);

            UserManager.userModeScheduleSet(mType, start_time, days, id,
                    new HttpRequest.OnHttpResultListener() {

                        @Override
                        public void onHttpResult(int result, JSONObject jsonObj) {

                            mShowLoadingDlg.dismiss();

                            if (NetUtil.IsSuccess(result)) {
                                Intent intent = new Intent();
                                // The returned ScheduleInfo is rebuilt from the picker's hour and
                                // minute, so 7 and 5 give "7:5".
                                intent.putExtra(EXTRA_DATA_SCHEDULE_INFO, new ScheduleInfo(hour + ":" + minute, "0:0", mType, days, id));
                                intent.putExtra(EXTRA_DATA_SCHEDULE_INFO_POSITION, mCurrentPosition);
                                setResult(Activity.RESULT_OK, intent);
                                finishFragment();
                            } else if(result == HAS_ALREADY_SCHEDULE_RESULT) {
                                DlgHelper.show(getActivity(), R.string.dlg_txt_the_selected_time_conflit_with_an_existing_scheule, R.string.txt_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE)
                                            dialog.dismiss();
                                    }
                                });
                            } else { // errcode
                                UIHelper.showToast(getActivity(), R.string.errcode_100100107);
                                Logger.d("===========result");
                            }

                        }
                    });

        } else {
            UIHelper.showToast(getActivity(), R.string.errcode_100100107);
            Logger.d("===========result mDaysCount=" + mDaysCount);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        setMode(checkedId);
    }

    /*
     * 根据选择的radiobutton获取模式值
     */
    public void setMode(int checkedId) {
        // Walks every child of the group, so each child must be a RadioButton. The checked one
        // also becomes selected and the others are deselected. mType is taken from checkedId, and
        // an id that matches no case leaves it unchanged.
        Logger.d("checkedId=" + checkedId);
        for (int i = 0; i < mRgSceneMode.getChildCount(); i++) {
            RadioButton rd = (RadioButton) mRgSceneMode.getChildAt(i);
            if (rd.isChecked()) {
                rd.setSelected(true);
                switch (checkedId) {
                    case R.id.rb_scene_mode_home:
                        mType = 1;
                        break;
                    case R.id.rb_scene_mode_away:
                        mType = 0;
                        break;
                    case R.id.rb_scene_mode_sleep:
                        mType = 2;
                        break;
                    case R.id.rb_scene_mode_custom:
                        mType = 3;
                        break;
                    default:
                        break;
                }
                Logger.d("mType=" + mType);

            } else {
                rd.setSelected(false);
            }
        }
    }

    /**
     * 根据重复日期的位掩码设置各天的选中状态并统计选中天数
     *
     */
    public void setDate(int days) {
        // Counts the set bits among the first seven positions while applying them to the day
        // views.
        mDaysCount = 0;
        for (int i = 0; i < 7; i++) {
            mTvDays[i].setSelected(Utils.isBitValid(days, i));
            if (Utils.isBitValid(days, i)) {
                mDaysCount++;
            }
        }
    }

    /**
     * Updates only while isFragmentValid() is true; changes made at other times are dropped.
     */
    private CustomTimePicker.OnTimePickerChangedListener mOnTimePickerChangedListener = new CustomTimePicker.OnTimePickerChangedListener() {

        @Override
        public void onTimeChanged(CustomTimePicker view, int hourOfDay, int minuteOfDay) {
            if(isFragmentValid()) {
                minute = minuteOfDay;
                hour = hourOfDay;
                start_time = hour + ":" + minute;
            }
        }
    };


}
