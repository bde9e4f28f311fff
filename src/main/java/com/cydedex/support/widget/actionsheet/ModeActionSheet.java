/*
 * A fragment with no view of its own that builds a full-screen overlay, a dimmed background plus
 * an inflated panel, and attaches it to the activity's action_bar_root view. The panel holds a
 * scene-mode list, a display-mode list and four guide overlays, and the sheet type decides which
 * of them becomes visible. Builder gathers the listener, sheet type, selected index and anchor
 * location, then calls show(), which adds the fragment to the back stack. While Profile reads the
 * scene-mode guide key as true (its default), a scene-mode sheet runs a four-step guide instead,
 * and each tap moves it forward through showGuideView. Item taps reach
 * ModeActionSheetListener.onItemClick. onDestroyView fades the overlay out, removes it once the
 * fade ends and then calls onDismiss.
 */
package com.cydedex.support.widget.actionsheet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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
import com.cydedex.library.event.EventMsg;
import com.cydedex.library.event.EventMsgUtils;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.UIHelper;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.scene.SceneModeSetFragment;

import java.util.ArrayList;

/**
 * Acts as its own click listener for the background, every scene item and every display item, so
 * onClick tells them apart by view id.
 */
public class ModeActionSheet extends Fragment implements View.OnClickListener{
    private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
    /**
     * Id given to the background view so onClick can tell a tap outside the panel from an item
     * tap.
     */
    private static final int BG_VIEW_ID = 10;
    /**
     * Fade length in milliseconds, used by both animations and as the delay before the overlay is
     * removed from the decor view.
     */
    private static final int ALPHA_DURATION = 300;

    /**
     * Profile keys read with a default of true, so a key that was never written counts as "first
     * time".
     */
    private static final String KEY_FIRST_TIME_TO_SHOW_GUIDE_SCENE_MODE = "key_first_time_to_show_guide_scene_mode";
    private static final String KEY_FIRST_TIME_TO_USE_CUSTOM_MODE = "key_first_time_to_use_custom_mode";

    /**
     * Values for sheetType. 0 and 1 pick a selector; 2 to 5 are guide steps that showGuideView
     * walks through in order.
     */
    public static final int ACTION_SHEET_TYPE_SCENE_MODE = 0;
    public static final int ACTION_SHEET_TYPE_DISPLAY_MODE = 1;

    // Guide Scene Mode
    public static final int ACTION_SHEET_TYPE_GUIDE_FIRST = 2;
    public static final int ACTION_SHEET_TYPE_GUIDE_SECOND = 3;
    public static final int ACTION_SHEET_TYPE_GUIDE_THIRD = 4;
    public static final int ACTION_SHEET_TYPE_GUIDE_FOUR = 5;


    /**
     * Starts true so the first show() goes ahead; show() and dismiss() flip it, so repeated calls
     * of either one have no effect.
     */
    private boolean mDismissed = true;
    private boolean isCancel = true;
    /**
     * mRootView is the overlay frame, mBg the dimmed full-screen layer and mPanel the inflated
     * layout that holds every container.
     */
    private View mBg, mRootView, mPanel;

    private ModeActionSheetListener mListener;
    /**
     * The decor view's action_bar_root, which the overlay is added to directly and removed from
     * again in onDestroyView.
     */
    private ViewGroup mActionBarRoot;

    private View mGuideItemFirst, mGuideItemSecond, mGuideItemThird, mGuideItemFour;
    /**
     * Chosen through the setter before the view is built, then changed during the guide as the
     * step moves forward.
     */
    private int sheetType = ACTION_SHEET_TYPE_SCENE_MODE;
    /**
     * Index into sceneList or displayList, whichever one matches sheetType. Other sheet types
     * leave every item unselected.
     */
    private int curSelectItem = 0;
    /**
     * Anchor position. Only index 1, used as a y coordinate, is read, and it becomes the top
     * margin of both containers.
     */
    private int[] locations;

    private LinearLayout sceneModeContainer;         // 场景模式
    private View guideAwayShade;                    // 离家引导遮罩
    private LinearLayout itemSceneAway;             // 离家
    private LinearLayout itemSceneHome;             // 在家
    private LinearLayout itemSceneSleep;            // 休眠
    private LinearLayout itemSceneCustom;           // 自定义
    private View itemSceneSetting;                  // 场景模式设置

    private LinearLayout displayModeContainer;        // 显示模式
    private ArrayList<View> displayList;              // 展示模式列表
    private View itemDisplayRoom;                   // 房间
    private View itemDisplayDevice;                 // 设备
    private View itemDisplayControl;                // 控制

    private ArrayList<View> sceneList;                // 场景模式列表

    /**
     * The fragment is added with no container id, so it has no place in the layout. Putting it on
     * the back stack lets the Back key pop it, and that pop triggers onDestroyView.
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
     * Sets the flag before the pop and remove, so a second call made while teardown is running
     * does nothing.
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

        // 收起键盘
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard for the focused view, so it does not stay on top of the overlay.
        if (imm.isActive()) {
            View focusView = getActivity().getCurrentFocus();
            if(focusView != null){
                imm.hideSoftInputFromWindow(focusView.getWindowToken(),0);
            }
        }
        mRootView = createView();
        // Assumes the decor view contains an action_bar_root ViewGroup. The overlay goes into it
        // rather than into a fragment container.
        mActionBarRoot = getActivity().getWindow().getDecorView().findViewById(R.id.action_bar_root);
        mActionBarRoot.addView(mRootView);
        mBg.startAnimation(createAlphaInAnimation());
        mPanel.startAnimation(createAlphaInAnimation());
        // Returns the superclass result rather than mRootView, so the overlay lives only in the
        // decor tree and has to be removed by hand.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private View createView() {
        FrameLayout parent = new FrameLayout(getActivity());
        parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mBg = new View(getActivity());
        mBg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mBg.setBackgroundColor(getResources().getColor(R.color.alpha_70_black));
        mBg.setId(BG_VIEW_ID);
        mBg.setOnClickListener(this);

        mPanel = LayoutInflater.from(getActivity()).inflate(R.layout.mode_action_sheet, null);

        // The background is added first so the panel draws above it and takes taps inside its own
        // bounds.
        parent.addView(mBg);
        parent.addView(mPanel);

        // 场景模式
        initSceneSelector();

        // 显示模式
        initDisplayModeSelector();

        // 指引View
        initGuideView();

        // The guide replaces the sheet only when scene mode was requested. A display-mode sheet is
        // never turned into a guide, even on first use.
        if (sheetType == ACTION_SHEET_TYPE_SCENE_MODE && Profile.readBool(KEY_FIRST_TIME_TO_SHOW_GUIDE_SCENE_MODE, true)) {
            sheetType = ACTION_SHEET_TYPE_GUIDE_FIRST;
            showView(sheetType);
        } else {
            showView(sheetType);
        }

        return parent;
    }

    /**
     * Each case only changes the views it names. Guide steps build on what the step before them
     * left visible, so they must run in order from GUIDE_FIRST.
     */
    private void showView(int sheetType) {
        switch (sheetType) {
            case ACTION_SHEET_TYPE_SCENE_MODE:
                sceneModeContainer.setVisibility(View.VISIBLE);
                break;
            case ACTION_SHEET_TYPE_DISPLAY_MODE:
                displayModeContainer.setVisibility(View.VISIBLE);
                break;
            case ACTION_SHEET_TYPE_GUIDE_FIRST:
                mGuideItemFirst.setVisibility(View.VISIBLE);
                break;
            case ACTION_SHEET_TYPE_GUIDE_SECOND:
                // Posts an EventMsg with code 9 through EventMsgUtils when the second guide step
                // starts.
                EventMsgUtils.postEventMsg(new EventMsg(9));

                // 场景模式
                sceneModeContainer.setVisibility(View.VISIBLE);
                // Step two shades the away item and hides the others, so only that item stands
                // out.
                guideAwayShade.setBackgroundResource(R.drawable.scene_mode_shade_shape_away);
                itemSceneAway.setVisibility(View.VISIBLE);
                itemSceneHome.setVisibility(View.GONE);
                itemSceneSleep.setVisibility(View.GONE);
                // The custom item is touched only when it is enabled, because initSceneSelector
                // has already set it to GONE otherwise.
                if (getResources().getBoolean(R.bool.show_custom_mode))
                    itemSceneCustom.setVisibility(View.GONE);
                itemSceneSetting.setVisibility(View.GONE);

                mGuideItemFirst.setVisibility(View.GONE);
                mGuideItemSecond.setVisibility(View.VISIBLE);
                break;
            case ACTION_SHEET_TYPE_GUIDE_THIRD:
                // 场景模式
                guideAwayShade.setBackgroundResource(R.drawable.transparent);
                // Step three moves the shade off the away item and onto the whole container, and
                // brings back every item.
                sceneModeContainer.setBackgroundResource(R.drawable.scene_mode_shade_shape);
                itemSceneAway.setVisibility(View.VISIBLE);
                itemSceneHome.setVisibility(View.VISIBLE);
                itemSceneSleep.setVisibility(View.VISIBLE);
                if (getResources().getBoolean(R.bool.show_custom_mode))
                    itemSceneCustom.setVisibility(View.VISIBLE);
                itemSceneSetting.setVisibility(View.VISIBLE);

                mGuideItemSecond.setVisibility(View.GONE);
                mGuideItemThird.setVisibility(View.VISIBLE);
                break;
            case ACTION_SHEET_TYPE_GUIDE_FOUR:
                sceneModeContainer.setBackgroundResource(R.drawable.transparent);
                // Step four dims each scene item to 35% opacity and shades only the settings item,
                // so the settings entry is the target.
                itemSceneAway.setAlpha(0.35f);
                itemSceneHome.setAlpha(0.35f);
                itemSceneSleep.setAlpha(0.35f);
                if (getResources().getBoolean(R.bool.show_custom_mode))
                    itemSceneCustom.setAlpha(0.35f);
                itemSceneSetting.setBackgroundResource(R.drawable.scene_mode_shade_shape_setting);

                mGuideItemThird.setVisibility(View.GONE);
                mGuideItemFour.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Finds the scene views, places the container under the anchor when one is set, wires clicks
     * and shows the selection.
     */
    private void initSceneSelector() {
        sceneModeContainer = mPanel.findViewById(R.id.scene_mode_container);
        if (locations != null) {
            // The cast assumes the layout gives the container a RelativeLayout parent.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sceneModeContainer.getLayoutParams();
            // The container sits 6dp above the anchor. For example, with locations[1] = 300 and
            // 6dp = 12px at density 2, the top margin is 288.
            lp.topMargin = locations[1] - ScreenUtil.dp2px(getContext(), 6);
            // On KitKat and earlier, the top of the visible frame is also taken off. With
            // outRect.top = 50, the 288 above becomes 238.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                Rect outRect = new Rect();
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                lp.topMargin = lp.topMargin - outRect.top;
            }
            sceneModeContainer.setLayoutParams(lp);
        }

        // 离家遮罩
        guideAwayShade = sceneModeContainer.findViewById(R.id.scene_mode_away_shade);
        // 离家
        itemSceneAway = sceneModeContainer.findViewById(R.id.scene_mode_away);
        // 在家
        itemSceneHome = sceneModeContainer.findViewById(R.id.scene_mode_home);
        // 休眠
        itemSceneSleep = sceneModeContainer.findViewById(R.id.scene_mode_sleep);
        // 自定义
        itemSceneCustom = sceneModeContainer.findViewById(R.id.scene_mode_custom);
        // item 设置
        itemSceneSetting = sceneModeContainer.findViewById(R.id.scene_mode_setting);

        // The list order fixes the index that curSelectItem is compared against: away 0, home 1,
        // sleep 2, custom 3, setting 4.
        sceneList = new ArrayList<>();
        sceneList.add(itemSceneAway);
        sceneList.add(itemSceneHome);
        sceneList.add(itemSceneSleep);
        sceneList.add(itemSceneCustom);
        sceneList.add(itemSceneSetting);
        for (int i = 0; i < sceneList.size(); i++) {
            sceneList.get(i).setOnClickListener(this);
            if (sheetType == ACTION_SHEET_TYPE_SCENE_MODE) {
                sceneList.get(i).setSelected(i == curSelectItem);
            }
        }
        // Resource flags decide whether the custom and settings items appear. This runs after the
        // loop, so hidden items still have their listeners.
        itemSceneCustom.setVisibility(getResources().getBoolean(R.bool.show_custom_mode) ? View.VISIBLE : View.GONE);
        itemSceneSetting.setVisibility(getResources().getBoolean(R.bool.show_scene_setting) ? View.VISIBLE : View.GONE);
    }

    /**
     * Works like initSceneSelector, except the top margin is exactly locations[1], with no 6dp
     * offset.
     */
    private void initDisplayModeSelector() {
        displayModeContainer = mPanel.findViewById(R.id.display_mode_container);
        if (locations != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) displayModeContainer.getLayoutParams();
            lp.topMargin = locations[1];
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                Rect outRect = new Rect();
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                lp.topMargin = lp.topMargin - outRect.top;
            }
            displayModeContainer.setLayoutParams(lp);
        }
        itemDisplayRoom = displayModeContainer.findViewById(R.id.item_display_room);
        itemDisplayDevice = displayModeContainer.findViewById(R.id.item_display_device);
        itemDisplayControl = displayModeContainer.findViewById(R.id.item_display_control);
        displayList = new ArrayList<>();
        displayList.add(itemDisplayRoom);
        displayList.add(itemDisplayDevice);
        displayList.add(itemDisplayControl);

        // Items are numbered room 0, device 1, control 2. Only a display-mode sheet marks one of
        // them as selected.
        for (int i = 0; i < displayList.size(); i++) {
            displayList.get(i).setOnClickListener(this);
            if (sheetType == ACTION_SHEET_TYPE_DISPLAY_MODE) {
                displayList.get(i).setSelected(i == curSelectItem);
            }
        }
    }

    private void initGuideView() {
        mGuideItemFirst = mPanel.findViewById(R.id.container_guide_first);
        mGuideItemSecond = mPanel.findViewById(R.id.container_guide_second);
        mGuideItemThird = mPanel.findViewById(R.id.container_guide_third);
        mGuideItemFour = mPanel.findViewById(R.id.container_guide_four);
    }

    @Override
    public void onDestroyView() {
        // fillAfter on the fade-out keeps both views transparent until they are removed, so they
        // do not flash back.
        mPanel.startAnimation(createAlphaOutAnimation());
        mBg.startAnimation(createAlphaOutAnimation());
        // Removal waits one ALPHA_DURATION so the fade finishes first. The overlay is removed by
        // hand because it does not belong to the fragment's own view.
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mActionBarRoot.removeView(mRootView);
            }
        }, ALPHA_DURATION);
        // The listener is told before super.onDestroyView, whichever path caused the teardown:
        // dismiss(), the Back key or the activity closing.
        if (mListener != null) {
            mListener.onDismiss(this, isCancel);
        }
        super.onDestroyView();
    }

    /**
     * Needs the Bundle built by Builder.prepareArguments, because it reads getArguments() with no
     * null check.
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

    public void setCurSelectItem(int curSelectItem) {
        this.curSelectItem = curSelectItem;
    }

    public void setLocations(int[] locations) {
        this.locations = locations;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case BG_VIEW_ID:        // 背景
                // A background tap goes through showGuideView, which moves the guide forward or,
                // outside the guide, may close the sheet.
                showGuideView();
                break;
            case R.id.scene_mode_away:      // 离家
                // While the guide key is still true, any scene item just moves the guide forward.
                // After that, away, home and sleep report positions 0, 1 and 2.
                if (Profile.readBool(KEY_FIRST_TIME_TO_SHOW_GUIDE_SCENE_MODE, true)) {
                    showGuideView();      // 引导中，切换到下一引导页
                } else if (mListener != null) {
                    mListener.onItemClick(this, sheetType, 0);
                }
                break;
            case R.id.scene_mode_home:
                if (Profile.readBool(KEY_FIRST_TIME_TO_SHOW_GUIDE_SCENE_MODE, true)) {
                    showGuideView();      // 引导中，切换到下一引导页
                } else if (mListener != null) {
                    mListener.onItemClick(this, sheetType, 1);
                }
                break;
            case R.id.scene_mode_sleep:
                if (Profile.readBool(KEY_FIRST_TIME_TO_SHOW_GUIDE_SCENE_MODE, true)) {
                    showGuideView();      // 引导中，切换到下一引导页
                } else if (mListener != null) {
                    mListener.onItemClick(this, sheetType, 2);
                }
                break;
            case R.id.scene_mode_custom:
                if (Profile.readBool(KEY_FIRST_TIME_TO_SHOW_GUIDE_SCENE_MODE, true)) {
                    showGuideView();      // 引导中，切换到下一引导页
                    // Returns early so the first-use dialog in handleCustomModeEvent cannot open
                    // during the guide.
                    return;
                }
                handleCustomModeEvent();
                break;
            case R.id.scene_mode_setting:
                if (Profile.readBool(KEY_FIRST_TIME_TO_SHOW_GUIDE_SCENE_MODE, true)) {
                    showGuideView();      // 引导中，切换到下一引导页
                } else {
                    // Outside the guide, the settings item opens the scene settings screen rather
                    // than calling the listener.
                    gotoSceneModeSetting();
                }
                break;
            case R.id.item_display_room:
                // Display items skip the guide check and report positions 0 to 2 straight away.
                if (mListener != null) mListener.onItemClick(this, sheetType, 0);
                break;
            case R.id.item_display_device:
                if (mListener != null) mListener.onItemClick(this, sheetType, 1);
                break;
            case R.id.item_display_control:
                if (mListener != null) mListener.onItemClick(this, sheetType, 2);
                break;
        }
    }

    /**
     * Steps FIRST, SECOND and THIRD each move on by one. From FOUR, the scene settings screen
     * opens and the sheet closes. A non-guide sheet closes only when cancel-on-touch-outside was
     * set.
     */
    private void showGuideView() {
        if (sheetType == ACTION_SHEET_TYPE_GUIDE_FIRST) {
            sheetType = ACTION_SHEET_TYPE_GUIDE_SECOND;
            showView(sheetType);
        } else if (sheetType == ACTION_SHEET_TYPE_GUIDE_SECOND) {
            sheetType = ACTION_SHEET_TYPE_GUIDE_THIRD;
            showView(sheetType);
        } else if (sheetType == ACTION_SHEET_TYPE_GUIDE_THIRD) {
            sheetType = ACTION_SHEET_TYPE_GUIDE_FOUR;
            showView(sheetType);
        } else if (sheetType == ACTION_SHEET_TYPE_GUIDE_FOUR) {
            // 进入设置场景模式界面
            gotoSceneModeSetting();
        } else if (getCancelableOnTouchOutside()) {
            dismiss();
        }
    }

    private Animation createAlphaInAnimation() {
        AlphaAnimation an = new AlphaAnimation(0, 1);
        an.setDuration(ALPHA_DURATION);
        return an;
    }

    /**
     * On the first custom-mode tap a dialog opens in place of the listener call. Once
     * gotoSceneModeSetting has written the key as false, taps report position 3 to the listener.
     */
    private void handleCustomModeEvent() {
        if (Profile.readBool(KEY_FIRST_TIME_TO_USE_CUSTOM_MODE, true)) {                // 第一次点击，弹出提示框，提示点击设置按钮
            DlgHelper.show(getActivity(), R.string.tip_custom_mode_dlg_content, R.string.cancel, R.string.configure_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button opens the settings screen. The negative button only
                    // shows a toast, and the key stays true, so the dialog opens again next time.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        gotoSceneModeSetting();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        UIHelper.showToast(getActivity(), "Cancel Configure");
                    }
                }
            });
        } else if (mListener != null) {            // 正常执行逻辑
            mListener.onItemClick(this, sheetType, 3);
        }
    }

    private Animation createAlphaOutAnimation() {
        AlphaAnimation an = new AlphaAnimation(1, 0);
        an.setDuration(ALPHA_DURATION);
        an.setFillAfter(true);
        return an;
    }

    /**
     * Opens StandardActivity with the SceneModeSetFragment class as the "extra_fragment" extra,
     * and marks custom mode as used.
     */
    private void gotoSceneModeSetting() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, StandardActivity.class);
            intent.putExtra("extra_fragment", SceneModeSetFragment.class);
            getActivity().startActivity(intent);
            Profile.writeBool(KEY_FIRST_TIME_TO_USE_CUSTOM_MODE, false);
        } else {
            UIHelper.showToast(getActivity(), R.string.errcode_100100107);
        }
        // Runs on both branches, so the sheet always closes after a settings request.
        dismiss();
    }

    /**
     * Entry point for callers. The Builder it returns both creates and shows the sheet.
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    /**
     * Callback for sheet results. onItemClick gets the current sheetType together with the
     * position described in onClick.
     */
    public interface ModeActionSheetListener {
        void onDismiss(ModeActionSheet actionSheet, boolean isCancel);

        void onItemClick(ModeActionSheet actionSheet, int sheetType, int position);
    }

    /**
     * Defaults: tag "actionSheet", sheet type 0 (scene mode), selection 0, no anchor, and no
     * cancel on outside touch.
     */
    public static class Builder {
        private Context mContext;
        private FragmentManager mFragmentManager;
        private String mTag = "actionSheet";
        private ModeActionSheetListener mListener;
        private boolean mCancelableOnTouchOutside;
        private int sheetType;
        private int curSelectItem = 0;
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

        public Builder setSheetType(int sheetType) {
            this.sheetType = sheetType;
            return this;
        }

        public Builder setCurrentSelectItem(int curSelectItem) {
            this.curSelectItem = curSelectItem;
            return this;
        }

        public Builder setLocations(int[] locations) {
            this.locations = locations;
            return this;
        }

        /**
         * Only the cancel-on-outside flag goes into the arguments. The other settings are passed
         * through setters in show().
         */
        public Bundle prepareArguments() {
            Bundle bundle = new Bundle();
            bundle.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
            return bundle;
        }

        public ModeActionSheet show() {
            // Fragment.instantiate attaches the arguments. The setters run before show() commits,
            // so the fields are in place before onCreateView reads them.
            ModeActionSheet actionSheet = (ModeActionSheet) Fragment.instantiate(mContext, ModeActionSheet.class.getName(), prepareArguments());
            actionSheet.setActionSheetListener(mListener);
            actionSheet.setSheetType(sheetType);
            actionSheet.setCurSelectItem(curSelectItem);
            actionSheet.setLocations(locations);
            actionSheet.show(mFragmentManager, mTag);
            return actionSheet;
        }
    }


}
