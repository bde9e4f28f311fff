/*
 * Plays one camera's live or recorded video and keeps the on-screen controls in step with the
 * player's reports. onCreate reads the DeviceItem from the arguments and works out the device time
 * offset. createVideoPlayer picks which device and channel the DevicePlayer opens. initView binds
 * the views and must run before initFragment, which wires the control bar, channel selector, talk
 * and PTZ controls. onResume calls startPlay and onPause stops playback. Player callbacks
 * (onCmdResult, onStateChange, onReceiveMsg) feed updateState, which syncs buttons, recording time
 * and overlays through the shared fields mIsTalking, mRecordBean, mMediaType and mRecordingTime.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.audio.AudioRecorder;
import com.cydedex.common.Resource;
import com.cydedex.common.SimpleTime;
import com.cydedex.data.AccessItem;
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
import com.cydedex.support.util.AnimationUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ScrollGridView;
import com.cydedex.support.widget.YuvImgView;
import com.cydedex.support.widget.YuvPlayView;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.ui.activity.ShareDeviceActivity;

import java.util.Calendar;

/**
 * Handles clicks for every control-bar button and both play views through one onClick. As the talk
 * button's animation listener, it shows or hides the wave images that follow a talk session.
 */
@SuppressLint("ValidFragment")
public class CameraPlayFragment extends DevicePlayFragment implements View.OnClickListener, AnimateImage.OnAnimationStatusListener
{
    /**
     * Tick interval in ms for mRecordTimer; each tick adds exactly one second to mRecordingTime,
     * so the shown duration only matches real time while this stays at 1000.
     */
    public static final int DEF_UPDATE_RECORD_INTERVAL = 1000;
    /**
     * Results of deviceStatus; in startPlay each non-valid code picks the overlay image and text
     * and disables the buttons instead of starting the player.
     */
    static final int DEV_STATUS_LIMITED = 1;
    static final int DEV_STATUS_OFFLINE = 2;
    static final int DEV_STATUS_TURNOFF = 3;
	/**
	 * Only value for which startPlay reaches the player and OnChannelCallBack restarts playback on
	 * a new channel.
	 */
	static final int DEV_STATUS_VALID = 0;

    /** 零点几误差 */
    protected static final float FLOAT_DEVIATE = 0.05f;
    protected static final float LOG2 = (float)Math.log(2);
    /**
     * Message "what" that onVideoData and onRgbData post to mHandler when a frame's timestamp
     * changes.
     */
    protected static final int MSG_UPDATE_TIME = 1;
    /**
     * A device with more channels than this gets the channel selector; at most this many is one of
     * the conditions for talk support.
     */
    public static final int SINGLE_CHANNEL = 1;
    /**
     * Read from the arguments in onCreate and dereferenced without null checks everywhere else, so
     * every later method relies on onCreate having run.
     */
    protected DeviceItem mDeviceItem = null;

    /**
     * Shows the device's stored image over the play view until updateState sees a video state
     * other than 1 or 6 and hides it; channel changes make it visible again.
     */
    protected YuvImgView mPlayImage = null;
    /**
     * Set by startTalk and cleared first thing in stopTalk; onTalkClick toggles on it, cmd result
     * 8 only starts sending audio while it is still true, and mHideLsCtrlTimer leaves the
     * landscape bar alone while it is set.
     */
    protected boolean mIsTalking = false;

    // 本地录像信息
    protected RecordBean mRecordBean = null;
    /**
     * Non-null only while updateState sees record state 3; created on the first such update and
     * dropped when any other state arrives.
     */
    protected SimpleTime mRecordingTime = null;
    /**
     * Last media type read from the player in updateState, -1 until the first report; startPlay
     * reuses it so the chosen stream survives a pause and resume.
     */
    protected int mMediaType = -1;

    /** 设备时间与本地时间的差值(ms) */
    protected long mTimeOffset = 0;

    /**
     * Created in startSendTalkData and released and set to null in stopTalk and unInitialize, so
     * at most one recorder is capturing.
     */
    protected AudioRecorder mAudioSpeaker;

    /**
     * True between the start and finish of a time-axis drag; mHandler ignores frame time updates
     * meanwhile.
     */
    protected boolean mTimeAxisScrolling = false;
    
    /**
     * Time the landscape auto-hide timer was last scheduled; onAnimationStart cancels that timer
     * only if fewer than 3000 ms have passed since this.
     */
    private long mHideLsCtrlTimerStart = 0;

    /** 工具条控制类 */
    protected CameraBarEx mControlBar;
    /** 通道选择控件 */
    protected ScrollGridView mCtrlChannel;

    /** 阴影层(用于显示标题状态) */
    protected View mShadeView;
    /** 状态View */
    protected View mStatusView;
    /** loading状态 */
    protected View mLoadingView;
    /**
     * Status icon, turn-on switch and text live inside mShadeView; setDeviceStatus shows them and
     * setPlayStatus hides them.
     */
    protected ImageView mIvStatus;
    protected LoadingSwitch mStatusSwitch;
    protected TextView mTvStatus;
    
    /**
     * Shows the elapsed recording time; visible only while recording.
     */
    protected TextView mTvRecordTime;
    
    /**
     * Landscape and portrait talk buttons cast to AnimateImage in startSendTalkData; null until
     * the first talk session actually starts sending.
     */
    protected AnimateImage mLsAnimTalk;
    protected AnimateImage mPtAnimTalk;
    protected TextView mTvTalkTip;
    protected View mLsBtnTalk;
    protected View mPtBtnTalk;
    
    /**
     * Shown in landscape once the talk channel opens and faded to the "talking" text when the talk
     * animation starts.
     */
    private TextView mTvLandscapeTalkInitializing;
    private FrameLayout mFlAnimatedWave;
    private ImageView mIvTalkingWaving1Ls;
    /**
     * Landscape wave pair; the portrait pair below is kept hidden while this one is shown, and the
     * reverse.
     */
    private ImageView mIvTalkingWaving2Ls;
    private ImageView mIvTalkingWaving1;
    private ImageView mIvTalkingWaving2;
    
    /** 最后一帧显示时间戳 */
    protected int mLastFrameTime = 0;
    /** 服务器返回的第一帧的时间戳 */
    private long mFirstFrameTime = -1;
    /** 开始播放的时间戳(以毫秒为单位) */
    private long mStartPlayTime = -1;
    /** 加载对话框 */
    Dialog mLoadingDlg = null;
    
    /**
     * Stores the device under "device_item" for onCreate. No "play_type" or "dev_channel" is put
     * in the bundle, so createVideoPlayer falls back to 0 for both.
     */
    public static CameraPlayFragment getInstance(DeviceItem device)
    {
        CameraPlayFragment fragment = new CameraPlayFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        fragment.setArguments(bundle);

        return fragment;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Casts whatever was stored under "device_item"; a bundle built by getInstance holds a
		// DeviceItem there.
		mDeviceItem = (DeviceItem)serializeFromArguments("device_item");

		// 本地时间 - GTM标准时间 = 东区时;
		mTimeOffset = -Calendar.getInstance().getTimeZone().getRawOffset();
		// 服务器返回的时间 = GTM标准时间(ms) + 服务器时区偏移(ms).
		mStartPlayTime = calcDeviceTime();
		// Asynchronous lookup; until it succeeds mStartPlayTime holds only the local correction.
		// mTimeOffset is updated even if the fragment is gone, but the start time is only
		// recomputed while it is still valid.
		TimeZoneMgr.getTimeOffset(mDeviceItem.time_zone, new TimeZoneMgr.OnGetOffsetListener(){
			@Override
			public void onResult(int result, long dTimeZone) {
				if(NetUtil.IsSuccess(result)) {
					// 加上服务器时区偏移(ms)
					mTimeOffset += dTimeZone;
					if(isFragmentValid()) {
						mStartPlayTime = calcDeviceTime();
					}
				}
			}});
	}

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) 
    {
        // Not attached to the container here; the caller receives the detached layout.
        View layout = inflater.inflate(R.layout.fragment_camera_player, container, false);
        return layout;
    }

    @Override
    protected YuvPlayView onGetPlayView(View container) {
        // Clicks on both the play view and the image overlay go to onClick and from there to
        // onYuvPlayerClick.
        YuvPlayView playView = (YuvPlayView)container.findViewById(R.id.yuv_play_view);
        mPlayImage = (YuvImgView)container.findViewById(R.id.yuv_play_image);
        
        playView.setOnClickListener(this);
        mPlayImage.setOnClickListener(this);
        
        return playView;
    }
    
    @Override
    protected VideoPlayer createVideoPlayer(Bundle savedState) {
		// Saved state wins over the arguments, and both default to 0; Bundle.getInt on saved state
		// also yields 0 for a missing key.
		int playtype = 0;
		int channel = 0;
		if(savedState != null) {
			playtype = savedState.getInt("play_type");
			channel  = savedState.getInt("dev_channel");
		} else if(getArguments() != null) {
			playtype = getArguments().getInt("play_type", playtype);
			channel  = getArguments().getInt("dev_channel", channel);
		}
		// Kept in the inherited field so the channel selector and later startPlay calls use the
		// same channel the player opens.
		mSelectedChannel = channel;
		
		// Only a type 1 device with nvr_type 2 and more passive_device entries than the channel
		// index is redirected: the entry whose channel_id equals the channel gives a physical id.
		// If DeviceMgr knows that device, it is played on its own channel 0. Example: channel 2
		// matching an entry with a known id plays that device at channel 0. Every other path,
		// including an empty id or an unknown device, plays mDeviceItem at the requested channel.
		if(mDeviceItem.type() == 1) {
			if(mDeviceItem.nvr_type == 2) {
				// The size check only compares counts; the loop below matches by channel_id, not
				// by list position.
				if(mDeviceItem.passive_device != null && mDeviceItem.passive_device.size() > channel) {
					String devID = "";
					for(AccessItem accessItem : mDeviceItem.passive_device) {
						if(accessItem.channel_id == channel) {
							devID = accessItem.physical_id;
							break;
						}
					}
					
					if(!TextUtils.isEmpty(devID)) {
						DeviceItem ipcItem = DeviceMgr.getInstanceDevice(devID);
						if(ipcItem != null)
							return new DevicePlayer(ipcItem, playtype, 0);
						else
							return new DevicePlayer(mDeviceItem, playtype, channel);
					} else {
						return new DevicePlayer(mDeviceItem, playtype, channel);
					}
				} else {
					return new DevicePlayer(mDeviceItem, playtype, channel);
				}
					
			} else {
				return new DevicePlayer(mDeviceItem, playtype, channel);
			}
		} else {
			return new DevicePlayer(mDeviceItem, playtype, channel);
		}
    }
    
	@Override
	protected void initView(View root, Bundle savedInstanceState)
	{
		// Binds the views; initFragment and setDeviceStatus use these fields, so this must run
		// first.
		mCtrlChannel = (ScrollGridView)root.findViewById(R.id.control_channel);

		View ptCtrl_1 = root.findViewById(R.id.control_container_1);
		View ptCtrl_2 = root.findViewById(R.id.control_container_2);
		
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
		// The talk tip and portrait talk button come from the second portrait container and the
		// other button from the landscape bar; both buttons share the id btn_talk, which onClick
		// and startSendTalkData rely on.
		mTvTalkTip = (TextView) ptCtrl_2.findViewById(R.id.tv_talk_tip);
		mTvTalkTip.setTextColor(getResources().getColor(R.color.text_color_gray_1));
		mPtBtnTalk = ptCtrl_2.findViewById(R.id.btn_talk);
		mLsBtnTalk = lsCtrl.findViewById(R.id.btn_talk);
		// Wraps both portrait containers and the landscape bar, so the enable, visibility and
		// listener calls below reach every copy of a button.
		mControlBar = new CameraBarEx(ptCtrl_1, ptCtrl_2, lsCtrl, lsExitFullScreen, mDeviceItem);
		
		mFlAnimatedWave = (FrameLayout) root.findViewById(R.id.fl_animated_wave);
		
		mIvTalkingWaving1Ls = (ImageView) root.findViewById(R.id.iv_talking_wave1_landscape);
		mIvTalkingWaving2Ls = (ImageView) root.findViewById(R.id.iv_talking_wave2_landscape);
		
		mIvTalkingWaving1 = (ImageView) root.findViewById(R.id.iv_talking_wave1);
		mIvTalkingWaving2 = (ImageView) root.findViewById(R.id.iv_talking_wave2);
		
		mTvLandscapeTalkInitializing = (TextView) root.findViewById(R.id.tv_landscape_talk_initializing);
	}
	
	@Override
	protected void initFragment(Bundle savedInstanceState)	
	{
		// Every bar button reports to this fragment's onClick, which dispatches on the view id.
		mControlBar.setShareClickListener(this);
        mControlBar.setRecordClickListener(this);
        mControlBar.setSnapClickListener(this);
        mControlBar.setAudioClickListener(this);
        mControlBar.setStreamClickListener(this);
		mControlBar.setScreenClickListener(this);

		
        mControlBar.setRecordVisibility(View.VISIBLE);
        mControlBar.setSnapVisibility(View.VISIBLE);
        mControlBar.setAudioVisibility(View.VISIBLE);

		
        // Channel选择View
		if(isSupportChannel()) {
			// The selector is shown only for multi-channel devices and starts on the channel
			// chosen in createVideoPlayer.
			mCtrlChannel.setSelIndex(mSelectedChannel);
			mCtrlChannel.setDevice(mDeviceItem);
            mCtrlChannel.setVisibility(View.VISIBLE);
            mCtrlChannel.setOnSelectListener(new OnChannelCallBack());
		} else {
			// Covers a layout without the selector view.
			if(mCtrlChannel != null) {
                mCtrlChannel.setVisibility(View.GONE);
			}
		}
		
		// Duplex devices toggle talk with a click through onTalkClick; the others use hold-to-talk
		// through mTalkTouchListener on both buttons, and no click listener is set for talk.
		if(isSupportTalk()) {
			if(isDuplexTalk()) {
				mTvTalkTip.setText(R.string.txt_talkback_click_talk);
				mControlBar.setTalkClickListener(this);
			} else {
				mTvTalkTip.setText(R.string.txt_talkback_hold_talk);
				mPtBtnTalk.setOnTouchListener(mTalkTouchListener);
				mLsBtnTalk.setOnTouchListener(mTalkTouchListener);
			}
		}
		
		// The PTZ panel is shown here and auto-hidden later by mHidePtzCtrlTimer.
		if(mControlBar.isSupportPtz()) {
			OnPtzTouchListener listener = new OnPtzTouchListener();
			mControlBar.setPtzTouchListener(listener);
			mControlBar.setPtzVisibility(View.VISIBLE);
		}

		// Devices the user does not own keep the share button disabled.
		if(!mDeviceItem.isOwned()) {
            // 未拥有设备不能分享
            mControlBar.setShareEnabled(false);
		}

		// Recomputed so the live time base starts from when the fragment is set up rather than
		// from onCreate.
		mStartPlayTime = calcDeviceTime();
        ImageMgr.setDeviceImage(mPlayImage, mDeviceItem, mSelectedChannel);
		// setPlayUI disables all buttons; they are enabled again only when the player reports
		// success in onCmdResult.
		setPlayUI(isLivePlay());
		
	}
	
	/**
	 * Extended flag 27 selects click-to-toggle talk; without it talk is hold-to-talk, and stopTalk
	 * restores the matching tip text.
	 */
	private boolean isDuplexTalk() {
		return mDeviceItem.isExtendValid(27);
	}
	
	protected void setFailedStatus(int stringRes) {
		setDeviceStatus(R.drawable.play_status_failed, stringRes, false);
	}
	
	/**
	 * Shows a status message on an opaque black shade that hides the video. The turn-on switch
	 * appears only when opened is true and the user owns the device, and it is the only place its
	 * click listener is set.
	 */
	protected void setDeviceStatus(int imageRes, int stringRes, boolean opened) {
		mLoadingView.setVisibility(View.GONE);
		if(opened && mDeviceItem.isOwned()) {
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
		
		mIvStatus.setImageResource(imageRes);
		mTvStatus.setText(stringRes);
	}
	
	/**
	 * Shows the loading spinner on a half-transparent shade when opened is true; false hides the
	 * whole shade so the video shows through.
	 */
	protected void setPlayStatus(boolean opened) {
		mStatusSwitch.setVisibility(View.GONE);
		mIvStatus.setVisibility(View.GONE);
		mTvStatus.setVisibility(View.GONE);
		mStatusView.setVisibility(View.GONE);
		
		mLoadingView.setVisibility(View.VISIBLE);
			mShadeView.setBackgroundColor(getResources().getColor(R.color.alpha_50_black));
		mShadeView.setVisibility(opened ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * When adjustChannel returns true the time base is reset, so live timestamps are measured from
	 * the new stream's first frame.
	 */
	protected void startPlay(int channel, long playTime)
	{
		if(adjustChannel(channel)) {
			resetPlayTime();
		}

		// deviceStatus reports a problem only in live mode, so playback always reaches the default
		// branch.
		switch(deviceStatus()) {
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
		default:
			DevicePlayer player = (DevicePlayer)getPlayer();
			if(player != null)
			{                               
				setPlayStatus(true);
				// 若为实时预览
				if(isLivePlay()) {
					// The last stream type reported by the player wins; before any report, type 1
					// devices start with stream 0 and all others with stream 1.
					if(mMediaType != -1) {
						player.startRealplay(mMediaType);
					} else {
						if(mDeviceItem.type() == 1) {
							player.startRealplay(0);
						} else if(mDeviceItem.type() != 1) {
                            player.startRealplay(1);
                        }
					}
				} else { // 若为回放
					// Playback starts only if the player reports a recording at playTime;
					// otherwise it stops and shows the "record not exist" failure.
					if(player.isRecordExist(playTime)) {
						player.startPlayback(playTime);
					} else {
						player.stopPlay();
	                    setFailedStatus(R.string.cloud_record_not_exist);
					}
				}
			}
			break;
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// onConfigurationChanged only fires on later changes, so the starting layout is set from
		// the current orientation here.
		int orientation = getResources().getConfiguration().orientation;
		setScreenState(orientation == Configuration.ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Restarts the current channel with time 0 each time the fragment resumes; in playback
		// mode that 0 is the time checked with isRecordExist.
		startPlay(getChannel(), 0);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Hides the shade and stops the stream; onResume starts it again.
		DevicePlayer player = (DevicePlayer)getPlayer();
		if(player != null) {
			setPlayStatus(false);
			player.stopPlay();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Orientations other than portrait or landscape leave the layout unchanged.
		switch(newConfig.orientation)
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
     * 设置当前屏幕状态
     * @param isNormal true 正常; false 全屏
     */
    protected void setScreenState(boolean isNormal) {
        // Portrait shows the channel selector and schedules the PTZ panel to hide after 2500 ms;
        // landscape hides PTZ at once and schedules the landscape bar to toggle after 3000 ms. The
        // start time is stored on every call for onAnimationStart.
        if(isSupportChannel()) {
            mCtrlChannel.setVisibility(isNormal ? View.VISIBLE : View.GONE);
        }
        
        mControlBar.setFullscreen(!isNormal);
        mPlayView.setFullscreen(!isNormal);
        mPlayImage.setFullscreen(isNormal ? false : true);
        
        if(isLivePlay() && mControlBar.isSupportPtz()) {
        	if(isNormal) {
				postTimer(mHidePtzCtrlTimer, 2500);
        	} else {
        		mControlBar.setPtzVisibility(View.GONE);
        	}
        }
        
        if(!isNormal) {
        	postTimer(mHideLsCtrlTimer, 3000);
        }
        mHideLsCtrlTimerStart = System.currentTimeMillis();

        // If either wave pair is animating, talk is in progress, so the animation moves to the
        // pair for the new orientation. That work is posted to run later on the UI thread instead
        // of running inline; otherwise both pairs are hidden.
        if(isNormal) {
			mIvTalkingWaving1Ls.setVisibility(View.GONE);
			mIvTalkingWaving2Ls.setVisibility(View.GONE);
        	
            if(mIvTalkingWaving1.getAnimation() != null || mIvTalkingWaving1Ls.getAnimation() != null) {
            	mIvTalkingWaving1Ls.post(new Runnable() {
					@Override
					public void run() {
						mIvTalkingWaving1.setVisibility(View.VISIBLE);
	            		mIvTalkingWaving2.setVisibility(View.VISIBLE);
	        			mIvTalkingWaving1.setAnimation(AnimationUtil.getFirstTalkingWaveAnimation());
	        			mIvTalkingWaving2.setAnimation(AnimationUtil.getSecondTalkingWaveAnimation());
					}});
            } else {
            	mIvTalkingWaving1.setVisibility(View.GONE);
        		mIvTalkingWaving2.setVisibility(View.GONE);
            }
        	
        } else {
        	mIvTalkingWaving1.setVisibility(View.GONE);
    		mIvTalkingWaving2.setVisibility(View.GONE);
        	
        	if(mIvTalkingWaving1.getAnimation() != null || mIvTalkingWaving1Ls.getAnimation() != null) {
            	mIvTalkingWaving1Ls.post(new Runnable() {
					@Override
					public void run() {
						mIvTalkingWaving1Ls.setVisibility(View.VISIBLE);
	        			mIvTalkingWaving2Ls.setVisibility(View.VISIBLE);
	        			mIvTalkingWaving1Ls.setAnimation(AnimationUtil.getFirstTalkingWaveAnimation());
	        			mIvTalkingWaving2Ls.setAnimation(AnimationUtil.getSecondTalkingWaveAnimation());
					}});
    		} else {
    			mIvTalkingWaving1Ls.setVisibility(View.GONE);
    			mIvTalkingWaving2Ls.setVisibility(View.GONE);
    		}
        }
    }

	//////////////////////////////////////////////////////////////////////////
    // 事件处理
	//////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v)
	{
		// Every click is ignored until the inherited play engine exists.
		if(mPlayEngine == null) { return; }
		
		switch(v.getId())
		{
		case R.id.btn_share:
			onShareClick();
			break;
		case R.id.btn_record:
			onRecordClick();
			break;
		case R.id.btn_snapshot:
			onSnapshotClick();
			break;
		case R.id.btn_talk:
			onTalkClick();
			break;
		case R.id.btn_audio:
			onAudioClick();
			break;
		case R.id.btn_stream:
			onStreamClick(v);
			break;
		case R.id.yuv_play_view:
		case R.id.yuv_play_image:
			onYuvPlayerClick();
			break;
		// Both the fullscreen button and the landscape exit button defer to mOrientationControl
		// when one is set.
		case R.id.control_fullscreen:
        case R.id.iv_landscape_exit_screen:
			if (mOrientationControl != null) {
				mOrientationControl.onSwitchClick();
			}
			break;
        // Reachable only after setDeviceStatus has shown the switch for an owned, turned-off
        // device.
        case R.id.status_switch:
            setDeviceTurnon();
            break;
		}
	};
	
	@Override
	public void unInitialize() 
	{
		// Stops capture and releases the recorder before the base class tears down the player.
		startSpeaking(false);
		if(mAudioSpeaker != null) {
			mAudioSpeaker.Release();
			mAudioSpeaker = null;
		}
		super.unInitialize();
	}
	
	/**
	 * Maps live to play type 0 and playback to 2; adjustPlayType returning false means nothing
	 * changes. Only live restarts here, and playback is started by the caller with a time, as
	 * mOnTimeDragListener does.
	 */
	public void switchPlayType(boolean isLive) {
		if(adjustPlayType(isLive ? 0 : 2)) {
			setPlayUI(isLive);
			
			if(isLive) {
				startPlay(mSelectedChannel, 0);
			} 
		}
	}
	
	/**
	 * Buttons start disabled in both modes. Live shows the stream button and the PTZ panel, which
	 * hides after 3500 ms; playback hides talk, PTZ and stream, drops the play view background and
	 * hides the shade.
	 */
	protected void setPlayUI(boolean isLivePlay) {
		setBtnEnabled(false);
		
		if(isLivePlay) {
			mControlBar.setStreamVisibility(View.VISIBLE);

			if(mControlBar.isSupportPtz()) {
				mControlBar.setPtzVisibility(View.VISIBLE);
				// 延迟关闭PTZ控制面板
				postTimer(mHidePtzCtrlTimer, 3500);
			}
		} else {
			if(isSupportTalk()) {
				mControlBar.setTalkVisibility(View.GONE);
			}
			
			if(mControlBar.isSupportPtz()) {
				mControlBar.setPtzVisibility(View.GONE);
			}
			
			mControlBar.setStreamVisibility(View.GONE);
			mPlayView.setBackgroundDrawable(null);

			setPlayStatus(false);
		}
	}
	
	/**
	 * In landscape a tap toggles the landscape bar and stops the landscape waves; in portrait it
	 * toggles the PTZ panel, but only for live play on a PTZ device.
	 */
	protected void onYuvPlayerClick() {
		if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mControlBar.switchLsVisibility();

            if(mIvTalkingWaving1Ls.getVisibility() != View.GONE) {
                mIvTalkingWaving1Ls.setVisibility(View.GONE);
                mIvTalkingWaving2Ls.setVisibility(View.GONE);
                mIvTalkingWaving1Ls.clearAnimation();
                mIvTalkingWaving2Ls.clearAnimation();
            }
        } else if(isLivePlay() && mControlBar.isSupportPtz()){
            mControlBar.switchPtzVisibility();
        }
	}
	
	/**
	 * Opens the share screen for this device; the button is disabled for devices the user does not
	 * own.
	 */
	protected void onShareClick() {
		Intent intent = new Intent(mContext, ShareDeviceActivity.class);
    	intent.putExtra("device_id", mDeviceItem.physical_id);
    	startActivity(intent);
	}
	
	/**
	 * Record state 0 starts recording and state 3 stops it; any other state is ignored. The bean's
	 * thumbnail path is the recording path plus ".jpg", and its image is filled in by onCmdResult
	 * type 13.
	 */
	protected void onRecordClick() {
        DevicePlayer player = (DevicePlayer)getPlayer();
        int recordState = player.getRecordState();

        switch(recordState) {
        case 0:
            // 生成录像名称
            String path = FileUtils.getRecordPathname(player.getDeviceId(), player.getChannel());
            // 生成类
            mRecordBean = new RecordBean(path + ".jpg", path, mDeviceItem.device_name, mDeviceItem.physical_id, getChannel(), mDeviceItem.channelCount());
            player.startRecord(path);
            break;
        case 3:
            player.stopRecord();
            break;
        }
    }
	
	/**
	 * Type 0 is the same value saveRecording gives a failed recording that is kept as an image.
	 */
	protected void onSnapshotClick() {
        String path = FileUtils.getSnapPathname(mDeviceItem.physical_id, getChannel());
        MediaItem bean = new MediaItem(path, 0, mDeviceItem.device_name, mDeviceItem.physical_id, getChannel(), mDeviceItem.channelCount());
        saveSnapshot(bean);
	}
	
	/**
	 * Used only for duplex talk; hold-to-talk calls startTalk and stopTalk from the touch
	 * listener.
	 */
	protected void onTalkClick() {
        if(mIsTalking) {
            stopTalk();
        } else {
        	startTalk();
        }
    }
	
	protected void onAudioClick() {
		 switchAudio();
	}
	
	/**
	 * The loading dialog is dismissed in onCmdResult type 5. From media type 2 a type 1 device
	 * switches to stream 0 and others to 1; any other current type switches to 2. Example: a type
	 * 1 device on 0 goes to 2, then back to 0.
	 */
	protected void onStreamClick(View v) {
		// 创建加载对话框
		mLoadingDlg = DlgHelper.showLoadingDlg(getActivity());
		mLoadingDlg.setCanceledOnTouchOutside(false);
		DevicePlayer player = (DevicePlayer)getPlayer();
		if(player != null) {
			switch(player.getMediaType()) {
			case 2:	// 高清
				if(mDeviceItem.type() == 1) {
					player.changeStream(0);
				} else if(mDeviceItem.type() != 1) {
					player.changeStream(1);
				}
				break;
			default:
				player.changeStream(2);
				break;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// barcontrol
	//////////////////////////////////////////////////////////////////////////
    public int deviceStatus() {
        // Checked only for live play and in this order, so a device that is not owned and has
        // livevideo_on 0 reports LIMITED even if it is also offline or off.
        int ret = DEV_STATUS_VALID;
        if(isLivePlay()) {
            if(!mDeviceItem.isOwned() && mDeviceItem.livevideo_on == 0) {
                ret = DEV_STATUS_LIMITED;
            } else if(!mDeviceItem.isOnline()) {
                ret = DEV_STATUS_OFFLINE;
            } else if(!mDeviceItem.isDeviceon()) {
                ret = DEV_STATUS_TURNOFF;
            }
        }
        
        return ret;
    }
	
	// 是否支持多通道
	public boolean isSupportChannel() {
		// Example: a four-channel device shows the selector, and a one-channel device does not.
		return SINGLE_CHANNEL < mDeviceItem.channelCount();
	}
	
	// 是否能回放
	private boolean isSupportCloud() {
		boolean ret = false;
		if(mDeviceItem.cloudPeriod() > 0) {
            ret = mDeviceItem.isOwned() ? true : mDeviceItem.hasPermission("pb");
		}
		
		return ret;
	}
	
	// 是否支持对讲
	public boolean isSupportTalk() {
		boolean ret = false;
		// Talk needs a single channel, a type other than 14 and extended flag 11.
		if(SINGLE_CHANNEL >= mDeviceItem.channelCount() && mDeviceItem.type() != 14) {
			ret = mDeviceItem.isExtendValid(11);
		}
		
		return ret;
	}
	
	public boolean isSupportRemote() {
		return mDeviceItem.type() == 2 || mDeviceItem.type() == 1;
	}
	
	public boolean isLivePlay() {
		return getPlayType() == 0;
	}
	
	/**
	 * One switch for the whole bar; talk, audio and PTZ go through the helpers below so their
	 * device-specific limits still apply.
	 */
	protected void setBtnEnabled(boolean value) {
		mControlBar.setRecordEnabled(value);
		mControlBar.setSnapEnabled(value);
		setTalkEnabled(value);
		setAudioEnabled(value);
		mControlBar.setStreamEnabled(value);
		setPtzEnabled(value);
	}
	
	/**
	 * For talk-capable devices both enabling and disabling call stopTalk, so any button-state
	 * change ends an active talk session.
	 */
	protected void setTalkEnabled(boolean value) {
		if(isSupportTalk()) {
			mTvTalkTip.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
			mControlBar.setTalkEnabled(value);
			stopTalk();
		} else {
			mTvTalkTip.setVisibility(View.INVISIBLE);
			mControlBar.setTalkEnabled(false);
		}
	}

	/**
	 * Type 14 devices keep audio disabled whatever value is passed.
	 */
	protected void setAudioEnabled(boolean value) {
		if(mDeviceItem.type() == 14) {
        	mControlBar.setAudioEnabled(false);
        } else {
        	mControlBar.setAudioEnabled(value);
        }
	}
	
	protected void setPtzEnabled(boolean value) {
		mControlBar.setPtzEnabled(value);
	}
	
	/**
	 * The type argument is a bit mask: 0x10 record, 2 audio, 8 media type and 1 video state. The
	 * 31 used by onCmdResult is 0x1F, so it refreshes every section here.
	 */
	protected void updateState(int type)
	{
        DevicePlayer player = (DevicePlayer)getPlayer();
		if(player == null) { return; }
		
        int state;

        if((type & 0x10) != 0) {
            state = player.getRecordState();
            // State 3 means recording: the timer is added again on each such update and the clock
            // is created only once. Any other state removes the timer and resets the text.
            if(state == 3) {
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
        
        if((type & 2) != 0) {
        	state = player.getAutioState();
            if(state == 3) {
            	mControlBar.setAudioSelected(true);
            } else {
            	mControlBar.setAudioSelected(false);
            }
        }
        
        if((type & 8) != 0) {
        	mMediaType = player.getMediaType();
        	// Only type 2 gets the HD icon; type 1 and any other value show the LD icon.
        	if(mMediaType == 1) {
        		mControlBar.setStreamImageres(R.drawable.play_stream_ld);
        	} else if(mMediaType == 2){
        		mControlBar.setStreamImageres(R.drawable.play_stream_hd);
        	} else {
        		mControlBar.setStreamImageres(R.drawable.play_stream_ld);
        	}
        }
        
        if((type & 1) != 0) {
            // Video states 1 and 6 keep the loading shade and disabled buttons; any other state
            // removes the shade and the image overlay.
            int videoState = player.getVideoState();
            if(videoState == 1 || videoState == 6) {
                setPlayStatus(true);
                setBtnEnabled(false);
            } else {
            	setPlayStatus(false);
            	mPlayImage.setVisibility(View.GONE);
            }
        }
	}
	
    /**
     * Built without a Looper argument, so it runs on the creating thread's looper. In live mode
     * the first frame's timestamp, in seconds times 1000, becomes the anchor for elapsed stream
     * time. Example: first arg1 100, then 105, gives mStartPlayTime + 5000 ms. postDirectionCmd
     * also posts here.
     */
    @SuppressLint("HandlerLeak")
    final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == MSG_UPDATE_TIME && !mTimeAxisScrolling)
            {
                long curTime;
                if(isLivePlay()) {
                    if(mFirstFrameTime <= 0) {
                    	mFirstFrameTime = msg.arg1 * 1000L;
                    }
                    curTime = mStartPlayTime + (msg.arg1 * 1000L - mFirstFrameTime);
                } else {
                    DevicePlayer player = (DevicePlayer)getPlayer();
                }

            }
        }
    };
    
    /** 设置当前设备开启关闭 */
    private void setDeviceTurnon() {
    	// The switch shows state 2 while the request is pending and state 3 on failure. On success
    	// the device is marked on locally, both fields set to 1, and live play restarts.
    	mStatusSwitch.setState(2);
    	DeviceMgr.getCurrInstance().modifyDeviceon(mDeviceItem, new HttpResult.OnCommonListener() {
			@Override
			public void onResult(int code) {
				if(NetUtil.IsSuccess(code)) {
					mDeviceItem.device_on = 1;
					mDeviceItem.device_status = 1;
					
					if(isLivePlay() && isFragmentValid()) {
						startPlay(mSelectedChannel, 0);
                    }
				} else if(isFragmentValid()) {
					mStatusSwitch.setState(3);
					UIHelper.showToast(mContext, R.string.tip_play_failed_on_camera);
				}
			}});
    }
    
    /**
     * Needs both the bean and the first-frame image taken in onCmdResult type 13; a failed
     * recording is stored as an image instead. The bean is cleared in every case, so a second save
     * for the same recording does nothing.
     */
    private void saveRecording(boolean isOk) {
		if(mRecordBean != null && mRecordBean.image != null) {
			if(!isOk) { //保存录像失败时保存为图片
				mRecordBean.setType(0);
			} 
			MediaTable.getCurrInstance().startInsert(mRecordBean.media, mRecordBean.image, new MediaTable.OnInsertListener(){
				@Override
				public void onResult(boolean isSuccess, MediaItem bean) {
					if(isFragmentValid()) {
						if(isSuccess) {
							if(bean.isVideo()) {
								 UIHelper.showToast(mContext, R.string.tip_record_save_success);
							} else {
								UIHelper.showToast(mContext, R.string.tip_record_saved_as_image);
							}
						} else {
							 UIHelper.showToast(mContext, R.string.tip_record_save_failed);
						}
					}
				}});
		}
		mRecordBean = null;
	}
    
    @Override
    public void onVideoData(byte[] y, byte[] u, byte[] v, int offset_time) 
    {
        super.onVideoData(y, u, v, offset_time);

        // Only a change of timestamp posts a message. Example: ten frames stamped 42 produce one
        // update and the next stamp 43 one more.
        if(mLastFrameTime != offset_time) {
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

        // Same timestamp check as onVideoData, sharing mLastFrameTime, for frames delivered as
        // RGB.
        if(mLastFrameTime != offset_time) {
            Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
            msg.arg1 = offset_time;
            mLastFrameTime = offset_time;
            mHandler.sendMessage(msg);
        }
    }

	/**
	 * Ignored once the fragment is no longer valid, since each case touches views.
	 */
	@Override
	public void onCmdResult(int type, boolean success, String info)
	{
		if(!isFragmentValid()) { return; }
		
		switch(type)
		{
		case 1:
			setBtnEnabled(success);
			if(success) {
				updateState(31);
			} else {
				updateState(1);
				// Only an info of "Device is offline", in any letter case, shows the offline text;
				// null, empty or any other text shows the timeout text.
				if(TextUtils.isEmpty(info) || !info.equalsIgnoreCase("Device is offline")) {
					setFailedStatus(R.string.tip_play_connection_timeout);
				} else {
					setFailedStatus(R.string.tip_device_offline);	
				}
			}
			break;
			
		case 2:
			if(success) {
				setBtnEnabled(false);
				updateState(31);
			}
			break;
			
		case 5:
			if(mLoadingDlg != null && mLoadingDlg.isShowing()) {
				mLoadingDlg.dismiss();
			}
			if(success) {
				updateState(8);
			} else {
                UIHelper.showToast(mContext, info);
			}
			break;
			
		case 6:
		case 7:
			if(success) {
				updateState(2);
			} else {
                UIHelper.showToast(mContext, info);
			}
			break;
			
		case 8:
			if(success) {
				// Audio is sent only if the user is still talking; a hold-to-talk release before
				// the channel opened has already cleared mIsTalking. The talk button is re-enabled
				// whether or not the channel opened.
				if(mIsTalking) {
					startSendTalkData(mControlBar.ptCtrl_2, mControlBar.lsCtrl);
				}
				
				if(ScreenUtil.isLandscapeScreen(mContext)) {
					 mTvLandscapeTalkInitializing.setVisibility(View.VISIBLE);
				}
				
			} else {
                UIHelper.showToast(getActivity(), R.string.open_talking_failed);
			}
			
			mControlBar.setTalkEnabled(true);
			break;
		
		case 9:
			if(success) {
				stopTalk();
				
				if(ScreenUtil.isLandscapeScreen(mContext)) {
					mTvLandscapeTalkInitializing.setVisibility(View.GONE);
				}
			}
			break;
			
		case 10:
			if(!success) {
				stopTalk();
				
				if(ScreenUtil.isLandscapeScreen(mContext)) {
					mTvLandscapeTalkInitializing.setVisibility(View.GONE);
				}
				
				// This exact server text, in any letter case, is replaced by a localized tip;
				// other texts are shown as received.
				if(info.equalsIgnoreCase("Talk is not enable")) {
					info = getResources().getString(R.string.tip_play_talk_switch_not_turnon);
				} 
				
                UIHelper.showToast(mContext, info);
			}
			break;
			
		case 13:
			if(success) {
				mControlBar.setStreamEnabled(false);
				updateState(16);
				// The stream cannot be changed while recording, and the snapshot taken now becomes
				// the thumbnail that saveRecording needs.
				if(mRecordBean != null) {
					mRecordBean.image = getSnapshot(-1, -1); // 录像第一张图
				}
			} else {
                UIHelper.showToast(mContext, info);
			}
			break;
			
		case 14:
			// The stream button comes back only if playback is still running; the recording is
			// then saved or kept as an image according to success.
			if(IsPlaying()) {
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
	
	@Override
	public void onReceiveMsg(int msg, String info) 
	{
		if(!isFragmentValid()) { return; }

		switch(msg)
		{
		// Message 65535 disables all buttons; 65537 refreshes the record state and saves the
		// recording as a success.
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
	public void onStateChange(int type, int info)
	{
		// The player's type is passed through unchanged as the updateState bit mask.
		if(!isFragmentValid()) { return; }
		
		updateState(type);
	}
	
	/**
	 * Current device time in ms; see onCreate for how mTimeOffset is built.
	 */
	private long calcDeviceTime() {
		return System.currentTimeMillis() + mTimeOffset;
	}
	
	/**
	 * Clearing the first-frame time makes the next live frame become the new anchor in mHandler.
	 */
	private void resetPlayTime() {
		mFirstFrameTime = -1;
		mStartPlayTime = calcDeviceTime();
	}
	
	/**
	 * Only asks the player to open talk; audio capture starts later, when onCmdResult reports type
	 * 8 success.
	 */
	private void startTalk() {
		DevicePlayer player = (DevicePlayer)getPlayer();
		if(player != null) {
			// 开启服务器对讲
			player.startTalk();
			mIsTalking = true;
			
			mTvTalkTip.setText(R.string.txt_talkback_initiating);
			mControlBar.setTalkSelected(true);
		}
	}
	
	/**
	 * mIsTalking is cleared first so a late type 8 result does not start sending. Capture is
	 * stopped and released before the player's talk is closed, and the recorder is then dropped.
	 */
	private void stopTalk() {
		mIsTalking = false;
		
		mControlBar.setTalkSelected(false);
		// 根据双工单工设置文字
		if(isDuplexTalk()) {
			mTvTalkTip.setText(R.string.txt_talkback_click_talk);
		} else {
			mTvTalkTip.setText(R.string.txt_talkback_hold_talk);
		}

		if(mPtAnimTalk != null && mPtAnimTalk.isRunning()) {
			mPtAnimTalk.stopAnimation(true);
		}

		if(mLsAnimTalk != null && mLsAnimTalk.isRunning()) {
			mLsAnimTalk.stopAnimation(true);
		}
		
		startSpeaking(false);
		if(mAudioSpeaker !=null){
			mAudioSpeaker.Release();
		}
		DevicePlayer player = (DevicePlayer)getPlayer();
		player.stopTalk();
		
		mAudioSpeaker = null;
	}
	
	/** 开启语音传送 */
	protected void startSpeaking(boolean bOpen) {
		// Does nothing while no recorder exists, for example before type 8 success or after
		// stopTalk.
		if(mAudioSpeaker != null && bOpen) {
			mAudioSpeaker.startTalk();	
		} else if (mAudioSpeaker != null && !bOpen){
			mAudioSpeaker.stopTalk();
		}
	}
	
	/**
	 * Both parents are needed because each holds a btn_talk view that becomes an animated button.
	 * Any earlier recorder is released before a new one is made, so only one capture feeds the
	 * player, and each captured buffer goes straight to sendTalkData.
	 */
	private void startSendTalkData(View ptParent, View lsParent) {
		if(ptParent == null || lsParent == null) { return; }
		
		mTvTalkTip.setText(R.string.txt_talkback_talking);
		mPtAnimTalk = (AnimateImage)ptParent.findViewById(R.id.btn_talk);
		mPtAnimTalk.setImageResources(Resource.IDS_CAMERA_TALK_ANIMATE);
		
		mLsAnimTalk = (AnimateImage)lsParent.findViewById(R.id.btn_talk);
		mLsAnimTalk.setImageResources(Resource.IDS_CAMERA_TALK_ANIMATE);
		
		mPtAnimTalk.setOnAnimationListener(this);
		mLsAnimTalk.setOnAnimationListener(this);
		
		mPtAnimTalk.startAnimation(280, true);
		mLsAnimTalk.startAnimation(280, true);

		// 开启本地音频采集发送
		final DevicePlayer player = (DevicePlayer)getPlayer();
		if(mAudioSpeaker != null) {
			mAudioSpeaker.Release();
		}

		mAudioSpeaker = new AudioRecorder(new AudioRecorder.OnAudioDataListener()
		{
			@Override
			public void onAudioData(byte[] data, int len) {
                player.sendTalkData(data, len);
			}
		});
		
		startSpeaking(true);
	}
	
	/**
	 * Press starts talk and release or cancel stops it. Touches on disabled buttons return false
	 * and are not consumed.
	 */
	final View.OnTouchListener mTalkTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			if(v.isEnabled()) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					startTalk();
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopTalk();
					break;
				}
				ret = true;
			}
			
			return ret;
		}
	};

    /** ptz控制栏 */
	class OnPtzTouchListener implements View.OnTouchListener
    {
		/**
		 * Last direction sent, 0 meaning stop, so repeated DOWN or MOVE events on the same button
		 * send no duplicate commands.
		 */
		private int mCurrCmd = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				// MOVE reads the same view's id again, so after DOWN it normally sends nothing; UP
				// and CANCEL always send a stop. Returning true keeps the whole gesture on this
				// view.
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					int cmd = getCmd(v.getId());
					if(mCurrCmd != cmd) {
						mCurrCmd = cmd;
						postDirectionCmd(mCurrCmd);
					}
					
					v.setPressed(true);
					break;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mCurrCmd = 0;
					postDirectionCmd(mCurrCmd);
					
					v.setPressed(false);
					break;
					
				case MotionEvent.ACTION_MOVE:
					int moveCmd = getCmd(v.getId());
					if(mCurrCmd != moveCmd) {
						mCurrCmd = moveCmd;
						postDirectionCmd(mCurrCmd);
					}
					break;
				}
			} catch(Exception e) {
			}
			
			return true;
		}
    }
	
	/**
	 * Acts only when a different channel is picked: it tells CameraPlayActivity, resets zoom,
	 * shows that channel's stored image and restarts playback when the device is playable.
	 */
	final class OnChannelCallBack implements ScrollGridView.OnSelectListener
	{
		@Override
		public void onSelected(int index, boolean selected) {
			if(mSelectedChannel != index) {
				Activity activity = getActivity();
				if(activity instanceof CameraPlayActivity) {
					((CameraPlayActivity)activity).onChannelCallback(index);
				}
				if(mPlayView != null){
					mPlayView.resetScale();
					mPlayImage.setImageBitmap(null);
					mPlayImage.setVisibility(View.VISIBLE);
					ImageMgr.setDeviceImage(mPlayImage, mDeviceItem, index);
				}
				if(deviceStatus() == DEV_STATUS_VALID) {
					startPlay(index, 0);
				}
			}
		}
	}
	
	/**
	 * Sent after 10 ms on mHandler; any failure, such as a missing player, is printed rather than
	 * thrown.
	 */
	protected void postDirectionCmd(final int cmd){
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					DevicePlayer player = (DevicePlayer)getPlayer();
					player.PtzConfig(cmd,0,0,null);
							
				}	catch(Exception e) {
					e.printStackTrace();
				}
			}
		}, 10);
	}
	
	/**
	 * Ids other than the four direction buttons give 0, the stop command.
	 */
	private static int getCmd(int id) {
		// 0 = 停止, 1 = 左, 2 = 右, 3 = 上, 4 = 下
		int cmd = 0;

		switch(id) {
		case R.id.iv_ptz_left:
			cmd = 1;
			break;
		case R.id.iv_ptz_right:
			cmd = 2;
			break;
		case R.id.iv_ptz_top:
			cmd = 3;
			break;
		case R.id.iv_ptz_bottom:
			cmd = 4;
			break;
		}

		return cmd;
	}
	
	/**
	 * Hides the PTZ panel only in portrait during live play; INVISIBLE keeps its space in the
	 * layout.
	 */
	final IntervalTimer.OnTimerListener mHidePtzCtrlTimer = new IntervalTimer.OnTimerListener() {
		@Override
		public void onTimer(int times) {
			if(isFragmentValid() && isLivePlay() && 
					getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mControlBar.setPtzVisibility(View.INVISIBLE);
			}
		}};
		
	/**
	 * Toggles the landscape bar rather than hiding it, and skips this while talking so the talk
	 * controls stay visible.
	 */
	final IntervalTimer.OnTimerListener mHideLsCtrlTimer = new IntervalTimer.OnTimerListener() {
		@Override
		public void onTimer(int times) {
			if(isFragmentValid() && !mIsTalking && 
					getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mControlBar.switchLsVisibility();
			}
		}};
		
	/**
	 * Adds one second per tick; does nothing once recording has stopped and mRecordingTime is
	 * null.
	 */
	final IntervalTimer.OnTimerListener mRecordTimer = new IntervalTimer.OnTimerListener() {
		
		@Override
		public void onTimer(int times) {
            if(mRecordingTime != null) {
                mRecordingTime.addSeconds(1);
                mTvRecordTime.setText(mRecordingTime.toString());
            }
        }
	};
	
	/**
	 * A drag that ends on its starting time changes nothing. Otherwise play switches to playback
	 * and starts at the dropped time. Scrolling is cleared only while the fragment is valid.
	 */
	final TimeAxisView.OnTimeDragListener mOnTimeDragListener = new TimeAxisView.OnTimeDragListener(){
		private long mStartScrollTime = 0;
		
		@Override
		public void onStart(long currTime) {
			mTimeAxisScrolling = true;
			mStartScrollTime = currTime;
		}

		@Override
		public void onFinish(final long currTime) {
			if(isFragmentValid()) {
				if(mStartScrollTime != currTime){
					// 设置到回放状态
					switchPlayType(false);
					startPlay(mSelectedChannel, currTime);
				}
				
				mStartScrollTime = 0;
				mTimeAxisScrolling = false;
			}
		}};

	/**
	 * In landscape a pending auto-hide scheduled under 3000 ms ago is cancelled so the bar stays
	 * up during talk, and the initializing text fades to "talking". Each orientation animates its
	 * own wave pair.
	 */
	@Override
	public void onAnimationStart() {
		if(ScreenUtil.isLandscapeScreen(mContext)) {
			if(System.currentTimeMillis() - mHideLsCtrlTimerStart < 3000) {
				removeTimer(mHideLsCtrlTimer);
			}
			
			mIvTalkingWaving1Ls.setVisibility(View.VISIBLE);
			mIvTalkingWaving2Ls.setVisibility(View.VISIBLE);
			mIvTalkingWaving1Ls.startAnimation(AnimationUtil.getFirstTalkingWaveAnimation());
			mIvTalkingWaving2Ls.startAnimation(AnimationUtil.getSecondTalkingWaveAnimation());
			
			AnimationUtil.dispearTextAnimation(mTvLandscapeTalkInitializing, getContext().getResources().getString(R.string.txt_talkback_talking));
		} else {
			mIvTalkingWaving1.setVisibility(View.VISIBLE);
			mIvTalkingWaving2.setVisibility(View.VISIBLE);
			mIvTalkingWaving1.startAnimation(AnimationUtil.getFirstTalkingWaveAnimation());
			mIvTalkingWaving2.startAnimation(AnimationUtil.getSecondTalkingWaveAnimation());
		}
	}
	
	/**
	 * Hides both wave pairs and clears every wave animation, so setScreenState will not carry a
	 * stale animation across a rotation.
	 */
	@Override
	public void onAnimationStop() {
		
		mIvTalkingWaving1Ls.setVisibility(View.GONE);
		mIvTalkingWaving2Ls.setVisibility(View.GONE);
		
		mIvTalkingWaving1.setVisibility(View.GONE);
		mIvTalkingWaving2.setVisibility(View.GONE);
		
		if(mIvTalkingWaving1.getAnimation() != null || mIvTalkingWaving1Ls.getAnimation() != null) {
        	mIvTalkingWaving1.clearAnimation();
    		mIvTalkingWaving1Ls.clearAnimation();
    		mIvTalkingWaving2.clearAnimation();
    		mIvTalkingWaving2Ls.clearAnimation();
        }
	}
}
