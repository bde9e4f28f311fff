/*
 * Hosts the night-light screen, with three color buttons, three mode buttons and a container that
 * swaps between the manual, timer and auto child fragments. A color tap or the manual-mode tap
 * sends a one-field modify request through DeviceMgr. Local state changes only when that request
 * succeeds. Timer and auto taps only show their child fragment, which sends its own mode request
 * and returns the updated item through OnModeChangeResult. initBtnsStatus in initFragment reads
 * the button arrays built in initView, so initView must run before initFragment.
 */
package com.cydedex.ui.light;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.RepeaterItem;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.ui.fragment.StandardFragment;

@SuppressLint("ValidFragment")
public class RepeaterNightLightSetFragment extends StandardFragment implements View.OnClickListener,RepeaterNightLightSetModeBaseFragment.OnModeChangeListener,RepeaterNightLightSetTimerFragment.OnTimerSettingListener
{
	// data elements
	private Fragment[] mFragments;
	/**
	 * The timer and auto children replace this field through OnModeChangeResult after each
	 * successful request.
	 */
	private RepeaterItem mDeviceItem;
	// view elements
	private View[] mColorBtns; //灯光颜色切换按钮组
	/**
	 * A mode button's index equals the light_mode value and the index into mFragments: 0 is
	 * manual, 1 is timer and 2 is auto.
	 */
	private View[] mModeBtns; //灯光模式切换按钮组
	private ScrollView mScrollView;

	
	/**
	 * "device_item" is the same key as EXTRA_DEVICE_ITEM in the child base class.
	 */
	public static RepeaterNightLightSetFragment getInstance(DeviceItem deviceItem){
		RepeaterNightLightSetFragment fragment=new RepeaterNightLightSetFragment();
		Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast means the factory argument must be a RepeaterItem even though the parameter
		// type is DeviceItem.
		mDeviceItem = (RepeaterItem) serializeFromArguments("device_item");
	}

	@Nullable
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		if (mDeviceItem == null) {
			// When the arguments hold no item, the device is looked up by the id in the arguments,
			// and the result must also be a RepeaterItem.
			mDeviceItem = (RepeaterItem) DeviceMgr.getInstanceDevice(devIdFromArguments());
		}
		return  inflater.inflate(R.layout.fragment_night_light_set, null);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initView(View root, Bundle savedInstanceState) {
		View colorWarmWhite = root.findViewById(R.id.ll_light_color_warm_white);
		View colorGreen = root.findViewById(R.id.ll_light_color_green);
		View colorBlue = root.findViewById(R.id.ll_light_color_blue);
		mScrollView = root.findViewById(R.id.scroll_layout);
		// add listener
		colorWarmWhite.setOnClickListener(this);
		colorGreen.setOnClickListener(this);
		colorBlue.setOnClickListener(this);
		// init buttons of color
		mColorBtns = new View[] {
				colorWarmWhite,
				colorGreen,
				colorBlue,
		};
		View modeManual = root.findViewById(R.id.tv_light_mode_manual);
		View modeTimer = root.findViewById(R.id.tv_light_mode_timer);
		View modeAuto = root.findViewById(R.id.tv_light_mode_auto);
		// add listener
		modeManual.setOnClickListener(this);
		modeTimer.setOnClickListener(this);
		modeAuto.setOnClickListener(this);
		// init buttons of mode
		mModeBtns = new View[] {
				modeManual,
				modeTimer,
				modeAuto,
		};
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		setTitle(R.string.txt_setting_item_night_light_settings);
		// init Fragments
		RepeaterNightLightSetManualFragment manualFrag = new RepeaterNightLightSetManualFragment();
		// The manual child gets no device item and no mode listener. Only the timer and auto
		// children report mode changes back here.
		RepeaterNightLightSetTimerFragment timingFrag = RepeaterNightLightSetTimerFragment.getInstance(mDeviceItem);
		RepeaterNightLightSetAutoFragment autoFrag = RepeaterNightLightSetAutoFragment.getInstance(mDeviceItem);
		timingFrag.setOnModeChangeListener(this);
		autoFrag.setOnModeChangeListener(this);
		mFragments = new Fragment[] {
				manualFrag,
				timingFrag,
				autoFrag,
		};
		// init status of each buttons
		initBtnsStatus();
	}
	
	/**
	 * init current status of buttons
	 */
	private void initBtnsStatus() {
		// Both highlights come from the stored device state. The mode call also commits the child
		// fragment for that mode, so the matching tab content is visible from the start.
		switchNightLightColor(mDeviceItem.light_color);
		switchNightLightMode(mDeviceItem.light_mode);
	}
	
	/**
	 * to show different status of buttons for style
	 * @param status : status of button
	 */
	@SuppressLint("NewApi")
	private void switchNightLightColor(int status){
		if(status>=0||status<mModeBtns.length){
			// A color outside 0 to 2 matches no index, so all three color buttons end up
			// unselected. For example, light_color 5 leaves none highlighted.
			for (int i = 0; i < mColorBtns.length; i++) {
				mColorBtns[i].setSelected(i == status);
			}
		}
	}
	
	/**
	 * to show different status of buttons for style && transfrom fragment
	 * @param position : index of the light mode
	 */
	@SuppressLint("NewApi")
	private void switchNightLightMode(int position){
		// An unknown mode returns before any button is selected or any child fragment is
		// committed. For example, light_mode 3 leaves the container empty.
		if(position<0||position>=mModeBtns.length){
			return;
		}
		for (int i = 0; i < mModeBtns.length; i++) {
			mModeBtns[i].setSelected(i == position);
		}
		FragmentTransaction ft=getChildFragmentManager().beginTransaction();
		Fragment fragment = mFragments[position];
		// commitAllowingStateLoss lets the swap run even from a network callback after state has
		// been saved. A transaction committed that way can be lost if the activity is later
		// restored.
		ft.replace(R.id.fl_light_mode_container, fragment).commitAllowingStateLoss();
		// Each time the timer tab is shown, it gets a new scroll listener. The child calls this
		// listener when a time row is tapped. post defers fullScroll until after the layout pass
		// that reveals the picker.
		if(position==1){
			((RepeaterNightLightSetTimerFragment) fragment).setOnTimerSettingListener(new RepeaterNightLightSetTimerFragment.OnTimerSettingListener() {
				
				@Override
				public void onSrollToBottom() {
					mScrollView.post(new Runnable() { //等待TimePicker切换后滑到底部
                        public void run() {
                        	mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_light_color_warm_white:
			setNightLightColor(0);
			break;
		case R.id.ll_light_color_green:
			setNightLightColor(1);
			break;
		case R.id.ll_light_color_blue:
			setNightLightColor(2);
			break;
		case R.id.tv_light_mode_manual:
			// Manual goes through setNightLightMode and sends a request. Timer and auto only
			// change the tab, because those children submit their own mode.
			setNightLightMode(0);
			break;
		case R.id.tv_light_mode_timer:
			switchNightLightMode(1);
			break;
		case R.id.tv_light_mode_auto:
			switchNightLightMode(2);
			break;
		}
	}
	
	/**
	 * set light color according to different color
	 * @param color : WARM_WHITE|GREEN|BLUE
	 */
	private void setNightLightColor(final int color) {
		// check if need request
		if (color != mDeviceItem.light_color) {
			// A request is sent only when the color differs from the stored one. The dialog stays
			// up until the callback arrives.
			final Dialog loadingDlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
			DeviceMgr.getCurrInstance().modifyDevice(mDeviceItem.physical_id, "light_color", color, new HttpResult.OnCommonListener() {
				@Override
				public void onResult(int result) {
					if (loadingDlg != null && loadingDlg.isShowing()) {
						loadingDlg.dismiss();
					}
					// Color state and highlight change only on success. On failure both stay as
					// they were and a toast is shown.
					if (NetUtil.IsSuccess(result)) {
						mDeviceItem.light_color = color;
						switchNightLightColor(color);
					} else {
						UIHelper.showToast(mContext, NetUtil.errorDetail(result));
					}
				}
			});
		}
	}
	/**
	 * This is only called with 0 (manual). A differing mode sends just the light_mode field, and
	 * the tab is switched only after success.
	 */
	private void setNightLightMode(final int mode) {
		// check if need request
		if (mode != mDeviceItem.light_mode) {
			final Dialog loadingDlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
			DeviceMgr.getCurrInstance().modifyDevice(mDeviceItem.physical_id, "light_mode", mode, new HttpResult.OnCommonListener() {
				@Override
				public void onResult(int result) {
					if (loadingDlg != null && loadingDlg.isShowing()) {
						loadingDlg.dismiss();
					}
					if (NetUtil.IsSuccess(result)) {
						mDeviceItem.light_mode = mode;
						// After the page is closed there is no host for the tabs.
						if (isAdded()) {
							switchNightLightMode(mode);
						}
					} else {
						UIHelper.showToast(mContext, NetUtil.errorDetail(result));
					}
				}
			});
		}else{
			// When the device is already in this mode, the tab is shown without a request.
			switchNightLightMode(mode);
		}
	}
	@Override
	public void OnModeChangeResult(RepeaterItem newDeviceItem) {
		// Replacing the item keeps this screen's mode, delay and schedule in line with what the
		// child sent. The tab highlight is not touched, because the tap already set it.
		mDeviceItem=newDeviceItem;
	}
	/**
	 * This method does nothing. Scrolling is handled by the anonymous listener installed in
	 * switchNightLightMode.
	 */
	@Override
	public void onSrollToBottom() {
	}
}
