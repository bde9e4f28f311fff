/*
 * Shows and edits a device's weekly schedule for one schedule type (1, 2, 4 or 8), read from the
 * "type" and "device_item" arguments. initView binds seven day rows. initFragment sets the switch
 * and legend texts for the type and share state, then initSchedules fetches the schedule and limit
 * lists, converts them with SetHelper.schesToSlices and paints them through updateSchedules.
 * Toggling a switch sends a device or setting change through DeviceMgr, and OnModifyResult writes
 * the new value back into the DeviceItem before re-running updateSwitchVisibility and refreshing
 * the options menu. The add button and the edit menu item open ScheduleEditActivity, and the
 * slices it returns replace mSchedules.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DbellItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.RepeaterItem;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.TipsColorTextView;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.support.widget.timeview.TimeSliceView;
import com.cydedex.support.widget.timeview.TxtArrayView;
import com.cydedex.ui.fragment.StandardFragment;

import java.io.Serializable;
import java.util.List;

@SuppressLint("ValidFragment")
public class ScheduleFragment extends StandardFragment implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult handles a result for either
     * code in the same way.
     */
    public static final int REQUEST_SCHEDULE_ADD = 1;
    public static final int REQUEST_SCHEDULE_DEL = 2;
    /**
     * Row view ids in display order, Monday first; index i here must match WEEK_STRINGS[i], and
     * scheIndex maps it to the slot in the schedule lists.
     */
    public static final int[] ITEM_VIEW_IDS = new int[]{R.id.item_mon,
            R.id.item_tue,
            R.id.item_wed,
            R.id.item_thu,
            R.id.item_fri,
            R.id.item_sat,
            R.id.item_sun
    };

    public static final int[] WEEK_STRINGS = new int[]{
            R.string.mon,
            R.string.tue,
            R.string.wed,
            R.string.thu,
            R.string.fri,
            R.string.sat,
            R.string.sun
    };
    /**
     * Hour labels for the time axis above the rows, one every four hours from 0 to 24, handed to
     * mTxtArray in initView.
     */
    public static final String[] TIME_STRINGS = new String[]{
            "0",
            "4",
            "8",
            "12",
            "16",
            "20",
            "24"
    };

    protected DeviceItem mDeviceItem;
    protected DeviceMgr mDeviceMgr;
    /**
     * Schedule type from the arguments. 1, 2, 4 and 8 are the values this class branches on; any
     * other value gets no title and always shows the schedule.
     */
    protected int mType;

    protected LoadingBtn mBtnClearAll;
    protected LinearLayout mItemContainer;
    protected TextTextItemView mItemCamera;
    protected LoadingSwitch mItemCameraSwitch;
    protected TextTextItemView mItemSchedule;
    protected LoadingSwitch mItemScheduleSwitch;
    protected View mScheContainer;
    protected View mColorTipsContainer;
    protected TipsColorTextView mColorTipOn,
                                mColorTipOff,
                                mColorTipInvalid;
    protected View mBtnScheAdd;
    protected TxtArrayView mTxtArray;
    protected View[] mItemWeeks = new View[ITEM_VIEW_IDS.length];
    /**
     * Per-day slice lists shaped like SetHelper output: seven slots, any of which may be null.
     * They stay null until a fetch succeeds, and updateSchedules treats null as nothing to draw.
     */
    protected List<List<TimeSliceItem>> mSchedules = null;
    protected List<List<TimeSliceItem>> mLimitSches = null;
    /**
     * Set through setShareInfo, and it must be set before initFragment runs to take effect there.
     * When non-null, the shared user's user_id is sent with the fetch, the on/off switch rows are
     * hidden and the schedule is always shown.
     */
    protected SharingInfo mShareInfo = null;

    /**
     * Packs the type and device into the arguments so onCreate can read them back, which also
     * works after the system recreates the fragment.
     */
    public static ScheduleFragment getInstance(int type, DeviceItem item) {
        ScheduleFragment fragment = new ScheduleFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);

        return fragment;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // A missing type falls back to 0, which matches no case in this class, so it gets no title
        // and an always-visible schedule.
        mType = intFromArguments("type", 0);
        mDeviceItem = (DeviceItem)serializeFromArguments("device_item");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        mDeviceMgr = DeviceMgr.getCurrInstance();
        // Inflated with no parent, so the layout params of the root element in
        // fragment_schedule_set are not resolved against a container.
        return inflater.inflate(R.layout.fragment_schedule_set, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        initTitle();

        mBtnClearAll = root.findViewById(R.id.button_clear_all);

        mItemContainer = root.findViewById(R.id.item_switch_container);

        mItemCamera = root.findViewById(R.id.item_camera);
        mItemCameraSwitch = mItemCamera.getLoadingSwitchView();

        mItemSchedule = root.findViewById(R.id.item_notification);
        mItemScheduleSwitch = mItemSchedule.getLoadingSwitchView();

        mScheContainer = findViewById(R.id.schedule_container);
        mColorTipsContainer = findViewById(R.id.color_tips_container);
        mTxtArray = findViewById(R.id.tav_weeks);

        // 设置星期条目
        for( int i=0; i<ITEM_VIEW_IDS.length; i++ ) {
            // Each row's day label comes from WEEK_STRINGS at the same index, so both arrays and
            // mItemWeeks must keep seven entries in the same order.
            mItemWeeks[i] = mScheContainer.findViewById(ITEM_VIEW_IDS[i]);
            TextView tv = (TextView) mItemWeeks[i].findViewById(R.id.tv_day);
            tv.setText(WEEK_STRINGS[i]);

            TimeSliceView timeSliceView = (TimeSliceView) mItemWeeks[i].findViewById(R.id.segment_day);
            // Only the first row skips the line over its top. Only the last row skips the line
            // over its bottom and draws a closing bottom line.
            if (i == 0) {
                timeSliceView.setDrawLineOverTop(false);
            } else if (i == (ITEM_VIEW_IDS.length - 1)) {
                timeSliceView.setDrawLineOverBottom(false);
                timeSliceView.setDrawBottomLine(true);
            }
            timeSliceView.invalidate();
        }

        mColorTipOn = mColorTipsContainer.findViewById(R.id.color_tip_on);
        mColorTipOff = (TipsColorTextView) mColorTipsContainer.findViewById(R.id.color_tip_off);
        mColorTipInvalid = (TipsColorTextView) mColorTipsContainer.findViewById(R.id.color_tip_invalid);

        mBtnScheAdd = root.findViewById(R.id.btn_add_schedule);

        mTxtArray.setStrings(TIME_STRINGS);

        // The two switches get their own listeners, while only the add button goes through this
        // fragment's onClick.
        mItemCameraSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        mItemScheduleSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSchedule();
            }
        });
        mBtnScheAdd.setOnClickListener(this);
    }

    /**
     * Types 1, 2, 4 and 8 each pick a title string; any other type leaves the title unset here.
     */
    private void initTitle() {
        switch (mType) {
            case 1:
                setTitle(R.string.title_schedule_notify);
                break;

            case 2:
                setTitle(R.string.title_schedule_camera);
                break;

            case 4:
                setTitle(R.string.title_schedule_livevideo);
                break;

            case 8:
                setTitle(R.string.title_schedule_answer);
                break;

            default:
                break;
        }
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        // Without share info, the schedule switch row shows, and only type 2 adds the camera
        // switch row and turns on the schedule row's top line. With share info, both rows are
        // hidden.
        if (mShareInfo == null) {
            mItemSchedule.setVisibility(View.VISIBLE);
            if (2 == mType) {    // 相机日程安排
                mItemCamera.setVisibility(View.VISIBLE);
                mItemSchedule.setTopLineVisibility(true);
            } else {
                mItemCamera.setVisibility(View.GONE);
                mItemSchedule.setTopLineVisibility(false);
            }
        } else {
            mItemSchedule.setVisibility(View.GONE);
            mItemCamera.setVisibility(View.GONE);
        }

        // Legend texts per type. For shared devices the third legend entry gets a restricted-range
        // text; otherwise it is reworded or hidden, e.g. type 1 hides it for DbellItem and
        // RepeaterItem, and type 8 hides it whenever the device is not shared.
        switch (mType) {
            case 1:
                mItemSchedule.setKeyText(R.string.txt_one_key_schedule_use_schedule);
                mItemCamera.setKeyText(R.string.txt_one_key_schedule_Notifications);

                mColorTipOn.setTips(R.string.tip_schedule_notify_on);
                mColorTipOff.setTips(R.string.tip_schedule_notify_off);
                if (mDeviceItem.isShared()){
                    mColorTipInvalid.setTips(R.string.tip_schedule_doorbell_restricted_range);
                } else {
                    // Share info overrides the type 1 on/off legend texts set just above.
                    if (mShareInfo != null) {
                        mColorTipOn.setTips(R.string.tip_schedule_permission_on);
                        mColorTipOff.setTips(R.string.tip_schedule_permission_off);
                    }
                    mColorTipInvalid.setTips(R.string.tip_schedule_camera_off);
                    if (mDeviceItem instanceof DbellItem || mDeviceItem instanceof RepeaterItem) {
                        mColorTipInvalid.setVisibility(View.GONE);
                    }
                }
                break;

            case 2:
                mItemSchedule.setKeyText(R.string.txt_notify_schedule_camera);
                mItemCamera.setKeyText(R.string.txt_one_key_schedule_camera);

                mColorTipOn.setTips(R.string.tip_schedule_camera_on);
                mColorTipOff.setTips(R.string.tip_schedule_camera_off);
                mColorTipInvalid.setVisibility(View.GONE);
                break;

            case 4:
                mColorTipOn.setTips(R.string.tip_schedule_livevideo_on);
                mColorTipOff.setTips(R.string.tip_schedule_livevideo_off);
                if (mDeviceItem.isShared()){
                    mColorTipInvalid.setTips(R.string.tip_schedule_restricted_range);
                } else {
                    mColorTipInvalid.setTips(R.string.tip_schedule_camera_off);
                    if (mShareInfo != null && mDeviceItem instanceof DbellItem) {
                        mColorTipInvalid.setVisibility(View.GONE);
                    }
                }
                break;

            case 8:
                mItemSchedule.setKeyText(R.string.txt_one_key_schedule_answering);
                mItemCamera.setKeyText(R.string.txt_one_key_schedule_ring_alert);
                mColorTipOn.setTips(R.string.tip_schedule_answer_on);
                mColorTipOff.setTips(R.string.tip_schedule_answer_off);
                if (mDeviceItem.isShared()){
                    mColorTipInvalid.setTips(R.string.tip_schedule_doorbell_restricted_range);
                } else {
                    mColorTipInvalid.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }

        // Runs before the fetch, so the switches and containers reflect the cached DeviceItem
        // fields while the loading dialog is up.
        updateSwitchVisibility();

        /* 更新日程安排 */
        initSchedules();
    }

    protected void initSchedules() {
        // Cancelling the loading dialog repaints from the lists already held; nothing here cancels
        // the request itself.
        final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateSchedules();
            }
        });
        DeviceRequest.getSchedules(mDeviceItem, mShareInfo != null ? mShareInfo.user_id : null, mType, new DeviceRequest.OnGetSchedulesListener() {
            @Override
            public void onResult(int result, List<ScheduleData> lst, List<ScheduleData> lmt) {
                dlg.dismiss();
                // On failure the old lists are kept and only a toast shows. updateSchedules runs
                // in both cases, so the rows always match mSchedules and mLimitSches.
                if (NetUtil.IsSuccess(result)) {
                    List<List<TimeSliceItem>> sches = SetHelper.schesToSlices(mContext, lst);
                    List<List<TimeSliceItem>> limit = SetHelper.schesToSlices(mContext, lmt);
                    setSchedules(sches, limit);
                } else {
                    UIHelper.showToast(mContext, NetUtil.errorDetail(result));
                }
                updateSchedules();
            }
        });
    }

    protected synchronized void updateSchedules() {
        // Row i reads slot scheIndex(i) of both lists, e.g. Monday row 0 reads slot 1 and Sunday
        // row 6 reads slot 0. The lists therefore need seven slots, as schesToSlices builds them.
        for (int i=0; i<mItemWeeks.length; i++) {
            int index = scheIndex(i);
            TimeSliceView tsv = getTimeSlice(i);
            // Whatever the mType, normal schedules feed setNotificationSlices and limit lists feed
            // setCameraSlices.
            tsv.setNotificationSlices(mSchedules != null ? mSchedules.get(index) : null);
            tsv.setCameraSlices(mLimitSches != null ? mLimitSches.get(index) : null);
            tsv.invalidate();
        }
    }

    /**
     * Uses the same rules as the edit item in onPrepareOptionsMenu. Type 1 follows isAlerton, type
     * 2 needs device_on == 1 and then isScheduleon, and type 8 follows isAnsweron only on a
     * DbellItem (other devices are left as they are). Every other type, and every shared view,
     * shows the schedule.
     */
    protected void updateSwitchVisibility() {
        if (mShareInfo == null) {
            switch (mType) {
                case 1:
                    setScheVisible(mDeviceItem.isAlerton());
                    break;

                case 2:
                    setCameraVisible(mDeviceItem.device_on == 1);
                    break;

                case 8:
                    if (mDeviceItem instanceof DbellItem) {
                        setScheVisible((((DbellItem)mDeviceItem).isAnsweron()));
                    }
                    break;

                default:
                    setScheVisible(true);
                    break;
            }
        } else {
            setScheVisible(true);
        }
    }

    /**
     * The camera state sets the camera switch and the schedule switch row, and together with
     * isScheduleon it decides the schedule area, so camera off hides everything beneath it.
     */
    protected void setCameraVisible(boolean b) {
        mItemCameraSwitch.setState(b? 1 : 0);
        mItemSchedule.setVisibility(b ? View.VISIBLE : View.GONE);
        setScheVisible(b && mDeviceItem.isScheduleon());
    }

    /**
     * INVISIBLE keeps the space of the schedule and legend in the layout while they are hidden,
     * whereas the add button is removed with GONE.
     */
    protected void setScheVisible(boolean b) {
        if (b) {
            mItemScheduleSwitch.setState(1);
            mScheContainer.setVisibility(View.VISIBLE);
            mColorTipsContainer.setVisibility(View.VISIBLE);
            mBtnScheAdd.setVisibility(View.VISIBLE);
        } else {
            mItemScheduleSwitch.setState(0);
            mScheContainer.setVisibility(View.INVISIBLE);
            mColorTipsContainer.setVisibility(View.INVISIBLE);
            mBtnScheAdd.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the view up on every call; index is a row index, not a schedule slot.
     */
    protected TimeSliceView getTimeSlice(int index) {
        return (TimeSliceView) mItemWeeks[index].findViewById(R.id.segment_day);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both edit flows return their slices in the "result" extra. Only mSchedules is replaced,
        // so the limit slices stay as last fetched.
        if( resultCode == Activity.RESULT_OK
                && data != null
                && (requestCode == REQUEST_SCHEDULE_ADD || requestCode == REQUEST_SCHEDULE_DEL)
                ) {
            mSchedules = (List<List<TimeSliceItem>>)data.getSerializableExtra("result");
            updateSchedules();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // The add flow opens the editor with edit_isedit true and only the current schedules. The
        // menu flow sends false plus the limits. Both results come back through onActivityResult.
        if (viewId == R.id.btn_add_schedule) {
            Intent intent = new Intent(mContext, ScheduleEditActivity.class);

            intent.putExtra("edit_isedit", true);

            intent.putExtra("schedule_type", mType);
            intent.putExtra("device_id", mDeviceItem.physical_id);

            // mSchedules may still be null here if no fetch has succeeded or the device returned
            // no schedules.
            intent.putExtra("schedule_data", (Serializable) mSchedules);
            intent.putExtra("share_info", mShareInfo);

            startActivityForResult(intent, REQUEST_SCHEDULE_ADD);
        }
    }

    /**
     * 开启或关闭开关
     */
    private void switchSchedule() {
        // The new value is the opposite of the current state, and the switch is held in state 2
        // until OnModifyResult answers. Type 2 sends 2 rather than 1 for on, to device_schedule;
        // types 1 and 8 send 1 or 0. Any other type sends nothing and just restores the switch
        // from the device fields.
        boolean isOff = (mItemScheduleSwitch.getState() == 0);
        int value = isOff ? 1 : 0;

        mItemScheduleSwitch.setState(2);
        if (mType == 2) {
            value = isOff ? 2 : 0;
            mDeviceMgr.modifyDevice(mDeviceItem.physical_id, "device_schedule", value, new OnModifyResult("device_schedule", value));
        }
        else if (mType == 1) {
            mDeviceMgr.modifySetting(mDeviceItem.physical_id, "notification", value, new OnModifyResult("notification", value));
        }
        else if (mType == 8) {
            mDeviceMgr.modifySetting(mDeviceItem.physical_id, "answering", value, new OnModifyResult("answering", value));
        }
        else {
            updateSwitchVisibility();
        }
    }

    /**
     * Only type 2 sends a request, writing 1 or 0 to device_on with OnModifyResult as the
     * callback.
     */
    private void switchCamera() {
        boolean isOff = (mItemCameraSwitch.getState() == 0);
        int value = isOff ? 1 : 0;

        mItemCameraSwitch.setState(2);

        if (mType == 2) {
            mDeviceMgr.modifyDevice(mDeviceItem.physical_id, "device_on", value, new OnModifyResult("device_on", value));
        }
        else if (mType == 1) {
        }
        else if (mType == 8) {
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item id Menu.FIRST is the id that onPrepareOptionsMenu and onOptionsItemSelected
        // look for.
        MenuItem item = menu.add(Menu.NONE, Menu.FIRST + 0, Menu.NONE, getString(R.string.edit));
        item.setIcon(R.drawable.menu_icon_edit);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Visibility follows the same per-type rules as updateSwitchVisibility, so the edit item
        // shows only when the schedule area does. For type 8 on a device that is not a DbellItem,
        // the item keeps its previous visibility.
        MenuItem itemEdit = menu.findItem(Menu.FIRST);
        if (itemEdit != null) {
            if (mShareInfo == null) {
                switch (mType) {
                    case 1:
                        itemEdit.setVisible(mDeviceItem.isAlerton());
                        break;

                    case 2:
                        itemEdit.setVisible(mDeviceItem.device_on == 1 && mDeviceItem.isScheduleon());
                        break;

                    case 8:
                        if (mDeviceItem instanceof DbellItem) {
                            itemEdit.setVisible(((DbellItem)mDeviceItem).isAnsweron());
                        }
                        break;

                    default:
                        itemEdit.setVisible(true);
                        break;
                }
            } else {
                itemEdit.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandler = true;

        if (item.getItemId() == Menu.FIRST + 0) {   //点击编辑按钮

            // Both lists are passed as they are, and either may be null.
            List<List<TimeSliceItem>> sches = getSchedules(false);
            List<List<TimeSliceItem>> lmts = getSchedules(true);

            Intent intent = new Intent(getActivity(), ScheduleEditActivity.class);
            intent.putExtra("edit_isedit", false);

            intent.putExtra("schedule_type", mType);
            intent.putExtra("device_id", mDeviceItem.physical_id);
            intent.putExtra("schedule_data", (Serializable)sches);
            intent.putExtra("schedule_limit", (Serializable)lmts);
            intent.putExtra("share_info", getShareInfo());

            startActivityForResult(intent, REQUEST_SCHEDULE_DEL);
        }
        else {
            bHandler = super.onOptionsItemSelected(item);
        }

        return bHandler;
    }

    /**
     * Maps a row index (Monday first) to a schedule slot whose slot 0 is the last row, e.g. 0
     * gives 1, 5 gives 6 and 6 gives 0; any index of 6 or more gives 0.
     */
    public static int scheIndex(int view_index) {
        return (6 <= view_index) ? 0 : view_index + 1;
    }

    /**
     * Replaces both lists without repainting; callers run updateSchedules afterwards, as
     * initSchedules does.
     */
    public void setSchedules(List<List<TimeSliceItem>> sches, List<List<TimeSliceItem>> lmts) {
        mSchedules = sches;
        mLimitSches = lmts;
    }

    public void setShareInfo(SharingInfo shareInfo) {
        mShareInfo = shareInfo;
    }

    public SharingInfo getShareInfo() {
        return mShareInfo;
    }

    /**
     * @param isLimit true 为 Limit，false 为 schedule
     */
    public List<List<TimeSliceItem>> getSchedules(boolean isLimit) {
        return isLimit ? mLimitSches : mSchedules;
    }

    /**
     * Callback for one switch change. It holds the key and value that were sent, so a success can
     * be written into the matching DeviceItem field.
     */
    final class OnModifyResult implements HttpResult.OnCommonListener {

        final String mKey;
        final int newValue;

        public OnModifyResult(String key, int value) {
            mKey = key;
            newValue = value;
        }

        @Override
        public void onResult(int result) {
            // Type 2 tells device_schedule from device_on by key. Types 1 and 8 have one key each,
            // and type 8 updates only DbellItem devices.
            if (NetUtil.IsSuccess(result)) {
                if (mType == 2) {
                    if (mKey.equals("device_schedule")) {
                        mDeviceItem.device_schedule = newValue;
                    }
                    else {
                        mDeviceItem.device_on = newValue;
                    }
                }
                else if(mType == 1) {
                    mDeviceItem.notification = newValue;
                }
                else if(mType == 8) {
                    if( mDeviceItem instanceof DbellItem ) {
                        ((DbellItem) mDeviceItem).answering = newValue;
                    }
                }
            }
            else {
                // On failure the device fields stay unchanged, so for types 1 and 2
                // updateSwitchVisibility below puts the switches back to match them.
                mItemScheduleSwitch.setState(3);
                UIHelper.showToast(mContext, NetUtil.errorDetail(result));
            }

            updateSwitchVisibility();
            // Invalidating the menu re-runs onPrepareOptionsMenu, so the edit item follows the new
            // field values; this is skipped once the fragment has no activity.
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }
}
