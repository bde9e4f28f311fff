/*
 * Lets the user turn alarm push on or off for each scene mode of one device: away, home, sleep,
 * and custom when the show_custom_mode resource allows it. On start it fetches the current flags
 * from DeviceMgr behind a loading dialog and sets each row's switch from them. Tapping a switch
 * computes the opposite of its current state, marks the switch as pending and sends the change. A
 * shared result listener then sets the new state on success or an error state on failure. A text
 * link opens the scene mode schedule screen.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.fragment.StandardFragment;
import com.cydedex.ui.scene.SceneModeSetFragment;

import java.util.List;
import java.util.Map;

public class AlarmPushSettingFragment extends StandardFragment {

    private TextTextItemView mItemAwayMode;
    private TextTextItemView mItemHomeMode;
    private TextTextItemView mItemSleepMode;
    private TextTextItemView mItemCustomMode;
    
    private TextView mTvModeSetting;
    
    private String physicalId;
    private DeviceMgr mDeviceMgr;
    private Dialog mLoadingDiglog;
    
    /**
     * One listener serves all four rows and tells them apart by view id. The state argument is not
     * read; the switch's current state is queried instead.
     */
    private LoadingSwitch.OnSwitchListener mSwitchListener = new LoadingSwitch.OnSwitchListener() {
        @Override
        public void onSwitchClick(View v, int state) {
            
            // Scene mode: 0 away, 1 home, 2 sleep, 3 custom
            int type = 0;
            boolean targetValue = false;
            View targetView = null;
            switch (v.getId()) {
            case R.id.item_away_mode:
                // Any state other than 1 requests on. For example, a switch at 1 asks for false
                // and ends at 0 on success, while a switch at 0 or 3 asks for true.
                targetValue = mItemAwayMode.getLoadingSwitchState() != 1;
                targetView = mItemAwayMode.getLoadingSwitchView();
                type = 0;
                break;
            case R.id.item_home_mode:
                targetValue = mItemHomeMode.getLoadingSwitchState() != 1;
                targetView = mItemHomeMode.getLoadingSwitchView();
                type = 1;
                break;
            case R.id.item_sleep_mode:
                targetValue = mItemSleepMode.getLoadingSwitchState() != 1;
                targetView = mItemSleepMode.getLoadingSwitchView();
                type = 2;
                break;
            case R.id.item_custom_mode:
                targetValue = mItemCustomMode.getLoadingSwitchState() != 1;
                targetView = mItemCustomMode.getLoadingSwitchView();
                type = 3;
                break;
            default:
                break;
            }
            
            ((LoadingSwitch)targetView).setState(2);
            // The switch view travels with the request and comes back to the callback, so each
            // reply updates the row that sent it even when several requests are pending.
            mDeviceMgr.setDeviceMode(physicalId, type, targetValue, targetView, setDeviceModeListener);
        }
    };
    
    /**
     * Shared by every toggle. targetValue and the view are the ones handed to setDeviceMode. A
     * failed result leaves the switch at 3 rather than restoring its old state.
     */
    private DeviceMgr.SetDeviceModeListener setDeviceModeListener = new DeviceMgr.SetDeviceModeListener() {
        @Override
        public void onResult(int reuslt, boolean targetValue, View v) {
            if(NetUtil.IsSuccess(reuslt)){
                ((LoadingSwitch)v).setState(targetValue?1:0);
            }else {
                ((LoadingSwitch)v).setState(3);
            }
        }
    };
    
    /**
     * The id stored under extra_physical_id is read back in initFragment and is used both for the
     * fetch and for each mode change.
     */
    public static AlarmPushSettingFragment getInstance(String physical_id) {
        AlarmPushSettingFragment	fragment = new AlarmPushSettingFragment();
        Bundle bundle	=	new Bundle();
        bundle.putString("extra_physical_id", physical_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_device_alarm_push, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        mItemAwayMode = root.findViewById(R.id.item_away_mode);
        mItemHomeMode = root.findViewById(R.id.item_home_mode);
        mItemSleepMode = root.findViewById(R.id.item_sleep_mode);

        mItemCustomMode = root.findViewById(R.id.item_custom_mode);
        mTvModeSetting = root.findViewById(R.id.push_alarm_mode_schedule_setting_tips);
        // The hidden custom row still gets the switch listener and still takes its state from the
        // fetched data.
        if (!getResources().getBoolean(R.bool.show_custom_mode)) {
        	mItemCustomMode.setVisibility(View.GONE);
        }
        
        mItemAwayMode.setOnSwitchListener(mSwitchListener);
        mItemHomeMode.setOnSwitchListener(mSwitchListener);
        mItemSleepMode.setOnSwitchListener(mSwitchListener);
        mItemCustomMode.setOnSwitchListener(mSwitchListener);
        
        mTvModeSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(SceneModeSetFragment.getInstance());
            }
        });
        
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.title_txt_setting_item_alarm_setting);
        physicalId = stringFromArguments("extra_physical_id");
        // mDeviceMgr and physicalId must be set before getModeValues runs and before any switch
        // can fire, because both the fetch and the listener use them.
        mDeviceMgr = DeviceMgr.getCurrInstance();
        getModeValues();
    }
    
    private void getModeValues(){
        mLoadingDiglog = DlgHelper.showLoadingDlg(getContext());
        mDeviceMgr.getDeviceModeInDevice(physicalId, -1, new DeviceMgr.OnGetPushAlarmInDeviceListener() {
            @Override
            public void onResult(int result, Map<String, List<PushAlarmItem>> alarmItems) {
                // The dialog closes for every result, including failures and empty data, which
                // leave the switches untouched.
                mLoadingDiglog.dismiss();
                if (NetUtil.IsSuccess(result) && alarmItems != null) {
                    if (alarmItems.size() > 0) {
                        // The result map is keyed by physical id, and only this device's list is
                        // read.
                        List<PushAlarmItem> push_alarms = alarmItems.get(physicalId);
                        if (push_alarms != null && push_alarms.size() > 0) {
                            for (int i = 0; i < push_alarms.size(); i ++) {
                                PushAlarmItem item = push_alarms.get(i);
                                // mode_type uses the same numbering as the switch listener, 0 to
                                // 3. An alarm_push of 1 turns the row on and any other value turns
                                // it off. Unknown mode types are skipped, and a later item for the
                                // same mode overwrites an earlier one.
                                switch (item.mode_type) {
                                case 0:
                                    mItemAwayMode.setSwitchState(item.alarm_push == 1? 1 :0);
                                    break;
                                case 1:
                                    mItemHomeMode.setSwitchState(item.alarm_push == 1? 1 :0);
                                    break;
                                case 2:
                                    mItemSleepMode.setSwitchState(item.alarm_push == 1? 1 :0);
                                    break;
                                case 3:
                                    mItemCustomMode.setSwitchState(item.alarm_push == 1? 1 :0);
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
