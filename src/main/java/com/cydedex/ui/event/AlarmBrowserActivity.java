/*
 * Shows a list of alarm events, passed in as intent extras, one per page of a ViewPager, where
 * each page holds an inner ImagesViewPager over that alarm's images or video. A one-thread
 * scheduled executor ticks every second and posts to mHandler on the main thread, which steps the
 * current page's inner pager through positions 0 to 4 and lights the matching indicator dot.
 * Tapping a page flips the action bar and describe bar, and that also pauses or resumes the
 * auto-play. The menu saves the shown image or video to the gallery, or deletes the alarm. Video
 * download progress reaches the dialog through mHandler.
 */
package com.cydedex.ui.event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.library.widget.statusbar.StatusBarHelper;
import com.cydedex.manager.AlarmMgr;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.LoadRequest;
import com.cydedex.net.NetUtil;
import com.cydedex.net.TaskHandle;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.util.VideoLoader;
import com.cydedex.support.widget.HProgressDlg;
import com.cydedex.support.widget.ImagesViewPager;

import java.io.File;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AlarmBrowserActivity extends BaseSwipeBackActivity implements View.OnClickListener
{
	private AlarmPageAdapter mPageAdapter;
	private View mDescribeBar;

	private ViewPager mViewPager;
	private LinearLayout mVpIndicatorContainer;
	private ImagesViewPager vpImages;
	private ImageView imageView;
	/**
	 * Indicator dots built once for five positions; every alarm page reuses them.
	 */
	private ImageView[] imageViews;

	private AlarmMgr	mAlarmMgr;
	public static final String EXTRA_SELECT_INDEX = "select_index";
	public static final String EXTRA_ALARM_LIST = "alarm_list";
	public static final String EXTRA_RECORD_TIMES = "record_time";
	public static final String EXTRA_DEV_IN_LAN = "dev_in_lan";
	public static final String EXTRA_DEVICE_ITEM= "device_item";
	
	/**
	 * Created in startTaskTimer and shut down in onDestroy; its runs post messages rather than
	 * touching views.
	 */
	private ScheduledThreadPoolExecutor timer;
	public static final int REQ_MESSAGE_PLAY_IMAGE = 151;
	private final long delay = 1000;
	/**
	 * Position of the alarm shown; it stays -1 until selectItem first runs, and onClick,
	 * savedMedia and deleteMedia index mAlarmList with it.
	 */
	private int mCurrIndex = -1;
	private List<AlarmItem> mAlarmList = null;
	
	private TextView mTvAlarmTime = null;
	private TextView mTvAlarmDesc = null;
	private TextView mTvDeviceName = null;

	/**
	 * Gates auto-play in mHandler; it is true only while the shown alarm has several images and
	 * the controls are visible.
	 */
	private boolean isCountinuePlay = true;

	/**
	 * Next inner image position the tick will show; selectItem resets it to 0 and mHandler wraps
	 * it modulo 5 before use.
	 */
	public int currentPager = 0;

	private DeviceItem mDeviceItem = null;

	private HProgressDlg mProgressDlg = null; 

	/** 下载状态 */
	private TaskHandle mDownloadTaskHandle = null;
	/**
	 * Static and shared by the dialog's cancel handler: 0 while progress arrives, -1 after a
	 * failed result, starting at 1.
	 */
	public static int mDownloadState = 1; 
	public static final int DOWNLOAD_DOWNLOADING = 0;
	public static final int DOWNLOAD_COMPLETE = 1;
	public static final int DOWNLOAD_FAILED = -1;

	/**
	 * Read by onPrepareOptionsMenu to show or hide menu item 2 (delete).
	 */
	private boolean isShowDeleteItem = false;

	// 判断是否显示删除按钮的条件
	private void setButtonState(AlarmItem alarmItem)
	{

		// The extra device is used unless it is missing or a group; then the alarm's own sender is
		// looked up, so a group view judges each alarm by its device.
		DeviceItem device = mDeviceItem;
		if (device == null || device.isGroup()) {
			device = DeviceMgr.getInstanceDevice(alarmItem.from_id);
		}
		if (device != null && device.isOwned()) {
			isShowDeleteItem = true;
		} else {
			isShowDeleteItem = false;
		}

		// Makes the menu run onPrepareOptionsMenu again so the new flag takes effect.
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_alarm_browser);
		setTitle(R.string.title_events_alert_detail);

		mAlarmMgr = AlarmMgr.getInstance();

		// Reads the extras before any view setup, since initPageControlView and the adapters need
		// a non-empty mAlarmList.
		int index = getIntFromExtra(EXTRA_SELECT_INDEX, 0);
		mAlarmList = (List<AlarmItem>) this.getSerializeFromExtra(EXTRA_ALARM_LIST);
		mDeviceItem = (DeviceItem) this.getSerializeFromExtra(EXTRA_DEVICE_ITEM);

		initView(false);
		// The 5 must match the modulo in mHandler and the count given to setCurrentPageControl.
		initPageControlView(5);
		initViewPager(index);
		startTaskTimer();

	}

	@Override
	protected void onTintStatusBar()
	{
		if (mStatusBarHelper == null) {
			// Built on first use; switchCtrolsVisible calls this again after every bar toggle.
			mStatusBarHelper = new StatusBarHelper(this, 1, 3);
		}
		// Reads the action bar state, so it must run after show or hide to pick primary or black.
		mStatusBarHelper.setColor(getResources().getColor(getSupportActionBar().isShowing()?R.color.color_primary:R.color.black));
	}

	private void initView(boolean showPlayback)
	{
		mViewPager = findViewById(R.id.viewpager_container);
		mDescribeBar = findViewById(R.id.layout_describe_bar);
		mTvAlarmTime = mDescribeBar.findViewById(R.id.tv_alarm_time);
		mTvAlarmDesc = mDescribeBar.findViewById(R.id.tv_alarm_desc);
		mTvDeviceName = mDescribeBar.findViewById(R.id.tv_alarm_device_name);
	}

	private void initPageControlView(int count)
	{
		mVpIndicatorContainer =mDescribeBar.findViewById(R.id.viewpager_indicator_container);
		imageViews = new ImageView[count];
		LinearLayout.LayoutParams layoutParams;
		for (int i = 0; i < count; i++)
		{
			imageView = new ImageView(this);
			layoutParams = new LinearLayout.LayoutParams(24, 24);
			layoutParams.setMargins(10, 0, 10, 0);
			imageView.setLayoutParams(layoutParams);
			imageViews[i] = imageView;
			imageViews[i]
					.setBackgroundResource(i == 0 ? R.drawable.event_pagecontrol_on : R.drawable.event_pagecontrol_off);
			mVpIndicatorContainer.addView(imageViews[i]);
		}
		// Assumes at least one alarm; the visibility set here is then overwritten by
		// switchCtrolsVisible.
		mVpIndicatorContainer.setVisibility(mAlarmList.get(0).imageCount() > 1 ? View.VISIBLE : View.GONE);
		switchCtrolsVisible(mAlarmList.get(0));
	}
	
	private void switchCtrolsVisible(AlarmItem item) {
		// Flips whatever the action bar shows now, so each call reverses the previous state.
		boolean targetVisibility = !getSupportActionBar().isShowing();

		if(item.imageCount() > 1) {
			// For multi-image alarms auto-play runs only while controls are visible; hiding them
			// freezes the image.
			isCountinuePlay = targetVisibility;
			mVpIndicatorContainer.setVisibility(targetVisibility ? View.VISIBLE: View.GONE);
		}else {
			isCountinuePlay = false;
			mVpIndicatorContainer.setVisibility(View.GONE);
		}
		
		if(targetVisibility) {
			getSupportActionBar().show();
			mDescribeBar.setVisibility(View.VISIBLE);
		}else {
			getSupportActionBar().hide();
			mDescribeBar.setVisibility(View.GONE);
		}

		// White behind the page while controls show, black in full-view mode.
		mViewPager.setBackgroundColor(targetVisibility?getResources().getColor(R.color.white):getResources().getColor(R.color.black));
		onTintStatusBar();
	}

	@Override
	protected void onDestroy()
	{
		if (timer != null) {
			try {
				// Cleared first so a tick message already queued on mHandler is ignored after
				// shutdown.
				isCountinuePlay = false;
				timer.shutdownNow();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		super.onDestroy();
	}

	private void startTaskTimer()
	{
		try {
			if (timer == null) {
				timer = new ScheduledThreadPoolExecutor(1);
			}

			if (timer != null) {
				// Fixed delay: the first run comes after 1000 ms, each next one 1000 ms after the
				// previous run ends; the TimerTask serves only as a Runnable here.
				timer.scheduleWithFixedDelay(task, 1000, 1000, TimeUnit.MILLISECONDS);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void onClick(View v)
	{
		if (!Utils.isEmpty(mAlarmList)) {
			switch (v.getId()) {
				case R.id.iv_video_play : {
					// mCurrIndex is set by selectItem before any page's play button can be tapped.
					AlarmItem currItem = mAlarmList.get(mCurrIndex);
					if (currItem.isVideo()) {
						playAlarmVideo(currItem);
					}
				}
				break;
				default :
				break;
			}
		}
	}

	private void playAlarmVideo(AlarmItem item)
	{
		if (item.video_file_url != null) {
			try {
				Intent intent = new Intent(this, AlarmPlayMp4Activity.class);
				String path = item.video_file_url;
				// A copy already saved to the gallery is played from its local path instead of the
				// URL.
				if (VideoLoader.haveInGallery(this, item.video_file_url)) {
					path = VideoLoader.getVideoFileLocalPath(item.video_file_url);
				}
				intent.putExtra("video_url", path);
				startActivity(intent);
			} catch (Exception e) {
				
			}
		}
	} 

	private void initViewPager(int index)
	{
		mPageAdapter = new AlarmPageAdapter();
		mViewPager.setAdapter(mPageAdapter);
		mViewPager.addOnPageChangeListener(mPageAdapter);
		
		// The page-change listener fires only when the position changes, so for index 0 selectItem
		// has to be called directly.
		mViewPager.setCurrentItem(index, false);
		if (index == 0) {
			selectItem(index);
		}
	}

	private void selectItem(int pos)
	{
		// Positions past the end, such as one just removed, are ignored.
		if (Utils.isEmpty(mAlarmList) || mAlarmList.size() <= pos) return;

		List<AlarmItem> mAlarmList = this.mAlarmList;
		mCurrIndex = pos;
		AlarmItem item = mAlarmList.get(pos);
		if (item.imageCount() > 1) {
			// Restarts the auto-play at the first image for the newly shown alarm.
			currentPager = 0; // 线程计时
			// Auto-play resumes only when the controls are visible, matching switchCtrolsVisible.
			if (getSupportActionBar().isShowing()) {
				isCountinuePlay = true;
				mVpIndicatorContainer.setVisibility(View.VISIBLE);
			}
		} else {
			isCountinuePlay = false;
			mVpIndicatorContainer.setVisibility(View.GONE);
		}
		try  {
			mTvAlarmDesc.setText(item.getDescribe(account.DeviceManager.getInstance().getDevice(item.from_id)));
			String strDate = TimeUtils.formatDeviceTime("MMM dd, yyyy", item.create_time, null);
			String strTime = TimeUtils.formatDeviceTime("hh:mm:ss a", item.create_time, null);
			mTvAlarmTime.setText(strDate + "  " + strTime);
			String devName = item.getDeviceName(account.DeviceManager.getInstance().getDevice(item.from_id));
			mTvDeviceName.setText(devName);
			setButtonState(item);
		} catch (Exception e) {
			mTvAlarmTime.setText("");
			mTvAlarmDesc.setText("");
			mTvDeviceName.setText("");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 3, 0, getString(R.string.download)).setIcon(R.drawable.menu_icon_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Ids 2 and 3 are shared with onPrepareOptionsMenu and onOptionsItemSelected.
		menu.add(Menu.NONE, 2, 0, getString(R.string.delete)).setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(2);
		item.setVisible(isShowDeleteItem);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case 2:
				deleteMedia();
				break;
			case 3:
				savedMedia();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}
	
	private void savedMedia() {
		AlarmItem currItem = mAlarmList.get(mCurrIndex);
		// For single-image alarms saveIndex is not used.
		int saveIndex = currentPager;
		String mediaUrl = "";
		if (currItem.imageCount() > 1){
			// Between ticks currentPager is one past the image the last tick showed, so the
			// visible image is one less. It is 0 only before the first tick, when image 0 shows.
			if (currentPager > 0){
				saveIndex = currentPager - 1;
			}
			mediaUrl = currItem.getUrl(1,saveIndex);
		}else if (!currItem.isVideo()){
			mediaUrl = currItem.getUrl(1);
		}else{
			mediaUrl = currItem.video_file_url;
		}
		
		if (currItem.isVideo()) {
			DeviceItem device = mDeviceItem;
			if (device == null || device.isGroup()) {
				device = DeviceMgr.getInstanceDevice(currItem.from_id);
			}
			// The download is refused only for a known device that is not owned and lacks the
			// "vdownload" permission; an unknown device goes ahead.
			if(device != null && !device.isOwned() && !device.hasPermission("vdownload")) {
				UIHelper.showLongToast(this, R.string.tip_status_video_download_limited);
			}else{
				saveAlarmVideo(mediaUrl, false);
			}
			
		} else {
			// Images are saved only once; a copy already in the gallery just gets a toast.
			if (!mAlarmMgr.haveInGallery(this,mediaUrl))
			{
				if(mAlarmMgr.saveToGallery(this,mediaUrl))
					UIHelper.showToast(AlarmBrowserActivity.this, R.string.tip_save_image_success);
				else {
					UIHelper.showToast(AlarmBrowserActivity.this, R.string.tip_save_image_failed);
				}
			}
			else
			{
				UIHelper.showToast(AlarmBrowserActivity.this, R.string.tip_save_image_already);
			}
		}
	}
	
	private void saveAlarmVideo(final String url, boolean isRetry) {
		// A retry skips the gallery check, because a failed download may have left a file behind.
		if(isRetry || !VideoLoader.haveInGallery(this, url)) {
			// The dialog is built once and reused across retries; its handlers read the shared
			// mDownloadState.
			if (mProgressDlg == null) {
				mProgressDlg = DlgHelper.showHorizontalProgressDlg(this, false, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId() == R.id.btn_cancel) {
							if (mDownloadState == DOWNLOAD_DOWNLOADING) {
								mDownloadTaskHandle.cancel();
								mProgressDlg.dismiss();
								mProgressDlg = null;
							}else if(mDownloadState == DOWNLOAD_FAILED) {
								// After a failure the partial file is removed before the dialog
								// closes.
								VideoLoader.deleteVideoFile(url);
								mProgressDlg.dismiss();
								mProgressDlg = null;
							}
						}else if(v.getId() == R.id.btn_ok) {
							// Retry switches the dialog back to its progress view and restarts the
							// download with the same URL.
							mProgressDlg.switchView(false);
							saveAlarmVideo(url, true);
						}
					}
				});
			}
			mDownloadTaskHandle = VideoLoader.saveToGallery(this, url, mDownloadProcessListener);
		}else {
			UIHelper.showToast(AlarmBrowserActivity.this, R.string.tip_save_image_already);
		}
	}
	
	private void deleteMedia() {
		final AlarmItem delItem = mAlarmList.get(mCurrIndex);
		DlgHelper.show(this, delItem.isVideo() ? R.string.txt_events_delete_video: R.string.txt_events_delete_image, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					deleteAlarm(delItem);
				}
			}
		});
	}
	
	private void deleteAlarm(final AlarmItem delItem) {
		mAlarmMgr.delAlarm(delItem, new AlarmMgr.OnDeleteAlarmListener() {
			@Override
			public void onResult(int result, List<String> del) {
				// Only the first returned id is matched; if it is not in the list, nothing
				// changes.
				if (NetUtil.IsSuccess(result) && !Utils.isEmpty(del)) {
					int index = -1;
					String delId = del.get(0);
					for (int i = 0; i < mAlarmList.size(); i++) {
						if (delId.equals(mAlarmList.get(i).id)) {
							index = i;
							break;
						}
					}
					if (index >= 0) {
						mAlarmList.remove(index);
						if (mAlarmList.size() > 0) {
							if(index == mCurrIndex) {
								// If the last item was removed its index equals the new size, so
								// the one before is shown; e.g. size 3, deleting position 2 leaves
								// size 2 and selects 1. Otherwise the same index now holds the
								// next alarm.
								selectItem(index == mAlarmList.size()?index-1:index);
							}
		                	// Since getItemPosition returns POSITION_NONE, every page is rebuilt
		                	// from the shortened list.
		                	mPageAdapter.notifyDataSetChanged();
		                }else{
		                    // Closes the screen once the last alarm is deleted.
		                    finish();
		                }
					}
				} else {
					UIHelper.showToast(AlarmBrowserActivity.this, R.string.tip_delete_failed);
				}
			}
		});
	}
	
	private TimerTask task = new TimerTask()
	{
		@Override
		public void run()
		{
			// Runs on the executor thread, so it only hands the tick to mHandler on the main
			// thread.
			Message message = new Message();
			message.what = REQ_MESSAGE_PLAY_IMAGE;
			mHandler.sendMessage(message);
		}
	};

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			// Both the auto-play tick (151) and download progress (0) arrive here, told apart by
			// what.
			if (REQ_MESSAGE_PLAY_IMAGE == msg.what && isCountinuePlay)
			{
				// Wraps to 0..4; e.g. after the tick for 4, currentPager is 5 and becomes 0 here.
				currentPager %= 5;
				try
				{
					ViewGroup vg = (ViewGroup) mPageAdapter.getPrimaryItem();
					// Assumes the ImagesViewPager is the first child of the primary page; any
					// failure is printed and the count still advances.
					vpImages = (ImagesViewPager) vg.getChildAt(0);
					vpImages.setCurrentItem(currentPager, false);
					setCurrentPageControl(5);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				currentPager++;
			} else if (msg.what == DOWNLOAD_DOWNLOADING) {
				// Progress messages mark the download as running, which the dialog's cancel button
				// checks.
				mDownloadState = msg.what;
				if (mProgressDlg != null && mProgressDlg.isShowing())
				mProgressDlg.setProgress(msg.arg1);
			}
		}
	};
	
	LoadRequest.OnProcessDownloadListener mDownloadProcessListener = new LoadRequest.OnProcessDownloadListener() {
		
		@Override
		public void onResult(int result, File file) {
			if (NetUtil.IsSuccess(result) && file != null) {
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
                UIHelper.showCenterToast(AlarmBrowserActivity.this, R.string.tip_save_image_success);
			}else {
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					// A failure shows the dialog's retry view only while it is open; otherwise it
					// stays quiet.
					mDownloadState = DOWNLOAD_FAILED;
					mProgressDlg.switchView(true);
				}
			}
		}
		
		@Override
		public void onProcess(long totalSize, long loadSize) {
			Message message = Message.obtain();
			message.what = DOWNLOAD_DOWNLOADING;
			if (0 < totalSize) {
				// Worked in long before the cast, so large sizes do not overflow int; e.g. 2500 of
				// 10000 bytes gives 25.
				message.arg1 = (int) (100 * loadSize / totalSize);
			} else {
				message.arg1 = 0;
			}
			
			mHandler.sendMessage(message);
		}
	};

	/**
	 * Turns on the dot for currentPager and off the one before it, wrapping: currentPager 0 turns
	 * dot 0 on and dot 4 off, 3 turns dot 3 on and dot 2 off.
	 */
	private void setCurrentPageControl(int count)
	{
		for (int i = 0; i < count; i++)
		{
			if (i == currentPager)
			{
				imageViews[i % count].setBackgroundResource(R.drawable.event_pagecontrol_on);
				imageViews[(i + count - 1) % count].setBackgroundResource(R.drawable.event_pagecontrol_off);
				break;
			}
		}
	}

	/**
	 * One page per alarm; it is also the page-change listener, so swipes reach selectItem.
	 */
	private class AlarmPageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener
	{
		private View mCurrentView;
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			selectItem(position);
		}
		
		@Override
		public int getCount()
		{
			return (mAlarmList == null) ? 0 : mAlarmList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return (view == (View) object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Records the page shown now so mHandler can find its inner image pager.
			mCurrentView = (View) object;
        }

		public View getPrimaryItem() {
			return mCurrentView;
        }

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View view = null;
			if (!Utils.isEmpty(mAlarmList) && mAlarmList.size() - 1 >= position)
			{
				final AlarmItem item = mAlarmList.get(position);
				view = getLayoutInflater().inflate(R.layout.alarm_view_pager, null);

				ImagesViewPager vp = view.findViewById(R.id.alarm_multi_Pagers);
				vp.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// A tap toggles the controls only for a single, non-group device, while
						// the item-down listener below toggles them in every case.
						if (mDeviceItem != null && !mDeviceItem.isGroup()) {
							switchCtrolsVisible(item);
						}
					}
				});
				vp.setOnItemHoverMoveListener(new ImagesViewPager.onItemHoverMoveListener()
				{
					@Override
					public void onItemHoverMoveChanged() {
					}
				});
				vp.setOnItemSelListener(mDeviceItem, new ImagesViewPager.onItemDownListener()
				{
					@Override
					public void onItemDownChanged()
					{
						switchCtrolsVisible(item);
					}
				});
				MultiPageAdapter mMultiAdapter = new MultiPageAdapter(item);
				vp.setAdapter(mMultiAdapter);

				ImageView ivPlay = view.findViewById(R.id.iv_video_play);
				ProgressBar pbarLoading = view.findViewById(R.id.pbar_loading);
				pbarLoading.setVisibility(View.GONE);
				((ViewPager) container).addView(view, 0);
				ivPlay.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
				ivPlay.setOnClickListener(AlarmBrowserActivity.this);
			}
			return view;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// Forces every page to be rebuilt on notifyDataSetChanged, so pages after a deletion
			// show the right alarms.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

	}

	/**
	 * One page per image of a single alarm; each page loads its image on its own.
	 */
	private class MultiPageAdapter extends PagerAdapter
	{
		AlarmItem item;

		public MultiPageAdapter(AlarmItem alarmItem) {
			item = alarmItem;
		}

		@Override
		public int getCount() {
			return item.imageCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == (View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View view = null;
			if (item.imageCount() >= position) {
				final String orig_url = item.getUrl(1, position);
				view = getLayoutInflater().inflate(R.layout.alarm_multi_pagers, null);
				final ImageView ivImages = view.findViewById(R.id.gesture_image_veiw);
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				final int width = wm.getDefaultDisplay().getWidth();
				// The loaded bitmap is scaled to screen width keeping its aspect; e.g. width 1080
				// and a 640x480 bitmap give height 1080*480/640 = 810.
				mAlarmMgr.loadMultiImage(1, orig_url, new AlarmMgr.OnLoadImageListener() {

					@Override
					public void onResult(int result, Bitmap bm) {
						// The view is shown even when loading fails, just without a bitmap.
						ivImages.setVisibility(View.VISIBLE);
						if (NetUtil.IsSuccess(result) && bm != null) {
							int height = width * bm.getHeight() / bm.getWidth();
							ViewGroup.LayoutParams para = ivImages.getLayoutParams();
							para.height = height;
							para.width = width;
							ivImages.setLayoutParams(para);
							ivImages.setImageBitmap(bm);
						}
					}
				});
				container.addView(view, 0);
			}
			return view;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// Like the outer adapter, pages are always rebuilt on a data change.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

	}
}
