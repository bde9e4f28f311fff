/*
 * Shows the settings screen for one member of a device group at a time, and the pre and next
 * arrows cycle through the group's device ids. For the current device it builds two grids: a grid
 * of toggle switches and a grid of entries that open other screens. Each grid's list is made of
 * clones from a static catalog, chosen by device type and by feature checks. A toggle tap sends
 * the new value to the server and, only on success, writes it into the shared mDeviceItem and
 * refreshes the switch grid, whose cells read their on/off state from that same object. onCreate
 * must run before initView, because initDatas reads devIds from the group loaded there.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DbellItem;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.IMicrowave;
import com.cydedex.data.RepeaterItem;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.ui.activity.RepeaterSignalStrengthActivity;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.devset.buzzer.BuzzerSettingFragment;
import com.cydedex.ui.doorbell.MessageListFragment;
import com.cydedex.ui.fragment.StandardFragment;
import com.cydedex.ui.light.LightNightVisionScheduleActivity;
import com.cydedex.ui.light.LightOptionActivity;
import com.cydedex.ui.light.LightScheduleActivity;
import com.cydedex.ui.light.RepeaterNightLightSetFragment;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.device.preset.PresetFragment;

/**
 * Fragment that holds the group, the index of the device shown and that device's model. Both
 * grids, the click handler and the adapter's bindView all read mDeviceItem, so changing device
 * replaces it before the grids are rebuilt.
 */
@SuppressLint("ValidFragment")
public class GroupDeviceSettingFragment extends StandardFragment implements AdapterView.OnItemClickListener, View.OnClickListener {


	/**
	 * Id given to padding cells. It differs from every ID_ constant below, so onItemClick matches
	 * no case for them.
	 */
	protected static final int ID_EMPTY_POSITION = 0xFFFFFF;

	/**
	 * Zero name and icon values make bindView skip setting text and drawable, which leaves padding
	 * cells blank.
	 */
	protected static final int NAME_EMPTY_POSITION = 0;
	protected static final int ICON_EMPTY_POSITION = 0;

	/**
	 * Switch ids run from 1 to 6 and go to the top grid; entry ids start at 128 and go to the
	 * lower grid. getItemId returns these values, so onItemClick receives them as its id argument.
	 */
	protected static final int ID_SWT_MICROPHONE = 1;
	protected static final int ID_SWT_INFRARED = 2;
	protected static final int ID_SWT_FLIPSCREEN = 3;
	protected static final int ID_SWT_CHIME = 4;
	protected static final int ID_SWT_360DETECT = 5;
	protected static final int ID_SWT_NIGHT_LIGHT = 6;
	protected static final int ID_NOTIFY_SCHE = 128;
	protected static final int ID_SHARING_MGR = 129;
	protected static final int ID_STORAGE_MGR = 130;
	protected static final int ID_CAMERA_SCHE = 131;
	protected static final int ID_NVR_MANAGE = 132;
	protected static final int ID_ANSWERING = 133;
	protected static final int ID_DBELL_VOICE = 134;
	protected static final int ID_SMART_ACCESS = 135;
	protected static final int ID_SMART_ACCESS_PRESET = 136;
	protected static final int ID_PIVOT_TEMPER = 137;
	protected static final int ID_PIVOT_HUMIDITY = 138;
	protected static final int ID_PIVOT_BLUETOOTH = 139;
	protected static final int ID_DLAMP_LIGHT = 140;
	protected static final int ID_REPEATER = 144;               //中继器
	protected static final int ID_REPEATER_NIGTH_LIGHT_SETTINGS = 145;   //中继器夜晚灯设置
	protected static final int ID_SIGNAL_STRENGTH = 146;              //中继器信号强度设置
	protected static final int ID_NIGHT_VISION_SCHE = 147;              //夜视灯日程
	protected static final int ID_LIGHT_SCHEDULE = 148;              //日程灯光设置
	protected static final int ID_BUZZER_SETTING = 149;              //蜂鸣器设置
	/**
	 * 中继器信号强度set result value
	 */
	public static final int KEY_RESULTCODE_SIGNAL_STRNGTH = 1001;

	/**
	 * The order of this array sets the order of the switches, because createSwitchItemList walks
	 * it and looks each id up in ALL_ITEMS.
	 */
	static final int[] SWTCH_ITEMS_DEVICES = {ID_SWT_MICROPHONE, ID_SWT_INFRARED, ID_SWT_FLIPSCREEN,
			ID_SWT_CHIME, ID_SWT_360DETECT, ID_SWT_NIGHT_LIGHT};

	/**摄像机设置*/
	static final int[] ITEMS_CAMERA = {ID_NOTIFY_SCHE, ID_SHARING_MGR, ID_STORAGE_MGR, ID_CAMERA_SCHE};
	/**NVR设置*/
	static final int[] ITEMS_NVR = {ID_SHARING_MGR, ID_STORAGE_MGR, ID_NVR_MANAGE};
	/**门铃设置*/
	static final int[] ITEMS_DBELL = {ID_NOTIFY_SCHE, ID_SHARING_MGR, ID_STORAGE_MGR, ID_ANSWERING, ID_DBELL_VOICE};
	/**呼叫小门铃设置*/
	static final int[] ITEMS_SBELL = {ID_NOTIFY_SCHE, ID_SHARING_MGR, ID_STORAGE_MGR, ID_ANSWERING, ID_DBELL_VOICE, ID_DLAMP_LIGHT, ID_NIGHT_VISION_SCHE, ID_LIGHT_SCHEDULE};
	/**
	 * createSetItemsList picks one of these arrays by type code and falls back to ITEMS_CAMERA for
	 * any code it does not list. The ids here are only candidates, and some are dropped later by
	 * feature, permission or bound-device checks.
	 */
	static final int[] ITEMS_DLAMP = {ID_NOTIFY_SCHE, ID_SHARING_MGR, ID_STORAGE_MGR, ID_DLAMP_LIGHT, ID_NIGHT_VISION_SCHE, ID_LIGHT_SCHEDULE};

	/**Pivot设置*/
	static final int[] ITEMS_PIVOT = {ID_NOTIFY_SCHE, ID_SHARING_MGR, ID_STORAGE_MGR, ID_CAMERA_SCHE, ID_SMART_ACCESS,
			ID_SMART_ACCESS_PRESET, ID_PIVOT_TEMPER, ID_PIVOT_HUMIDITY, ID_PIVOT_BLUETOOTH};
	/**草坪灯Pivot设置*/
	static final int[] ITEMS_GARDEN_LAMP = {ID_NOTIFY_SCHE, ID_SHARING_MGR, ID_STORAGE_MGR, ID_CAMERA_SCHE, ID_DLAMP_LIGHT,
			ID_SMART_ACCESS, ID_SMART_ACCESS_PRESET};

	/**中继器设置*/
	static final int[] ITEMS_REPEATER = {ID_NOTIFY_SCHE, ID_REPEATER, ID_REPEATER_NIGTH_LIGHT_SETTINGS, ID_SMART_ACCESS,
			ID_SMART_ACCESS_PRESET, ID_SIGNAL_STRENGTH};
	/**简易中继器设置*/
	static final int[] ITEMS_SIMPLE_REPEATER = {ID_NOTIFY_SCHE, ID_REPEATER, ID_BUZZER_SETTING, ID_SMART_ACCESS,
			ID_SMART_ACCESS_PRESET, ID_SIGNAL_STRENGTH};



	/**
	 * One grid cell: a fixed id plus a drawable resource id and a string resource id. The list
	 * builders copy catalog entries with clone, so each adapter holds its own objects. clone
	 * returns null if Object.clone throws.
	 */
	static class ItemInfo implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		public final int Id;
		public int Icon;
		public int Name;

		public ItemInfo(int id, int icon, int name) {
			this.Id = id;
			this.Icon = icon;
			this.Name = name;
		}

		@Override
		protected ItemInfo clone() {
			ItemInfo info = null;
			try {
				info = (ItemInfo) super.clone();
			} catch (Exception e) {
			}
			return info;
		}
	}

	/**
	 * Marks a cell as a toggle; bindView sets the switch look and on/off state only for this
	 * subclass. The covariant clone casts the copy made by ItemInfo.clone, and Object.clone keeps
	 * the runtime class.
	 */
	static class SwitchItem extends ItemInfo {

		private static final long serialVersionUID = 1L;

		public SwitchItem(int id, int icon, int name) {
			super(id, icon, name);
		}

		@Override
		protected SwitchItem clone() {
			return (SwitchItem) super.clone();
		}
	}


	/**
	 * Catalog of every cell, filled once in the static block. The list builders only read it and
	 * add clones, so its entries stay unchanged.
	 */
	@SuppressLint("UseSparseArrays")
	static final ArrayList<ItemInfo> ALL_ITEMS = new ArrayList<ItemInfo>();

	static {

		// Each id is added once here, so the lookup loops in the list builders match at most one
		// catalog entry per requested id.
		ALL_ITEMS.add(new SwitchItem(ID_SWT_MICROPHONE, R.drawable.devset_microphone,
				R.string.txt_setting_item_microphone));
		ALL_ITEMS.add(new SwitchItem(ID_SWT_INFRARED, R.drawable.devset_infrared,
				R.string.txt_setting_item_infrared));
		ALL_ITEMS.add(new SwitchItem(ID_SWT_FLIPSCREEN, R.drawable.devset_flipscreen,
				R.string.txt_setting_item_flipscreen));
		ALL_ITEMS.add(new SwitchItem(ID_SWT_CHIME, R.drawable.devset_chime,
				R.string.txt_setting_item_chime));
		ALL_ITEMS.add(new SwitchItem(ID_SWT_360DETECT, R.drawable.devset_360detect,
				R.string.txt_setting_item_360detect));
		ALL_ITEMS.add(new SwitchItem(ID_SWT_NIGHT_LIGHT, R.drawable.devset_night_light,
				R.string.txt_setting_item_night_light));

		ALL_ITEMS.add(new ItemInfo(ID_NOTIFY_SCHE, R.drawable.devset_notify,
				R.string.txt_setting_item_alarm_setting));
		ALL_ITEMS.add(new ItemInfo(ID_SHARING_MGR, R.drawable.devset_sharemgr,
				R.string.txt_setting_item_sharing_mgr));
		ALL_ITEMS.add(new ItemInfo(ID_STORAGE_MGR, R.drawable.devset_storage,
				R.string.txt_setting_item_storage_mgr));
		ALL_ITEMS.add(new ItemInfo(ID_CAMERA_SCHE, R.drawable.devset_camera,
				R.string.txt_setting_item_camera_sche));
		ALL_ITEMS.add(new ItemInfo(ID_NVR_MANAGE, R.drawable.devset_nvrmgr,
				R.string.txt_setting_item_nvr_mgr));

		ALL_ITEMS.add(new ItemInfo(ID_ANSWERING, R.drawable.devset_answer,
				R.string.txt_setting_item_answer));
		ALL_ITEMS.add(new ItemInfo(ID_DBELL_VOICE, R.drawable.devset_voice,
				R.string.txt_setting_item_voice));
		ALL_ITEMS.add(new ItemInfo(ID_SMART_ACCESS, R.drawable.devset_access,
				R.string.txt_setting_item_accessories));
		ALL_ITEMS.add(new ItemInfo(ID_SMART_ACCESS_PRESET, R.drawable.devset_preset,
				R.string.txt_setting_item_preset));
		ALL_ITEMS.add(new ItemInfo(ID_PIVOT_TEMPER, R.drawable.devset_temper,
				R.string.txt_setting_item_temper));
		ALL_ITEMS.add(new ItemInfo(ID_PIVOT_HUMIDITY, R.drawable.devset_humidity,
				R.string.txt_setting_item_humidity));
		ALL_ITEMS.add(new ItemInfo(ID_PIVOT_BLUETOOTH, R.drawable.devset_bluetooth,
				R.string.txt_setting_item_bluetooth));
		ALL_ITEMS.add(new ItemInfo(ID_DLAMP_LIGHT, R.drawable.devset_lighting,
				R.string.txt_setting_item_light_ctrl));

		ALL_ITEMS.add(new ItemInfo(ID_NIGHT_VISION_SCHE, R.drawable.devset_night_vision_schedule,
				R.string.txt_setting_item_night_vision_schedule));
		ALL_ITEMS.add(new ItemInfo(ID_LIGHT_SCHEDULE, R.drawable.devset_light_schedule,
				R.string.txt_setting_item_light_schedule));

		ALL_ITEMS.add(new ItemInfo(ID_REPEATER, R.drawable.devset_repeater,
				R.string.txt_setting_item_repeater));
		ALL_ITEMS.add(new ItemInfo(ID_REPEATER_NIGTH_LIGHT_SETTINGS, R.drawable.devset_night_light_settings,
				R.string.txt_setting_item_night_light_settings));
		ALL_ITEMS.add(new ItemInfo(ID_SIGNAL_STRENGTH, R.drawable.devset_repeater_signal_strength_settings,
				R.string.txt_setting_item_repeater_signal_strength_settings));
		ALL_ITEMS.add(new ItemInfo(ID_BUZZER_SETTING, R.drawable.devset_buzzer_setting,
				R.string.txt_setting_item_buzzer_setting_settings));
	}

	/**
	 * Stores the group id under the "device_id" key that onCreate reads back. The screen is opened
	 * with a group, not with a single device.
	 */
	public static GroupDeviceSettingFragment getInstance(String group_id) {
		GroupDeviceSettingFragment fragment = new GroupDeviceSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("device_id", group_id);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Adapter used by both grids. It appends padding cells after the real items so the last row is
	 * full, and it binds each cell from its ItemInfo and the current mDeviceItem.
	 */
	class GridItemAdaper extends CommonAdapter<ItemInfo> {
		public GridItemAdaper(List<ItemInfo> lst,int numColumns) {
			super(GroupDeviceSettingFragment.this.mContext, lst, R.layout.item_setting_item);
			addEmptyPosition(lst.size(), numColumns);
		}

		//添加空节点，补齐最后一行的空位置
		private void addEmptyPosition(int size, int numColumns) {
			// A column count that is not positive falls back to 3, matching calcGridViewHeight, so
			// both agree on the row count.
			if (numColumns <= 0 ) {
				numColumns = 3;
			}
			List<ItemInfo> list = new ArrayList<ItemInfo>();
			int position = size % numColumns;
			// Example: 7 items in 3 columns gives 7 % 3 = 1, then (3 - 1) % 3 = 2 padding cells. 6
			// items gives (3 - 0) % 3 = 0, so a full last row gets none.
			int emptyPositionNum = (numColumns - position) % numColumns;
			for (int i = 0; i < emptyPositionNum; i++) {
				ItemInfo item = new ItemInfo(ID_EMPTY_POSITION, ICON_EMPTY_POSITION, NAME_EMPTY_POSITION);
				list.add(item);
			}
			addAll(list);
		}

		/**
		 * Returns the cell's id constant instead of its position. This is how onItemClick tells
		 * cells apart whatever their order.
		 */
		@Override
		public long getItemId(int position) {
			ItemInfo info = getItem(position);
			return info.Id;

		}

		@Override
		public void bindView(ViewHolder holder, ItemInfo item, ItemInfo prevItem) {
			DeviceSettingItemView siv = (DeviceSettingItemView) holder.getView(R.id.item_setting);
			// The switch look is set only when the bound item differs from prevItem. Rebinding the
			// same item after notifyDataSetChanged therefore only updates the selected state
			// below.
			if (item != prevItem) {
				siv.setShowTurn(item instanceof SwitchItem);
			}
			if (item instanceof SwitchItem) {
				// The selected state is derived from mDeviceItem on every bind, so writing the new
				// value there and calling notifySwitchSetChanged is enough to redraw a toggle.
				switch (item.Id) {
				case ID_SWT_MICROPHONE:
					siv.setSelected(!mDeviceItem.isMuteon());
					break;
				case ID_SWT_INFRARED:
					// Selected whenever nightvision is anything other than 1; onItemClick toggles
					// it between 1 and 3.
					siv.setSelected(mDeviceItem.nightvision == 1 ? false : true);
					break;
				case ID_SWT_FLIPSCREEN:
					// Selected unless imageflip is 3; onItemClick toggles it between 3 and 0.
					siv.setSelected(mDeviceItem.imageflip == 3 ? false : true);
					break;
				case ID_SWT_CHIME:
					// Selected when isChimeon is false. The cast holds because
					// createSwitchItemList adds this switch only when mDeviceItem is a DbellItem.
					siv.setSelected(((DbellItem) mDeviceItem).isChimeon() ? false : true);
					break;
				case ID_SWT_360DETECT:
					// When the device lacks the interface, the selected state is left untouched.
					if (mDeviceItem instanceof IMicrowave) {
						siv.setSelected(((IMicrowave) mDeviceItem).isDetecton() ? false : true);
					}
					break;
				case ID_SWT_NIGHT_LIGHT:
					if (mDeviceItem instanceof RepeaterItem) {
						siv.setSelected(!((RepeaterItem) mDeviceItem).isNightLightOn());
					}
					break;
				default:
					break;
				}
			}
			//空位置节点不可点击
			if (item.Id == ID_EMPTY_POSITION) {
				siv.setEnabled(false);
			}
			// Padding cells carry 0 for both values, so they get neither an icon nor text.
			if (item.Icon != 0) {
				siv.setIconDrawable(item.Icon);
			}
			if (item.Name != 0) {
				siv.setNameText(item.Name);
			}
		}

	}

	/**
	 * Adapters and grids for the switch grid and the entry grid. mSwitchAdaper stays null until a
	 * device with at least one switch has been shown.
	 */
	protected GroupDeviceSettingFragment.GridItemAdaper mSwitchAdaper;
	protected GridView mSwitchGView;
	protected GroupDeviceSettingFragment.GridItemAdaper mItemsAdaper;
	protected GridView mItemsGView;
	/**
	 * Device currently shown, replaced by initDatas. bindView, onItemClick and the network
	 * callbacks all read this object, and the callbacks write to it.
	 */
	protected DeviceItem mDeviceItem;

	/**
	 * Group loaded in onCreate. Its devIds list is the ring the arrows move through.
	 */
	private DeviceGroup mDeviceGroup;
	private String mGroupId;

	private TextView mTvDeviceId;
	private TextView mTvDeviceName;
	private ImageView mIvDeviceIcon;
	private View mArrowPre;
	private View mArrowNext;
	/**
	 * Index into mDeviceGroup.devIds of the device shown. It starts at the first device.
	 */
	private int mCurrentPosition = 0;
	/**
	 * The divider is shown and hidden together with the switch grid.
	 */
	private View mDividerLine;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Reads the key written by getInstance; an empty id ends the fragment.
		mGroupId = stringFromArguments("device_id");
		if (TextUtils.isEmpty(mGroupId)) finish();

		// The cast expects the id to resolve to a DeviceGroup, whose devIds initDatas indexes.
		mDeviceGroup = (DeviceGroup) DeviceMgr.getInstanceDevice(mGroupId);
	}


	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_set_device_set, null);
	}


	@Override
	protected void initView(View view, Bundle savedInstanceState) {
		// Makes the shared toolbar transparent so the header shows through.
		findViewById(R.id.common_toolbar).setBackgroundResource(R.color.transparent);
		mSwitchGView = findViewById(R.id.switch_conatiner);
		mItemsGView = findViewById(R.id.items_conatiner);
		mDividerLine = findViewById(R.id.divider_line);
		mTvDeviceName = findViewById(R.id.tv_device_name);
		mTvDeviceId = findViewById(R.id.tv_device_id);
		mIvDeviceIcon = findViewById(R.id.iv_device_icon);
		mArrowNext = findViewById(R.id.iv_arrow_next);
		// Both arrows are always shown, even for a one-device group. There either press reloads
		// the same device, because (0 + 1) % 1 and (0 - 1 + 1) % 1 are both 0.
		mArrowNext.setVisibility(View.VISIBLE);
		mArrowPre = findViewById(R.id.iv_arrow_pre);
		mArrowPre.setVisibility(View.VISIBLE);
		mArrowNext.setOnClickListener(this);
		mArrowPre.setOnClickListener(this);
		// Loads the device at the start index; the arrow clicks reuse the same method.
		initDatas(mCurrentPosition);
	}

	/**
	 * Rebuilds everything for the device at position: it replaces mDeviceItem, recreates both
	 * adapters, resizes both grids and then refreshes the header. mDeviceItem must be set first,
	 * because both list builders query its type and features.
	 */
	private void initDatas(int position) {
		mDeviceItem = DeviceMgr.getInstanceDevice(mDeviceGroup.devIds.get(position));
		mCurrentPosition = position;
		List<ItemInfo> lst = createSwitchItemList();
		// With no switches, the grid and the divider are both hidden.
		if (Utils.isEmpty(lst)) {
			mSwitchGView.setVisibility(View.GONE);
			mDividerLine.setVisibility(View.GONE);
		} else {
			mSwitchAdaper = new GroupDeviceSettingFragment.GridItemAdaper(lst,mSwitchGView.getNumColumns());
			mSwitchGView.setAdapter(mSwitchAdaper);
			mSwitchGView.setOnItemClickListener(this);
			mSwitchGView.setVisibility(View.VISIBLE);
			mDividerLine.setVisibility(View.VISIBLE);
			//重新计算GridView的高度，因为GridView不像Listview控制高度，所以必须重设Layout的参数，否则显示不全。
			ViewGroup.LayoutParams layoutParams = mSwitchGView.getLayoutParams();
			// GridView does not size itself to its content, so the height is set explicitly from
			// the row count in calcGridViewHeight.
			layoutParams.height = calcGridViewHeight(lst.size(), mSwitchGView.getNumColumns());
			mSwitchGView.setLayoutParams(layoutParams);
		}

		// The entry grid follows the same steps, but without a divider.
		lst = createSetItemsList();
		if (Utils.isEmpty(lst)) {
			mItemsGView.setVisibility(View.GONE);
		} else {
			mItemsAdaper = new GroupDeviceSettingFragment.GridItemAdaper(lst, mItemsGView.getNumColumns());
			mItemsGView.setAdapter(mItemsAdaper);
			mItemsGView.setOnItemClickListener(this);
			mItemsGView.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams layoutParams = mItemsGView.getLayoutParams();
			layoutParams.height = calcGridViewHeight(lst.size(), mItemsGView.getNumColumns());
			mItemsGView.setLayoutParams(layoutParams);
		}
		initDeviceInfos();
	}

	private void initDeviceInfos() {
		String device_name = mDeviceItem.device_name;
		// Names longer than 25 characters are cut to 22 characters plus "...". A 30-character name
		// is therefore shown as 25 characters in total.
		if (device_name.length() > 25) {
			device_name = device_name.substring(0, 22) + "...";
		}
		mTvDeviceName.setText(device_name);
		// Fills the localized device-id format with the physical id.
		mTvDeviceId.setText(String.format(mContext.getString(R.string.device_setting_device_id), mDeviceItem.physical_id));
		// The icon is fetched from a URL built from the device model.
		new ImageLoader().setViewNetImage(NetDef.Url.GetDeviveIcon(mDeviceItem.device_model), mIvDeviceIcon);
	}

	/**
	 * Handles menu id 4 by opening the device info screen with the current device and the group
	 * id. Any other id goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean result = false;
		switch (itemId) {
			case 4:	// general settings menu item
				startFragment(DeviceInfoFragment.getInstance(mDeviceItem,mGroupId));
				result = true;
				break;
		}
		// Short-circuit: when id 4 was handled, the superclass is not called.
		result = result || super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Adds the item with id 4 that onOptionsItemSelected and onPrepareOptionsMenu look up, and
		// shows it in the action bar at all times.
		menu.add(0, 4, 0, getString(R.string.txt_title_device_setting_general))
				.setIcon(R.drawable.menu_icon_device_setting_general)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Finds the item added in onCreateOptionsMenu and forces it visible on every prepare.
		MenuItem item = menu.findItem(4);
		item.setVisible(true);
	}


	/**
	 * Grid height: the row count times one item height, plus one dip line per row. The row count
	 * rounds up, so 7 cells in 3 columns gives (7 + 2) / 3 = 3 rows. Padding cells only fill the
	 * last row, so they never change this count.
	 */
	private int calcGridViewHeight(int size, int numColums) {
		if(numColums <= 0){
			numColums = 3;
		}
		int rows = (size + numColums - 1) / numColums;
		float hContent = getDimension(R.dimen.setting_item_height) * rows;
		float hLine = getDimension(R.dimen.one_dip) * rows;
		// The float sum is truncated to int.
		return (int) (hContent + hLine);
	}

	/**
	 * 获得开关设备类型
	 */
	protected List<ItemInfo> createSwitchItemList() {
		// Walks SWTCH_ITEMS_DEVICES in order, finds each id in ALL_ITEMS and adds a clone only if
		// the current device passes that switch's check. Most switches check an isExtendValid flag
		// index; the chime checks for the DbellItem class.
		ArrayList<ItemInfo> data = new ArrayList<ItemInfo>();
		for (int id : SWTCH_ITEMS_DEVICES) {
			for (ItemInfo info : ALL_ITEMS) {
				if (id == info.Id) {
					switch (id) {

						case ID_SWT_MICROPHONE:
							if (mDeviceItem.isExtendValid(16)) {
								data.add(info.clone());
							}
							break;

						case ID_SWT_INFRARED:
							if (mDeviceItem.isExtendValid(19)) {
								data.add(info.clone());
							}
							break;

						case ID_SWT_FLIPSCREEN:
							if (mDeviceItem.isExtendValid(20)) {
								data.add(info.clone());
							}
							break;

						case ID_SWT_CHIME:
							if (mDeviceItem instanceof DbellItem) {
								data.add(info.clone());
							}
							break;

						case ID_SWT_360DETECT:
							if (mDeviceItem.isExtendValid(22)) {
								data.add(info.clone());
							}
							break;

						case ID_SWT_NIGHT_LIGHT:
							if (mDeviceItem.isExtendValid(28)) {
								data.add(info.clone());
							}
							break;
						default:
							break;
					}
				}
			}
		}
		return data;
	}

	/**
	 * 获得设备设置项列表,每个设备type都有所区别
	 */
	protected List<ItemInfo> createSetItemsList() {
		// Chooses the id array by mDeviceItem.type() and adds clones in that array's order. Some
		// ids are added without a check, others only after a flag, permission or bound-device
		// check, so the grid can be shorter than the array.
		ArrayList<ItemInfo> data = new ArrayList<ItemInfo>();
		int[] IDS = null;
		switch (mDeviceItem.type()) {
			case 1:
				IDS = ITEMS_NVR;
				break;
			case 3:
				IDS = ITEMS_DBELL;
				break;
			case 6:
				IDS = ITEMS_DLAMP;
				break;
			case 7:
				IDS = ITEMS_PIVOT;
				break;
			case 8:
				IDS = ITEMS_SBELL;
				break;
			case 14:
				IDS = ITEMS_GARDEN_LAMP;
				break;
			case 15:
				IDS = ITEMS_REPEATER;
				break;
			case 16:
				IDS = ITEMS_SIMPLE_REPEATER;
				break;
			default:
				IDS = ITEMS_CAMERA;
				break;
		}
		for (int id : IDS) {
			for (ItemInfo info : ALL_ITEMS) {
				if (id == info.Id) {
					switch (id) {
						case ID_NOTIFY_SCHE:
						case ID_SHARING_MGR:
						case ID_STORAGE_MGR:	// always available
							data.add(info.clone());
							break;

						// Added whenever the chosen array lists them, with no further check.
						case ID_CAMERA_SCHE:
						case ID_NVR_MANAGE:
						case ID_ANSWERING:
						case ID_DBELL_VOICE:
						case ID_PIVOT_TEMPER:
						case ID_PIVOT_HUMIDITY:
						case ID_PIVOT_BLUETOOTH:
							data.add(info.clone());
							break;

						// Each smart-access entry is gated on its own extend flag, independently
						// of the other.
						case ID_SMART_ACCESS:
							if (mDeviceItem.isExtendValid(23)) {
								data.add(info.clone());
							}
							break;

						case ID_SMART_ACCESS_PRESET:
							if (mDeviceItem.isExtendValid(25)) {
								data.add(info.clone());
							}
							break;
						// Type 8 and types 6 and 14 are exclusive, so at most one copy is added.
						// For type 8 the entry depends on the bound device, which must be type 6
						// and either owned or granted "lighting".
						case ID_DLAMP_LIGHT:
							if (mDeviceItem.type() == 8) {
								DbellItem dbellItem = (DbellItem) mDeviceItem;
								if (dbellItem.getBindDevice() != null
										&& dbellItem.getBindDevice().type() == 6
										&& (dbellItem.getBindDevice().isOwned() || dbellItem.getBindDevice().hasPermission("lighting"))) {
									data.add(info.clone());
								}
							}
							// For types 6 and 14, the device's own ownership or its "lighting"
							// permission decides.
							if ((mDeviceItem.type() == 6 || mDeviceItem.type() == 14) && (mDeviceItem.isOwned() || mDeviceItem.hasPermission("lighting"))) {
								data.add(info.clone());
							}
							break;
						case ID_REPEATER:
							data.add(info.clone());
							break;
						case ID_REPEATER_NIGTH_LIGHT_SETTINGS:
							data.add(info.clone());
							break;
						case ID_SIGNAL_STRENGTH:
							data.add(info.clone());
							break;
						// Added for a type 6 device, or for type 8 when its bound device is type
						// 6. Unlike the light-control entry, there is no ownership or permission
						// check. The two conditions are exclusive, so at most one copy is added.
						case ID_NIGHT_VISION_SCHE:
							if (mDeviceItem.type() == 8) {
								DbellItem dbellItem = (DbellItem) mDeviceItem;
								if (dbellItem.getBindDevice() != null && dbellItem.getBindDevice().type() == 6) {
									data.add(info.clone());
								}
							}
							if (mDeviceItem.type() == 6) {
								data.add(info.clone());
							}
							break;
						// Follows the same rule as the night-vision entry above.
						case ID_LIGHT_SCHEDULE:
							if (mDeviceItem.type() == 8) {
								DbellItem dbellItem = (DbellItem) mDeviceItem;
								if (dbellItem.getBindDevice() != null && dbellItem.getBindDevice().type() == 6) {
									data.add(info.clone());
								}
							}
							if (mDeviceItem.type() == 6) {
								data.add(info.clone());
							}
							break;
						// Added whenever the chosen array lists it.
						case ID_BUZZER_SETTING:
							data.add(info.clone());
							break;
					}
				}
			}
		}
		return data;
	}

	/** 根据ID_xxx分别进行各自操作 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each case is an ID_ constant, because the id argument comes from getItemId. Padding
		// cells match no case and do nothing.
		switch ((int) id) {
			case ID_SWT_MICROPHONE: {
				// Every toggle case follows one pattern. It shows a loading dialog, computes the
				// opposite of the current value and sends it. The callback dismisses the dialog
				// and writes the local field only on success, so a failed request leaves the
				// switch as it was and shows the error text.
				final Dialog dlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
				// Muted (isMuteon true) sends 0; otherwise it sends 1.
				final int newValue = mDeviceItem.isMuteon() ? 0 : 1;
				DeviceMgr.getCurrInstance().setMute(mDeviceItem.physical_id, newValue, new HttpResult.OnCommonListener() {
					@Override
					public void onResult(final int result) {
						dlg.dismiss();
						if (NetUtil.IsSuccess(result)) {
							mDeviceItem.mute = newValue;
							notifySwitchSetChanged();
						} else {
							UIHelper.showToast(mContext, NetUtil.errorDetail(result));
						}
					}
				});
			}
			break;

			case ID_SWT_INFRARED: {
				final Dialog dlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
				// nightvision 1 becomes 3 and any other value becomes 1, which matches the test in
				// bindView.
				final int newValue = mDeviceItem.nightvision == 1 ? 3 : 1;
				DeviceMgr.getCurrInstance().modifyDevice(mDeviceItem.physical_id, "nightvision", newValue, new HttpResult.OnCommonListener() {
					@Override
					public void onResult(final int result) {
						dlg.dismiss();
						if (NetUtil.IsSuccess(result)) {
							mDeviceItem.nightvision = newValue;
							notifySwitchSetChanged();
						} else {
							UIHelper.showToast(mContext, NetUtil.errorDetail(result));
						}
					}
				});
			}
			break;

			case ID_SWT_FLIPSCREEN: {
				final Dialog dlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
				// imageflip 3 becomes 0 and any other value becomes 3.
				final int newValue = mDeviceItem.imageflip == 3 ? 0 : 3;
				DeviceMgr.getCurrInstance().modifyDevice(mDeviceItem.physical_id, "imageflip", newValue, new HttpResult.OnCommonListener() {
					@Override
					public void onResult(final int result) {
						dlg.dismiss();
						if (NetUtil.IsSuccess(result)) {
							mDeviceItem.imageflip = newValue;
							notifySwitchSetChanged();
						} else {
							UIHelper.showToast(mContext, NetUtil.errorDetail(result));
						}
					}
				});
			}
			break;

			case ID_SWT_CHIME: {
				// The cast holds because this switch is listed only for DbellItem devices.
				final DbellItem doorItem = (DbellItem) mDeviceItem;
				final Dialog dlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
				final int newValue = doorItem.isChimeon() ? 0 : 1;
				DeviceMgr.getCurrInstance().doorSetChime(mDeviceItem.physical_id, newValue, new HttpResult.OnCommonListener() {
					@Override
					public void onResult(int result) {
						dlg.dismiss();
						if (NetUtil.IsSuccess(result)) {
							doorItem.chime = newValue;
							notifySwitchSetChanged();
						} else {
							UIHelper.showToast(mContext, NetUtil.errorDetail(result));
						}
					}
				});
			}
			break;

			case ID_SWT_360DETECT: {
				// When the device lacks the interface, nothing happens, not even the dialog.
				if (mDeviceItem instanceof IMicrowave) {
					final IMicrowave waveItem = (IMicrowave) mDeviceItem;
					final Dialog dlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
					final int newValue = waveItem.isDetecton() ? 0 : 1;
					DeviceMgr.getCurrInstance().modifyDevice(mDeviceItem.physical_id, "microwave_switch", newValue, new HttpResult.OnCommonListener() {
						@Override
						public void onResult(final int result) {
							dlg.dismiss();
							if (NetUtil.IsSuccess(result)) {
								waveItem.setDetect(newValue);
								notifySwitchSetChanged();
							} else {
								UIHelper.showToast(mContext, NetUtil.errorDetail(result));
							}
						}
					});
				}
			}
			break;

			case ID_SWT_NIGHT_LIGHT: {
				if (mDeviceItem instanceof RepeaterItem) {
					final RepeaterItem repeaterItem = (RepeaterItem) mDeviceItem;
					final Dialog dlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
					final int newValue = repeaterItem.isNightLightOn() ? 0 : 1;
					// Sends "light_switch" and, on success, stores the value directly in the
					// repeater's light_switch field.
					DeviceMgr.getCurrInstance().modifyDevice(mDeviceItem.physical_id, "light_switch", newValue, new HttpResult.OnCommonListener() {
						@Override
						public void onResult(final int result) {
							dlg.dismiss();
							if (NetUtil.IsSuccess(result)) {
								repeaterItem.light_switch = newValue;
								notifySwitchSetChanged();
							} else {
								UIHelper.showToast(mContext, NetUtil.errorDetail(result));
							}
						}
					});
				}
			}
			break;

			case ID_NOTIFY_SCHE:
				startFragment(AlarmPushSettingFragment.getInstance(mDeviceItem.physical_id));
				break;

			case ID_SHARING_MGR: {
				Intent intent = new Intent(mContext, ShareMgrActivity.class);
				intent.putExtra("device_id", mDeviceItem.physical_id);
				startActivity(intent);
			}
			break;

			case ID_STORAGE_MGR:
				startFragment(StorageFragment.getInstance(mDeviceItem));
				break;

			case ID_CAMERA_SCHE: {
				Intent intent = new Intent(mContext, ScheduleActivity.class);
				intent.putExtra("device_id", mDeviceItem.physical_id);
				// Opens the same ScheduleActivity as the answering entry; schedule_type is 2 here
				// and 8 there.
				intent.putExtra("schedule_type", 2);
				startActivity(intent);
			}
			break;

			case ID_NVR_MANAGE:
				startFragment(NvrManageFragment.getInstance(mDeviceItem));
				break;

			case ID_NIGHT_VISION_SCHE:
				String deviceIdNightVision = mDeviceItem.physical_id;
				// For type 8 with a type 6 bound device, the bound device's id is used; otherwise
				// the shown device's id is used. The light schedule and light control cases apply
				// the same rule.
				if (mDeviceItem.type() == 8) {
					DbellItem dbellItem = (DbellItem) mDeviceItem;
					if (dbellItem.getBindDevice() != null && dbellItem.getBindDevice().type() == 6) {
						deviceIdNightVision = dbellItem.getBindDevice().physical_id;
					}
				}
				Intent nightVisionIntent = new Intent(mContext, LightNightVisionScheduleActivity.class);
				nightVisionIntent.putExtra("device_id", deviceIdNightVision);
				startActivity(nightVisionIntent);
				break;
			case ID_LIGHT_SCHEDULE:
				String deviceIdLightSchedule = mDeviceItem.physical_id;
				if (mDeviceItem.type() == 8) {
					DbellItem dbellItem = (DbellItem) mDeviceItem;
					if (dbellItem.getBindDevice() != null && dbellItem.getBindDevice().type() == 6) {
						deviceIdLightSchedule = dbellItem.getBindDevice().physical_id;
					}
				}
				Intent lightScheduleIntent = new Intent(mContext, LightScheduleActivity.class);
				lightScheduleIntent.putExtra("device_id", deviceIdLightSchedule);
				startActivity(lightScheduleIntent);
				break;
			case ID_ANSWERING:
				Intent answerIntent = new Intent(mContext, ScheduleActivity.class);
				answerIntent.putExtra("device_id", mDeviceItem.physical_id);
				answerIntent.putExtra("schedule_type", 8);
				startActivity(answerIntent);
				break;
			case ID_DBELL_VOICE:
				startFragment(MessageListFragment.getInstance((DbellItem) mDeviceItem));
				break;

			case ID_SMART_ACCESS: {
				Intent intent = new Intent(mContext, ConnectAccessActivity.class);
				intent.putExtra("device_id", mDeviceItem.physical_id);
				startActivity(intent);
			}
			break;
			case ID_SMART_ACCESS_PRESET: {
				// Looks the device up again by physical id in a separate DeviceManager to get the
				// object that PresetFragment takes.
				startFragment(PresetFragment.newInstance(account.DeviceManager.getInstance().getDevice(mDeviceItem.physical_id)));
			}
			break;
			case ID_PIVOT_TEMPER: {
				Intent intent = new Intent(mContext, TemperatureActivity.class);
				intent.putExtra("device_id", mDeviceItem.physical_id);
				startActivity(intent);
			}
			break;

			case ID_PIVOT_HUMIDITY: {
				Intent intent = new Intent(mContext, HumidActivity.class);
				intent.putExtra("device_id", mDeviceItem.physical_id);
				startActivity(intent);
			}
			break;

			case ID_PIVOT_BLUETOOTH: {
				startFragment(BluetoothFragment.getInstance(mDeviceItem));
			}
			break;

			case ID_DLAMP_LIGHT: {
				String deviceId = mDeviceItem.physical_id;
				if (mDeviceItem.type() == 8) {
					DbellItem dbellItem = (DbellItem) mDeviceItem;
					if (dbellItem.getBindDevice() != null && dbellItem.getBindDevice().type() == 6) {
						deviceId = dbellItem.getBindDevice().physical_id;
					}
				}
				Intent intent = new Intent(mContext, LightOptionActivity.class);
				intent.putExtra("device_id", deviceId);
				startActivity(intent);
			}
			break;
			case ID_REPEATER:   //中继器
				startFragment(RepeaterFragment.getInstance(mDeviceItem));
				break;
			case ID_REPEATER_NIGTH_LIGHT_SETTINGS:   //中继器夜晚灯设置
				startFragment(RepeaterNightLightSetFragment.getInstance(mDeviceItem));
				break;
			case ID_SIGNAL_STRENGTH:   //中继器信号强度设置
				Intent intent = new Intent(mContext, RepeaterSignalStrengthActivity.class);
				// Passes the whole device item as an extra and starts through mContext with
				// KEY_RESULTCODE_SIGNAL_STRNGTH as the request code, so the result arrives in that
				// host's onActivityResult.
				intent.putExtra("device_item",mDeviceItem);
				mContext.startActivityForResult(intent,KEY_RESULTCODE_SIGNAL_STRNGTH);
				break;
			case ID_BUZZER_SETTING:
				//简易中继器蜂鸣器设置
				startFragment(BuzzerSettingFragment.getInstance(mDeviceItem));
				break;
		}
	}

	/**
	 * Redraws the switch cells from mDeviceItem. It does nothing while no switch adapter exists.
	 */
	protected void notifySwitchSetChanged() {
		if (mSwitchAdaper != null) {
			mSwitchAdaper.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		// The arrows wrap around the group. With 4 devices, next from index 3 gives (3 + 1) % 4 =
		// 0, and previous from 0 gives (0 - 1 + 4) % 4 = 3. Adding the size keeps the operand
		// non-negative, since Java's % would give -1.
		switch (v.getId()) {
			case R.id.iv_arrow_next:
				initDatas((mCurrentPosition + 1) % mDeviceGroup.devIds.size());
				break;
			case R.id.iv_arrow_pre:
				initDatas((mCurrentPosition - 1 + mDeviceGroup.devIds.size()) % mDeviceGroup.devIds.size());
				break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides this fragment's menu item while stopped; onStart shows it again.
		setMenuVisibility(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		setMenuVisibility(true);
	}
}
