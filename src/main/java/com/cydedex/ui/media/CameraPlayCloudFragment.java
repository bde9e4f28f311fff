/*
 * Plays back a device's cloud-stored recordings on a draggable time axis, with snapshot, local
 * recording, audio and channel controls. onCreate works out the offset from local time to the
 * device's time zone. initFragment wires the control bar and channel selector, then initPlayDate
 * decides whether cloud playback is possible and either loads a day's record list or opens the
 * date dialog. loadRecordList draws the returned slices on the axis and calls startPlay at a
 * chosen time; dragging the axis or picking a date restarts that path. Player callbacks
 * (onCmdResult, onReceiveMsg, onStateChange) go through updateState's bit flags to refresh buttons
 * and overlays, while frame callbacks post MSG_UPDATE_TIME so the axis follows playback unless
 * mTimeAxisScrolling says the user is dragging.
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

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * Every control-bar button, the play views and the time-axis buttons use this fragment as their
 * click listener, so onClick tells them apart by view id.
 */
@SuppressLint("ValidFragment")
public class CameraPlayCloudFragment extends DevicePlayFragment implements View.OnClickListener
{
	/**
	 * Milliseconds between mRecordTimer ticks; the timer adds one second per tick, so the shown
	 * recording time is only right while this stays 1000.
	 */
	public static final int DEF_UPDATE_RECORD_INTERVAL = 1000;
	protected static final int MSG_UPDATE_TIME = 1;
	/**
	 * Added to the log2 of the largest axis scale so the seek bar range reaches slightly past it,
	 * e.g. a maximum of 8 gives 3 + 0.05 = 3.05.
	 */
	protected static final float FLOAT_DEVIATE = 0.05f;
	/**
	 * Dividing a natural log by this gives a base-2 log, so seek-bar positions map to powers of
	 * two of the axis scale.
	 */
	protected static final float LOG2 = (float) Math.log(2);
	
	/**
	 * The channel selector is shown only when the device has more channels than this.
	 */
	public static final int SINGLE_CHANNEL = 1;
	/**
	 * Results of deviceStatus; DEV_STATUS_LIMITED is the value that blocks playback in startPlay
	 * and initPlayDate.
	 */
	static final int DEV_STATUS_VALID = 0;
	static final int DEV_STATUS_LIMITED = 1;
	static final int DEV_STATUS_OFFLINE = 2;
	static final int DEV_STATUS_TURNOFF = 3;
	
	protected CameraBar mControlBar;
	
	protected ScrollGridView mCtrlChannel;
	protected View mLoadingView;
	protected TextView mTvRecordTime;
	protected ImageView mIvStatus;
	protected TextView mTvStatus;
	protected LoadingSwitch mStatusSwitch;
	protected View mStatusView;
	protected View mShadeView;
	protected TimeAxisView mTimeAxisView;
	protected View mTimeContainer;
	protected View mBtnTimeScale;
	
	protected DeviceItem mDeviceItem = null;
	protected YuvImgView mPlayImage = null;
	protected RecordBean mRecordBean = null;

	/**
	 * Null while not recording; created when the record state becomes 3 and cleared when it leaves
	 * it.
	 */
	protected SimpleTime mRecordingTime = null;
	protected int mMediaType = -1;
	/**
	 * Milliseconds added to System.currentTimeMillis() to get the device's wall-clock time; built
	 * from the negated local raw offset plus the device zone offset once that is fetched.
	 */
	protected long mTimeOffset = 0;
	/**
	 * True while the user drags the time axis; mHandler then stops scrolling the axis to the
	 * playing frame.
	 */
	protected boolean mTimeAxisScrolling = false;

	/**
	 * Optional jump target from the "start_time" argument, shifted by the device offset; nonzero
	 * changes calcDeviceTime and the record-list handling, and is reset to 0 once that jump has
	 * been played.
	 */
	protected long mStartTime = 0;
	/**
	 * Last frame offset forwarded to mHandler, so frames sharing one offset post only one update.
	 */
	protected int mLastFrameTime = 0;
	
	private long mStartPlayTime = -1;

	/**
	 * Non-null while the date dialog exists; showDateDialog does nothing while it is set, and the
	 * dismiss listener clears it.
	 */
	protected Dialog mDlgSelectDate = null;
	
	/**
	 * Base-2 log range of the axis scale, computed once by calcSeekRange.
	 */
	private PointF mTimeSeekRange = null;
	/**
	 * Non-null only while the scale popup is showing; its dismiss listener resets it.
	 */
	private PopupWindow mTimeScaleWindow = null;
	
	/**
	 * Stores the device under "device_item", the key onCreate reads; no "play_type" or
	 * "dev_channel" is set, so createVideoPlayer falls back to 0 for both.
	 */
	public static CameraPlayCloudFragment getInstance(DeviceItem item)
	{
		CameraPlayCloudFragment fragment = new CameraPlayCloudFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", item);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	public CameraPlayCloudFragment()
	{
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Later code uses mDeviceItem without null checks, so the fragment must be created with a
		// "device_item" argument.
		mDeviceItem = (DeviceItem)serializeFromArguments("device_item");
		// Starts as the negated local raw offset (no daylight saving), e.g. UTC+8 gives
		// -28,800,000 ms; the device zone offset is added when the lookup below succeeds.
		mTimeOffset = 0 - Calendar.getInstance().getTimeZone().getRawOffset();
		// Computed before the asynchronous offset arrives, so at this point it only removes the
		// local offset.
		mStartPlayTime = calcDeviceTime();
		
		TimeZoneMgr.getTimeOffset(mDeviceItem.time_zone, new TimeZoneMgr.OnGetOffsetListener()
		{
			@Override
			public void onResult(int result, long offset)
			{
				if(NetUtil.IsSuccess(result))
				{
					// The device offset is added on top of the local part rather than assigned, so
					// each successful result shifts mTimeOffset again.
					mTimeOffset += offset;
					// The view may not exist yet or the fragment may be gone; then only the offset
					// is kept and initPlayDate recomputes the play time later.
					if(mTimeAxisView != null && isFragmentValid())
					{
						mStartPlayTime = calcDeviceTime();
						mTimeAxisView.setEndTime(mStartPlayTime);
					}
				}
			}
		});
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		View layout = inflater.inflate(R.layout.fragment_camera_back_player, container, false);
		return layout;
	}
	
	@Override
	protected YuvPlayView onGetPlayView(View container)
	{
		final YuvPlayView playView = (YuvPlayView) container.findViewById(R.id.yuv_play_view);
		mPlayImage = (YuvImgView) container.findViewById(R.id.yuv_play_image);
		
		playView.setOnClickListener(this);
		mPlayImage.setOnClickListener(this);
		
		return playView;
	}
	
	@Override
	protected VideoPlayer createVideoPlayer(Bundle savedState)
	{
		// Defaults of 0; switchPlayType passes 0 to adjustPlayType for live play and 2 otherwise.
		int playType = 0;
		int channel = 0;
		
		// A saved instance state takes priority over the creation arguments for both play type and
		// channel.
		if(savedState != null)
		{
			playType = savedState.getInt("play_type");
			channel = savedState.getInt("dev_channel");
		}
		else if(getArguments() != null)
		{
			playType = getArguments().getInt("play_type", playType);
			channel = getArguments().getInt("dev_channel", channel);
		}
		
		DevicePlayer player = new DevicePlayer(mDeviceItem, playType, channel);
		return player;
	}
	
	@Override
	protected void initView(final View root, Bundle savedInstanceState)
	{
		mCtrlChannel = (ScrollGridView)root.findViewById(R.id.control_channel);
		
		View ptCtrl = root.findViewById(R.id.control_container_1);
		View player = root.findViewById(R.id.video_player);
		View lsCtrl = player.findViewById(R.id.control_landscape);
		View lsExitFullScreen = player.findViewById(R.id.iv_landscape_exit_screen);
		mTvRecordTime = (TextView)player.findViewById(R.id.tv_record_time);
		mShadeView = player.findViewById(R.id.video_shade_layer);
		mLoadingView = mShadeView.findViewById(R.id.loading_container);
		mStatusView = mShadeView.findViewById(R.id.status_container);
		mIvStatus = (ImageView)mShadeView.findViewById(R.id.iv_dev_status);
		mTvStatus = (TextView)mShadeView.findViewById(R.id.tv_dev_status);
		
		mStatusSwitch = (LoadingSwitch)mShadeView.findViewById(R.id.status_switch);
		
		mTimeContainer = root.findViewById(R.id.time_axis_container);
		mTimeAxisView = (TimeAxisView)mTimeContainer.findViewById(R.id.time_axis_ctrl);
		mBtnTimeScale = mTimeContainer.findViewById(R.id.time_axis_scale);
		
		View btnPlayBackFullscreen = mTimeContainer.findViewById(R.id.btn_play_back_fullscreen);
		btnPlayBackFullscreen.setOnClickListener(this);
		
		// The bar wraps both the portrait and landscape control containers and switches between
		// them in setFullscreen.
		mControlBar = new CameraBar(ptCtrl, lsCtrl, lsExitFullScreen);
	}
	
	@Override
	protected void initFragment(Bundle savedInstanceState)
	{
		Bundle bundle = getArguments();
		// The passed start time is shifted back by the device's offset_seconds, e.g. 1,000,000,000
		// with an offset of 3600 s becomes 996,400,000; calcDeviceTime adds the offset again.
		if(bundle.containsKey("start_time"))
		{
			mStartTime = bundle.getLong("start_time", 0);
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
		
		// Multi-channel devices get the selector preselected to the current channel; for the rest
		// it is hidden if the layout has one.
		if(isSupportChannel())
		{
			mCtrlChannel.setSelIndex(getChannel());
			mCtrlChannel.setDevice(mDeviceItem);
			mCtrlChannel.setVisibility(View.VISIBLE);
			mCtrlChannel.setOnSelectListener(new OnChannelCallBack());
		}
		else if(mCtrlChannel != null)
		{
			mCtrlChannel.setVisibility(View.GONE);
		}
		
		// initPlayDate may start a record-list load or open the date dialog; setPlayUI then
		// disables the buttons until a start result (onCmdResult code 1) enables them.
		initPlayDate();
		ImageMgr.setDeviceImage(mPlayImage, mDeviceItem, getChannel());
		setPlayUI();
	}
	
	/**
	 * Chooses one of three cases: a passed start time loads that day's records directly, cloud
	 * support opens the date dialog, and anything else shows a status message and hides the time
	 * axis.
	 */
	protected void initPlayDate()
	{
		mStartPlayTime = calcDeviceTime();
		SimpleDate currDate = new SimpleDate(mStartPlayTime);
		
		boolean isCanPlayCloud = false;
		if(mStartTime != 0L)
		{
			isCanPlayCloud = true;
			loadRecordList(new SimpleDate(mStartTime, new SimpleTimeZone(0, "GMT")));
			mTimeAxisView.setTimeRange(currDate, currDate.getEndMillis());
			mTimeAxisView.scrollToTime(mStartPlayTime);
		}
		else if(isSupportCloud())
		{
			isCanPlayCloud = true;
			SimpleDate date = new SimpleDate();
			mTimeAxisView.setTimeRange(date, mStartPlayTime);
			mTimeAxisView.scrollToTime(date.getBeginMillis());
			
			showDateDialog(date);
		}
		else
		{
			// Only a limited device is handled in the switch; the subscription checks below run
			// afterwards and, when they match, their message replaces the limited one because each
			// setDeviceStatus call overwrites the text.
			switch (deviceStatus())
			{
			case DEV_STATUS_LIMITED:
				setBtnEnabled(false);
				setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_limited, false);
				break;
			}
			
			if(mDeviceItem.support_cvr == 0)
			{
				setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_not_subscribe_cloud_service, false);
			}
			else if(mDeviceItem.if_cvr == 0)
			{
				setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_not_subscribe_cloud_service, false);
			}
		}
		
		// Dragging, axis taps, the scale button, play and calendar are enabled only when one of
		// the cloud cases above applied.
		if(isCanPlayCloud)
		{
			mTimeAxisView.setDrapEnabled(true);
			mBtnTimeScale.setOnClickListener(this);
			mTimeAxisView.setOnTimeDragListener(mOnTimeDragListener);
			mTimeAxisView.setOnTimeClickListener(new TimeAxisView.OnTimeClickListener()
			{
				@Override
				public void onTimeClick(long curTime)
				{
					// Tapping the axis opens the date dialog on the tapped day.
					showDateDialog(new SimpleDate(curTime));
				}
			});
			
			mTimeContainer.setVisibility(View.VISIBLE);
			
			mControlBar.setPlayEnabled(true);
			mControlBar.setCalendarEnable(true);
		}
		else
		{
			mTimeAxisView.setDrapEnabled(false);
			mTimeContainer.setVisibility(View.GONE);
			
			mControlBar.setPlayEnabled(false);
			mControlBar.setCalendarEnable(false);
		}
	}
	
	protected void setFailedStatus(int strId)
	{
		setDeviceStatus(R.drawable.play_status_failed, strId, false);
	}
	
	/**
	 * Shows an opaque black cover with a status icon and text in place of the loading spinner; the
	 * switch only appears when requested and the device is owned.
	 */
	protected void setDeviceStatus(int imgId, int strId, boolean showSwitch)
	{
		mLoadingView.setVisibility(View.GONE);
		if(showSwitch && mDeviceItem.isOwned())
		{
			mStatusSwitch.setOnClickListener(this);
			mStatusSwitch.setVisibility(View.VISIBLE);
		}
		else
		{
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
	 * Shows the half-transparent cover with only the loading spinner, or hides the whole cover
	 * when loading is false.
	 */
	protected void setPlayStatus(boolean loading)
	{
		mStatusSwitch.setVisibility(View.GONE);
		mIvStatus.setVisibility(View.GONE);
		mTvStatus.setVisibility(View.GONE);
		mStatusView.setVisibility(View.GONE);
		
		mLoadingView.setVisibility(View.VISIBLE);
		
		mShadeView.setBackgroundColor(getResources().getColor(R.color.alpha_50_black));
		mShadeView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Hides the scale popup, then starts playback only for a non-limited device whose player
	 * reports a recording at newTime; otherwise playback is stopped and the not-exist status
	 * replaces the loading cover. Nothing happens when there is no player.
	 */
	protected void startPlay(long newTime)
	{
		hideFloatWindow();
		switch(deviceStatus())
		{
		case DEV_STATUS_LIMITED:
			setBtnEnabled(false);
			setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_limited, false);
			break;
		default:
			
			DevicePlayer player = (DevicePlayer) getPlayer();
			if(player != null)
			{
				setPlayStatus(true);
				if(player.isRecordExist(newTime))
				{
					player.startPlayback(newTime);
				}
				else
				{
					player.stopPlay();
					setFailedStatus(R.string.cloud_record_not_exist);
				}
			}
			break;
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// onConfigurationChanged only reacts to later rotations, so the current orientation is
		// applied here once.
		int orientation = getResources().getConfiguration().orientation;
		setScreenState(orientation == Configuration.ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The cover is hidden before playback stops, so the view does not stay in the loading
		// state while paused.
		DevicePlayer player = (DevicePlayer) getPlayer();
		if(player != null)
		{
			setPlayStatus(false);
			player.stopPlay();
		}
	}
	
	@Override
	public void onStop()
	{
		// Dismisses the scale popup so it does not stay up after the fragment stops.
		hideFloatWindow();
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		switch (newConfig.orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			
			setScreenState(true);
			break;
			
		case Configuration.ORIENTATION_LANDSCAPE:
			
			setScreenState(false);
			break;
		}
	}
	
	/**
	 * normal means portrait; landscape hides the channel selector, makes the bar and both play
	 * views fullscreen and, after 2500 ms, has mHideLsCtrlTimer toggle the landscape controls.
	 */
	protected void setScreenState(boolean normal)
	{
		hideFloatWindow();
		if(isSupportChannel())
		{
			mCtrlChannel.setVisibility(normal ? View.VISIBLE : View.GONE);
		}
		
		mControlBar.setFullscreen(!normal);
		mPlayView.setFullscreen(!normal);
		mPlayImage.setFullscreen(!normal);
		
		if(!normal)
		{
			postTimer(mHideLsCtrlTimer, 2500L);
		}
	}
	
	protected void hideFloatWindow()
	{
		if(mTimeScaleWindow != null && mTimeScaleWindow.isShowing())
		{
			mTimeScaleWindow.dismiss();
		}
	}
	
	@Override
	public void onClick(View v)
    {
		// Every click is ignored until the player engine exists.
		if(mPlayEngine != null)
		{
			switch (v.getId())
			{
	        case R.id.time_axis_scale:
	        	showTimeScaleWindow(v);
	        	break;
	        	
	        case R.id.btn_play_back_fullscreen:
            case R.id.iv_landscape_exit_screen:
            	if(mOrientationControl != null)
            	{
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
	        	// Opens the dialog on the day currently under the axis cursor.
	        	showDateDialog(new SimpleDate(mTimeAxisView.getCurrTime()));
	            break;
			}
		}
    }
	
	@Override
	public void unInitialize()
	{
		super.unInitialize();
	}
	
	/**
	 * Live maps to play type 0 and cloud playback to 2; the UI is reset only when adjustPlayType
	 * reports a change.
	 */
	public void switchPlayType(boolean isLive)
	{
		if(adjustPlayType(isLive ? 0 : 2))
		{
			setPlayUI();
		}
	}
	
	/**
	 * Puts the screen into the waiting-to-play state: buttons off, stream button hidden, axis
	 * labels use the cloud prefix, the play view background cleared and the cover hidden.
	 */
	protected void setPlayUI()
	{
		setBtnEnabled(false);
		mControlBar.setStreamVisibility(View.GONE);
		mTimeAxisView.setTextPrefix(R.string.txt_play_type_cvr);
		mPlayView.setBackgroundDrawable(null);
		setPlayStatus(false);
	}
	
	protected void onYuvPlayerClick()
	{
		// Tapping the video only toggles the controls in landscape; portrait taps do nothing.
		if(Configuration.ORIENTATION_LANDSCAPE == getActivity().getResources().getConfiguration().orientation)
		{
			mControlBar.switchLsVisibility();
		}
	}
	
	/**
	 * Record state 0 starts a recording and 3 stops it; any other state is ignored. The play
	 * button stays disabled from start until stop.
	 */
	protected void onRecordClick()
	{
		DevicePlayer player = (DevicePlayer) getPlayer();
		int recordState = player.getRecordState();
		switch(recordState)
		{
		case 0:
			mControlBar.setPlayEnabled(false);
			String path = FileUtils.getRecordPathname(player.getDeviceId(), player.getChannel());
			// The bean keeps the thumbnail path (the record path plus ".jpg") and the video path
			// until saveRecording stores or drops it.
			mRecordBean = new RecordBean(path + ".jpg", path, mDeviceItem.device_name, mDeviceItem.physical_id, getChannel(), mDeviceItem.channelCount());
			player.startRecord(path);
			break;
			
		case 3:
			mControlBar.setPlayEnabled(true);
			player.stopRecord();
			break;
		}
	}
	
	protected void onSnapshotClick()
	{
		String path = FileUtils.getSnapPathname(mDeviceItem.physical_id, getChannel());
		// The snapshot is described as a media item of type 0 and handed to saveSnapshot.
		MediaItem bean = new MediaItem(path, 0, mDeviceItem.device_name, mDeviceItem.physical_id, getChannel(), mDeviceItem.channelCount());
		saveSnapshot(bean);
	}
	
	/**
	 * Video state 0 starts playback at the axis cursor without the isRecordExist check that
	 * startPlay does; 3 pauses, 4 resumes, and other states are ignored.
	 */
	protected void onPlayClick()
	{
		DevicePlayer player = (DevicePlayer) getPlayer();
		switch(player.getVideoState())
		{
		case 0:
			player.startPlayback(mTimeAxisView.getCurrTime());
			break;
			
		case 3:
			pausePlay();
			break;
			
		case 4:
			resumePlay();
			break;
		}
	}
	
	protected void onAudioClick()
	{
		switchAudio();
	}
	
	/**
	 * Permission is checked first, then online, then power. For example, an owned device that is
	 * online but switched off gives DEV_STATUS_TURNOFF, and a device neither owned nor granted
	 * "pb" is limited whether online or not.
	 */
	public int deviceStatus()
	{
		return (mDeviceItem.isOwned() || mDeviceItem.hasPermission("pb")) ?
				(mDeviceItem.isOnline() ? (mDeviceItem.isDeviceon() ? DEV_STATUS_VALID : DEV_STATUS_TURNOFF) : DEV_STATUS_OFFLINE) : DEV_STATUS_LIMITED;
	}
	
	public boolean isSupportChannel()
	{
		return SINGLE_CHANNEL < mDeviceItem.channelCount();
	}
	
	/**
	 * Needs a positive cloud period plus ownership or the "pb" permission.
	 */
	private boolean isSupportCloud()
	{
		return mDeviceItem.cloudPeriod() > 0 ? (mDeviceItem.isOwned() ? true : mDeviceItem.hasPermission("pb")) : false;
	}
	
	protected void setBtnEnabled(boolean value)
	{
		mControlBar.setRecordEnabled(value);
		mControlBar.setSnapEnabled(value);
		mControlBar.setTalkEnabled(value);
		mControlBar.setAudioEnabled(value);
		mControlBar.setStreamEnabled(value);
	}
	
	/**
	 * flag is a bit set: 0x10 refreshes recording, 2 audio and 1 video. For example, 31 (0b11111)
	 * runs all three branches and 16 only the recording branch.
	 */
	protected void updateState(int flag)
	{
		DevicePlayer player = (DevicePlayer) getPlayer();
		if(player == null)
		{
			return;
		}
		
		// record state
		if((flag & 0x10) != 0)
		{
			int state = player.getRecordState();
			if(state == 3)
			{
				// The counter is created only once, so repeated state-3 updates do not reset the
				// shown recording time.
				if(mRecordingTime == null)
				{
					mRecordingTime = new SimpleTime();
				}
				
				mControlBar.setRecordSelected(true);
				mTvRecordTime.setVisibility(View.VISIBLE);
				addTimer(mRecordTimer, DEF_UPDATE_RECORD_INTERVAL);
			}
			else
			{
				removeTimer(mRecordTimer);
				mTvRecordTime.setText(R.string.txt_player_init_recording_time);
				mTvRecordTime.setVisibility(View.INVISIBLE);
				mControlBar.setRecordSelected(false);
				mRecordingTime = null;
			}
		}
		
		// audio state
		if((flag & 2) != 0)
		{
			int state = player.getAutioState();
			if(state == 3)
			{
				mControlBar.setAudioSelected(true);
			}
			else
			{
				mControlBar.setAudioSelected(false);
			}
		}
		
		// video state
		if((flag & 1) != 0)
		{
			int state = player.getVideoState();
			if(state == 3)
			{
				mControlBar.setPlayIconRes(R.drawable.play_pause);
			}
			else
			{
				mControlBar.setPlayIconRes(R.drawable.play_play);
			}
			
			// States 1 and 6 show the loading cover with buttons disabled; any other state removes
			// the cover and the placeholder device image.
			if(state == 1 || state == 6)
			{
				setPlayStatus(true);
				setBtnEnabled(false);
			}
			else
			{
				setPlayStatus(false);
				mPlayImage.setVisibility(View.GONE);
			}
			
			// States 4 and 5 also disable the buttons, after the cover has been cleared above.
			if(state == 5 || state == 4)
			{
				setBtnEnabled(false);
			}
		}
	}
	
	/**
	 * Stores the recording only when a thumbnail was captured; a failed recording is downgraded to
	 * type 0 first, which the insert result reports as saved as an image. The bean is cleared in
	 * every case, and the insert result is shown only while the fragment is still valid.
	 */
	private void saveRecording(boolean isOk)
	{
		if(mRecordBean != null && mRecordBean.image != null)
		{
			if(!isOk)
			{
				mRecordBean.setType(0);
			}
			MediaTable.getCurrInstance().startInsert(mRecordBean.media, mRecordBean.image, new MediaTable.OnInsertListener()
			{
				@Override
				public void onResult(boolean ok, MediaItem bean)
				{
					if(isFragmentValid())
					{
						if(ok)
						{
							if(bean.isVideo())
							{
								UIHelper.showToast(mContext, R.string.tip_record_save_success);
							}
							else
							{
								UIHelper.showToast(mContext, R.string.tip_record_saved_as_image);
							}
						}
						else
						{
							UIHelper.showToast(mContext, R.string.tip_record_save_failed);
						}
					}
				}
			});
		}
		
		mRecordBean = null;
	}
	
	@Override
	public void onVideoData(final byte[] y, final byte[] u, final byte[] v, int offset_time)
	{
		super.onVideoData(y, u, v, offset_time);
		
		// offset_time is taken as seconds (mHandler multiplies it by 1000), so one message is
		// posted per change of offset, handing axis scrolling to mHandler instead of touching the
		// view from this callback.
		if(mLastFrameTime != offset_time)
		{
			Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
			msg.arg1 = offset_time;
			mLastFrameTime = offset_time;
			mHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void onRgbData(int[] rgb, int offset_time)
	{
		super.onRgbData(rgb, offset_time);
		
		if(mLastFrameTime != offset_time)
		{
			Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
			msg.arg1 = offset_time;
			mLastFrameTime = offset_time;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Player command results change the UI by code: 1 is the start result, 13 and 14 begin and end
	 * a recording, 6 and 7 are audio results, and 16 only saves a recording.
	 */
	@Override
	public void onCmdResult(int code, boolean ok, String content)
	{
		if(!isFragmentValid())
		{
			return;
		}
		
		 switch(code)
		 {
		 case 1:
			 
			 setBtnEnabled(ok);
			 if(ok)
			 {
				 updateState(31);
			 }
			 else
			 {
				 updateState(1);
				 // The offline message is chosen by matching the reply text case-insensitively;
				 // any other failure shows the timeout message.
				 if(!TextUtils.isEmpty(content) && content.equalsIgnoreCase("Device is offline"))
				 {
					 setFailedStatus(R.string.tip_device_offline);
				 }
				 else
				 {
					 setFailedStatus(R.string.tip_play_connection_timeout);
				 }
			 }
			 break;
			 
		 case 2:
			 
			 if(ok)
			 {
				 setBtnEnabled(false);
				 updateState(31);
			 }
			 break;
			 
		 case 3:
		 case 4:
			 
			 updateState(1);
			 if(!ok)
			 {
				 UIHelper.showToast(getActivity(), content);
			 }
			 break;
			 
		 case 6:
		 case 7:
			 if(ok)
			 {
				 updateState(2);
			 }
			 else
			 {
				 UIHelper.showToast(mContext, content);
			 }
			 break;
			 
		 case 13:
			 
			 if(ok)
			 {
				 mControlBar.setStreamEnabled(false);
				 
				 updateState(16);
				 
				 if(mRecordBean != null)
				 {
					 // The thumbnail is grabbed when recording starts; without it saveRecording
					 // stores nothing.
					 mRecordBean.image = getSnapshot(-1, -1);
				 }
			 }
			 else
			 {
				 UIHelper.showToast(mContext, content);
			 }
			 break;
			 
		 case 14:
			 
			 // The stream button comes back only if playback is still running after the recording
			 // stops.
			 if(IsPlaying())
			 {
				 mControlBar.setStreamEnabled(true);
			 }
			 updateState(16);
			 saveRecording(ok);
			 break;
			
		case 16:
			
			saveRecording(ok);
			break;
		 }
	}
	
	@Override
	public void onReceiveMsg(int code, String content)
	{
		if(!isFragmentValid())
		{
			return;
		}
		 
		switch(code)
		{
		// Code 65535 disables the buttons; 65537 ends a recording and stores it as successful.
		case 65535:
			
			setBtnEnabled(false);
			break;
			
		case 65537:
			
			updateState(16);
			saveRecording(true);
			break;
		}
	}
	
	@Override
	public void onStateChange(int flag, int state)
	{
		if(!isFragmentValid())
		{
			return;
		}
		
		updateState(flag);
	}
	
	/**
	 * Shows a loading dialog while the day's records load. Slices are drawn relative to the axis
	 * begin; then playback either jumps to the passed start time or to the first slice that falls
	 * on the device's current day of month. Errors are shown as a toast.
	 */
	protected void loadRecordList(SimpleDate startTime)
	{
		DevicePlayer player = (DevicePlayer) getPlayer();
		if(player != null)
		{
			final Dialog dialog = DlgHelper.showLoadingDlg(mContext);
			player.getRecordList(startTime, new DevicePlayer.OnRecordListListener()
			{
				@Override
				public void onResult(SimpleDate time, List<RecordSlice> arr, String error)
				{
					if(dialog != null && dialog.isShowing())
					{
						dialog.dismiss();
					}
					
					if(error == null)
					{
						// If the view or fragment is gone, the result is dropped after the dialog
						// has been closed.
						if (mTimeAxisView == null || !isFragmentValid()) {
							return;
						}
						
						List<List<TimeSliceItem>> result = Convertor.cloudToTime(arr, mTimeAxisView.getBeginTime());
						mTimeAxisView.setSectionByOfftime(result);
						
						if (Utils.isEmpty(arr)) {
							setFailedStatus(R.string.cloud_record_not_exist_in_the_day);
						} else {
							if (mStartTime != 0) {
								
								// A start time was passed in: jump to it in device time and play from there
								mTimeAxisView.scrollToTime(calcDeviceTime());
								startPlay(calcDeviceTime());
								// Cleared only after both calcDeviceTime calls, since
								// calcDeviceTime reads it; later loads then use the day-matching
								// logic below.
								mStartTime = 0;
								return;
							}
							
							// selTime is the time since local midnight, e.g. 14:30 gives
							// 52,200,000 ms; it is added to the loaded day's begin plus the device
							// offset to get the device's time on that day.
							long currTimeLong = System.currentTimeMillis();
							
							String strCurrDate = TimeUtils.formatDate(currTimeLong);
							Date currDate = TimeUtils.parseDate(strCurrDate);
							
							currDate.setHours(0);
							currDate.setMinutes(0);
							currDate.setSeconds(0);
							
							long currTimeLong2 = currDate.getTime();
							long selTime = currTimeLong - currTimeLong2;
							
							long currDeviceTimeInMills = startTime.getBeginMillis() + selTime + (mDeviceItem.offset_seconds * 1000L);
							
							
							String strCurrDeviceDate = TimeUtils.formatDate(currDeviceTimeInMills);
							Date currDeviceDate = TimeUtils.parseDate(strCurrDeviceDate);
							
							int currMonthDay = currDeviceDate.getDate();
							
							int dayMonthRecordStart = 0;
							int dayMonthRecordEnd = 0;
							
							// Only day-of-month numbers are compared, not months. The first slice
							// starting on or after the current day is played from its start; a
							// slice that starts earlier but ends on or after that day is played
							// from the device day's midnight, e.g. a slice from the 14th into the
							// 15th with current day 15. If no slice matches, nothing starts.
							for (int i=0; i < arr.size();i++) {
								String strDateRecordStart = TimeUtils.formatDate(arr.get(i).start);
								Date dateRecordStart = TimeUtils.parseDate(strDateRecordStart);
								
								dayMonthRecordStart = dateRecordStart.getDate();
								
								String strDateRecordEnd = TimeUtils.formatDate(arr.get(i).end);
								Date dateRecordEnd = TimeUtils.parseDate(strDateRecordEnd);
								
								dayMonthRecordEnd = dateRecordEnd.getDate();
								
								if (dayMonthRecordStart >= currMonthDay) {
									
									mTimeAxisView.scrollToTime(arr.get(i).start);
									startPlay(arr.get(i).start);
									break;
								} else if (dayMonthRecordEnd >= currMonthDay) {
									
									currDeviceDate.setHours(0);
									currDeviceDate.setMinutes(0);
									currDeviceDate.setSeconds(0);
									
									mTimeAxisView.scrollToTime(currDeviceDate.getTime());
									startPlay(currDeviceDate.getTime());
									break;
								}
							}
						}
					}
					else if(isFragmentValid())
					{
						UIHelper.showToast(mContext, error);
					}
				}
			});
		}
	}
	
	/**
	 * Example with a start time: 996,400,000 + 3600 s × 1000 − 28,800,000 (UTC+8) = 971,200,000
	 * ms.
	 */
	private long calcDeviceTime()
	{
		if(mStartTime != 0)
		{
			// mStartTime + DeviceOffset - currLocalTimeZone
			return mStartTime + (mDeviceItem.offset_seconds * 1000L) - Calendar.getInstance().getTimeZone().getRawOffset();
		}
		else
		{
			// current time shifted from the local time zone to the device's
			return System.currentTimeMillis() + mTimeOffset;
		}
	}
	
	/**
	 * Builds and shows the date dialog unless one is already up, in which case the requested day
	 * is ignored. Dates from today back cloudPeriod days are accepted.
	 */
	private void showDateDialog(SimpleDate day)
	{
		if(mDlgSelectDate == null)
		{
			mDlgSelectDate = new Dialog(mContext, R.style.CustomTheme);
			View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_select_date, null);
			mDlgSelectDate.setContentView(view);
			
			final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_selector);
			mDlgSelectDate.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					mDlgSelectDate = null;
				}
			});
			
			View btnCancel = view.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mDlgSelectDate.dismiss();
				}
			});
			
			final View btnOk = view.findViewById(R.id.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// DatePicker months count from 0 and SimpleDate months from 1, hence the +1
					// here and the −1 in init below.
					SimpleDate selDay = SimpleDate.fromYMD(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
					mTimeAxisView.setTimeRange(selDay, selDay.getEndMillis());
					mTimeAxisView.scrollToTime(selDay.getBeginMillis());
					
					// Switches to cloud play type and stops the current stream before the new
					// day's list loads; this load uses a default-zone SimpleDate, unlike the GMT
					// one in initPlayDate.
					switchPlayType(false);
					DevicePlayer player = (DevicePlayer) getPlayer();
					if(player != null )
					{
						player.stopPlay();
					}
					loadRecordList(new SimpleDate(selDay.getBeginMillis()));
					
					mDlgSelectDate.dismiss();
				}
			});
			
			final SimpleDate maxDate = new SimpleDate();
			final SimpleDate minDate = new SimpleDate().addDays(-mDeviceItem.cloudPeriod());
			
			datePicker.init(day.year(), day.month() - 1, day.day(), new DatePicker.OnDateChangedListener()
			{
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
				{
					SimpleDate selDate = SimpleDate.fromYMD(year, monthOfYear + 1, dayOfMonth);
					// The OK button's enabled state is updated only when the date changes, so the
					// initially shown day is not checked.
					if(selDate.compareTo(maxDate) <= 0 && selDate.compareTo(minDate) >= 0)
					{
						btnOk.setEnabled(true);
					}
					else
					{
						btnOk.setEnabled(false);
					}
				}
			});
			
			try
			{   
				mDlgSelectDate.setCanceledOnTouchOutside(true);
				mDlgSelectDate.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Converts the axis scale range to base-2 logs once and caches it, e.g. a range of (1, 16)
	 * gives (0, 4.05).
	 */
	private PointF calcSeekRange()
	{
		if(mTimeSeekRange == null)
		{
			PointF range = mTimeAxisView.getScaleRange();
			double logMin = (Math.log(range.x) / LOG2);
			double logMax = (Math.log(range.y) / LOG2) + FLOAT_DEVIATE;
			mTimeSeekRange = new PointF((float)logMin, (float)logMax);
		}
		return mTimeSeekRange;
	}
	
	/**
	 * Toggles the scale popup. The seek bar works in hundredths of a base-2 log step: with range
	 * (0, 4.05) the maximum is 405, and a current scale of 4 gives progress 200.
	 */
	protected void showTimeScaleWindow(final View parent)
	{
		if(parent != null && mTimeScaleWindow == null)
		{
	        View view = LayoutInflater.from(getActivity()).inflate(R.layout.window_scale_timeaxis, null);
	        SeekBar seekbar = (SeekBar)view.findViewById(R.id.seekbar_stretch);
	        
	        PointF range = calcSeekRange();
	        double logScale = Math.log(mTimeAxisView.getStretchScale()) / LOG2;
	        
	        seekbar.setMax((int)((range.y - range.x) * 100));
	        seekbar.setProgress((int) ((logScale - range.x) * 100));
	        seekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
	        
	        int width = parent.getWidth();
	        int height = (int)getDimension(R.dimen.time_scale_window_height);
	        int margin = (int)getDimension(R.dimen.time_scale_window_margin);
	        
	        int[] position = new int[2];
	        mPlayView.getLocationOnScreen(position);
	        
	        // position now holds the bottom edge of the play view; the popup is placed margin
	        // pixels inside its left and bottom edges.
	        position[1] += mPlayView.getHeight();
	        
	        mTimeScaleWindow = new PopupWindow(view, width, height);
	        mTimeScaleWindow.setFocusable(true);
	        mTimeScaleWindow.setOutsideTouchable(true);
	        // Gives the popup a background so outside touches dismiss it.
	        mTimeScaleWindow.setBackgroundDrawable(new BitmapDrawable());
	        mTimeScaleWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					// Clears the anchor's selected state and the field, so the next click creates
					// a new popup.
					parent.setSelected(false);
					mTimeScaleWindow = null;
				}
			});
	        
	        parent.setSelected(true);
	        mTimeScaleWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, position[0] + margin, position[1] - height - margin);
		}
	    else if(mTimeScaleWindow != null)
	    {
	    	mTimeScaleWindow.dismiss();
	    }
	}
	
	final IntervalTimer.OnTimerListener mHideLsCtrlTimer = new IntervalTimer.OnTimerListener()
	{
		@Override
		public void onTimer(int times)
		{
			// Checks validity and orientation again because the timer can fire after the fragment
			// is gone or after rotation back to portrait.
			if(isFragmentValid() && Configuration.ORIENTATION_LANDSCAPE == getActivity().getResources().getConfiguration().orientation)
			{
				mControlBar.switchLsVisibility();
			}
		}
	};
	
	final IntervalTimer.OnTimerListener mRecordTimer = new IntervalTimer.OnTimerListener()
	{
		@Override
		public void onTimer(int times)
		{
			if(mRecordingTime != null)
			{
				mRecordingTime.addSeconds(1);
				mTvRecordTime.setText(mRecordingTime.toString());
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Frame updates are dropped while the user drags, so the axis does not jump away from
			// their finger; the offset in seconds is turned into milliseconds and mapped to an
			// absolute time by the player.
			if(msg.what == MSG_UPDATE_TIME && !mTimeAxisScrolling)
			{
				DevicePlayer player = (DevicePlayer)getPlayer();
				mTimeAxisView.scrollToTime(player.cloudPlayTime(msg.arg1 * 1000));
			}
		}
	};
	
	/**
	 * Switching to a different channel resets zoom, shows that channel's stored image as a
	 * placeholder, stops playback and re-runs initPlayDate for every status except limited.
	 */
	final class OnChannelCallBack implements ScrollGridView.OnSelectListener
	{
		@Override
		public void onSelected(int index, boolean isClick)
		{
			if(getChannel() != index && mPlayView != null)
			{
				mPlayView.resetScale();
				mPlayImage.setImageBitmap(null);
				mPlayImage.setVisibility(View.VISIBLE);
				
				ImageMgr.setDeviceImage(mPlayImage, mDeviceItem, index);
				getPlayer().stopPlay();
				adjustChannel(index);
				
				switch (deviceStatus())
				{
				case DEV_STATUS_VALID:
				case DEV_STATUS_OFFLINE:
				case DEV_STATUS_TURNOFF:
					initPlayDate();
					break;
				}
			}
		}
	}
	
    final TimeAxisView.OnTimeDragListener mOnTimeDragListener = new TimeAxisView.OnTimeDragListener()
	{
    	// Axis time when the current drag began, compared in onFinish.
    	private long mStartScrollTime = 0;
    	
		@Override
		public void onStart(long oldTime)
		{
			mTimeAxisScrolling = true;
			mStartScrollTime = oldTime;
		}
		
		@Override
		public void onFinish(long newTime)
		{
			// only restart playback when the drag moved the time
			if(isFragmentValid())
			{
				// A drag that ends on the same time does not restart playback; the drag flag is
				// reset only while the fragment is valid.
				if(mStartScrollTime != newTime) {
					switchPlayType(false);
				    startPlay(newTime);
				}
				mStartScrollTime = 0;
				mTimeAxisScrolling = false;
			}
		}
	};
    
    final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			switch (seekBar.getId())
			{
			case R.id.seekbar_stretch:
			{
				// Inverse of the progress formula in showTimeScaleWindow: with range start 0,
				// progress 200 gives a scale of 2^2 = 4.
				float scale = (float) Math.pow(2, (calcSeekRange().x + (progress / 100f)));
				mTimeAxisView.setStretchScale(scale);
				break;
			}
			}
		}
	};
}
