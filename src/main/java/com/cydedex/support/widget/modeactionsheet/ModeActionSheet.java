/*
 * Shows a picker sheet over the current activity for choosing either a scene mode or a display
 * mode, as a fragment. Builder creates the fragment with a cancel-on-outside-touch argument and
 * copies the sheet type, selected index, listener and anchor location onto it, then show() adds it
 * in a back-stack transaction. When the view is created, a full-screen layer is built from a
 * dimmed background and the inflated panel and attached to the window's action_bar_root view, then
 * faded in. The sheet type decides which container is visible. Item clicks report the type and
 * index to the listener, and background clicks dismiss the sheet when allowed. onDestroyView fades
 * the layer out, removes it after the fade and notifies the listener.
 */
package com.cydedex.support.widget.modeactionsheet;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.support.helper.Profile;

import java.util.ArrayList;

public class ModeActionSheet extends Fragment implements View.OnClickListener {

    /**
     * Values accepted by setSheetType; createView compares sheetType against these, so any other
     * value leaves both containers at their layout-defined visibility.
     */
    public static final int ACTION_SHEET_TYPE_SCENE_MODE 		= 0;		// 场景模式菜单
    public static final int ACTION_SHEET_TYPE_DISPLAY_MODE	    = 1;		// 显示模式菜单

    /**
     * Bundle key written by Builder.prepareArguments and read back by getCancelableOnTouchOutside.
     */
    private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE 	= "cancelable_ontouchoutside";
    /**
     * Fade length in milliseconds, also used as the delay before the root view is removed in
     * onDestroyView.
     */
    private static final int ALPHA_DURATION = 300;
    /**
     * Id given to the background view so onClick can tell a background tap apart from item ids.
     */
    private static final int BG_VIEW_ID 	= 10;

    /**
     * Starts true so the first show() goes through; show and dismiss flip it, which turns repeated
     * calls of either into no-ops.
     */
    private boolean mDismissed = true;
    /**
     * Passed as the isCancel argument of the listener's onDismiss in onDestroyView.
     */
    private boolean isCancel   = true;

    private int sheetType = 0;					// 0: 场景模式， 1: 显示模式
    /**
     * Position in the active type's item list to mark selected, e.g. 2 with the scene type selects
     * the sleep item.
     */
    private int curSelectItem = 0;

    private ModeActionSheetListener mListener;

    private View mBg;
    private View mPanel;

    private View mRootView;
    private ViewGroup mActionBarRoot;

    /**
     * Only element 1 is read, as the top margin of both containers; null leaves the layout's own
     * margins.
     */
    private int[] locations;

    private LinearLayout sceneModeContainer;
    private View itemSceneAway;
    private View itemSceneHome;
    private View itemSceneSleep;
    private View itemSceneCustom;
    /**
     * Tip views that the introduction methods show on the first opening and hide afterwards.
     */
    View tvSceneAway;
    View tvSceneHome;
    View tvSceneSleep;
    View tvSceneCustom;
    /**
     * Filled as away, home, sleep, custom, so a view's position equals the index compared with
     * curSelectItem and the index onClick reports (0 to 3).
     */
    private ArrayList<View> sceneList;

    private LinearLayout displayModeContainer;
    private View itemDisplayRoom;
    private View itemDisplayDevice;
    private View itemDisplayControl;
    private View tvDisplayRoom;
    private View tvDisplayDevice;
    private View tvDisplayControl;
    /**
     * Filled as room, device, control, matching indexes 0 to 2 in the selection loop and in
     * onClick.
     */
    private ArrayList<View> displayList;

    /**
     * Adds the fragment under the given tag and records a back-stack entry, so the Back key pops
     * the sheet; the commit runs asynchronously.
     */
    public void show(FragmentManager manager, String tag) {
        if (mDismissed) {
            mDismissed = false;
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.addToBackStack(tag);
            ft.commit();
        }
    }

    /**
     * Pops the back-stack entry that show() recorded, then also removes the fragment in its own
     * transaction.
     */
    public void dismiss() {
        if (!mDismissed) {
            mDismissed = true;
            getFragmentManager().popBackStack();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the soft keyboard before the sheet appears, but only when the input method is
        // active and some view has focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        if (imm.isActive()){
            View view = getActivity().getCurrentFocus();
            if (view != null){
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        // Must run before the animations below, because createView is what assigns mBg and mPanel.
        mRootView = createView();
        // The layer is added to this decor view child rather than returned, so the activity window
        // must contain a view with this id.
        mActionBarRoot = getActivity().getWindow().getDecorView().findViewById(R.id.action_bar_root);

        mActionBarRoot.addView(mRootView);

        // alpha
        mBg.startAnimation(createAlphaInAnimation());
        mPanel.startAnimation(createAlphaInAnimation());

        // The value returned to the fragment manager is not mRootView, which is why onDestroyView
        // removes mRootView by hand.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private Animation createAlphaInAnimation() {
        AlphaAnimation an = new AlphaAnimation(0f, 1f);
        an.setDuration(ALPHA_DURATION);
        return an;
    }

    /**
     * setFillAfter keeps the views transparent after the fade until the delayed removal takes them
     * out.
     */
    private Animation createAlphaOutAnimation() {
        AlphaAnimation an = new AlphaAnimation(1f, 0f);
        an.setDuration(ALPHA_DURATION);
        an.setFillAfter(true);
        return an;
    }

    private View createView() {
        // The background is added before the panel, so the panel is drawn on top of the dim layer.
        FrameLayout parent = new FrameLayout(getActivity());
        parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mBg = new View(getActivity());
        mBg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mBg.setBackgroundColor(getResources().getColor(R.color.alpha_70_black));
        mBg.setId(BG_VIEW_ID);
        mBg.setOnClickListener(this);

        mPanel = LayoutInflater.from(getActivity()).inflate(R.layout.mode_action_sheet,null);

        parent.addView(mBg);
        parent.addView(mPanel);

        // Both selectors are set up whatever the type, since both containers live in the same
        // inflated layout and only their visibility differs.
        initSceneSelector();
        initDisplayModeSelector();

        // INVISIBLE rather than GONE keeps the hidden container's space in the layout.
        if(sheetType == ACTION_SHEET_TYPE_SCENE_MODE)
        {
            sceneModeContainer.setVisibility(View.VISIBLE);
            displayModeContainer.setVisibility(View.INVISIBLE);
            showSceneModeIntroductionTip();
        }
        else if(sheetType == ACTION_SHEET_TYPE_DISPLAY_MODE)
        {
            sceneModeContainer.setVisibility(View.INVISIBLE);
            displayModeContainer.setVisibility(View.VISIBLE);
            shoDisplayModeIntroductionTip();
        }

        return parent;
    }

    /**
     * Profile defaults to true for an unseen key, so the first opening shows the tips and stores
     * false; later openings of this type hide them.
     */
    private void shoDisplayModeIntroductionTip()
    {
        boolean bFirst = Profile.readBool("key_first_time_to_change_display_mode", true);
        if( bFirst ) {
            tvDisplayRoom.setVisibility(View.VISIBLE);
            tvDisplayDevice.setVisibility(View.VISIBLE);
            tvDisplayControl.setVisibility(View.VISIBLE);

            Profile.writeBool("key_first_time_to_change_display_mode", false);
        } else {
            tvDisplayRoom.setVisibility(View.GONE);
            tvDisplayDevice.setVisibility(View.GONE);
            tvDisplayControl.setVisibility(View.GONE);
        }
    }
    private void showSceneModeIntroductionTip()
    {
        boolean bFirst = Profile.readBool("key_first_time_to_change_scene_mode", true);
        if( bFirst ) {
            tvSceneAway.setVisibility(View.VISIBLE);
            tvSceneHome.setVisibility(View.VISIBLE);
            tvSceneSleep.setVisibility(View.VISIBLE);
            tvSceneCustom.setVisibility(View.VISIBLE);

            Profile.writeBool("key_first_time_to_change_scene_mode", false);
        } else {
            tvSceneAway.setVisibility(View.GONE);
            tvSceneHome.setVisibility(View.GONE);
            tvSceneSleep.setVisibility(View.GONE);
            tvSceneCustom.setVisibility(View.GONE);
        }
    }

    private void initSceneSelector() {
        sceneModeContainer = mPanel.findViewById(R.id.scene_mode_container);
        // With locations[1] = 300 and a visible frame top of 50 on KitKat or older, topMargin
        // becomes 250; newer versions use 300 unchanged. The cast needs the container's layout
        // parent to be a RelativeLayout.
        if (locations != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sceneModeContainer.getLayoutParams();
            lp.topMargin = locations[1];
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                Rect outRect = new Rect();
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                lp.topMargin -= outRect.top;
            }
            sceneModeContainer.setLayoutParams(lp);
        }
        itemSceneAway = sceneModeContainer.findViewById(R.id.scene_mode_away);
        itemSceneHome = sceneModeContainer.findViewById(R.id.scene_mode_home);
        itemSceneSleep = sceneModeContainer.findViewById(R.id.scene_mode_sleep);
        itemSceneCustom = sceneModeContainer.findViewById(R.id.scene_mode_custom);
        tvSceneAway = sceneModeContainer.findViewById(R.id.tv_scene_mode_away);
        tvSceneHome = sceneModeContainer.findViewById(R.id.tv_scene_mode_home);
        tvSceneSleep = sceneModeContainer.findViewById(R.id.tv_scene_mode_sleep);
        tvSceneCustom = sceneModeContainer.findViewById(R.id.tv_scene_mode_custom);
        sceneList = new ArrayList<View>();
        sceneList.add(itemSceneAway);
        sceneList.add(itemSceneHome);
        sceneList.add(itemSceneSleep);
        sceneList.add(itemSceneCustom);
        // Every item gets the click listener, but selected state is applied only when this list
        // belongs to the active sheet type.
        for (int i = 0; i < sceneList.size(); i++) {
            sceneList.get(i).setOnClickListener(this);
            if (sheetType == ACTION_SHEET_TYPE_SCENE_MODE) {
                sceneList.get(i).setSelected(i == curSelectItem);
            }
        }

        // Visibility of the custom item comes from a boolean resource; its selected state set
        // above is kept either way.
        itemSceneCustom.setVisibility(getResources().getBoolean(R.bool.show_custom_mode) ? View.VISIBLE : View.GONE);
    }

    private void initDisplayModeSelector() {
        displayModeContainer = mPanel.findViewById(R.id.display_mode_container);
        if (locations != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) displayModeContainer.getLayoutParams();
            lp.topMargin = locations[1];
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                Rect outRect = new Rect();
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                lp.topMargin -= outRect.top;
            }
            displayModeContainer.setLayoutParams(lp);
        }
        itemDisplayRoom = displayModeContainer.findViewById(R.id.item_display_room);
        itemDisplayDevice = displayModeContainer.findViewById(R.id.item_display_device);
        itemDisplayControl = displayModeContainer.findViewById(R.id.item_display_control);
        tvDisplayRoom = displayModeContainer.findViewById(R.id.tv_item_display_room);
        tvDisplayDevice = displayModeContainer.findViewById(R.id.tv_item_display_device);
        tvDisplayControl = displayModeContainer.findViewById(R.id.tv_item_display_control);
        displayList = new ArrayList<View>();
        displayList.add(itemDisplayRoom);
        displayList.add(itemDisplayDevice);
        displayList.add(itemDisplayControl);
        for (int i = 0; i < displayList.size(); i++) {
            displayList.get(i).setOnClickListener(this);
            if (sheetType == ACTION_SHEET_TYPE_DISPLAY_MODE) {
                displayList.get(i).setSelected(i == curSelectItem);
            }
        }
    }

    /**
     * The fade starts first and removal is delayed by ALPHA_DURATION so it can finish; the
     * listener is notified at once, before the removal.
     */
    @Override
    public void onDestroyView() {
        mPanel.startAnimation(createAlphaOutAnimation());
        mBg.startAnimation(createAlphaOutAnimation());

        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mActionBarRoot.removeView(mRootView);
            }
        }, ALPHA_DURATION);

        if (mListener != null) {
            mListener.onDismiss(this, isCancel);
        }
        super.onDestroyView();
    }

    /**
     * Needs an arguments bundle; Builder.show supplies one through prepareArguments.
     */
    private boolean getCancelableOnTouchOutside() {
        return getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE);
    }

    public void setActionSheetListener(ModeActionSheetListener listener) {
        mListener = listener;
    }

    public void setSheetType(int sheetType) {
        this.sheetType = sheetType;
    }
    /**
     * Like setSheetType and setLocations, this must be called before the view is created, because
     * createView reads these fields.
     */
    public void setCurSelectItem(int curSelectItem) {this.curSelectItem = curSelectItem;}
    public void setLocations(int[] locations){ this.locations = locations; }

    @Override
    public void onClick(View v) {
        // Item cases call mListener without a null check, so a listener is required before any
        // item can be clicked; the indexes follow the list order used in the init methods.
        switch (v.getId()) {
            case BG_VIEW_ID:
                if (getCancelableOnTouchOutside())
                    dismiss();
                break;

            case R.id.scene_mode_away:
                mListener.onItemClick(this, sheetType, 0);
                break;

            case R.id.scene_mode_home:
                mListener.onItemClick(this, sheetType, 1);
                break;

            case R.id.scene_mode_sleep:
                mListener.onItemClick(this, sheetType, 2);
                break;

            case R.id.scene_mode_custom:
                mListener.onItemClick(this, sheetType, 3);
                break;

            case R.id.item_display_room:
                mListener.onItemClick(this, sheetType, 0);
                break;

            case R.id.item_display_device:
                mListener.onItemClick(this, sheetType, 1);
                break;

            case R.id.item_display_control:
                mListener.onItemClick(this, sheetType, 2);
                break;
        }
    }

    /**
     * Entry point for callers; the Builder collects settings and show() builds and displays the
     * sheet.
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    /**
     * Builder类封装了参数设置与fragment的初始化工作
     */
    public static class Builder {

        private Context mContext;
        private FragmentManager mFragmentManager;

        private boolean mCancelableOnTouchOutside;	//canceled when touched outside

        private ModeActionSheetListener mListener;

        /**
         * Default tag for the fragment transaction and back-stack entry unless setTag replaces it.
         */
        private String mTag = "actionSheet";

        private int sheetType;

        private int curSelectItem = 0;

        /**
         * Passed by reference to the fragment; only element 1 is used, as the top margin.
         */
        private int[] locations;

        public Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setListener(ModeActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setSheetType(int sheetType)
        {
            this.sheetType = sheetType;
            return this;
        }

        public Builder setCurrentSelectItem(int curSelectItem)
        {
            this.curSelectItem = curSelectItem;
            return this;
        }

        public Builder setLocations(int[] locations)
        {
            this.locations = locations;
            return this;
        }

        /**
         * Only the cancel flag travels in the arguments bundle; the other settings are copied onto
         * the instance in show().
         */
        public Bundle prepareArguments() {
            Bundle bundle = new Bundle();
            bundle.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
            return bundle;
        }

        /**
         * The fragment is created with the prepared arguments, and every setter runs before the
         * transaction is committed, so createView sees the configured type, selection and
         * location.
         */
        public ModeActionSheet show() {
            ModeActionSheet actionSheet = (ModeActionSheet) ModeActionSheet.instantiate(mContext,
                    ModeActionSheet.class.getName(), prepareArguments());
            actionSheet.setActionSheetListener(mListener);
            actionSheet.setSheetType(sheetType);
            actionSheet.setCurSelectItem(curSelectItem);
            actionSheet.setLocations(locations);

            actionSheet.show(mFragmentManager, mTag);
            return actionSheet;
        }
    }

    /**
     * onItemClick receives the sheet type with the tapped index; onDismiss is called from
     * onDestroyView.
     */
    public interface ModeActionSheetListener
    {
        public void onItemClick(ModeActionSheet actionSheet, int sheetType, int itemIndex);
        public void onDismiss(ModeActionSheet actionSheet, boolean isCancel);
    }
}
