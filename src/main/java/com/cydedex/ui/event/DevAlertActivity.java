/*
 * Shows a device's alerts as swipeable tabs, one alert list fragment per tab, with a shared
 * select-and-delete mode across them. The device type picks a tab set from the static tables, and
 * the intent's alert flag picks the first tab. After each pager update, selectTabView attaches the
 * data listener to the visible page only. That way the delete count and the edit menu item always
 * follow the tab on screen.
 */
package com.cydedex.ui.event;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PersistableBundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.library.base.BaseSwipeSaveCancelActivity;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.DeleteNumView;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备提醒界面
 */
public class DevAlertActivity extends BaseSwipeSaveCancelActivity implements View.OnClickListener
{
	/** 设备信息，由外部传入 */
	public static final String	EXTRA_DEVICE_ITEM	= "device_item";
	/**
	 * Intent key for the alert flag whose tab opens first; when absent, ALERT_FLAG_ALL selects
	 * index 0.
	 */
	public static final String	EXTRA_ALERT_TYPE	= "alert_type";

	protected DeviceItem	mDeviceItem			= null;

	/**
	 * Name is the tab title string, Flag the alert filter given to the tab's fragment, and
	 * noContentDesc the text shown when its list is empty.
	 */
	static class TabInfo implements java.io.Serializable, Cloneable
	{
		private static final long	serialVersionUID	= 1L;

		public final int			Name;
		public final int			Flag;
		public final int			noContentDesc;

		public TabInfo(int name, int flag, int noContent) {
			Name = name;
			Flag = flag;
			noContentDesc = noContent;
		}

		@Override
		protected TabInfo clone()
		{
			TabInfo ret = this;
			try {
				ret = (TabInfo) super.clone();
			}
			catch (Exception e) {
			}

			return ret;
		}
	}

	/**
	 * mFragment is overwritten by instantiateItem whenever the pager attaches a different instance
	 * for that position.
	 */
	static class TabItem
	{
		public final TabInfo	mInfo;
		public DevAlertFragment	mFragment;

		public TabItem(TabInfo info) {
			mInfo = info;
		}
	}

	/**
	 * Tabs in pager order; the adapter, deleteAlerts and onClickRightItem all index this list by
	 * pager position.
	 */
	final List<TabItem>	mTabItems	= new ArrayList<DevAlertActivity.TabItem>();

	// tab
	private PagerSlidingTabStrip	tabs;
	private ViewPager				mViewPager;
	private DeleteNumView			mBtnDelete;

	/**
	 * Starts true so the setEditMode(false) call during setup passes the no-change guard, hiding
	 * the delete button and pushing false into every fragment.
	 */
	private boolean					mEditMode			= true;
	/**
	 * Stays true until a page reports data, which keeps the edit menu item hidden.
	 */
	private boolean					pageDataEmpty		= true;

	public static final int			ALERT_FLAG_ALL		= 0;
	public static final int			ALERT_FLAG_MOTION	= 0x00010001;		// 移动侦测
	public static final int			ALERT_FLAG_ANSWER	= 0xC80;			// 访客应答
	public static final int			ALERT_FLAG_DOOR		= 0x3000;
	/**
	 * 1 << 0x1F sets only the sign bit, so this equals Integer.MIN_VALUE; the door lamp flag is
	 * that value with bit 0 also set.
	 */
	public static final int			ALERT_FLAG_SMOKE	= 1 << 0x1F;
	public static final int			ALERT_FLAG_DOORLAMP	= 1 << 0x1F | 1;

	private int mType = 0 ;
	private int 	mCurrentPostion = 0 ;								// 当前tab 的位置

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState)
	{
		mDeviceItem = (DeviceItem) getSerializeFromExtra(EXTRA_DEVICE_ITEM);
		mType = getIntFromExtra( EXTRA_ALERT_TYPE ,ALERT_FLAG_ALL );
		setContentView(R.layout.activity_device_alerts);

		initActionBar();
		initViews();
		createTabAndPager();
		setEditMode(false);
		
		//定位pager 当前的指向
		setCurrentPosition();
	}

	@Override
	protected void onDestroy()
	{
		mTabItems.clear();

		super.onDestroy();
	}

	private void initActionBar()
	{
		setTitle(mDeviceItem.device_name);
		setRightItemText(R.string.txt_alert_btn_select);
	}

	private void initViews()
	{
		tabs = findViewById(R.id.tabs);
		mViewPager = findViewById(R.id.view_pager);
		mBtnDelete = findViewById(R.id.btn_delete);
		mBtnDelete.setDeleNum(0);
		mBtnDelete.setOnClickListener(this);
	}

	/**
	 * Tab orders per device type; the indices chosen in setCurrentPosition assume exactly these
	 * orders.
	 */
	static final int	DEFAULT_TABS[]		= new int[] { R.id.alert_tab_all, R.id.alert_tab_motion, R.id.alert_tab_door,
			R.id.alert_tab_smoke };
	static final int	DOORBELL_TABS[]		= new int[] { R.id.alert_tab_all, R.id.alert_tab_answer, R.id.alert_tab_door,
			R.id.alert_tab_motion };
	static final int	DOORDLAMP_TABS[]	= new int[] { R.id.alert_tab_doorlamp };
	static final SparseArray<TabInfo> ALL_TABS = new SparseArray<TabInfo>();

	static
	{
		ALL_TABS.put(R.id.alert_tab_all, new TabInfo(R.string.txt_alert_type_all, ALERT_FLAG_ALL, R.string.txt_no_content));
		ALL_TABS.put(R.id.alert_tab_motion, new TabInfo(R.string.txt_alert_type_motion, ALERT_FLAG_MOTION, R.string.txt_no_content));
		ALL_TABS.put(R.id.alert_tab_answer, new TabInfo(R.string.txt_alert_type_answer, ALERT_FLAG_ANSWER, R.string.txt_no_content));
		ALL_TABS.put(R.id.alert_tab_door, new TabInfo(R.string.txt_alert_type_door, ALERT_FLAG_DOOR, R.string.txt_lack_window_sensor));
		ALL_TABS.put(R.id.alert_tab_smoke, new TabInfo(R.string.txt_alert_type_smoke, ALERT_FLAG_SMOKE, R.string.txt_lack_smoke_sensor));
		ALL_TABS.put(R.id.alert_tab_doorlamp, new TabInfo(R.string.txt_alert_type_all, ALERT_FLAG_DOORLAMP, R.string.txt_lack_simple_door_bell));
	}

	private void createTabAndPager()
	{
		// Device type 3 or 8 uses DOORBELL_TABS, type 6 the single door lamp tab with the strip
		// hidden, and any other type DEFAULT_TABS.
		int[] IDS = DEFAULT_TABS;
		switch (mDeviceItem.type())
		{
		case 3:
		case 8:
			IDS = DOORBELL_TABS;
			break;
		case 6:
			IDS = DOORDLAMP_TABS;
			tabs.setVisibility(View.GONE);
			break;
		default:
			break;
		}

		for (int i = 0; i < IDS.length; i++)
		{
			TabInfo tab = ALL_TABS.get(IDS[i]);
			
			TabItem item = new TabItem(tab);
			// ALL_TABS holds one TabInfo per id, so reference comparison identifies the smoke and
			// door lamp tabs; these get an EmptyAlertFragment showing only their empty text.
			if (tab == ALL_TABS.get(R.id.alert_tab_smoke) || tab == ALL_TABS.get(R.id.alert_tab_doorlamp))
			{
				item.mFragment = EmptyAlertFragment.getInstance(mDeviceItem, 0, tab.noContentDesc);
			}
			else
			{
				item.mFragment = DevAlertFragment.getInstance(mDeviceItem, tab.Flag, tab.noContentDesc);
			}

			mTabItems.add(item);
		}

		MyFragmentPagerAdapter mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);

		tabs.setViewPager(mViewPager);
	}

	/**
	 * 定位current position
	 */
	private void setCurrentPosition()
	{
		// Maps the requested flag to a tab index. With the 3/8 order (all, answer, door, motion),
		// ALERT_FLAG_MOTION opens index 3; with the default order (all, motion, door, smoke) it
		// opens 1. Type 6 has one tab, so the index stays 0.
		switch (mDeviceItem.type())
		{
		case 3:
		case 8:
				switch (mType) 
				{
				case DevAlertActivity.ALERT_FLAG_MOTION:
					mCurrentPostion = 3 ;
					break;
				case DevAlertActivity.ALERT_FLAG_ANSWER:
					mCurrentPostion = 1 ;
					break;
				case DevAlertActivity.ALERT_FLAG_DOOR:
					mCurrentPostion = 2 ;
					break;
				default:
					mCurrentPostion = 0 ;
					break;
				}
			break;
		case 6:
			switch (mType) 
			{
			case DevAlertActivity.ALERT_FLAG_DOORLAMP:
				mCurrentPostion = 0 ;
				break;
			default:
				break;
			}
			break;
		default:
			switch (mType) 
			{
			case DevAlertActivity.ALERT_FLAG_SMOKE:
				mCurrentPostion = 3 ;
				break;
			case DevAlertActivity.ALERT_FLAG_MOTION:
				mCurrentPostion = 1 ;
				break;
			case DevAlertActivity.ALERT_FLAG_DOOR:
				mCurrentPostion = 2 ;
				break;
			default:
				mCurrentPostion = 0 ;
				break;
			}
			break;
		}
		
		mViewPager.setCurrentItem(mCurrentPostion);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
	{
	}

	/**
	 * Repeated calls with the same value return early. Otherwise action mode, delete button
	 * visibility and every fragment's flag change together, and the menu is rebuilt so the edit
	 * item follows mEditMode.
	 */
	public void setEditMode(boolean edit)
	{
		if (mEditMode == edit) return;

		if (edit)
		{
			startActionMode();
		}
		else
		{
			exitActionMode();
		}
		mBtnDelete.setVisibility(edit ? View.VISIBLE : View.GONE);
		
		for (int i = 0; i < mTabItems.size(); i++){
			mTabItems.get(i).mFragment.setEditMode(edit);
		}

		mEditMode = edit;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_delete)
		{
			// The delete only runs on the positive button; any other button leaves the selection
			// intact.
			DlgHelper.show(this, R.string.txt_events_delete_item, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						deleteAlerts();
					}
				}
			});
		}
	}

	private void deleteAlerts()
	{
		// Only alerts selected on the tab currently showing are deleted.
		DevAlertFragment page = mTabItems.get(mViewPager.getCurrentItem()).mFragment;
		page.delSelectAlerts();
	}

	/**
	 * 左键点击监听 - 取消选择
	 */
	@Override
	protected void onClickLeftItem()
	{
		setEditMode(false);
	}

	/**
	 * 右键点击监听 - 全选
	 */
	@Override
	protected void onClickRightItem()
	{
		// Toggles select-all on the visible page, then shows its new selection size on the delete
		// button.
		DevAlertFragment page = mTabItems.get(mViewPager.getCurrentItem()).mFragment;
		page.switchSelected();
		mBtnDelete.setDeleNum(page.getSelected().size());
	}

	/**
	 * Only the page at index keeps the listener, so background pages cannot change the delete
	 * count or the menu. In edit mode the count is reread from that page; otherwise pageDataEmpty
	 * is recomputed from its list.
	 */
	protected void selectTabView(int index)
	{
		if (index < 0 || index >= mTabItems.size()) return;

		for (int i = 0; i < mTabItems.size(); i++)
		{
			TabItem item = mTabItems.get(i);
			DevAlertFragment page = item.mFragment;
			if (i == index)
			{
				page.setDataChangedListener(mDataChangedListener);
				if (mEditMode)
				{
					mBtnDelete.setDeleNum(page.getSelected().size());
				}
				else
				{
					pageDataEmpty = Utils.isEmpty(page.getList());
					supportInvalidateOptionsMenu();
				}
			}
			else
				page.setDataChangedListener(null);
		}
	}

	final DevAlertFragment.OnDataChangedListener mDataChangedListener = new DevAlertFragment.OnDataChangedListener() {

		@Override
		public void onSelChanged(int selectCount)
		{
			mBtnDelete.setDeleNum(selectCount);
		}

		@Override
		public void onDataChanged(boolean empty)
		{
			pageDataEmpty = empty;
			supportInvalidateOptionsMenu();
		}
	};

	class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return getString(mTabItems.get(position).mInfo.Name);
		}

		@Override
		public Fragment getItem(int position)
		{
			return mTabItems.get(position).mFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The pager may hand back a fragment restored by the fragment manager instead of the
			// one from getItem, so the tab list keeps the instance actually attached.
			DevAlertFragment fragment = (DevAlertFragment) super.instantiateItem(container, position);
			mTabItems.get(position).mFragment = fragment;
			return fragment;
		}

		@Override
		public int getCount()
		{
			return mTabItems.size();
		}

		@Override
		public void finishUpdate(ViewGroup container)
		{
			super.finishUpdate(container);

			// Runs after every page add or swap, so the listener follows swipes as well as initial
			// setup.
			int index = mViewPager.getCurrentItem();
			selectTabView(index);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Id 1 is the edit action, looked up by the same id in onPrepareOptionsMenu and
		// onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.edit)).setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem itemEdit = menu.findItem(1);
		// Edit is offered only for an owned device whose visible page has alerts, while not
		// already editing.
		if (mDeviceItem != null && mDeviceItem.isOwned() && (!pageDataEmpty) && !mEditMode)
			itemEdit.setVisible(true);
		else
			itemEdit.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == 1)
			setEditMode(true);
		else
			return super.onOptionsItemSelected(item);
		return true;
	}
}
