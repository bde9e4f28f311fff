/*
 * Detail screen for one access device linked to a buzzer device. It enables or disables that
 * device as a buzzer trigger and picks which modes make it buzz. mode_buzzer is a bit set, 1 away,
 * 2 home, 4 sleep, 8 custom, and buzzer_trigger is 1 when triggering is on. Each toggle shows a
 * loading switch, sends the change, updates mAccessItem only on success and then posts event 7
 * carrying the item; a failure leaves the item as it was. Mode switches are visible only while
 * triggering is on.
 */
package com.cydedex.ui.devset.buzzer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AccessItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.RepeaterItem;
import com.cydedex.library.event.EventMsg;
import com.cydedex.library.event.EventMsgUtils;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.fragment.StandardFragment;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class TriggerDetailSettingFragment extends StandardFragment implements View.OnClickListener{
    protected RepeaterItem mDeviceItem;
    private AccessItem mAccessItem;
    public static final String EXTRA_ACCESS_ITEM = "extra_access_item";

    private ImageView mIvIcon;
    private TextView mAccessName;
    private TextView mAccessId;
    private TextTextItemView mItemBuzzerSwitch;
    private TextTextItemView mItemModeHome;
    private TextTextItemView mItemModeAway;
    private TextTextItemView mItemModeSleep;
    private TextTextItemView mItemModeCustom;

    private DeviceMgr mDeviceMgr;
    private ImageLoader mImageLoader;


    public static TriggerDetailSettingFragment getInstance(DeviceItem deviceItem, AccessItem accessItem) {
        TriggerDetailSettingFragment fragment = new TriggerDetailSettingFragment();
        Bundle data = new Bundle();
        data.putSerializable("device_item", deviceItem);
        data.putSerializable(EXTRA_ACCESS_ITEM, accessItem);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceItem = (RepeaterItem) getArguments().getSerializable("device_item");
        mAccessItem = (AccessItem) getArguments().getSerializable(EXTRA_ACCESS_ITEM);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_buzzer_setting_detail, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        this.initViews(root);
        this.initData();
    }

    private void initViews(View rootView){
        mIvIcon = rootView.findViewById(R.id.iv_access_icon);
        mAccessName = rootView.findViewById(R.id.access_name);
        mAccessId = rootView.findViewById(R.id.access_id);
        mItemBuzzerSwitch = rootView.findViewById(R.id.item_trigger_buzzer);
        mItemModeHome = rootView.findViewById(R.id.item_buzzing_home_mode);
        mItemModeAway = rootView.findViewById(R.id.item_buzzing_away_mode);
        mItemModeSleep = rootView.findViewById(R.id.item_buzzing_sleep_mode);
        mItemModeCustom = rootView.findViewById(R.id.item_buzzing_custom_mode);
        // The custom-mode row depends on a boolean resource; updateSwitchVisibility also checks
        // it, so a hidden row stays hidden.
        mItemModeCustom.setVisibility(getResources().getBoolean(R.bool.show_custom_mode)?View.VISIBLE:View.GONE);

        mItemBuzzerSwitch.setOnClickListener(this);
        mItemModeHome.setOnClickListener(this);
        mItemModeAway.setOnClickListener(this);
        mItemModeSleep.setOnClickListener(this);
        mItemModeCustom.setOnClickListener(this);
    }

    private void initData() {
        if (mImageLoader == null)
            mImageLoader = new ImageLoader();
        mImageLoader.setViewNetImage(mAccessItem.picUrl, mIvIcon);
        mAccessName.setText(mAccessItem.device_name);
        mAccessId.setText("ID:" + mAccessItem.physical_id);
        mDeviceMgr = DeviceMgr.getCurrInstance();
        // Each row is on when its bit is set, e.g. mode_buzzer 5 (1 + 4) turns on away and sleep
        // but not home or custom.
        mItemModeAway.setSwitchState(((mAccessItem.mode_buzzer & 1) != 0) ? 1 : 0);
        mItemModeHome.setSwitchState(((mAccessItem.mode_buzzer & 2) != 0) ? 1 : 0);
        mItemModeSleep.setSwitchState(((mAccessItem.mode_buzzer & 4) != 0) ? 1 : 0);
        mItemModeCustom.setSwitchState(((mAccessItem.mode_buzzer & 8) !=0 ) ? 1 : 0);
        mItemBuzzerSwitch.setSwitchState(mAccessItem.buzzer_trigger == 1 ? 1 : 0);
        updateSwitchVisibility(mAccessItem.buzzer_trigger == 1);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_buzzer_setting_title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_trigger_buzzer:
                // The target is the inverse of the switch's current state, so any state other than
                // 1 turns triggering on.
                final boolean target = mItemBuzzerSwitch.getLoadingSwitchState() == 1 ? false : true;
                // 2: loading state
                mItemBuzzerSwitch.setSwitchState(2);
                // The request carries the one-element array from toJsonString; mAccessItem changes
                // only once it succeeds.
                DeviceRequest.setRedevs(mDeviceItem, toJsonString(target), new HttpResult.OnCommonListener() {
                    @Override
                    public void onResult(int reslut) {
                        // 3: disabled state on failure
                        mItemBuzzerSwitch.setSwitchState(NetUtil.IsSuccess(reslut) ? (target ? 1 : 0) : 3);
                        if (NetUtil.IsSuccess(reslut)) {
                            mAccessItem.buzzer_trigger = (target ? 1 : 0);
                            updateSwitchVisibility(target);
                            postUpdateMsg();
                        }
                    }
                });
                break;
            // setBuzzerSwitch takes an index, not a bit: 0 away, 1 home, 2 sleep, 3 custom.
            case R.id.item_buzzing_home_mode:
                setBuzzerSwitch(1);
                break;
            case R.id.item_buzzing_away_mode:
                setBuzzerSwitch(0);
                break;
            case R.id.item_buzzing_sleep_mode:
                setBuzzerSwitch(2);
                break;
            case R.id.item_buzzing_custom_mode:
                setBuzzerSwitch(3);
            default:
        }
    }

    /**
     * Flips one mode bit in a copy and sends the whole mask, e.g. mode_buzzer 5 with home (index
     * 1) sends 5 ^ 2 = 7. mAccessItem keeps its old mask until buzzerTriggerListener reports
     * success, and only the tapped row shows loading.
     */
    private void setBuzzerSwitch(int mode) {
        int modeBuzzer = mAccessItem.mode_buzzer;
        switch (mode) {
            case 0:
                modeBuzzer = mAccessItem.mode_buzzer ^ 1;
                mItemModeAway.setSwitchState(2);
                break;
            case 1:
                modeBuzzer = mAccessItem.mode_buzzer ^ 2;
                mItemModeHome.setSwitchState(2);
                break;
            case 2:
                modeBuzzer = mAccessItem.mode_buzzer ^ 4;
                mItemModeSleep.setSwitchState(2);
                break;
            case 3:
                modeBuzzer = mAccessItem.mode_buzzer ^ 8;
                mItemModeCustom.setSwitchState(2);
                break;
        }
        // The listener gets back the mask it asked for, so it can redraw without reading
        // mAccessItem again.
        mDeviceMgr.setBuzzerSwitch(mDeviceItem, mAccessItem.physical_id, modeBuzzer, buzzerTriggerListener);
    }

    /**
     * Redraws all four rows even though only one was tapped: on success each follows its bit in
     * the new mask, on failure all four go to state 3.
     */
    private DeviceMgr.OnSetBuzzerTriggerListner buzzerTriggerListener = new DeviceMgr.OnSetBuzzerTriggerListner() {
        @Override
        public void onResult(int resultCode, int modeBuzzer) {
            if (NetUtil.IsSuccess(resultCode)) {
                mAccessItem.mode_buzzer = modeBuzzer;
                TriggerDetailSettingFragment.this.postUpdateMsg();
            }

            mItemModeAway.setSwitchState(
                    NetUtil.IsSuccess(resultCode) ? ((modeBuzzer & 1) != 0 ? 1 : 0) : 3 );
            mItemModeHome.setSwitchState(
                    NetUtil.IsSuccess(resultCode) ? ((modeBuzzer & 2) != 0 ? 1 : 0) : 3 );
            mItemModeSleep.setSwitchState(
                    NetUtil.IsSuccess(resultCode) ? ((modeBuzzer & 4) != 0 ? 1 : 0) : 3 );

            mItemModeCustom.setSwitchState(
                    NetUtil.IsSuccess(resultCode) ? ((modeBuzzer & 8) != 0 ? 1 : 0) : 3 );
        }
    };

    private void postUpdateMsg(){
        // Tells listeners on the event bus that this item changed, using event code 7 with the
        // item as payload.
        EventMsgUtils.postEventMsg(new EventMsg(7, mAccessItem));
    }

    /**
     * Builds e.g. [{"physical_id":<id>,"buzzer_trigger":1}]; the object is added only after both
     * puts, so an exception leaves "[]".
     */
    private String toJsonString(boolean isEnable) {
        JSONArray array = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            obj.put("physical_id", mAccessItem.physical_id);
            obj.put("buzzer_trigger", isEnable ? 1 : 0);
            array.put(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }


    /**
     * Called with the current trigger flag at setup and after each successful trigger change.
     */
    private void updateSwitchVisibility(boolean show) {
        mItemModeAway.setVisibility(show ? View.VISIBLE : View.GONE);
        mItemModeHome.setVisibility(show ? View.VISIBLE : View.GONE);
        mItemModeSleep.setVisibility(show ? View.VISIBLE : View.GONE);
        if (getResources().getBoolean(R.bool.show_custom_mode)) mItemModeCustom.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
