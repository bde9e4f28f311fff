/*
 * Shows a drop-down popup under an anchor view where the user picks alert categories for filtering
 * events, in two grids: categories derived from devices, and four fixed AI object categories. The
 * constructor reads the current user status into enable, builds the views, then loads devices
 * asynchronously to rebuild the device category array and restore earlier selections passed in as
 * index lists. Both adapters flip selection flags on AlertCategoryData objects held by the outer
 * class. Done reads those flags back into dash-joined type strings, index lists and a display
 * label for OnFilterListener. The tip link goes to a subscription or order page based on a freshly
 * requested cloud status, and dismissing the window notifies the listener and lets show build it
 * again.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import account.DeviceManager;
import account.LoginManager;

import app.http.UrlConfig;

import app.util2.CommonUtils;
import app.util2.DisplayUtil;
import app.util2.AppUtils;

/**
 * Handles clicks for the background, Cancel, Done and the tip; category cells get their own
 * listeners inside the adapters.
 */
public class EventFilterPopupWndSmartz implements View.OnClickListener {
    private Context mContext;

    private PopupWindow mPopupWnd;
    private View mCurrentView, mParentView, mBackground;
    /**
     * Both stay empty strings until initView copies in the constructor arguments; an empty
     * mDeviceId makes setList take categories from every device.
     */
    private String mAlarmType = "", mDeviceId = "";
    private GridView mGvFilterCategory;
    private GridView mGvFilterCategoryAI;
    private TextView mTvTip;
    private TextView mTvtAlarmFilterTitle;
    private TextView tvCancel, tvDone;

    /**
     * Starts with only the All entry, so the first grid has one cell until devices load. setList
     * replaces the whole array, so code must read this field afresh rather than keep the old
     * array. Index 0 is the All entry after any replacement, because setList inserts it first.
     */
    private AlertCategoryData[] mCommonAlarmType = {
            new AlertCategoryData(AppResources.string.txt_alert_category_all, ""),
    };
    /**
     * Indices into mCommonAlarmType chosen earlier; they are applied only after the device list
     * arrives, because the array is rebuilt then.
     */
    private ArrayList<Integer> comonList;
    private List<AlertCategoryData> mAIAlarmType = new ArrayList<>();
    private FilterCategoryAdapter mFilterCategoryAdapter;
    private FilterCategoryAdapterAI mFilterCategoryAdapterAI;
    /**
     * Indices into mAIAlarmType to preselect, read when the AI adapter is constructed.
     */
    private ArrayList<Integer> aiList;

    private OnFilterListener mOnFilterListener;
    /**
     * Holds the value from LoginManager.getCurrentUserStatus; 0 and -1 to -3 lock the AI grid and
     * show the tip, and any other value unlocks it.
     */
    private int status = 1;


    public EventFilterPopupWndSmartz(Context context, View parent, String type, ArrayList comonList, ArrayList aiList, String deviceId) {
        // Status and enable must be set before initView, which reads both to choose the tip text
        // and visibility, and before the AI adapter binds cells.
        status = LoginManager.getCurrentUserStatus();
        Log.e("aaa", "----------------------------------EventFilterPopupWndSmartz    "+status);
        if (status==0){
            enable = false;
        }else if(status==-1  || status==-2  || status==-3){
            enable = false;

        }else {
            enable = true;

        }
        mContext = context;
        mParentView = parent;
        this.comonList = comonList;
        this.aiList = aiList;
        // initView builds both adapters, and the AI adapter reads aiList in its constructor, so
        // both lists must be assigned first.
        initView(type, deviceId);
        // Runs after the views exist because its callback fills the first adapter.
        loadDevices();
    }

    private void initView(String type, String deviceId) {
        Logger.logDebugTagged("EventFilterPopupWnd", "deviceId:" + deviceId + "  alarmType:" + type);
        mCurrentView = LayoutInflater.from(mContext).inflate(AppResources.layout.popup_event_filter_smartz, null);
        mBackground = mCurrentView.findViewById(AppResources.id.event_filter_background);
        mBackground.setOnClickListener(this);

        mAlarmType = type;
        mDeviceId = deviceId;
        tvCancel = mCurrentView.findViewById(AppResources.id.tv_cancel);
        tvCancel.setOnClickListener(this);
        tvDone = (TextView) mCurrentView.findViewById(AppResources.id.tv_done);
        tvDone.setOnClickListener(this);
        mTvTip = mCurrentView.findViewById(AppResources.id.mTvTip);
        mTvtAlarmFilterTitle = mCurrentView.findViewById(AppResources.id.tv_alarm_filter_title);

        mGvFilterCategory = mCurrentView.findViewById(AppResources.id.gv_event_filter_category);
        mGvFilterCategoryAI = mCurrentView.findViewById(AppResources.id.gv_event_filter_category_ai);
        // Both adapters start with a null list. The first keeps its single All entry because
        // setList ignores empty lists, while the AI adapter fills its fixed entries itself.
        mFilterCategoryAdapter = new FilterCategoryAdapter(mContext, null);
        mFilterCategoryAdapterAI = new FilterCategoryAdapterAI(mContext, null);
        mGvFilterCategory.setAdapter(mFilterCategoryAdapter);
        mGvFilterCategoryAI.setAdapter(mFilterCategoryAdapterAI);

        mTvtAlarmFilterTitle.setText(AppResources.string.txt_home_events_alerts_filter_alarm_type);
        mGvFilterCategory.setVisibility(View.VISIBLE);

        if (status==0){
            mTvTip.setText(mContext.getResources().getString(AppResources.string.tip_alert_lead_subscribe));
        }else if(status==-1  || status==-2  || status==-3){
            // For statuses outside these four the tip row is hidden further down, so its text is
            // left as the layout sets it.
            mTvTip.setText("Subscribe now to unlock AI Object Detection");
        }


        // setFlags replaces all paint flags, which drops antialiasing, so the next line turns it
        // back on.
        mTvTip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTvTip.getPaint().setAntiAlias(true);
        mTvTip.setOnClickListener(this);
        if (enable) {
            mCurrentView.findViewById(AppResources.id.mLl_tip).setVisibility(View.GONE);
        } else {
            mCurrentView.findViewById(AppResources.id.mLl_tip).setVisibility(View.VISIBLE);
        }


        // users with an active subscription see neither the tip nor the AI filters
        if (status!=0  && status!=-1  && status!=-2  && status!=-3){
            mCurrentView.findViewById(AppResources.id.mLl_tip).setVisibility(View.GONE);
            mGvFilterCategoryAI.setVisibility(View.GONE);

        }
    }

    /**
     * Fetches all devices asynchronously; if DeviceManager has no instance, the first grid keeps
     * only All, with nothing selected.
     */
    private void loadDevices() {
        DeviceManager mgr = DeviceManager.getInstance();
        if (mgr != null) {
            mgr.loadAllDevices(new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(List listRaw) {
                List<DeviceItem> list = listRaw;
                    if (mFilterCategoryAdapter != null) {
                        // A null result becomes an empty list, so setList returns early and the
                        // array keeps only the All entry.
                        if (list == null)
                            list = new ArrayList<DeviceItem>();
                        mFilterCategoryAdapter.setList(list);
                        // Marks entries from comonList on the newly built array; setList created
                        // fresh objects, so no older flags carry over. For example, comonList [1]
                        // with devices that yield All and Motion selects Motion.
                        if (comonList != null && !comonList.isEmpty()) {
                            for (int index : comonList) {
                                if (mCommonAlarmType[index] != null) {
                                    mCommonAlarmType[index].mIsSelected = true;
                                }
                            }
                        }
                        // With nothing to restore, All becomes the default selection.
                        if (comonList == null || comonList.isEmpty())
                            if (mCommonAlarmType != null && mCommonAlarmType.length != 0)
                                mCommonAlarmType[0].mIsSelected = true;
                        // Redraws the grid from the rebuilt array and restored flags.
                        mFilterCategoryAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }


    /**
     * Adds the categories a device type supports, keyed by a fixed slot so repeated types collapse
     * into one entry. Because the map is a LinkedHashMap, grid order follows first insertion, not
     * key order: a type 9 device followed by a type 0 device gives All, Door, Motion. Putting an
     * existing key again keeps its position but stores a new unselected object. Types 3 and 8 get
     * both Motion and Answer, types 9, 11 and 12 add one sensor category each, and other types
     * outside the motion list add nothing.
     */
    private LinkedHashMap<Integer, AlertCategoryData> setCategory(int deviceType, LinkedHashMap<Integer, AlertCategoryData> tmpMap) {
        if (deviceType == 0 ||
                deviceType == 1 ||
                deviceType == 2 ||
                deviceType == 3 ||
                deviceType == 6 ||
                deviceType == 7 ||
                deviceType == 8 ||
                deviceType == 10 ||
                deviceType == 14 ||
                deviceType == 22 ||
                deviceType == 23 ||
                deviceType == 26 ||
                deviceType == 27 ||
                deviceType == 30 ||
                deviceType == 31) {
            tmpMap.put(1, new AlertCategoryData(AppResources.string.txt_alert_category_motion, "0-16-26"));
        }
        if (deviceType == 3 ||
                deviceType == 8) {
            tmpMap.put(2, new AlertCategoryData(AppResources.string.txt_alert_category_answer, "7-10-11"));
        }
        switch (deviceType) {
            case 9:
                tmpMap.put(4, new AlertCategoryData(AppResources.string.txt_alert_category_door, "12-13"));
                break;
            case 11:
                tmpMap.put(5, new AlertCategoryData(AppResources.string.txt_alert_category_smoke, "17"));
                break;
            case 12:
                tmpMap.put(6, new AlertCategoryData(AppResources.string.txt_alert_category_gas, "18"));
                break;
        }
        return tmpMap;
    }

    /**
     * Pairs a string resource for the label with the alert type code used in the filter. The
     * selection flag is toggled by the adapters and read by Done.
     */
    class AlertCategoryData {
        int mFilterNameRsd;
        String mFilterAlertType;
        boolean mIsSelected = false;

        public AlertCategoryData(int filterNameRsd, String filterAlertType) {
            mFilterNameRsd = filterNameRsd;
            mFilterAlertType = filterAlertType;
        }
    }

    /**
     * Grid adapter over the outer mCommonAlarmType array, where index 0 (All) excludes the
     * specific categories.
     */
    class FilterCategoryAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * selectCount and selectData are rewritten by each getSelectOption call and only hold
         * meaning right after it.
         */
        int selectCount = 0;
        AlertCategoryData selectData = null;
        ArrayList<Integer> selectIndex = new ArrayList<>();

        public FilterCategoryAdapter(Context context, List<DeviceItem> list) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            setList(list);
        }

        @Override
        public int getCount() {
            return mCommonAlarmType.length;
        }

        @Override
        public Object getItem(int position) {
            return mCommonAlarmType[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Joins the codes of the selected entries, each followed by a dash, so Motion plus Answer
         * gives "0-16-26-7-10-11-". It returns an empty string when All is selected or when
         * nothing is selected, so both mean no device category filter.
         */
        public String getSelectOption() {
            selectCount = 0;
            StringBuilder alertType = new StringBuilder();
            for (AlertCategoryData tmp : mCommonAlarmType) {
                if (tmp.mIsSelected) {
                    selectCount++;
                    selectData = tmp;
                    alertType.append(tmp.mFilterAlertType + "-");
                }
            }
            if (!mCommonAlarmType[0].mIsSelected) {
                if (selectCount != 0) {
                    return alertType.toString();
                }
            }
            return "";
        }

        public AlertCategoryData[] getList() {
            return mCommonAlarmType;
        }

        /**
         * Reuses one list object across calls, so a list returned earlier changes when this runs
         * again.
         */
        public ArrayList<Integer> getSelectIndex() {
            selectIndex.clear();
            for (int index = 0; index < mCommonAlarmType.length; index++) {
                if (mCommonAlarmType[index].mIsSelected) {
                    selectIndex.add(index);
                }

            }
            return selectIndex;
        }

        /**
         * Sets every entry, All included, to the given flag; callers refresh the grid themselves.
         */
        public void setSelected(boolean selected) {
            for (int index = 0; index < mCommonAlarmType.length; index++) {
                mCommonAlarmType[index].mIsSelected = selected;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(AppResources.layout.item_event_filter, parent, false);
            }
            // The position is passed twice; the second copy is the index the click handler uses to
            // tell All from the other entries.
            bindView(position, convertView, position);
            return convertView;
        }

        private void bindView(int position, View view, int index) {
            final AlertCategoryData item = (AlertCategoryData) getItem(position);
            final TextView tvName = view.findViewById(AppResources.id.tv_filter_name);
            tvName.setSelected(item.mIsSelected);
            tvName.setText(item.mFilterNameRsd);

            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a specific category clears All and toggles that entry, so clearing
                    // the last one leaves nothing selected, which getSelectOption treats like All.
                    // Tapping All clears every other entry and selects only All.
                    if (index != 0) {
                        mCommonAlarmType[0].mIsSelected = false;
                        item.mIsSelected = !item.mIsSelected;
                    } else {
                        setSelected(false);
                        mCommonAlarmType[0].mIsSelected = true;
                    }
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Rebuilds the category array from the device list: All first, then categories from each
         * matching device and its passive sub-devices. An empty or null list leaves the current
         * array untouched. When mDeviceId is empty every device contributes; otherwise only
         * devices whose physical_id matches.
         */
        public void setList(List<DeviceItem> list) {
            if (CommonUtils.isListEmpty(list)) return;
            LinkedHashMap<Integer, AlertCategoryData> tmpMap = new LinkedHashMap<>();

            tmpMap.put(0, new AlertCategoryData(AppResources.string.txt_alert_category_all, ""));

            for (DeviceItem item : list) {
                if (TextUtils.isEmpty(mDeviceId) || mDeviceId.equals(item.physical_id)) {
                    tmpMap = setCategory(item.type(), tmpMap);
                    if (item.passive_device != null && item.passive_device.size() > 0) {
                        for (AccessItem accessItem : item.passive_device) {
                            tmpMap = setCategory(accessItem.device_type, tmpMap);
                        }
                    }
                }
            }
            List<AlertCategoryData> tmpList = new ArrayList<>();
            for (Map.Entry<Integer, AlertCategoryData> entry : tmpMap.entrySet()) {
                tmpList.add(entry.getValue());
            }
            mCommonAlarmType = tmpList.toArray(new AlertCategoryData[tmpList.size()]);
        }

    }

    /**
     * Set once in the constructor from the status; the AI adapter reads it on every bind and click
     * to decide whether cells react.
     */
    boolean enable;

    /**
     * Adapter for the fixed AI object categories held in the outer mAIAlarmType list; it has no
     * All entry, so each cell toggles on its own.
     */
    class FilterCategoryAdapterAI extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        int selectCount = 0;
        AlertCategoryData selectData = null;
        ArrayList<Integer> selectIndex = new ArrayList<>();

        public FilterCategoryAdapterAI(Context context, List<DeviceItem> list) {
            mContext = context;
            mInflater = LayoutInflater.from(context);

            // Cleared first so that building another adapter on the same popup does not add
            // duplicates. The four entries stay in this order, and aiList indices refer to it.
            mAIAlarmType.clear();
            mAIAlarmType.add(new AlertCategoryData(AppResources.string.txt_alert_category_people, "People"));
            mAIAlarmType.add(new AlertCategoryData(AppResources.string.txt_alert_category_animal, "Animal"));
            mAIAlarmType.add(new AlertCategoryData(AppResources.string.txt_alert_category_vehicles, "Vehicle"));
            mAIAlarmType.add(new AlertCategoryData(AppResources.string.txt_alert_category_packages, "Package"));
            if (aiList != null && !aiList.isEmpty()) {
                for (int index : aiList) {
                    if (mAIAlarmType.get(index) != null) {
                        mAIAlarmType.get(index).mIsSelected = true;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return mAIAlarmType.size();
        }

        @Override
        public Object getItem(int position) {
            return mAIAlarmType.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Unlike the device grid, a single selection returns the bare code with no dash, for
         * example "People". Several selections give "People-Animal-" with a trailing dash, and
         * none gives "".
         */
        public String getSelectOption() {
            selectCount = 0;
            StringBuilder alertType = new StringBuilder();
            for (AlertCategoryData tmp : mAIAlarmType) {
                if (tmp.mIsSelected) {
                    selectCount++;
                    selectData = tmp;
                    alertType.append(tmp.mFilterAlertType + "-");
                }
            }
            if (selectCount == 1) {
                return selectData.mFilterAlertType;
            }
            return alertType.toString();
        }


        public ArrayList<Integer> getSelectIndex() {
            selectIndex.clear();
            for (int index = 0; index < mAIAlarmType.size(); index++) {
                if (mAIAlarmType.get(index).mIsSelected) {
                    selectIndex.add(index);
                }

            }
            return selectIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(AppResources.layout.item_event_filter, parent, false);
            }
            bindView(position, convertView, position);
            return convertView;
        }

        private void bindView(int position, View view, int index) {
            final AlertCategoryData item = (AlertCategoryData) getItem(position);
            final TextView tvName = view.findViewById(AppResources.id.tv_filter_name);
            // When locked, cells turn gray and clicks are ignored, but selections restored from
            // aiList still show as selected.
            if (enable) {
                tvName.setBackground(mContext.getResources().getDrawable(AppResources.drawable.item_click_selector_white_accent_with_radius));
            } else {
                tvName.setBackground(mContext.getResources().getDrawable(AppResources.drawable.item_click_selector_gray_with_radius));
                tvName.setTextColor(mContext.getResources().getColor(AppResources.color.gray));
            }
            tvName.setSelected(item.mIsSelected);
            tvName.setText(item.mFilterNameRsd);

            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (enable) {
                        boolean isSelected = item.mIsSelected;
                        item.mIsSelected = !isSelected;
                        // isSelected holds the state before the toggle, so a cell that becomes
                        // selected gets white text and one that is cleared gets the gray-white
                        // selector color.
                        tvName.setTextColor(mContext.getResources().getColor(isSelected ? AppResources.color.color_selector_gray_white : AppResources.color.white));
                        notifyDataSetChanged();
                    }
                }
            });
        }


    }

    public interface OnFilterListener {
        /**
         * filter is the display label, alarmType and alarmTypeAI are the dash-joined codes from
         * each grid, and the two lists hold the selected indices for restoring the popup next
         * time.
         */
        public void onFilterResult(String filter, String alarmType, String alarmTypeAI, ArrayList<Integer> widgetSelect, ArrayList<Integer> aiSelect);

        public void onDismiss();
    }

    /**
     * Does nothing when the window was never shown or is already closed; the dismiss listener set
     * in show then clears mPopupWnd.
     */
    public void dismiss() {
        if (mPopupWnd != null && mPopupWnd.isShowing()) {
            mPopupWnd.dismiss();
        }
    }

    public boolean isShowing() {
        return mPopupWnd != null && mPopupWnd.isShowing();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.event_filter_background) {
            if (mPopupWnd != null && mPopupWnd.isShowing()) {
                mPopupWnd.dismiss();
            }
        } else if (id == AppResources.id.tv_cancel) {
            // Cancel clears every device category flag, All included, but leaves the AI selections
            // unchanged, then closes the window.
            mFilterCategoryAdapter.setSelected(false);
            mFilterCategoryAdapter.notifyDataSetChanged();
            if (mPopupWnd != null && mPopupWnd.isShowing()) {
                mPopupWnd.dismiss();
            }
        } else if (id == AppResources.id.tv_done) {
            String alarmType = mFilterCategoryAdapter.getSelectOption();
            ArrayList<Integer> widgetSelect = mFilterCategoryAdapter.getSelectIndex();

            String alarmTypeAI = mFilterCategoryAdapterAI.getSelectOption();
            ArrayList aiSelect = mFilterCategoryAdapterAI.getSelectIndex();

            // The label counts selections across both grids: none gives All, exactly one gives
            // that entry's name, and more than one gives Multiple. For example, device All alone
            // counts as one and yields the All name, while Motion plus People yields Multiple.
            String typeString = mContext.getString(AppResources.string.txt_alert_category_all);
            if (widgetSelect.size() + aiSelect.size() == 1) {
                if (widgetSelect.size() == 1)
                    typeString = AppUtils.getStringRes(mCommonAlarmType[(int) widgetSelect.get(0)].mFilterNameRsd);
                else
                    typeString = AppUtils.getStringRes(mAIAlarmType.get((int) aiSelect.get(0)).mFilterNameRsd);
            } else if (widgetSelect.size() + aiSelect.size() > 1) {
                typeString = mContext.getString(AppResources.string.txt_multiple);
            }
            // There is no null check here, so setOnFilterListener must be called before the user
            // can press Done.
            mOnFilterListener.onFilterResult(typeString, alarmType, alarmTypeAI, widgetSelect, aiSelect);
            if (mPopupWnd != null && mPopupWnd.isShowing()) {
                mPopupWnd.dismiss();
            }
        } else if (id == AppResources.id.mTvTip) {
            // Requests the current status rather than using the stored one, so the destination
            // follows any change since the popup was built.
            LoginManager.requestCloudStatus(new LoginManager.CloudStatusCallback() {
                @Override
                public void onRecv(int subStatus) {
                    if (subStatus == 0) {
                        DeviceManager deviceManager = DeviceManager.getInstance();
                        deviceManager.loadAllDevices(new DeviceManager.DeviceListCallback() {
                            @Override
                            public void onResult(List devicesRaw) {
                List<DeviceItem> devices = devicesRaw;
                                boolean needCloud = false;
                                // Any device that is not low power sets cloud_device_key to 0; if
                                // every device is low power it is 1.
                                for (DeviceItem item : devices) {
                                    if (!item.isLowpowerDevice()) {
                                        needCloud = true;
                                    }
                                }
                                Intent intent = new Intent(mContext, SubscribeLeadActivity.class);
                                if (needCloud) {
                                    intent.putExtra("cloud_device_key", 0);
                                } else {
                                    intent.putExtra("cloud_device_key", 1);
                                }
                                // Status 0 sends trial key 1, while statuses -1 to -3 below send
                                // 0; apart from that the two branches are the same.
                                intent.putExtra("cloud_trial_key", 1);
                                mContext.startActivity(intent);
                            }
                        });
                    } else if (subStatus == -1 || subStatus == -2 || subStatus == -3) {
                        DeviceManager deviceManager = DeviceManager.getInstance();
                        deviceManager.loadAllDevices(new DeviceManager.DeviceListCallback() {
                            @Override
                            public void onResult(List devicesRaw) {
                List<DeviceItem> devices = devicesRaw;
                                boolean needCloud = false;
                                for (DeviceItem item : devices) {
                                    if (!item.isLowpowerDevice()) {
                                        needCloud = true;
                                    }
                                }
                                Intent intent = new Intent(mContext, SubscribeLeadActivity.class);
                                if (needCloud) {
                                    intent.putExtra("cloud_device_key", 0);
                                } else {
                                    intent.putExtra("cloud_device_key", 1);
                                }
                                intent.putExtra("cloud_trial_key", 0);
                                mContext.startActivity(intent);
                            }
                        });
                    } else {
                        // Any other status opens the order list page inside the web activity's
                        // browser fragment.
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("extra_fragment", BrowserFragment.class);
                        intent.putExtra("load_url", UrlConfig.orderListUrl());
                        mContext.startActivity(intent);
                    }
                }
            });
        }
    }

    public void setOnFilterListener(OnFilterListener onFilterListener) {
        this.mOnFilterListener = onFilterListener;
    }

    /**
     * Builds and shows the window only when none exists, so repeated calls while it is open do
     * nothing. The height runs from the bottom of the anchor to the screen bottom, plus 100: a
     * screen height of 2000 with the anchor bottom at 300 gives 1800.
     */
    public void show() {
        if (mPopupWnd == null && mParentView != null) {
            int[] location = new int[2];
            mParentView.getLocationOnScreen(location);
            location[1] += mParentView.getHeight();
            Logger.logDebugMessage("pos0:" + location[0] + "      pos1:" + location[1]);
            int showHeight = ((DisplayUtil.getScreenHeight(mContext) - location[1]) + 100);
            mPopupWnd = new PopupWindow(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT, showHeight);
            mPopupWnd.setFocusable(true);

            mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
            mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (mOnFilterListener != null) {
                        mOnFilterListener.onDismiss();
                    }
                    // Clearing the reference lets the next show call build a new window.
                    mPopupWnd = null;
                }
            });
            try {
                mPopupWnd.showAsDropDown(mParentView);
            } catch (Exception e) {
                e.printStackTrace();
                // If showing throws, the reference is dropped so that show can be tried again.
                mPopupWnd = null;
            }
        }
    }
}
