/*
 * Shows a device's general settings (ID, name, firmware version, time zone, password) and a remove
 * button. initFragment relies on the rows found in initView: it fills in their values, gathers the
 * device and any passive devices that can upgrade into mUpGradeDevIds, and looks up the time zone
 * asynchronously. Row clicks open editors or activities for a result, and onActivityResult
 * refreshes the affected row, trims the upgrade list or stores the chosen zone. Removal asks for
 * confirmation, then deletes the group, the owned device or the share, refreshes the device list,
 * posts an event and closes.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AccessItem;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.library.event.EventMsg;
import com.cydedex.library.event.EventMsgUtils;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.TimeZoneMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.SelectTimeZone;
import com.cydedex.ui.activity.UpdateDeviceActivity;
import com.cydedex.ui.activity.UpgradeListActivity;
import com.cydedex.ui.fragment.StandardFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * General setting
 */
@SuppressLint("ValidFragment")
public class DeviceInfoFragment extends StandardFragment implements View.OnClickListener{

	/**
	 * Restored from the "device_item" argument in onCreate; onActivityResult re-reads device_name
	 * and writes time_zone on this same object.
	 */
	protected DeviceItem mDeviceItem;
	/** Camera Name */
	private View mItemDevname;
	/** Password Setting */
	private View mItemPassword;
	/** Camera ID */
	private View mItemDevId;
	/** Camera Version Info */
	private View mItemVersion;
	/** Time Zone */
	private View mItemTimezone;
	/** Delete button */
	private TextView mBtnRemoveDevice;
	/** Device Upgrade Params*/
	private List<String> mUpGradeDevIds = new ArrayList<String>();
	/**
	 * Null until the time zone lookup or the picker supplies a zone; once set, it is preferred
	 * over mDeviceItem.time_zone when opening the picker.
	 */
	private TimeZoneItem mTimezone = null;

	/** activity request code*/
	public static final int REQUEST_VERSION = 1;
	public static final int REQUEST_DEVICE_NAME = 2;
	public static final int REQUEST_TIME_ZONE = 3;

	/**
	 * Non-empty only when opened for a group; in that case removal deletes the group rather than
	 * the device.
	 */
	private String mGroupId = null;
	private static final String EXTRA_GROUP_ID = "extra_group_id";

	/**
	 * Packs the device and group ID into arguments so onCreate can restore them; a null or empty
	 * group ID means a plain device.
	 */
	public static DeviceInfoFragment getInstance(DeviceItem deviceItem, String deviceGroup) {
		DeviceInfoFragment fragment = new DeviceInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		bundle.putString(EXTRA_GROUP_ID, deviceGroup);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeviceItem = (DeviceItem) serializeFromArguments("device_item");
		mGroupId = stringFromArguments(EXTRA_GROUP_ID);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_set_general, null);
	}

	@Override
	protected void initView(View contentView, Bundle SavedInstanceState) {
		mItemDevId = findViewById(R.id.item_device_id);
		mItemDevname = findViewById(R.id.item_device_name);
		mItemVersion = findViewById(R.id.item_device_version);
		mItemTimezone = findViewById(R.id.item_device_timezone);
		mItemPassword = findViewById(R.id.item_device_password);
		mBtnRemoveDevice = findViewById(R.id.btn_remove_device);

		//device set
		mItemDevname.setOnClickListener(this);
		mItemVersion.setOnClickListener(this);
		mItemTimezone.setOnClickListener(this);
		mItemPassword.setOnClickListener(this);

		mBtnRemoveDevice.setOnClickListener(this);
	}

	@Override
	protected void initFragment(Bundle SavedInstanceState) {
		setTitle(R.string.txt_setting_set_general);

		// The ID row has no click listener and is display-only.
		setItemValue(mItemDevId, mDeviceItem.physical_id);
		setItemValue(mItemDevname, mDeviceItem.device_name);

		// Collects each ID reporting an upgrade; for example, a camera with two upgradable passive
		// devices gives three IDs, which later routes the version click to the list screen.
		if(mDeviceItem.canUpgrade()) {
			mUpGradeDevIds.add(mDeviceItem.physical_id);
		}

		//passive device upgrade
		if(mDeviceItem.passive_device != null) {
			for(AccessItem item : mDeviceItem.passive_device) {
				// Passive entries that DeviceMgr does not know are skipped.
				DeviceItem device = DeviceMgr.getInstanceDevice(item.physical_id);
				if(device != null && device.canUpgrade()) {
					mUpGradeDevIds.add(device.physical_id);
				}
			}
		}

		if(mUpGradeDevIds.size() > 0) {
			setTextAndColor(mItemVersion, getString(R.string.txt_home_device_set_new_update_available), Color.RED);
		} else {
			setTextAndColor(mItemVersion, mDeviceItem.version(), Color.GRAY);
		}

		// Shows the first list entry whose getTimezone equals the device's time_zone string; on
		// failure, a null list or an empty time_zone, the row stays blank.
		TimeZoneMgr.getList(new TimeZoneMgr.OnGetListListener() {
			@Override
			public void onResult(int resultCode, List<TimeZoneItem> lst) {
				if(NetUtil.IsSuccess(resultCode) && lst != null) {
					if(!TextUtils.isEmpty(mDeviceItem.time_zone)) {
						for (int i = 0; i < lst.size(); i++) {
							TimeZoneItem bean = lst.get(i);

							if (mDeviceItem.time_zone.equals(bean.getTimezone())) {
								setTimezone(bean);
								break;
							}
						}
					}
				}
			}
		});
	}

	protected void setTimezone(TimeZoneItem time_zone) {
		// Ignores null and the object already shown, so a repeated result does not rewrite the
		// row.
		if(time_zone == null || mTimezone == time_zone) {
			return;
		}

		mTimezone = time_zone;
		setItemValue(mItemTimezone, String.format("(%s)", mTimezone.getOffset()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_device_name:
			// Mode 0 edits the name; the result comes back under REQUEST_DEVICE_NAME.
			startFragmentForResult(ModifyAttrsFragment.getInstance(0, mDeviceItem, null), REQUEST_DEVICE_NAME);
			break;
		case R.id.item_device_version:
			// Does nothing when no upgrade is pending; several IDs open the list screen, exactly
			// one opens the update screen directly.
			if(mUpGradeDevIds.size() > 0) {
				if(mUpGradeDevIds.size() > 1) {
					Intent intent = new Intent(mContext, UpgradeListActivity.class);
					intent.putExtra("upgrade_list", (Serializable) mUpGradeDevIds);
					startActivityForResult(intent, REQUEST_VERSION);
				} else {
					Intent intent = new Intent(mContext, UpdateDeviceActivity.class);
					intent.putExtra("device_id", mUpGradeDevIds.get(0));
					startActivityForResult(intent, REQUEST_VERSION);
				}
			}
			break;
		case R.id.item_device_timezone: {
			Intent intent = new Intent(mContext, SelectTimeZone.class);
			intent.putExtra("is_callback", false);
			intent.putExtra("device_id", mDeviceItem.physical_id);
			// Seeds the picker with the zone currently shown, falling back to the device's stored
			// zone string.
			if(mTimezone != null) {
				intent.putExtra("time_zone", mTimezone.getTimezone());
			} else {
				intent.putExtra("time_zone", mDeviceItem.time_zone);
			}
			startActivityForResult(intent, REQUEST_TIME_ZONE);
			break;
		}
		case R.id.item_device_password:
			// Mode 1 edits the password and is started without a result, so no row is refreshed
			// afterwards.
			startFragment(ModifyAttrsFragment.getInstance(1, mDeviceItem, null));
			break;
		case R.id.btn_remove_device:
			deleteDevice();
			break;
		default:
			break;
		}
	}

	private void deleteDevice() {
		// The device name is formatted into the confirmation title; the answer goes to
		// OnDeleteDeviceObserver.
		DlgHelper.show(mContext, String.format(getString(R.string.title_dlg_home_delete_device), mDeviceItem.device_name), R.string.cancel, R.string.ok, new OnDeleteDeviceObserver(mDeviceItem));
	}

	/**
	 * Delete camera
	 */
	/*package*/class OnDeleteDeviceObserver implements DialogInterface.OnClickListener {

		final DeviceItem delItem;
		public OnDeleteDeviceObserver(DeviceItem item) {
			delItem = item;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts; any other button just closes the dialog.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
				HttpResult.OnCommonListener delObserver = new HttpResult.OnCommonListener() {
					@Override
					public void onResult(int resultCode) {
						// Dismissed before the validity check, so the loading dialog closes even
						// if the fragment has gone.
						dlg.dismiss();
						if(!isFragmentValid()) {
							return;
						}
						if (NetUtil.IsSuccess(resultCode)) {
							// On success the device list is refreshed first, then event 100 is
							// posted and the screen closes whatever the refresh result; if there
							// is no current DeviceMgr, the screen stays open.
							DeviceMgr mDeviceMgr = DeviceMgr.getCurrInstance();
							if(mDeviceMgr != null) {
								mDeviceMgr.refreshDevices(new DeviceMgr.OnRefreshDevicesListener() {
									@Override
									public void onResult(int resultCode, boolean isChanged, List<DeviceItem> lst) {
										EventMsgUtils.postEventMsg(new EventMsg(100, null));
										finish();
									}
								});
							}
						} else {
							UIHelper.showToast(getActivity(), NetUtil.errorDetail(resultCode));
						}
					}
				};
				DeviceMgr mDeviceMgr = DeviceMgr.getCurrInstance();
				// A group ID takes precedence over delItem; otherwise owned devices are deleted
				// and shared ones go through shareOperate with operation 3.
				if(!TextUtils.isEmpty(mGroupId)) {
					DeviceGroup deviceGroup = (DeviceGroup)DeviceMgr.getInstanceDevice(mGroupId);
					mDeviceMgr.deleteGroup(deviceGroup, delObserver);
				} else {
					if (delItem.isOwned()) {
						mDeviceMgr.deleteDevice(delItem.physical_id, delObserver);
					} else if (delItem.isShared()){
						mDeviceMgr.shareOperate(delItem, 3, delObserver);
					}
				} 
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored.
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == REQUEST_DEVICE_NAME) {
				setItemValue(mItemDevname, mDeviceItem.device_name);
			} else if(requestCode == REQUEST_VERSION) {
				// Drops IDs whose device no longer reports an upgrade; IDs unknown to DeviceMgr
				// are kept.
				Iterator<String> iterator = mUpGradeDevIds.iterator();
				while(iterator.hasNext()) {
					String devId = iterator.next();
					DeviceItem device = DeviceMgr.getInstanceDevice(devId);
					if(device != null && !device.canUpgrade()) {
						iterator.remove();
					}
				}

				// The row returns to the gray version text only when every upgrade is done and
				// setUpgradeOk returns true.
				if(mUpGradeDevIds.size() <= 0) {
					if(mDeviceItem.setUpgradeOk()) {
						setTextAndColor(mItemVersion, mDeviceItem.version(), Color.GRAY);
					}
				}
			} else if(requestCode == REQUEST_TIME_ZONE && data != null) {
				TimeZoneItem time_zone = (TimeZoneItem) data.getSerializableExtra("time_zone_item");
				// Stored on the device item as well, so a later picker launch sees the new zone.
				mDeviceItem.time_zone = time_zone.getTimezone(); 
				setTimezone(time_zone);
			}
		}
	}

	private void setItemValue(View view, String value) {
		// Both helpers assume the row is a TextTextItemView; any other view makes the cast fail.
		TextTextItemView item = (TextTextItemView) view;
		item.getValueView().setText(value);
	}

	private void setTextAndColor(View view, String value, int color) {
		TextTextItemView item = (TextTextItemView) view;
		item.getValueView().setTextColor(color);
		item.getValueView().setText(value);
	}
}
