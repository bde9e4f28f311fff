/*
 * Menu step of the add-device flow, from which the user picks how to add a device. initViews finds
 * the items, hides some by brand flags, wires every item to onClick, loads the animations and
 * shows the menu. initData hides the title bar and asks DeviceManager for all devices, keeping the
 * owned ones of types 15, 16 or 30 in ownedDevices. Some menu items only switch to the automatic
 * or smart-link sub-panel; others build an AddDeviceStatus and push the next step through
 * startFragment. The wireless and Beam paths first run a LAN search held in scanTask, which is
 * reset when the view or fragment is destroyed; the accessory path goes through HubDeviceCallback,
 * BuildHubDevInfoTask and ReportHubResultTask.
 */
package devadd;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import account.DeviceManager;
import adddevice.AddIpcCountFragment;
import app.adddev.AddDeviceCountFragment;
import app.adddev.SoftApConnectFragment;
import app.adddevice.qrcode.QrCodePowerUpFragment;
import app.devadd.EzlinkPowerUpFragment;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.LanDeviceSearch;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.gyf.immersionbar.ImmersionBar;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import devadd3.DeviceCountFragment;
import devadd3.RepeaterListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for all items registered in initViews; onClick tells them apart by
 * view id.
 */
public class AddDeviceFragment extends AddDeviceBaseFragment implements View.OnClickListener
{

	private View qrCodeItem;
	private View smartHomeBeamItem;
	private Animation slideInFromTopAnim;
	private Animation slideOutToTopAnim;
	private Animation slideInFromBottomAnim;
	private Animation slideOutToBottomAnim;
	private Animation vibrationAnim;
	private Animation fadeInAnim;

	private TextView titleText;
	private ImageView closeButton;
	private View titleContainer;
	private View itemsContainer;
	private View zinkItem;
	private View automaticItem;
	private View automaticNewItem;
	private View smartLinkItem;
	private View smartHomeContainer;
	private View smartLinkContainer;
	private View wirelessDeviceItem;
	private View smartKitsItem;
	private View accessoriesItem;
	private View footerContainer;
	private TextView needBeamText;
	private TextView addBeamText;
	private View ezlinkItem;
	private DeviceManager deviceQuery;

	/** 正在扫描的任务 */
	protected LanDeviceSearch scanTask = null;
	/**
	 * Set by loadDevices and cleared by dismissLoading, so dismissing twice is harmless.
	 */
	private Dialog loadingDialog = null;
	/**
	 * Owned devices of types 15, 16 or 30; null until the device query answers, then replaced with
	 * a new list on each answer.
	 */
	private List ownedDevices = null;

	private void showMenu() {
		// Both sub-panels are hidden before the title and items slide in, so only the menu is
		// visible.
		smartLinkContainer.setVisibility(View.GONE);
		smartHomeContainer.setVisibility(View.GONE);
		titleContainer.startAnimation(slideInFromTopAnim);
		itemsContainer.startAnimation(slideInFromBottomAnim);
		// Only animates the footer; its visibility is set by the caller, and the close branch
		// makes it VISIBLE again after the automatic panel made it INVISIBLE.
		footerContainer.startAnimation(fadeInAnim);
		titleContainer.setVisibility(View.VISIBLE);
		itemsContainer.setVisibility(View.VISIBLE);
		titleText.setText(R.string.title_more_adddev);
	}

	private void showAutomatic() {
		titleText.setText(R.string.title_more_adddev);
		// The items are hidden and the smart-home panel slides in; the title stays the menu's.
		itemsContainer.setVisibility(View.GONE);
		smartLinkContainer.setVisibility(View.GONE);
		smartHomeContainer.startAnimation(slideInFromBottomAnim);
		smartHomeContainer.setVisibility(View.VISIBLE);
	}


	private void showSmartLink() {
		titleText.setText(R.string.title_more_adddev);
		itemsContainer.setVisibility(View.GONE);
		// Unlike showAutomatic, this leaves smartHomeContainer as it is.
		smartLinkContainer.startAnimation(slideInFromBottomAnim);
		smartLinkContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.devadd_fragment_add_device, null);
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		if (BaseActivity.IS_USE_WHITE_THEME) {
			ImmersionBar.with(this).statusBarDarkFont(false, 0.2f).init();
		}
		// the menu's title row is its bar: the title bar (its own, else the host's) is hidden, marked as a page's
		// hiding so that the next page shows the host's again
		View titleBar = mToolbar != null ? mToolbar : getActivity().findViewById(R.id.common_toolbar);
		if (titleBar != null) titleBar.setVisibility(View.GONE);
		if (titleBar != null) titleBar.setTag(R.id.common_toolbar, Boolean.TRUE);
		titleText.setText(R.string.title_more_adddev);
		// Runs after the views exist; the loading dialog it opens is closed when the query
		// answers.
		loadDevices();
	}


	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.btn_close) {
			//如果当前显示的是添加设备菜单，点击关闭按钮则退出当前添加页面
			if (itemsContainer.getVisibility() == View.VISIBLE) {
				this.onBackPressed();
			} else {
				showMenu();
				footerContainer.setVisibility(View.VISIBLE);
			}
		} else if (id == R.id.item_zink) {
			startZinkAdd();
		} else if (id == R.id.item_automatic) {
			// INVISIBLE keeps the footer's space while the automatic panel is shown.
			footerContainer.setVisibility(View.INVISIBLE);
			showAutomatic();
		} else if (id == R.id.item_automatic_new) {
			startAutomaticNew();
		} else if (id == R.id.item_qr_code) {
			startQrCodeAdd();
		} else if (id == R.id.item_smart_link) {
			showSmartLink();
		} else if (id == R.id.item_smart_link_wireless_device) {
			// Wireless and smart-kit adds need a connected Wi-Fi; the accessory, QR, Ezlink and
			// Zink paths do not check.
			if (!CommonUtils.isWifiConnected(context)) {
				showOpenWifiDialog(true);
				return;
			}
			startWirelessAdd();
		} else if (id == R.id.item_smart_link_smart_kits) {
			if (!CommonUtils.isWifiConnected(context)) {
				showOpenWifiDialog(true);
				return;
			}
			startSmartKitAdd();
		} else if (id == R.id.item_smart_link_accessories) {
			startAccessoryAdd();
		} else if (id == R.id.item_ezlink) {
			startEzlinkAdd();
		} else if (id == R.id.tv_add_beam) {
			// Beam needs only Wi-Fi switched on, not connected, and reports a missing radio with a
			// toast rather than a dialog.
			if (!CommonUtils.isWifiEnabled(getContext())) {
				AppUtils.showCenteredToastRes(R.string.wifi_not_connect);
				return;
			}
			startBeamConnect();
		} else if (id == R.id.item_smart_home_beam) {
			startSmartHomeBeamAdd();
		}
	}

	private void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	private void loadDevices() {
		// Shown before the query starts and dismissed in onResult.
		loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
		deviceQuery = DeviceManager.getInstance();
		if (deviceQuery != null) {
			deviceQuery.loadAllDevices(new DeviceManager.DeviceListCallback() {
				@Override
				public void onResult(List list) {
					dismissLoading();
					// A fresh list per answer, so a repeated answer does not add duplicates.
					ownedDevices = new ArrayList();
					if (!CommonUtils.isListEmpty(list)) {
						List<DeviceItem> deviceItems = list;
						for (DeviceItem deviceItem : deviceItems) {
							// Devices for which isOwned() is false are skipped whatever their
							// type.
							if (!deviceItem.isOwned()) {
								continue;
							}

							// Only these three types are kept; startAutomaticNew sends a single
							// type-30 device to the channel-change step.
							if (deviceItem.type() == 15
								|| deviceItem.type() == 16
								|| deviceItem.type() == 30) {
								ownedDevices.add(deviceItem);
							}
						}
					}
				}
			});
		}
	}

	private void startZinkAdd() {
		AddDeviceStatus status = new AddDeviceStatus(AddDeviceStatus.ADD_TYPE_WIRELESS);
		// Reuses the shared statusInfo when present, so the flags set below stay on that object
		// for every later step; otherwise a fresh wireless status is used.
		if (statusInfo != null) {
			status = statusInfo;
		}
		// Zink add is isZink without isAddBeam; startSmartHomeBeamAdd sets both.
		status.isZink = true;
		status.isAddBeam = false;
		startFragment(AddDeviceCountFragment.newInstance(status), true);
	}

	private void startAutomaticAdd() {
		AddDeviceStatus status = new AddDeviceStatus(AddDeviceStatus.ADD_TYPE_WIRELESS);
		if (statusInfo != null) {
			status = statusInfo;
		}
		// Only startAutomaticNew calls this, and only when ownedDevices is not empty.
		status.repeaterList = ownedDevices;
		startFragment(AddIpcCountFragment.newInstance(status), true);
	}

	private void startChannelChange(int devCount) {
		AddDeviceStatus status = new AddDeviceStatus(AddDeviceStatus.ADD_TYPE_WIRELESS);
		if (statusInfo != null) {
			status = statusInfo;
		}
		status.repeaterList = ownedDevices;
		// Carries the number of passive devices already on the single type-30 device.
		status.oldDeviceChannel = devCount;
		startFragment(DeviceCountFragment.newInstance(status), true);
	}

	private void startRepeaterAdd() {
		AddDeviceStatus status = new AddDeviceStatus(AddDeviceStatus.ADD_TYPE_WIRELESS);
		if (statusInfo != null) {
			status = statusInfo;
		}
		status.repeaterList = ownedDevices;
		startFragment(RepeaterListFragment.newInstance(status), true);
	}

	private void startSmartHomeBeamAdd() {
		AddDeviceStatus status = new AddDeviceStatus(AddDeviceStatus.ADD_TYPE_WIRELESS);
		if (statusInfo != null) {
			status = statusInfo;
		}
		status.isZink = true;
		status.isAddBeam = true;
		startFragment(SoftApConnectFragment.newInstance(status), true);
	}

	private void startAutomaticNew() {
		// One owned device of type 30 with 3 passive devices gives startChannelChange(3); one of
		// type 15 or 16 gives startAutomaticAdd; two or more give the repeater list; none gives a
		// warning.
		if (!CommonUtils.isListEmpty(ownedDevices)) {
			if (ownedDevices.size() == 1) {
				DeviceItem deviceItem = (DeviceItem) ownedDevices.get(0);
				if (deviceItem.type() == 30) {
					int channelCount = 0;
					if (deviceItem.passive_device != null) {
						channelCount = deviceItem.passive_device.size();
					}
					startChannelChange(channelCount);
				} else {
					startAutomaticAdd();
				}
			} else {
				startRepeaterAdd();
			}
		} else {
			// With the footer shown, the warning is the needBeamText shake; otherwise a toast is
			// shown.
			if (footerContainer.getVisibility() == View.VISIBLE) {
				needBeamText.startAnimation(vibrationAnim);
			} else {
				Toast.makeText(getContext(), "Beam device not found, please add a Beam device first.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void startQrCodeAdd() {
		QrCodePowerUpFragment fragment = new QrCodePowerUpFragment();
		startFragment(fragment, true);
	}

	private void startWirelessAdd() {
		// Kept in scanTask so onDestroyView and onDestroy can reset the search.
		scanTask = new LanDeviceSearch();
		final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
		scanTask.searchNewIpcs(new LanDeviceSearch.DeviceListListener() {
			@Override
			public void onResult(List list) {
				// When isAlive() is false the result is dropped before the dialog is touched or
				// any step is pushed.
				if (!isAlive()) {
					return;
				}

				dialog.dismiss();

				// A fresh status, not statusInfo, so flags from earlier choices are not carried;
				// no new device goes to power-up instructions, found devices go to the selection
				// list.
				AddDeviceStatus status = new AddDeviceStatus(AddDeviceStatus.ADD_TYPE_WIRELESS);
				status.is_new_platform_dev = true;
				if (CommonUtils.isListEmpty(list)) {
					startFragment(AddPowerUpFragment.newInstance(status), true);
				} else {
					startFragment(SelectIpcFragment.newInstance(status, (ArrayList) list), true);
				}
			}
		});
	}

	private void startBeamConnect() {
		scanTask = new LanDeviceSearch();
		final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
		scanTask.searchNewIpcs(new LanDeviceSearch.DeviceListListener() {
			@Override
			public void onResult(List list) {
				if (!isAlive()) {
					return;
				}

				dialog.dismiss();

				AddDeviceStatus status = new AddDeviceStatus(AddDeviceStatus.ADD_TYPE_WIRELESS);
				status.is_new_platform_dev = true;
				if (CommonUtils.isListEmpty(list)) {
					// Unlike the wireless path, neither Beam result page is added to the back
					// stack; an empty result still passes its list to LanSearchFailFragment.
					startFragment(LanSearchFailFragment.newInstance(status, (ArrayList) list), false);
				} else {
					startFragment(SelectIpcFragment.newLanSearchInstance(status, (ArrayList) list, true), false);
				}
			}
		});
	}

	private void startSmartKitAdd() {
		// Smart kits skip the LAN search and go straight to power-up with a fresh smart-kit
		// status.
		AddPowerUpFragment fragment = AddPowerUpFragment.newInstance(new AddDeviceStatus(AddDeviceStatus.ADD_TYPE_SMART_KIT));
		startFragment(fragment, true);
	}

	public void startEzlinkAdd() {
		EzlinkPowerUpFragment fragment = new EzlinkPowerUpFragment();
		startFragment(fragment, true);
	}

	private void startAccessoryAdd() {
		// HubDeviceCallback receives this dialog and dismisses it when the device list arrives.
		final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
		// 查询Hub数据
		deviceQuery = DeviceManager.getInstance();
		deviceQuery.loadAllDevices(new HubDeviceCallback(this, dialog));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews()
	{
		titleText = (TextView) findView(R.id.tv_title);
		titleContainer = findView(R.id.title_container);
		closeButton = (ImageView) findView(R.id.btn_close);
		itemsContainer = findView(R.id.container_items);
		zinkItem = findView(R.id.item_zink);
		automaticItem = findView(R.id.item_automatic);
		automaticNewItem = findView(R.id.item_automatic_new);
		qrCodeItem = findView(R.id.item_qr_code);
		smartLinkItem = findView(R.id.item_smart_link);
		smartLinkContainer = findView(R.id.container_smart_link);
		wirelessDeviceItem = findView(R.id.item_smart_link_wireless_device);
		smartKitsItem = findView(R.id.item_smart_link_smart_kits);
		accessoriesItem = findView(R.id.item_smart_link_accessories);
		ezlinkItem = findView(R.id.item_ezlink);
		footerContainer = findView(R.id.container_adddev_footer);
		needBeamText = (TextView) findView(R.id.tv_need_beam_to_connect);
		addBeamText = (TextView) findView(R.id.tv_add_beam);
		smartHomeContainer = findView(R.id.container_smart_home);
		smartHomeBeamItem = findView(R.id.item_smart_home_beam);
		// Import brands hide four items and go straight into Zink add while the views are still
		// being set up; the menu below is still built.
		if (BrandConfig.isImportBrand()) {
			automaticItem.setVisibility(View.GONE);
			automaticNewItem.setVisibility(View.GONE);
			smartLinkItem.setVisibility(View.GONE);
			qrCodeItem.setVisibility(View.GONE);
			startZinkAdd();
		}

		// Brand checks can overlap; each one only hides items or shows addBeamText, so a brand
		// matching several gets all their changes.
		if (BrandConfig.isNoAutoAddBrand()) {
			automaticItem.setVisibility(View.GONE);
			smartLinkItem.setVisibility(View.GONE);
		}

		if (BrandConfig.isBeamBrand() || BrandConfig.isBeamPartnerBrand()) {
			automaticNewItem.setVisibility(View.GONE);
			addBeamText.setVisibility(View.VISIBLE);
			smartLinkItem.setVisibility(View.GONE);
			automaticItem.setVisibility(View.GONE);
		}

		closeButton.setOnClickListener(this);
		zinkItem.setOnClickListener(this);
		automaticItem.setOnClickListener(this);
		automaticNewItem.setOnClickListener(this);
		qrCodeItem.setOnClickListener(this);
		smartLinkItem.setOnClickListener(this);
		wirelessDeviceItem.setOnClickListener(this);
		smartKitsItem.setOnClickListener(this);
		accessoriesItem.setOnClickListener(this);
		ezlinkItem.setOnClickListener(this);
		addBeamText.setOnClickListener(this);
		smartHomeBeamItem.setOnClickListener(this);
		needBeamText.setOnClickListener(this);


		slideInFromTopAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top);
		slideOutToTopAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);
		slideInFromBottomAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_bottom);
		slideOutToBottomAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_bottom);
		vibrationAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_vibration);
		fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);
		// Must run after the animations load, since showMenu starts three of them.
		showMenu();
	}

	@Override
	public void onDestroy() {
		// Both onDestroyView and onDestroy reset the search; setting scanTask to null makes the
		// second reset a no-op.
		if (scanTask != null) {
			scanTask.reset();
			scanTask = null;
		}
		super.onDestroy();
	}
	@Override
	public void onDestroyView() {
		if (scanTask != null) {
			scanTask.reset();
			scanTask = null;
		}
		super.onDestroyView();
	}

}
