/*
 * Plays back recordings stored on a device's SD card for one channel of a device group, with a
 * day-long time axis, a date picker and controls for play, pause, audio, snapshot and local
 * recording. The group arrives through the fragment arguments, the channel is chosen in
 * createVideoPlayer, and initPlayDate then either opens the date flow or shows why playback is
 * unavailable. Picking a day calls setSelectDay, which fetches that day's record slices, draws
 * them on the axis and starts playback at the earliest one. Player callbacks funnel into
 * updateState through a bit flag, and frame timestamps are posted to mHandler so the axis follows
 * playback unless the user is dragging it.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.RecordSlice;
import com.cydedex.common.SimpleDate;
import com.cydedex.common.SimpleTime;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.MediaItem;
import com.cydedex.database.MediaTable;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.manager.ImageMgr;
import com.cydedex.support.helper.Convertor;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.ScrollGridView;
import com.cydedex.support.widget.YuvImgView;
import com.cydedex.support.widget.YuvPlayView;
import com.cydedex.support.widget.calendar.PlayBackDateSelecteActivity;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.io.Serializable;
import java.util.List;

@SuppressLint("ValidFragment")
public class GroupSDcardPlayBackFragment extends DevicePlayFragment implements View.OnClickListener
{
	/**
	 * Codes returned by deviceStatus; initPlayDate branches on them.
	 */
	static final int DEV_STATUS_VALID = 0;
	static final int DEV_STATUS_LIMITED = 1;
	static final int DEV_STATUS_OFFLINE = 2;
	static final int DEV_STATUS_TURNOFF = 3;

	private static SimpleDate START_DATE;

	// 起始日期为一年前的今天，闰日时退到前一天
	static {
		SimpleDate today = new SimpleDate();
		if (today.month() == 2 && today.day() == 29) {
			START_DATE = SimpleDate.fromYMD(today.year() - 1, today.month(), today.day() - 1);
		} else {
			START_DATE = SimpleDate.fromYMD(today.year() - 1, today.month(), today.day());
		}
	}

	public static final int DEF_UPDATE_RECORD_INTERVAL = 1000;
	public static final int REQUEST_GET_DATE = 1;
	public static final int SINGLE_CHANNEL = 1;
	public static final int MSG_UPDATE_TIME = 1;

	/**
	 * Stores the group under "device_item", the same key onCreate reads back, so the group
	 * survives fragment re-creation by the system.
	 */
	public static GroupSDcardPlayBackFragment getInstance(DeviceGroup item) {
		GroupSDcardPlayBackFragment cbFrag = new GroupSDcardPlayBackFragment();				
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", item);	
		cbFrag.setArguments(bundle);
		
        return cbFrag;
    }

	protected DeviceGroup mGroupItem = null;	// 相机设备数据
	protected int mCurrChannel = -1;
	protected YuvImgView mPlayImage = null;
	protected RecordBean mRecordBean = null;
	
	protected SimpleTime mRecordingTime = null;

	/**
	 * Axis time when a drag began; onFinish compares against it to ignore drags that end where
	 * they started.
	 */
	protected long mStartScrollTime = 0;
	/**
	 * Set when the axis is dragged while the video state is 4, so the next play click restarts at
	 * the axis time instead of resuming the old position.
	 */
	protected boolean mIsNeedRestart = false;
	/**
	 * True during an axis drag; mHandler then skips frame-driven scrolling so playback does not
	 * pull the axis away from the user's finger.
	 */
	protected boolean mTimeAxisScrolling = false;
	protected SimpleDate mCurrentDay;

	private Dialog mLoadingRecordDateDlg = null;
	private Dialog mLoadingRecordListDlg = null;

	protected View mShadeView;
	protected View mStatusView;
	protected View mLoadingView;

	protected ImageView mIvStatus;
	protected TextView mTvStatus;
	
	protected TextView mTvRecordTime;
	protected View mTimeContainer;
	protected TimeAxisView mTimeAxisView;

	protected CameraBar mControlBar;
	protected ScrollGridView mCtrlChannel;

	/**
	 * Days that have recordings, cached from the last record-date query; null means not loaded
	 * yet, which makes showDateDialog query again.
	 */
	protected List<SimpleDate> mValidDate = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGroupItem = (DeviceGroup) serializeFromArguments("device_item");
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		View layout = inflater.inflate(R.layout.fragment_camera_back_player, container, false);
		return layout;
	}
	
	@Override
	protected YuvPlayView onGetPlayView(View container) {
		YuvPlayView mPlayView = (YuvPlayView) container.findViewById(R.id.yuv_play_view);
		mPlayImage = (YuvImgView) container.findViewById(R.id.yuv_play_image);

		mPlayView.setOnClickListener(this);
		mPlayImage.setOnClickListener(this);

		return mPlayView;
	}

	@Override
	protected VideoPlayer createVideoPlayer(Bundle savedState) {
		// getInstance never puts "dev_channel" in the arguments, so on a fresh start the default 0
		// is kept; only saved state restores another channel.
		mCurrChannel = 0;
		if (savedState != null) {
			mCurrChannel = savedState.getInt("dev_channel");
		} else  if (getArguments() != null) {
			mCurrChannel = getArguments().getInt("dev_channel",mCurrChannel);
		}
		
		// The cast requires the host activity to be a GroupPlayActivity; any other host throws
		// ClassCastException here.
		GroupPlayActivity playActivity = (GroupPlayActivity) getActivity();
		playActivity.onSelectDevice(mCurrChannel);

		return new DevicePlayer(getRealDevice(), 1, 0);
	}

	@Override
	@SuppressWarnings({ "deprecation" })
	protected void initView(View container, Bundle savedInstanceState) {
		mCtrlChannel = (ScrollGridView) container.findViewById(R.id.control_channel);

		// 设置播放窗口高宽比
		ViewGroup.LayoutParams lp = mCtrlChannel.getLayoutParams();
		// Height is screen width times 9/64, truncated: a 1080-pixel-wide screen gives 1080*9/64 =
		// 151.875, so 151 pixels.
		lp.height = (int) (ScreenUtil.getScreenWidth(getContext()) * 9 / 64.0);
		mCtrlChannel.setLayoutParams(lp);

		View ptCtrl = container.findViewById(R.id.control_container_1);
		View player = container.findViewById(R.id.video_player);

		View lsCtrl = player.findViewById(R.id.control_landscape);
		View lsExitFullScreen = player.findViewById(R.id.iv_landscape_exit_screen);
		
		mTvRecordTime = (TextView) player.findViewById(R.id.tv_record_time);

		mShadeView = player.findViewById(R.id.video_shade_layer);
		mLoadingView = mShadeView.findViewById(R.id.loading_container);
		mStatusView = mShadeView.findViewById(R.id.status_container);

		mIvStatus = (ImageView) mShadeView.findViewById(R.id.iv_dev_status);
		mTvStatus = (TextView) mShadeView.findViewById(R.id.tv_dev_status);

		mTimeContainer = container.findViewById(R.id.time_axis_container);
		mTimeAxisView = (TimeAxisView) mTimeContainer.findViewById(R.id.time_axis_ctrl);

		// 录像回放时间刻度chapter。屏蔽
		View ivScale = mTimeContainer.findViewById(R.id.time_axis_scale);
		ivScale.setVisibility(View.GONE);

		View btnPlayBackFullscreen = mTimeContainer.findViewById(R.id.btn_play_back_fullscreen);
		btnPlayBackFullscreen.setOnClickListener(this);

		mControlBar = new CameraBar(ptCtrl, lsCtrl, lsExitFullScreen);
		// 隐藏对讲，码流
		mControlBar.setTalkVisibility(View.GONE);
		mControlBar.setStreamVisibility(View.GONE);
		mControlBar.setPlayVisibility(View.VISIBLE);
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		setTitle(R.string.txt_play_live);

		mControlBar.setRecordClickListener(this);
		mControlBar.setSnapClickListener(this);
		mControlBar.setPlayClickListener(this);
		mControlBar.setAudioClickListener(this);
		mControlBar.setCalendarClickListener(this);
		mControlBar.setScreenClickListener(this);

		if (isSupportChannel()) {
			mCtrlChannel.setSelIndex(getChannel());
			mCtrlChannel.setDevice(mGroupItem);
			mCtrlChannel.setVisibility(View.VISIBLE);
			mCtrlChannel.setOnSelectListener(new OnChannelCallBack());
		} else if (mCtrlChannel != null) {
			mCtrlChannel.setVisibility(View.GONE);
		}

		ImageMgr.setDeviceImage(mPlayImage, mGroupItem, getChannel());
		// Record, snapshot and audio stay disabled until a play command succeeds in onCmdResult
		// code 1.
		setBtnEnabled(false);
		initPlayDate();
	}

	@SuppressWarnings("deprecation")
	protected void initPlayDate() {

		SimpleDate date = new SimpleDate();
		mTimeAxisView.setTimeRange(date, date.getEndMillis());
		mTimeAxisView.scrollToTime(date.getBeginMillis());
		// Each call resets the axis to today before branching; the limited and offline cases only
		// disable dragging and show a status, and attach no listeners.
		switch (deviceStatus()) {

		case DEV_STATUS_VALID:
		case DEV_STATUS_TURNOFF:
			mTimeAxisView.setDrapEnabled(true);
			mTimeAxisView.setOnTimeDragListener(onTimeDragListener);
			mTimeAxisView.setOnTimeClickListener(onTimeClickListener);

			// refresh is true, so when no dates are cached this first loads the record dates and
			// only afterwards opens the date picker.
			showDateDialog(date, true);
			break;

		case DEV_STATUS_LIMITED:
			mTimeAxisView.setDrapEnabled(false);
			setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_limited);
			break;

		case DEV_STATUS_OFFLINE:
			mTimeAxisView.setDrapEnabled(false);
			setDeviceStatus(R.drawable.play_status_offline, R.string.txt_play_status_offline);
			break;
		}
	}

	/**
	 * Builds a throwaway player used only for the record-date query; RecordDateCallback calls
	 * Uninit on it once the result arrives.
	 */
	protected DevicePlayer createPlayer() {
		DevicePlayer player = new DevicePlayer(getRealDevice(), 1, 0);
		player.Init(null);
		return player;
	}

	protected void setFailedStatus(int strId) {
		setDeviceStatus(R.drawable.play_status_failed, strId);
	}

	/**
	 * Covers the video with an opaque black layer holding an icon and message; setPlayStatus
	 * instead uses a half-transparent layer holding the loading spinner.
	 */
	protected void setDeviceStatus(int imgId, int strId) {
		mLoadingView.setVisibility(View.GONE);
		mIvStatus.setVisibility(View.VISIBLE);
		mTvStatus.setVisibility(View.VISIBLE);
		mStatusView.setVisibility(View.VISIBLE);
		mShadeView.setBackgroundColor(getResources().getColor(R.color.black));
		mShadeView.setVisibility(View.VISIBLE);

		mIvStatus.setImageResource(imgId);
		mTvStatus.setText(strId);
	}

	protected void setPlayStatus(boolean loading) {
		mIvStatus.setVisibility(View.GONE);
		mTvStatus.setVisibility(View.GONE);
		mStatusView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);

		mShadeView.setBackgroundColor(getResources().getColor(R.color.alpha_50_black));
		mShadeView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();

		int orientation = getResources().getConfiguration().orientation;
		setScreenState(orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	public void onStop() {
		// Only the record-list dialog is dismissed here, and playback is stopped so the stream
		// does not keep running while the fragment is hidden.
		if (mLoadingRecordListDlg != null && mLoadingRecordListDlg.isShowing()) {
			mLoadingRecordListDlg.dismiss();
			mLoadingRecordListDlg = null;
		}
		if ( getPlayer() != null) {
			getPlayer().stopPlay();
		}
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		switch (newConfig.orientation) {

		case Configuration.ORIENTATION_PORTRAIT:
			setScreenState(true);
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			setScreenState(false);
			break;
		}
	}

	/**
	 * normal is true for portrait; in landscape the channel grid and time axis are hidden and a
	 * 2500 ms timer is posted to toggle the landscape controls.
	 */
	protected void setScreenState(boolean normal) {
		if ( isSupportChannel()) {
			mCtrlChannel.setVisibility(normal ? View.VISIBLE : View.GONE);
		}
		if ( !normal) {
			postTimer(mHideLsCtrlTimer, 2500L);
		}
		mTimeContainer.setVisibility(normal ? View.VISIBLE : View.GONE);

		mControlBar.setFullscreen(!normal);
		mPlayView.setFullscreen(!normal);
		mPlayImage.setFullscreen(!normal);
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored until the base class has created the play engine.
		if(mPlayEngine != null) {
			switch (v.getId()) {
			case R.id.yuv_play_view:
				onYuvPlayerClick();
				break;
	
			case R.id.btn_snapshot:
				onSnapshotClick();
				break;
	
			case R.id.btn_record: // 录像
				onRecordClick();
				break;
	
			case R.id.btn_play: // 播放
				onPlayClick();
				break;
	
			case R.id.btn_audio: // 音频
				onAudioClick();
				break;
	
			case R.id.btn_calendar: // 日历
				// Opens the picker on the day shown at the axis's current position rather than
				// today.
				showDateDialog(new SimpleDate(mTimeAxisView.getCurrTime()), true);
				break;
	
			case R.id.iv_landscape_exit_screen: //全屏并关闭选择框
			case R.id.iv_fillscreen: // 全屏
			case R.id.btn_play_back_fullscreen: // 回放全屏
				if ( mOrientationControl != null) {
					mOrientationControl.onSwitchClick();
				}
				break;
			}
		}
	}

	protected void onYuvPlayerClick() {
		int orientation = getActivity().getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mControlBar.switchLsVisibility();
		}
	}

	protected void onRecordClick() {
		// Only record states 0 and 3 act: 0 starts recording and disables play so the stream
		// cannot be paused mid-file, and 3 stops it and re-enables play; other states are ignored.
		DevicePlayer player = (DevicePlayer)this.getPlayer();
		int recordState = player.getRecordState();
		switch (recordState) {
		case 0:
			mControlBar.setPlayEnabled(false);

			DeviceItem device = this.getRealDevice();
			String path = FileUtils.getRecordPathname(device.physical_id, 0);
	
			// The bean is kept until onCmdResult code 14 or 16, or onReceiveMsg code 65537, hands
			// it to saveRecording.
			mRecordBean = new RecordBean(path + ".jpg", path, device.device_name, device.physical_id, 0, device.channelCount());
			player.startRecord(path);
			break;
	
		case 3:
			mControlBar.setPlayEnabled(true);
			player.stopRecord();
			break;
		}
	}

	protected void onSnapshotClick() {
		DeviceItem device = this.getRealDevice();
		String path = FileUtils.getSnapPathname(device.physical_id, 0);
		MediaItem bean = new MediaItem(path, 0, device.device_name, device.physical_id, 0, device.channelCount());

		saveSnapshot(bean);
	}

	protected void onPlayClick() {
		DevicePlayer player = (DevicePlayer)this.getPlayer();
		// State 0 starts playback at the axis time, state 3 pauses, state 4 either resumes or
		// restarts if the axis moved meanwhile; other states do nothing.
		switch (player.getVideoState()) {

		case 0:
			player.startPlayback(mTimeAxisView.getCurrTime());
			mIsNeedRestart = false;
			break;

		case 3:
			pausePlay();
			break;

		case 4:
			if ( mIsNeedRestart ) {
				player.startPlayback(mTimeAxisView.getCurrTime());
				mIsNeedRestart = false;
			} else {
				resumePlay();
			}
			break;
		}
	}
	
	@Override
	public void pausePlay() {
		DevicePlayer player = (DevicePlayer)this.getPlayer();
		player.pausePlay();
	}

	@Override
	public void resumePlay() {
		DevicePlayer player = (DevicePlayer)this.getPlayer();
		player.resumePlay();
	}

	protected void onAudioClick() {
		switchAudio();
	}

	public int deviceStatus() {
		DeviceItem device = getRealDevice();
		// The checks run in order, so the first failing one wins: an unowned device without the
		// "pb" permission reports LIMITED even when it is also offline.
		return !device.isOwned() && !device.hasPermission("pb") ? DEV_STATUS_LIMITED
				: !device.isOnline() ? DEV_STATUS_OFFLINE
						: !device.isDeviceon() ? DEV_STATUS_TURNOFF
								: DEV_STATUS_VALID;
	}

	public boolean isSupportChannel() {
		// True only for groups with two or more channels; a single-channel group hides the channel
		// grid.
		return SINGLE_CHANNEL < mGroupItem.channelCount();
	}

	protected void setBtnEnabled(boolean value) {
		mControlBar.setRecordEnabled(value);
		mControlBar.setSnapEnabled(value);
		mControlBar.setAudioEnabled(value);
	}

	/**
	 * flag is a bit set: 0x10 refreshes recording, 2 audio and 1 video, so updateState(3)
	 * refreshes video and audio and updateState(17) refreshes recording and video.
	 */
	protected void updateState(int flag) {
		DevicePlayer player = (DevicePlayer) this.getPlayer();
		if(player != null) {
			if ((flag & 0x10) != 0) {
				int state = player.getRecordState();
				if (state == 3) {
					// Created only once per recording so repeated refreshes do not reset the
					// elapsed time that mRecordTimer advances each second.
					if (mRecordingTime == null) {
						mRecordingTime = new SimpleTime();
					}
					mControlBar.setRecordSelected(true);
					mTvRecordTime.setVisibility(View.VISIBLE);
					addTimer(mRecordTimer, DEF_UPDATE_RECORD_INTERVAL);
				} else {
					removeTimer(mRecordTimer);
					mTvRecordTime.setText(R.string.txt_player_init_recording_time);
					mTvRecordTime.setVisibility(View.INVISIBLE);
	
					mControlBar.setRecordSelected(false);
					mRecordingTime = null;
				}
			}
			
			if ((flag & 2) != 0) {
				int state = player.getAutioState();
				if (state == 3) {
					mControlBar.setAudioSelected(true);
				} else {
					mControlBar.setAudioSelected(false);
				}
			}
			
			if ((flag & 1) != 0) {
				int state = player.getVideoState();
				if (state == 3) {
					mControlBar.setPlayIconRes(R.drawable.play_pause);
				} else {
					mControlBar.setPlayIconRes(R.drawable.play_play);
				}
	
				// Video states 1 and 6 show the loading shade and disable buttons; any other state
				// hides the shade and the still thumbnail shown before playback.
				if ((state == 1) || (state == 6)) {
					setPlayStatus(true);
					setBtnEnabled(false);
				} else {
					setPlayStatus(false);
					mPlayImage.setVisibility(View.GONE);
				}
	
				// States 4 and 5 disable buttons but keep the shade hidden, so the last frame
				// stays visible.
				if ((state == 5)
						|| (state == 4)) {
					setBtnEnabled(false);
				}
			}
		}
	}
	
	private void saveRecording(boolean isOk) {
		// The do/while(false) allows an early break; in every case mRecordBean is cleared
		// afterwards so one recording is never saved twice.
		do {
			if ((mRecordBean == null) || (mRecordBean.image == null))
				break;

			// A failed recording is saved with type 0, and the insert callback then reports by
			// bean.isVideo() whether a video or only an image was kept.
			if (!isOk)
				mRecordBean.setType(0);

			MediaTable.getCurrInstance().startInsert(mRecordBean.media, mRecordBean.image, new MediaTable.OnInsertListener() {

  				@Override
  				public void onResult(boolean ok, MediaItem bean) {
  					// The insert result arrives asynchronously and may come after the fragment is
  					// gone, so no toast is shown then.
  					if (!isFragmentValid())
  						return;
  
  					if (ok) {
  						if (bean.isVideo()) {
  							UIHelper.showToast(getActivity(), R.string.tip_record_save_success);
  						} else {
  							UIHelper.showToast(getActivity(), R.string.tip_record_saved_as_image);
  						}
  					} else {
  						UIHelper.showToast(getActivity(), R.string.tip_record_save_failed);
  					}
  				}
			});

		} while (false);

		mRecordBean = null;
	}

	public DeviceItem getRealDevice() {
		// Returns null when the current channel is not below the group's channel count.
		return (getChannel() < mGroupItem.channelCount()) ? mGroupItem.getDevice(getChannel()) : null;
	}
	
	@Override
	public int getChannel() {
		return mCurrChannel;
	}
	
	@Override
	public void onVideoData(byte[] y, byte[] u, byte[] v, int frame_time) {
		super.onVideoData(y, u, v, frame_time);
		// A message is posted only when the frame timestamp changes, so many frames sharing one
		// timestamp cause a single axis update.
		if ( mLastFrameTime != frame_time) {
			Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
			msg.arg1 = frame_time;
			mLastFrameTime = frame_time;
			mHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void onRgbData(int[] rgb, int frame_time) {
		super.onRgbData(rgb, frame_time);		
		if ( mLastFrameTime != frame_time) {
			Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
			msg.arg1 = frame_time;
			mLastFrameTime = frame_time;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onCmdResult(int code, boolean ok, String content) {
		if (!isFragmentValid())
			return;

		switch (code) {

		case 1:
			setBtnEnabled(ok);

			if (ok) {
				// 3 is flags 1|2, refreshing both video and audio after a successful play.
				updateState(3);
			} else {
				updateState(1);
				if (TextUtils.isEmpty(content)) {
					break;
				}

				// The player's error text is matched case-insensitively to choose a message; any
				// unmatched non-empty text is shown as a connection timeout.
				if (content.equalsIgnoreCase("Device is offline")) {
					setDeviceStatus(R.drawable.play_status_offline, R.string.tip_device_offline);
				} else if (content.equalsIgnoreCase("No find record")) {
					setFailedStatus(R.string.tip_sdplay_no_record);
				} else {
					setFailedStatus(R.string.tip_play_connection_timeout);
				}
			}
			break;

		case 3:
		case 4:
			updateState(1);
			if (!ok) {
				UIHelper.showToast(getActivity(), content);
			}
			break;

		case 6:
		case 7:
			if (ok) {
				updateState(2);
			} else {
				UIHelper.showToast(getActivity(), content);
			}
			break;

		case 13:
			if (ok) {
				updateState(16);
				if (mRecordBean != null) {
					// The snapshot taken when recording starts becomes the bean's image, which
					// saveRecording needs before it will insert anything.
					mRecordBean.image = getSnapshot(-1, -1);
				}
			} else {
				UIHelper.showToast(getActivity(), content);
			}
			break;

		case 14:
			updateState(16);
			saveRecording(ok);
			break;

		case 16:
			if (!ok) {
				// On a failure here the recording is still saved with isOk true, so the file is
				// kept as a video entry.
				saveRecording(true);
			}
			break;
		}
	}

	@Override
	public void onReceiveMsg(int code, String content) {
		if (!isFragmentValid())
			return;

		switch (code) {

		case 65535:
		case 65536:
			setBtnEnabled(false);
			updateState(1);
			break;

		case 65537:
			setBtnEnabled(false);
			// 17 is 0x10|1, refreshing both recording and video before the recording is saved.
			updateState(17);
			saveRecording(true);
			break;
		}
	}
	
	@Override
	public void onStateChange(int flag, int state) {
		if (!isFragmentValid())
			return;
		
		updateState(flag);
	}

	final IntervalTimer.OnTimerListener mHideLsCtrlTimer = new IntervalTimer.OnTimerListener() {

		@Override
		public void onTimer(int code) {
			// Toggles rather than hides, and only if the screen is still landscape when the timer
			// fires.
			if (isFragmentValid() && 
				getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				mControlBar.switchLsVisibility();
		}
	};
	
	/**
	 * Last frame timestamp forwarded to mHandler; compared in onVideoData and onRgbData to skip
	 * repeats.
	 */
	protected int mLastFrameTime = 0;

	final TimeAxisView.OnTimeClickListener onTimeClickListener = new TimeAxisView.OnTimeClickListener() {

		@Override
		public void onTimeClick(long curTime) {
			// Tapping the axis opens the date picker on the tapped day.
			showDateDialog(new SimpleDate(curTime), true);
		}
	};

	final TimeAxisView.OnTimeDragListener onTimeDragListener = new TimeAxisView.OnTimeDragListener() {

		@Override
		public void onStart(long oldTime) {
			mTimeAxisScrolling = true;
			mStartScrollTime = oldTime;
		}

		@Override
		public void onFinish(long newTime) {
			do {
				if (mStartScrollTime == newTime)
					break;

				DevicePlayer playEngine = (DevicePlayer) getPlayer();
				// States 0, 1, 3 and 6 restart playback at the dropped time at once; in state 4
				// only mIsNeedRestart is set for onPlayClick; other states ignore the drag.
				switch (playEngine.getVideoState()) {
					case 0:
					case 1:
					case 3:
					case 6:
						playEngine.startPlayback(newTime);
						break;

					case 4:
						mIsNeedRestart = true;
						break;

				}
			} while (false);

			// Both fields are reset on every finish, including unchanged drags, so frame updates
			// resume moving the axis.
			mStartScrollTime = 0;
			mTimeAxisScrolling = false;
		}
	};

	@SuppressLint("HandlerLeak")
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			case MSG_UPDATE_TIME:
				do {
					if ((mTimeAxisScrolling) || (mTimeAxisView == null))
						break;
		
					// arg1 is multiplied by 1000 and added to the axis begin time, so a frame time
					// of 90 scrolls to 90000 ms past the start of the day.
					mTimeAxisView.scrollToTime(mTimeAxisView.getBeginTime() + ((msg.arg1) * 1000));
				} while (false);
				break;
			}
		};
	};

	final IntervalTimer.OnTimerListener mRecordTimer = new IntervalTimer.OnTimerListener() {

		@Override
		public void onTimer(int code) {
			if (mRecordingTime != null) {
				// Runs every DEF_UPDATE_RECORD_INTERVAL ms while recording; each tick adds one
				// second to the displayed length.
				mRecordingTime.addSeconds(1);

				mTvRecordTime.setText(mRecordingTime.toString());
			}
		}
	};

	// 0-1的选择框
 	final class OnChannelCallBack implements ScrollGridView.OnSelectListener {
		@Override
		public void onSelected(int index, boolean isClick) {
			// Reselecting the current channel does nothing; a new index stops playback first so
			// the old channel's stream is not left running.
			if (getChannel() != index) {
				getPlayer().stopPlay();
				adjustChannel(index);
				// Clearing the cache makes the next date dialog query record dates for the newly
				// selected channel.
				mValidDate = null;

				if (mPlayView != null) {
					mPlayImage.setImageBitmap(null);
					mPlayImage.setVisibility(View.VISIBLE);
					
					ImageMgr.setDeviceImage(mPlayImage, mGroupItem, index);
					// Restarts the date flow for the new channel, which opens the picker again
					// when the channel's device is usable.
					initPlayDate();
				}
			}
		}
	}

	 /**
	 *	设置点击到某天，会请求这一天的录像信息
	 * 
	 * @param day 点击到的第几天 SimpleDate
	 * @param userSet  是否为用户点击触发的
	 */
	protected void setSelectDay(SimpleDate day, boolean userSet) {
		setSelectDay(day, userSet, -1);
	}
	
	/**
	 * playTime is an offset from the start of the day; -1 lets the earliest record slice choose
	 * where playback starts.
	 */
	protected void setSelectDay(SimpleDate day, boolean userSet, long playTime) {
		mCurrentDay = day;
		DevicePlayer playEngine = (DevicePlayer) getPlayer();
		mTimeAxisView.setTimeRange(mCurrentDay, mCurrentDay.getEndMillis());
		mTimeAxisView.scrollToTime(mCurrentDay.getBeginMillis());
		
		// Reuses a loading dialog that is already showing so repeated selections do not stack
		// dialogs.
		if (mLoadingRecordListDlg == null || !mLoadingRecordListDlg.isShowing()) { 
			mLoadingRecordListDlg = DlgHelper.showLoadingDlg(mContext, false, R.string.txt_wait_loading);
		}
		playEngine.getRecordList(mCurrentDay, new DevicePlayer.OnRecordListListener() {

			@Override
			public void onResult(SimpleDate date, List<RecordSlice> slices, String error) {
				if ((mLoadingRecordListDlg != null)	&& mLoadingRecordListDlg.isShowing()) {
					mLoadingRecordListDlg.dismiss();
					mLoadingRecordListDlg = null;
				}
				
				long firstTime = playTime;
				// A result for a day other than mCurrentDay is a stale reply from an earlier
				// selection; it is treated as a failure and its slices are dropped.
				if (mCurrentDay.equals(date) && (slices != null)) {
					if (!slices.isEmpty() && (firstTime < 0)) {
						for (RecordSlice record : slices) {
							// Keeps the smallest slice start, clamped at 0: slices starting at
							// 3600000 and 1800000 give firstTime 1800000.
							if ((firstTime < 0) || (record.start < firstTime)) {
								firstTime = Math.max(record.start, 0);
							}
						}
					} else if (userSet) { // 用户进行的点击，没有数据则提示
						setFailedStatus(R.string.tip_sdplay_no_record);
					}
				} else {
					setFailedStatus(R.string.txt_get_record_list_failed);
					slices = null;
				}

				List<List<TimeSliceItem>> result;
				// Device type 7 converts slices with pivotToTime and every other type with
				// localToTime before they are drawn on the axis.
				if ( getRealDevice().type() == 7 ) {
					result = Convertor.pivotToTime(slices, 0L);
				} else {
					result = Convertor.localToTime(slices, 0L);
				}
				mTimeAxisView.setSectionByOfftime(result);

				if (0 <= firstTime) {
					// Slice starts are offsets within the day, so the axis begin time is added:
					// offset 1800000 plays from half an hour into the day.
					long nStartTime = mTimeAxisView.getBeginTime() + firstTime;

					mTimeAxisView.scrollToTime(nStartTime);
					DevicePlayer playEngine = (DevicePlayer) getPlayer();
					playEngine.startPlayback(nStartTime);
					mIsNeedRestart = false;
				}
			}
		});
	}
	
	private void showDateDialog(SimpleDate day, boolean refresh) {
		// The day argument is used only when opening the picker directly; after a fetch the
		// callback reopens the picker on today.
		if ((mValidDate == null) && refresh) {
			if (mLoadingRecordDateDlg == null || !mLoadingRecordDateDlg.isShowing()) {
				mLoadingRecordDateDlg = DlgHelper.showLoadingDlg(mContext, false,
					R.string.txt_wait_loading);
			}
			
			SimpleDate today = new SimpleDate();
			DevicePlayer player = createPlayer();
			// Queries the range from one year ago up to today on the temporary player built by
			// createPlayer.
			player.getRecordDate(START_DATE, today, new RecordDateCallback(player));
		} else {
			Intent intent = new Intent(mContext, PlayBackDateSelecteActivity.class);
			// If the query failed, mValidDate is still null and the picker receives a null list.
			intent.putExtra("date_list", (Serializable) mValidDate);
			intent.putExtra("select_date", new SimpleDate(day));
			startActivityForResult(intent, REQUEST_GET_DATE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (data != null) {
				switch (requestCode) {
					case REQUEST_GET_DATE:
						// The picked day comes back under "result" and is loaded as a user choice,
						// so an empty day shows the no-record status.
						final SimpleDate selDay = (SimpleDate) data.getSerializableExtra("result");
	
						setSelectDay(selDay, true);
						break;
				}
			}
			break;

		case Activity.RESULT_CANCELED:
			break;
		}
	}
	
	/**
	 * Holds the temporary player so it can be released once the dates arrive.
	 */
	class RecordDateCallback implements DevicePlayer.OnRecordDateListener {

		final DevicePlayer mPlayer;

		public RecordDateCallback(DevicePlayer player){
			mPlayer = player;
		}

		@Override
		public void onResult(List<SimpleDate> array, String error) {
			if ((mLoadingRecordDateDlg != null)	&& mLoadingRecordDateDlg.isShowing()) {
				mLoadingRecordDateDlg.dismiss();
				mLoadingRecordDateDlg = null;
			}

			// The player is released before the validity check so it is freed even when the
			// fragment has already gone.
			mPlayer.Uninit();
			if (!isFragmentValid())
				return;

			if (null == error) {
				mValidDate = array;
			}

			// refresh is false, so this call opens the picker instead of querying again, even when
			// the query failed.
			showDateDialog(new SimpleDate(), false);
		}
	}
}
