/*
 * Base step of the add-device flow. Each step fragment reads an AddDeviceStatus in onCreate from
 * the "status_info" argument, and hands it, or a fresh one, to the next step through
 * startFragment, which asks a FragmentNavigator host to show that step. The class also reports
 * added devices as the activity result, closes the flow directly or after a quit prompt, and opens
 * a cloud page for devices without CVR service. It can also test whether the phone is on a hub's
 * Wi-Fi. Once the activity exists, swipe-back and the fragment back button are turned off, and a
 * back press raises the quit prompt instead.
 */
package devadd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;
import com.cydedex.library.base.FragmentNavigator;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.fragment.WebLauncher;

import app.util2.CommonUtils;
import app.util2.DialogUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Subclasses share statusInfo, which is filled only in onCreate; AddDeviceFragment checks it for
 * null before reusing it, since that fragment can be built without arguments.
 */
public abstract class AddDeviceBaseFragment extends BaseFragment {

	
	/**
	 * 添加设备状态信息
	 */
	protected AddDeviceStatus statusInfo;

	/**
	 * 添加设备状态信息对象结构定义
	 */
	public static class AddDeviceStatus implements Serializable, Cloneable
	{
		/**
		 * The status travels in Bundles via putSerializable, so every field, including the
		 * DeviceItem lists, must be serializable by the time the Bundle is written.
		 */
		private static final long serialVersionUID = 1l;

		/**
		 * The four isXxx tests below each compare addType with one of these values, so at most one
		 * of them is true.
		 */
		public static final int ADD_TYPE_INVALID = -1;			// 添加设备类型：无效类型
		public static final int ADD_TYPE_WIRELESS = 0;			// 添加设备类型：无线类设备
		public static final int ADD_TYPE_SMART_KIT = 1;			// 添加设备类型：智能套件
		public static final int ADD_TYPE_ACCESSORY = 2;			// 添加设备类型：智能配件
		public static final int ADD_TYPE_EZLINK = 3;				// 添加设备类型：Ezlink
		public static final int ADD_TYPE_QRCODE = 4;			// 添加设备类型：二维码
		public static final int ADD_TYPE_BLUETOOTH = 5;			// 添加设备类型: 蓝牙


		/**
		 * AddDeviceFailedFragment shows its failed layout only for ERR_WIFI_FAIL; every other code
		 * gets the empty-device layout.
		 */
		public static final int ERR_NULL = 0;					// 错误码：无错误
		public static final int ERR_WIFI_FAIL = 1;				// 错误码：Wi-Fi连接失败
		public static final int ERR_DEV_EMPTY = 2;				// 错误码：没有合适的设备
		public static final int ERR_ACC_EMPTY = 3;				// 错误码：附属配件未找到

		/**
		 * Bits are OR-ed into kit_type_bit: a kit with both modes holds 0x001 | 0x002 = 0x003, and
		 * a single mode is tested with &.
		 */
		public static final int KIT_TYPE_BIT_WIRELESS = 0x001;	// 智能配件Bit位：无线模式
		public static final int KIT_TYPE_BIT_WIRED = 0x002;		// 智能配件Bit位：有线模式

		/**
		 * Set by the constructor; the flow's pages pick titles and branches from it.
		 */
		public int addType;									// 添加设备类型

		/** Wi-Fi 尝试次数 */
		public int wifiTryTimes = 0;
		public int errorCode = ERR_NULL;						// 错误代码
		/** 标记是否Zink设备添加 */
		public boolean isZink = false;

		/** 标记是否添加中继 */
		public boolean isAddBeam = false;

		/** 总共需要配对的设备数量 */
		public int totalDeviceCount = 1;
		/** 需要连接无线信号的设备数量 */
		public int wirelessDeviceCount = 1;
		/** 中继设备已有的通道数 */
		public int oldDeviceChannel = 0;
		/** 设备类型 */
		public int devType = -1;
		/** 设备ID */
		public String devId = null;
		/** Hub设备图片链接 */
		public String hub_dev_pic_url = "";
		/** Hub设备时区 */
		public String hub_dev_time_zone = "";

		/** 添加的Channel列表 */
		public List<DeviceItem> addDevices = null;
		/** 中继设备列表 */
		public List<DeviceItem> repeaterList = null;

		/** 标记是指是否从设备设置入口进入 */
		public boolean isOperationFromDevSet = false;
		/** 设备所支持的平台 */
		public boolean is_new_platform_dev = true;

		/**标记是否是强制新模式配对**/
		public boolean is_new_force = false;

		/** 设备是否支持5G **/
		public int is_support_5G = 0;
		/** 产品链接 **/
		public String product_url = null;

		/** 配对方式 **/
		public int add_mode = -1;
		/** 设备配对指示灯亮度 **/
		public int brightness = -1;
		/** 设备配对距离 **/
		public int distance = -1;

		/** 智能配件类型标记，参考 KIT_TYPE_BIT 系列常量值。 */
		public int kit_type_bit = 0;

		/** 智能配件是否开通免费云服务 */
		public boolean free_cloud_service = false;

		/** 无线设备配对 token **/
		public String adding_token = "";
		/** 无线配对时的wifi ssid **/
		public String wifi_ssid = "";
		/** 无线配对时的wifi pwd **/
		public String wifi_pwd = "";

		/**
		 * 构造函数，需要设置。
		 * @param type 添加设备的类型。
		 */
		public AddDeviceStatus(int type)
		{
			addType = type;
		}

		public boolean isWireless()
		{
			return addType == ADD_TYPE_WIRELESS;
		}

		public boolean isSmartKit()
		{
			return addType == ADD_TYPE_SMART_KIT;
		}

		public boolean isAccessory()
		{
			return addType == ADD_TYPE_ACCESSORY;
		}

		public boolean isEzlink()
		{
			return addType == ADD_TYPE_EZLINK;
		}
	}

	/**
	 * 添加设备结果异步返回并处理完毕
	 * @param devices 添加设备返回结果封装的对象
	 */
	protected void returnAddedDevices(List devices) {
		// A null list leaves statusInfo and the activity result unchanged.
		if (devices == null)
			return;

		// Kept on statusInfo as well, so any step still holding this status sees the added
		// devices.
		statusInfo.addDevices = devices;

		Intent data = new Intent();
		data.putExtra("add_dev_type", statusInfo.addType);
		// The cast throws ClassCastException if the list's runtime class is not Serializable; an
		// ArrayList passes.
		data.putExtra("devices", (Serializable)statusInfo.addDevices);

		// Only sets the result; the activity stays open until something calls finish.
		getActivity().setResult(Activity.RESULT_OK, data);
	}

	/**
	 * Shows the next step in place of this one through the host (FragmentNavigator.setFragmentHidden);
	 * with addToBackStack, back returns to this step.
	 */
	protected void startFragment(Fragment fragment, boolean addToBackStack) {
		// If the host activity is not a FragmentNavigator, nothing happens and the current step
		// stays on screen.
		if (getActivity() instanceof FragmentNavigator) {
			((FragmentNavigator) getActivity()).setFragmentHidden(fragment, addToBackStack);
		}
	}

	/**
	 * 添加设备的返回点击处理
	 */
	protected void closeActivity()
	{
		// Ends the flow with no prompt, unlike showQuitConfirm.
		getActivity().finish();
	}

	/**
	 * 添加设备流程退出需要询问用户进行处理
	 */
   	protected void showQuitConfirm() {
   		DialogUtils.showAlertDialogRes(getContext(), R.string.dlg_adddev_quit_cfm_title, R.string.dlg_adddev_quit_cfm_content, R.string.cancel,
   				R.string.quit, true, new DialogInterface.OnClickListener() {
   					@Override
   					public void onClick(DialogInterface dialog, int which)
   					{
   						// Only the positive button ends the activity; any other button just closes
   						// the dialog and the flow goes on.
   						if (which == DialogInterface.BUTTON_POSITIVE) {
   							dialog.dismiss();
   							getActivity().finish();
   						} else
   							dialog.dismiss();
   					}
   				});
   	}



	/**
	 * 添加设备完成现实存在CVR录像机的话提示是否购买CVR服务的提示信息
	 * @param devices 添加设备结果列表
	 */
	protected void finishWithCvrNotice(List devices) {
		// Brands flagged by isNoCvrNoticeBrand leave through goBack and never see the cloud page.
		if (BrandConfig.isNoCvrNoticeBrand()) {
			goBack();
		}  else if (!CommonUtils.isListEmpty(devices)) {
			StringBuilder sb = new StringBuilder();
			// Unchecked view of the raw list; an element that is not a DeviceItem throws
			// ClassCastException in the loop.
			List<DeviceItem> list = devices;
			for (DeviceItem dev : list) {
				// Picks devices with support_cvr == 1 and if_cvr == 0; for ids A and B the builder
				// holds "A-B-".
				if (dev.support_cvr == 1 && dev.if_cvr == 0)
					sb.append(dev.physical_id + "-");
			}

			if (sb.length() > 0) {
				// Drops the trailing dash, so "A-B-" becomes "A-B".
				sb.deleteCharAt(sb.length() - 1);
				// The page opens only if at least one device qualified; the activity finishes in
				// both cases.
				WebLauncher.openFormattedCloudUrl(getContext(), sb.toString());
			}

			// 退出 activity
			getActivity().finish();
		} else
			getActivity().finish();
	}

	/**
	 * 是否连接上了Hub设备的Wi-Fi
	 * @return    true: 表示已经连接上了Hub Wi-Fi
	 *            false: 表示连接的不是Hub Wi-Fi
	 */
	public static boolean isHubWifiConnected()
	{
	    // getSSID returns the name in double quotes when it decodes as UTF-8, so the quotes are
	    // cut then. A quoted ZMD_SAP_1 becomes zmd_sap_1 after lowercasing.
	    WifiInfo info = CommonUtils.getWifiInfo(CydedexApp.getContext());
	    // Stays null when no Wi-Fi info is available, which ends in false.
	    String ssid = null;
		
	    if(info != null) {
	        ssid = info.getSSID();
	        // The length check keeps a lone quote, which both starts and ends with a quote, from
	        // reaching substring(1, 0) and throwing.
	        if(!TextUtils.isEmpty(ssid) && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
	            ssid = ssid.substring(1, ssid.length()-1);
	    }
		
		if (ssid != null) {
			// Lowercasing makes the match case-insensitive.
			ssid = ssid.toLowerCase();
			// Matching is by substring anywhere in the name, so "home_zmd_sap_2" also matches;
			// import brands look for "hub_sap" instead of "zmd_sap", and "ap_zmd" counts for all
			// brands.
			if (BrandConfig.isImportBrand()) {
				if (ssid.contains("hub_sap") || ssid.contains("ap_zmd")) {
					return true;
				}
			} else {
				if (ssid.contains("zmd_sap") || ssid.contains("ap_zmd")) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * 提示需要打开Wi-Fi开关
	 */
	protected void showOpenWifiDialog(final boolean isOpen) {
		// Only shows the check-Wi-Fi message; OK just dismisses it, so callers return and leave
		// the user to retry.
		DialogUtils.showIntMessageDialog(getContext(), R.string.dlg_adddev_check_open_wifi_switch, R.string.ok, true, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Reads back what a newInstance factory stored under this key; AddDeviceFragment's start
		// methods pass this same object on and change its flags.
		statusInfo = (AddDeviceStatus) serializeFromArguments("status_info");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		FragmentActivity act = getActivity();
		// Swipe-back is turned off only when the host is a BaseActivity2.
		if (act instanceof BaseActivity2) {
			((BaseActivity2)act).setSwipeBackEnable(false);
		}

		// 禁用Fragment返回按钮
		setBackEnabled(false);
	}

	@Override
	public boolean onBackPressed()
	{
        showQuitConfirm();
		// Returns true at once; whether the activity ends is decided later by the dialog's
		// buttons.
		return true;
	}
}
