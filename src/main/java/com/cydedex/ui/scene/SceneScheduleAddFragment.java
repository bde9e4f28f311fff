/*
 * Builds a new mode-switch schedule from a time picker, seven weekday toggles and a mode radio
 * group, then submits it and returns it to the fragment that opened it. The picker, the day taps
 * and the radio checks each update fields (start_time, hour, minute, days, mDaysCount, mType).
 * saveTime reads these fields when the right title-bar text is tapped. On a successful reply, the
 * server's id and those fields are wrapped in a ScheduleInfo and set as the RESULT_OK extra before
 * the fragment closes.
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

import org.json.JSONException;
import org.json.JSONObject;

public class SceneScheduleAddFragment extends StandardFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Result value that makes saveTime show the time-conflict dialog instead of the generic error
     * toast.
     */
    private static final int HAS_ALREADY_SCHEDULE_RESULT = 100500034;
    /**
     * Sunday comes first; array index i is the position handed to the Utils bit helpers for days,
     * so Sunday is position 0 and Saturday is position 6.
     */
    private static final int[] DATE_IDS = new int[]{R.id.tv_date_sun,
            R.id.tv_date_mon,
            R.id.tv_date_tue,
            R.id.tv_date_wed,
            R.id.tv_date_thu,
            R.id.tv_date_fri,
            R.id.tv_date_sat
    };

    private CustomTimePicker mTimePicker;
    private RadioGroup mRgSceneMode;
    private TextView[] mTvDays = new TextView[DATE_IDS.length];
    /**
     * Rebuilt on every day tap and 0 at the start, so at least one day must be toggled on before
     * saving is allowed.
     */
    private int mDaysCount;
    private TextView mTextLeft = null;
    private TextView mTextTitle = null;
    private TextView mTextRight = null;

    private Dialog mShowLoadingDlg;

    /**
     * Stays "00:00" until the picker reports a change; after that it is built without zero
     * padding, so 7 and 5 give "7:5".
     */
    private String start_time = "00:00";

    /**
     * Seeded from the "type" argument, but initFragment's check of the home button overwrites it
     * with 1 before the user chooses.
     */
    private int mType = 0;

    private int days = 0;
    private int hour = 0;
    private int minute = 0;

    public static SceneScheduleAddFragment getInstance(){
        return new SceneScheduleAddFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = intFromArguments("type", 0);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_scene_schedule_add, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        mTimePicker = root.findViewById(R.id.time_picker);
        View view = findViewById(R.id.ll_repeat_day);
        for(int i = 0; i < DATE_IDS.length; ++ i) {
            mTvDays[i] = (TextView) view.findViewById(DATE_IDS[i]);
            // Since days is still 0 here, every day toggle starts unselected.
            mTvDays[i].setSelected(Utils.isBitValid(days, i));
            mTvDays[i].setOnClickListener(this);
        }
        mTextLeft = findViewById(R.id.text_left);
        mTextRight = findViewById(R.id.text_right);
        mTextTitle = findViewById(R.id.text_title);
        mRgSceneMode = findViewById(R.id.rg_scene_mode);
        View rb_scene_mode_custom = findViewById(R.id.rb_scene_mode_custom);
        assert rb_scene_mode_custom != null;
        rb_scene_mode_custom.setVisibility(getResources().getBoolean(R.bool.show_custom_mode) ? View.VISIBLE : View.GONE);

    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {

        mTextTitle.setText(R.string.title_add_schedule);
        mTimePicker.setOnTimePickerChangedListener(mOnTimePickerChangedListener);
        mTextLeft.setOnClickListener(this);
        mTextRight.setOnClickListener(this);
        mRgSceneMode.setOnCheckedChangeListener(this);
        // Checking home fires onCheckedChanged, so setMode runs immediately and mType becomes 1.
        mRgSceneMode.check(R.id.rb_scene_mode_home);
    }

    @Override
    public void onDestroyView() {

        // Detaches the listener so picker callbacks after the view is destroyed do not reach this
        // fragment.
        mTimePicker.setOnTimePickerChangedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.text_left:
                finishFragment();
                break;

            case R.id.text_right:
                saveTime();
                break;
            default:
                // Any other click is a day toggle. The tapped toggle is flipped, then days and
                // mDaysCount are rebuilt from all seven states; for example, Monday and Wednesday
                // selected mark positions 1 and 3 and give a count of 2.
                mDaysCount = 0;
                days = 0;
                for(int i = 0; i < DATE_IDS.length; ++ i){
                    if(DATE_IDS[i] == v.getId()){
                        mTvDays[i].setSelected(!mTvDays[i].isSelected());
                        break;
                    }
                }
                for(int i = 0; i < DATE_IDS.length; ++ i){
                    if(mTvDays[i].isSelected()){
                        days = Utils.setBitValid(days, 1, i);
                        mDaysCount ++;
                    }
                    else{
                        days = Utils.setBitValid(days, 0, i);
                    }
                }
                break;
        }
    }

    private void saveTime() {
        // With no day selected, only a toast is shown and nothing is sent.
        if(mDaysCount > 0){
            mShowLoadingDlg = DlgHelper.showLoadingDlg(getActivity());
            mShowLoadingDlg.setCancelable(false);
            UserManager.userModeScheduleAdd(mType, start_time, days, new HttpRequest.OnHttpResultListener() {
                @Override
                public void onHttpResult(int result, JSONObject jsonObj) {
                    mShowLoadingDlg.dismiss();
                    // A successful reply must contain data.id; if it does not, the JSONException
                    // path shows the error toast and the fragment stays open for another try.
                    if(NetUtil.IsSuccess(result) && null != jsonObj){
                        try {
                            int id = jsonObj.getJSONObject("data").getInt("id");
                            Intent intent = new Intent();
                            // The time string is built from hour and minute, so 8 and 30 give
                            // "8:30", and the server id lets the list screen edit this row later.
                            intent.putExtra(SceneModeSetFragment.EXTRA_DATA_SCHEDULE_INFO, new ScheduleInfo(
                                    hour + ":" + minute,
                                    "0:0",
                                    mType,
                                    days,
                                    id));
                            setResult(Activity.RESULT_OK, intent);
                            finishFragment();
                        } catch (JSONException e) {
                            UIHelper.showToast(getActivity(), R.string.errcode_100100107);
                            e.printStackTrace();
                        }
                    }else if(result == HAS_ALREADY_SCHEDULE_RESULT) {
                        DlgHelper.show(getActivity(),
                                R.string.dlg_txt_the_selected_time_conflit_with_an_existing_scheule,
                                R.string.txt_confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button closes the conflict dialog; the
                                        // fragment stays open so the time or days can be changed.
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                    }else {
                        UIHelper.showToast(getActivity(), R.string.errcode_100100107);
                    }
                }
            });
        }else{
            UIHelper.showToast(getActivity(), R.string.tip_device_set_notify_schedule_seldate_tip);
        }
    }

    private CustomTimePicker.OnTimePickerChangedListener mOnTimePickerChangedListener =
            new CustomTimePicker.OnTimePickerChangedListener() {
        @Override
        public void onTimeChanged(CustomTimePicker view, int hourOfDay, int minuteOfDay) {
            // Fields are updated only while isFragmentValid() holds.
            if(isFragmentValid()){
                hour = hourOfDay;
                minute = minuteOfDay;
                start_time = hourOfDay + ":" + minuteOfDay;
            }

        }
    };

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        setMode(checkedId);
    }

    public void setMode(int checkedId){
        // Walks every child, so the group must contain only RadioButtons or the cast fails. The
        // checked state is copied into the selected state for styling, and checkedId maps home to
        // 1, away to 0, sleep to 2 and custom to 3; an unknown id leaves mType unchanged.
        for(int i = 0; i < mRgSceneMode.getChildCount(); i ++) {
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
}
