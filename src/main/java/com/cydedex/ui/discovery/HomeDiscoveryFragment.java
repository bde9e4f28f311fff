/*
 * Shows a discovery home screen: a looping header pager of top devices above a pull-to-refresh
 * list of categories. onViewCreated wires both adapters into the views found by
 * initViewsAndEvents, shows the progress bar and asks PublicDeviceMgr for discovery data. The
 * result arrives in OnLoadDevicesObserver, which falls back to a cached JSON copy on a network
 * error. updateData gives the map's key-0 entry to the pager and the whole map to the list, then
 * restarts the auto-loop. mHandler advances the pager every 3000 ms by re-posting MSG_LOOP_IMAGE
 * to itself until onDestroyView removes it.
 */
package com.cydedex.ui.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ClassifyItemBean;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.manager.PublicDeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.widget.LoopViewPager;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeDiscoveryFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener {

	/**
	 * Message id for the auto-advance tick that mHandler handles and then re-posts to itself.
	 */
	private static final int MSG_LOOP_IMAGE						= 0;
	
	/**
	 * Passed as the count argument of getDiscoveryDevices on every load and refresh.
	 */
	private static final int COUNT_TOP_DEVICES					= 2;

	/**
	 * First real page: pager position 0 holds a copy of the last device, so real items start at
	 * position 1.
	 */
	private static final int VIEW_PAGER_DEFAULT_ITEM			= 1;
	
	/**
	 * Routes the Intent that DiscoveryPlayActivity returns to the list adapter in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_DISCOVERY_PLAY		= 1;
	
	private LoopViewPagerAdapter mLoopViewPagerAdapter;
	
	private ClasssifyListviewAdapter mListViewAdapter;
	
	private PullToRefreshListView mRefreshListView;
	
	private ViewGroup mListViewHeader;
	
	private LoopViewPager mViewPager;
	
	private LinearLayout mIndicatorContainer;

	private View mRoot;
	
	private PublicDeviceMgr mPublicDeviceMgr;
	
	private ProgressBar mLoadingProgress = null;
	
	private Boolean mLoadingComplete = false;
	
	private TextView mTvNoContent;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mPublicDeviceMgr = PublicDeviceMgr.getCurrInstance();
		setHasOptionsMenu(true);
	}
	
	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_discovery, null);
		return mRoot;
	}
	
	@Override
	protected void initViewsAndEvents() {
		// Inflated without a parent, so the header has no list layout params until onViewCreated
		// gives it AbsListView params before adding it.
		mListViewHeader = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.fragment_discovery_header, null);
		mViewPager = mListViewHeader.findViewById(R.id.discovery_view_pager);
		ViewGroup.LayoutParams lp = mViewPager.getLayoutParams();
		// Pager height is taken from ScreenUtil.getHeight16r9, so the banner height follows the
		// screen rather than the layout file.
		lp.height = ScreenUtil.getHeight16r9(getContext());
		mViewPager.setLayoutParams(lp);
		mIndicatorContainer = mListViewHeader.findViewById(R.id.loop_indicator_container);

		mRefreshListView = mRoot.findViewById(R.id.discovery_list_view);
		mLoadingProgress = mRoot.findViewById(R.id.discovery_progress_bar);
		mTvNoContent = mRoot.findViewById(R.id.tvimg_no_content);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// With a null device list the adapter starts with zero pages, so sendLoopMsg does nothing
		// until updateData supplies devices.
		mLoopViewPagerAdapter = new LoopViewPagerAdapter(this, mViewPager, mIndicatorContainer, null);
		mViewPager.setAdapter(mLoopViewPagerAdapter);
		sendLoopMsg();
		mLoopViewPagerAdapter.updateIndicator(mViewPager.getCurrentItem());

		AbsListView.LayoutParams headLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		mListViewHeader.setLayoutParams(headLayoutParams);
		ListView lv = mRefreshListView.getRefreshableView();
		// The header is added before setAdapter, an order that older ListView versions require.
		lv.addHeaderView(mListViewHeader);

		mListViewAdapter = new ClasssifyListviewAdapter(this, mRefreshListView);
		mRefreshListView.setAdapter(mListViewAdapter);
		mRefreshListView.setOnRefreshListener(this);

        // Hidden again in OnLoadDevicesObserver.onResult, whether the load succeeds or fails.
        showLoadingPage(true);
		loadPublicDevices();
	}
	
	/**
	 * The result is delivered asynchronously to OnLoadDevicesObserver.onResult; pull-to-refresh
	 * reuses this call.
	 */
	private boolean loadPublicDevices() {
		return mPublicDeviceMgr.getDiscoveryDevices(0, COUNT_TOP_DEVICES, 0, true, new OnLoadDevicesObserver());
	}
	
	@Override
	public void onDestroyView() {
		// Without this, the self-re-posting loop tick would keep running against a destroyed
		// pager.
		mHandler.removeMessages(MSG_LOOP_IMAGE);
		super.onDestroyView();
	}

	// 进度条控制
	private void showLoadingPage(boolean show){
		if (mRefreshListView == null || mLoadingProgress == null) {
			return;
		}
		if (show && (mRefreshListView.getVisibility() == View.VISIBLE)) {
			mLoadingProgress.setVisibility(View.VISIBLE);
			mRefreshListView.setVisibility(View.GONE);
		} else if (!show && (mRefreshListView.getVisibility() != View.VISIBLE)) {
			mLoadingProgress.setVisibility(View.GONE);
			mRefreshListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		loadPublicDevices();
	}
	
	private class OnLoadDevicesObserver implements PublicDeviceMgr.OnGetDiscoveryDeviceListener {
		@Override
		public void onResult(int nErr, boolean hasData, final TreeMap<Integer, ClassifyItemBean> treeMap) {
			showLoadingPage(false);
			mRefreshListView.onRefreshComplete();
			
			if (!NetUtil.IsSuccess(nErr)) {
				loadCacheInfo();
			} else if (hasData) {
				updateData(treeMap);
			}
		}
	}
	
	/**
	 * Reads the string stored under "discovery_cache_info" and expects an object with a "data"
	 * array; element i becomes the ClassifyItemBean at key i, so element 0 feeds the pager. If
	 * there is no cached string, the no-content view replaces the list. A JSONException is only
	 * printed, and the UI stays unchanged.
	 */
	private void loadCacheInfo() {
		try {
			String cacheInfo = Profile.readString("discovery_cache_info", null);
			if(TextUtils.isEmpty(cacheInfo)) {
				mTvNoContent.setVisibility(View.VISIBLE);
				mRefreshListView.setVisibility(View.GONE);
				return;
			}
			JSONObject jsonObj = new JSONObject(cacheInfo);
			JSONArray jsonArray = jsonObj.getJSONArray("data");
			TreeMap<Integer, ClassifyItemBean> treeMap = new TreeMap<>();
			for (int i = 0; i < jsonArray.length(); i++){
				ClassifyItemBean classifyItemBean = new ClassifyItemBean();
				classifyItemBean.fromJsonObj(jsonArray.getJSONObject(i));
				treeMap.put(i, classifyItemBean);
			}
			updateData(treeMap);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A map without key 0 leaves the pager's pages unchanged, but the list still updates;
	 * sendLoopMsg then resets the pager to page 1 and restarts the timer.
	 */
	private void updateData(TreeMap<Integer, ClassifyItemBean> treeMap) {
		ClassifyItemBean topItem = treeMap.get(0);
		if (topItem != null) {
			mLoopViewPagerAdapter.updateData(topItem.mDevices);
		}
		mListViewAdapter.updateData(treeMap);
		sendLoopMsg();
	}
	
	/**
	 * With no data the count is 0, so no timer starts. Removing the pending tick before posting
	 * keeps a single tick queued, so repeated calls do not speed up the loop.
	 */
	private void sendLoopMsg(){
		if (mLoopViewPagerAdapter.getCount() > 1) {
			mViewPager.setCurrentItem(VIEW_PAGER_DEFAULT_ITEM);
			mHandler.removeMessages(MSG_LOOP_IMAGE);
			mHandler.sendEmptyMessageDelayed(MSG_LOOP_IMAGE, 3000);
		}
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOOP_IMAGE:
				int count = mLoopViewPagerAdapter.getCount();
				if(count > 2){
					int index = mViewPager.getCurrentItem();
					// Maps the current position to the next real page: with 3 devices (count 5),
					// 1→2, 2→3 and 3→3%3+1=1.
					index = index % (count - 2) + 1;
					
					// 仅在允许自动轮播时切换页面
					if(mViewPager.getAutoLoopFlag()) {
						// At the last real page the pager jumps straight back to page 1 without
						// animation, and the indicator is refreshed here directly.
						if(mViewPager.getCurrentItem() == mLoopViewPagerAdapter.getCount()-2) {
							mViewPager.setCurrentItem(index, false);
							mLoopViewPagerAdapter.updateIndicator(mViewPager.getCurrentItem());
						} else {
							mViewPager.setCurrentItem(index, true);
						}
					}
					// Re-posted even when auto-loop is off, so the timer keeps ticking and resumes
					// switching once the flag is true again.
					sendEmptyMessageDelayed(MSG_LOOP_IMAGE, 3000);
				}
				break;
			}
		}
	};
	
	/**
	 * 跳到播放页面
	 */
	public void startPlayActivity(PublicDeviceItem itemBean) {
		// Started for a result so that whatever the play screen returns reaches the list adapter.
		Intent intent = new Intent(mContext, DiscoveryPlayActivity.class);
		intent.putExtra("discovery_item", itemBean);
		startActivityForResult(intent,  REQUEST_CODE_DISCOVERY_PLAY);
	}
	
	/**
	 * 跳转到分类页面显示数据。
	 */
	public void startClassifyActivity(ClassifyItemBean itemBean) {
		// Started without a result; nothing comes back from the classify screen.
		Intent intent = new Intent(mContext, ClassifyGridActivity.class);
		intent.putExtra("public_device_classes", itemBean);
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case REQUEST_CODE_DISCOVERY_PLAY:
			if(data != null) {
				// The returned Intent is handed unchanged to the list adapter; a null Intent is
				// ignored.
				mListViewAdapter.updateData(data);
			}
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
		final int id = item.getItemId();
		// The privacy item opens an informational dialog and counts as handled; every other item
		// is passed to the superclass.
		if (id == R.id.menu_item_privacy) {
			DlgHelper.show(mContext,
					R.string.txt_title_discovery_live_demo,
					R.string.dlg_txt_discovery_security_tip,
					0,
					R.string.ok,
					true, null);
		} else {
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}
}
