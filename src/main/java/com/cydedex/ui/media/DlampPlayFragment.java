/*
 * Hosts the live and cloud-playback screen for one device: a DevicePlayer built from the
 * DeviceItem in the arguments streams frames into the play view, and a TimeAxisView shows and
 * scrolls through the device's cloud recordings. Button clicks go through onClick to the player.
 * The player reports back through onCmdResult, onReceiveMsg and onStateChange, which feed
 * updateState; updateState reads the player's record, audio, stream and video states into the
 * buttons and the shade layer. Frame callbacks post the frame time to mHandler, which moves the
 * axis. mTimeOffset keeps axis times in device-local time. mPlaybackTime lets onResume restart
 * playback where onPause stopped it.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.audio.AudioRecorder;
import com.cydedex.common.RecordSlice;
import com.cydedex.common.SimpleDate;
import com.cydedex.common.SimpleTime;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.MediaItem;
import com.cydedex.database.MediaTable;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.ImageMgr;
import com.cydedex.manager.TimeZoneMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.support.helper.Convertor;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.YuvImgView;
import com.cydedex.support.widget.YuvPlayView;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.Calendar;
import java.util.List;

@SuppressLint("ValidFragment")
public class DlampPlayFragment extends DevicePlayFragment implements View.OnClickListener {
	/**
	 * A device whose channelCount is at most this value is the only kind isSupportTalk lets talk.
	 */
	public static final int SINGLE_CHANNEL				= 1;
	
	/**
	 * Results of deviceStatus, switched on in startPlay; only live play can yield anything but
	 * VALID.
	 */
	static final int DEV_STATUS_VALID = 0;
	static final int DEV_STATUS_LIMITED = 1;
	static final int DEV_STATUS_OFFLINE = 2;
	static final int DEV_STATUS_TURNOFF = 3;

	/**
	 * Not read anywhere in this class; the record-time refresh period is passed to addTimer as a
	 * literal 1000 ms.
	 */
	public static final int DEF_UPDATE_RECORD_INTERVAL	= 1000;

	/** 设备信息条目 */
	protected DeviceItem mDeviceItem = null;
	
	/** 播放画面 */
	protected YuvImgView mPlayImage = null;
	
	/** 录像时间 */
	protected TextView mTvRecordTime;

	/** 视频遮罩层 */
	protected View mShadeView;

	/** 设备状态 */
	protected View mStatusView;
	/** 状态图标 */
	protected ImageView mIvStatus;
	/** 状态文字描述 */
	protected TextView mTvStatus;
	/** 通 / 断开关 */
	protected LoadingSwitch mStatusSwitch;
	/** 转圈等待 */
	protected View mLoadingView;

	/** 底部视图 */
	protected View mBottomContainer;
	/** 底部浮动 - 时间轴 */
	protected View mTimeContainer;
	/** 底部浮动 - 控制面板 */
	protected View mCtrlContainer;

	/** 时间轴视图 */
	protected TimeAxisView mTimeAxisView;
	/**
	 * Opens the zoom popup in showTimeScaleWindow; it gets a click listener only when cloud
	 * playback is supported.
	 */
	protected View mBtnTimeScale;
	
	/** 录像 */
	protected View mCtrlRecord;
	/** 抓图 */
	protected View mCtrlSnap;
	/** 对讲 */
	protected View mCtrlTalk;
	/** 音频 */
	protected View mCtrlAudio;
	/** 切换 */
	protected View mCtrlStream;
	/** 回到Live */
	protected View mCtrlGolive;
	
	/**
	 * Inner buttons that take the clicks, as opposed to the mCtrl* wrappers above, which are only
	 * shown or hidden; setBtnEnabled enables or disables every button here except mBtnGolive.
	 */
	protected View mBtnRecord;
	protected View mBtnSnap;
	protected View mBtnTalk;
	protected View mBtnAudio;
	protected View mBtnStream;
	protected View mBtnGolive;
	
	/** 当前录像信息 */
	protected RecordBean mRecordBean = null;
	/** 录像时长 */
	protected SimpleTime mRecordingTime = null;
	/** 播放画面类型 */
	protected int mMediaType = -1;
	/** 和设备的时间差 = 设备时区的偏移 - 本地时区的偏移 */
	protected long mTimeOffset = 0L;
	
	/** 标记是否正在拖动时间轴 */
	protected boolean mTimeAxisScrolling = false;
	
	/**
	 * Push-to-talk popup; non-null only while showing, because its dismiss listener clears it
	 * together with mAudioSpeaker.
	 */
	private PopupWindow	mTalkWindow;

	/** 音频设备 */
	protected AudioRecorder mAudioSpeaker;
	
	/** 切换码流的Loading Dlg */
	Dialog mLoadingDlg = null;

	/** 第一帧的时间(毫秒) */
	private long mFirstFrameTime = -1L;
	
	/**Live开始的时间 */
	private long mStartPlayTime = -1L;

	/** 上一帧的时间 */
	protected int mLastFrameTime = 0;

	/** Last playback position, used to resume playback */
	private long mPlaybackTime = 0L;
	
	/**
	 * Stores the item under "device_item", the key onCreate reads back through
	 * serializeFromArguments; construct the fragment this way so mDeviceItem is never null.
	 */
	public static DlampPlayFragment getInstance(DeviceItem item)
	{
		DlampPlayFragment fragment = new DlampPlayFragment();
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", item);
		
		fragment.setArguments(bundle);
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Every later step reads mDeviceItem, so it must be restored before the time zone request
		// below.
		mDeviceItem = (DeviceItem) serializeFromArguments("device_item");

		// Starts as minus the local raw offset, which excludes daylight saving. The callback then
		// adds the device zone's offset. Example: local +8 h (28,800,000 ms) and device +1 h
		// (3,600,000 ms) give -25,200,000 ms, so calcDeviceTime returns now minus 7 hours.
		mTimeOffset = 0 - Calendar.getInstance().getTimeZone().getRawOffset();
		
		TimeZoneMgr.getTimeOffset(mDeviceItem.time_zone, 
				new TimeZoneMgr.OnGetOffsetListener() {
			@Override
			public void onResult(int code, long offset) 
			{
				// On failure the local-offset-only value stays, and device time is then now minus
				// the local offset.
				if (NetUtil.IsSuccess(code))
				{
					mTimeOffset += offset;
					
					// The reply may arrive before initView has found the axis or after the
					// fragment is gone. If the axis is still null, initFragment computes
					// mStartPlayTime itself with whatever offset is known by then.
					if (mTimeAxisView != null && isFragmentValid())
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
		setAutoOrientation(false);
		
		View layout = inflater.inflate(R.layout.fragment_player_doorlight, container, false);
		
		return layout;
	}

	@Override
	protected VideoPlayer createVideoPlayer(Bundle savedInstanceState) 
	{
		// 0 is the live play type that isLivePlay tests for; a saved "play_type" restores playback
		// mode after recreation.
		int playType = 0;
		if (savedInstanceState != null)
		{
			playType = savedInstanceState.getInt("play_type");
		}
		DevicePlayer player = new DevicePlayer(mDeviceItem, playType, 0);
		
		return player;
	}

	@Override
	protected YuvPlayView onGetPlayView(View view) 
	{
		// Both the still image and the live surface toggle the controls on click through
		// onYuvPlayerClick.
		mPlayImage = (YuvImgView)view.findViewById(R.id.yuv_play_image);
		YuvPlayView player = (YuvPlayView)view.findViewById(R.id.yuv_play_view);
		
		mPlayImage.setOnClickListener(this);
		player.setOnClickListener(this);
		
		return player;
	}

	@Override
	protected void initView(View view, Bundle savedInstanceState) 
	{
		// Only looks up views. Listeners and visibility are set afterwards in initFragment, which
		// depends on every field found here being non-null.
		View container = view.findViewById(R.id.player_container);

		mTvRecordTime = (TextView)container.findViewById(R.id.tv_record_time);

		mShadeView = container.findViewById(R.id.video_shade_layer);

		mLoadingView = mShadeView.findViewById(R.id.loading_container);
		
		mStatusView = mShadeView.findViewById(R.id.status_container);
		mIvStatus = (ImageView)mShadeView.findViewById(R.id.iv_dev_status);
		mTvStatus = (TextView)mShadeView.findViewById(R.id.tv_dev_status);
		mStatusSwitch = (LoadingSwitch)mShadeView.findViewById(R.id.status_switch);
		
		mBottomContainer = view.findViewById(R.id.bottom_container);
		mTimeContainer = mBottomContainer.findViewById(R.id.time_axis_container);
		mCtrlContainer = mBottomContainer.findViewById(R.id.control_container_1);
		mTimeAxisView = (TimeAxisView)mTimeContainer.findViewById(R.id.time_axis_ctrl);
		mBtnTimeScale = mTimeContainer.findViewById(R.id.time_axis_scale);

		mCtrlRecord = mCtrlContainer.findViewById(R.id.control_record);
		mCtrlSnap = mCtrlContainer.findViewById(R.id.control_snapshot);
		mCtrlTalk = mCtrlContainer.findViewById(R.id.control_talk);
		mCtrlAudio = mCtrlContainer.findViewById(R.id.control_audio);
		mCtrlStream = mCtrlContainer.findViewById(R.id.control_stream);
		mCtrlGolive = mCtrlContainer.findViewById(R.id.control_golive);
		
		mBtnRecord = mCtrlRecord.findViewById(R.id.btn_record);
		mBtnSnap = mCtrlSnap.findViewById(R.id.btn_snapshot);
		mBtnTalk = mCtrlTalk.findViewById(R.id.btn_talk);
		mBtnAudio = mCtrlAudio.findViewById(R.id.btn_audio);
		mBtnStream = mCtrlStream.findViewById(R.id.btn_stream);
		mBtnGolive = mCtrlGolive.findViewById(R.id.btn_golive);
	}

	@Override
	public void initFragment(Bundle savedInstanceState) 
	{
		mBtnRecord.setOnClickListener(this);
		mBtnSnap.setOnClickListener(this);
		mBtnAudio.setOnClickListener(this);
		mBtnStream.setOnClickListener(this);
		mBtnGolive.setOnClickListener(this);
		
		// The talk control exists only for devices passing isSupportTalk; otherwise its button
		// never gets a listener.
		if (isSupportTalk())
		{
			mBtnTalk.setOnClickListener(this);
			
			mCtrlTalk.setVisibility(View.VISIBLE);
		}
		else
		{
			mCtrlTalk.setVisibility(View.GONE);
		}

		// Dragging, the zoom button, the date dialog and the record list are wired only for
		// devices with cloud recording the user may view.
		if (isSupportCloud())
		{
			mTimeAxisView.setDrapEnabled(true);
			mBtnTimeScale.setOnClickListener(this);
			mTimeAxisView.setOnTimeDragListener(mOnTimeDragListener);
			mTimeAxisView.setOnTimeClickListener(new TimeAxisView.OnTimeClickListener() {
				@Override
				public void onTimeClick(long time) 
				{
					showDateDialog(new SimpleDate(time));
				}
			});
			mTimeContainer.setVisibility(View.VISIBLE);

			// Fetches the recording slices; on error loadRecordList retries on its own timer.
			loadRecordList();
		}
		else
		{
			mTimeAxisView.setDrapEnabled(false);
			mTimeContainer.setVisibility(View.GONE);
		}

		// The axis spans cloudPeriod days back from the current device time, so dragging cannot
		// leave the stored window.
		mStartPlayTime = calcDeviceTime();
		SimpleDate currDate = new SimpleDate(mStartPlayTime);
		mTimeAxisView.setTimeRange(currDate.addDays(-mDeviceItem.cloudPeriod()), mStartPlayTime);
		ImageMgr.setDeviceImage(mPlayImage, mDeviceItem, getChannel());

		// Buttons start disabled here; they are enabled only when onCmdResult reports a successful
		// play command.
		setPlayUI(isLivePlay());
	}

	@Override
	public void unInitialize()
	{
		// Stops capture before the popup is dismissed; dismissing also releases the recorder and
		// stops talk on the player.
		startSpeaking(false);
		if (mTalkWindow != null)
		{
			mTalkWindow.dismiss();
		}
		
		super.unInitialize();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Live always restarts at 0L. Playback resumes at the last time the handler or startPlay
		// stored in mPlaybackTime.
		startPlay(isLivePlay() ? 0L : mPlaybackTime);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		DevicePlayer player = (DevicePlayer)getPlayer();
		if (player != null)
		{
			// Hides the shade and loading view before stopping so the paused screen shows no
			// spinner.
			setPlayStatus(false);
			
			player.stopPlay();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Every click is ignored until the base class has a play engine.
		if (mPlayEngine != null)
		{
			switch (v.getId())
			{
			case R.id.time_axis_scale:
				showTimeScaleWindow(v);
				break;
			case R.id.yuv_play_view:
			case R.id.yuv_play_image:
				onYuvPlayerClick();
				break;
			case R.id.status_switch:
				setDeviceTurnon();
				break;
			case R.id.btn_snapshot:
				onSnapshotClick();
				break;
			case R.id.btn_record:
				onRecordClick();
				break;
			case R.id.btn_audio:
				onAutioClick();
				break;
			case R.id.btn_talk:
				onTalkClick();
				break;
			case R.id.btn_stream:
				onStreamClick(v);
				break;
			case R.id.btn_golive:
				switchPlayType(true);
				break;
			default:
				break;
			}
		}
	}

	protected void onYuvPlayerClick()
	{
		// Bottom controls are hidden and shown together with the action bar, so both are always in
		// the same state.
		if (((PlayActivity)getActivity()).getSupportActionBar().isShowing())
		{
			mBottomContainer.setVisibility(View.GONE);
			((PlayActivity)getActivity()).getSupportActionBar().hide();
		}
		else
		{
			mBottomContainer.setVisibility(View.VISIBLE);
			((PlayActivity)getActivity()).getSupportActionBar().show();
		}
	}

	protected void onRecordClick()
	{
		DevicePlayer player = (DevicePlayer)getPlayer();
		// Only state 0 starts a recording and only state 3 stops one; any other state leaves the
		// click without effect.
		int recordstate = player.getRecordState();
		switch (recordstate)
		{
		case 0:
			String pathname = FileUtils.getRecordPathname(player.getDeviceId(), player.getChannel());
			// The bean is made before startRecord so that command 13 in onCmdResult can attach a
			// snapshot to it, and commands 14 or 16 can save it.
			mRecordBean = new RecordBean(pathname + ".jpg", 
					pathname, 
					mDeviceItem.device_name, 
					mDeviceItem.physical_id, 
					getChannel(), 
					mDeviceItem.channelCount());
			player.startRecord(pathname);
			break;
		case 3:
			player.stopRecord();
			break;
		default:
			break;
		}
	}

	protected void onSnapshotClick()
	{
		// Snapshots are stored with type 0, the same type saveRecording gives a recording that
		// failed.
		String pathname = FileUtils.getSnapPathname(mDeviceItem.physical_id, getChannel());
		MediaItem bean = new MediaItem(pathname, 
				0, 
				mDeviceItem.device_name, 
				mDeviceItem.physical_id, 
				getChannel(), 
				mDeviceItem.channelCount());
		saveSnapshot(bean);
	}

	protected void onTalkClick()
	{
		DevicePlayer player = (DevicePlayer)getPlayer();
		if (player != null)
		{
			player.startTalk();
			
			// Disabled until onCmdResult gets command 8, which re-enables it on success or
			// failure, so repeated taps cannot open a second talk session.
			mBtnTalk.setEnabled(false);
		}
	}

	protected void onAutioClick()
	{
		switchAudio();
	}

	protected void onStreamClick(View viewStream)
	{
		// The dialog is dismissed when command 5 comes back in onCmdResult.
		mLoadingDlg = DlgHelper.showLoadingDlg(getActivity());
		mLoadingDlg.setCanceledOnTouchOutside(false);
		
		DevicePlayer player = (DevicePlayer)getPlayer();
		if (player != null)
		{
			// Toggles between the two stream types: type 2 switches to 1, and every other type,
			// including none yet, switches to 2.
			switch (player.getMediaType())
			{
			case 2:
				player.changeStream(1);
				break;
			default:
				player.changeStream(2);
				break;
			}
		}
	}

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
				// Maps progress linearly onto a base-2 exponent. Example: with a scale range of
				// 0.25 to 16, range.x is -2, so progress 200 gives 2^(2 - 2) = 1 and progress 400
				// gives 4.
				float scale = (float)(Math.pow(2, (progress / 100.0f) +
						calcSeekRange().x));
				mTimeAxisView.setStretchScale(scale);
				break;
			default:
				break;
			}
		}
	};

	private void setDeviceTurnon()
	{
		// State 2 is set while the request runs; failure sets state 3. The switch is shown only
		// for a turned-off device the user owns.
		mStatusSwitch.setState(2);
		DeviceMgr.getCurrInstance().modifyDeviceon(mDeviceItem, new HttpResult.OnCommonListener() {
			@Override
			public void onResult(int errCode) 
			{
				if (NetUtil.IsSuccess(errCode))
				{
					// Updates the local copy so that deviceStatus no longer reports TURNOFF,
					// letting startPlay go past the status screen.
					mDeviceItem.device_on = 1;
					mDeviceItem.device_status = 1;
					if (isLivePlay() && isFragmentValid())
					{
						startPlay(0);
					}
				}
				else if (isFragmentValid())
				{
					mStatusSwitch.setState(3);
					UIHelper.showToast(mContext, R.string.tip_play_failed_on_camera);
				}
			}
		});
	}

	private void saveRecording(boolean success)
	{
		// A recording is saved only after command 13 has taken a snapshot for it; either way the
		// bean is dropped at the end.
		if (mRecordBean != null && mRecordBean.image != null)
		{
			if (!success)
			{
				// A failed recording is stored with type 0, the snapshot type, so the insert
				// callback's isVideo check shows the saved-as-image toast.
				mRecordBean.setType(0);
			}
			MediaTable.getCurrInstance().startInsert(
					mRecordBean.media, 
					mRecordBean.image, 
					new MediaTable.OnInsertListener() {
				@Override
				public void onResult(boolean success, MediaItem bean) 
				{
					if (isFragmentValid())
					{
						if (success)
						{
							if (bean.isVideo())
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

	public void switchPlayType(boolean isLive)
	{
		// Live is type 0 and playback type 2. The UI changes only when adjustPlayType reports
		// success; playback itself is started by the caller with a time.
		if (adjustPlayType(isLive ? 0 : 2))
		{
			setPlayUI(isLive);
			
			if (isLive) startPlay(0L);
		}
	}
	
	/** 根据直播或者回放，调整播放控制台界面 */
	protected void setPlayUI(boolean isLive)
	{
		// Every change of mode disables the buttons until the next successful play command
		// re-enables them.
		setBtnEnabled(false);
		if (isLive)
		{
			// Live播放
			mCtrlGolive.setVisibility(View.GONE);
			mCtrlStream.setVisibility(View.VISIBLE);
			if (isSupportTalk())
			{
				mCtrlTalk.setVisibility(View.VISIBLE);
			}
			else
			{
				mCtrlTalk.setVisibility(View.GONE);
			}
			mTimeAxisView.setTextPrefix(R.string.txt_play_type_live);
		}
		else
		{
			// 回放
			mCtrlStream.setVisibility(View.GONE);
			mCtrlGolive.setVisibility(View.VISIBLE);

			// Leaving playback restores the talk control through the live branch; here it is just
			// hidden.
			if (isSupportTalk())
			{
				mCtrlTalk.setVisibility(View.GONE);
			}

			mTimeAxisView.setTextPrefix(R.string.txt_play_type_cvr);

			// Clears the background so the cover image is not shown behind playback frames, then
			// hides the shade.
			mPlayView.setBackgroundDrawable(null);
			setPlayStatus(false);
		}
	}

	protected void startPlay(long startTime)
	{
		// An unusable device shows a status screen with disabled buttons instead of starting the
		// player. Only TURNOFF offers the power switch.
		switch (deviceStatus())
		{
		case DEV_STATUS_LIMITED:
			setBtnEnabled(false);
			setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_limited, false);
			break;
		case DEV_STATUS_OFFLINE:
			setBtnEnabled(false);
			setDeviceStatus(R.drawable.play_status_offline, R.string.txt_play_status_offline, false);
			break;
		case DEV_STATUS_TURNOFF:
			setBtnEnabled(false);
			setDeviceStatus(R.drawable.play_status_turnoff, R.string.txt_play_status_turnoff, true);
			break;
		case DEV_STATUS_VALID:
		default:
			DevicePlayer player = (DevicePlayer)getPlayer();
			if (player != null)
			{
				setPlayStatus(true);
				if (isLivePlay())
				{
					// Reuses the stream type last reported by updateState; before any report (-1),
					// type 1 is requested.
					if (mMediaType != -1)	player.startRealplay(mMediaType);
					else					player.startRealplay(1);
				}
				else
				{
					// Stored before the existence check, so onResume retries the same time even
					// when no recording was found.
					mPlaybackTime = startTime;
					if (player.isRecordExist(startTime))
					{
						player.startPlayback(startTime);
					}
					else
					{
						player.stopPlay();
						setFailedStatus(R.string.cloud_record_not_exist);
					}
				}
			}
			break;
		}
	}
	
	protected void setFailedStatus(int txtId)
	{
		setDeviceStatus(R.drawable.play_status_failed, txtId, false);
	}
	
	protected void setDeviceStatus(int imgId, int txtId, boolean addSwitch)
	{
		mLoadingView.setVisibility(View.GONE);
		// The power switch is shown only when asked for and only for owned devices; its click
		// reaches setDeviceTurnon through onClick.
		if (addSwitch && mDeviceItem.isOwned())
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

		// An opaque black shade hides the video behind the status text, while setPlayStatus uses a
		// half-transparent one.
		mShadeView.setBackgroundColor(getResources().getColor(R.color.black));
		mShadeView.setVisibility(View.VISIBLE);

		mIvStatus.setImageResource(imgId);
		mTvStatus.setText(txtId);
	}
	
	/**
	 * With loading true the shade and spinner cover the video; with false the shade is hidden.
	 * Both ways the status text and switch are hidden.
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
	 * Built with the no-argument constructor, it runs on the looper of the thread that created the
	 * fragment, so frame callbacks hand their times over to it rather than touching views
	 * themselves.
	 */
	final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what)
			{
			case MSG_UPDATE_TIME:
				// While the user drags the axis, frame times must not scroll it away from the
				// finger.
				if (!mTimeAxisScrolling)
				{
					if (isLivePlay())
					{
						if (mFirstFrameTime <= 0)
						{
							// The first frame's time is taken as the anchor. Example: anchor 100
							// s, later frame at 130 s gives currTime = mStartPlayTime + 30,000 ms,
							// so the live end of the axis grows with the stream.
							mFirstFrameTime = msg.arg1 * 1000L;
						}
						long currTime = mStartPlayTime + (msg.arg1 * 1000L - mFirstFrameTime);
						mTimeAxisView.setEndTime(currTime);
						mTimeAxisView.scrollToTime(currTime);
					}
					else
					{
						DevicePlayer player = (DevicePlayer)getPlayer();
						// In playback the player maps the frame offset to an absolute cloud time;
						// that time is stored so onResume can continue from it.
						mPlaybackTime = player.cloudPlayTime(msg.arg1 * 1000);
						mTimeAxisView.scrollToTime(mPlaybackTime);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/** 加载录像列表 */
	final IntervalTimer.OnTimerListener mTimerGetRecord = new IntervalTimer.OnTimerListener() {
		@Override
		public void onTimer(int content) 
		{
			// Retries loadRecordList; loadRecordList removes this timer once a request succeeds.
			if (isFragmentValid())
			{
				loadRecordList();
			}
		}
	};
	
	/** 更新录像时间 */
	final IntervalTimer.OnTimerListener mRecordTimer 
								= new IntervalTimer.OnTimerListener() {
		@Override
		public void onTimer(int content) 
		{
			// Ticks once per second while recording (armed in updateState for record state 3) and
			// adds one second to the shown duration.
			if (mRecordingTime != null)
			{
				mRecordingTime.addSeconds(1);
				mTvRecordTime.setText(mRecordingTime.toString());
			}
		}
	};
	
	final TimeAxisView.OnTimeDragListener mOnTimeDragListener = 
			new TimeAxisView.OnTimeDragListener() {
		// Axis time when the drag began; a drag that ends at that same time does not change
		// playback.
		private long mStartScrollTime = 0;
		@Override
		public void onStart(long time) 
		{
			// Blocks mHandler's scrolling until onFinish clears the flag.
			mTimeAxisScrolling = true;
			mStartScrollTime = time;
		}
		
		@Override
		public void onFinish(long time) 
		{
			if (isFragmentValid())
			{
				if (mStartScrollTime != time)
				{
					// Any real drag, even during live play, switches to playback at the time
					// released on.
					switchPlayType(false);
					startPlay(time);
				}
				mStartScrollTime = 0;
				mTimeAxisScrolling = false;
			}
		}
	};
	
	@Override
	public void onVideoData(byte[] Y, byte[] U, byte[] V, int offset_time) 
	{
		super.onVideoData(Y, U, V, offset_time);
		
		// Frames sharing an offset produce one axis update, which keeps the message queue from
		// filling with duplicates at the frame rate.
		if (mLastFrameTime != offset_time)
		{
			Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME, offset_time, 0);
			mLastFrameTime = offset_time;
			mHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void onRgbData(int[] dwBGR, int offset_time) 
	{
		super.onRgbData(dwBGR, offset_time);

		if (mLastFrameTime != offset_time)
		{
			Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME, offset_time, 0);
			mLastFrameTime = offset_time;
			mHandler.sendMessage(msg);
		}
	}

	protected void startSpeaking(boolean start)
	{
		// Does nothing while no talk popup has created a recorder.
		if (mAudioSpeaker != null && start)
		{
			mAudioSpeaker.startTalk();
		}
		else if (mAudioSpeaker != null && !start)
		{
			mAudioSpeaker.stopTalk();
		}
	}

	public int deviceStatus()
	{
		// Playback does not depend on the live state of the device, so it is always VALID. In live
		// play, the sharing limit is checked first, then offline, then turned off.
		int status = DEV_STATUS_VALID;
		if (isLivePlay())
		{
			if (!mDeviceItem.isOwned() && mDeviceItem.livevideo_on == 0)
			{
				status = DEV_STATUS_LIMITED;
			}
			else if (!mDeviceItem.isOnline())
			{
				status = DEV_STATUS_OFFLINE;
			}
			else if (!mDeviceItem.isDeviceon())
			{
				status = DEV_STATUS_TURNOFF;
			}
		}

		return status;
	}

	private boolean isSupportCloud()
	{
		// Needs a positive cloud period, and either ownership or the "pb" permission.
		if (mDeviceItem.cloudPeriod() > 0)
			return mDeviceItem.isOwned()
					? true : mDeviceItem.hasPermission("pb") ? true : false;
		else
			return false;
	}
	
	public boolean isSupportTalk()
	{
		return SINGLE_CHANNEL >= mDeviceItem.channelCount() 
				&& mDeviceItem.type() != 14 
				&& mDeviceItem.isExtendValid(11);
	}
	
	public boolean isLivePlay()
	{
		return getPlayType() == 0;
	}

	/**
	 * Each mask bit selects a part to refresh: 0x10 record, 2 audio, 8 stream type, 1 video.
	 * onCmdResult passes 31 to refresh all of them.
	 */
	protected void updateState(int mask)
	{
		DevicePlayer player = (DevicePlayer)getPlayer();
		if (player != null)
		{
			// 录像状态
			if ((mask & 0x10) != 0)
			{
				int recordstate = player.getRecordState();
				if (recordstate == 3)
				{
					// Kept when the state is reported again, so repeated record-state reports do
					// not reset the shown duration.
					if (mRecordingTime == null)
					{
						mRecordingTime = new SimpleTime();
					}
					mBtnRecord.setSelected(true);
					mTvRecordTime.setVisibility(View.VISIBLE);
					addTimer(mRecordTimer, 1000L);
				}
				else
				{
					// Any state other than 3 counts as not recording: the timer stops and the
					// label resets to its initial text.
					removeTimer(mRecordTimer);

					mTvRecordTime.setText(R.string.txt_player_init_recording_time);

					mTvRecordTime.setVisibility(View.INVISIBLE);
					
					mBtnRecord.setSelected(false);
					mRecordingTime = null;
				}
			}

			// 音频状态
			if ((mask & 2) != 0)
			{
				int autio = player.getAutioState();
				if (autio == 3)
				{
					mBtnAudio.setSelected(true);
				}
				else
				{
					mBtnAudio.setSelected(false);
				}
			}

			// 码流类型
			if ((mask & 8) != 0)
			{
				// Stored for startPlay, so the next live start asks for the same stream type.
				mMediaType = player.getMediaType();
				if (mMediaType == 1)
				{
					((ImageView)mBtnStream).setImageResource(R.drawable.play_stream_ld);
				}
				else if (mMediaType == 2)
				{
					((ImageView)mBtnStream).setImageResource(R.drawable.play_stream_hd);
				}
				else
				{
					((ImageView)mBtnStream).setImageResource(R.drawable.play_stream_ld);
				}
			}

			// 视频状态
			if ((mask & 1) != 0)
			{
				int videostate = player.getVideoState();
				// Video states 1 and 6 keep the loading shade up with buttons disabled; any other
				// state hides the shade and the cover image.
				if (videostate != 1
						&& videostate != 6)
				{
					setPlayStatus(false);
					mPlayImage.setVisibility(View.GONE);
				}
				else
				{
					setPlayStatus(true);
					setBtnEnabled(false);
				}
			}
		}
	}

	protected void setBtnEnabled(boolean enabled)
	{
		mBtnRecord.setEnabled(enabled);
		mBtnSnap.setEnabled(enabled);
		mBtnTalk.setEnabled(enabled);
		mBtnAudio.setEnabled(enabled);
		mBtnStream.setEnabled(enabled);
	}

	private long calcDeviceTime()
	{
		// Current time shifted by the zone difference set up in onCreate; both the axis range and
		// the live anchor are taken from it.
		return System.currentTimeMillis() + mTimeOffset;
	}
	
	private void showTalkWindow(View parent)
	{
		// Called from onCmdResult once the player reports talk opened; the window is anchored to
		// the talk button.
		if (parent != null)
		{
			View view = LayoutInflater.from(mContext).
					inflate(R.layout.window_talking, null);
			
			View btnClose = view.findViewById(R.id.btn_close);
			View btnTalk = view.findViewById(R.id.btn_hold_talk);
			
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					mTalkWindow.dismiss();
				}
			});
			btnTalk.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					boolean bRet = false;
					switch (event.getAction())
					{
					default:
						break;
					// Hold to talk: pressing starts microphone capture, and lifting or a cancelled
					// gesture stops it. Returning true keeps the rest of the gesture coming to
					// this listener.
					case MotionEvent.ACTION_DOWN:
						v.setSelected(true);
						startSpeaking(true);
						bRet = true;
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setSelected(false);
						startSpeaking(false);
						bRet = true;
						break;
					}
					return bRet;
				}
			});
			
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int height = (int)getDimension(R.dimen.talk_window_height);
			int width = dm.widthPixels;

			final DevicePlayer paytype = (DevicePlayer)getPlayer();
			// Releases a recorder left from an earlier window before a new one replaces it.
			if (mAudioSpeaker != null)
			{
				mAudioSpeaker.Release();
			}
			mAudioSpeaker = new AudioRecorder(new AudioRecorder.OnAudioDataListener() {
				@Override
				public void onAudioData(byte[] data, int length) 
				{
					// Captured audio goes straight to the player captured when the window was
					// made, not to whatever getPlayer returns later.
					paytype.sendTalkData(data, length);
				}
			});
			
			mTalkWindow = new PopupWindow(view, width, height);
			mTalkWindow.setOutsideTouchable(false);
			// A background drawable is set on the popup in addition to making it ignore outside
			// touches.
			mTalkWindow.setBackgroundDrawable(new BitmapDrawable());
			mTalkWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Dismissal releases the microphone, ends talk on the device and clears both
					// fields, so showTalkWindow and unInitialize see no stale objects.
					mAudioSpeaker.Release();
					paytype.stopTalk();

					mTalkWindow = null;
					mAudioSpeaker = null;
				}
			});
			// Full screen width, with the top edge set to screen height minus window height so it
			// sits at the bottom.
			mTalkWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, 0, 
					(dm.heightPixels - height));
		}
	}

	private void showDateDialog(SimpleDate currDate)
	{
		// Only one date dialog at a time; the dismiss listener clears the field so the next axis
		// tap can build a new one.
		if (mDlgSelectDate == null)
		{
			mDlgSelectDate = new Dialog(mContext, R.style.CustomTheme);
			
			View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_select_date, null);
			mDlgSelectDate.setContentView(view);
			
			final DatePicker datePicker = (DatePicker)view.findViewById(R.id.date_selector);
			mDlgSelectDate.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					mDlgSelectDate = null;
				}
			});
			final View btnCancel = view.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					mDlgSelectDate.dismiss();
				}
			});
			final View btnOk = view.findViewById(R.id.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// DatePicker months are zero-based, so one is added before building the
					// SimpleDate.
					SimpleDate selDay = SimpleDate.fromYMD(datePicker.getYear(), 
							datePicker.getMonth() + 1, datePicker.getDayOfMonth());
					
					// Scrolls the axis first, then enters playback at midnight of the chosen day.
					mTimeAxisView.scrollToTime(selDay.getBeginMillis());
					switchPlayType(false);
					startPlay(selDay.getBeginMillis());
					mDlgSelectDate.dismiss();
				}
			});

			// OK is enabled only for days from today back cloudPeriod days, the same window the
			// axis covers.
			final SimpleDate maxDate = new SimpleDate();
			final SimpleDate minDate = new SimpleDate().addDays(-mDeviceItem.cloudPeriod());
			datePicker.init(currDate.year(), currDate.month() - 1, currDate.day(), 
					new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					SimpleDate selDate = SimpleDate.fromYMD(year, 
							monthOfYear + 1, dayOfMonth);
					if (selDate.compareTo(maxDate) > 0 
							|| selDate.compareTo(minDate) < 0)
					{
						btnOk.setEnabled(false);
					}
					else
					{
						btnOk.setEnabled(true);
					}
				}
			});
			
			// Showing is wrapped so that an exception from show is only printed.
			try {
				mDlgSelectDate.setCanceledOnTouchOutside(true);
				mDlgSelectDate.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void loadRecordList()
	{
		DevicePlayer player = (DevicePlayer)getPlayer();
		if (player != null)
		{
			// A null day is passed; the listener still receives a day, the slices and an error
			// string that is null on success.
			player.getRecordList(null, 
					new DevicePlayer.OnRecordListListener() {
				@Override
				public void onResult(SimpleDate day, List<RecordSlice> list, String error) 
				{
					if (error == null)
					{
						removeTimer(mTimerGetRecord);
						if (mTimeAxisView != null && isFragmentValid())
						{
							// Slices are converted relative to the axis begin time, so the axis
							// range must already be set, which initFragment does before loading.
							List<List<TimeSliceItem>> result = Convertor.cloudToTime(
									list, mTimeAxisView.getBeginTime());
							mTimeAxisView.setSectionByOfftime(result);
						}
					}
					else
					{
						if (isFragmentValid())
						{
							// Retries every 5000 ms until a request succeeds or the fragment is no
							// longer valid.
							addTimer(mTimerGetRecord, 5000);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Divisor for turning natural logs into base-2 logs, since the zoom slider works in powers of
	 * two.
	 */
	protected static final float LOG2 = (float)Math.log(2);
	protected static final int MSG_UPDATE_TIME = 1;
	/**
	 * Added to the top of the exponent range so truncating to int in the seek bar still reaches
	 * the largest scale.
	 */
	protected static final float FLOAT_DEVIATE = 0.05f;

	private PointF mTimeSeekRange = null;
	/**
	 * Computed once and cached. Example: a scale range of 0.25 to 16 gives x = -2 and y = 4.05, so
	 * the seek bar maximum is about 605 steps.
	 */
	private PointF calcSeekRange()
	{
		if (mTimeSeekRange == null)
		{
			PointF range = mTimeAxisView.getScaleRange();
			double minRange = Math.log(range.x) / LOG2;
			double maxRange = Math.log(range.y) / LOG2 + FLOAT_DEVIATE;
			
			mTimeSeekRange = new PointF((float)minRange, (float)maxRange);
		}
		return mTimeSeekRange;
	}
	
	/** 时间轴缩放窗口 */
	private PopupWindow	mTimeScaleWindow = null;
	/** 日期选择对话框 */
	protected Dialog mDlgSelectDate = null;
	
	protected void showTimeScaleWindow(final View parent)
	{
		// Acts as a toggle: the first click opens the window, a click while it is open dismisses
		// it.
		if (parent != null && mTimeScaleWindow == null)
		{
			View view = LayoutInflater.from(getActivity()).
					inflate(R.layout.window_scale_timeaxis, null);
			
			final SeekBar seekbar = (SeekBar)view.findViewById(
					R.id.seekbar_stretch);

			final PointF range = calcSeekRange();
			final double logScale = Math.log(mTimeAxisView.getStretchScale()) / LOG2;
			
			seekbar.setMax((int)((range.y - range.x) * 100));
			// Places the thumb at the current stretch. Example: scale 1 has exponent 0, and with
			// range.x -2 the progress is 200.
			seekbar.setProgress((int)((logScale - range.x) * 100));
			seekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
			
			int width = parent.getWidth();
			int height = (int)getDimension(R.dimen.time_scale_window_height);
			int margin = (int)getDimension(R.dimen.time_scale_window_margin);
			int[] xy = new int[2];
			parent.getLocationOnScreen(xy);
			
			mTimeScaleWindow = new PopupWindow(view, width, height);

			mTimeScaleWindow.setFocusable(true);
			mTimeScaleWindow.setOutsideTouchable(true);
			mTimeScaleWindow.setBackgroundDrawable(new BitmapDrawable());
			mTimeScaleWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() 
				{
					parent.setSelected(false);
					mTimeScaleWindow = null;
				}
			});
			
			parent.setSelected(true);
			// Aligned to the button's left edge and raised by its own height plus a margin so it
			// sits above the button.
			mTimeScaleWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, xy[0], 
					xy[1] - height - margin);
		}
		else if (mTimeScaleWindow != null)
		{
			mTimeScaleWindow.dismiss();
		}
	}

	@Override
	public void onCmdResult(int cmd, boolean success, String content) 
	{
		// Results arriving after the fragment is gone are dropped, because every branch touches
		// views.
		if (isFragmentValid())
		{
			switch (cmd)
			{
			case 1:
				// The play command result decides whether the buttons work. Success refreshes
				// every state bit; failure only refreshes video and shows a reason.
				setBtnEnabled(success);
				if (success)
				{
					updateState(31);
				}
				else
				{
					updateState(1);
					
					// The exact player text "Device is offline" selects the offline tip; any other
					// failure reads as a timeout.
					if (TextUtils.isEmpty(content) == false 
							&& content.equalsIgnoreCase("Device is offline"))
					{
						setFailedStatus(R.string.tip_device_offline);
					}
					else
					{
						setFailedStatus(R.string.tip_play_connection_timeout);
					}
				}
				break;
			case 5:
				// Stream change result; closes the dialog from onStreamClick either way.
				if (mLoadingDlg != null && mLoadingDlg.isShowing())
				{
					mLoadingDlg.dismiss();
				}
				if (success)
				{
					updateState(8);
				}
				else
				{
					UIHelper.showToast(mContext, content);
				}
				break;
			case 6:
			case 7:
				if (success)
				{
					updateState(2);
				}
				else
				{
					UIHelper.showToast(mContext, content);
				}
				break;
			case 8:
				if (success)
				{
					// Talk was opened, so the push-to-talk window is shown; the talk button is
					// re-enabled on both outcomes.
					showTalkWindow(mBtnTalk);
				}
				else
				{
					UIHelper.showToast(getActivity(), R.string.open_talking_failed);
				}
				mBtnTalk.setEnabled(true);
				break;
			case 10:
				if (success == false)
				{
					// The player text "Talk is not enable" is replaced by a localized hint; other
					// messages are shown unchanged.
					String talklocalstring = content.equalsIgnoreCase("Talk is not enable") ? 
							getResources().getString(R.string.tip_play_talk_switch_not_turnon) : content;
					UIHelper.showToast(mContext, talklocalstring);
				}
				break;
			case 13:
				if (success)
				{
					// Recording started: stream switching stays off during recording, and a
					// snapshot is taken as the recording's cover image.
					mBtnStream.setEnabled(false);
					updateState(16);
					if (mRecordBean != null)
					{
						mRecordBean.image = getSnapshot(-1, -1);
					}
				}
				else
				{
					UIHelper.showToast(mContext, content);
				}
				break;
			case 14:
				// Recording stopped: stream switching comes back only if video is still playing,
				// and the file is stored with the reported success.
				if (IsPlaying())
				{
					mBtnStream.setEnabled(true);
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
	public void onReceiveMsg(int msg, String data) 
	{
		if (isFragmentValid())
		{
			switch (msg)
			{
			// Closes any talk session and disables the buttons.
			case 65535:
				setBtnEnabled(false);
				if (mTalkWindow != null 
						&& mTalkWindow.isShowing())
				{
					mTalkWindow.dismiss();
				}
				break;
			case 65537:
				// Refreshes the record state and saves the current recording as successful.
				updateState(16);
				saveRecording(true);
				break;
			}
		}
	}

	@Override
	public void onStateChange(int nState, int param) 
	{
		if (isFragmentValid())
		{
			// The reported state is used directly as the updateState bit mask.
			updateState(nState);
		}
	}
	
}
