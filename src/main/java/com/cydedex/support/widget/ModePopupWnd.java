/*
 * Shows a dropdown below a parent view that lists modes from a ModeInfo list, with done and cancel
 * actions. show builds the PopupWindow on demand and sizes it to fill the screen from the parent's
 * bottom edge down; mPopupWnd is non-null only while a popup is up, which blocks a second show.
 * Tapping a row either switches mode through LoginManager and marks that row alone as selected,
 * or, for type 1001, launches SceneModeActivity; both paths then dismiss the popup. Done passes
 * the stored fields to the OnFilterListener, and every dismissal reports onDismiss to it.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydedex.AppResources;
import com.cydedex.data.ModeInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.scene.SceneModeActivity;

import java.util.ArrayList;
import java.util.List;

import account.LoginManager;

import app.util2.CommonUtils;
import app.util2.DisplayUtil;

public class ModePopupWnd implements View.OnClickListener {
    private Context mContext;
    private View mCurrentView;
    private View mParentView;
    private PopupWindow mPopupWnd;
    private View mBackground;
    private TextView mTvtAlarmFilterTitle;
    private ListView mListView;
    private ModeAdapter mModeAdapter;
    /**
     * Handed straight to the adapter, which keeps the same list object when it is non-empty, so
     * row taps set isSelect on these very ModeInfo items.
     */
    private List<ModeInfo> modeInfoList = new ArrayList<>();//布局的数据
    private TextView tvCancel;//取消
    private TextView tvDone;//完成
    private String mDeviceId = "";
    private String mPassiveId = "";
    private OnFilterListener mOnFilterListener;
    private String deviceId = "";
    private String deviceName;
    private String cType = "";
    private String cDesc = "";

    private Fragment fragment;

    public interface OnFilterListener {
        void onFilterResult(String itemResult, String itemPassiveID, String itemType, String name);

        void onDismiss();
    }

    /**
     * The raw List is used as List<ModeInfo>, so its items must be ModeInfo for the cast in
     * getView; the view is inflated here, but nothing appears until show.
     */
    public ModePopupWnd(Context context, View parentView, List arrayList, Fragment fragment) {
        super();
        mContext = context;
        mParentView = parentView;
        modeInfoList = arrayList;
        this.fragment = fragment;
        initView();
    }

    private void initView() {
        // Inflated without a parent because the PopupWindow created in show becomes its container.
        mCurrentView = LayoutInflater.from(mContext).inflate(AppResources.layout.popup_mode, null);
        mBackground = mCurrentView.findViewById(AppResources.id.event_filter_background);
        // Taps on the background area dismiss the popup, as handled in onClick.
        mBackground.setOnClickListener(this);

        mDeviceId = deviceId;

        mTvtAlarmFilterTitle = mCurrentView.findViewById(AppResources.id.tv_alarm_filter_title);

        mListView = mCurrentView.findViewById(AppResources.id.mode_list);
        mModeAdapter = new ModeAdapter(mContext, modeInfoList);
        mListView.setAdapter(mModeAdapter);

        tvCancel = mCurrentView.findViewById(AppResources.id.tv_cancel);
        tvCancel.setOnClickListener(this);

        tvDone = mCurrentView.findViewById(AppResources.id.tv_done);
        tvDone.setOnClickListener(this);
    }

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
        // All three clickable ids share this handler, and each branch dismisses the popup if it is
        // showing.
        int id = v.getId();
        if (id == AppResources.id.event_filter_background) {
            if (mPopupWnd != null && mPopupWnd.isShowing()) {
                mPopupWnd.dismiss();
            }
        } else if (id == AppResources.id.tv_done) {
            if (mOnFilterListener != null) {

                // The listener is called before dismiss, so onFilterResult precedes onDismiss.
                mOnFilterListener.onFilterResult(cType, cDesc, deviceId, deviceName);
            }
            if (mPopupWnd != null && mPopupWnd.isShowing()) {
                mPopupWnd.dismiss();
            }
        } else if (id == AppResources.id.tv_cancel) {
            if (mPopupWnd != null && mPopupWnd.isShowing()) {
                mPopupWnd.dismiss();
            }
        }
    }

    public void show() {
        // Ignores the call while a popup exists (reset to null on dismiss or on a failed show) or
        // when there is no anchor.
        if (null != mPopupWnd || null == mParentView) {
            return;
        }
        int[] location = new int[2];
        mParentView.getLocationOnScreen(location);
        int mHeight = DisplayUtil.getScreenHeight(mContext);
        // Popup height is the screen height minus the parent's bottom edge; for example, a screen
        // height of 2000 with the parent at y 300 and 100 tall gives a 1600-tall popup just below
        // it.
        int top = mParentView.getHeight() + location[1];
        int height = mHeight - top;
        mPopupWnd = new PopupWindow(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT, height);
        // Focusable so the popup takes focus while shown; a background drawable is set alongside
        // it.
        mPopupWnd.setFocusable(true);
        mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
        mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if (mOnFilterListener != null) {
                    mOnFilterListener.onDismiss();
                }
                // Clearing the field here re-arms show for the next call.
                mPopupWnd = null;

            }
        });
        try {
            mPopupWnd.showAsDropDown(mParentView);
        } catch (Exception e) {
            e.printStackTrace();
            // Reset so a failed show does not block later attempts.
            mPopupWnd = null;
        }
    }

    /**
     * A non-static inner adapter, so its row clicks can call the outer dismiss and use the outer
     * fragment.
     */
    class ModeAdapter extends BaseAdapter {
        private List<ModeInfo> mList = new ArrayList<>();
        private LayoutInflater mInflater;
        private Context mContext;

        public ModeAdapter(Context context, List<ModeInfo> list) {
            super();
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setList(list);
        }

        @Override
        public int getCount() {
            // The count is 0 whenever CommonUtils.isListEmpty reports the list empty.
            return CommonUtils.isListEmpty(mList) ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return CommonUtils.isListEmpty(mList) ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; every row reports 0.
            return 0;
        }

        public List<ModeInfo> getList() {
            return mList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ModeInfo item = (ModeInfo) getItem(position);
            // Reuses a recycled row when one is given; bindView resets the icon, selection mark,
            // name, divider and click listener, so nothing from an earlier position remains.
            if (convertView == null) {
                convertView = mInflater.inflate(AppResources.layout.item_new_mode, parent, false);
            }

            bindView(convertView, item, position);
            return convertView;
        }

        private void bindView(View convertView, ModeInfo item, int pos) {
            ImageView iv_icon = convertView.findViewById(AppResources.id.iv_mode_icon);
            // Picks the icon by mode_type: 0 and 1 get the two away icons, 1001 the settings icon,
            // and any other value the custom icon.
            if (item.mode_type == 0) {
                iv_icon.setImageResource(AppResources.drawable.icon_home_scene_mode_away_on_new);
            } else if (item.mode_type == 1) {
                iv_icon.setImageResource(AppResources.drawable.icon_home_scene_mode_away_off_new);
            } else if (item.mode_type == 1001) {
                iv_icon.setImageResource(AppResources.drawable.icon_system_settings);
            } else {
                iv_icon.setImageResource(AppResources.drawable.icon_home_scene_mode_custom_on);
            }
            ImageView iv_select = convertView.findViewById(AppResources.id.iv_select);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not it is
            // selected.
            iv_select.setVisibility(item.isSelect ? View.VISIBLE : View.INVISIBLE);
            iv_select.setSelected(item.isSelect);
            TextView tv_modeName = convertView.findViewById(AppResources.id.tv_mode_name);
            tv_modeName.setText(item.mode_name);
            LinearLayout ll_line = convertView.findViewById(AppResources.id.ll_line);
            // The divider is hidden only on the last row of a list with three or more rows: with 4
            // rows, pos 3 loses it, while with 2 rows the last row (pos 1) keeps it.
            if (pos > 1 && pos == mList.size() - 1) {
                Logger.logDebugMessage("pos=" + pos);
                ll_line.setVisibility(View.GONE);
            } else {
                ll_line.setVisibility(View.VISIBLE);
            }
            View ll_mode = convertView.findViewById(AppResources.id.ll_mode);
            // pos and item are captured per binding, so a recycled row gets a fresh listener for
            // its new position.
            ll_mode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logDebugMessage("mode pop:" + pos);
                    int mode_type = item.mode_type;
                    // 1001 opens the scene mode settings instead of switching mode
                    if (mode_type != 1001) {
                        LoginManager.updateModeSchedule(mode_type, -1, null);

                        // Selects exactly the tapped row and clears the rest, then redraws the
                        // list.
                        for (int i = 0; i < mList.size(); i++) {
                            if (i == pos) {
                                mList.get(i).isSelect = true;
                            } else {
                                mList.get(i).isSelect = false;
                            }
                        }
                        notifyDataSetChanged();
                    } else {
                        SceneModeActivity.launch(fragment,mContext, 10001);
                    }
                    // Calls the outer ModePopupWnd.dismiss, which is reachable because the adapter
                    // is an inner class.
                    dismiss();
                }
            });
        }

        public void setList(List<ModeInfo> list) {
            // An empty list is ignored and the current one kept; otherwise the adapter adopts the
            // caller's list object instead of copying its items.
            if (CommonUtils.isListEmpty(list)) {
                return;
            }
            mList.clear();
            mList = list;
        }
    }
}
