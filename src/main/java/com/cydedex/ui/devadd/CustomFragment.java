/*
 * Base for the device-adding wizard steps. Each step reads a serialized StatusInfo from its
 * arguments in onCreate and updates it as the user goes, then hands it to the next step's
 * getInstance before calling startFragment. Swipe-back is turned off, and the back key always
 * opens a quit confirmation instead of popping a step. A step that finishes reports the added
 * devices through setAddedDevices. Quitting or gotoMainActivity ends the host activity.
 */
package com.cydedex.ui.devadd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cydedex.R;
import androidx.fragment.app.Fragment;
import com.cydedex.library.base.FragmentNavigator;
import com.cydedex.data.DeviceItem;
import com.cydedex.library.base.BaseSwipeBackCompatActivity;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.ui.fragment.StandardFragment;

import java.io.Serializable;
import java.util.List;

public abstract class CustomFragment extends StandardFragment {
	/**
	 * Argument keys filled by the getInstance factories; the RESULT_ keys name the extras of the
	 * result Intent built in setAddedDevices.
	 */
	public static final String EXTRA_STATUS_INFO = "status_info";
	public static final String EXTRA_DEVICE_LIST = "device_list";
	public static final String EXTRA_TO_ADD_NUM = "to_add_num";
	public static final String EXTRA_HUB_NVR_ITEM = "hub_nvr_item";

	public static final String RESULT_ADD_DEV_TYPE = "add_dev_type";
	public static final String RESULT_DEVICES = "devices";
	
	/**
	 * Progress state of one add attempt, kept Serializable so it can travel in fragment arguments;
	 * steps set fields such as errorCode, ipcCount or addDevices before moving on.
	 */
	public static class StatusInfo implements Serializable,Cloneable {
		/**
		 * Values for errorCode, which starts at ERR_NULL; the step that detects a failure sets the
		 * others, e.g. ERR_DEV_EMPTY when a LAN scan finds nothing.
		 */
		public static final int ERR_NULL = 0;
		public static final int ERR_WIFI_FAIL = 1;
		public static final int ERR_DEV_EMPTY = 2;
		public static final int ERR_ACC_EMPTY = 3;

		/**
		 * Values for addType, tested by isWireless, isSmartkit and isAccessory; ADD_TYPE_INVALID
		 * matches none of them.
		 */
		public static final int ADD_TYPE_INVALID = -1;
		public static final int ADD_TYPE_WIRELESS = 0;
		public static final int ADD_TYPE_SMART_KIT = 1;
		public static final int ADD_TYPE_ACCESSORY = 2;
		
		private static final long serialVersionUID = 1L;
		
		public int addType;			// 当前添加方式
		public int wifiTryTimes = 0;		// 已尝试的wifi次数
		public int errorCode = ERR_NULL;	// 记录当前错误码
		public boolean isZink = false;		// 当前为寄生用户添加方式
		public boolean isAddBeam = false;
		public int timeoutLength = 10;		// 设备登陆超时时间,单位(s)
		public long startTime = 0;
		public long lastTime = 0;
		public String resultData = "[]";
		public int ipcCount = 1;		// 统计当前添加IPC个数
		public int devType = -1;
		public String devId = null;
		public String hub_dev_pic_url = "";
		public String hub_dev_time_zone = "";
		public List<DeviceItem> addDevices = null;
		public List<DeviceItem> repeaterList = null;
		public boolean isOperationFromDevset = false;
		// 用于判定当前设备是否为新添加的,0为非添加.其他为添加的时间戳
		public int firstTimeWifiConnect = 0;
		
		public boolean isWireless() {
			return addType == ADD_TYPE_WIRELESS;
		}
		
		public boolean isSmartkit() {
			return addType == ADD_TYPE_SMART_KIT;
		}
		
		public boolean isAccessory() {
			return addType == ADD_TYPE_ACCESSORY;
		}
		
		public StatusInfo(int type) {
			super();
			this.addType = type;
		}
	}
	
	protected int mToAddNum = 1;
	protected StatusInfo mStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Precondition for every step: the arguments must hold a StatusInfo under
		// EXTRA_STATUS_INFO, as the getInstance factories put it; mToAddNum falls back to 1 when
		// absent.
		mStatus = (StatusInfo) serializeFromArguments(EXTRA_STATUS_INFO);
		mToAddNum = intFromArguments(EXTRA_TO_ADD_NUM, 1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Swipe-back is disabled on the host activity, when it supports it, and on this fragment,
		// so leaving a step goes through onBackPressed and its quit prompt rather than a swipe.
		Activity activity = getActivity();
		if (activity instanceof BaseSwipeBackCompatActivity) {
			((BaseSwipeBackCompatActivity) activity).setSwipeBackEnable(false);
		}
		setSwipeBackEnable(false);
	}

	@Override
	public boolean onBackPressed() {
		onConfirmQuit();
		return true;
	}
	
	protected void onConfirmQuit() {
		DlgHelper.show(getContext(), R.string.dlg_adddev_quit_cfm_title, R.string.dlg_adddev_quit_cfm_content,
				R.string.cancel, R.string.quit, true,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive (quit) button finishes the host activity, abandoning
						// the whole flow; cancel just closes the dialog and stays on the step.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							dialog.dismiss();
							getActivity().finish();
						} else {
							dialog.dismiss();
						}
					}
				});
	}

	protected void showWifiDlg(boolean isQuit) {
		DlgHelper.show(getContext(), R.string.dlg_adddev_check_open_wifi_switch, R.string.ok, true, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * A null list is ignored and leaves any result untouched; otherwise the list is stored in
	 * mStatus, and an OK result carrying addType and the devices as a Serializable extra is passed
	 * to setResult.
	 */
	protected void setAddedDevices(List<DeviceItem> lst) {
		if (lst != null) {
			mStatus.addDevices = lst;
			Intent data = new Intent();
			data.putExtra(RESULT_ADD_DEV_TYPE, mStatus.addType);
			data.putExtra(RESULT_DEVICES, (Serializable)mStatus.addDevices);
			setResult(Activity.RESULT_OK, data);
		}
	}

	/**
	 * Shows the next step in place of this one through the host (FragmentNavigator.setFragmentHidden);
	 * with addToBackStack, back returns to this step.
	 */
	protected void startFragment(Fragment fragment, boolean addToBackStack) {
		if (getActivity() instanceof FragmentNavigator) {
			((FragmentNavigator) getActivity()).setFragmentHidden(fragment, addToBackStack);
		}
	}

	protected void gotoMainActivity() {
		getActivity().finish();
	}

}
