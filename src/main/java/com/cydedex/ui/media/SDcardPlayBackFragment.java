/*
 * Plays back a device's stored recordings for one channel, with a day-long time axis, a date
 * picker and controls for record, snapshot, audio and pause. At start the device's status decides
 * whether the axis and calendar are live; if they are, the valid recording dates are fetched with
 * a temporary player and the picker activity is opened. A picked day goes to setSelectDay, which
 * loads that day's record slices onto the axis and starts playback at the earliest slice. Player
 * callbacks (onCmdResult, onReceiveMsg, onStateChange) go through updateState, which rebuilds the
 * buttons and overlay from the player's current states. Frame times arrive through mHandler to
 * move the axis, unless the user is dragging it.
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
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.ScrollGridView;
import com.cydedex.support.widget.YuvImgView;
import com.cydedex.support.widget.YuvPlayView;
import com.cydedex.support.widget.calendar.PlayBackDateSelecteActivity;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.io.Serializable;
import java.util.List;

/**
 * Suppresses the fragment-constructor lint check; instances are built with getInstance, which
 * passes the device through the arguments bundle.
 */
@SuppressLint("ValidFragment")
public class SDcardPlayBackFragment extends DevicePlayFragment implements View.OnClickListener {
	/** 默认记录时间回调操作时间间隔 */
	public static final int DEF_UPDATE_RECORD_INTERVAL = 1000;

	/** 日期选择对话框 */
	public static final int REQUEST_GET_DATE = 1;

	/** SD播放，单通道 */
	public static final int SINGLE_CHANNEL = 1;

	/**
	 * Codes returned by deviceStatus and switched on in initPlayDate.
	 */
	static final int DEV_STATUS_VALID = 0;
	static final int DEV_STATUS_LIMITED = 1;
	static final int DEV_STATUS_OFFLINE = 2;	// 离线
	static final int DEV_STATUS_TURNOFF = 3;	// 设备关闭

	/** 时间更新 */
	public static final int MSG_UPDATE_TIME = 1;

	/**
	 * Lower bound of the date range queried for recording dates: the same day one year earlier,
	 * fixed once when the class loads.
	 */
	private static SimpleDate START_DATE = null;
	protected YuvImgView mPlayImage = null;			// 快照显示控件

	private DeviceItem mDeviceItem = null;				// 设备对象
	private CameraBar mControlBar = null;// 控制条
	private ScrollGridView mCtrlChannel;

	/** 视频播放状态容器 */
	private View mStatusView;
	/** 加载视图 */
	private View mLoadingView;
	/** 视频播放状态-提示图片 */
	private ImageView mIvStatus;
	/** 视频播放状态-提示内容 */
	private TextView mTvStatus;
	/** 阴影图片控件 */
	private View mShadeView;
	/** 视频播放控件 */
	private YuvPlayView mPlayView;

	/**
	 * Holds the time axis and the fullscreen button; it is hidden in landscape by setScreenState.
	 */
	private View mTimeContainer;
	/** 录制时间 */
	private TextView mTvRecordTime;
	/** 时间轴 */
	private TimeAxisView mTimeAxisView;
	/** 当前播放日期 */
	private SimpleDate mCurrentDay;

	private RecordBean mRecordBean = null;			// 录像数据对象
	/**
	 * Elapsed-time counter shown while recording; it is created when the record state first
	 * reaches 3 and cleared when it leaves 3.
	 */
	private SimpleTime mRecordingTime = null;	// 正在录像的时间
	
	/**
	 * Axis time when a drag began; onFinish compares against it so that a drag that ends where it
	 * started does not restart playback.
	 */
	private long mStartScrollTime = 0L;			// 开始时间轴拖拽时间
	/**
	 * Set when a drag finishes while the video state is 4; the next play click then starts
	 * playback at the axis time instead of resuming the old position.
	 */
	private boolean mIsNeedRestart = false;	// 当前越界时客户端是否需要重新开始
	/**
	 * True during a drag, so that frame-time updates in mHandler do not pull the axis away from
	 * the user's finger.
	 */
	private boolean mTimeAxisScrolling = false;

	private Dialog mLoadingRecordListDlg = null;
	private Dialog mLoadingRecordDateDlg = null;
	/**
	 * Cached list of days that have recordings; it stays null until a date query succeeds, and
	 * while it is null each request for the picker queries again.
	 */
	private List<SimpleDate> mValidDate = null;

	/** 隐藏横屏控制栏 */
	final IntervalTimer.OnTimerListener mHideLsCtrlTimer = new IntervalTimer.OnTimerListener() {
		@Override
		public void onTimer(final int times) {
			// The timer can fire after the user has rotated back or left, so both the fragment and
			// the current orientation are checked again before the landscape bar is toggled.
			if(isFragmentValid() && getActivity().getResources().getConfiguration().orientation ==
					Configuration.ORIENTATION_LANDSCAPE) {
				mControlBar.switchLsVisibility();
			}
		}
	};

	public static SDcardPlayBackFragment getInstance(final DeviceItem deviceItem) {
		final SDcardPlayBackFragment dBPlayFrag = new SDcardPlayBackFragment();
		// Only the device goes into the bundle; no "dev_channel" is put here, so createVideoPlayer
		// falls back to channel 0.
		final Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		dBPlayFrag.setArguments(bundle);
		return dBPlayFrag;
	}

	static {
		SimpleDate today = new SimpleDate();
		// When today is month 2 day 29, the day before is used because the prior year has no 29th
		// of that month; for example, day 29 of month 2 becomes day 28 of month 2 one year back.
		if(today.month() == 2 && today.day() == 29) {
			START_DATE = SimpleDate.fromYMD(today.year() - 1, today.month(), today.day() - 1);
		} else {
			START_DATE = SimpleDate.fromYMD(today.year() - 1, today.month(), today.day());
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Must run before createVideoPlayer and initFragment, which both read mDeviceItem.
		mDeviceItem = (DeviceItem) serializeFromArguments("device_item");
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_camera_back_player, container, false);
	}

	@Override
	protected YuvPlayView onGetPlayView(View root) {
		mPlayView = (YuvPlayView) root.findViewById(R.id.yuv_play_view);
		mPlayImage = (YuvImgView) root.findViewById(R.id.yuv_play_image);
		// Taps on the video surface reach onClick, which toggles the landscape control bar.
		mPlayView.setOnClickListener(this);
		mPlayImage.setOnClickListener(this);

		return mPlayView;
	}

	@Override
	protected VideoPlayer createVideoPlayer(Bundle savedInstanceState) {
		int channel = 0;
		// A saved channel wins over the arguments, so a recreated fragment reopens the channel
		// that was last in use.
		if(savedInstanceState != null) {
			channel = savedInstanceState.getInt("dev_channel");
		} else if(getArguments() != null) {
			channel = getArguments().getInt("dev_channel", channel);
		}

		return new DevicePlayer(mDeviceItem, SINGLE_CHANNEL, channel);
	}

	@Override
	protected void initView(View parent, Bundle savedInstanceState) {
		mCtrlChannel = (ScrollGridView) parent.findViewById(R.id.control_channel);
		View ptCtrl = parent.findViewById(R.id.control_container_1);
		View player = parent.findViewById(R.id.video_player);
		View lsCtrl = player.findViewById(R.id.control_landscape);
		View lsExitFullScreen = player.findViewById(R.id.iv_landscape_exit_screen);
		mTvRecordTime = (TextView) player.findViewById(R.id.tv_record_time);
		mShadeView = player.findViewById(R.id.video_shade_layer);
		mLoadingView = mShadeView.findViewById(R.id.loading_container);
		mStatusView = mShadeView.findViewById(R.id.status_container);
		mIvStatus = (ImageView) mShadeView.findViewById(R.id.iv_dev_status);
		mTvStatus = (TextView) mShadeView.findViewById(R.id.tv_dev_status);

		mTimeContainer = parent.findViewById(R.id.time_axis_container);
		mTimeAxisView = (TimeAxisView) mTimeContainer.findViewById(R.id.time_axis_ctrl);
		View ivScale = mTimeContainer.findViewById(R.id.time_axis_scale);
		// The scale control is hidden for this playback screen.
		ivScale.setVisibility(View.GONE);
		View btnPlayBackFullscreen = mTimeContainer.findViewById(R.id.btn_play_back_fullscreen);
		btnPlayBackFullscreen.setOnClickListener(this);

		// CameraBar drives both the portrait and landscape control sets from one object; talk and
		// stream buttons are not used in playback.
		mControlBar = new CameraBar(ptCtrl, lsCtrl, lsExitFullScreen);
		mControlBar.setTalkVisibility(View.GONE);
		mControlBar.setStreamVisibility(View.GONE);
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		mControlBar.setRecordClickListener(this);
		mControlBar.setSnapClickListener(this);
		mControlBar.setPlayClickListener(this);
		mControlBar.setAudioClickListener(this);
		mControlBar.setCalendarClickListener(this);
		mControlBar.setScreenClickListener(this);
		mControlBar.setPlayVisibility(View.VISIBLE);

		// 设置通道界面
		if(isSupportChannel()) {
			mCtrlChannel.setSelIndex(getChannel());
			mCtrlChannel.setDevice(mDeviceItem);
			mCtrlChannel.setVisibility(View.VISIBLE);
			// 通道选择
			mCtrlChannel.setOnSelectListener(new OnChannelCallBack());
		} else if(mCtrlChannel != null) {
			mCtrlChannel.setVisibility(View.GONE);
		}

		ImageMgr.setDeviceImage(mPlayImage, mDeviceItem, getChannel());
		// Record, snapshot and audio stay disabled until the player reports a successful init
		// (command 1 in onCmdResult).
		setBtnEnabled(false);

		/** 初始化日期 **/
		initPlayDate();
	}

	/**
	 * 初始化日期
	 */
	protected void initPlayDate() {
		// Resets the axis to today's range and scrolls to its start before any record list is
		// known, so an old day's slices are not left in view.
		SimpleDate date = new SimpleDate();
		mTimeAxisView.setTimeRange(date, date.getEndMillis());
		mTimeAxisView.scrollToTime(date.getBeginMillis());

		// Drag and click listeners are attached only for the valid and turned-off states; the
		// limited and offline states disable dragging and the calendar and show a status panel
		// instead.
		switch(deviceStatus()) {
			case DEV_STATUS_VALID:
			case DEV_STATUS_TURNOFF:
				mTimeAxisView.setOnTimeDragListener(onTimeDragListener);
				mTimeAxisView.setOnTimeClickListener(onTimeClickListener);
				showDateDialog(date, true);
				break;
			case DEV_STATUS_LIMITED:		// 无权限时，仍然可以显示通道图片，但是日历为禁用
				mTimeAxisView.setDrapEnabled(false);
				mControlBar.setCalendarEnable(false);
				setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_limited);
				break;
			case DEV_STATUS_OFFLINE:
				mTimeAxisView.setDrapEnabled(false);
				mControlBar.setCalendarEnable(false);
				setDeviceStatus(R.drawable.play_status_offline, R.string.txt_play_status_offline);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a separate player for the current channel that is used only for the recording-date
	 * query; RecordDateCallback calls Uninit on it when the answer arrives.
	 */
	protected DevicePlayer createPlayer() {
		DevicePlayer ePlayer = new DevicePlayer(mDeviceItem, SINGLE_CHANNEL, getChannel());
		ePlayer.Init(null);

		return ePlayer;
	}

	protected void setFailedStatus(int resId) {
		setDeviceStatus(R.drawable.play_status_failed, resId);
	}

	/**
	 * 设置视频状态
	 *
	 * @param resId	图片资源id
	 * @param strId 状态id
	 */
	protected void setDeviceStatus(int resId, int strId) {
		// Status mode: the loading spinner is hidden, the icon and text are shown on an opaque
		// black shade, and play is disabled, so the user sees why nothing plays.
		mLoadingView.setVisibility(View.GONE);
		mIvStatus.setVisibility(View.VISIBLE);
		mTvStatus.setVisibility(View.VISIBLE);
		mStatusView.setVisibility(View.VISIBLE);
		mShadeView.setBackgroundColor(getResources().getColor(R.color.black));
		mShadeView.setVisibility(View.VISIBLE);

		mIvStatus.setImageResource(resId);
		mTvStatus.setText(strId);
		mControlBar.setPlayEnabled(false);
	}

	protected void setPlayStatus(boolean show) {
		// Loading mode is the reverse of setDeviceStatus: the icon and text are hidden and the
		// spinner is shown on a half-transparent shade, visible only when show is true, and play
		// is re-enabled.
		mIvStatus.setVisibility(View.GONE);
		mTvStatus.setVisibility(View.GONE);
		mStatusView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mShadeView.setBackgroundColor(getResources().getColor(R.color.alpha_50_black));
		mShadeView.setVisibility(show ? View.VISIBLE : View.GONE);
		mControlBar.setPlayEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		final int orientation = getResources().getConfiguration().orientation;
		// Applies the layout for the orientation the fragment starts in, since
		// onConfigurationChanged reports only later changes.
		setScreenState(orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	public void onStop() {
		// Loading dialogs are dismissed and their references cleared so none stays up after the
		// fragment stops; the list and date callbacks check for null before dismissing again.
		if(mLoadingRecordListDlg != null && mLoadingRecordListDlg.isShowing()) {
			mLoadingRecordListDlg.dismiss();
			mLoadingRecordListDlg = null;
		}

		if(mLoadingRecordDateDlg != null && mLoadingRecordDateDlg.isShowing()) {
			mLoadingRecordDateDlg.dismiss();
			mLoadingRecordDateDlg = null;
		}

		super.onStop();
	}

	/**
	 * 屏幕旋转处理
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		switch(newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				setScreenState(true);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				setScreenState(false);
				break;
			default:
				break;
		}
	}

	/**
	 * 设置是否全屏状态
	 *
	 * @param normal	普通屏幕状态
	 */
	protected void setScreenState(boolean normal) {
		if(isSupportChannel()) {
			mCtrlChannel.setVisibility(normal ? View.VISIBLE : View.GONE);
		}

		if(!normal) {
			// In landscape the control bar is hidden by mHideLsCtrlTimer 2500 ms after the switch.
			postTimer(mHideLsCtrlTimer, 2500L);
		}

		mTimeContainer.setVisibility(normal ? View.VISIBLE : View.GONE);

		mControlBar.setFullscreen(!normal);
		mPlayView.setFullscreen(!normal);
		mPlayImage.setFullscreen(normal ? false : true);
	}

	@Override
	public void onClick(View v) {
		// No control acts until the play engine exists.
		if(mPlayEngine == null) {
			return;
		}
		switch(v.getId()) {
			case R.id.yuv_play_view:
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
				// The picker opens on the day under the axis cursor; the valid dates are fetched
				// first if they are not cached.
				showDateDialog(new SimpleDate(mTimeAxisView.getCurrTime()), true);
				break;
			case R.id.btn_play_back_fullscreen:		// 横竖屏切换
			case R.id.iv_landscape_exit_screen:
				// The portrait fullscreen button and the landscape exit button both call the same
				// orientation switch.
				if(mOrientationControl != null) {
					mOrientationControl.onSwitchClick();
				}
				break;
			default:
				break;
		}
	}

	protected void onYuvPlayerClick() {
		final int orientation = getActivity().getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mControlBar.switchLsVisibility();
		}
	}

	protected void onRecordClick() {
		DevicePlayer ePlayer = (DevicePlayer) getPlayer();

		// Record state 0 starts a recording and state 3 stops it; any other state is ignored, so
		// clicks made while a record command is pending have no effect.
		switch(ePlayer.getRecordState()) {
			case 0:
				// Play is disabled while recording so that playback cannot be paused or moved
				// mid-file; stopping the recording enables it again.
				mControlBar.setPlayEnabled(false);
				String path = FileUtils.getRecordPathname(ePlayer.getDeviceId(), ePlayer.getChannel());
				// The record bean is built before startRecord so that command 13 can attach the
				// snapshot and command 14 can save the entry.
				mRecordBean = new RecordBean(path + ".jpg", path, mDeviceItem.device_name, mDeviceItem.physical_id, getChannel(), mDeviceItem.channelCount());
				ePlayer.startRecord(path);
				break;
			case 3:
				mControlBar.setPlayEnabled(true);
				ePlayer.stopRecord();
				break;
		}
	}

	protected void onSnapshotClick() {
		String path = FileUtils.getSnapPathname(mDeviceItem.physical_id, getChannel());
		MediaItem bean = new MediaItem(path, 0, mDeviceItem.device_name, mDeviceItem.physical_id, getChannel(), mDeviceItem.channelCount());
		saveSnapshot(bean);
	}

	protected void onPlayClick() {
		DevicePlayer ePlayer = (DevicePlayer) getPlayer();

		// Video state 0 starts playback at the axis time, 3 pauses, and 4 either resumes or, after
		// an out-of-range drag, starts again at the axis time.
		switch(ePlayer.getVideoState()) {
			case 0:
				// 开始播放
				ePlayer.startPlayback(mTimeAxisView.getCurrTime());
				mIsNeedRestart = false;
				break;
			case 3:
				pausePlay();
				break;
			case 4:
				if(mIsNeedRestart) {
					ePlayer.startPlayback(mTimeAxisView.getCurrTime());
					mIsNeedRestart = false;
				} else {
					resumePlay();
				}
				break;
		}
	}

	@Override
	public void pausePlay() {
		DevicePlayer ePlayer = (DevicePlayer) getPlayer();
		ePlayer.pausePlay();
	}

	@Override
	public void resumePlay() {
		DevicePlayer ePlayer = (DevicePlayer) getPlayer();
		ePlayer.resumePlay();
	}

	protected void onAudioClick() {
		switchAudio();
	}

	/** 播放状态 */
	public int deviceStatus() {
		// Checks run in order: permission, then online, then power. A device that is not owned and
		// lacks "pb" permission is reported as limited even when it is also offline.
		return !mDeviceItem.isOwned() && !mDeviceItem.hasPermission("pb") ? DEV_STATUS_LIMITED :
			!mDeviceItem.isOnline() ? DEV_STATUS_OFFLINE :
			!mDeviceItem.isDeviceon() ? DEV_STATUS_TURNOFF : DEV_STATUS_VALID;
	}

	/** 是否(多)通道设备 */
	public boolean isSupportChannel() {
		// Example: a channelCount of 4 gives true and a count of 1 gives false, because
		// SINGLE_CHANNEL is 1.
		return SINGLE_CHANNEL < mDeviceItem.channelCount();
	}

	/** 录制/快照/音频按钮置灰 */
	protected void setBtnEnabled(boolean enabled) {
		mControlBar.setRecordEnabled(enabled);
		mControlBar.setSnapEnabled(enabled);
		mControlBar.setAudioEnabled(enabled);
	}

	/** 更新播放状态 */
	protected void updateState(int type) {
		// type is a bit mask. 0x10 refreshes recording, 2 refreshes audio and 1 refreshes video;
		// for example, 17 refreshes recording and video, and 3 refreshes audio and video.
		DevicePlayer ePlayer = (DevicePlayer) getPlayer();
		if(ePlayer != null) {
			if((type & 0x10) != 0) {	// 录像
				int state = ePlayer.getRecordState();
				if(state == 3) {
					// An existing counter is kept, so repeated state-3 reports do not reset the
					// elapsed time.
					if(mRecordingTime == null) {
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

			if((type & 2) != 0) {	// 音频
				int state = ePlayer.getAutioState();
				if(state == 3) {
					mControlBar.setAudioSelected(true);
				} else {
					mControlBar.setAudioSelected(false);
				}
			}

			if((type & 1) != 0) {	// 视频
				int state = ePlayer.getVideoState();
				if(state == 3) {
					mControlBar.setPlayIconRes(R.drawable.play_pause);
				} else {
					mControlBar.setPlayIconRes(R.drawable.play_play);
				}
				// In video states 1 and 6 the loading shade is shown and the media buttons are
				// disabled; in any other state the shade and the placeholder device image are
				// hidden.
				if(state != 1 && state != 6) {
					setPlayStatus(false);
					mPlayImage.setVisibility(View.GONE);
				} else {
					setPlayStatus(true);
					setBtnEnabled(false);
				}
				// States 5 and 4 also disable record, snapshot and audio, while the picture stays
				// visible.
				if(state == 5 || state == 4) {
					setBtnEnabled(false);
				}
			}
		}
	}

	/** 保存录像文件 */
	private void saveRecording(boolean ok) {
		// A recording is saved only if the bean exists and a snapshot image was attached when
		// command 13 succeeded; otherwise nothing is inserted.
		if(mRecordBean != null && mRecordBean.image != null) {
			if(!ok) {
				// A failed stop sets the type to 0; the insert callback then tells video from
				// non-video entries to pick its toast.
				mRecordBean.setType(0);
			}

			MediaTable.getCurrInstance().startInsert(mRecordBean.media, mRecordBean.image, new MediaTable.OnInsertListener() {
				@Override
				public void onResult(boolean result, MediaItem media) {
					// The database callback may come after the fragment is gone, so toasts are
					// shown only while it is still valid.
					if(isFragmentValid()) {
						if(result) {
							if(media.isVideo()) {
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
		// The bean is cleared in every case, so one recording is never saved twice.
		mRecordBean = null;
	}

	@Override
	public void onVideoData(byte[] y, byte[] u, byte[] v, int frame_time) {
		super.onVideoData(y, u, v, frame_time);
		// Only a change in frame_time posts a message, so frames that share a time do not flood
		// the handler with axis moves.
		if(mLastFrameTime != frame_time) {
			Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
			msg.arg1 = frame_time;
			mLastFrameTime = frame_time;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onRgbData(int[] rgb, int frame_time) {
		super.onRgbData(rgb, frame_time);
		if(mLastFrameTime != frame_time) {
			Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
			msg.arg1 = frame_time;
			mLastFrameTime = frame_time;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onCmdResult(int cmd_id, boolean ok, String result) {
		if(isFragmentValid()) {
			switch(cmd_id) {
				case 1: // 初始化
					setBtnEnabled(ok);
					if(ok) {
						// A successful init refreshes audio and video (mask 3); a failure
						// refreshes video and maps the device's result string to a status panel,
						// using the connection-timeout text for unknown strings.
						updateState(3);
					} else {
						updateState(1);
						if(!TextUtils.isEmpty(result)) {
							if(result.equalsIgnoreCase("Device is offline")) {
								setDeviceStatus(R.drawable.play_status_offline, R.string.tip_device_offline);
							} else if(result.equalsIgnoreCase("No find record")) {
								setFailedStatus(R.string.tip_sdplay_no_record);
							} else {
								setFailedStatus(R.string.tip_play_connection_timeout);
							}
						}
					}
					break;
				case 3: // 暂停
				case 4: // 恢复
					updateState(1);
					if(!ok) {
						UIHelper.showToast(getActivity(), result);
					}
					break;
				case 6: // 声音开
				case 7: // 声音关
					if(ok) {
						updateState(2);
					} else {
						UIHelper.showToast(getActivity(), result);
					}
					break;
				case 13: // 录像开
					if(ok) {
						updateState(16);
						if(mRecordBean != null) {
							// The first frame after recording starts is kept as the recording's
							// preview image; saveRecording needs it.
							mRecordBean.image = getSnapshot(-1, -1);
						}
					} else {
						UIHelper.showToast(getActivity(), result);
					}
					break;
				case 14: // 录像关
					updateState(16);
					// updateState runs first, which stops the counter and deselects the button;
					// the entry is then saved with the command's success flag.
					saveRecording(ok);
					break;
				case 16: // 截屏
					if(!ok) {	// 保存快照失败
						// When command 16 fails, any pending recording is saved with ok set to
						// true.
						saveRecording(true);
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onReceiveMsg(int msg_id, String msg_info) {
		if(isFragmentValid()) {
			switch(msg_id) {
				case 65535:
				case 65536:
					setBtnEnabled(false);
					updateState(1);
					break;
				case 65537:
					setBtnEnabled(false);
					// Mask 17 refreshes recording and video; the recording is then saved as
					// successful.
					updateState(17);
					saveRecording(true);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onStateChange(int type, int state) {
		if(isFragmentValid()) {
			updateState(type);
		}
	}

	/**
	 * 设置当前播放日期
	 *
	 * @param date	日期
	 * @param userSet 是否用户主动设置
	 */
	protected void setSelectDay(final SimpleDate date, final boolean userSet) {
		setSelectDay(date, userSet, -1L);
	}

	/**
	 * 设置当前播放日期
	 *
	 * @param date 日期
	 * @param userSet 是否用户主动设置
	 * @param playTime 指定播放时间，小于0时从当天最早的一段录像开始播放
	 */
	protected void setSelectDay(final SimpleDate date, final boolean userSet, final long playTime) {
		// mCurrentDay is set before the request so the callback can throw away a list that belongs
		// to a day chosen earlier.
		mCurrentDay = date;
		final DevicePlayer playEngine = (DevicePlayer) getPlayer();

		// 设置日期轴起始与结束
		mTimeAxisView.setTimeRange(mCurrentDay, mCurrentDay.getEndMillis());
		mTimeAxisView.scrollToTime(mCurrentDay.getBeginMillis());
		// 显示加载对话框
		if(mLoadingRecordListDlg == null || !mLoadingRecordListDlg.isShowing()) {
			mLoadingRecordListDlg = DlgHelper.showLoadingDlg(mContext, false, R.string.txt_wait_loading);
		}

		playEngine.getRecordList(mCurrentDay, new DevicePlayer.OnRecordListListener() {
			@Override
			public void onResult(SimpleDate day, List<RecordSlice> recordList, String result) {
				if(mLoadingRecordListDlg != null && mLoadingRecordListDlg.isShowing()) {
					mLoadingRecordListDlg.dismiss();
					mLoadingRecordListDlg = null;
				}

				long firstTime = playTime;
				// A result for a different day, or a null list, is treated as failure: the
				// list-failed status is shown and the list is set to null before conversion.
				if(mCurrentDay.equals(day) && recordList != null) {
					if(!recordList.isEmpty() && firstTime < 0L) {
						for(RecordSlice record : recordList) {
							// Finds the earliest slice start, with negatives clamped to 0; for
							// example, starts of 7200000 and 3600000 leave firstTime at 3600000.
							if(firstTime < 0L || record.start < firstTime) {
								firstTime = Math.max(record.start, 0L);
							}
						}
					} else if(userSet){
						setFailedStatus(R.string.tip_sdplay_no_record);
					}
				} else {
					setFailedStatus(R.string.txt_get_record_list_failed);
					recordList = null;
				}

				List<List<TimeSliceItem>> dayItems = null;
				// Device type 7 converts slices with pivotToTime and every other type uses
				// localToTime; both use an offset of 0.
				if(mDeviceItem.type() ==7){
					dayItems = Convertor.pivotToTime(recordList, 0L);
				}else{
					dayItems = Convertor.localToTime(recordList, 0L);
				}
				
				mTimeAxisView.setSectionByOfftime(dayItems);

				// Slice starts are offsets from the axis begin, so playback starts at begin plus
				// firstTime; a negative firstTime (no slices and no given time) leaves the player
				// idle.
				if(0 <= firstTime) {
					long nStartTime = mTimeAxisView.getBeginTime() + firstTime;
					mTimeAxisView.scrollToTime(nStartTime);
					final DevicePlayer playEngine = (DevicePlayer) getPlayer();
					playEngine.startPlayback(nStartTime);
					mIsNeedRestart = false;
				}
			}
		});
	}

	private void showDateDialog(SimpleDate selectDay, boolean reGetValidDate) {
		// First phase: the dates from START_DATE to today are fetched with a throwaway player, and
		// RecordDateCallback later calls this method again with reGetValidDate false to open the
		// picker.
		if(mValidDate == null && reGetValidDate) {
			if(mLoadingRecordDateDlg == null || !mLoadingRecordDateDlg.isShowing()) {
				mLoadingRecordDateDlg = DlgHelper.showLoadingDlg(mContext, false, R.string.txt_wait_loading);
			}
			SimpleDate today = new SimpleDate();
			DevicePlayer player = createPlayer();
			player.getRecordDate(START_DATE, today, new RecordDateCallback(player));
		} else {
			Intent intent = new Intent(mContext, PlayBackDateSelecteActivity.class);
			// The cast to Serializable sends the list as is; it is null here when the date query
			// failed.
			intent.putExtra("date_list", (Serializable)mValidDate);
			intent.putExtra("select_date", new SimpleDate(selectDay));
			startActivityForResult(intent, REQUEST_GET_DATE);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if(resultCode == Activity.RESULT_OK && data != null) {
			switch(requestCode) {
				case REQUEST_GET_DATE: // 获取日期
					// The picked day is loaded with userSet true and no given time, so playback
					// starts at that day's earliest slice.
					SimpleDate selDay = (SimpleDate) data.getSerializableExtra("result");
					setSelectDay(selDay, true);
					break;
				default:
					break;
			}
		}
	}

	final class OnChannelCallBack implements ScrollGridView.OnSelectListener {

		@Override
		public void onSelected(int position, boolean isOldAct) {
			// Selecting the channel already in use does nothing; any other channel stops playback,
			// switches the channel and reloads the placeholder image and the date flow.
			if(getChannel() != position) {
				getPlayer().stopPlay();
				adjustChannel(position);
				
				final Activity activity = getActivity();
				// The host activity is told of the change only when it is a CameraPlayActivity.
				if(activity != null && activity instanceof CameraPlayActivity) {
					((CameraPlayActivity) activity).onChannelCallback(position);
				}
	
				if(mPlayView != null) {
					mPlayView.resetScale();
					mPlayImage.setImageBitmap(null);
					mPlayImage.setVisibility(View.VISIBLE);
					ImageMgr.setDeviceImage(mPlayImage, mDeviceItem, position);
				}

				// Runs the status check and date flow again for the new channel; the mValidDate
				// cache is not cleared here.
				initPlayDate();
			}
		}
	}

	/** 录制时间计时器 */
	final IntervalTimer.OnTimerListener mRecordTimer = new IntervalTimer.OnTimerListener() {
		@Override
		public void onTimer(int times) {
			if(mRecordingTime != null) {
				// Fires each DEF_UPDATE_RECORD_INTERVAL (1000 ms) and adds one second per tick, so
				// the text counts the elapsed recording time.
				mRecordingTime.addSeconds(1);
				mTvRecordTime.setText(mRecordingTime.toString());
			}
		}
	};

	/** 时间轴点击监听 */
	final TimeAxisView.OnTimeClickListener onTimeClickListener = new TimeAxisView.OnTimeClickListener() {
		@Override
		public void onTimeClick(long time) {
			SimpleDate day = new SimpleDate(time);
			showDateDialog(day, true);
		}
	};

	/** 时间轴拖拽监听 */
	final TimeAxisView.OnTimeDragListener onTimeDragListener = new TimeAxisView.OnTimeDragListener() {
		@Override
		public void onStart(long time) {
			mTimeAxisScrolling = true;
			mStartScrollTime = time;
		}

		@Override
		public void onFinish(long time) {
			if(isFragmentValid()) {
				// A drag that ends on its start time changes nothing. Video states 0, 1, 3 and 6
				// restart playback at the new time, and state 4 only sets the restart flag for the
				// next play click.
				if(mStartScrollTime != time) {
					final DevicePlayer playEngine = (DevicePlayer) getPlayer();
					switch(playEngine.getVideoState()) {
						case 0:
						case 1:
						case 3:
						case 6:
							// 开始播放
							playEngine.startPlayback(time);
							break;
						case 4:
							// 设置，当前播放越界，重新开始
							mIsNeedRestart = true;
							break;
						default:
							break;
					}
				}

				// Reset even when playback was not touched, so frame updates move the axis again
				// after any drag.
				mStartScrollTime = 0L;
				mTimeAxisScrolling = false;
			}
		}
	};


	/**
	 * Last frame time sent to mHandler; onVideoData and onRgbData compare against it to skip
	 * duplicates.
	 */
	protected int mLastFrameTime = 0;

	@SuppressLint("HandlerLeak")
	protected Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message message) {
			switch(message.what) {
				case MSG_UPDATE_TIME:
					// arg1 is multiplied by 1000 and added to the axis begin; for example, arg1
					// 3600 moves the cursor 3,600,000 past the day's start.
					if(!mTimeAxisScrolling && mTimeAxisView != null) {
						//播放时,设置时间轴的当前位置
						mTimeAxisView.scrollToTime(mTimeAxisView.getBeginTime() + message.arg1 * 1000);
					}
					break;
			}
		}
	};

	/**
	 * Holds the temporary player from createPlayer so it can be released once the date list
	 * arrives.
	 */
	class RecordDateCallback implements DevicePlayer.OnRecordDateListener {

		final DevicePlayer mPlayer;
		public RecordDateCallback(DevicePlayer player) {
			mPlayer = player;
		}

		@Override
		public void onResult(List<SimpleDate> dates, String result) {
			if(mLoadingRecordDateDlg != null && mLoadingRecordDateDlg.isShowing()) {
				mLoadingRecordDateDlg.dismiss();
				mLoadingRecordDateDlg = null;
			}
			// The player is released before the validity check, so it is freed even when the
			// fragment is gone.
			mPlayer.Uninit();
			if(isFragmentValid()) {
				// Dates are cached only when result is null; after a failure the cache stays empty
				// and the picker still opens.
				if(result == null) {
					mValidDate = dates;
				}
				// The picker opens on today, not on the day first passed to showDateDialog, and
				// reGetValidDate false stops another query.
				showDateDialog(new SimpleDate(), false);
			}
		}
	}
}
