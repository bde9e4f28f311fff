/*
 * Presents a two-page bottom popup for filtering alarm events: a grid of alarm categories and, for
 * the face category, a grid of registered people. The choices are held in two shared strings,
 * mAlarmType and mFaceId. Both adapters read these strings to mark the selected cell and write
 * them when a cell is tapped, and the title, Clear and OK buttons reset or report them. The
 * constructor sets up both grids with the category page showing, then queries the registered faces
 * to fill the second grid. switchFilterView toggles between the pages, and OK hands both strings
 * to OnFilterListener before the window closes.
 */
package com.cydedex.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.DataResponse;

import java.util.ArrayList;
import java.util.List;

import app.http.ErrorCodes;

import app.api.FaceApi;

import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.DisplayUtil;
import app.util2.AppUtils;

public class PlayAlarmFilterPopupWnd implements View.OnClickListener{

    private View mCurrentView;
    private PopupWindow mPopupWnd;
    private View mBackground;
    private TextView mTvtAlarmFilterTitle;
    private View mBtnClose;
    private TextView mTvtAlarmFilterSubTitle;
    private GridView mGvFilterCategory;
    private GridView mGvFilterDevices;

    /**
     * Selected category code. "" is the code of the first category entry and is reported as is.
     */
    private String mAlarmType = "";
    /**
     * Selected person id. "" matches the id of the added "all faces" entry.
     */
    private String mFaceId = "";

    private View mBtnClear;
    private View mBtnOk;

    private FacesAdapter mFacesAdapter;
    private FilterCategoryAdapter mFilterCategoryAdapter;

    private View mParentView;
    private Context mContext;
    private OnFilterListener mOnFilterListener;

    public PlayAlarmFilterPopupWnd(Context context, View view) {
        mContext = context;
        mParentView = view;
        initView();
        loadFaces();
    }


    private void initView() {
        mCurrentView = LayoutInflater.from(mContext).inflate(AppResources.layout.popup_play_alarm_filter, null);
        mBackground = mCurrentView.findViewById(AppResources.id.event_filter_background);
        mBackground.setOnClickListener(this);
        mTvtAlarmFilterTitle = mCurrentView.findViewById(AppResources.id.tv_alarm_filter_title);
        mBtnClose = mCurrentView.findViewById(AppResources.id.tv_close);
        mBtnClose.setOnClickListener(this);
        mTvtAlarmFilterSubTitle = mCurrentView.findViewById(AppResources.id.tv_alarm_filter_sub_title);
        mGvFilterCategory = mCurrentView.findViewById(AppResources.id.gv_event_filter_category);
        if(mFilterCategoryAdapter==null) {
            mFilterCategoryAdapter = new FilterCategoryAdapter(mContext);
        }
        mGvFilterCategory.setAdapter(mFilterCategoryAdapter);

        mGvFilterDevices = mCurrentView.findViewById(AppResources.id.gv_event_filter_devices);
        if(mFacesAdapter==null) {
            // Created with a null list, so setList gives it only the two added entries until the
            // query answers.
            mFacesAdapter = new FacesAdapter(mContext, null);
        }
        mGvFilterDevices.setAdapter(mFacesAdapter);

        mBtnClear = mCurrentView.findViewById(AppResources.id.btn_clear);
        mBtnOk = mCurrentView.findViewById(AppResources.id.btn_ok);

        // The disabled title takes no clicks on the category page. switchFilterView enables it on
        // the face page, where it acts as a back button.
        mTvtAlarmFilterTitle.setEnabled(false);
        mTvtAlarmFilterTitle.setOnClickListener(this);
        mBtnClear.setOnClickListener(this);
        mBtnOk.setOnClickListener(this);

        mTvtAlarmFilterTitle.setText(AppResources.string.txt_home_events_alerts_filter_alarm_type);
        // The popup opens on the category page.
        mGvFilterDevices.setVisibility(View.GONE);
        mGvFilterCategory.setVisibility(View.VISIBLE);
    }

    private void loadFaces() {
        // The loading dialog closes on any response, but the grid is refilled only on a success
        // code.
        final Dialog loadingDlg = DialogUtils.showDefaultLoadingDialog(mContext);
        FaceApi.queryFaces(2, new FaceApi.FaceResultListener() {
            @Override
            public void onResult(int rspCode, DataResponse rspData) {
                if(loadingDlg!=null&&loadingDlg.isShowing())
                {
                    loadingDlg.dismiss();
                }
                if(ErrorCodes.isSuccess(rspCode)) {
                    List<DataResponse.FaceQueryData.DeviceFace> registeredList = rspData.getData().getRegfacemember();
                    // A missing member list is treated as empty. That leaves list null below, so
                    // setList builds its list from the two added entries only.
                    if(registeredList == null) {
                        registeredList = new ArrayList<>();
                    }

                    List<FaceItem> list = null;
                    if(!CommonUtils.isListEmpty(registeredList)) {
                        list = new ArrayList<>();
                        for(DataResponse.FaceQueryData.DeviceFace deviceFace:registeredList)
                        {
                            // Only the person id and name are kept for each member.
                            list.add(new FaceItem(deviceFace.getPeople_id(),deviceFace.getFace_name()));
                        }
                    }
                    if(mFacesAdapter != null) {
                        mFacesAdapter.setList(list);
                        mFacesAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void switchFilterView() {
        // The visibility of the category grid decides which page is showing, and the two branches
        // set everything to opposite states.
        if(mGvFilterCategory.getVisibility() == View.VISIBLE) {
            mGvFilterCategory.setVisibility(View.GONE);
            // The "< " prefix and the enabled state make the title the way back to the categories.
            mTvtAlarmFilterTitle.setText("< " + mContext.getString(AppResources.string.txt_home_events_alerts_filter_face_alarm_type_back));
            mTvtAlarmFilterSubTitle.setVisibility(View.VISIBLE);
            mGvFilterDevices.setVisibility(View.VISIBLE);
            mTvtAlarmFilterTitle.setEnabled(true);
        }
        else {
            mGvFilterDevices.setVisibility(View.GONE);
            mTvtAlarmFilterTitle.setText(mContext.getString(AppResources.string.txt_home_events_alerts_filter_alarm_type));
            mTvtAlarmFilterSubTitle.setVisibility(View.GONE);
            mGvFilterCategory.setVisibility(View.VISIBLE);
            mTvtAlarmFilterTitle.setEnabled(false);
        }
    }



    /**
     * Holds a label resource and a dash-separated code string for each category, in display order.
     * Tapping the entry with code "34" opens the face page, and Clear on the face page also uses
     * "34" as the alarm type.
     */
    AlertCategoryData[] ALERT_CATEGORY_DATA = new AlertCategoryData[]{
            new AlertCategoryData(AppResources.string.txt_alert_category_all,""),
            new AlertCategoryData(AppResources.string.txt_alert_category_baby_cry,"9"),
            new AlertCategoryData(AppResources.string.txt_alert_category_motion,"0-16-26"),
            new AlertCategoryData(AppResources.string.txt_alert_category_door,"12-13"),
            new AlertCategoryData(AppResources.string.txt_alert_category_answer,"7-10-11"),
            new AlertCategoryData(AppResources.string.txt_alert_category_smoke,"17"),
            new AlertCategoryData(AppResources.string.txt_alert_category_gas,"18"),
            new AlertCategoryData(AppResources.string.txt_alert_category_face,"34")
    };


    public void dismiss() {
        if(mPopupWnd!=null&&mPopupWnd.isShowing()) mPopupWnd.dismiss();
    }

    public boolean isShowing() {
        if(mPopupWnd!=null) return mPopupWnd.isShowing();
        return false;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if(vid==AppResources.id.event_filter_background) {
            if(mPopupWnd!=null&&mPopupWnd.isShowing()) mPopupWnd.dismiss();
        }
        else if(vid==AppResources.id.btn_clear) {
            // On the category page Clear resets the type to the first entry's "". On the face page
            // it keeps type "34" and resets the person to the "all" entry.
            if(mGvFilterCategory.getVisibility() == View.VISIBLE) {
                mAlarmType = "";
                mFilterCategoryAdapter.notifyDataSetChanged();
            }
            else {
                mAlarmType = "34";
                mFaceId = "";
                mFacesAdapter.notifyDataSetChanged();
            }

        }
        else if(vid==AppResources.id.btn_ok) {
            if(mOnFilterListener != null) {
                // The listener receives the current strings as they are, both "" if nothing was
                // tapped. The window then closes, which also triggers onDismiss.
                mOnFilterListener.onFilterResult(mAlarmType, mFaceId);
            }
            if(mPopupWnd!=null&&mPopupWnd.isShowing()) mPopupWnd.dismiss();
        }
        else if(vid==AppResources.id.tv_alarm_filter_title) {
            // Leaving the face page drops both choices before switching back, so the categories
            // show with the first entry's code.
            mAlarmType = "";
            mFaceId = "";
            mFacesAdapter.notifyDataSetChanged();
            switchFilterView();
        }
        else if (vid==AppResources.id.tv_close) {
            if(mPopupWnd!=null&&mPopupWnd.isShowing()) mPopupWnd.dismiss();
        }
    }



    public void setOnFilterListener(OnFilterListener listener) {
        mOnFilterListener = listener;
    }

    public void show() {
        if(mPopupWnd == null && mParentView != null) {
            int[] location = new int[2];
            mParentView.getLocationOnScreen(location);
            // For example, a 1920-pixel screen with the parent's top at 600 and a 60-pixel status
            // bar gives a 1260-pixel popup reaching the screen bottom.
            int height = DisplayUtil.getScreenHeight(mContext) - location[1] - AppUtils.getStatusBarHeight();
            mPopupWnd = new PopupWindow(mCurrentView,ViewGroup.LayoutParams.MATCH_PARENT,height);
            mPopupWnd.setFocusable(true);
            mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
            mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Nulling the window on every dismissal lets show() build a new one around the
                    // same view. The selection fields are not reset, so the choices survive
                    // reopening.
                    if(mOnFilterListener!=null) mOnFilterListener.onDismiss();
                    mPopupWnd = null;
                }
            });

            // A failure to show is logged and the window is closed and dropped so a later show()
            // builds it again.
            try{
                mPopupWnd.showAtLocation(mParentView, Gravity.BOTTOM, 0, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
                mPopupWnd.dismiss();
                mPopupWnd = null;
            }
        }
    }

    /**
     * Pairs a label string resource with the code string reported when that category is chosen.
     */
    class AlertCategoryData {
        int mFilterNameRsd;
        String mFilterAlertType;

        public AlertCategoryData(int ftliRsd, String alertType) {
            mFilterNameRsd = ftliRsd;
            mFilterAlertType = alertType;
        }
    }

    /**
     * Fixed list backed by ALERT_CATEGORY_DATA. It holds no selection of its own and reads and
     * writes the outer selection fields.
     */
    class FilterCategoryAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        public FilterCategoryAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return ALERT_CATEGORY_DATA.length;
        }

        @Override
        public Object getItem(int position) {
            return ALERT_CATEGORY_DATA[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = mInflater.inflate(
                        AppResources.layout.item_event_filter, parent, false);
            }

            bindView(position, convertView);

            return convertView;
        }

        private void bindView(int position, View convertView) {
            final AlertCategoryData item = (AlertCategoryData) getItem(position);
            TextView mTvFilterName = convertView.findViewById(AppResources.id.tv_filter_name);
            // The highlight comes from comparing the outer mAlarmType with this entry's code, and
            // each notifyDataSetChanged redraws it.
            mTvFilterName.setSelected(mAlarmType == item.mFilterAlertType);
            mTvFilterName.setText(item.mFilterNameRsd);

            mTvFilterName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the face category sets type "34", clears the person and moves to the
                    // face page; tapping any other entry just makes it the selected type.
                    if("34".equalsIgnoreCase(item.mFilterAlertType)) {
                        mAlarmType = "34";
                        mFaceId = "";
                        switchFilterView();
                    }
                    else {
                        mAlarmType = item.mFilterAlertType;
                    }
                    // Redraws the category cells so the highlight follows the new selection.
                    notifyDataSetChanged();
                }
            });
        }
    }



    /**
     * Grid of people for the face page. After setList, its first two cells are the added "all" and
     * "unknown" entries.
     */
    class FacesAdapter extends BaseAdapter {

        private List<FaceItem> mList;
        private LayoutInflater mInflater;
        private Context mContext;

        public FacesAdapter(Context context, List<FaceItem> users) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setList(users);
        }

        @Override
        public int getCount() {
            if(!CommonUtils.isListEmpty(mList)) return mList.size();
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if(!CommonUtils.isListEmpty(mList)) return mList.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final FaceItem item = (FaceItem) getItem(position);
            if(convertView == null) {
                convertView = mInflater.inflate(
                        AppResources.layout.item_event_filter, parent, false);
            }
            bindView(convertView, item);

            return convertView;
        }

        public List<FaceItem> getList() {
            return mList;
        }

        /**
         * A null list is replaced by a new empty one. A non-null list is used directly and has the
         * two entries inserted into it.
         */
        public void setList(List<FaceItem> list) {
            if(list == null) {
                mList = new ArrayList<FaceItem>();
            }
            else {
                mList = list;
            }

            // The "all" entry has id "" and goes to index 0, and the "unknown" entry with id "1"
            // goes to index 1, ahead of the registered people, e.g. [all, unknown, person A,
            // person B].
            FaceItem dev = new FaceItem("",AppUtils.getStringRes(AppResources.string.txt_alert_faces_all));
            mList.add(0, dev);
            FaceItem unknown=new FaceItem("1",AppUtils.getStringRes(AppResources.string.txt_alert_faces_unknown));
            mList.add(1, unknown);
        }

        private void bindView(View convertView, final FaceItem item) {
            TextView mTvFilterName = convertView.findViewById(AppResources.id.tv_filter_name);
            // The highlight comes from comparing the outer mFaceId with this entry's id.
            mTvFilterName.setSelected(mFaceId == item.face_id);
            mTvFilterName.setText(item.face_name);
            mTvFilterName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only records the person id; nothing is reported until OK.
                    mFaceId = item.face_id;
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Holds the id that becomes mFaceId and the name shown in the cell.
     */
    class FaceItem {
        String face_id;
        String face_name;

        public FaceItem(String id,String name) {
            face_id = id;
            face_name = name;
        }


    }

    /**
     * onFilterResult gets the alarm type and person id strings on OK, and onDismiss fires on each
     * close.
     */
    public interface OnFilterListener
    {
        public void onFilterResult(String AlarmType, String FaceId);
        public void onDismiss();
    }
}
