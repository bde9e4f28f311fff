/*
 * Plays a doorbell's cloud-stored recordings against a scrollable time axis, with a calendar for
 * picking the day. The device arrives through the arguments; onCreate works out a clock offset for
 * the device's time zone, and initPlayDate decides whether cloud playback is offered at all. When
 * it is, the date dialog or the time axis calls loadRecordList, which fills the axis with record
 * slices and calls startPlay at a chosen moment. Player callbacks (onStateChange, onCmdResult,
 * onReceiveMsg) feed updateState, which keeps the control bar and the shade layer in step. Decoded
 * frames post their offset to a main-thread handler that keeps the axis following playback.
 */
package com.cydedex.ui.doorbell;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.RecordSlice;
import com.cydedex.common.SimpleDate;
import com.cydedex.common.SimpleTime;
import com.cydedex.data.DLampItem;
import com.cydedex.data.DbellItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.MediaItem;
import com.cydedex.database.MediaTable;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.manager.ImageMgr;
import com.cydedex.manager.TimeZoneMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.support.helper.Convertor;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ScrollGridView;
import com.cydedex.support.widget.YuvImgView;
import com.cydedex.support.widget.YuvPlayView;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.media.CameraBar;
import com.cydedex.ui.media.DevicePlayFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * Fragment for cloud playback of one device's recordings; it relies on the base class to create
 * the player and call initView and initFragment.
 */
@SuppressLint("ValidFragment")
public class DoorbellPlayCloudFragment extends DevicePlayFragment implements View.OnClickListener {

	/**
	 * Record timer period in milliseconds; each tick of mRecordTimer adds one second to the
	 * on-screen recording time.
	 */
	public static final int DEF_UPDATE_RECORD_INTERVAL = 1000;

	/**
	 * Values returned by deviceStatus. The checks there run in order, so a device that fails the
	 * permission check is reported as limited even when it is also offline.
	 */
	static final int DEV_STATUS_VALID	= 0;
	static final int DEV_STATUS_LIMITED	= 1;
	static final int DEV_STATUS_OFFLINE	= 2;
	static final int DEV_STATUS_TURNOFF	= 3;
	public static final int SINGLE_CHANNEL = 0x01;

	/**
	 * Extra headroom, in powers of two, added to the top of the scale seek range; on the
	 * 100-steps-per-doubling seek bar it adds five steps.
	 */
	protected static final float FLOAT_DEVIATE = 0.05f;
	/**
	 * Handler message that carries a frame offset in arg1 so the time axis can follow playback.
	 */
	protected static final int MSG_UPDATE_TIME = 1;
	/**
	 * Divisor that turns a natural log into a base-2 log for the scale seek bar.
	 */
	protected static final float LOG2 = (float) Math.log(2);
	
	// View
	protected ScrollGridView mCtrlChannel;
	protected CameraBar mControlBar;
	
	protected View mShadeView;
	protected View mLoadingView;
	protected View mStatusView;
	protected ImageView mIvStatus;
	protected TextView mTvStatus;
	protected LoadingSwitch mStatusSwitch;
	protected TextView mTvRecordTime;
	
	protected YuvImgView mPlayImage;
	protected TimeAxisView mTimeAxisView;
	protected View mBtnTimeScale;
	protected View mTimeContainer;

	/**
	 * Read from the "device_item" argument in onCreate; most methods dereference it, so it must be
	 * set before any view work.
	 */
	protected DeviceItem mDeviceItem = null;
	/**
	 * Describes the clip being recorded; set when recording starts, given a thumbnail after
	 * command 13 succeeds, and cleared by saveRecording.
	 */
	protected RecordBean mRecordBean = null;
	/**
	 * Elapsed recording time shown while recording; null whenever the record state is not 3.
	 */
	protected SimpleTime mRecordingTime = null;
	protected int mMediaType = -1;

	/**
	 * Milliseconds added to System.currentTimeMillis() to get the device clock: it starts as the
	 * negated local raw offset, and the time-zone lookup in onCreate adds the device's difference
	 * on top.
	 */
	protected long mTimeOffset = 0;
	/**
	 * True while the user drags the axis, so frame updates don't move the axis under the finger.
	 */
	protected boolean mTimeAxisScrolling = false;

	/**
	 * Start time requested through the "start_time" argument, shifted back by the device offset;
	 * zero means no start time was requested.
	 */
	protected long mStartTime = 0;
	/**
	 * Offset of the last frame that posted an update, so one update is sent per new offset rather
	 * than per frame.
	 */
	protected int mLastFrameTime = 0;
	/**
	 * Device-clock time used as the current moment and as the end of the time axis.
	 */
	private long mStartPlayTime = -1;
	
	protected Dialog mDlgSelectDate = null;
	
	/**
	 * Base-2 log of the time axis scale range, computed once on first use and then cached.
	 */
	private PointF mTimeSeekRange = null;
	private PopupWindow mTimeScaleWindow = null;
	
	/**
	 * Stores the device under "device_item", the key onCreate reads it back from.
	 */
	public static DoorbellPlayCloudFragment getInstance(DeviceItem device) {

		DoorbellPlayCloudFragment doorbellPlayFragment = new DoorbellPlayCloudFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", device);
		doorbellPlayFragment.setArguments(args);
		return doorbellPlayFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeviceItem = (DeviceItem)serializeFromArguments("device_item");
		// Negating the local raw offset gives UTC time; the device's own difference is added once
		// TimeZoneMgr answers.
		mTimeOffset = 0 - Calendar.getInstance().getTimeZone().getRawOffset();
		// Until initFragment sets mStartTime, this takes the current-time branch of
		// calcDeviceTime.
		mStartPlayTime = calcDeviceTime();
		// Runs asynchronously. On success the offset is corrected and the axis end is moved, but
		// only if the view still exists and the fragment is valid; on failure the local-time
		// offset stays as it is.
		TimeZoneMgr.getTimeOffset(mDeviceItem.time_zone, new TimeZoneMgr.OnGetOffsetListener() {
			@Override
			public void onResult(int error, long diffTimeZone) {
				if (NetUtil.IsSuccess(error)) {
					mTimeOffset += diffTimeZone;
					if (null != mTimeAxisView && isFragmentValid()) {
						mStartPlayTime = calcDeviceTime();
						mTimeAxisView.setEndTime(mStartPlayTime);
					}
				}
			}
		});
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		setAutoOrientation(isWideScreen(mDeviceItem));
		View playView = inflater.inflate(R.layout.fragment_doorbell_back_player, container, false);
		return playView;
	}

	@Override
	protected YuvPlayView onGetPlayView(View playView) {
		YuvPlayView yuvPlayView = (YuvPlayView) playView.findViewById(R.id.yuv_play_view);
		mPlayImage = (YuvImgView) playView.findViewById(R.id.yuv_play_image);
		yuvPlayView.setOnClickListener(this);
		mPlayImage.setOnClickListener(this);
		return yuvPlayView;
	}

	@Override
	protected VideoPlayer createVideoPlayer(Bundle savedInstanceState) {
		int stream = 0;
		int channel = 0;
		// Saved state takes precedence over the arguments, and both stream and channel default to
		// 0 when neither supplies them.
		if (null != savedInstanceState) {
			stream = savedInstanceState.getInt("play_type");
			channel = savedInstanceState.getInt("dev_channel");
		}
		else if (null != getArguments()) {
			stream = getArguments().getInt("play_type", stream);
			channel = getArguments().getInt("dev_channel", channel);
		}
		return new DevicePlayer(mDeviceItem, stream, channel);
	}

	@Override
	protected void initView(View view, Bundle savedInstanceState) {
		// control bar
		mCtrlChannel = (ScrollGridView) view.findViewById(R.id.control_channel);
		View defCtrl = view.findViewById(R.id.control_container_1);
		
		View rootView = view.findViewById(R.id.video_player);
		View lsCtrl = rootView.findViewById(R.id.control_landscape);
		View exitView = rootView.findViewById(R.id.iv_landscape_exit_screen);
		mTvRecordTime = (TextView) rootView.findViewById(R.id.tv_record_time);
		
		// shade layout
		mShadeView = rootView.findViewById(R.id.video_shade_layer);
		mLoadingView = mShadeView.findViewById(R.id.loading_container);
		mStatusView = mShadeView.findViewById(R.id.status_container);
		mIvStatus = (ImageView) mShadeView.findViewById(R.id.iv_dev_status);
		mTvStatus = (TextView) mShadeView.findViewById(R.id.tv_dev_status);
		mStatusSwitch = (LoadingSwitch) mShadeView.findViewById(R.id.status_switch);

		mTimeContainer = view.findViewById(R.id.time_axis_container);
		mTimeAxisView = (TimeAxisView) mTimeContainer.findViewById(R.id.time_axis_ctrl);
		mBtnTimeScale = mTimeContainer.findViewById(R.id.time_axis_scale);
		View fullScreen = mTimeContainer.findViewById(R.id.btn_play_back_fullscreen);
		fullScreen.setOnClickListener(this);
		// CameraBar takes the portrait controls, the landscape controls and the landscape exit
		// button, and setScreenState later switches between them.
		mControlBar= new CameraBar(defCtrl, lsCtrl, exitView);
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		Bundle sq = getArguments();
		// The requested start is shifted back by the device offset here, and calcDeviceTime adds
		// the same offset again. For example, start_time 1,000,000 with offset_seconds 3600
		// becomes -2,600,000, and calcDeviceTime turns it back into 1,000,000 minus the local raw
		// offset.
		if (sq.containsKey("start_time")) {
			mStartTime = sq.getLong("start_time", 0);
			mStartTime -= mDeviceItem.offset_seconds * 1000L;
		}

		mControlBar.setRecordClickListener(this);
		mControlBar.setSnapClickListener(this);
		mControlBar.setPlayClickListener(this);
		mControlBar.setAudioClickListener(this);
		mControlBar.setCalendarClickListener(this);
		mControlBar.setScreenClickListener(this);

		mControlBar.setRecordVisibility(View.VISIBLE);
		mControlBar.setSnapVisibility(View.VISIBLE);
		mControlBar.setAudioVisibility(View.VISIBLE);

		// The channel picker is shown only for devices with more than one channel; its selections
		// go to OnChannelCallBack.
		if (isSupportChannel()) {
			mCtrlChannel.setSelIndex(getChannel());
			mCtrlChannel.setDevice(mDeviceItem);
			mCtrlChannel.setVisibility(View.VISIBLE);
			mCtrlChannel.setOnSelectListener(new OnChannelCallBack());
		}
		else if (null != mCtrlChannel) {
			mCtrlChannel.setVisibility(View.GONE);
		}
		initPlayDate();
		ImageMgr.setDeviceImage(mPlayImage, mDeviceItem, getChannel());
		setPlayUI();
	}

	/**
	 * Decides whether cloud playback is offered and sets up the time axis. A requested start time
	 * loads that day's records right away. Otherwise, a device with cloud access gets today's
	 * range and the date dialog. Any other device gets only a status message. Only the first two
	 * branches enable dragging, the calendar and the play button.
	 */
	protected void initPlayDate() {
		boolean supportCloud = false;
		mStartPlayTime = calcDeviceTime();
		SimpleDate currDate = new SimpleDate(mStartPlayTime);
		if (mStartTime != 0) {
			supportCloud = true;
			// The start time is read as a GMT date to choose the day, while the axis range comes
			// from the device-clock date.
			loadRecordList(new SimpleDate(mStartTime, new SimpleTimeZone(0, "GMT")));
			mTimeAxisView.setTimeRange(currDate, currDate.getEndMillis());
			mTimeAxisView.scrollToTime(mStartPlayTime);
		} else if (isSupportCloud()) {
			supportCloud = true;
			SimpleDate date = new SimpleDate();
			// Today's axis ends at the device's current time, so moments that haven't happened yet
			// can't be scrolled to.
			mTimeAxisView.setTimeRange(date, mStartPlayTime);
			mTimeAxisView.scrollToTime(date.getBeginMillis());
			showDateDialog(date);
		}
		else {
			// For a limited device the cloud-service checks below still run, and when one matches
			// it replaces the limited message with the subscription message.
			switch (deviceStatus()) {
			case DEV_STATUS_LIMITED:
				setBtnEnabled(false);
				setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_limited, false);
				break;
			}
			if (0 == mDeviceItem.support_cvr) {
				setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_not_subscribe_cloud_service, false);
			} else if (0 == mDeviceItem.if_cvr) {
				setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_not_subscribe_cloud_service, false);
			}

		}
		
		if (supportCloud) {
			mTimeAxisView.setDrapEnabled(true);
			mBtnTimeScale.setOnClickListener(this);
			mTimeAxisView.setOnTimeDragListener(mOnTimeDragListener);
			// Tapping the axis opens the date dialog on the tapped day; showDateDialog ignores
			// this while a dialog is already open.
			mTimeAxisView.setOnTimeClickListener(new TimeAxisView.OnTimeClickListener() {
				@Override
				public void onTimeClick(long time) {
					showDateDialog(new SimpleDate(time));
				}
			});

			mTimeContainer.setVisibility(View.VISIBLE);
			mControlBar.setPlayEnabled(true);
			mControlBar.setCalendarEnable(true);
		} else {
			mTimeAxisView.setDrapEnabled(false);
			mTimeContainer.setVisibility(View.GONE);
			mControlBar.setPlayEnabled(false);
			mControlBar.setCalendarEnable(false);
		}
	}
	
	protected void setFailedStatus(int msgId) {
		setDeviceStatus(R.drawable.play_status_failed, msgId, false);
	}
	
	/**
	 * Shows an opaque status layer with an icon and message over the video and hides the loading
	 * spinner. The switch appears only when it is requested and the device is owned.
	 */
	protected void setDeviceStatus(int imgId, int msgId, boolean displaySwitch) {
		mLoadingView.setVisibility(View.GONE);
		if(displaySwitch && mDeviceItem.isOwned()) {
			mStatusSwitch.setOnClickListener(this);
			mStatusSwitch.setVisibility(View.VISIBLE);
		} else {
			mStatusSwitch.setVisibility(View.GONE);
		}
		mIvStatus.setVisibility(View.VISIBLE);
		mTvStatus.setVisibility(View.VISIBLE);
		mStatusView.setVisibility(View.VISIBLE);
		mShadeView.setBackgroundColor(getResources().getColor(R.color.black));
		mShadeView.setVisibility(View.VISIBLE);

		mIvStatus.setImageResource(imgId);
		mTvStatus.setText(msgId);
	}
	
	/**
	 * Hides the status widgets and shows the half-transparent loading layer; passing false hides
	 * the whole shade.
	 */
	protected void setPlayStatus(boolean loading) {
		mStatusSwitch.setVisibility(View.GONE);
		mIvStatus.setVisibility(View.GONE);
		mTvStatus.setVisibility(View.GONE);
		mStatusView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mShadeView.setBackgroundColor(getResources().getColor(R.color.alpha_50_black));
		mShadeView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Starts cloud playback at a time on the device clock. A limited device shows the limited
	 * message and disables the buttons, and if the player reports no record at that time, playback
	 * stops and the no-record message appears.
	 */
	protected void startPlay(long time) {
		hideFloatWindow();
		switch (deviceStatus()) {
		case DEV_STATUS_LIMITED:
			setBtnEnabled(false);
			setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_limited, false);
			break;
		default:
			DevicePlayer player = (DevicePlayer) getPlayer();
			if (null != player) {
				setPlayStatus(true);
				// Without this check the player would be asked to play a gap between slices.
				if (player.isRecordExist(time)) {
					player.startPlayback(time);
				} else {
					player.stopPlay();
					setFailedStatus(R.string.cloud_record_not_exist);
				}
			}
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		int orientation = getResources().getConfiguration().orientation;
		// Applies the current orientation on start, because onConfigurationChanged reports only
		// later changes.
		setScreenState(Configuration.ORIENTATION_PORTRAIT == orientation);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		DevicePlayer player = (DevicePlayer) getPlayer();
		if (null != player) {
			// Hides the shade before stopping so it doesn't stay up when the fragment returns.
			setPlayStatus(false);
			player.stopPlay();
		}
	}

	@Override
	public void onStop() {
		// Dismisses the scale popup before the fragment stops.
		hideFloatWindow();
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
	 * Switches the controls and video views between normal (portrait) and fullscreen layout. In
	 * fullscreen a timer fires after 2.5 s and toggles the landscape controls away.
	 */
	protected void setScreenState(boolean normal) {
		hideFloatWindow();
		if (isSupportChannel()) {
			mCtrlChannel.setVisibility(normal ? View.VISIBLE : View.GONE);
		}
		mControlBar.setFullscreen(!normal);
		
		mPlayView.setFullscreen(!normal);
		mPlayImage.setFullscreen(!normal);
		if (!normal) {
			postTimer(mHideLsCtrlTimer, 2500L);
		}
	}
	
	protected void hideFloatWindow() {
		if (null != mTimeScaleWindow && mTimeScaleWindow.isShowing()) {
			mTimeScaleWindow.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored until the base class has a play engine, because most handlers cast
		// and use the player.
		if (null == mPlayEngine) {
			return;
		}
		switch (v.getId()) {
		case R.id.time_axis_scale:
			showTimeScaleWindow(v);
			break;
		case R.id.btn_play_back_fullscreen:
		case R.id.iv_landscape_exit_screen:
			if (null != mOrientationControl) {
				mOrientationControl.onSwitchClick();
			}
			break;
		case R.id.yuv_play_view:
		case R.id.yuv_play_image:
			onYuvPlayerClick();
			break;
		case R.id.btn_snapshot:
			onSnapshotClick();
			break;
		case R.id.btn_record:
			onRecordClick();
			break;
		case R.id.btn_play:
			onPlayClick();
			break;
		case R.id.btn_audio:
			onAudioClick();
			break;
		case R.id.btn_calendar:
			// Opens the calendar on the day currently under the axis cursor.
			showDateDialog(new SimpleDate(mTimeAxisView.getCurrTime()));
			break;
		}
	}
	
	@Override
	public void unInitialize() {
		super.unInitialize();
	}

	/**
	 * Live maps to play type 0 and cloud to 2; the UI is reset only when adjustPlayType returns
	 * true.
	 */
	public void switchPlayType(boolean live) {
		int type = live ? 0 : 2;
		if (adjustPlayType(type)) {
			setPlayUI();
		}
	}

	/**
	 * Puts the controls into the cloud-playback starting state: the action buttons are disabled
	 * until a play command succeeds, the stream selector is hidden, and the axis labels use the
	 * cloud prefix.
	 */
	protected void setPlayUI() {
		setBtnEnabled(false);
		mControlBar.setStreamVisibility(View.GONE);
		mTimeAxisView.setTextPrefix(R.string.txt_play_type_cvr);
		mPlayView.setBackgroundDrawable(null);
		setPlayStatus(false);
	}

	/**
	 * In landscape, tapping the video toggles the overlay controls; in portrait, taps do nothing.
	 */
	protected void onYuvPlayerClick() {
		int orientation = getActivity().getResources().getConfiguration().orientation;
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			mControlBar.switchLsVisibility();
		}
	}
	
	/**
	 * Record state 0 starts a recording and 3 stops it; other states are ignored. Play is disabled
	 * while recording so playback position can't change mid-clip.
	 */
	protected void onRecordClick() {
		DevicePlayer player = (DevicePlayer) getPlayer();
		int state = player.getRecordState();
		switch (state) {
		case 0: {
			mControlBar.setPlayEnabled(false);
			String path = FileUtils.getRecordPathname(
					player.getDeviceId(),
					player.getChannel());
			// The bean is built before startRecord so later callbacks can attach the thumbnail and
			// save it.
			mRecordBean = new RecordBean(path + ".jpg", path, mDeviceItem.device_name, mDeviceItem.physical_id,
					getChannel(), mDeviceItem.channelCount());
			player.startRecord(path);
			break; }
		case 3:
			mControlBar.setPlayEnabled(true);
			player.stopRecord();
			break;
		}
	}
	
	protected void onSnapshotClick() {
		String path = FileUtils.getSnapPathname(
				mDeviceItem.physical_id,
				getChannel());
		MediaItem bean = new MediaItem(
				path, 0, mDeviceItem.device_name, 
				mDeviceItem.physical_id, getChannel(),
				mDeviceItem.channelCount());
		saveSnapshot(bean);
	}
	
	/**
	 * Video state 0 starts playback at the axis cursor, 3 pauses and 4 resumes; other states do
	 * nothing.
	 */
	protected void onPlayClick() {
		DevicePlayer player = (DevicePlayer) getPlayer();
		switch (player.getVideoState()) {
		case 0: {
			player.startPlayback(mTimeAxisView.getCurrTime());
			break; }
		case 3:
			pausePlay();
			break;
		case 4:
			resumePlay();
			break;
		}
	}
	
	protected void onAudioClick() {
		switchAudio();
	}

	public int deviceStatus() {
		// Anyone who neither owns the device nor holds the "pb" permission is limited, whatever
		// the device's online state.
		if (!mDeviceItem.isOwned() && !mDeviceItem.hasPermission("pb")) {
			return DEV_STATUS_LIMITED;
		} else if (!mDeviceItem.isOnline()) {
			return DEV_STATUS_OFFLINE;
		} else if (!mDeviceItem.isDeviceon()) {
			return DEV_STATUS_TURNOFF;
		} else {
			return DEV_STATUS_VALID;
		}
	}

	public boolean isSupportChannel() {
		return SINGLE_CHANNEL < mDeviceItem.channelCount();
	}

	/**
	 * Cloud access needs a positive cloud period and either ownership or the "pb" permission.
	 */
	private boolean isSupportCloud() {
		if (mDeviceItem.cloudPeriod() > 0) {
			if (mDeviceItem.isOwned()) {
				return true;
			} else {
				return mDeviceItem.hasPermission("pb");
			}
		}
		return false;
	}
	
	/**
	 * Toggles the record, snapshot, talk, audio and stream controls together; play and calendar
	 * are handled separately.
	 */
	protected void setBtnEnabled(boolean enabled) {
		mControlBar.setRecordEnabled(enabled);
		mControlBar.setSnapEnabled(enabled);
		mControlBar.setTalkEnabled(enabled);
		mControlBar.setAudioEnabled(enabled);
		mControlBar.setStreamEnabled(enabled);
	}

	/**
	 * The type bits choose which parts to refresh: 0x10 record, 2 audio, 1 video. For example, 31
	 * (0x1F) refreshes all three, and 16 refreshes only the record part.
	 */
	protected void updateState(int type) {
		final DevicePlayer player = (DevicePlayer) getPlayer();
		if (null != player) {
			// record state
			if (0 != (type & 0x10)) {
				int state = player.getRecordState();
				if (state == 3) {
					// The elapsed time is created once per recording, so repeated state-3 updates
					// don't restart the counter.
					if (null == mRecordingTime) {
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
			// audio state
			if (0 != (type & 2)) {
				int state = player.getAutioState();
				if (state == 3) {
					mControlBar.setAudioSelected(true);
				} else {
					mControlBar.setAudioSelected(false);
				}
			}
			// video state
			if (0 != (type & 1)) {
				int state = player.getVideoState();
				if (3 == state) {
					mControlBar.setPlayIconRes(R.drawable.play_pause);
				} else {
					mControlBar.setPlayIconRes(R.drawable.play_play);
				}
				// Video states 1 and 6 show the loading shade and disable the buttons. Any other
				// state hides the shade and the device image, and states 4 and 5 also disable the
				// buttons.
				if (state == 1 || state == 6) {
					setPlayStatus(true);
					setBtnEnabled(false);
				} else {
					setPlayStatus(false);
					mPlayImage.setVisibility(View.GONE);
				}
				if (state == 5 || state == 4) {
					setBtnEnabled(false);
				}
			}
		}
		
	}
	
	/**
	 * Starts cloud playback where a drag ends, but only if the drag moved the axis; a drag that
	 * returns to its start time plays nothing.
	 */
	final TimeAxisView.OnTimeDragListener mOnTimeDragListener = new TimeAxisView.OnTimeDragListener() {
		private long mStartScrollTime = 0;
		@Override
		public void onStart(long time) {
			mTimeAxisScrolling = true;
			mStartScrollTime = time;
		}
		@Override
		public void onFinish(long time) {
			// When the fragment is no longer valid the scrolling flag is left set, which stops
			// frame updates from moving the axis.
			if (isFragmentValid()) {
				if (mStartScrollTime != time) {
					switchPlayType(false);
					startPlay(time);
				}
				mStartScrollTime = 0;
				mTimeAxisScrolling = false;
			}
		}
	};

	/**
	 * Fires once after fullscreen is entered and toggles the landscape controls, hiding them if
	 * they are showing.
	 */
	final IntervalTimer.OnTimerListener mHideLsCtrlTimer = new IntervalTimer.OnTimerListener() {
		@Override
		public void onTimer(int count) {
			if (isFragmentValid()) {
				if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					mControlBar.switchLsVisibility();
				}
			}
		}
	};
	
	/**
	 * Adds one second per tick; the count argument is not used, so the display depends on ticks
	 * arriving at the interval.
	 */
	final IntervalTimer.OnTimerListener mRecordTimer = new IntervalTimer.OnTimerListener() {
		@Override
		public void onTimer(int count) {
			if (null != mRecordingTime) {
				mRecordingTime.addSeconds(1);
				mTvRecordTime.setText(mRecordingTime.toString());
			}
		}
	};

	@SuppressLint("HandlerLeak")
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE_TIME && !mTimeAxisScrolling) {
				DevicePlayer player = (DevicePlayer) getPlayer();
				// The frame offset is multiplied by 1000 and turned into an absolute time by the
				// player before the axis scrolls to it.
				mTimeAxisView.scrollToTime(player.cloudPlayTime(msg.arg1 * 1000));
			}
		}
	};
	
	/**
	 * Stores the finished clip and its thumbnail in the media table, marking it type 0 when
	 * recording did not complete. Nothing is saved without a thumbnail, and the bean is cleared in
	 * every case, so a second call for the same clip does nothing.
	 */
	private void saveRecording(boolean completed) {
		if (null != mRecordBean && null != mRecordBean.image) {
			if (!completed) {
				mRecordBean.setType(0);
			}
			MediaTable.getCurrInstance().startInsert(mRecordBean.media, mRecordBean.image,
					new MediaTable.OnInsertListener() {
				@Override
				public void onResult(boolean success, MediaItem item) {
					if(isFragmentValid()) {
						if (success) {
							// The inserted item may come back as a non-video, in which case the
							// user is told it was saved as an image.
							if (item.isVideo()) {
								UIHelper.showToast(mContext, R.string.tip_record_save_success);
							} else {
								UIHelper.showToast(mContext, R.string.tip_record_saved_as_image);
							}
						} else {
							UIHelper.showToast(mContext, R.string.tip_record_save_failed);
						}
					}
				}
			});
		}
		mRecordBean = null;
	}
	
	@Override
	public void onVideoData(byte[] y, byte[] u, byte[] v, int offset_time) {
		super.onVideoData(y, u, v, offset_time);
		// Only a changed offset posts a message, so many frames sharing an offset cause one axis
		// update.
		if (mLastFrameTime != offset_time) {
			Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
			msg.arg1 = offset_time;
			mLastFrameTime = offset_time;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onRgbData(int[] data, int offset_time) {
		super.onRgbData(data, offset_time);
		if (mLastFrameTime != offset_time) {
			Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
			msg.arg1 = offset_time;
			mLastFrameTime = offset_time;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onCmdResult(int cmd, boolean success, String error) {
		// Command results are ignored once the fragment is no longer valid.
		if (isFragmentValid()) {
			switch (cmd) {
				// Command 1 enables the buttons on success and refreshes all states. On failure it
				// refreshes video only and shows offline or timeout depending on the exact error
				// text.
				case 1:
					setBtnEnabled(success);
					if (success) {
						updateState(31);
					} else {
						updateState(1);
						if (!TextUtils.isEmpty(error) && error.equalsIgnoreCase("Device is offline")) {
							setFailedStatus(R.string.tip_device_offline);
						} else {
							setFailedStatus(R.string.tip_play_connection_timeout);
						}
					}
					break;
				case 2:
					if (success) {
						setBtnEnabled(false);
						updateState(31);
					}
					break;
				case 3:
				case 4:
					updateState(1);
					if (!success) {
						UIHelper.showToast(getActivity(), error);
					}
					break;
				case 6:
				case 7:
					if (success) {
						updateState(2);
					} else {
						UIHelper.showToast(mContext, error);
					}
					break;
				// Command 13 success grabs the current frame as the recording's thumbnail; without
				// it saveRecording stores nothing.
				case 13:
					if (success) {
						mControlBar.setStreamEnabled(false);
						updateState(16);
						if (null != mRecordBean) {
							mRecordBean.image = getSnapshot(-1, -1);
						}
					} else {
						UIHelper.showToast(mContext, error);
					}
					break;
				// Command 14 re-enables the stream control only while playing, then saves the clip
				// as complete or partial depending on success.
				case 14:
					if (IsPlaying()) {
						mControlBar.setStreamEnabled(true);
					}
					updateState(16);
					saveRecording(success);
					break;
				case 16:
					saveRecording(success);
					break;
			}
		}
	}
	
	@Override
	public void onReceiveMsg(int mesType, String content) {
		if (isFragmentValid()) {
			switch (mesType) {
				// Message 65537 finishes a recording: the record UI is refreshed and the clip is
				// saved as completed.
				case 65535:
					setBtnEnabled(false);
					break;
				case 65537:
					updateState(16);
					saveRecording(true);
					break;
			}
		}
	}
	
	@Override
	public void onStateChange(int type, int state) {
		if (isFragmentValid()) {
			updateState(type);
		}
	}

	/**
	 * Fetches the record slices for a date under a loading dialog, draws them on the axis relative
	 * to its begin time, and picks a moment to start playing. Errors show as a toast. An empty day
	 * shows the no-record message.
	 */
	protected void loadRecordList(final SimpleDate date){
		DevicePlayer player = (DevicePlayer)getPlayer();
		if( player != null){
			final Dialog dialog = DlgHelper.showLoadingDlg(mContext);
			player.getRecordList(date, new DevicePlayer.OnRecordListListener() {
				@Override
				public void onResult(SimpleDate time, List<RecordSlice> slices, String error) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}

					if (error == null){
						if(mTimeAxisView == null || !isFragmentValid()){
							return;
						}
						List<List<TimeSliceItem>> sliceItems = Convertor.cloudToTime(slices, 
								mTimeAxisView.getBeginTime());
						mTimeAxisView.setSectionByOfftime(sliceItems);
						if (Utils.isEmpty(slices)){
							setFailedStatus(R.string.cloud_record_not_exist_in_the_day);
						} else {
							// Without a requested start time, each slice is checked in order. The
							// time of day elapsed now is added to the chosen date's start plus the
							// device offset to get a device day of month. The first slice starting
							// on or after that day plays from its start; one that only ends on or
							// after it plays from that day's midnight. If none match, nothing
							// plays.
							if (mStartTime == 0) {
								for (int i = 0; i < slices.size(); i++) {
									long currentTimeMillis = System.currentTimeMillis();
							        String strCurrDate = TimeUtils.formatDate(currentTimeMillis);
							        Date currDate = TimeUtils.parseDate(strCurrDate);
							        currDate.setHours(0);
							        currDate.setMinutes(0);
							        currDate.setSeconds(0);
							        long currentDateMillis = currDate.getTime();
							        long deltaTime = currentTimeMillis - currentDateMillis;
							        
							        long currentDeviceTimeMillis = date.getBeginMillis() + deltaTime + (mDeviceItem.offset_seconds * 1000L);
							        String strCurrDeviceDate = TimeUtils.formatDate(currentDeviceTimeMillis);
							        Date currDeviceDate = TimeUtils.parseDate(strCurrDeviceDate);
							        int currDeviceMonthDay = currDeviceDate.getDate();
									
							        String strDateRecordStart = TimeUtils.formatDate(slices.get(i).start);
									Date dateRecordStart = TimeUtils.parseDate(strDateRecordStart);
									int dayMonthRecordStart = dateRecordStart.getDate();
									
									String strDateRecordEnd = TimeUtils.formatDate(slices.get(i).end);
									Date dateRecordEnd = TimeUtils.parseDate(strDateRecordEnd);
									int dayMonthRecordEnd = dateRecordEnd.getDate();
									
									if (dayMonthRecordStart >= currDeviceMonthDay) {
										mTimeAxisView.scrollToTime(slices.get(i).start);
										startPlay(slices.get(i).start);
										return;
									} else if (dayMonthRecordEnd >= currDeviceMonthDay) {
										currDeviceDate.setHours(0);
										currDeviceDate.setMinutes(0);
										currDeviceDate.setSeconds(0);
										mTimeAxisView.scrollToTime(currDeviceDate.getTime());
										startPlay(currDeviceDate.getTime());
										return;
									}
								}
							} else {
								mTimeAxisView.scrollToTime(calcDeviceTime());
								startPlay(calcDeviceTime());
								mStartTime = 0;
							}
						}
					}
					else{
						if (isFragmentValid()) {
							UIHelper.showToast(mContext, error);
						}
					}
				}
			});
		}
	}
	
	/**
	 * With a start time, this undoes the shift made in initFragment and subtracts the local raw
	 * offset. Without one, it returns the current time corrected by mTimeOffset.
	 */
	private long calcDeviceTime() {
		if (mStartTime != 0) {
			return (mStartTime + (mDeviceItem.offset_seconds * 1000L) - Calendar.getInstance().getTimeZone().getRawOffset());
		} else {
			return System.currentTimeMillis() + mTimeOffset;
		}
	}
	
	/**
	 * Builds and shows the day picker only when none is open; dismissing clears the field, so the
	 * next call builds a fresh dialog. OK sets the axis to the chosen day, stops playback and
	 * loads that day's records.
	 */
	private void showDateDialog(final SimpleDate date) {
		if (null == mDlgSelectDate) {
			mDlgSelectDate = new Dialog(mContext, R.style.CustomTheme);
			View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_select_date, null);
			mDlgSelectDate.setContentView(view);
			
			final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_selector);
			mDlgSelectDate.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDlgSelectDate = null;
				}
			});
			View btnCancel, btnOk;
			btnCancel = view.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDlgSelectDate.dismiss();
				}
			});
			
			btnOk = view.findViewById(R.id.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// DatePicker months are zero-based, hence the +1 here and the -1 in init.
					SimpleDate selDay = SimpleDate.fromYMD(
							datePicker.getYear(),
							datePicker.getMonth() + 1,
							datePicker.getDayOfMonth());
					mTimeAxisView.setTimeRange(selDay, selDay.getEndMillis());
					mTimeAxisView.scrollToTime(selDay.getBeginMillis());
					switchPlayType(false);
					DevicePlayer player = (DevicePlayer)getPlayer();
					if (null != player) {
						player.stopPlay();
					}
					loadRecordList(new SimpleDate(selDay.getBeginMillis()));
					mDlgSelectDate.dismiss();
				}
			});
			
			// OK is enabled only for days from cloudPeriod days ago through today; it stays
			// enabled for the initial date until the picker reports a change.
			final SimpleDate maxDate = new SimpleDate();
			final SimpleDate minDate = new SimpleDate().addDays(-mDeviceItem.cloudPeriod());
			datePicker.init(date.year(), date.month() - 1, date.day(),
					new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int month, int day) {
					SimpleDate sel = SimpleDate.fromYMD(year, month + 1, day);
					if (sel.compareTo(maxDate) <= 0 && sel.compareTo(minDate) >= 0) {
						btnOk.setEnabled(true);
					} else {
						btnOk.setEnabled(false);
					}
				}
			});
			try{
				mDlgSelectDate.setCanceledOnTouchOutside(true);
				mDlgSelectDate.show();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the axis scale range onto base-2 logs, so each seek step is a constant ratio. For
	 * example, a range of 0.5 to 8 becomes -1 to 3.05.
	 */
	private PointF calcSeekRange() {
		if (mTimeSeekRange == null) {
			PointF range = mTimeAxisView.getScaleRange();
			double min = Math.log(range.x) / LOG2;
			double max = Math.log(range.y) / LOG2 + FLOAT_DEVIATE;
			mTimeSeekRange = new PointF((float)min, (float) max);
		}
		return mTimeSeekRange;
	}

	/**
	 * Toggles the scale popup: it opens when none is showing and dismisses the one that is. With
	 * the -1 to 3.05 range the bar has about 405 steps, and a current scale of 1 sits at progress
	 * 100.
	 */
	protected void showTimeScaleWindow(final View parent) {
		if (parent != null && null == mTimeScaleWindow) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.window_scale_timeaxis, null);
			SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar_stretch);

			PointF range = calcSeekRange();
			double current = Math.log(mTimeAxisView.getStretchScale()) / LOG2;
			seekbar.setMax((int) ((range.y - range.x) * 100));
			seekbar.setProgress((int) ((current - range.x) * 100));
			seekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
			
			int width = parent.getWidth();
			int height = (int) getDimension(R.dimen.time_scale_window_height);
			int xOff = (int) getDimension(R.dimen.time_scale_window_margin);
			int[] location = new int[2];
			mPlayView.getLocationOnScreen(location);
			// The popup is placed against the bottom of the video, raised by its own height plus
			// the margin, so it overlaps the video's lower edge.
			location[1] += mPlayView.getHeight();
			
			mTimeScaleWindow = new PopupWindow(view, width, height);
			mTimeScaleWindow.setFocusable(true);
			mTimeScaleWindow.setOutsideTouchable(true);
			// A background drawable is set so outside touches can dismiss the popup.
			mTimeScaleWindow.setBackgroundDrawable(new BitmapDrawable());
			mTimeScaleWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					parent.setSelected(false);
					mTimeScaleWindow = null;
				}
			});
			parent.setSelected(true);
			mTimeScaleWindow.showAtLocation(parent, Gravity.LEFT|Gravity.TOP,
					location[0] + xOff, location[1] - height - xOff);
		} else if (null != mTimeScaleWindow){
			mTimeScaleWindow.dismiss();
		}
	}
	
	/**
	 * A simple doorbell takes the wide-screen setting of its bound lamp, and a full doorbell uses
	 * its own; any other device, or a binding that is not a lamp, counts as not wide.
	 */
	private static boolean isWideScreen(DeviceItem device) {
		if (device instanceof DbellItem) {
			DbellItem dbell = (DbellItem) device;
			if (dbell.isSimpleDbell()) {
				DeviceItem bindDevice = dbell.getBindDevice();
				if (bindDevice instanceof DLampItem) {
					DLampItem lampItem = (DLampItem) bindDevice;
					return lampItem.isWideScreen();
				}
			} else {
				return dbell.isWideScreen();
			}
		}
		return false;
	}

	/**
	 * Switching to a new channel clears the frame, shows that channel's still image, stops
	 * playback and rebuilds the timeline unless the device is limited; reselecting the current
	 * channel does nothing.
	 */
	final class OnChannelCallBack implements ScrollGridView.OnSelectListener {
		@Override
		public void onSelected(int sel, boolean clicked) {
			if (getChannel() != sel) {
				if (null != mPlayView) {
					mPlayView.resetScale();
					mPlayImage.setImageBitmap(null);
					mPlayImage.setVisibility(View.VISIBLE);
					ImageMgr.setDeviceImage(mPlayImage, mDeviceItem, sel);
					getPlayer().stopPlay();
					adjustChannel(sel);
					
					switch (deviceStatus()) {
						case DEV_STATUS_VALID:
						case DEV_STATUS_OFFLINE:
						case DEV_STATUS_TURNOFF:
							initPlayDate();
							break;
					}
				}
			}
		}
	}
	
	final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener
	= new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.seekbar_stretch: {
				// Inverse of calcSeekRange. For example, progress 100 with a minimum of -1 gives 2
				// to the power 0, a scale of 1.
				float scale = (float) Math.pow(2, (float)progress / 100 + calcSeekRange().x);
				mTimeAxisView.setStretchScale(scale);
				break; }
			}
		}
	};
}
