/*
 * Shows a bottom-anchored popup that lists the registered people linked to an alarm as a grid of
 * portrait-and-name cells. The constructor inflates the layout and sets up the grid. It then
 * builds a dash-joined id string from the alarm's face records and queries the people behind them,
 * and the response fills the adapter. show() builds the PopupWindow so that it covers the space
 * from the parent view's top edge down, and the background, the close button or a tapped cell
 * dismisses it. Results go through OnSelectListener, and a tapped cell fires onSelectResult before
 * onDismiss.
 */
package com.cydedex.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.DataResponse;

import java.util.ArrayList;
import java.util.List;

import app.api.FaceApi;

import app.util2.CommonUtils;
import app.util2.DisplayUtil;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

public class PlayAlarmFacesPopupWnd implements View.OnClickListener{

    /**
     * Width and height in pixels of each grid cell. initView sets it to a quarter of the screen
     * width and bindView applies it.
     */
    private int itemSize;
    private View mCurrentView;
    private PopupWindow mPopupWnd;
    private View mBackground;
    private TextView mTvtAlarmFacesTitle;
    private View mBtnClose;

    private GridView mGvFilterDevices;

    private FacesAdapter mFacesAdapter;

    private View mParentView;
    private Context mContext;
    private OnSelectListener mOnSelectListener;
    /**
     * Registered people from the query response, null until the response arrives; cell taps are
     * ignored while it is empty.
     */
    List<DataResponse.FaceQueryData.DeviceFace> mRegisteredList = null;

    /**
     * initView must run first because loadFaces writes to the title view and the adapter that
     * initView creates.
     */
    public PlayAlarmFacesPopupWnd(Context context, View view, ArrayList<AlarmItem.FaceInfo> faceInfos) {
        mContext = context;
        mParentView = view;
        initView();
        loadFaces(faceInfos);
    }


    private void initView() {
        // Inflated with no parent; show() later gives this view to the PopupWindow as its content,
        // and each new window reuses it.
        mCurrentView = LayoutInflater.from(mContext).inflate(AppResources.layout.popup_play_alarm_faces, null);
        mBackground = mCurrentView.findViewById(AppResources.id.event_filter_background);
        mBackground.setOnClickListener(this);
        mTvtAlarmFacesTitle = mCurrentView.findViewById(AppResources.id.tv_alarm_faces_title);
        mBtnClose = mCurrentView.findViewById(AppResources.id.tv_close);
        mBtnClose.setOnClickListener(this);

        mGvFilterDevices = mCurrentView.findViewById(AppResources.id.gv_event_filter_devices);
        if(mFacesAdapter==null) {
            // Starts with no list, so the grid shows nothing until the face query answers.
            mFacesAdapter = new FacesAdapter(mContext, null);
        }
        mGvFilterDevices.setAdapter(mFacesAdapter);

        // For example, a 1080-pixel-wide screen gives 270-pixel square cells, four across.
        itemSize=DisplayUtil.getScreenWidth(mContext)/4;

    }

    private void loadFaces(ArrayList<AlarmItem.FaceInfo> faceInfos) {
        String textRid=mContext.getString(AppResources.string.txt_face_related_person);

        // The title resource receives the number of face records, or 0 when the list is null or
        // empty.
        String str = String.format(textRid,CommonUtils.isListEmpty(faceInfos)?0:faceInfos.size());
        mTvtAlarmFacesTitle.setText(str);
        // dash-separated list of people ids
        StringBuilder idBuilder = new StringBuilder();
        if(!CommonUtils.isListEmpty(faceInfos)) {
            for (AlarmItem.FaceInfo faceInfo : faceInfos) {
                // Each id is followed by a dash, so ids 5 and 12 give "5-12-".
                idBuilder.append(faceInfo.people_id).append("-");
            }
            // Drops the trailing dash, turning "5-12-" into "5-12". This runs only after at least
            // one id was appended.
            idBuilder.setLength(idBuilder.length() - 1);
        }


        // With no face records the string is empty, so no loading dialog appears, no query runs
        // and the grid stays empty.
        if(!TextUtils.isEmpty(idBuilder.toString())) {
            Dialog loadingDlg = DialogUtils.showDefaultLoadingDialog(mContext);
            FaceApi.queryPeopleFaces(idBuilder.toString(),null, 1,new FaceApi.FaceItemListener() {
                @Override
                public void onResult(int rspCode, DataResponse rspData) {
                    if(loadingDlg!=null&&loadingDlg.isShowing())
                    {
                        loadingDlg.dismiss();
                    }
                    // The response code is not checked here; the member list is taken from the
                    // response as given.
                    mRegisteredList=rspData.getData().getRegfacemember();
                    if(mFacesAdapter != null) {
                        // setList keeps the previous list when this one is null or empty.
                        mFacesAdapter.setList(mRegisteredList);
                        mFacesAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }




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
        // Both the background and the close button only dismiss; the dismiss listener set in
        // show() then notifies the host and clears the window.
        if(vid==AppResources.id.event_filter_background) {
            if(mPopupWnd!=null&&mPopupWnd.isShowing()) mPopupWnd.dismiss();
        }
        else if (vid==AppResources.id.tv_close) {
            if(mPopupWnd!=null&&mPopupWnd.isShowing()) mPopupWnd.dismiss();
        }
    }



    public void setOnFilterListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    public void show() {
        if(mPopupWnd == null && mParentView != null) {
            int[] location = new int[2];
            mParentView.getLocationOnScreen(location);
            // The popup runs from the parent view's top edge to the screen bottom, less the status
            // bar, e.g. 1920 - 600 - 60 = 1260 pixels tall.
            int height = DisplayUtil.getScreenHeight(mContext) - location[1] - AppUtils.getStatusBarHeight();
            mPopupWnd = new PopupWindow(mCurrentView,ViewGroup.LayoutParams.MATCH_PARENT,height);
            mPopupWnd.setFocusable(true);
            mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
            // Nulling mPopupWnd on every dismissal lets the next show() build a fresh window
            // around the same inflated view.
            mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if(mOnSelectListener!=null) mOnSelectListener.onDismiss();
                    mPopupWnd = null;
                }
            });

            // If showing throws, the error is printed and the window is dropped, so a later show()
            // can try again.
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
     * Inner class so that its cells can read itemSize, mRegisteredList, the listener and the popup
     * window of the outer instance.
     */
    class FacesAdapter extends BaseAdapter {

        private List<DataResponse.FaceQueryData.DeviceFace> mList;
        private LayoutInflater mInflater;
        private Context mContext;

        public FacesAdapter(Context context, List<DataResponse.FaceQueryData.DeviceFace> users) {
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
            final DataResponse.FaceQueryData.DeviceFace item = (DataResponse.FaceQueryData.DeviceFace) getItem(position);
            if(convertView == null) {
                convertView = mInflater.inflate(
                        AppResources.layout.item_face_dectecd_know, parent, false);
            }
            bindView(convertView, item);

            return convertView;
        }

        public List<DataResponse.FaceQueryData.DeviceFace> getList() {
            return mList;
        }

        public void setList(List<DataResponse.FaceQueryData.DeviceFace> list) {
            // Null or empty lists are ignored, keeping whatever list was set before.
            if(CommonUtils.isListEmpty(list)) return;
            mList = list;
        }

        private void bindView(View convertView, final DataResponse.FaceQueryData.DeviceFace item) {
            SimpleDraweeView mIvPortrait = convertView.findViewById(AppResources.id.mIv_portrait);
            TextView mTvName = convertView.findViewById(AppResources.id.mTv_name);
            LinearLayout root = convertView.findViewById(AppResources.id.root);
            ViewGroup.LayoutParams params = root.getLayoutParams();
            // Forces each cell to the square size computed in initView.
            params.width=itemSize;
            params.height=itemSize;
            root.setLayoutParams(params);
            mTvName.setText(item.getFace_name());
            // UrlUtils adds a token to the portrait URL before the image is requested at 100 by
            // 100.
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.getPhoto_url()), mIvPortrait, 100, 100);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing until a non-empty registered list has arrived. After that a
                    // tap hands the cell's person to the listener and closes the popup.
                    if(!CommonUtils.isListEmpty(mRegisteredList)) {
                        if(mOnSelectListener != null) {
                            mOnSelectListener.onSelectResult(item);
                        }
                        if(mPopupWnd!=null&&mPopupWnd.isShowing()) mPopupWnd.dismiss();
                    }
                }
            });

        }
    }

    /**
     * Callbacks to the host: the chosen person, and each dismissal of the window.
     */
    public interface OnSelectListener
    {
        public void onSelectResult(DataResponse.FaceQueryData.DeviceFace deviceFace);
        public void onDismiss();
    }
}
