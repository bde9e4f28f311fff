/*
 * Shows a pull-to-refresh list of alarms, which can be narrowed to one device and one category,
 * and keeps it in step with AlarmRequestManager. onCreate reads the device ids from the arguments
 * and registers a change listener. onInitView wires the views and sends the first query. Every
 * query goes through loadAlarms, which picks one of four AlarmRequestManager calls by brand and
 * group flag; its AlarmQueryCallback either replaces or appends the adapter's items and stores a
 * paging cursor. The filter popups write deviceId, physicalId, selectedCategory, filterKey and
 * filterValue before reloading, and the menu shows item 2 only while the list has rows.
 */
package alert.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.EventFilterPopupWnd;
import com.cydedex.support.widget.EventFilterPopupWndSmartz;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.event.AlarmEditActivity;
import com.cydedex.ui.event.adapter.AlarmAdapter;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import account.AlarmRequestManager;
import account.DeviceManager;
import account.LoginManager;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.notify.AlarmNotifier;
import app.prefs.UserPrefs;
import app.util2.CommonUtils;

import task.DeviceTaskRequest;

@SuppressLint({ "HandlerLeak", "ValidFragment" })
public class AlarmListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private PullToRefreshListView listView;
	private AlarmAdapter adapter;
	// Singleton taken in onCreate. loadAlarms returns without querying while it is null, and the
	// fragment's listener is removed from it in onDestroy.
	private AlarmRequestManager dataSource = null;
	private View rootView, filterView;
	private TextView deviceFilterView, categoryFilterView;
	private RelativeLayout deviceFilterLayout, categoryFilterLayout;
	// Category used by non-subscription queries and set by the device-filter popup; empty means no
	// category.
	private String selectedCategory = "";
	// Starts as the extra_hub_physical_id argument and is rewritten by the device filter. When it
	// is empty the filter bar is shown, the footer is never added, and the footer tap opens
	// nothing.
	private String deviceId = "";
	private String physicalId = "";
	// Paging cursor in seconds, taken from the last item of the latest page, or 0 after an empty
	// page. Only a load-more passes it to a query; a refresh always passes 0.
	private long lastCreateTime = 0;
	private boolean isGroup = false;
	private ImageView leftIcon, rightIcon;
	private MenuInflater menuInflater;
	private Menu menu;

	// Selections returned by the subscription category popup and handed back to it the next time
	// it opens.
	ArrayList categoryList, subCategoryList;
	private View footerView;
	// Set from the first non-empty page for a single non-group device; once set, the footer check
	// in AlarmQueryCallback is skipped.
	AlarmItem firstAlarm = null;
	// Chooses the cloud_device_key extra (1 or 0) sent to the subscribe screen from the footer.
	boolean lowPowerDevice = false;

	// Puts the "all" labels back, and isAll false disables both arrow icons.
	private void resetFilterLabels() {
		setFilterText(deviceFilterView, getString(AppResources.string.txt_alert_devices_all), false);
		setFilterText(categoryFilterView, getString(AppResources.string.txt_alert_category_all), false);
	}

	// Returns false while the adapter does not exist yet, so item 2 counts as visible before the
	// views are built.
	private boolean isListEmpty() {
		if (adapter != null)
			return adapter.isEmpty();
		return false;
	}

	// isLoadingMore chooses both the cursor (lastCreateTime or 0) and the callback mode: a refresh
	// builds AlarmQueryCallback(true), which replaces the list, and a load-more builds it with
	// false, which appends. Subscription brands filter by filterKey and filterValue from the
	// category popup, other brands by selectedCategory.
	private void loadAlarms(boolean isLoadingMore) {
		if (dataSource == null) {
			return;
		}
		if (BrandConfig.isSubscriptionBrand()) {
			if (isGroup) {
				dataSource.queryAlarmsBefore(deviceId, filterKey, filterValue,
						isLoadingMore ? lastCreateTime : 0,
						new AlarmQueryCallback(!isLoadingMore));

			} else {
				dataSource.queryAlarmsNoLimit(deviceId, physicalId, filterKey,
						filterValue, isLoadingMore ? lastCreateTime : 0,
						new AlarmQueryCallback(!isLoadingMore));
			}
		} else {
			if (isGroup) {
				dataSource.queryAlarmsSince(deviceId, null, selectedCategory,
						isLoadingMore ? lastCreateTime : 0,
						new AlarmQueryCallback(!isLoadingMore));
			} else {
				dataSource.queryAlarmsFirstPage(deviceId, physicalId, null,
						selectedCategory, isLoadingMore ? lastCreateTime : 0,
						new AlarmQueryCallback(!isLoadingMore));
			}
		}
	}

	// Rebuilds the menu outside the framework callbacks, using the menu and inflater saved in
	// onCreateOptionsMenu, and does nothing before that call. It repeats the add, visibility and
	// tint steps of onCreateOptionsMenu and onPrepareOptionsMenu, then asks the activity to redraw
	// the menu.
	private void updateOptionsMenu() {
		if (menu != null && menuInflater != null) {
			// Clearing first keeps the add below from leaving a second item with id 2.
			menu.clear();
			super.onCreateOptionsMenu(menu, menuInflater);

			menu.add(0, 2, 0, getString(AppResources.string.alarm_edit)).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			MenuItem item = menu.findItem(2);
			boolean visible = !isListEmpty();
			item.setVisible(visible);

			int menuColor = getMenuTintColor();
			item.setTitle(tintTitle(item.getTitle(), menuColor));
			if (getActivity() != null) {
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	// Text that is empty after removing spaces is ignored, so a blank name such as "  " keeps the
	// current label, while isAll still sets the matching arrow icon. A TextView other than the two
	// filter labels changes nothing.
	private void setFilterText(TextView tv, String text, boolean isAll) {
		if (deviceFilterView == tv) {
			if (!TextUtils.isEmpty(text.trim().replace(" ", "")))
				deviceFilterView.setText(text);

			leftIcon.setEnabled(isAll);
		} else if (categoryFilterView == tv) {
			if (!TextUtils.isEmpty(text.trim().replace(" ", "")))
				categoryFilterView.setText(text);

			rightIcon.setEnabled(isAll);
		}

	}

	// Type 1 opens the device popup and type 2 the category popup used by non-subscription brands;
	// both report through this listener, and only type 1 changes the device ids.
	private void showDeviceFilter(int type, final View tipView) {
		Logger.logDebugTagged("", "---mDeviceId--");
		EventFilterPopupWnd filter = new EventFilterPopupWnd(context, filterView,
				type, selectedCategory, deviceId, physicalId);
		filter.setOnFilterListener(new EventFilterPopupWnd.OnFilterListener() {

			@Override
			public void onFilterResult(String category, String categoryName,
					String newDeviceId, String newDeviceName) {
				if (!isFragmentActive())
					return;
				boolean needReload = false;
				if (!TextUtils.isEmpty(category)) {
					needReload = !category
							.equalsIgnoreCase(selectedCategory);
				} else {
					if (!TextUtils.isEmpty(selectedCategory)) {
						needReload = !selectedCategory
								.equalsIgnoreCase(category);
					}
				}
				if (!TextUtils.isEmpty(newDeviceId)) {
					needReload |= !newDeviceId.equalsIgnoreCase(deviceId);
				} else {
					if (!TextUtils.isEmpty(deviceId)) {
						needReload |= !deviceId.equalsIgnoreCase(newDeviceId);
					}
				}

				// The category is taken from either popup, so a type 1 result can also change or
				// clear it.
				selectedCategory = category;
				if (type == 1) {
					deviceId = newDeviceId;
					if (!TextUtils.isEmpty(newDeviceName.trim().replace(" ", "")))
						deviceFilterView.setText(newDeviceName);

					setFilterText(deviceFilterView, newDeviceName, true);
				}
				if (!TextUtils.isEmpty(categoryName.trim().replace(" ", "")))
					categoryFilterView.setText(categoryName);

				setFilterText(categoryFilterView, categoryName, true);

				// The loading view stays up until AlarmQueryCallback runs; it is hidden there
				// because loadAlarms(false) is a refresh.
				showLoading();

				// A category result keeps both ids, so it reloads at once.
				if (type != 1) {
					loadAlarms(false);
					return;
				}
				// Empty ids and ids containing "-" are queried as they are. Any other id is first
				// resolved through DeviceManager; an id that finds no device is queried as it is.
				if (TextUtils.isEmpty(deviceId) || deviceId.contains("-")) {
					physicalId = "";
					loadAlarms(false);
				} else {
					DeviceManager deviceManager = DeviceManager.getInstance();
					if (deviceManager != null) {
						Logger.logError("mDeviceId:" + deviceId);
						// The lookup is asynchronous; deviceId and physicalId are overwritten in
						// the callback before the query, e.g. a type 31 device sends its hub_id as
						// deviceId and its physical_id as physicalId.
						deviceManager.getDeviceAsync(deviceId,
								new DeviceManager.DeviceItemCallback() {
									@Override
									public void onDevice(DeviceItem device) {
										if (device != null) {
											// resolve the ids the alarm query expects for this device type
											if (device.type() == 30) {
												deviceId = device.physical_id;
												physicalId = "";
											} else if (device.type() == 31) {
												deviceId = device.hub_id;
												physicalId = device.physical_id;
											} else {
												deviceId = device.physical_id;
												physicalId = "";
											}
											loadAlarms(false);
										} else {
											physicalId = "";
											loadAlarms(false);
										}
									}
								});
					}
				}

			}

			@Override
			public void onDismiss() {
				// set arrow drop to down
				tipView.setSelected(false);
				// Rewrites each label with its own text and isAll false, which only disables both
				// arrow icons; the full-length subSequence copies the text unchanged.
				CharSequence deviceStr = deviceFilterView.getText();
				setFilterText(deviceFilterView,
						deviceStr.subSequence(0, deviceStr.length()).toString(),
						false);

				CharSequence typeStr = categoryFilterView.getText();
				setFilterText(categoryFilterView,
						typeStr.subSequence(0, typeStr.length()).toString(),
						false);
			}
		});
		filter.show();
	}

	// Subscription-brand filter pair set by the category popup; both stay empty until the first
	// choice.
	String filterKey = "";
	String filterValue = "";
	// Last status from LoginManager.requestCloudStatus, -1 until updateFooterText receives a
	// reply.
	int cloudStatus = -1;

	// Used only by subscription brands, and type is not passed to the popup. The popup gets the
	// previous category lists so it can reopen with them.
	private void showCategoryFilter(int type, final View tipView) {
		EventFilterPopupWndSmartz filter = new EventFilterPopupWndSmartz(context,
				filterView, selectedCategory, categoryList, subCategoryList,
				deviceId);
		filter.setOnFilterListener(new EventFilterPopupWndSmartz.OnFilterListener() {

			@Override
			public void onDismiss() {
				// set arrow drop to down
				tipView.setSelected(false);
				CharSequence deviceStr = deviceFilterView.getText();
				setFilterText(deviceFilterView,
						deviceStr.subSequence(0, deviceStr.length()).toString(),
						false);

				CharSequence typeStr = categoryFilterView.getText();
				setFilterText(categoryFilterView,
						typeStr.subSequence(0, typeStr.length()).toString(),
						false);
			}

			@Override
			public void onFilterResult(String categoryFilterStr,
					String filterKey, String filterValue, ArrayList categoryList,
					ArrayList subCategoryList) {
				if (!isFragmentActive())
					return;
				categoryFilterView.setText(categoryFilterStr);
				showLoading();
				// The fields are qualified because the callback parameters shadow them; they must
				// be set before loadAlarms reads them.
				AlarmListFragment.this.filterKey = filterKey;
				AlarmListFragment.this.filterValue = filterValue;
				loadAlarms(false);
				AlarmListFragment.this.categoryList = categoryList;
				AlarmListFragment.this.subCategoryList = subCategoryList;
			}
		});
		filter.show();
	}

	// A color of 0 leaves the title unstyled; otherwise one span covers the whole title, e.g. a
	// 4-character title is tinted from 0 to 4.
	private SpannableStringBuilder tintTitle(CharSequence title, int menuColor) {
		SpannableStringBuilder sp = new SpannableStringBuilder(title);
		if (menuColor != 0) {
			sp.setSpan(new ForegroundColorSpan(menuColor), 0, title.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sp;
	}

	// Brand checks run in order and the first match wins; a brand that matches none gets the same
	// color as the first branch.
	private int getMenuTintColor() {
		if (BrandConfig.isSkyBlueBrand()) {
			return 0xFF00A8E2;
		} else if (BrandConfig.isRedBrand()) {
			return 0xFFBA0C2F;
		}
		if (BrandConfig.isTealBrand()) {
			return 0xFF06C1AE;
		}
		if (BrandConfig.isOrangeBrand()) 
			return 0xFFEA5514;
		
		if (BrandConfig.isDarkBlueBrand()) {
			return 0xFF0076D6;
		}
		return 0xFF00A8E2;
	}
	
	// Stores the status in cloudStatus before choosing the footer text. The first footer line is
	// the same in every case and only the second changes: status 0, status -1 to -3, and any other
	// value each get their own text.
	public void updateFooterText(){
		LoginManager.requestCloudStatus(new LoginManager.CloudStatusCallback() {
			@Override 
			public void onRecv(int status) {
				cloudStatus = status;
				TextView foota =footerView.findViewById(AppResources.id.foota);
				TextView footb =   footerView.findViewById(AppResources.id.footb);
				// status 0 offers a free trial
				if (cloudStatus == 0) {
					foota.setText("Alert are currently only stored for a limited duration.");
					footb.setText("Start a free trial to store them for 60 days!");
				} else if (cloudStatus == -1
						|| cloudStatus == -2
						|| cloudStatus == -3) {
					foota.setText("Alert are currently only stored for a limited duration.");
					footb.setText("Subscribe now to store them for 60 days!");
				} else {
					foota.setText("Alert are currently only stored for a limited duration.");
					footb.setText("Enable clould service now to store them for 60 days!");
				}
			}
		});
	}

	// The adapter must exist, which holds after onInitView; onOptionsItemSelected sends this list
	// to the edit screen.
	public List getAlarmList() {
		return adapter.getAlarmItems();
	}
	

	// The filter bar appears only when no device was passed in the arguments.
	@Override
	protected void onInitData(Bundle savedInstanceState) {
		filterView.setVisibility(
				TextUtils.isEmpty(deviceId) ? View.VISIBLE
				: View.GONE);
	}

	// The tapped label is selected, so its arrow points up until the popup's onDismiss clears it.
	// It is rewritten with isAll true, which enables its arrow icon.
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == AppResources.id.rl_filter_device) {
			deviceFilterView.setSelected(true);
			CharSequence deviceStr = deviceFilterView.getText();
			setFilterText(deviceFilterView,
					deviceStr.subSequence(0, deviceStr.length()).toString(), true);
			showDeviceFilter(1, deviceFilterView);

		} else if (id == AppResources.id.rl_filter_category) {
			categoryFilterView.setSelected(true);
			CharSequence oriCategoryStr = categoryFilterView.getText();
			Logger.logDebugMessage("oriCategoryStr:" + oriCategoryStr);
			setFilterText(categoryFilterView,
					oriCategoryStr.subSequence(0, oriCategoryStr.length())
							.toString(), true);
			if (BrandConfig.isSubscriptionBrand()) {
				LoginManager.requestCloudStatus(null);
				showCategoryFilter(2, categoryFilterView);
			} else
				showDeviceFilter(2, categoryFilterView);
		}

	}

	// A missing device argument leaves deviceId empty, which means alarms of all devices. For
	// subscription brands with a device, lowPowerDevice comes from the cached device, or else from
	// a device-list request whose first entry's device_type is checked; a failed parse leaves it
	// false.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.deviceId = stringFromArguments("extra_hub_physical_id");
		this.physicalId = stringFromArguments("extra_physical_id");
		this.isGroup = booleanFromArguments("extra_is_group", false);

		setHasOptionsMenu(true);
		dataSource = AlarmRequestManager.getInstance();
		if (dataSource != null) {
			dataSource.addListener(dataListener);
		}
		if (BrandConfig.isSubscriptionBrand() && !TextUtils.isEmpty(deviceId)) {
			DeviceItem device = DeviceManager.getInstance().getDevice(deviceId);
			if (device != null) {
				lowPowerDevice = device.isLowpowerDevice();
			} else {
				DeviceApi.getDeviceListByIds(deviceId,
						new HttpRequestManager.OnHttpResultListener() {
							@Override
							public void onHttpResult(int error, JSONObject response) {
								DeviceItem deviceItem = DeviceItem
										.createFromJson(response);
								try {
									if (response.getJSONArray("data")
											.getJSONObject(0)
											.getInt("device_type") == 36) {
										lowPowerDevice = true;
									}
								} catch (Exception e) {
								}

							}
						});
			}
			// Footer text is requested here; the footer itself is attached later by
			// AlarmQueryCallback.
			updateFooterText();
		}

	}

	// Saves the menu and inflater so updateOptionsMenu can rebuild the menu later. Item id 2 is
	// the one onPrepareOptionsMenu and onOptionsItemSelected look up.
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;
		this.menuInflater = inflater;

		super.onCreateOptionsMenu(menu, inflater);

		menu.add(0, 2, 0, getString(AppResources.string.alarm_edit)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void onDestroy() {
		if (dataSource != null) {
			dataSource.removeListener(dataListener);
		}
		super.onDestroy();
	}

	// Showing the fragment again reloads from the start; hiding it only rebuilds the menu.
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			loadAlarms(false);
		}
		updateOptionsMenu();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// The position is lowered by one before indexing the adapter, so row 1 reaches item 0 and
		// row 0 is ignored.
		position--;
		if (position < 0 || position >= adapter.getCount())
			return;

		// Selection is toggled even for item types 38 and 39, which are then not opened.
		adapter.toggleSelection(view, position);
		if (position >= 0) {
			AlarmItem item = adapter.getAlarmItem(position);
			if (item != null
					&& (item.type == 38
							|| item.type == 39)) {
				return;
			}
			if (null != item) {
				AlarmNavigator.openAlarmWithCloudCheck(
						getContext(), item, position, adapter.getAlarmItems(),
						false);
				// Only unread items with view_type 3 are marked read here, with state 1 and no
				// callback.
				if (item.if_read == 0) {
					if (item != null && item.view_type == 3) {
						AlarmRequestManager.getInstance().markAlarmRead(item,
								1, null);
					}
				}
			}

		}
	}

	// Item 2 opens the edit screen with the current list as a Serializable extra; with an empty
	// list the click falls through to the base class.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		List list = getAlarmList();
		if (item.getItemId() == 2 && null != list && list.size() > 0) {
			Intent intent = new Intent(getActivity(), AlarmEditActivity.class);
			intent.putExtra("alarm_list", (Serializable) list);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Hides item 2 while the adapter has no rows and tints its title with the brand color.
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(2);
		boolean visible = !isListEmpty();
		item.setVisible(visible);

		int menuColor = getMenuTintColor();

		item.setTitle(tintTitle(item.getTitle(), menuColor));
		super.onPrepareOptionsMenu(menu);
	}

	// Also clears pending alarm notifications and the stored alarm info. The footer is inflated
	// only for subscription brands and is added to the list later by AlarmQueryCallback.
	@Override
	protected void onInitView() {
		DeviceTaskRequest.register(getActivity(), getHandler());
		AlarmNotifier.getInstance().cancelAllNotifications(getContext());
		UserPrefs.putUserString("key_alarm_info", "");

		// the page's own toolbar is the host's action bar, where the Edit item shows (MainActivity's theme has none)
		((AppCompatActivity) getActivity()).setSupportActionBar(getToolbar());
		setTitleText(AppResources.string.title_home_events);

		filterView = rootView.findViewById(AppResources.id.event_filter_view);
		deviceFilterView = rootView.findViewById(AppResources.id.tv_filter_device);
		categoryFilterView = (TextView) rootView
				.findViewById(AppResources.id.tv_filter_category);

		listView = rootView.findViewById(AppResources.id.list_fragment);

		if (BrandConfig.isSubscriptionBrand()) {
			footerView = LayoutInflater.from(getContext()).inflate(
					AppResources.layout.layout_alert_list_footer, null);
			footerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A fresh status is requested on each tap. Status 0 opens the subscribe screen
					// with cloud_trial_key 1, -1 to -3 opens it with 0, and any other value opens
					// the order-list page in a browser screen.
					LoginManager.requestCloudStatus(new LoginManager.CloudStatusCallback() {
						public void onRecv(int status) {
							if (TextUtils.isEmpty(deviceId)) {
								return;
							}
							if (status == 0) {
								Intent intent = new Intent(
										getActivity(),
										SubscribeLeadActivity.class);
								if(lowPowerDevice) {
									intent.putExtra("cloud_device_key", 1);
								}else{
									intent.putExtra("cloud_device_key", 0);
								}
								intent.putExtra(
										"cloud_trial_key",
										1);
								startActivity(intent);
							} else if (status == -1
									|| status == -2
									|| status == -3) {
								Intent intent = new Intent(context,
										SubscribeLeadActivity.class);
								if(lowPowerDevice) {
									intent.putExtra("cloud_device_key", 1);
								}else{
									intent.putExtra("cloud_device_key", 0);
								}
								intent.putExtra(
										"cloud_trial_key",
										0);
								Log.e("aaa",
										"-----------  EventFilterPopupWndSmartz");
								context.startActivity(intent);
							} else {
								Intent intent = new Intent(context,
										WebActivity.class);
								intent.putExtra("extra_fragment",
										BrowserFragment.class);
								intent.putExtra("load_url",
										UrlConfig.orderListUrl());
								context.startActivity(intent);
							}
						}
					});

				}
			});
		}

		deviceFilterLayout = (RelativeLayout) rootView
				.findViewById(AppResources.id.rl_filter_device);
		categoryFilterLayout = (RelativeLayout) rootView
				.findViewById(AppResources.id.rl_filter_category);
		leftIcon = (ImageView) findView(AppResources.id.mIv_left);
		rightIcon = (ImageView) findView(AppResources.id.mIv_right);

		// Pulling down reloads from the start; pulling up loads the next page from lastCreateTime.
		setRefreshView(listView);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(refreshListener);
		adapter = new AlarmAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		deviceFilterLayout.setOnClickListener(this);
		categoryFilterLayout.setOnClickListener(this);

		// The first query is sent before the labels are reset, and its result arrives later in
		// AlarmQueryCallback.
		showLoading();
		loadAlarms(false);
		resetFilterLabels();

	}

	// as a tab of the main screen (like the Me tab) the toolbar has no back arrow
	@Override
	protected boolean showBackButton() {
		// Any host other than MainActivity shows the back arrow.
		return !(getActivity() instanceof MainActivity);
	}

	@Override
	protected boolean isHeaderEnabled() {
		return true;
	}

	@Override
	protected boolean hasDevice() {
		return !TextUtils.isEmpty(deviceId);
	}

	@Override
	protected boolean isRefreshEnabledForEmpty() {
		return false;
	}

	@Override
	public boolean isLoadMoreEnabled() {
		return false;
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container) {
		rootView = inflater.inflate(AppResources.layout.fragment_home_events_list, container,
				false);
		return rootView;
	}

	// Message 103 triggers a full reload from the start.
	@Override
	protected void onMessageReceived(EventMessage msg) {
		super.onMessageReceived(msg);
		switch (msg.what) {
		case 103:
			
			loadAlarms(false);
			break;
		}
	}

	private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			loadAlarms(false);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			loadAlarms(true);
		}
	};

	// Registered in onCreate and removed in onDestroy; changes arriving while the fragment is
	// inactive are dropped.
	private AlarmRequestManager.AlarmEventListener dataListener = new AlarmRequestManager.AlarmEventListener() {
		@Override
		public void onAlarmChanged(int eventType, List items,
				AlarmItem item) {
			if (!isFragmentActive()) {
				return;
			}
			// 1: the given alarms were removed, 2: a single alarm was updated
			if (eventType == 1) {
				adapter.removeAlarms(items);
				adapter.notifyDataSetChanged();
				if (isListEmpty()) {
					// A list emptied by removals is refilled from the start.
					loadAlarms(false);
				}
				getActivity().supportInvalidateOptionsMenu();
			} else if (eventType == 2) {
				List<AlarmItem> alarmItems = adapter.getAlarmItems();
				if (CommonUtils.isListEmpty(alarmItems)) {
					return;
				}
				for (int i = 0; i < alarmItems.size(); i++) {
					AlarmItem alarmItem = alarmItems.get(i);
					// Every entry with the same id is replaced, so duplicates all receive the
					// update.
					if (item.id.equals(alarmItem.id)) {
						alarmItems.set(i, item);
					}
				}
				adapter.setItems(alarmItems);
				adapter.notifyDataSetChanged();
			}
		}
	};

	// refresh true replaces the adapter items and hides the loading view; false appends the page.
	// The cursor is updated even when the request fails, because it depends only on the returned
	// list.
	private class AlarmQueryCallback implements AlarmRequestManager.PageListener {
		boolean refresh;

		public AlarmQueryCallback(boolean bo) {
			this.refresh = bo;
		}

		@Override
		public void onPageLoaded(int error, List list, int eventCount) {
			if (!isFragmentActive()) {
				return;
			}
			if (refresh) {
				hideLoading();
			}
			listView.onRefreshComplete();
			if (list == null || list.size() == 0) {
				lastCreateTime = 0;
			} else {
				AlarmItem item = (AlarmItem) list.get(list.size() - 1);
				// create_time is divided by 1000 to get the cursor, e.g. 125000 becomes 125.
				lastCreateTime = item.create_time / 1000;
			}

			if (ErrorCodes.isSuccess(error)) {
				if (refresh) {
					adapter.setItems(list);
				} else {
					adapter.addAlarms(list);
				}
				adapter.notifyDataSetChanged();
				showEmptyView(isListEmpty());
				updateOptionsMenu();
				UserPrefs.putUserString("key_alarm_info_new", "");
			}
			// The footer is added at most once: for a single non-group device whose first alarm
			// has view_type 0, and only while the list has exactly one footer view.
			if (BrandConfig.isSubscriptionBrand()) {
				if (firstAlarm == null && !TextUtils.isEmpty(deviceId)
						&& !isGroup) {
					if (list != null && !list.isEmpty()) {
						firstAlarm = (AlarmItem) list.get(0);
						if (firstAlarm.view_type == 0) {
							if (listView.getRefreshableView()
									.getFooterViewsCount() == 1) {
								listView.getRefreshableView().addFooterView(
										footerView);
								updateFooterText();
							}
						}
					}
				}
			}
		}
	}
}
