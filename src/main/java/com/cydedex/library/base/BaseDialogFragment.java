/*
 * Abstract base for dialog fragments: subclasses supply a layout id and may override the hooks.
 * The view is inflated from setLayoutId and a view with id common_toolbar is looked up. After
 * creation, the hooks run in order: initData, initView, optional immersive bar setup, then
 * setListener. On start, the dialog window becomes transparent, cancels on an outside touch and is
 * stretched to the full screen width or height. Small helpers read typed values from the
 * fragment's arguments and return a default or null when they are absent.
 */
package com.cydedex.library.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.cydedex.library.R;

import java.io.Serializable;
import java.util.ArrayList;

import com.gyf.immersionbar.ImmersionBar;

/**
 * DialogFragment基类
 */

public abstract class BaseDialogFragment extends DialogFragment {

    protected Activity mActivity;
    protected View mRootView;

    protected ImmersionBar mImmersionBar;
    protected Toolbar mToolBar;

    protected Window mWindow;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context is cast to Activity, so any other Context type throws
        // ClassCastException here. The stored activity backs findActivityViewById.
        this.mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(setLayoutId(), container, false);
        // Null when the layout has no such view; initImmersionBar then initializes without a title
        // bar.
        mToolBar = mRootView.findViewById(R.id.common_toolbar);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Non-null only if initImmersionBar ran, since no other code assigns mImmersionBar.
        if (mImmersionBar != null) {
            ImmersionBar.destroy(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, so window setup is
        // skipped.
        if (dialog == null) return;

        // 使得点击对话框外部时消失对话框
        dialog.setCanceledOnTouchOutside(true);
        // 获取对话框窗口
        mWindow = dialog.getWindow();

        // 设置透明背景
        mWindow.setBackgroundDrawableResource(R.drawable.transparent);

        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics cover the whole physical display, including system bars, for example 1080
        // by 2340 pixels.
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        // Only one dimension is overridden. By default (manualSetWidth true), width becomes the
        // display width and height keeps its current attribute value; a subclass returning false
        // gets full height instead.
        WindowManager.LayoutParams params = mWindow.getAttributes();

        // 宽度或高度设为屏幕尺寸
        if (manualSetWidth()) {
            params.width = displayWidth;
        } else {
            params.height = displayHeight;
        }
        mWindow.setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Data is prepared before initView runs, and listeners are attached last, after the views
        // are set up.
        initData();
        initView();
        if (isImmersionBarEnabled()) initImmersionBar();
        setListener();
    }

    protected abstract int setLayoutId();

    protected boolean manualSetWidth() {
        return true;
    }

    protected void initView() {
    }

    protected void initData() {
    }

    protected void setListener() {
    }

    /**
     * Returning false skips initImmersionBar, and onDestroy then skips the destroy call as well.
     */
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    protected void initImmersionBar() {
        // 通用初始化沉浸式
        mImmersionBar = ImmersionBar.with(this);  //状态栏和导航栏
        // With a toolbar, it is passed as the title bar before init; otherwise the bar is
        // initialized alone.
        if (mToolBar != null) {
            mImmersionBar.titleBar(mToolBar).init();
        } else {
            mImmersionBar.init();
        }
    }

    /*******************************************************************************************
     * 获取Arguments 参数简单封装
     ********************************************************************************************/

    protected String stringFromArguments(String key) {
        // A missing argument bundle and a missing key both yield null.
        Bundle args = getArguments();
        return args != null ? args.getString(key, null) : null;
    }

    protected boolean booleanFromArguments(String key, boolean defValue) {
        Bundle args = getArguments();
        return args != null ? args.getBoolean(key, defValue) : defValue;
    }

    protected int intFromArguments(String key, int defValue) {
        Bundle args = getArguments();
        return args != null ? args.getInt(key, defValue) : defValue;
    }

    protected long longFromArguments(String key, long defValue) {
        Bundle args = getArguments();
        return args != null ? args.getLong(key, defValue) : defValue;
    }

    protected <T extends Parcelable> T parcelableFromArguments(String key) {
        Bundle args = getArguments();
        // containsKey is checked first, so an absent key yields null. Because the cast is
        // unchecked, a value of another type only fails with ClassCastException where the caller
        // assigns it.
        return (T) (args != null && args.containsKey(key) ? args.getParcelable(key) : null);
    }

    protected <T extends Serializable> T serializeFromArguments(String key) {
        Bundle args = getArguments();
        return (T) (args != null && args.containsKey(key) ? args.getSerializable(key) : null);
    }

    public <T extends Parcelable> ArrayList<T> parcelableArrayListFromArguments(String key) {
        Bundle args = getArguments();
        return (ArrayList<T>) (args != null && args.containsKey(key) ? args.getParcelableArrayList(key) : null);
    }

    protected <T extends View> T findActivityViewById(int resId) {
        // Searches the host activity's view tree, not this dialog's. mActivity is null before
        // onAttach.
        return (T) mActivity.findViewById(resId);
    }

}
