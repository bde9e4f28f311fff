/*
 * Lists the devices found on the local network as editable rows where the user names each one,
 * optionally picks a time zone and enters a local password, then registers them with the server.
 * initView builds one ItemData per device and hands them to ItemsAdapter, whose per-row TxtWatcher
 * copies typed names back into each ItemData. On submit, onSubmit checks the names and addDevices
 * posts the JSON built by convertBindJson. When more than one device is listed, bindDevices then
 * binds the entries after the first under mStatus.devId with increasing channel ids. Success
 * records mStatus.devId through setAddedDevices and leaves for the main activity.
 */
package com.cydedex.ui.devadd.autoaddnew;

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
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SearchHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.activity.SelectTimeZone;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.devadd.CustomFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class NameAutoAddNvrIpcFragment extends CustomFragment {
	public static final int[] REGISTERED_ERROR_CODES = new int[] { 100100057 };
	/**
	 * Request code passed to startActivityForResult when the time-zone row opens SelectTimeZone.
	 */
	public static final int REQ_CODE_TIMEZONE = 1;

	private View mBtnNext;
	private EditText mEditPwd;
	private ScrollableListView mListView;
	private ItemsAdapter mListAdapter = null;
	private ImageLoader mImageLoader;
	/**
	 * Filled from the arguments; in the smartkit case with a known devId the hub is inserted at
	 * index 0, and addDevices uses this list's size to decide whether a bind request follows.
	 */
	private List<LanDevInfo> mDeviceList = null;
	private List<SearchHelper.AccessInfo> mAccessList = null;
	/**
	 * Stays null until the server list loads or the user picks a zone; while null getTimezone
	 * yields an empty string for the JSON.
	 */
	private TimeZoneItem mTimeZone = null;
	private View mItemTzone;
	private TextView mTvTimezone;

	/**
	 * The keys written here are the ones initView reads back with serializeFromArguments, so both
	 * sides must use the same strings.
	 */
	public static NameAutoAddNvrIpcFragment getInstance(StatusInfo status, ArrayList<LanDevInfo> list) {
		NameAutoAddNvrIpcFragment fragment = new NameAutoAddNvrIpcFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", status);
		args.putParcelableArrayList("device_list", list);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_auto_add_name_devices, null);
	}

	@Override
	protected void initView(View root, Bundle savedInstanceState) {
		mStatus = (StatusInfo) serializeFromArguments("status_info");

		mDeviceList = (List<LanDevInfo>) serializeFromArguments("device_list");

		mImageLoader = new ImageLoader();
		mBtnNext = root.findViewById(R.id.btn_submit);
		mEditPwd = root.findViewById(R.id.edit_password);
		mListView = root.findViewById(R.id.lv_device_list);
		mItemTzone = root.findViewById(R.id.item_time_zone);
		mTvTimezone = mItemTzone.findViewById(R.id.tv_timezone);

		mEditPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEditPwd.setTypeface(Typeface.SANS_SERIF);
		mEditPwd.setOnEditorActionListener(onEditorActionListener);

		List<ItemData> list = new ArrayList<ItemData>();
		// Accessory rows come from mAccessList; every other status builds rows from the LAN
		// devices.
		if (mStatus.isAccessory()) {
			for (SearchHelper.AccessInfo info : mAccessList) {
				list.add(new ItemData(info));
			}
		} else {
			// The hub itself becomes the first row so it is named too. convertBindJson(false)
			// starts at index 1 on this basis: for hub H with cameras A and B the rows are [H, A,
			// B], the add request carries all three and the bind request sends A as channel 0 and
			// B as channel 1.
			if (mStatus.isSmartkit() && mStatus.devId != null) {
				LanDevInfo lanDevInfo = new LanDevInfo(mStatus.devId, mStatus.devType, mStatus.hub_dev_pic_url);
				mDeviceList.add(0, lanDevInfo);
			}

			for (LanDevInfo info : mDeviceList) {
				list.add(new ItemData(info));
			}
		}

		mListAdapter = new ItemsAdapter(getActivity(), list);
		mListView.setAdapter(mListAdapter);

		mBtnNext.setOnClickListener(onClickListener);
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {

		// Only wireless or smartkit setups show the time-zone row; for others it is hidden, no
		// list is fetched and the zone stays empty.
		boolean isSetTimezone = mStatus.isWireless() || mStatus.isSmartkit();
		if (isSetTimezone) {
			mItemTzone.setOnClickListener(onClickListener);
			mItemTzone.setVisibility(View.VISIBLE);
		} else {
			mItemTzone.setVisibility(View.GONE);
			return;
		}

		TimeZoneMgr.getList(new TimeZoneMgr.OnGetListListener() {

			@Override
			public void onResult(int rspCode, List<TimeZoneItem> list) {
				// The callback can arrive after the fragment is gone, so the fragment is checked
				// first. The device's default zone is then matched against the server's list to
				// preselect a row.
				if (isFragmentValid() && NetUtil.IsSuccess(rspCode) && list != null) {
					mTimeZone = TimeZoneMgr.getTimeZone(list, TimeZone.getDefault());
					setTimeZone();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result that carries data replaces the current zone and refreshes the label.
		if (resultCode == Activity.RESULT_OK && data != null) {
			mTimeZone = (TimeZoneItem) data.getSerializableExtra("time_zone_item");
			setTimeZone();
		}
	}

	/**
	 * Shows the zone as "(offset)description", using the Chinese description when the app language
	 * is Chinese and the English one otherwise; a null zone clears the label.
	 */
	protected void setTimeZone() {
		if (mTimeZone == null) {
			mTvTimezone.setText(null);
		} else {
			if (Utils.isChineseLanguage()) {
				String str = String.format("(%s)%s", mTimeZone.getOffset(), mTimeZone.getDesc_zh());
				mTvTimezone.setText(str);
			} else {
				String str = String.format("(%s)%s", mTimeZone.getOffset(), mTimeZone.getDesc_en());
				mTvTimezone.setText(str);
			}

		}
	}

	protected void addDevices() {
		// The button is disabled to block repeated submits; within the callback only the failure
		// branch turns it back on.
		mBtnNext.setEnabled(false);
		String bindJson = convertBindJson(true);
		// the json carries the local password hash, so only its presence is logged
		Logger.e("autoadd", "NameAutoAddNvrIpc===addDevices===bindJson empty:" + TextUtils.isEmpty(bindJson));
		if (TextUtils.isEmpty(bindJson))
			return;

		mListAdapter.startLoading();
		DeviceRequest.addDevices(bindJson, new HttpRequest.OnHttpResultListener() {
			@Override
			public void onHttpResult(int nResult, JSONObject jsonObj) {
				if (isFragmentValid()) {
					mListAdapter.stopLoading();
					if (!NetUtil.IsSuccess(nResult)) {
						mBtnNext.setEnabled(true);
						UIHelper.showToast(mContext, R.string.dlg_adddev_retry_name_ipc);
					} else if (mDeviceList.size() > 1) {
						bindDevices();
					} else if (mDeviceList.size() == 1) {
						DeviceItem deviceItem = DeviceItem.newInstance(mStatus.devId, mStatus.devType);
						List<DeviceItem> lst = new ArrayList<DeviceItem>();
						lst.add(deviceItem);
						setAddedDevices(lst);
						Logger.e("autoadd", "NameAutoAddNvrIpc===addDevices===success ===  mDeviceList.size() == 1");
						gotoMainActivity();
					}
				}
			}
		});
	}

	@Override
	protected void setAddedDevices(List<DeviceItem> lst) {
		super.setAddedDevices(lst);
	}

	/**
	 * Sends the channel-numbered JSON under mStatus.devId. On failure it reports BIND_DEV_FAILED
	 * with the result code, turns the button back on, stops the spinners and offers a retry. On
	 * success the spinners are left running because the screen is left.
	 */
	protected void bindDevices() {
		mBtnNext.setEnabled(false);
		String bindJson = convertBindJson(false);
		// the json carries the local password hash, so only its presence is logged
		Logger.e("autoadd", "NameAutoAddNvrIpc===bindDevices===bindJson empty:" + TextUtils.isEmpty(bindJson));
		if (TextUtils.isEmpty(bindJson))
			return;

		mListAdapter.startLoading();
		DeviceRequest.bindDevice(mStatus.devId, 0, bindJson, new HttpResult.OnCommonListener() {
			@Override
			public void onResult(int nResult) {
				if (isFragmentValid()) {
					if (NetUtil.IsSuccess(nResult)) {
						DeviceItem deviceItem = DeviceItem.newInstance(mStatus.devId, mStatus.devType);
						List<DeviceItem> lst = new ArrayList<DeviceItem>();
						lst.add(deviceItem);
						setAddedDevices(lst);
						gotoMainActivity();
					} else {
						JSONArray infoArray = new JSONArray();
						JSONObject infoObject = new JSONObject();
						try {
							infoObject.put("desc", "bind devices failed");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						infoArray.put(infoObject);
						AppRequest.reportAppErrorInfo("BIND_DEV_FAILED", mStatus.devId, nResult, infoArray, "API", false);
						mBtnNext.setEnabled(true);
						mListAdapter.stopLoading();
						showRetryDlg(mContext.getString(R.string.dlg_adddev_retry_name_ipc));
					}
				}
			}
		});
	}

	/**
	 * "Try again" repeats bindDevices only for smartkit; cancel goes to the main activity without
	 * calling setAddedDevices.
	 */
	protected void showRetryDlg(String msg) {
		DlgHelper.show(mContext, msg, R.string.cancel, R.string.try_again, false, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (mStatus.isSmartkit()) {
						bindDevices();
					}
				} else {
					gotoMainActivity();
				}
			}
		});
	}

	/**
	 * With true, every row yields physical_id, device_name, time_zone and local_pwd. With false,
	 * rows from index 1 also carry device_type and a channel_id counted from 0. A row with an
	 * empty name returns null, which both callers treat as empty and abort. Non-smartkit statuses
	 * add no objects and yield "[]", which is not empty. An exception stops the loop, and the
	 * objects added so far are still serialized.
	 */
	protected String convertBindJson(boolean isAddDevices) {
		String jsonString = null;
		JSONArray jsonArr = new JSONArray();
		String pwdMd5 = getPwdMd5();
		try {
			// Increases only when an object is emitted, so channels stay contiguous from 0 in row
			// order.
			int smartKitBindDeviceChannel = 0;
			ItemData holder = null;
			if (isAddDevices) {
				for (int i = 0; i < mListAdapter.getList().size(); i++) {
					holder = mListAdapter.getList().get(i);
					if (TextUtils.isEmpty(holder.input))
						return jsonString;

					if (mStatus.isSmartkit()) {
						JSONObject obj = new JSONObject();
						obj.put("physical_id", holder.item.devId);
						obj.put("device_name", holder.input);
						obj.put("time_zone", getTimezone());
						obj.put("local_pwd", pwdMd5);
						jsonArr.put(obj);
					}
				}
			} else {
				for (int i = 1; i < mListAdapter.getList().size(); i++) {
					holder = mListAdapter.getList().get(i);
					if (TextUtils.isEmpty(holder.input))
						return jsonString;

					if (mStatus.isSmartkit()) {
						JSONObject obj = new JSONObject();
						obj.put("physical_id", holder.item.devId);
						obj.put("device_name", holder.input);
						obj.put("device_type", holder.item.devType);
						obj.put("channel_id", smartKitBindDeviceChannel);
						obj.put("time_zone", getTimezone());
						obj.put("local_pwd", pwdMd5);
						jsonArr.put(obj);
						smartKitBindDeviceChannel++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		jsonString = jsonArr.toString();
		return jsonString;
	}

	/**
	 * A typed password is sent as its MD5 hash; an empty field falls back to
	 * UserManager.password() as returned.
	 */
	protected String getPwdMd5() {
		String pwd = mEditPwd.getText().toString();
		return TextUtils.isEmpty(pwd) ? UserManager.password() : FuncUtils.MD5(pwd);
	}

	/**
	 * True only when every row has a non-empty trimmed name; stops at the first empty one. An
	 * empty list gives true.
	 */
	protected boolean isAllNameValid() {
		boolean ret = true;
		ItemData holder;
		for (int i = 0; i < mListAdapter.getList().size(); i++) {
			holder = mListAdapter.getList().get(i);
			if (TextUtils.isEmpty(holder.input)) {
				ret = false;
				break;
			}
		}

		return ret;
	}

	protected String getTimezone() {
		return mTimeZone == null ? "" : mTimeZone.getTimezone();
	}

	/**
	 * After validation only smartkit setups go on to addDevices; any other status stops here
	 * without a request.
	 */
	protected void onSubmit() {
		if (!isAllNameValid()) {
			UIHelper.showToast(mContext, R.string.txt_adddev_device_name_empty);
		} else if (mStatus.isSmartkit()) {
			Logger.e("autoadd", "NameAutoAddNvrIpc===onSubmit===addDevices");
			addDevices();
		}
	}

	/**
	 * Smartkit without a devId uses the NVR quit text; every other case keeps the IPC text.
	 * Confirming finishes the host activity, and cancel only dismisses.
	 */
	@Override
	protected void onConfirmQuit() {
		int msg = R.string.txt_quit_auto_add_ipc_spoe;
		if (mStatus.isSmartkit()) {
			if (mStatus.devId == null) {
				msg = R.string.txt_quit_auto_add_nvr;
			}
		}

		DlgHelper.show(getContext(), R.string.dlg_adddev_quit_cfm_title, msg, R.string.cancel, R.string.quit, false, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
					getActivity().finish();
				} else {
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * "Done" on the password keyboard hides the soft keyboard and submits just as the button does;
	 * other fields and actions are left unhandled.
	 */
	final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			switch (v.getId()) {
			case R.id.edit_password:
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					handled = true;
					onSubmit();
				}
				break;
			}

			return handled;
		}
	};

	/**
	 * Shared by the submit button and the time-zone row. The row opens SelectTimeZone with the
	 * current zone id so it can be preselected, and the choice comes back through
	 * onActivityResult.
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
			default:
				break;
			}
		}
	};

	/**
	 * Renders one row per ItemData. While mIsLoading is set, every row shows its spinner.
	 */
	class ItemsAdapter extends CommonAdapter<ItemData> {

		/**
		 * ItemData defines no equals or hashCode, so lookups here are by instance and each row
		 * keeps one watcher for the adapter's lifetime.
		 */
		final HashMap<ItemData, TxtWatcher> mListeners = new HashMap<ItemData, NameAutoAddNvrIpcFragment.TxtWatcher>();
		public boolean mIsLoading = false;

		public ItemsAdapter(Context context, List<ItemData> data) {
			super(context, data, R.layout.item_adddev_name_ipc);
		}

		/**
		 * Both loading toggles refresh the list only when the state actually changes.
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
		public void bindView(ViewHolder holder, ItemData item, ItemData oldItem) {
			// The spinner is refreshed on every bind. When the row already shows this same item,
			// the rest is skipped so a loading refresh does not reset the text or cursor.
			holder.setVisibility(R.id.pbar_loading, mIsLoading ? View.VISIBLE : View.GONE);
			if (item == oldItem)
				return;

			ImageView icon = (ImageView) holder.getView(R.id.iv_dev_icon);
			EditText name = (EditText) holder.getView(R.id.edit_name);

			if (mStatus.isAccessory()) {
				setDeviceIcon(icon, item.info);
				name.setHint(getString(R.string.txt_adddev_devid_prefix, item.info.Id));
			} else {
				setDeviceIcon(icon, item.item);
				name.setHint(getString(R.string.txt_adddev_devid_prefix, item.item.devId));
			}

			TxtWatcher newWatcher = getWatcher(item);
			// Recycled rows still carry the previous item's watcher. It is removed before setText,
			// or the new text would be written into the previous item's input. The new watcher is
			// attached only after the text is set.
			TxtWatcher oldWatcher = (TxtWatcher) name.getTag();
			if (oldWatcher != null) {
				name.removeTextChangedListener(oldWatcher);
			}

			name.setTag(newWatcher);
			name.setText(item.input);
			name.addTextChangedListener(newWatcher);
		}

		protected TxtWatcher getWatcher(ItemData item) {
			TxtWatcher watcher = null;
			if (item != null) {
				if (mListeners.containsKey(item)) {
					watcher = mListeners.get(item);
				} else {
					watcher = new TxtWatcher(item);
					mListeners.put(item, watcher);
				}
			}

			return watcher;
		}

		/**
		 * A type-based placeholder is set first, then a network image from devPicUrl, or from
		 * iconUrl() when no picture URL is present.
		 */
		protected void setDeviceIcon(ImageView view, LanDevInfo info) {
			if (info.isNvr()) {
				view.setImageResource(R.drawable.dev_icon_nvr);
			} else if (info.isDvr()) {
				view.setImageResource(R.drawable.dev_icon_dvr);
			} else {
				view.setImageResource(R.drawable.dev_icon_ipc);
			}

			if (info.devPicUrl != null) {
				mImageLoader.setViewNetImage(info.devPicUrl, view);
			} else {
				mImageLoader.setViewNetImage(info.iconUrl(), view);
			}
		}

		/**
		 * Accessories use a generic placeholder, and their network icon URL is built from the
		 * numeric type.
		 */
		protected void setDeviceIcon(ImageView view, SearchHelper.AccessInfo info) {
			view.setImageResource(R.drawable.dev_icon_access);
			mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(String.valueOf(info.Type)), view);
		}
	}

	/**
	 * Writes each edit, trimmed, into ItemData.input, which isAllNameValid and convertBindJson
	 * read, so a name of spaces counts as empty.
	 */
	static class TxtWatcher implements TextWatcher {

		private ItemData mHolder;

		public TxtWatcher(ItemData holder) {
			mHolder = holder;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			mHolder.input = s.toString().trim();
		}
	}

	/**
	 * Each row sets one of item or info depending on the constructor used; input stays null until
	 * the user types.
	 */
	static class ItemData {
		public LanDevInfo item;
		public SearchHelper.AccessInfo info;
		public String input = null;

		public ItemData(LanDevInfo info) {
			item = info;
		}

		public ItemData(SearchHelper.AccessInfo info) {
			this.info = info;
		}
	}
}
