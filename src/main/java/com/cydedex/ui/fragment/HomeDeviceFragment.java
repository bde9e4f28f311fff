/*
 * Shows the home list of the user's devices and keeps it current. Devices come from DeviceMgr: a
 * cached read at setup and a network refresh on start or on pull. setDeviceList splits them into
 * owned, shared and cancel-share lists for DeviceAdapter. filterDeviceList keeps online non-group
 * devices in mOnlineDevlist, whose JSON form is cached in mRefreshList and sent to ImageMgr every
 * 30 seconds while the fragment is resumed. A DeviceMgr observer and three broadcast actions patch
 * the adapter between full reloads. Row buttons open detail, share, setting, upgrade and playback
 * screens.
 */
package com.cydedex.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.cydedex.R;
import com.cydedex.data.AccessItem;
import com.cydedex.data.DbellItem;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.ImageItem;
import com.cydedex.data.PivotItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.SerializeItem;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.ImageMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.pulltorefresh.XListView;
import com.cydedex.ui.activity.ShareDeviceActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.UpdateDeviceActivity;
import com.cydedex.ui.adapter.DeviceAdapter;
import com.cydedex.ui.devadd.AddDeviceFragment;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingFragment;
import app.device.preset.PresetFragment;
import com.cydedex.ui.doorbell.MessageListFragment;
import alert.home.AlarmListFragment;
import com.cydedex.ui.light.LightOptionActivity;
import com.cydedex.ui.light.RepeaterNightLightSetFragment;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.DoorbellCameraPlayActivity;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak") public class HomeDeviceFragment extends StandardFragment{
	/**
	 * Period in milliseconds (30 s) between background image refreshes, armed in onResume and
	 * removed in onPause.
	 */
	protected static final int REFRESH_DEV_IMG_IN_BACKGROUND_TIME = 30000;
	/**
	 * Request codes passed to startActivityForResult. onActivityResult tells the returning screens
	 * apart by these values.
	 */
	public static final int REQUEST_DEVICE_ADD = 5;
	public static final int REQUEST_SETTING_TEMP = 7;
	public static final int REQUEST_SETTING_LIGHT = 6;

	private ProgressBar mLoadingProgress = null;
	/**
	 * False until the first network refresh reports back. Before that, an empty cached list shows
	 * the progress bar rather than the empty view.
	 */
	private Boolean mLoadingComplete = false;

	final IntervalTimer mRefreshDevImgInBackgroundTimer = new IntervalTimer();
	/**
	 * Online, non-group devices whose images are refreshed in the background. Any change to it
	 * must reset mRefreshList so the JSON is rebuilt.
	 */
	final List<OnlineDevice> mOnlineDevlist = new ArrayList<OnlineDevice>();
	/**
	 * Cached JSON built from mOnlineDevlist. Null means it must be rebuilt on the next timer tick.
	 */
	private String mRefreshList = null;

	/**
	 * Receives device changes from DeviceMgr and patches the adapter in place. It does nothing
	 * once the adapter has been cleared in onDestroyView.
	 */
	DeviceMgr.OnDeviceChangedObserver mOnDeviceChangedObserver = new DeviceMgr.OnDeviceChangedObserver() {
		
		@Override
		public void onChanged(String devid, int token, DeviceItem value) {
			if (mDeviceAdapter != null && isFragmentValid()) {
				// TOKEN_ADD and TOKEN_DELETE are matched exactly. Any other token is treated as a
				// bit set, so one callback can update online state, power state, name and unread
				// count together.
				switch (token) {
				case DeviceMgr.TOKEN_ADD:
					// New devices go to the top of the list and, if online and not a group, join
					// the background image refresh set.
					mDeviceAdapter.insert(0, value);
					addToDeviceList(value);
					mDeviceAdapter.notifyDataSetChanged();
					showDeviceEmpty(Utils.isEmpty(mDeviceAdapter.getList()));
					break;
				case DeviceMgr.TOKEN_DELETE:
					mDeviceAdapter.remove(devid);
					mDeviceAdapter.notifyDataSetChanged();
					showDeviceEmpty(Utils.isEmpty(mDeviceAdapter.getList()));
					break;
				default:
					if ((token & DeviceMgr.TOKEN_DEV_ONLINE) != 0) {
						mDeviceAdapter.updateOnline(devid, value.device_online);
						mDeviceAdapter.notifyDataSetChanged();
					}
					if ((token & DeviceMgr.TOKEN_DEV_TURNON) != 0) {
						mDeviceAdapter.updateDeviceon(devid, value);
						mDeviceAdapter.notifyDataSetChanged();
					}
					if ((token & DeviceMgr.TOKEN_DEV_NAME) != 0) {
						mDeviceAdapter.updateName(devid, value.device_name);
						mDeviceAdapter.notifyDataSetChanged();
					}
					if ((token & DeviceMgr.TOKEN_MSG_NUM) != 0) {
						mDeviceAdapter.updateMsgNumber(devid, value.no_read_num);
						mDeviceAdapter.notifyDataSetChanged();
					}
					// Expand updates are applied only to simple doorbells. Other device types
					// carrying this bit are ignored.
					if ((token & DeviceMgr.TOKEN_EXPAND) != 0 && (value instanceof DbellItem)) {
						DbellItem bell = (DbellItem)value;
						if (bell.isSimpleDbell()) {
							mDeviceAdapter.updateExpand(bell);
							mDeviceAdapter.notifyDataSetChanged(1);
						}
					}
					break;
				}
			}
		}
	};

	/**
	 * Listens for alerts, share changes and list-refresh requests sent within the app. It is
	 * registered in initViewsAndEvents and unregistered in onDestroy.
	 */
	final BroadcastReceiver mBroadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("com.evdavel.receive.RECEIVE_ALERT.ACTION")) {
				final PushAlarmInfo info = (PushAlarmInfo)intent.getSerializableExtra("alarm_info");
				if (info != null && mDeviceAdapter != null) {
					DeviceItem item = mDeviceAdapter.getItem(info.dev_id);
					if (item != null) {
						// Stores an unread count one higher than the adapter's current value for
						// the device that raised the alert. Devices not in the adapter are
						// skipped.
						mDeviceMgr.saveMsgNumber(item.physical_id, item.no_read_num+1, null);
					}
				}
			}else if (action.equals("com.evdavel.receiver.SHARE_OPERATE.ACTION")) {
				//After each device share status changed, refresh devlist.
				loadDevices(true);
			}else if(action.equals("com.evdavel.receiver.REFRESH_DEVLIST.ACTION")){
				// The flag is true only between onStart and onStop, so refresh requests arriving
				// while the fragment is stopped do not trigger a reload.
				boolean isRefresh = Profile.readBool("action_refresh_devlist", false);
				if(isRefresh){
					loadDevices(true);
				}
			}
		}
	};

	private OnLoadCompleteListener mOnLoadCompleteListener = null;

	/**
	 * Dispatches taps on the per-row buttons by view id, and handles image taps and long presses
	 * on a row.
	 */
	final DeviceAdapter.OnItemEventListener mOnItemClickObserver = new DeviceAdapter.OnItemEventListener() {
		
		@Override
		public void onBtnClick(View v, DeviceItem item) {
			switch (v.getId()) {
			case R.id.msg_btn_cloud:
				Intent intent = new Intent(getActivity(), StandardActivity.class);
				intent.putExtra("extra_fragment", BrowserFragment.class);
				intent.putExtra("load_title", getString(R.string.title_cloud_ad));
				intent.putExtra("load_url", "http://www.vendor.example/cloud/");
				startActivity(intent);
				break;

			case R.id.msg_btn_alert:
				Intent alertIntent = new Intent(mContext, StandardActivity.class);
				alertIntent.putExtra("extra_fragment", AlarmListFragment.class);
				alertIntent.putExtra("device_item", item);
				startActivity(alertIntent);
				
				//Clear message count
				mDeviceMgr.saveMsgNumber(item.physical_id, 0, null);
				break;

			case R.id.btn_cancel_share:
				// The share buttons map to share operation codes: cancel share sends 8, refuse
				// sends 3 and accept sends 4. shareOperate decides from the same codes how the row
				// changes.
				shareOperate(item, 8);
				break;
				
			case R.id.msg_btn_message:
				if (item.isOnline()) {
					Intent msgListIntent = new Intent(mContext, StandardActivity.class);
					msgListIntent.putExtra("device_id", item.physical_id);
					msgListIntent.putExtra("extra_fragment", MessageListFragment.class);
					startActivity(msgListIntent);
				}else {
					UIHelper.showCenterToast(mContext, R.string.device_is_offline);
				}
				break;

			case R.id.msg_btn_light:
				if (item.isOnline()) {
					Intent lightIntent = new Intent(mContext, LightOptionActivity.class);
					lightIntent.putExtra("device_id", item.physical_id);
					startActivityForResult(lightIntent, REQUEST_SETTING_LIGHT);
				}else {
					UIHelper.showCenterToast(mContext, R.string.device_is_offline);
				}
				break;

			case R.id.btn_share_refuse:
				shareOperate(item, 3);
				break;
			case R.id.btn_share_accept:
				shareOperate(item, 4);
				break;
				
			case R.id.msg_btn_temp:
				Intent humIntent = new Intent(mContext, TemperatureActivity.class);
				humIntent.putExtra("device_id", item.physical_id);
				startActivityForResult(humIntent, REQUEST_SETTING_TEMP);
				break;

			case R.id.msg_btn_humidity:
				Intent humidIntent = new Intent(mContext, HumidActivity.class);
				humidIntent.putExtra("device_id", item.physical_id);
				startActivityForResult(humidIntent, REQUEST_SETTING_TEMP);
				break;

			case R.id.msg_btn_night_light:
				Intent nightLightIntent = new Intent(mContext, StandardActivity.class);
				nightLightIntent.putExtra("device_id", item.physical_id);
				nightLightIntent.putExtra("extra_fragment", RepeaterNightLightSetFragment.class);
				startActivity(nightLightIntent);
				break;

			case R.id.iv_set_icon:
				if (item.isOnline()) {
					Intent setIntent = new Intent(mContext, StandardActivity2.class);
					setIntent.putExtra("extra_fragment", DeviceSettingFragment.class);
					setIntent.putExtra("extra_physical_id", item.physical_id);
					startActivity(setIntent);
				}else {
					UIHelper.showCenterToast(mContext, R.string.device_is_offline);
				}
				break;

			case R.id.ls_alt_switch:
				// The switch view itself is passed on so its loading state can be shown while the
				// request runs.
				switchUserNotification((LoadingSwitch)v, item);
				break;
			
			default:
				break;
			}
		}
		
		@Override
		public void onImageClick(View v, DeviceItem item, int channel) {
			if (Utils.isNetworkOk(mContext)) {
				// Without a network only a toast is shown. An online device that can upgrade and
				// is flagged as a forced upgrade opens the upgrade prompt instead of playback.
				if (item.isOnline() &&item.canUpgrade() && item.isForceUpgrade()) {
					startForceUpgrade(item);
				}else {
					startPlayActivity(item, channel);
				}
			}
			else {
				UIHelper.showCenterToast(getActivity(), R.string.tip_network_unavailable);
			}
		}
		
		@Override
		public void onItemLongClick(View v, DeviceItem item) {
			// Asks for confirmation. OnDeleteDeviceObserver chooses the actual delete call by
			// device kind.
			DlgHelper.show(mContext, String.format(getString(R.string.title_dlg_home_delete_device), item.device_name)
							, R.string.cancel, R.string.ok, new OnDeleteDeviceObserver(item));
		}
	};
	
	final IntervalTimer.OnTimerListener mRefreshDevImgInBackgroundTimerListener = new IntervalTimer.OnTimerListener() {
		@Override
		public void onTimer(int times) {
			loadDeviceImagesInBackground();
		}
	};
	
	final XListView.IXListViewListener mXListViewObserver = new XListView.IXListViewListener() {

		@Override
		public void onRefresh() {
			//refresh
			if (!loadDevices(true)) {
				mListView.stopRefresh();
			}
		}

		@Override
		public void onLoadMore() {
		}
	};
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private View mRoot;
	private XListView mListView;
	private DeviceAdapter mDeviceAdapter;
	private DeviceMgr mDeviceMgr;
	private ImageMgr mImageMgr;
	private View mRLDeviceEmpty;
	private View mDeviceContentContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		
		mRoot = inflater.inflate(R.layout.fragment_device_list, null);
		return mRoot;
	}

	@Override
	protected void initViewsAndEvents() {
		// The managers must be set before loadDevices is called below, because both load paths go
		// through mDeviceMgr.
		mDeviceMgr = DeviceMgr.getCurrInstance();
		mImageMgr = ImageMgr.getCurrInstance();
		mDeviceMgr.addObserver(mOnDeviceChangedObserver);
		
		setTitle(R.string.title_home);
		mRLDeviceEmpty = mRoot.findViewById(R.id.rl_device_empty);
		mDeviceContentContainer = mRoot.findViewById(R.id.ll_device_content);
		mListView = mRoot.findViewById(R.id.device_list);
		mLoadingProgress = mRoot.findViewById(R.id.progress_loading_device);
		mListView.setXListViewListener(mXListViewObserver);

		registerForContextMenu(mListView);

		// Calling with null creates the adapter and attaches it to the list view, so later
		// callbacks find a non-null adapter.
		setDeviceList(null);
		mListView.hideFoot();
		// Cached read, not a network refresh. onStart performs the refresh.
		loadDevices(false);
		
		mRLDeviceEmpty.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAddDeviceActivity();
			}
		});
		
		//////////////////////////////////////////////////////////////////////////////////
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evdavel.receive.RECEIVE_ALERT.ACTION");
		intentFilter.addAction("com.evdavel.receiver.SHARE_OPERATE.ACTION");
		intentFilter.addAction("com.evdavel.receiver.REFRESH_DEVLIST.ACTION");
		// Not exported: only broadcasts from this app reach the receiver.
		ContextCompat.registerReceiver(mContext, mBroadReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Background image refresh runs only while the fragment is resumed.
		mRefreshDevImgInBackgroundTimer.addTimer(mRefreshDevImgInBackgroundTimerListener, REFRESH_DEV_IMG_IN_BACKGROUND_TIME);
	}

	@Override
	public void onPause() {
		mRefreshDevImgInBackgroundTimer.removeTimer(mRefreshDevImgInBackgroundTimerListener);
		super.onPause();
	}

	@Override
	public void onStart() {
		// Marks the list as visible for the REFRESH_DEVLIST broadcast, then always reloads from
		// the network.
		Profile.writeBool("action_refresh_devlist", true);
		loadDevices(true);
		super.onStart();
	}

	@Override
	public void onStop() {
		Profile.writeBool("action_refresh_devlist", false);
		super.onStop();
	}

	@Override
	 public void onDestroyView() {
		 unregisterForContextMenu(mListView);
		 // The adapter and list view are nulled so that late network callbacks, which check them
		 // or isFragmentValid, skip UI work.
		 mRefreshDevImgInBackgroundTimer.clearTimer();
		 mListView = null;
		 mDeviceAdapter = null;
		 super.onDestroyView();
	 }
	
	@Override
	public void onDestroy() {
		if (mContext != null) {
			// Unregisters with the same context the receiver was registered on. The null check
			// keeps a second call from unregistering twice.
			mContext.unregisterReceiver(mBroadReceiver);
			mContext = null;
		}
		
		mDeviceMgr.removeObserver(mOnDeviceChangedObserver);
		super.onDestroy();
	}
	
	public void startAddDeviceActivity() {
		Intent intent = new Intent(mContext, StandardActivity.class);
		intent.putExtra("extra_fragment", AddDeviceFragment.class);
		intent.putExtra("add_to_back_stack", true);
		startActivityForResult(intent, REQUEST_DEVICE_ADD);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_SETTING_LIGHT) {
				loadDevices(true);//reload device list
			}
			else if (requestCode == REQUEST_SETTING_TEMP) {
				mDeviceAdapter.notifyDataSetChanged();
			}else if (requestCode == REQUEST_DEVICE_ADD) {
				if (data != null && data.hasExtra("devices")) {
					List<DeviceItem> lst = (List<DeviceItem>)data.getSerializableExtra("devices");
					if (data.hasExtra("add_dev_type")) {
						int addType = data.getIntExtra("add_dev_type", -1);
						switch (addType) {
						case 0:
						case 1:
							shareNewDevices(lst);
							break;
						case 2:
							createPresetWithNewAccess(lst);
							break;
							
						default:
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the boolean that DeviceMgr gives back. With refresh true, OnLoadDevicesObserver
	 * handles the result. Otherwise the cached list is shown, and the empty view appears only
	 * after the first refresh has completed and both the list and the adapter are empty.
	 */
	private boolean loadDevices(boolean refresh) {
		return refresh ? mDeviceMgr.refreshDevices(new OnLoadDevicesObserver()) 
					   : mDeviceMgr.getDevices(new DeviceMgr.OnGetDevicesListener() {
					
						@Override
						public void onResult(List<DeviceItem> list) {
							if (isFragmentValid()) { 
								setDeviceList(list);
								showLoadingPage(!mLoadingComplete && Utils.isEmpty(list));
								showDeviceEmpty(mLoadingComplete && Utils.isEmpty(list) && Utils.isEmpty(mDeviceAdapter.getList()));
							}
						}
					});
	}
	
	/**
	 * Timer callback. It sends the cached online-device JSON to ImageMgr and redraws only when the
	 * call succeeded and reported that images changed.
	 */
	private void loadDeviceImagesInBackground() {
		String list = getRefreshImgList();
		if (!TextUtils.isEmpty(list)) {
			mImageMgr.refreshImages(list, new ImageMgr.OnRefreshImagesListener() {
				
				@Override
				public void onResult(int result, boolean updated, List<ImageItem> list) {
					if (isFragmentValid() && NetUtil.IsSuccess(result) && updated && mDeviceAdapter != null) {						
						mDeviceAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	/**
	 * Sorts devices by is_owner: 2 goes to lstShare, 5 to lstCancelShare, and every other value to
	 * the main list. Each list stays null when no device falls into it. Only the main list feeds
	 * the online and group bookkeeping.
	 */
	private void setDeviceList(List<DeviceItem> list) {
		if (mDeviceAdapter == null) {
			mDeviceAdapter = new DeviceAdapter(mContext);
			mDeviceAdapter.setOnItemEventListener(mOnItemClickObserver);
			mListView.setAdapter(mDeviceAdapter);
		}
		
		List<DeviceItem> lst=null, lstShare=null, lstCancelShare=null;
		if (!Utils.isEmpty(list)) {
			for (DeviceItem item : list) {
				switch (item.is_owner) {
				case 2:
					if (lstShare == null) {
						lstShare =new ArrayList<DeviceItem>();
					}
					lstShare.add(item);
					break;
				case 5:
					if (lstCancelShare == null) {
						lstCancelShare =new ArrayList<DeviceItem>();
					}
					lstCancelShare.add(item);
					break;
				default:
					if (lst == null) {
						lst = new ArrayList<DeviceItem>();
					}
					lst.add(item);
					break;
				}
			}
		}
		
		filterDeviceList(lst);
		
		mDeviceAdapter.setList(lst, lstShare, lstCancelShare);
		mDeviceAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds the background refresh set from scratch and clears the cached JSON. Groups are
	 * gathered first and filled only after the scan, so each group can pick its members from the
	 * whole list.
	 */
	private void filterDeviceList(List<DeviceItem> lst) {
		List<DeviceGroup> groups = null;
		mRefreshList = null;
		mOnlineDevlist.clear();
		
		if (!Utils.isEmpty(lst)) {
			for (DeviceItem item : lst) {
				if (item.isOnline() && !item.isGroup()) {
					mOnlineDevlist.add(new OnlineDevice(item));
				}
				
				if (item.isGroup()) {
					if (groups == null) {
						groups = new ArrayList<DeviceGroup>();
					}
					groups.add((DeviceGroup)item);
				}
			}
		}
		
		if (groups != null) {
			for (DeviceGroup group : groups) {
				group.fillDevices(lst);//fill devices to group
			}
		}
	}
	
	/**
	 * Builds the JSON lazily and reuses it until invalidated. With two online devices it yields an
	 * array of two objects, each holding physical_id and dev_type. It returns null when there are
	 * no online devices or when building failed, and building is then retried on the next tick.
	 */
	private String getRefreshImgList() {
		if (mRefreshList == null && mOnlineDevlist.size() > 0) {
			JSONArray jsonArr = new JSONArray();
			JSONObject obj;
			try {
				for (OnlineDevice item : mOnlineDevlist) {
					obj = new JSONObject();
					obj.put("physical_id", item.physical_id);
					obj.put("dev_type", item.type());
					jsonArr.put(obj);	
				}
				
				mRefreshList = jsonArr.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return mRefreshList;
	}
	
	protected void addToDeviceList(DeviceItem item) {
		// Offline devices and groups are not added, matching the rule in filterDeviceList.
		if (mOnlineDevlist != null && item != null && item.isOnline() && !item.isGroup()) {
			mOnlineDevlist.add(new OnlineDevice(item));
			mRefreshList = null;
		}
	}
	
	/**
	 * A group is handled by recursing into its member devices. A plain device removes only the
	 * first entry with the same physical_id, and the loop breaks right after the removal so
	 * iteration does not continue over the changed list.
	 */
	protected void removeFromDeviceList(DeviceItem item) {
		if (item.isGroup()) {
			DeviceGroup group = (DeviceGroup)item;
			if (group.devices != null) {
				for (DeviceItem it : group.devices) {
					removeFromDeviceList(it);
				}
			}
		}else if (mOnlineDevlist != null) {
			for (OnlineDevice it : mOnlineDevlist) {
				if (it.physical_id.equals(item.physical_id)) {
					mOnlineDevlist.remove(it);
					mRefreshList = null;
					break;
				}
			}
		}
	}

	/**
	 * Minimal snapshot of a device (id and type) kept for the image refresh request.
	 */
	class OnlineDevice extends SerializeItem {
		private static final long serialVersionUID = 1L;
		public String physical_id;
		protected int device_type;
		
		public OnlineDevice() {}
		public OnlineDevice(DeviceItem item) {
			if (item != null) {
				physical_id = item.physical_id;
				device_type = item.type();
			}
		}
		
		public int type() {
			return device_type;
		}
		
		@Override
		public boolean fromJsonObj(JSONObject jsonObj) {
			boolean ok = false;
			
			try {
				physical_id = jsonObj.getString("physical_id");
				device_type = jsonObj.getInt("device_type");
				ok = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ok;
		}
	}
	
	class OnDeleteDeviceObserver implements DialogInterface.OnClickListener {
		final DeviceItem delItem;
		
		public OnDeleteDeviceObserver(DeviceItem item) {
			delItem = item;
		}
		
		/**
		 * Only the positive button acts. A loading dialog stays up until the server answers. On
		 * success the row is dropped from the adapter and from the image refresh set.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
				HttpResult.OnCommonListener delObserver = new HttpResult.OnCommonListener() {
					
					@Override
					public void onResult(int result) {
						if (isFragmentValid()) {
							dlg.dismiss();
							if (NetUtil.IsSuccess(result)) {
								mDeviceAdapter.remove(delItem.physical_id);
								removeFromDeviceList(delItem);
								mDeviceAdapter.notifyDataSetChanged();
							}else {
								UIHelper.showToast(getActivity(), NetUtil.errorDetail(result));
							}
						}
					}
				};
				// Groups, owned devices and shared devices each use a different server call.
				// Shared devices send share operation 3. An item that is none of these gets no
				// request, and its loading dialog is not dismissed.
				if (delItem.isGroup()) {
					mDeviceMgr.deleteGroup((DeviceGroup)delItem, delObserver);
				}else if (delItem.isOwned()) {
					mDeviceMgr.deleteDevice(delItem.physical_id, delObserver);
				}else if (delItem.isShared()) {
					//SHARE
					mDeviceMgr.shareOperate(delItem, 3, delObserver);
				}
			}
		}
	}

	 /**
	  * Handles the result of a network refresh for both startup and pull-to-refresh.
	  */
	 class OnLoadDevicesObserver implements DeviceMgr.OnRefreshDevicesListener {

		@Override
		public void onResult(int result, boolean updated, List<DeviceItem> lst) {
			if (isFragmentValid() && mListView != null) {
				mListView.stopRefresh();
				showLoadingPage(false);
				
				if (NetUtil.IsSuccess(result)) {
					mListView.setRefreshTime(TimeUtils.getCurFormatTime("hh:mm:ss a"));					
					if (updated) {
						setDeviceList(lst);
					}
					
					//check accessory battery levels in background
					new Thread(new CheckBatteryLevelTask(lst)).start();
				}
				else if(!NetUtil.isTokenInvalid(result)){
					UIHelper.showToast(mContext, NetUtil.errorDetail(result));
				}
				
				boolean isEmpty = Utils.isEmpty(lst) && Utils.isEmpty(mDeviceAdapter.getList());
				showDeviceEmpty(isEmpty);
				
				// The load-complete listener fires at most once, on the first refresh result, and
				// is then dropped.
				if (!mLoadingComplete) {
					mLoadingComplete = true;
					if (mOnLoadCompleteListener != null) {
						mOnLoadCompleteListener.onComplete(isEmpty);
						mOnLoadCompleteListener = null;//free
					}
				}
			}
		}
	}
	
	/**
	 * Runs off the UI thread, so any dialog it triggers goes through runOnUiThread in
	 * showLowBatteryLevelDlg.
	 */
	class CheckBatteryLevelTask implements Runnable {
		
		private List<DeviceItem> mList = null;
		
		public CheckBatteryLevelTask(List<DeviceItem> list) {
			mList = list;
		}

		@Override
		public void run() {
			long lasttimeAlert = Profile.readLong("battery_level_lasttime_alert", 0L);
			
			//at most one alert per day
			if (System.currentTimeMillis() - lasttimeAlert >= 86400000L){
				if (mList != null) {
					checkPivotBatteryLevel(mList);					
				}
			}
		}
	}
	
	/**
	 * Switches between the progress bar and the list only when the list's current visibility
	 * differs, so repeated calls do nothing.
	 */
	protected void showLoadingPage(boolean show) {
		if (mListView != null) {
			if (show && mListView.getVisibility() == View.VISIBLE) {
				mLoadingProgress.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
			else if (!show && mListView.getVisibility() != View.VISIBLE) {
				mLoadingProgress.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	protected void showDeviceEmpty(boolean show) {
	    if (show) {
            mRLDeviceEmpty.setVisibility(View.VISIBLE);
            mDeviceContentContainer.setVisibility(View.GONE);
		}
	    else {
	        mRLDeviceEmpty.setVisibility(View.GONE);
	        mDeviceContentContainer.setVisibility(View.VISIBLE);
		}
	}
	
	protected void gotoShareActivity(List<DeviceItem> lst) {
		Intent intent = new Intent(mContext, ShareDeviceActivity.class);
		intent.putExtra("device_list", (Serializable)lst);
		startActivity(intent);
	}
	
	public void setLoadCompleteListener(OnLoadCompleteListener l) {
		mOnLoadCompleteListener = l;
	}
	
	public interface OnLoadCompleteListener {
		void onComplete(boolean empty);
	}
	
	/**
	 * Confirming opens the upgrade screen with REQUEST_SETTING_LIGHT, so a successful upgrade
	 * reloads the device list.
	 */
	protected void startForceUpgrade(final DeviceItem item) {
		DlgHelper.show(mContext, String.format(mContext.getString(R.string.dlg_force_upgrade_content), item.device_name)//message
				, String.format(mContext.getString(R.string.dlg_force_upgrade_now), item.device_name), false//ok
				, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mContext, UpdateDeviceActivity.class);
						intent.putExtra("device_id", item.physical_id);
						startActivityForResult(intent, REQUEST_SETTING_LIGHT);
					}
				});
	}
	
	/**
	 * Chooses the player by device type. Camera-like types and groups also receive the tapped
	 * channel, doorbells use their own player, and lamp devices get no channel. Any other type
	 * opens nothing.
	 */
	protected void startPlayActivity(DeviceItem item, int channel) {
		Intent intent = null;
		
		switch (item.type()) {
		case DeviceItem.DEV_TYPE_Ipc:
		case DeviceItem.DEV_TYPE_Nvr:
		case DeviceItem.DEV_TYPE_Dvr:
		case DeviceItem.DEV_TYPE_Pivot:
		case DeviceItem.DEV_TYPE_GardenLamp:
			intent = new Intent(mContext, CameraPlayActivity.class);
			intent.putExtra("device_item", item);
			intent.putExtra("device_channel", channel);
			break;

		case DeviceItem.DEV_TYPE_DBell:
		case DeviceItem.DEV_TYPE_SBell:
			intent = new Intent(mContext, DoorbellCameraPlayActivity.class);
			intent.putExtra("device_item", item);
			break;

		case DeviceItem.DEV_TYPE_DLamp:
			intent = new Intent(mContext, CameraPlayActivity.class);
			intent.putExtra("device_item", item);
			break;

		case DeviceItem.DEV_TYPE_Group:
			intent = new Intent(mContext, CameraPlayActivity.class);
			intent.putExtra("device_item", item);
			intent.putExtra("device_channel", channel);
			break;

		default:
			break;
		}
		
		if (intent != null) {
			startActivity(intent);
		}
	}

	protected void switchUserNotification(final LoadingSwitch switcher, final DeviceItem item) {
		int newValue;
		if (item.isNotifyon()) {
			newValue = 0;
			// A temporary value is written before the request is sent. It is replaced by newValue
			// only on success, and on failure the temporary value stays in the item.
			item.notifications = -61441;
		}else {
			newValue = 1;
			item.notifications = -61442;
		}
		
		// State 2 is held while the request is pending. The callback then sets 1 or 0 from the
		// item's notify state.
		switcher.setState(2);
		mDeviceMgr.modifySetting(item.physical_id, "notifications", newValue, new HttpResult.OnCommonListener() {
			
			@Override
			public void onResult(int result) {
				if (NetUtil.IsSuccess(result)) {
					item.notifications = newValue;
					if (item.isNotifyon()) {
						UIHelper.showCenterToast(mContext, R.string.tip_notification_turn_on);
					}else {
						UIHelper.showCenterToast(mContext, R.string.tip_notification_turn_off);
					}
				}else {
					UIHelper.showCenterToast(mContext, NetUtil.errorDetail(result));
				}
				
				// Rows are reused, so the switch is updated only if it still shows the same item.
				if ((DeviceItem)switcher.getTag() == item) {
					if (item.isNotifyon()) {
						switcher.setState(1);
					}else {
						switcher.setState(0);
					}
				}
			}
		});
	}

	protected void shareOperate(final DeviceItem item, final int operate) {
		final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
		mDeviceMgr.shareOperate(item, operate, new HttpResult.OnCommonListener() {
			
			@Override
			public void onResult(int result) {
				// The loading dialog is dismissed before the validity check, so it closes even
				// when the fragment has gone.
				dlg.dismiss();
				if (!isFragmentValid() || mDeviceAdapter == null) {
					return;
				}
				if (NetUtil.IsSuccess(result)) {
					switch (operate) {
					case 3:
					case 8:
						// Refused and cancelled shares set is_owner to 3 and drop the row. An
						// accepted share sets is_owner to 0 and re-sorts through refreshList
						// instead of removing the row.
						item.is_owner = 3;
						mDeviceAdapter.remove(item.physical_id);
						break;
					case 4:
						item.is_owner = 0;
						mDeviceAdapter.refreshList();//here could not remove from list;
						break;

					default:
						break;
					}
					
					mDeviceAdapter.notifyDataSetChanged();
				}else {
					UIHelper.showToast(mContext, NetUtil.errorDetail(result));
				}
			}
		});
	}

	/**
	 * Removes device types 15 and 16 from the caller's list in place before offering to share. An
	 * empty list after filtering shows nothing. One device gets singular wording and several get
	 * plural.
	 */
	protected void shareNewDevices(final List<DeviceItem> lst) {
		//device types 15 and 16 are not offered for sharing
		for (Iterator<DeviceItem> it = lst.iterator(); it.hasNext();) {
			DeviceItem item = it.next();
			if (item.type() == 15 || item.type() == 16) {
				it.remove();
			}
		}
		
		if (!Utils.isEmpty(lst)) {
			String title = String.format(getString(R.string.txt_adddev_succ_share_title), getString(R.string.txt_Device));
			String content = String.format(getString(R.string.txt_adddev_succ_share_content), getString(R.string.txt_it));
			
			if (lst.size() > 1) {
				title = String.format(getString(R.string.txt_adddev_succ_share_title), getString(R.string.txt_Devices));
				content = String.format(getString(R.string.txt_adddev_succ_share_content), getString(R.string.txt_them));
			}
			
			DlgHelper.show(mContext, title, content, R.string.later, R.string.txt_new_device_to_share, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						gotoShareActivity(lst);
					}
				}
			});
		}
	}
	
	/**
	 * Looks only at the first device and expects the list to hold at least one. The prompt appears
	 * only when extend 25 is valid. The preset screen is given the device as looked up by
	 * physical_id in account.DeviceManager, not the item from the result.
	 */
	protected void createPresetWithNewAccess(List<DeviceItem> lst) {
		final DeviceItem devItem = lst.get(0);
		if (devItem.isExtendValid(25)) {
			DlgHelper.show(mContext, R.string.dlg_title_preset_pivot_new_access
								, R.string.later, R.string.txt_set_now, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											Intent intent = new Intent(mContext, StandardActivity.class);
											intent.putExtra("extra_fragment", PresetFragment.class);
											intent.putExtra("device_item", account.DeviceManager.getInstance().getDevice(devItem.physical_id));
											startActivity(intent);
										}
									}
								});
		}
	}
	
	/**
	 * Collects physical ids in list order. Null or empty input gives null rather than an empty
	 * list.
	 */
	public static List<String> getIdFromItem(List<DeviceItem> items) {
		List<String> idList = null;
		if (!Utils.isEmpty(items)) {
			idList = new ArrayList<String>();
			for (DeviceItem item : items) {
				idList.add(item.physical_id);
			}
		}
		
		return idList;
	}
	
	/**
	 * The activity is captured before posting, so the dialog uses the activity that was current
	 * when the check ran. Viewing details opens device settings for the pivot.
	 */
	protected void showLowBatteryLevelDlg(boolean isQuit, final DeviceItem item) {
		final Activity activity = getActivity();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				DlgHelper.show(activity, R.string.tip_accessory_is_low_on_power, R.string.cancel, R.string.txt_view_details, false
							, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										Intent intent = new Intent(mContext, StandardActivity2.class);
										intent.putExtra("extra_fragment", DeviceSettingFragment.class);
										intent.putExtra("extra_physical_id", item.physical_id);
										startActivity(intent);
									}
								}
							});
			}
		});
	}
	
	/**
	 * check whether a pivot's access devices have a low battery level and pop up a dialog
	 * for the first one found, scanning leading pivots of the list
	 * @param list devices to check
	 */
	public void checkPivotBatteryLevel(List<DeviceItem> list){
		// isShow limits the dialog to one per call.
		boolean isShow = false;
		
		for (DeviceItem item : list){
			// The scan stops at the first null or non-type-7 item. With [pivot A, camera, pivot
			// B], only A is checked, and with a camera first nothing is checked.
			if (item == null || item.type() != 7 || isShow){
				break;
			}
			PivotItem pivot =  (PivotItem)item;
			ArrayList<AccessItem> passive_device = pivot.passive_device;
			
			for(AccessItem access : passive_device){
				// Battery level 2 on any access device of the pivot raises the dialog and stores
				// the time, which starts the 24-hour wait in CheckBatteryLevelTask.
				if (access != null && access.battery_level == 2 
						&& !isShow) {
					showLowBatteryLevelDlg(true, pivot);
					Profile.writeLong("battery_level_lasttime_alert", System.currentTimeMillis());
					isShow = true;
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		if(item.getItemId() ==  R.id.menu_item_add_device){
			startAddDeviceActivity();
			flag = true;
		}else {
			flag = super.onOptionsItemSelected(item);
		}
		
		return flag;
	}
}
