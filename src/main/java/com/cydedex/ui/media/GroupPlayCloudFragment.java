/*
 * Plays a device group's cloud-stored recordings for one selected channel on a draggable time
 * axis, with record, snapshot, audio, calendar and zoom controls. Creation reads the group from
 * the arguments and builds a DevicePlayer for the current channel, and initPlayDate then decides
 * whether cloud playback is possible and loads a day's record slices, whose result starts playback
 * through startPlay. Player callbacks (onCmdResult, onStateChange, onReceiveMsg) feed updateState,
 * which turns state bit flags into control bar and shade changes. Frame callbacks post the play
 * offset through mHandler to move the axis, and mTimeAxisScrolling, set by the drag listener,
 * stops those moves while the user drags.
 */
package com.cydedex.ui.media;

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
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ScrollGridView;
import com.cydedex.support.widget.YuvImgView;
import com.cydedex.support.widget.YuvPlayView;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

@SuppressLint("ValidFragment")
public class GroupPlayCloudFragment extends DevicePlayFragment implements View.OnClickListener {

	public static final int DEF_UPDATE_RECORD_INTERVAL = 1000;
	
	/**
	 * Values returned by deviceStatus; the order of its checks decides which one wins when several
	 * conditions hold at once.
	 */
	static final int DEV_STATUS_VALID = 0;
	static final int DEV_STATUS_LIMITED = 1;
	static final int DEV_STATUS_OFFLINE = 2;
	static final int DEV_STATUS_TURNOFF = 3;
	
	protected DeviceGroup mGroupItem = null;
	protected int mCurrChannel = 0;
	
	protected YuvImgView	mPlayImage = null;
	protected ScrollGridView mCtrlChannel = null;
	protected CameraBar	mControlBar = null;
	protected TimeAxisView mTimeAxisView =null;
	
	protected RecordBean mRecordBean = null;
	protected View	mTimeContainer = null;
	protected View 	mStatusView = null;
	protected View 	mLoadingView = null;
	protected View 	mShadeView = null;
	protected ImageView mIvStatus = null;
	protected TextView mTvStatus = null;
	protected LoadingSwitch mStatusSwitch = null;
	protected TextView mTvRecordTime = null;
	
	
	protected SimpleTime mRecordingTime = null;
	protected int mMediaType = -1;

	protected boolean mTimeAxisScrolling = false;
	/**
	 * Requested start time from the "start_time" argument, already shifted back by the device's
	 * offset_seconds; zero means no start time was requested, and it is reset to zero once that
	 * start has been played.
	 */
	protected long mStartTime = 0L;
	
	/**
	 * Posted for 3000 ms each time the screen enters landscape; it checks the orientation again on
	 * firing, so a rotation back to portrait in between leaves the landscape controls alone.
	 */
	final IntervalTimer.OnTimerListener mHideLsCtrlTimer = new IntervalTimer.OnTimerListener() {
		
		@Override
		public void onTimer(int times) {
			if (isFragmentValid() && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mControlBar.switchLsVisibility();
			}
		}
	};
	
	protected static final int MSG_UPDATE_TIME = 1;
	/**
	 * Last frame offset sent to mHandler, so a run of frames with the same offset produces one
	 * axis update.
	 */
	protected int mLastFrameTime = 0;

	private long mStartPlayTime = -1;
	
	/**
	 * Only the group is stored, so createVideoPlayer falls back to play type 0 and channel 0
	 * unless those keys are added to the arguments elsewhere.
	 */
	public static GroupPlayCloudFragment getInstance(DeviceGroup item) {
		GroupPlayCloudFragment fragment = new GroupPlayCloudFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", item);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any view setup, since getRealDevice and isSupportChannel read
		// mGroupItem.
		mGroupItem = (DeviceGroup) serializeFromArguments("device_item");
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View layout = inflater.inflate(R.layout.fragment_camera_back_player,container, false);
		return layout;
	}
	
	@Override
	protected VideoPlayer createVideoPlayer(final Bundle savedState) {
		int playType = 0;
		// Saved state takes priority over the arguments, so a recreated fragment reopens the
		// channel that was showing rather than the initial one.
		if (savedState != null) {
			playType = savedState.getInt("play_type");
			mCurrChannel = savedState.getInt("dev_channel");
		}
		else if (getArguments() != null) {
			playType = getArguments().getInt("play_type", playType);
			mCurrChannel = getArguments().getInt("dev_channel", mCurrChannel);
		}
		
		// The cast requires the host activity to be a GroupPlayActivity; it is told the channel
		// before the player is built for that channel's device.
		GroupPlayActivity groupPlayActivity = (GroupPlayActivity)getActivity();
		groupPlayActivity.onSelectDevice(mCurrChannel);
		
		DevicePlayer player = new DevicePlayer(getRealDevice(), playType, 0);
		return player;
	}

	@Override
	protected YuvPlayView onGetPlayView(View container) {
		YuvPlayView playView = (YuvPlayView) container.findViewById(R.id.yuv_play_view);
		mPlayImage = (YuvImgView) container.findViewById(R.id.yuv_play_image);
		playView.setOnClickListener(this);
		mPlayImage.setOnClickListener(this);
		return playView;
	}

	@Override
	protected void initView(View root,Bundle savedInstanceState) {
		mCtrlChannel = (ScrollGridView) root.findViewById(R.id.control_channel);
		View ptCtrl_1 = root.findViewById(R.id.control_container_1);
		View player = root.findViewById(R.id.video_player);
		View lsCtrl = player.findViewById(R.id.control_landscape);
		View lsExitFullScreen = player.findViewById(R.id.iv_landscape_exit_screen);
		mTvRecordTime = (TextView) player.findViewById(R.id.tv_record_time);
		
		mShadeView = player.findViewById(R.id.video_shade_layer);
		mLoadingView = mShadeView.findViewById(R.id.loading_container);
		mStatusView = mShadeView.findViewById(R.id.status_container);
		mIvStatus = (ImageView) mShadeView.findViewById(R.id.iv_dev_status);
		mTvStatus = (TextView) mShadeView.findViewById(R.id.tv_dev_status);
		mStatusSwitch = (LoadingSwitch) mShadeView.findViewById(R.id.status_switch);
		
		mTimeContainer = root.findViewById(R.id.time_axis_container);
		mTimeAxisView = (TimeAxisView) mTimeContainer.findViewById(R.id.time_axis_ctrl);
		// mBtnTimeScale gets its click listener only in initPlayDate, and only when cloud playback
		// is possible.
		mBtnTimeScale = mTimeContainer.findViewById(R.id.time_axis_scale);
		
		View btnPlayBackFullscreen = mTimeContainer.findViewById(R.id.btn_play_back_fullscreen);
		btnPlayBackFullscreen.setOnClickListener(this);
		
		mControlBar = new CameraBar(ptCtrl_1, lsCtrl, lsExitFullScreen);
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		//读取参数中带过来的开始时间
		Bundle bundle = getArguments();
		// Worked example: start_time 1000000000 and offset_seconds 3600 give mStartTime 996400000;
		// calcDeviceTime later adds the 3600000 back.
		if (bundle.containsKey("start_time")) {
			mStartTime = bundle.getLong("start_time", 0);
			mStartTime -= getRealDevice().offset_seconds*1000L;
		}
		
		//设置按钮点击事件
		mControlBar.setRecordClickListener(this);
		mControlBar .setSnapClickListener(this);
		mControlBar.setPlayClickListener(this);
		mControlBar.setAudioClickListener(this);
		mControlBar.setCalendarClickListener(this);
		mControlBar.setScreenClickListener(this);
		
		mControlBar.setRecordVisibility(View.VISIBLE);
		mControlBar.setSnapVisibility(View.VISIBLE);
		mControlBar.setAudioVisibility(View.VISIBLE);
		if (isSupportChannel()) {
			mCtrlChannel.setSelIndex(getChannel());
			mCtrlChannel.setDevice(mGroupItem);
			mCtrlChannel.setVisibility(View.VISIBLE);
			mCtrlChannel.setOnSelectListener(new OnChannelCallBack());
		} else {
			// When isSupportChannel is false, the channel grid is simply hidden rather than set up
			// with a single entry.
			if ( mCtrlChannel != null ){
				mCtrlChannel.setVisibility(View.GONE);
			}
		}
		
		// initPlayDate runs before setPlayUI, so the time axis range and listeners are in place
		// when setPlayUI sets the axis text prefix.
		initPlayDate();
		ImageMgr.setDeviceImage(mPlayImage, mGroupItem, getChannel());
		setPlayUI();
	}
	
	/**
	 * Picks one of three paths: a passed start time loads that day's slices at once; a device with
	 * cloud access shows today's range and opens the date picker, and the slices load only after a
	 * date is confirmed; any other device gets a status message and a hidden time axis.
	 */
	protected void initPlayDate() {
		mStartPlayTime = calcDeviceTime();
		SimpleDate currDate = new SimpleDate(mStartPlayTime);
		boolean isCanPlayCloud = false;
		if (mStartTime != 0){
			isCanPlayCloud = true;
			// The day to load is built in a zero-offset GMT zone, while the axis range uses
			// currDate, which is built from the offset-adjusted mStartPlayTime.
			loadRecordList(new SimpleDate(mStartTime, new SimpleTimeZone(0, "GMT")  ) );
			mTimeAxisView.setTimeRange(currDate, currDate.getEndMillis());
			mTimeAxisView.scrollToTime(mStartPlayTime);
		} else if (isSupportCloud()) {
			isCanPlayCloud = true;
			SimpleDate date = new SimpleDate();
			mTimeAxisView.setTimeRange(date, mStartPlayTime);
			mTimeAxisView.scrollToTime(date.getBeginMillis());
			showDateDialog(date);
		} else {
			switch (deviceStatus()) {
				case DEV_STATUS_LIMITED:
					setBtnEnabled(false);
					setDeviceStatus(R.drawable.play_status_failed,
							R.string.txt_play_status_limited, false);
					break;
			}

			// These checks run after the limited-status check, so a subscription message replaces
			// the limited message in the shade when both apply.
			if (getRealDevice().support_cvr == 0) {
				setDeviceStatus(R.drawable.play_status_failed,
						R.string.txt_play_status_not_subscribe_cloud_service, false);
			} else if (getRealDevice().if_cvr == 0) {
				setDeviceStatus(R.drawable.play_status_failed,
						R.string.txt_play_status_not_subscribe_cloud_service, false);
			}
		}

		// Dragging, the zoom button, taps on the axis, and the play and calendar buttons are
		// enabled or disabled together as one group.
		if (isCanPlayCloud) {
			mTimeAxisView.setDrapEnabled(true);
			mBtnTimeScale.setOnClickListener(this);
			mTimeAxisView.setOnTimeDragListener(mOnTimeDragListener);
			mTimeAxisView.setOnTimeClickListener(new TimeAxisView.OnTimeClickListener() {
				
				@Override
				public void onTimeClick(final long curTime) {
					showDateDialog(new SimpleDate(curTime));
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
	
	protected void setFailedStatus(final int strId) {
		setDeviceStatus(R.drawable.play_status_failed, strId, false);
	}
	
	/**
	 * Turns the shade into an opaque black status panel with an icon and text, replacing the
	 * loading spinner; the retry switch gets this fragment as its listener only when showSwitch is
	 * true.
	 */
	protected void setDeviceStatus(int imgId, int strId, boolean showSwitch) {
		mLoadingView.setVisibility(View.GONE);
		if (showSwitch) {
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
		mTvStatus.setText(strId);
	}
	
	/**
	 * Uses the same shade as a half-transparent loading overlay; with loading false the whole
	 * shade, including any status message, is hidden.
	 */
	protected void setPlayStatus(boolean loading) {
		mStatusSwitch.setVisibility(View.GONE);
		mIvStatus.setVisibility(View.GONE);
		mTvStatus.setVisibility(View.GONE);
		mStatusView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mShadeView.setBackgroundColor(getResources().getColor(R.color.alpha_50_black));
		mShadeView.setVisibility((loading) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Limited devices never reach the player; for the others the loading shade is shown first and
	 * playback starts only if the player reports a record at newTime, otherwise playback stops and
	 * a missing-record status is shown.
	 */
	protected void startPlay(long newTime) {
		switch (deviceStatus()) {
			case DEV_STATUS_LIMITED:
				setBtnEnabled(false);
				setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_limited, false);
				break;
				
			default:
				DevicePlayer player = (DevicePlayer) getPlayer();
				if (player != null) {
					setPlayStatus(true);
					if (player.isRecordExist(newTime)) {
						player.startPlayback(newTime);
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
		setScreenState(orientation == Configuration.ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stopping on pause means playback does not resume by itself on return; the user has to
		// press play, drag the axis or pick a date again.
		DevicePlayer player = (DevicePlayer) getPlayer();
		if (player != null) {
			setPlayStatus(false);
			player.stopPlay();
		}
	}
	
	@Override
	public void onStop() {
		// The zoom popup is dismissed before the base stop runs.
		hideFloatWindow();
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		if(getPlayer() != null) {
			getPlayer().stopPlay();
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only portrait and landscape are handled; any other orientation value leaves the screen
		// state as it was.
		switch (newConfig.orientation){
			case Configuration.ORIENTATION_PORTRAIT:{
				setScreenState(true);
			}
			break;
			case Configuration.ORIENTATION_LANDSCAPE:
				setScreenState(false);
			break;
		}
	}
	
	/**
	 * normal means portrait: the channel grid shows only in portrait, and the control bar, play
	 * view and placeholder image switch to fullscreen layout in landscape.
	 */
	protected void setScreenState(boolean normal) {
		hideFloatWindow();
		if (isSupportChannel()) {
			mCtrlChannel.setVisibility(normal ? View.VISIBLE : View.GONE);
		}
		if (!normal) {
			postTimer(mHideLsCtrlTimer, 3000L);
		}
		mControlBar.setFullscreen(!normal);
		mPlayView.setFullscreen(!normal);
		mPlayImage.setFullscreen(!normal);
	}
	
	protected void hideFloatWindow() {
		if (mTimeScaleWindow != null && mTimeScaleWindow.isShowing()) {
			mTimeScaleWindow.dismiss();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Clicks are ignored until the base class has a play engine.
		if (mPlayEngine == null || mPlayEngine == null) {
			return;
		}

		switch (v.getId()) {
		case R.id.time_axis_scale:
			showTimeScaleWindow(v);
			break;
		case R.id.btn_play_back_fullscreen:
		case R.id.iv_landscape_exit_screen:
			if (mOrientationControl != null) {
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
			// The date dialog opens on the day of the axis's current time, not on today.
			showDateDialog(new SimpleDate(mTimeAxisView.getCurrTime()));
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void unInitialize() {
		super.unInitialize();
	}
	
	/**
	 * Live maps to play type 0 and anything else to 2; the UI is reset only when adjustPlayType
	 * reports a change. Every call in this class passes false.
	 */
	public void switchPlayType(boolean isLive) {
		boolean ret = adjustPlayType(isLive ? 0 : 2);
		if (ret) {
			setPlayUI();
		}
	}
	
	/**
	 * Leaves every action button disabled; they are enabled again by onCmdResult when code 1
	 * succeeds.
	 */
	protected void setPlayUI() {
		setBtnEnabled(false);
		mControlBar.setStreamVisibility(View.GONE);
		mTimeAxisView.setTextPrefix(R.string.txt_play_type_cvr);
		mPlayView.setBackgroundDrawable(null);
		setPlayStatus(false);
	}
	
	protected void onYuvPlayerClick() {
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mControlBar.switchLsVisibility();
		}
	}
	/**
	 * In record state 0 a click starts recording to a new path and disables play until recording
	 * stops; in state 3 it stops recording and re-enables play; other states ignore the click.
	 */
	protected void onRecordClick(){
		DevicePlayer player = (DevicePlayer) getPlayer();
		int recordState = player.getRecordState();
		switch (recordState) {
		case 0:
			mControlBar.setPlayEnabled(false);
			DeviceItem device = getRealDevice();
			String path = FileUtils.getRecordPathname(device.physical_id, 0);
			// The cover image path is the video path plus ".jpg"; the cover bitmap itself is
			// filled in by onCmdResult code 13.
			mRecordBean = new RecordBean(path + ".jpg", path, device.device_name,
					device.physical_id, 0, device.channelCount());
			player.startRecord(path);
			break;
		case 3:
			mControlBar.setPlayEnabled(true);
			player.stopRecord();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Builds a media entry for a new snapshot path of this device at channel 0 and hands it to
	 * saveSnapshot.
	 */
	protected void onSnapshotClick() {
		DeviceItem device = getRealDevice();
		String path = FileUtils.getSnapPathname(device.physical_id, 0);
		MediaItem bean = new MediaItem(path, 0, device.device_name,
				device.physical_id, 0, device.channelCount());
		saveSnapshot(bean);
	}
	
	protected void onPlayClick() {
		DevicePlayer player = (DevicePlayer) getPlayer();
		int videoState = player.getVideoState();
		switch(videoState) {
		case 0:
			player.startPlayback(mTimeAxisView.getCurrTime());
			break;
			
		case 3:
			pausePlay();
			break;
			
		case 4:
			resumePlay();
			break;
			
		default:
			break;
		}
	}
	
	protected void onAudioClick() {
		switchAudio();
	}

	public int deviceStatus() {
		DeviceItem device = getRealDevice();
		// A device that is neither owned nor has the "pb" permission is reported as limited even
		// if it is also offline or off, because this check comes first.
		if(!device.isOwned() && !device.hasPermission("pb")) {
			return DEV_STATUS_LIMITED;
			
		} else if(!device.isOnline()) {
			return DEV_STATUS_OFFLINE;
			
		} else if(!device.isDeviceon()) {
			return DEV_STATUS_TURNOFF;
		}
		
		return DEV_STATUS_VALID;
	}
	
	public boolean isSupportChannel() {
		return 1 < mGroupItem.channelCount();
	}
	
	/**
	 * Cloud playback needs a positive cloudPeriod plus either ownership or the "pb" permission; a
	 * null device or a period of zero gives false.
	 */
	private boolean isSupportCloud() {
		DeviceItem realDeviceItem = getRealDevice();
		if (realDeviceItem != null && realDeviceItem.cloudPeriod() > 0) {
			return realDeviceItem.isOwned() ? true : realDeviceItem.hasPermission("pb");
		}
		
		return false;
	}
	
	protected void setBtnEnabled(boolean value) {
		mControlBar.setRecordEnabled(value);
		mControlBar.setSnapEnabled(value);
		mControlBar.setTalkEnabled(value);
		mControlBar.setAudioEnabled(value);
		mControlBar.setStreamEnabled(value);
	}
	
	/**
	 * flag is a bit set: 0x10 refreshes the record button and timer, 2 the audio button, 1 the
	 * play icon and shade. For example, 31 (0x1F) refreshes all three, while 16 refreshes only
	 * recording.
	 */
	protected void updateState(int flag) {
		DevicePlayer player = (DevicePlayer) getPlayer();
		if (player != null) {
			if ((flag & 0x10) != 0) {
				int state = player.getRecordState();
				if (state == 3) {
					// The counter is created only on the first record-state update of a recording,
					// so later updates while still recording keep counting instead of restarting
					// from zero.
					if (mRecordingTime == null) {
						mRecordingTime = new SimpleTime();
					}
					mControlBar.setRecordSelected(true);
					mTvRecordTime.setVisibility(View.VISIBLE);
					// mRecordTimer adds one second per tick to mRecordingTime; the else branch
					// removes it and nulls the counter, which also stops a tick that is still
					// pending from updating the text.
					addTimer(mRecordTimer, 1000L);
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

				// States 1 and 6 show the loading overlay and disable buttons; any other state
				// hides the overlay and the placeholder image, so the first decoded video replaces
				// the device picture.
				if (state == 1
						|| state == 6) {
					setPlayStatus(true);
					setBtnEnabled(false);
				} else {
					setPlayStatus(false);
					mPlayImage.setVisibility(View.GONE);
				}

				// 暂停等状态下禁用按钮
				if ((state == 5)
						|| state == 4) {
					setBtnEnabled(false);
				}
			}
		}
	}

	/**
	 * Inserts nothing unless a recording bean with a cover image exists; a failed recording is
	 * stored with type 0, and the toast depends on whether the stored item is a video. The bean is
	 * cleared in every case, so a second completion signal for the same recording inserts nothing
	 * more.
	 */
	private void saveRecording(boolean isOk) {
		if (mRecordBean != null && mRecordBean.image != null) {
			if (!isOk) {
				mRecordBean.setType(0);
			}
			
			MediaTable.getCurrInstance().startInsert(mRecordBean.media, mRecordBean.image, new MediaTable.OnInsertListener() {
				
				@Override
				public void onResult(boolean ok, MediaItem bean) {
					if (isFragmentValid()) {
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
				}
			});
		}
		mRecordBean = null;
	}
	
	//====================录像时间显示
	final IntervalTimer.OnTimerListener mRecordTimer = new IntervalTimer.OnTimerListener() {

		@Override
		public void onTimer(int times) {
			// 当前录像时间累计
			if (mRecordingTime != null) {
				mRecordingTime.addSeconds(1);
				mTvRecordTime.setText(mRecordingTime.toString());
			}
		}
	};

	public DeviceItem getRealDevice() {
		// Returns null for a channel at or past channelCount; the callers here use the result
		// without a null check, so mCurrChannel must stay within the group.
		return (getChannel() < mGroupItem.channelCount()) ? mGroupItem.getDevice(getChannel()) : null;
	}

	@Override
	public int getChannel() {
		return mCurrChannel;
	}

	/**
	 * Natural log divided by LOG2 gives a base-2 log, used to map the axis stretch scale onto a
	 * linear seek bar.
	 */
	protected static final float LOG2 = (float) Math.log(2);
	@SuppressLint("HandlerLeak")
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// While the user drags the axis, frame offsets are dropped instead of moving the axis
			// under the finger.
			if (msg.what == MSG_UPDATE_TIME && !mTimeAxisScrolling) {
				DevicePlayer player = (DevicePlayer) getPlayer();
				// The offset is scaled by 1000 before cloudPlayTime turns it into an axis time.
				mTimeAxisView.scrollToTime(player.cloudPlayTime(msg.arg1 * 1000));
			}
		};
	};
	
	@Override
	public void onVideoData(byte[] y, byte[] u, byte[] v, int offset_time) {
		super.onVideoData(y, u, v, offset_time);
		// Both frame callbacks share mLastFrameTime, so an offset is posted only once whether
		// frames arrive as YUV or RGB.
		if (mLastFrameTime != offset_time) {
			Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
			msg.arg1 = offset_time;
			mLastFrameTime = offset_time;
			mHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void onRgbData(int[] rgb, int offset_time) {
		super.onRgbData(rgb, offset_time);
		if (mLastFrameTime != offset_time) {
			Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
			msg.arg1 = offset_time;
			mLastFrameTime = offset_time;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onCmdResult(int code, boolean ok, String content) {
		if (isFragmentValid()) {
			switch (code) {
			// Code 1 sets all buttons from ok; success refreshes every state bit, and failure
			// refreshes only video and shows an offline message when content equals "Device is
			// offline" ignoring case, or a connection-timeout message otherwise.
			case 1:
				setBtnEnabled(ok);
				if (ok) {
					updateState(31);
				} else {
					updateState(1);
					if(!TextUtils.isEmpty(content)&&content.equalsIgnoreCase("Device is offline")){
						setFailedStatus(R.string.tip_device_offline);
					}else{
						setFailedStatus(R.string.tip_play_connection_timeout);
					}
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

			// On success, stream switching is disabled while recording, and the current frame is
			// captured as the pending recording's cover; without a cover saveRecording stores
			// nothing.
			case 13:
				if (ok) {
					mControlBar.setStreamEnabled(false);
					updateState(16);
					if (mRecordBean != null) {
						mRecordBean.image = getSnapshot(-1, -1);
					}
				} else {
					UIHelper.showToast(getActivity(), content);
				}
				break;

			// Stream switching comes back only if playback is still running; the recording is then
			// saved with the reported result.
			case 14:
				if (IsPlaying()) {
					mControlBar.setStreamEnabled(true);
				}
				updateState(16);
				saveRecording(ok);
				break;
				
			// A failure here still saves the pending recording, as a successful one.
			case 16:
				if (!ok) {
					saveRecording(true);
				}
				break;
			}
		}
	}
	
	@Override
	public void onReceiveMsg(int code, String content) {
		if (isFragmentValid()) {
			switch (code) {
				// Both codes only disable the action buttons; playback state is left to later
				// state callbacks.
				case 65535:
				case 65536:
					setBtnEnabled(false);
					break;
					
				// Treated as the end of a recording: the record controls are refreshed and the
				// recording is saved as successful.
				case 65537:
					updateState(16);
					saveRecording(true);
					break;
			}
		}
	}
	
	@Override
	public void onStateChange(int flag, int state) {
		if (isFragmentValid()) {
			updateState(flag);
		}
	}
	
	/**
	 * Reacts only to a different channel: it resets zoom, shows the new channel's device picture,
	 * stops the player and switches the channel, then reruns initPlayDate for every status except
	 * limited, so a limited channel stays stopped on its picture.
	 */
	final class OnChannelCallBack implements ScrollGridView.OnSelectListener {
		
		@Override
		public void onSelected(int index, boolean isClick) {
			if(getChannel() != index && mPlayView != null) {
				mPlayView.resetScale();
				mPlayImage.setImageBitmap(null);
				mPlayImage.setVisibility(View.VISIBLE);

				ImageMgr.setDeviceImage(mPlayImage, mGroupItem, index);
				
				getPlayer().stopPlay();
				adjustChannel(index);
				int status = deviceStatus();
				switch (status) {
					case DEV_STATUS_VALID:
					case DEV_STATUS_OFFLINE:
					case DEV_STATUS_TURNOFF:
						initPlayDate();
						break;
				}
			}
		}
	}
	
	/**
	 * Added to the base-2 log of the largest scale so the seek bar's top end reaches slightly past
	 * the maximum stretch.
	 */
	protected static final float FLOAT_DEVIATE = 0.05f;
	private PopupWindow mTimeScaleWindow = null;
	private PointF		mTimeSeekRange = null;
	protected View 		mBtnTimeScale;

	/**
	 * Shows a loading dialog, fetches the slices for startTime, draws them on the axis relative to
	 * its begin time, then picks where to start playing; on error only a toast is shown.
	 */
	protected void loadRecordList(SimpleDate startTime) {
		final DevicePlayer player = (DevicePlayer) getPlayer();
		if (player != null) {
			final Dialog dialog = DlgHelper.showLoadingDlg(mContext);
			
			player.getRecordList(startTime, new DevicePlayer.OnRecordListListener() {
				
				@Override
				public void onResult(SimpleDate time, List<RecordSlice> arr, String error) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					if (error == null) {
						if (mTimeAxisView != null && isFragmentValid()) {
							List<List<TimeSliceItem>> result = Convertor.cloudToTime(arr, mTimeAxisView.getBeginTime());
							mTimeAxisView.setSectionByOfftime(result);
							if (Utils.isEmpty(arr)) {
								setFailedStatus(R.string.cloud_record_not_exist_in_the_day);
							}
							else if ( mStartTime == 0 ){
								// Without a requested start time, playback starts from the first
								// slice whose start day of month is on or after the device's
								// current day, or from that day's midnight for a slice that only
								// ends on or after it; if no slice matches nothing plays.
								for (int i = 0 ; i < arr.size() ; i ++){
									//当前时间--系统时间
									long currentTimeMillis = System.currentTimeMillis();
									String strCurrDate = TimeUtils.formatDate(currentTimeMillis);
									Date currDate = TimeUtils.parseDate(strCurrDate);
									currDate.setHours(0);
									currDate.setMinutes(0);
									currDate.setSeconds(0);
									long currentDateMillis = currDate.getTime();
									
									// Time elapsed since local midnight, added to the loaded day's
									// start plus the device offset, gives the device's current
									// time on that day; only its day of month is compared below.
									long deltaTime = currentTimeMillis - currentDateMillis;
									long currentDeviceTimeMillis = startTime.getBeginMillis() + deltaTime + getRealDevice().offset_seconds * 1000L;
									String strCurrDeviceDate = TimeUtils.formatDate(currentDeviceTimeMillis);
									Date currDeviceDate = TimeUtils.parseDate(strCurrDeviceDate);
									int currDeviceMonthDay = currDeviceDate.getDate();
									
									//录像片段的开始时间
									String strDateRecordStart = TimeUtils.formatDate(arr.get(i).start);
									Date dateRecordStart = TimeUtils.parseDate(strDateRecordStart);
									int dayMonthRecordStart = dateRecordStart.getDate();
									//录像片段的结束时间
									String strDateRecordEnd = TimeUtils.formatDate(arr.get(i).end);
									Date dateRecordEnd = TimeUtils.parseDate(strDateRecordEnd);
									int dayMonthRecordEnd = dateRecordEnd.getDate();
									
									if (dayMonthRecordStart >= currDeviceMonthDay) {
										mTimeAxisView.scrollToTime(arr.get(i).start);
										startPlay(arr.get(i).start);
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
							}
							else {
								// With a requested start time, playback starts at the
								// device-adjusted start, and mStartTime is then cleared so later
								// loads use the day-based choice above and calcDeviceTime falls
								// back to the system clock.
								mTimeAxisView.scrollToTime(calcDeviceTime());
								startPlay(calcDeviceTime());
								mStartTime = 0;
							}
						}
					} else {
						if (isFragmentValid()) {
							UIHelper.showToast(mContext, error);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Adds the device's offset_seconds and subtracts the phone zone's raw offset from either the
	 * requested start or the system clock. Example: offset_seconds 28800 and a raw offset of
	 * 3600000 add 28800000 and subtract 3600000, a net shift of 25200000 ms.
	 */
	private long calcDeviceTime() {
		return mStartTime != 0 ? 
				mStartTime + getRealDevice().offset_seconds*1000l - Calendar.getInstance().getTimeZone().getRawOffset()
				: System.currentTimeMillis() + getRealDevice().offset_seconds*1000L - Calendar.getInstance().getTimeZone().getRawOffset();
	}
	
	protected Dialog mDlgSelectDate = null;
	
	/**
	 * Builds the dialog only when none is open; the dismiss listener clears the field so the next
	 * call builds a fresh one. DatePicker months count from 0, so one is added going to
	 * SimpleDate.fromYMD and taken away coming back.
	 */
	private void showDateDialog(SimpleDate day) {
		if (mDlgSelectDate == null) {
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
			
			View btnCancel = view.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					mDlgSelectDate.dismiss();
				}
			});
			
			final View btnOk = view.findViewById(R.id.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// Confirming a date shows that whole day on the axis, switches to the non-live
					// play type, stops the current playback and loads the chosen day's slices,
					// which then pick where to start.
					SimpleDate selDay = SimpleDate.fromYMD(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
					mTimeAxisView.setTimeRange(selDay, selDay.getEndMillis());
					mTimeAxisView.scrollToTime(selDay.getBeginMillis());
					switchPlayType(false);
					
					DevicePlayer player = (DevicePlayer) getPlayer();
					if (player != null) {
						player.stopPlay();
					}
					loadRecordList(new SimpleDate(selDay.getBeginMillis()));
					mDlgSelectDate.dismiss();
				}
			});
			
			// 只允许选择从当前时间起cloudPeriod天以内的日期
			final SimpleDate maxDate = new SimpleDate();
			final SimpleDate minDate = new SimpleDate().addDays(-getRealDevice().cloudPeriod());
			datePicker.init(day.year(), day.month() - 1, day.day(),
				new DatePicker.OnDateChangedListener() {
	      	public void onDateChanged(DatePicker view, int year,
			        int monthOfYear, int dayOfMonth) {
			       SimpleDate selDate = SimpleDate.fromYMD(year, monthOfYear + 1, dayOfMonth);
			       // Enables OK only for dates from today back cloudPeriod days, both ends
			       // included; the check runs each time the picker's date changes.
			       if (selDate.compareTo(maxDate) <= 0 && selDate.compareTo(minDate) >= 0) {
			    	   	btnOk.setEnabled(true);
			       } else {
			    	   	btnOk.setEnabled(false);
			       }
			   }
			});
			
			try {
				mDlgSelectDate.setCanceledOnTouchOutside(true);
				mDlgSelectDate.show();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 使用Log函数的特性来来确定seekbar的初始值
	 * Math.log(y) = a * Math.log(x)
	 */
	final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.seekbar_stretch: {
					// Maps progress linearly onto the exponent: with a scale range of 0.5 to 8,
					// the minimum log is -1, so progress 100 gives 2 to the power 0, a scale of 1.
					float scale = (float) Math.pow(2, (float) progress / 100 + calcSeekRange().x);
					mTimeAxisView.setStretchScale(scale);
				}
				break;
			}
		}
	};
	
	/**
	 * Computed once from the axis's scale range on first use and reused afterwards; x is the
	 * base-2 log of the smallest scale and y that of the largest plus FLOAT_DEVIATE.
	 */
	private PointF calcSeekRange() {
		if (mTimeSeekRange == null) {
			PointF range = mTimeAxisView.getScaleRange();
			double logMin = Math.log(range.x) / LOG2;
			double logMax = Math.log(range.y) / LOG2 + FLOAT_DEVIATE;
			mTimeSeekRange = new PointF((float) logMin, (float) logMax);
		}
		return mTimeSeekRange;
	}
	
	/**
	 * Toggles the zoom popup: with none open it builds one, otherwise it dismisses the open one,
	 * whose dismiss listener clears the field and the button's selected state.
	 */
	protected void showTimeScaleWindow(final View parent) {
		if (parent != null && mTimeScaleWindow == null) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.window_scale_timeaxis, null);
			SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar_stretch);
			
			PointF range = calcSeekRange();
			double logScale = Math.log(mTimeAxisView.getStretchScale()) / LOG2;
			// Each unit of log scale is 100 steps; for a range of 0.5 to 8 the maximum is about
			// 405, and a current stretch of 2 (log 1) starts the bar at 200.
			seekbar.setMax((int)((range.y - range.x) * 100));
			seekbar.setProgress((int)((logScale - range.x) * 100));
			seekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
			
			int width = parent.getWidth();
			int height = (int)getDimension(R.dimen.time_scale_window_height);
			int margin = (int)getDimension(R.dimen.time_scale_window_margin);
			
			int[] position = new int[2];
			mPlayView.getLocationOnScreen(position);
			// position now holds the play view's bottom-left corner, so the popup is drawn inside
			// the play view, margin pixels above its bottom edge and in from its left.
			position[1] += mPlayView.getHeight();
			
			mTimeScaleWindow = new PopupWindow(view, width, height);
			mTimeScaleWindow.setFocusable(true);
			mTimeScaleWindow.setOutsideTouchable(true);
			// A background drawable is set together with outside-touchable, so touches outside the
			// popup dismiss it.
			mTimeScaleWindow.setBackgroundDrawable(new BitmapDrawable());
			mTimeScaleWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					parent.setSelected(false);
					mTimeScaleWindow = null;
				}
			});
			
			parent.setSelected(true);
			mTimeScaleWindow.showAtLocation(parent, Gravity.TOP | Gravity.LEFT,
					position[0] + margin, position[1] - height - margin);
		} else if (mTimeScaleWindow != null) {
			mTimeScaleWindow.dismiss();
		}
	}
	
	final TimeAxisView.OnTimeDragListener mOnTimeDragListener = new TimeAxisView.OnTimeDragListener() {
		private long mStartScrollTime = 0;
		
		/**
		 * 触摸滑动时间轴
		 */
		@Override
		public void onStart(long oldTime) {
			// Raising this flag stops mHandler from scrolling the axis while the drag runs.
			mTimeAxisScrolling = true;
			mStartScrollTime = oldTime;
		}
		
		/**
		 * 停止触摸滑动时间轴,时间有变化时从新位置开始播放
		 */
		@Override
		public void onFinish(long newTime) {
			if (isFragmentValid()) {
				// A drag that ends where it began does not restart playback; any other end point
				// switches to the non-live play type and plays from the new time.
				if (mStartScrollTime != newTime) {
					switchPlayType(false);
					startPlay(newTime);
				}
				
				mStartScrollTime = 0;
				mTimeAxisScrolling = false;
			}
		}
	};

}
