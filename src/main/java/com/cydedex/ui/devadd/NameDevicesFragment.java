/*
 * Shows one row per device found during setup so the user can name each, optionally pick a time
 * zone and enter a local password, then registers or binds the devices. Typed names are written
 * into ItemData entries by TxtWatcher, and convertBindJson turns those entries into the JSON
 * request body. onSubmit picks the path from the status flags: wireless, or smartkit without
 * devId, add through DeviceMgr; smartkit with devId adds through DeviceRequest and then binds;
 * accessory binds straight to the parent devId. Results lead to setAddedDevices (which may create
 * a group), to ContinueIpcFragment, to the main activity, or to a retry dialog that re-enters the
 * same path.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.LanDevInfo;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.database.DeviceTable;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.TimeZoneMgr;
import com.cydedex.manager.UserManager;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.request.AppRequest;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.FuncUtils;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.SearchHelper;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.activity.SelectTimeZone;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Directly connected devices come from the arguments bundle, while accessory entries come only
 * from setAccessInfo, which must be called before initView whenever the status is accessory,
 * because initView iterates mAccessList.
 */
@SuppressLint("ValidFragment")
public class NameDevicesFragment extends CustomFragment
{
	/**
	 * Request code passed to startActivityForResult when the time-zone row is tapped.
	 */
	public static final int REQ_CODE_TIMEZONE = 1;
	/**
	 * Per-device result code that hasThisId treats as a missing ID, which onAddDeviceSuccess maps
	 * to error 2.
	 */
	public static final int NOTHISID_ERROR_CODE = 100100058;
	/**
	 * Per-device result codes that isRegistered treats as already registered, mapped to error 1.
	 */
	public static final int[] REGISTERED_ERROR_CODES = {
		100100057
	};
	
	private ItemsAdapter mListAdapter = null;
	private ImageLoader mImageLoader;
	private View mBtnNext;
	private EditText mEditPwd;
	private ScrollableListView mListView;
	private View mItemTzone;
	private TextView mTvTimezone;
    private List<LanDevInfo> mDeviceList = null;	// 直连设备
    private List<SearchHelper.AccessInfo> mAccessList = null;	// 非直连设备
    private SearchHelper mSeekHelper = null;
    /**
     * Chosen time zone; null until TimeZoneMgr returns a list or the user picks one, and
     * getTimezone returns an empty string while it is null.
     */
    private TimeZoneItem mTimeZone = null;
    
    /**
     * to fragment parameters
     */
	public static NameDevicesFragment getInstance(CustomFragment.StatusInfo status, ArrayList<LanDevInfo> list) {
		// The "device_list" key must match the one onCreate reads back into mDeviceList.
		NameDevicesFragment f = new NameDevicesFragment();
		Bundle b = new Bundle();
		b.putSerializable("status_info", status);
		b.putParcelableArrayList("device_list", list);
		f.setArguments(b);
		return f; 
	}
	
	/**
	 * Returns this so it can be chained after getInstance.
	 */
	public NameDevicesFragment setAccessInfo(List<SearchHelper.AccessInfo> lst, SearchHelper helper) {
		mAccessList = lst;
		mSeekHelper = helper;
		return this;
	}
	
	/**
	 * fragment life
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeviceList = parcelableArrayListFromArguments("device_list");
	}
	
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_add_name_devices, null);
	}
	
	protected void initView(View view, Bundle savedInstanceState) {
		mImageLoader = new ImageLoader();
		mBtnNext = view.findViewById(R.id.btn_submit);
		mEditPwd = view.findViewById(R.id.edit_password);
		mListView = view.findViewById(R.id.lv_device_list);
		mItemTzone = view.findViewById(R.id.item_time_zone);
		mTvTimezone = mItemTzone.findViewById(R.id.tv_timezone);
		
		// Input type is set before the typeface because the password variation changes the font,
		// and setting sans serif afterwards restores the normal look.
		mEditPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEditPwd.setTypeface(Typeface.SANS_SERIF);
		mEditPwd.setOnEditorActionListener(onEditorActionListener);
		
		List<ItemData> list = new ArrayList<ItemData>();
		// The row source must match the isAccessory checks in convertBindJson and bindView, which
		// read info for accessories and item otherwise.
		if (mStatus.isAccessory()) { // 非直连设备
			for (SearchHelper.AccessInfo item : mAccessList) {
				list.add(new ItemData(item));
			}
		} else {
			for (LanDevInfo item : mDeviceList) {
				list.add(new ItemData(item));
			}
		}
		
		mListAdapter = new ItemsAdapter(getActivity(), list);
		mListView.setAdapter(mListAdapter);
		
		mBtnNext.setOnClickListener(onClickListener);
	}
	
	protected void initFragment(Bundle savedInstanceState) {
		// The time-zone row appears for wireless devices and for the first smartkit add (no
		// devId); a smartkit bind with a devId reuses hub_dev_time_zone instead.
		boolean show_timezone = mStatus.isWireless();
		if (mStatus.isSmartkit() && mStatus.devId == null) {
			show_timezone = true;
		}
		
		if (!show_timezone) {
			mItemTzone.setVisibility(View.GONE);
		} else {
			mItemTzone.setOnClickListener(onClickListener);
			mItemTzone.setVisibility(View.VISIBLE);
			TimeZoneMgr.getList(new TimeZoneMgr.OnGetListListener() {
				public void onResult(int rc, List<TimeZoneItem> list) {
					// The list arrives asynchronously, so a detached fragment skips the UI update.
					if (!isFragmentValid()) return;
					if (NetUtil.IsSuccess(rc) && list != null) {
						// Preselects the entry matching the phone's default time zone.
						mTimeZone = TimeZoneMgr.getTimeZone(list, TimeZone.getDefault());
						setTimeZone();
					}
				}
			});
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK || data == null) return;
		
		// Any OK result that carries data replaces the selection, and the label is refreshed from
		// it.
		mTimeZone = (TimeZoneItem)data.getSerializableExtra("time_zone_item");
		setTimeZone();
	}
	
	protected void setTimeZone() {
		if (mTimeZone == null) {
			mTvTimezone.setText(null);
		} else if (Utils.isChineseLanguage()) {
			// The label is the offset in parentheses followed by the description in the UI
			// language.
			String value = String.format("(%s)%s", mTimeZone.getOffset(), mTimeZone.getDesc_zh());
			mTvTimezone.setText(value);
		} else {
			String value = String.format("(%s)%s", mTimeZone.getOffset(), mTimeZone.getDesc_en());
			mTvTimezone.setText(value);
		}
	}
	
	protected void addDevices(boolean bActive) {
		// The button is disabled before the payload is built; convertBindJson returns null when
		// any row name is empty, and then no request is sent.
		mBtnNext.setEnabled(false);
		String json_str = convertBindJson(bActive);
		if (TextUtils.isEmpty(json_str)) {
			return;
		}
		mListAdapter.startLoading();
		
		// For Zink, the submit time is stored so the callback can measure how long the naming
		// request took.
		if (mStatus.isZink) {
			long now = System.currentTimeMillis();
			mStatus.lastTime = now;
		}
		
		// The active path sends a batch add and then binds to the parent devId; bindDevices runs
		// as long as the fragment is still valid.
		if (bActive) {
			DeviceRequest.addDevices(json_str, new HttpRequest.OnHttpResultListener() {
				public void onHttpResult(int rc, JSONObject obj) {
					if (isFragmentValid()) {
						mListAdapter.stopLoading();
						bindDevices();
					}
				}
			});
		} else {
			DeviceMgr.getCurrInstance().addDevices(json_str, new DeviceMgr.OnAddDevicesListener() {
				public void onResult(int rc, List<DeviceMgr.DeviceAddResult> lst, JSONObject obj) {
					// report the time spent on the naming step
					if (mStatus.isZink) {
						long now = System.currentTimeMillis();
						// cost is the time since submit, and the second part of the string is the
						// time since the whole add flow began; lastTime is moved forward for the
						// next step.
						long cost = now - mStatus.lastTime;
						mStatus.lastTime = now;
						String str = TimeUtils.formatTime("mm:ss", cost);
						str += "-";
						str += TimeUtils.formatTime("mm:ss", now - mStatus.startTime);
						
						// resultData holds a JSON array of timing records; the new record is
						// appended and written back, then parsed again for the report.
						try {
							JSONArray log = new JSONArray(mStatus.resultData);
							JSONObject record = new JSONObject();
							record.put("命名提交并返回", str);
							log.put(record);
							mStatus.resultData = log.toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JSONArray log = null;
						try {
							log = new JSONArray(mStatus.resultData);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The timing report is sent before the validity check, so it goes out even
						// if the fragment has been detached.
						AppRequest.reportAddDevTimeInfo("ADD_DEV_TIME", null, rc, log);
					}
					
					if (!isFragmentValid()) return;
					// On failure, the response's "data" array goes into the error report, and the
					// user can retry after the button and spinner are reset.
					if (NetUtil.IsSuccess(rc)) {
						onAddDeviceSuccess(lst);
					} else {
						JSONArray data = null;
						try {
							data = obj.getJSONArray("data");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						AppRequest.reportAppErrorInfo("ADD_DEV_FAILED", null, String.valueOf(rc), data, "API", false);
						mBtnNext.setEnabled(true);
						mListAdapter.stopLoading();
						showRetryDlg(mContext.getString(R.string.dlg_adddev_retry_name_ipc));
					}
				}
			});
		}
	}
	
	protected void onAddDeviceSuccess(List<DeviceMgr.DeviceAddResult> lst) {
		// An empty result list leaves the screen as is, with no dialog and no navigation.
		if (Utils.isEmpty(lst)) return;
		
		int error = -1;
		List<DeviceItem> devs = null;
		// Each failed item overwrites error, so the last failing item decides which dialog is
		// shown. A failure code that is neither registered nor NOTHISID_ERROR_CODE offers a
		// retry.
		for (DeviceMgr.DeviceAddResult item : lst) {
			if (NetUtil.IsSuccess(item.result)) {
				if (devs == null) devs = new ArrayList<DeviceItem>();
				devs.add(item.Item);
				continue;
			}
			
			// Example: results success, 100100057, 100100058 give error 1 from the second item,
			// then error 2 from the third, so the missing-ID dialog is shown.
			if (isRegistered(item.result)) {
				error = 1;
			} else if (!hasThisId(item.result)) {
				error = 2;
			} else {
				error = 3;
			}
		}
		// Successful devices are recorded before any dialog is shown; devs is null when none
		// succeeded.
		setAddedDevices(devs);
		
		if (error == 1) { // 被注册
			int contentId = R.string.dlg_adddevs_failed_retry_registered;
			DlgHelper.show(mContext, contentId, R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						gotoMainActivity();
					}
				}
			});
		} else if (error == 2) { // 无此ID
			int contentId = R.string.dlg_adddev_failed_retry_nothisid;
			// The plural message is used whenever more than one device was submitted, whether or
			// not all of them failed.
			if (lst.size() > 1) contentId = R.string.dlg_adddevs_failed_retry_nothisid;
			DlgHelper.show(mContext, contentId, R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						gotoMainActivity();
					}
				}
			});
		} else if (error == 3) {
			// Errors other than registered or missing ID keep the user here with the form
			// re-enabled.
			mBtnNext.setEnabled(true);
			mListAdapter.stopLoading();
			showRetryDlg(mContext.getString(R.string.dlg_adddev_retry_name_ipc));
		} else if (!mStatus.isWireless() && mStatus.isSmartkit() && mStatus.devId == null) { // 排队绑定
			mStatus.devId = mDeviceList.get(0).devId;
			mStatus.hub_dev_time_zone = getTimezone();
			startFragment(ContinueIpcFragment.getInstance(mStatus), true);
		}
	}

	protected void setAddedDevices(List<DeviceItem> lst) {
		// Beyond the base class, only wireless lists are grouped; other modes must navigate on
		// their own.
		super.setAddedDevices(lst);
		
		if (mStatus.isWireless() && lst != null) {
			// 添加到群组
			final JSONArray jsonArr = new JSONArray();
			try {
				for (DeviceItem item : lst) {
					// Only devices whose type() is 0 are collected for the group.
					if (item.type() == 0) {
						JSONObject obj = new JSONObject();
						obj.put("physical_id", item.physical_id);
						jsonArr.put(obj);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// A group is created only for more than one such device; for example, three new
				// wireless cameras make one group named "Group", while a single camera goes
				// straight to the main activity.
				if (1 < jsonArr.length()) {
					DeviceTable.getCurrInstance().startQueryList(new DeviceTable.OnQueryListListener() {
						public void onResult(List<DeviceItem> lst) {
							boolean added = false;
							if (!Utils.isEmpty(lst)) {
								for (DeviceItem item : lst) {
									// A device with type() 1 and nvr_type 2, or an existing group,
									// in the local table means no new group is created.
									if ((item.type() == 1 && item.nvr_type == 2) || item.isGroup()) {
										added = true;
										break;
									}
								}
							}
							if (!added) {
								// The group result code is not checked; navigation follows either
								// way.
								DeviceMgr.getCurrInstance().addGroup("Group", jsonArr.toString(), new HttpResult.OnCommonListener() {
									public void onResult(int result) {
										gotoMainActivity();
									}
								});
							} else {
								gotoMainActivity();
							}
						}
					});
				} else {
					gotoMainActivity();
				}
			}
		}
	}
	
	protected void bindDevices() { // 绑定子设备
		// Binds the named devices under mStatus.devId on channel 0, using the non-active payload.
		mBtnNext.setEnabled(false);
		String json_str = convertBindJson(false);
		if (TextUtils.isEmpty(json_str)) {
			return;
		}
		mListAdapter.startLoading();
		
		DeviceRequest.bindDevice(mStatus.devId, 0, json_str, new HttpResult.OnCommonListener() {
			public void onResult(int result) {
				if (!isFragmentValid()) return;
				if (NetUtil.IsSuccess(result)) {
					// For accessories, the parent device is the one reported as added, not the
					// accessories themselves.
					if (mStatus.isAccessory()) {
						List<DeviceItem> devs = new ArrayList<DeviceItem>();
						DeviceItem parent = DeviceMgr.getInstanceDevice(mStatus.devId);
						devs.add(parent);
						setAddedDevices(devs);
					}
					gotoMainActivity();
				} else {
					// The failure report carries a fixed description with the result code and
					// parent id.
					JSONArray array = new JSONArray();
					JSONObject obj = new JSONObject();
					try { obj.put("desc", "bind devices failed"); } catch (JSONException e) { e.printStackTrace(); }
					array.put(obj);
					AppRequest.reportAppErrorInfo("BIND_DEV_FAILED", mStatus.devId, result, array, "API", false);
					
					mBtnNext.setEnabled(true);
					mListAdapter.stopLoading();
					showRetryDlg(mContext.getString(R.string.dlg_adddev_retry_name_ipc));
				}
			}
		});
	}
	
	protected void showRetryDlg(String txt) {
		// Cancel leaves the flow; try again repeats the path chosen in onSubmit, except that a
		// smartkit with devId goes straight to bindDevices, so the batch add already sent is not
		// repeated.
		DlgHelper.show(mContext, txt, R.string.cancel, R.string.try_again, false, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					gotoMainActivity();
				} else if (mStatus.isWireless()) {
					addDevices(false);
				} else if (mStatus.isSmartkit() && mStatus.devId == null) {
					addDevices(false);
				} else if (mStatus.isSmartkit()) {
					bindDevices();
				} else if (mStatus.isAccessory()) {
					bindDevices();
				}
			}
		});
	}

	/**
	 * Builds one JSON object per row in list order and returns the array as a string, or null if a
	 * name is empty; if an exception is thrown, the rows built so far are still returned.
	 */
	protected String convertBindJson(boolean bActive) {
		JSONArray array = new JSONArray();
		String pwd = getPwdMd5();
		try {
			int i = 0;
			for (ItemData item : mListAdapter.getList()) {
				if (TextUtils.isEmpty(item.input)) return null;
				
				// Wireless rows and active smartkit rows share one layout: id, name, chosen zone
				// and password hash.
				if (mStatus.isWireless() || bActive) {
					JSONObject obj = new JSONObject();
					obj.put("physical_id", item.item.devId);
					obj.put("device_name", item.input);
					obj.put("time_zone", getTimezone());
					obj.put("local_pwd", pwd);
					array.put(obj);
				} else if (mStatus.isSmartkit()) {
					JSONObject obj = new JSONObject();
					obj.put("physical_id", item.item.devId);
					obj.put("device_name", item.input);
					// With a devId set, each row also gets a channel_id from its position; for
					// example, two rows get channels 0 and 1, and they use the hub's stored zone.
					if (mStatus.devId == null) {
						obj.put("time_zone", getTimezone());
					} else {
						obj.put("device_type", item.item.devType);
						obj.put("channel_id", i);
						obj.put("time_zone", mStatus.hub_dev_time_zone);
					}
					obj.put("local_pwd", pwd);
					array.put(obj);
					
					i += 1;
				} else if (mStatus.isAccessory()) {
					JSONObject obj = new JSONObject();
					obj.put("physical_id", item.info.Id);
					obj.put("device_name", item.input);
					obj.put("device_type", item.info.Type);
					array.put(obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array.toString();
	}
	
	protected String getPwdMd5() {
		String pwd = mEditPwd.getText().toString();
		// An empty field falls back to UserManager.password(); otherwise the typed text is sent as
		// its MD5 hash.
		return TextUtils.isEmpty(pwd) ? UserManager.password() : FuncUtils.MD5(pwd);
	}
	
	/**
	 * Performs the same empty-name check as convertBindJson, so onSubmit can show a toast instead
	 * of failing silently.
	 */
	protected boolean isAllNameValid() {
		boolean ret = true;
		for (ItemData item : mListAdapter.getList()) {
			if (TextUtils.isEmpty(item.input)) {
				ret = false;
				break;
			}
		}
		return ret;
	}
	
	protected boolean isRegistered(int rc) {
		// Linear scan is enough because the table is tiny.
		for (int error : REGISTERED_ERROR_CODES) {
			if (error == rc) {
				return true;
			}
		}
		return false;
	}
	
	protected boolean hasThisId(int rc) {
		// Returns true for every code except NOTHISID_ERROR_CODE.
		return NOTHISID_ERROR_CODE != rc;
	}
	
	protected String getTimezone() {
		return mTimeZone == null ? "" : mTimeZone.getTimezone();
	}
	
	/**
	 * Only one request path starts per submit, chosen from the status flags in this order, so a
	 * status that is both wireless and smartkit takes the wireless path.
	 */
	protected void onSubmit()
	{
		if (!isAllNameValid()) {
			UIHelper.showToast(mContext, R.string.txt_adddev_device_name_empty);
		} else if (mStatus.isWireless()) { // 无线设备
			addDevices(false);
		} else if (mStatus.isSmartkit()) {
			if (mStatus.devId == null) { // 添加
				addDevices(false);
			} else { // 排队
				addDevices(true);
			}
		} else if (mStatus.isAccessory()) { // 绑定
			bindDevices();
		}
	}
	
	/**
	 * Handles only the password field's Done action: hides the keyboard, submits and consumes the
	 * event.
	 */
	final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean ret = false;
			
			switch (v.getId()) {
			case R.id.edit_password:
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					onSubmit();
					ret = true;
				}
				break;
			}
			
			return ret;
		}
	};
	
	/**
	 * The time-zone row opens SelectTimeZone in callback mode with the current zone, and the
	 * result comes back through onActivityResult.
	 */
	final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_submit:
				onSubmit();
				break;
				
			case R.id.item_time_zone:
				Intent intent = new Intent(mContext, SelectTimeZone.class);
				intent.putExtra("is_callback", true);
				intent.putExtra("time_zone", getTimezone());
				startActivityForResult(intent, REQ_CODE_TIMEZONE);
				break;
			}
		}
	};
	
	/**
	 * One list row: the constructor used sets either item (direct device) or info (accessory), and
	 * input holds the trimmed name, which stays null until the user types.
	 */
	static class ItemData {
		public LanDevInfo item;
		public SearchHelper.AccessInfo info;
		public String input = null;
		
		public ItemData(LanDevInfo item) {
			this.item = item;
		}
		public ItemData(SearchHelper.AccessInfo info) {
			this.info = info;
		}
	}
	
	/**
	 * Copies the trimmed field text into its ItemData after every edit, which is how names reach
	 * convertBindJson.
	 */
	static class TxtWatcher implements TextWatcher {
		
		private ItemData mHolder;
		
		public TxtWatcher(ItemData holder) {
			mHolder = holder;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
            mHolder.input = s.toString().trim();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
	
	/**
	 * mIsLoading shows a spinner on every row; mListeners keeps one watcher per ItemData, keyed by
	 * identity because ItemData does not override equals.
	 */
	class ItemsAdapter extends CommonAdapter<ItemData> {
		
		public boolean mIsLoading = false;
		final HashMap<ItemData, TxtWatcher> mListeners = new HashMap<ItemData, TxtWatcher>();
		
		public ItemsAdapter(Context context, List<ItemData> array) {
			super(context, array, R.layout.item_adddev_name_ipc);
		}
		
		/**
		 * The list is refreshed only when the state actually changes, so repeated calls cost
		 * nothing.
		 */
		public void startLoading() {
			if (!mIsLoading) {
				mIsLoading = true;
				notifyDataSetChanged();
			}
		}
		
		public void stopLoading() {
			if (mIsLoading) {
				mIsLoading = false;
				notifyDataSetChanged();
			}
		}
		
		@Override
		public void bindView(ViewHolder holder, ItemData newItem, ItemData oldItem) {
			// The spinner is updated on every bind, even when the row keeps the same item.
			holder.setVisibility(R.id.pbar_loading, mIsLoading ? View.VISIBLE : View.GONE);
			
			// When a recycled view gets a different item, the old watcher is removed before
			// setText, so loading the new name does not overwrite the previous item's input.
			if (newItem != oldItem) {
				ImageView icon = (ImageView)holder.getView(R.id.iv_dev_icon);
				EditText name = (EditText)holder.getView(R.id.edit_name);
				
				if (mStatus.isAccessory()) {
					setDeviceIcon(icon, newItem.info);
					// The hint shows the device id through a format string, giving the user a
					// default to follow.
					name.setHint(NameDevicesFragment.this.getString(R.string.txt_adddev_devid_prefix, newItem.info.Id));
				} else {
					setDeviceIcon(icon, newItem.item);
					name.setHint(NameDevicesFragment.this.getString(R.string.txt_adddev_devid_prefix, newItem.item.devId));
				}
				
				// Reusing the cached watcher lets removeTextChangedListener find the same instance
				// on the next rebind.
				TxtWatcher newWatcher = getWatcher(newItem);
				TxtWatcher oldWatcher = (TxtWatcher)name.getTag();
				if (oldWatcher != null) {
					name.removeTextChangedListener(oldWatcher);
				}
				name.setTag(newWatcher);
				name.setText(newItem.input);
				name.addTextChangedListener(newWatcher);
			}
		}
		
		protected TxtWatcher getWatcher(ItemData holder) {
			TxtWatcher watcher = null;
			// A null holder yields a null watcher.
			if (holder != null) {
				if (mListeners.containsKey(holder)) {
					watcher = mListeners.get(holder);
				} else {
					watcher = new TxtWatcher(holder);
					mListeners.put(holder, watcher);
				}
			}
			return watcher;
		}
		
		protected void setDeviceIcon(ImageView view, LanDevInfo dev) {
			// A built-in icon for the device kind is shown first, then replaced by the network
			// image, which is devPicUrl when present and otherwise iconUrl().
			if (dev.isNvr()) {
				view.setImageResource(R.drawable.dev_icon_nvr);
			} else if (dev.isDvr()) {
				view.setImageResource(R.drawable.dev_icon_dvr);
			} else {
				view.setImageResource(R.drawable.dev_icon_ipc);
			}
			
			if (dev.devPicUrl != null) {
				mImageLoader.setViewNetImage(dev.devPicUrl, view);
			} else {
				mImageLoader.setViewNetImage(dev.iconUrl(), view);
			}
		}
		
		protected void setDeviceIcon(ImageView view, SearchHelper.AccessInfo info) {
			// The accessory icon URL is built from the numeric Type, with the generic accessory
			// drawable shown until it loads.
			view.setImageResource(R.drawable.dev_icon_access);
			mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(String.valueOf(info.Type)), view);
		}
	}
}
