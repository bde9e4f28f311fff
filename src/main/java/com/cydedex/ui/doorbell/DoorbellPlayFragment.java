/*
 * Shows a doorbell's live video in a player fragment and runs the incoming-call screen on top of
 * it. The device item comes in through the fragment arguments. On resume, a chain of Handler
 * messages fetches fresh device info, wakes a sleeping device if needed, and then starts the
 * player. Each player callback (onCmdResult, onStateChange, onReceiveMsg) ends in updateState,
 * which maps state bit flags onto the control bar, talk tip, record timer and loading shade.
 * Call-state changes from CallingController arrive in updateCallState, which swaps between the
 * calling layout and the media controls. For devices that support sleep, a once-per-second message
 * that reschedules itself closes the screen when a keep-alive budget runs out, unless the user
 * extends it.
 */
package com.cydedex.ui.doorbell;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.audio.AudioRecorder;
import com.cydedex.common.Resource;
import com.cydedex.common.SimpleTime;
import com.cydedex.data.DLampItem;
import com.cydedex.data.DbellItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.MediaItem;
import com.cydedex.database.MediaTable;
import com.cydedex.engine.DbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.ImageMgr;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.util.AnimationUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.YuvImgView;
import com.cydedex.support.widget.YuvPlayView;
import com.cydedex.ui.activity.ShareDeviceActivity;
import com.cydedex.ui.media.CameraBar;
import com.cydedex.ui.media.DevicePlayFragment;

import org.json.JSONObject;

/**
 * Handles clicks for every control, receives call-state changes from CallingController, and
 * listens to the talk-button animation so it can show the wave images beside it.
 */
@SuppressLint("ValidFragment")
public class DoorbellPlayFragment extends DevicePlayFragment implements View.OnClickListener, CallingController.CallStateListener,
		AnimateImage.OnAnimationStatusListener {
	
	/**
	 * One-time swipe hint for 16:9 devices, shown only while the Profile flag is still 0. It is
	 * hidden on its first touch or by a portrait tap on the play area.
	 */
	protected View mSwipeView = null;
	
	/**
	 * Still device image placed over the play view before video arrives. updateState hides it once
	 * the video state is anything other than 1 or 6.
	 */
	protected YuvImgView mPlayImage = null;
	
	/**
	 * onResume reads this flag to skip the info request and go straight to playback.
	 */
	private boolean isDeviceRefreshed = false; // 通过http接口获取数据成功过
	
	/** 触发dbell休眠的时间为 30s */
	private static final int TIME_SLEEP_STEP_TIME = 30;
	/** 持续更新保活时间的频率为 1000ms */
	public static final int DEF_UPDATE_RECORD_INTERVAL = 1000;
	
	/**
	 * Tick count of the sleep message at which the screen finishes. It is set to 30 when video
	 * starts and raised by 30 with each continue tap.
	 */
	private int mSleepDeviceKeepTime = 0;
	
	protected DeviceItem mDeviceItem = null;
	
	/**
	 * Pending recording. It is created when recording starts, gets its snapshot image when the
	 * start-record result arrives, and is consumed and cleared by saveRecording.
	 */
	protected RecordBean mRecordBean = null;
	
	/**
	 * Elapsed recording time, non-null only while the record state is 3. mRecordTimer adds one
	 * second to it per tick.
	 */
	protected SimpleTime mRecordingTime = null;
	
	/**
	 * Microphone capture that forwards each buffer to the player as talk data. It exists only
	 * between a successful video start and a stop, teardown or unInitialize.
	 */
	protected AudioRecorder mAudioSpeaker = null;
	
	/**
	 * Media type last read from the player on a stream update, -1 until the first one.
	 */
	protected int mMediaType = -1;
	
	private DeviceMgr mDeviceMgr = null;

	protected CameraBar mControlBar;
	protected View mShadeView;
	protected View mLoadingView;
	protected View mStatusView;
	protected ImageView mIvStatus;
	protected TextView mTvStatus;
	protected LoadingSwitch mStatusSwitch;
	protected TextView mTvRecordTime;
	protected TextView mTvTalkTip;

	/** 设备状态 */
	private static final int DEV_STATUS_VALID = 0;
	/**
	 * Return values of deviceStatus. startPlay starts the stream for the valid value and shows a
	 * matching status screen for each of the others.
	 */
	private static final int DEV_STATUS_LIMITED = 1;
	private static final int DEV_STATUS_OFFLINE = 2;
	private static final int DEV_STATUS_TURNOFF = 3;
	
	/**
	 * Stores the device item serialized under "device_item", which onCreate reads back.
	 * initFragment also looks for a "call_state" entry, which this factory does not set.
	 */
	public static DoorbellPlayFragment getInstance(DeviceItem item) {
		DoorbellPlayFragment fragment = new DoorbellPlayFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", item);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Later methods dereference this item directly, so the arguments need a "device_item"
		// entry.
		mDeviceItem = (DeviceItem) serializeFromArguments("device_item");
		mDeviceMgr = DeviceMgr.getCurrInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		// Automatic orientation is turned on only when isWideScreen reports a 16:9 device.
		setAutoOrientation(isWideScreen(mDeviceItem));
		View layout = inflater.inflate(R.layout.fragment_doorlbell, container, false);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return layout;
	}

	@Override
	public YuvPlayView onGetPlayView(View container) {
		// The live view and the still image both send taps to onClick, which passes them to
		// onPlayViewClick.
		YuvPlayView playView = (YuvPlayView) container.findViewById(R.id.yuv_play_view);
		mPlayImage = (YuvImgView) container.findViewById(R.id.yuv_play_image);
		playView.setOnClickListener(this);
		mPlayImage.setOnClickListener(this);
		return playView;
	}

	@Override
	public VideoPlayer createVideoPlayer(Bundle oldState) {
		// The rest of the fragment casts getPlayer() to DbellPlayer, so the engine has to be of
		// this type.
		return new DbellPlayer(mDeviceItem);
	}

	@Override
	public void initView(View root, Bundle savedInstanceState) {
		mContainerBaseAction = root.findViewById(R.id.control_container_1);
		mContainerMedia = root.findViewById(R.id.control_container_2);
		View lsCtrl = root.findViewById(R.id.control_landscape);
		View lsExitFullScreen = root.findViewById(R.id.iv_landscape_exit_screen);
		
		mTvRecordTime = (TextView) root.findViewById(R.id.tv_record_time);

		mShadeView = root.findViewById(R.id.video_shade_layer);
		mSwipeView = root.findViewById(R.id.video_swipe_tip);
		mLoadingView = mShadeView.findViewById(R.id.loading_container);
		mStatusView = mShadeView.findViewById(R.id.status_container);
		mIvStatus = (ImageView) mShadeView.findViewById(R.id.iv_dev_status);
		mTvStatus = (TextView) mShadeView.findViewById(R.id.tv_dev_status);
		mStatusSwitch = (LoadingSwitch) mShadeView.findViewById(R.id.status_switch);
		mTvTalkTip = (TextView) mContainerMedia.findViewById(R.id.tv_talk_tip);

		// The portrait and landscape talk buttons share the same animation frames, and
		// startTalking starts and stops both together.
		mAnimPtTalk = (AnimateImage) mContainerMedia.findViewById(R.id.btn_talk);
		mAnimPtTalk.setImageResources(Resource.IDS_TALK_ANIMATE);
		mAnimLsTalk = (AnimateImage) lsCtrl.findViewById(R.id.btn_talk);
		mAnimLsTalk.setImageResources(Resource.IDS_TALK_ANIMATE);
		mControlBar = new CameraBar(mContainerBaseAction, mContainerMedia, lsCtrl, lsExitFullScreen);
		
		mRlCallingActionBar = (RelativeLayout) root.findViewById(R.id.calling_ll_actionbar);
		mIBtnHangup = (ImageButton) root.findViewById(R.id.calling_ibt_hang_up);
		mTvCallingTitle = (TextView) root.findViewById(R.id.calling_tv_title);
		mContainerCalling = root.findViewById(R.id.doorbell_container_calling);
		mTvVoiceMsg = (TextView) root.findViewById(R.id.calling_tv_voice_msg);
		mTvRefuse = (TextView) root.findViewById(R.id.calling_tv_refuse);
		mTvAccept = (TextView) root.findViewById(R.id.calling_tv_accept);
		
		mFlAnimatedWave = (FrameLayout) root.findViewById(R.id.fl_animated_wave);
		mIvTalkingWaving1Ls = (ImageView) root.findViewById(R.id.iv_talking_wave1_landscape);
		mIvTalkingWaving2Ls = (ImageView) root.findViewById(R.id.iv_talking_wave2_landscape);
		mIvTalkingWaving1 = (ImageView) root.findViewById(R.id.iv_talking_wave1);
		mIvTalkingWaving2 = (ImageView) root.findViewById(R.id.iv_talking_wave2);
		mTvLandscapeTalkInitializing = (TextView) root.findViewById(R.id.tv_landscape_talk_initializing);
		
		mBtnContinuePlay = root.findViewById(R.id.btn_continue_play);
		// The receiver is registered on the application context here and removed again in
		// onDestroyView.
		registerBroadcastReceiver();
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		mTvCallingTitle.setText(mDeviceItem.device_name);
		mCallingController = CallingController.getInstance(getContext());
		mCallingController.setCallStateListener(this);
		Bundle bundle = getArguments();
		// A call_state of 1 means the screen was opened for a ringing call.
		// needKeepActivityWhenCallingEnd is then cleared, so ending or timing out that call
		// finishes the screen instead of returning to live video.
		if (bundle.containsKey("call_state")) {
			int callState = bundle.getInt("call_state", 0);
			if (callState == 1) {
				needKeepActivityWhenCallingEnd = false;
			}
			mCallingController.updateCallState(callState);
		}
		initListener();
		
		// Devices with extension 27 toggle talk by tapping, with a 500 ms debounce in onClick.
		// Other devices talk only while the button is held, through mTalkTouchObserver.
		if (isSupportDuplexTalk()) {
			mTvTalkTip.setText(R.string.txt_talkback_click_talk);
			mControlBar.setTalkClickListener(this);
		} else {
			mTvTalkTip.setText(R.string.txt_talkback_hold_talk);
			mAnimPtTalk.setOnTouchListener(mTalkTouchObserver);
			mAnimLsTalk.setOnTouchListener(mTalkTouchObserver);
		}
		
		// Sharing is offered only to the owner of the device.
		if (!mDeviceItem.isOwned()) {
			mControlBar.setShareEnabled(false);
		}
		// The fullscreen switch is kept only for 16:9 devices.
		if (!isWideScreen(mDeviceItem)) {
			mControlBar.setScreenEnabled(false);
			mControlBar.setScreenVisiblity(View.GONE);
		}
		
		ImageMgr.setDeviceImage(mPlayImage, mDeviceItem, 0);
		showSwipeViewIfNecessary();
		// Controls stay disabled until updateState sees video state 3.
		setBtnEnabled(false);
		if (mDeviceItem != null && !mDeviceItem.isOwned()) {
			mTvVoiceMsg.setVisibility(View.GONE);
		}
		
		// 16:9 devices fill the height at ratio 16/9 (1.7777778). Other devices fill both axes at
		// 9/16 (0.5625).
		mPlayView.setScaleType(isWideScreen(mDeviceItem) ? YuvPlayView.ScaleType.FIT_Y : YuvPlayView.ScaleType.FIT_XY);
		mPlayView.setViewRatio(isWideScreen(mDeviceItem) ? 1.7777778f : 0.5625f);
		mPlayImage.setViewRatio(isWideScreen(mDeviceItem) ? 1.7777778f : 0.5625f);
		// The shade with the loading spinner stays up until the first video update clears it.
		setPlayStatus(true);
	}
	
	/**
	 * Shows the hint only for 16:9 devices and only once. The Profile key "video_swipe_tip" is
	 * written as 1 on the first show, so later openings read 1 and skip it.
	 */
	private void showSwipeViewIfNecessary() {
		if (!isWideScreen(mDeviceItem) || mSwipeView == null) {
			return;
		}

		final String key = "video_swipe_tip";
		int showed = Profile.readInt(key, 0);
		if (showed == 0) {
			mSwipeView.setVisibility(View.VISIBLE);
			Profile.writeInt(key, 1);
			mSwipeView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
	                final int action = event.getAction() & MotionEvent.ACTION_MASK;
	                switch (action) {
	                    case MotionEvent.ACTION_DOWN:
	                		mSwipeView.setVisibility(View.GONE);
	                    	break;
	                }

					return false;
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// After a successful refresh, playback restarts directly. The stop that onPause posted 120
		// ms later is removed first, so it cannot stop the session being started. Before any
		// refresh has succeeded, message 2 starts the refresh, wake and play chain.
		if (isDeviceRefreshed) {
			mHandler.removeMessages(5);
			mHandler.sendEmptyMessage(4);
		} else {
			mHandler.sendEmptyMessage(2);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mHandler.sendEmptyMessageDelayed(5, 120); // 稍微给点时间停止当前播放
	}
	
	@Override
	public void onDestroyView() {
		// Unregisters before the views go, matching the registration in initView.
		unRegisterBroadcastReceiver();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// A call still ringing in state 1 is refused. A call in state 2, where the hang-up button
		// is shown, is hung up and moved to state 4. The player is then stopped before the base
		// class is destroyed.
		switch (mCallingController.getCallState()) {
			case 1:
				mCallingController.refuseCall();
				break;
				
			case 2:
				((DbellPlayer) getPlayer()).hangUp();
				mCallingController.updateCallState(4);
				break;
		}
		if (getPlayer() != null) {
			getPlayer().stopPlay();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onBackPressed() {
		// Back first ends a call in state 1 or 2. On a screen opened normally, the press is then
		// consumed so the user stays on live video. On a screen opened for a ringing call, it
		// falls through to the default back handling.
		switch (mCallingController.getCallState()) {
			case 1:
				mCallingController.refuseCall();
				if (needKeepActivityWhenCallingEnd) {
					return true;
				}
				break;
				
			case 2:
				((DbellPlayer) getPlayer()).hangUp();
				mCallingController.updateCallState(4);
				if (needKeepActivityWhenCallingEnd) {
					return true;
				}
				break;
		}
		return super.onBackPressed();
	}

	/**
	 * Shortcut for a failure status with the failed icon and no turn-on switch.
	 */
	protected void setFailedStatus(final int strId) {
		setDeviceStatus(R.drawable.play_status_failed, strId, false);
	}
	
	/**
	 * Replaces the loading spinner with a status icon and text on an opaque black shade. The
	 * turn-on switch appears only when requested and the user owns the device, because only its
	 * click reaches setDeviceTurnon.
	 */
	protected void setDeviceStatus(final int imgId, final int strId, boolean showSwitch) {
		mLoadingView.setVisibility(View.GONE);
		if (showSwitch && mDeviceItem.isOwned()) {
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
	 * Shows or hides the translucent loading shade and resets it to the spinner. When
	 * needKeepActivityWhenCallingEnd is set and the call state is not 0, loading is forced to
	 * false, so the shade stays hidden during the call.
	 */
	protected void setPlayStatus(boolean loading) {
		if (needKeepActivityWhenCallingEnd && mCallingController.getCallState() != 0) {
			loading = false;
		}
		mStatusSwitch.setVisibility(View.GONE);
		mIvStatus.setVisibility(View.GONE);
		mTvStatus.setVisibility(View.GONE);
		mStatusView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mShadeView.setBackgroundResource(R.drawable.bg_doorbell_shade_view);
		mShadeView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Starts the realtime stream only when deviceStatus reports a valid device. Each other status
	 * shows its static screen instead. A limited share also disables the stream button, and only
	 * the turned-off status offers the switch.
	 */
	protected void startPlay() {
		switch (deviceStatus()) {
			case DEV_STATUS_VALID:
				setPlayStatus(true);
				DbellPlayer playEngine = (DbellPlayer)getPlayer();
				if (playEngine != null) {
					playEngine.startRealplay(1);
				}
				break;
				
			case DEV_STATUS_LIMITED:
				setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_limited, false);
				mControlBar.setStreamEnabled(false);
				break;
				
			case DEV_STATUS_OFFLINE:
				setDeviceStatus(R.drawable.play_status_offline, R.string.txt_play_status_offline, false);
				break;
				
			case DEV_STATUS_TURNOFF:
				setDeviceStatus(R.drawable.play_status_turnoff, R.string.txt_play_status_turnoff, true);
				break;
		}
	}
	
	/**
	 * Checks in order: a device that is not owned and has livevideo_on 0 is limited, then an
	 * offline device, then a device that is switched off. For example, a shared device that is
	 * offline and has live video off reports limited, not offline.
	 */
	public int deviceStatus() {
		if (!mDeviceItem.isOwned() && mDeviceItem.livevideo_on == 0) {
			return DEV_STATUS_LIMITED;
		} else if (!mDeviceItem.isOnline()) {
			return DEV_STATUS_OFFLINE;
		} else if (!mDeviceItem.isDeviceon()) {
			return DEV_STATUS_TURNOFF;
		}
		return DEV_STATUS_VALID;
	}
	
	/**
	 * 是否支持睡眠
	 */
	private boolean isSupportSleep() {
		return mDeviceItem.isExtendValid(31);
	}
	
	/**
	 * 是否支持对讲
	 */
	private boolean isSupportDuplexTalk() {
		return mDeviceItem.isExtendValid(27);
	}

	@Override
	public void onClick(View v) {
		// All clicks are ignored until the player engine exists.
		if (mPlayEngine != null) {
			switch (v.getId()) {
				case R.id.yuv_play_view:
				case R.id.yuv_play_image:
					onPlayViewClick();
					break;
					
				case R.id.iv_landscape_exit_screen:
				case R.id.control_fullscreen:
					if (mOrientationControl != null) {
						mOrientationControl.onSwitchClick();
					}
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
					
				case R.id.calling_tv_voice_msg:
					// The voice message list is shown through the hosting DoorbellPlayActivity and
					// its fragment manager.
					mCallingController.showVoiceMsgList((DoorbellPlayActivity) getActivity(), ((DoorbellPlayActivity) getActivity()).getSupportFragmentManager());
					break;

				case R.id.calling_tv_refuse:
					mCallingController.refuseCall();
					break;
					
				case R.id.calling_tv_accept:
					mCallingController.acceptCall();
					break;
					
				// Extends the sleep budget by 30 ticks. For example, a tap at tick 22 with a
				// budget of 30 raises it to 60, so the button shows again at tick 50 and the
				// screen finishes at tick 60.
				case R.id.btn_continue_play:
					mBtnContinuePlay.setVisibility(View.GONE);
					mSleepDeviceKeepTime += TIME_SLEEP_STEP_TIME;
					break;
					
				case R.id.calling_ibt_hang_up:
					// Acts only on a call in state 2. The player hangs up first, then the
					// controller moves to state 4, which comes back through updateCallState.
					if (mCallingController.getCallState() == 2) {
						((DbellPlayer) getPlayer()).hangUp();
						mCallingController.updateCallState(4);
					}
					break;
					
				case R.id.btn_audio:
					onAudioClick();
					break;
					
				case R.id.btn_talk:
					// 防止连续点击对讲
					if (System.currentTimeMillis() - btn_talk_start_time >= 500) {
						// Only an accepted tap updates the timestamp, so rapid tapping still lets
						// one tap through every 500 ms.
						btn_talk_start_time = System.currentTimeMillis();
						onTalkbackClick();
					}
					break;
					
				case R.id.btn_share:
					onShareClick();
					break;
					
				case R.id.btn_stream:
					onStreamClick(v);
					break;
			}
		}
	}
	
	@Override
	public void unInitialize() {
		// Stops talk capture and releases the recorder before the base class cleanup runs.
		startTalking(false);
		openAudioRecord(false);
		super.unInitialize();
	}

	/**
	 * The switch shows state 2 while the request runs, then 1 on success or 3 on failure. On
	 * success, the local device_on and device_status are set to 1 before startPlay checks
	 * deviceStatus again.
	 */
	private void setDeviceTurnon() {
		mStatusSwitch.setState(2);
		mDeviceMgr.modifyDeviceon(mDeviceItem, new HttpResult.OnCommonListener() {

			@Override
			public void onResult(int result) {
				if (NetUtil.IsSuccess(result)) {
					mDeviceItem.device_on = 1;
					mDeviceItem.device_status = 1;
					mStatusSwitch.setState(1);
					if (isFragmentValid()) {
						startPlay();
					}
				} else if (isFragmentValid()) {
					mStatusSwitch.setState(3);
					UIHelper.showToast(getActivity(), R.string.tip_play_failed_on_camera);
				}
			}
		});
	}

	/**
	 * A recording is stored only if a snapshot image was captured when it began. A failed stop
	 * downgrades the entry with setType(0), and the toast then depends on whether the stored item
	 * is a video. The bean is cleared in every case, so the next recording starts fresh.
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

	/**
	 * A successful wake-up posts message 4 to start playback. A failure shows the generic
	 * play-failure status.
	 */
	private class OnWakeUpObserver implements HttpResult.OnCommonListener {

		@Override
		public void onResult(int result) {
			if (NetUtil.IsSuccess(result)) {
				mHandler.sendEmptyMessage(4);
			} else {
				setFailedStatus(R.string.tip_device_play_failure);
			}
		}
	}

	/**
	 * Only the online flag from the response is copied into the existing item. A sleeping device
	 * is then woken with message 3, and an awake one is played with message 4. Any error,
	 * including missing "data" in the JSON, ends in the play-failure status.
	 */
	private class OnGetDeviceInfoObserver implements HttpRequest.OnHttpResultListener {

		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			try {
				if (NetUtil.IsSuccess(result)) {
					// Set before parsing, so a later resume skips the refresh even if the parsing
					// below throws.
					isDeviceRefreshed = true;
					JSONObject dataObj = jsonObj.getJSONObject("data");
					DeviceItem item = DeviceItem.createFromJson(dataObj);
					mDeviceItem.device_online = item.device_online;
					if (mDeviceItem.isOnline()) {
						if (mDeviceItem.isOnSleepState()) {
							mHandler.sendEmptyMessage(3);
						} else {
							mHandler.sendEmptyMessage(4);
						}
					} else {
						setFailedStatus(R.string.tip_device_offline);
					}
				} else {
					setFailedStatus(R.string.tip_device_play_failure);
				}
			} catch (Exception e) {
				e.printStackTrace();
				setFailedStatus(R.string.tip_device_play_failure);
			}
		}
	}

	/**
	 * Runs the playback sequence on the main thread: refresh leads to wake or play, and play leads
	 * to the sleep ticks. Each step is posted as a message so callbacks and lifecycle methods can
	 * cancel or reorder pending steps.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2: // 刷新
					DeviceRequest.getDeviceInfo(mDeviceItem.physical_id, mDeviceItem.type(), new OnGetDeviceInfoObserver());
					break;
					
				case 4: // 开始播放
					startPlay();
					break;
					
				case 3: // 唤醒
					mDeviceMgr.wakeUpDevice(mDeviceItem.physical_id, new OnWakeUpObserver());
					break;
					
				case 5: // 停止播放
			    	// Cancels the sleep tick chain so it cannot finish the screen while playback
			    	// is stopped.
			    	mHandler.removeMessages(6);
			    	DbellPlayer player = (DbellPlayer) getPlayer();
			    	if (player != null) {
			    		setPlayStatus(false);
			    		player.stopPlay();
			    	}
			    	break;
			    	
			    case 6: // 休眠
			    	// arg1 counts ticks since video started. With a budget of 30, the continue
			    	// button shows at tick 20 and the screen finishes at tick 30. Every other tick
			    	// reschedules itself one second later with arg1 + 1.
			    	if (msg.arg1 == mSleepDeviceKeepTime) {
			    		finish();
			    		break;
			    	} else if (msg.arg1 == mSleepDeviceKeepTime - 10) {
			    		mBtnContinuePlay.setVisibility(View.VISIBLE);
			    	}
					Message aliveMsg = new Message();
					aliveMsg.what = 6;
					aliveMsg.arg1 = msg.arg1 + 1;
					sendMessageDelayed(aliveMsg, DEF_UPDATE_RECORD_INTERVAL);
					break;
			}
		};
	};
	
	private long btn_talk_start_time = 0; // 辅助存储上一次按下对讲时刻的时间戳
	/**
	 * Loading dialog shown while a stream switch is pending; command result 5 dismisses it.
	 */
	Dialog mLoadingDlg = null;

	// 按住对讲，松开停止
	final View.OnTouchListener mTalkTouchObserver = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A disabled button passes the touch on. Otherwise every event is consumed, so the
			// press is tracked through to its release. Down starts talk unless the state is
			// already 3, and up or cancel stops it unless the state is 0.
			if (!v.isEnabled()) {
				return false;
			}
			DbellPlayer player;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					player = (DbellPlayer) getPlayer();
					if (player.getTalkState() != 3) {
						player.startTalk();
					}
					break;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					player = (DbellPlayer) getPlayer();
					if (player.getTalkState() != 0) {
						player.stopTalk();
					}
					break;
			}
			return true;
		}
	};

	// 每秒更新录像时长
	final IntervalTimer.OnTimerListener mRecordTimer = new IntervalTimer.OnTimerListener() {

		@Override
		public void onTimer(int times) {
			// Ticks that arrive after recording ends are ignored, because updateState has already
			// cleared mRecordingTime.
			if (mRecordingTime != null) {
				mRecordingTime.addSeconds(1);
				mTvRecordTime.setText(mRecordingTime.toString());
			}
		}
	};

	/* control callers */
	protected void onShareClick() {
		// The share screen receives only the device's physical id.
		Intent intent = new Intent(mContext, ShareDeviceActivity.class);
		intent.putExtra("device_id", mDeviceItem.physical_id);
		startActivity(intent);
	}
	
	/**
	 * Acts only in record state 0, where it starts, or state 3, where it stops. Any other state
	 * ignores the tap. The image path is the record path plus ".jpg", and the snapshot itself is
	 * taken when the start-record result arrives.
	 */
	protected void onRecordClick() {
		DbellPlayer player = (DbellPlayer) getPlayer();
		int recordState = player.getRecordState();
		switch (recordState) {
			case 0:		// 停止时初始化
				String path = FileUtils.getRecordPathname(player.getDeviceId(), player.getChannel());
				mRecordBean = new RecordBean(path + ".jpg", path, mDeviceItem.device_name, mDeviceItem.physical_id, 0, mDeviceItem.channelCount());
				player.startRecord(path);
				break;
				
			case 3:	// 停止
				player.stopRecord();
				break;
		}
	}
	
	private void onAudioClick() {
		switchAudio();
	}

	/**
	 * A loading dialog that cannot be dismissed by touching outside stays up until command result
	 * 5. Talk in state 3 or 1 is stopped first. From media type 2, the player switches to stream 0
	 * for device type 1 and to stream 1 for other types; from any other media type it switches to
	 * 2.
	 */
	protected void onStreamClick(View v) {
		mLoadingDlg = DlgHelper.showLoadingDlg(getActivity());
		mLoadingDlg.setCanceledOnTouchOutside(false);
		
		DbellPlayer player = (DbellPlayer) getPlayer();
		int type = player.getTalkState();
		if (type == 3 || type == 1) {
			player.stopTalk();
		}
		
		if (player != null) {
			int mediaType = player.getMediaType();
			switch (mediaType) {
			case 2:
				if (mDeviceItem.type() == 1) {
					player.changeStream(0);
				} else if (mDeviceItem.type() != 1) {
					player.changeStream(1);
				}
				break;

			default:
				player.changeStream(2);
				break;
			}
		}
	}
	
	/**
	 * Toggles talk: states 0 and 2 start it, and states 1 and 3 stop it. A tap in state 1, which
	 * updateState shows with the initiating tip, therefore cancels a talk that is still starting.
	 */
	private void onTalkbackClick() {
		DbellPlayer player = (DbellPlayer) getPlayer();
		switch (player.getTalkState()) {
			case 0:
			case 2:
				player.startTalk();
				break;
				
			case 1:
			case 3:
				player.stopTalk();
				break;
		}
	}

	private void onSnapshotClick() {
		// The snapshot file is always named for channel 0 and saved through the base class
		// saveSnapshot.
		String path = FileUtils.getSnapPathname(mDeviceItem.physical_id, 0);
		MediaItem bean = new MediaItem(path, 0, mDeviceItem.device_name, mDeviceItem.physical_id, 0, 1);
		saveSnapshot(bean);
	}
	
	/**
	 * 单击播放区域
	 */
	private void onPlayViewClick() {
		// In portrait, a tap only dismisses a visible swipe hint. In landscape, it toggles the
		// landscape controls and the talk wave container together.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mSwipeView == null || mSwipeView.getVisibility() == View.GONE) {
				return;
			} else {
				mSwipeView.setVisibility(View.GONE);
			}
		} else {
			mControlBar.switchLsVisibility();
			if (mFlAnimatedWave.getVisibility() == View.GONE) {
				mFlAnimatedWave.setVisibility(View.VISIBLE);
			} else {
				mFlAnimatedWave.setVisibility(View.GONE);
			}
		}
	}
	/* control panel operator */

	private void setBtnEnabled(boolean enable) {
		// The talk tip uses INVISIBLE rather than GONE, so its space in the layout is kept while
		// controls are disabled.
		mControlBar.setAudioEnabled(enable);
		mControlBar.setRecordEnabled(enable);
		mControlBar.setTalkEnabled(enable);
		mControlBar.setSnapEnabled(enable);
		mTvTalkTip.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}
	
	private void openAudioRecord(boolean open) {
		// Calling this twice is harmless: opening creates the recorder only once, and closing
		// releases it only if it exists. The recorder holds the player that was current when it
		// was created and sends every buffer to it as talk data.
		if (open && mAudioSpeaker == null) {
			final DbellPlayer player = (DbellPlayer) getPlayer();
			mAudioSpeaker = new AudioRecorder(new AudioRecorder.OnAudioDataListener() {

				@Override
				public void onAudioData(byte[] data, int len) {
					player.sendTalkData(data, len);
				}
			});
		} else if (!open && mAudioSpeaker != null ) {
			mAudioSpeaker.Release();
			mAudioSpeaker = null;
		}
	}

	private void startTalking(boolean talk) {
		// Does nothing without a recorder, so talk updates that arrive before video starts leave
		// the animations alone. Starting runs both talk button animations at 280 with true.
		if (mAudioSpeaker != null && talk) {
			mAudioSpeaker.startTalk();
			if (mAnimPtTalk != null) {
				mAnimPtTalk.startAnimation(280, true);
			}
			if (mAnimLsTalk != null) {
				mAnimLsTalk.startAnimation(280, true);
			}
		} else if (mAudioSpeaker != null && !talk) {
			mAudioSpeaker.stopTalk();
			if (mAnimPtTalk != null) {
				mAnimPtTalk.stopAnimation(true);
			}
			if (mAnimLsTalk != null) {
				mAnimLsTalk.stopAnimation(true);
			}
		}
	}

	/**
	 * Flag bits choose which parts to refresh: 1 video, 2 audio, 4 talk, 8 stream, 0x10 record.
	 * For example, 7 refreshes video, audio and talk together. Each part reads its current state
	 * from the player rather than from the callback arguments.
	 */
	private void updateState(int flag) {
		final DbellPlayer player = (DbellPlayer) getPlayer();
		// 视频
		if ((flag & 1) != 0) {
			// Controls are enabled only in video state 3. States 1 and 6 keep the loading shade
			// up, and any other state removes both the shade and the still image.
			int type = player.getVideoState();
			setBtnEnabled(type == 3);
			if (type == 1 || type == 6) {
				setPlayStatus(true);
			} else {
				setPlayStatus(false);
				mPlayImage.setVisibility(View.GONE);
			}
		}
		// 对讲
		if ((flag & 4) != 0) {
			int type = player.getTalkState();
			// Talk state 3 starts capture and fades out the landscape initializing text. State 1
			// pauses capture and shows that text in landscape. Any other state stops capture and
			// restores the tip that matches the talk mode.
			if (type == 3) {
				startTalking(true);
				mTvTalkTip.setText(R.string.txt_talkback_talking);
				if (ScreenUtil.isLandscapeScreen(mContext)) {
					AnimationUtil.dispearTextAnimation(mTvLandscapeTalkInitializing, getContext().getResources().getString(R.string.txt_talkback_talking));
				}
			} else if (type == 1) {
				startTalking(false);
				mTvTalkTip.setText(R.string.txt_talkback_initiating);
				if (ScreenUtil.isLandscapeScreen(mContext)) {
					mTvLandscapeTalkInitializing.setVisibility(View.VISIBLE);
				}
			} else {
				startTalking(false);
				if (isSupportDuplexTalk()) {
					mTvTalkTip.setText(R.string.txt_talkback_click_talk);
				} else {
					mTvTalkTip.setText(R.string.txt_talkback_hold_talk);
				}
			}
		}
		// 声音
		if ((flag & 2) != 0) {
			int state = player.getAutioState();
			if (state == 3 ) {
				mControlBar.setAudioSelected(true);
			} else {
				mControlBar.setAudioSelected(false);
			}
		}
		// 录像
		if ((flag & 0x10) != 0) {
			int state = player.getRecordState();
			if (state == 3) {
				// Created only when missing, so repeated record updates during one recording do
				// not reset the elapsed time.
				if (mRecordingTime == null) mRecordingTime = new SimpleTime();
				mControlBar.setRecordSelected(true);
				mTvRecordTime.setVisibility(View.VISIBLE);
				addTimer(mRecordTimer, 1000);
			} else {
				removeTimer(mRecordTimer);
				mTvRecordTime.setText(R.string.txt_player_init_recording_time);
				mTvRecordTime.setVisibility(View.INVISIBLE);
				mControlBar.setRecordSelected(false);
				mRecordingTime = null;
			}
		}
		// 码流
		if ((flag & 8) != 0) {
			mMediaType = player.getMediaType();
			// Media type 2 shows the HD icon; 1 and any other value show the LD icon.
			if (mMediaType == 1) {
				mControlBar.setStreamImageres(R.drawable.play_stream_ld);
			} else if (mMediaType == 2) {
				mControlBar.setStreamImageres(R.drawable.play_stream_hd);
			}
			// 默认
			else {
				mControlBar.setStreamImageres(R.drawable.play_stream_ld);
			}
		}
	}

	@Override
	public void onCmdResult(int code, boolean ok, String content) {
		// Results that arrive after the fragment is no longer valid are dropped. Each code
		// refreshes only the matching part of the UI through updateState.
		if (!isFragmentValid()) {
			return;
		}
		switch (code) {
			case 1: // 主要是控制视频，音频在视频中开启
				// The recorder follows the video result: it is created on success and released on
				// failure, before the video, audio and talk parts (flag 7) are refreshed.
				openAudioRecord(ok);
				updateState(7);
				if (ok) {
					// 判断是否支持休眠
					if (isSupportSleep()) {
						// Starts the sleep countdown with a budget of 30: the first tick arrives
						// after one second carrying arg1 1.
						mSleepDeviceKeepTime = TIME_SLEEP_STEP_TIME;
						Message aliveMsg = new Message();
						aliveMsg.what = 6;
						aliveMsg.arg1 = 1; // 当前该值为1，默认累加条件为1
						mHandler.sendMessageDelayed(aliveMsg, DEF_UPDATE_RECORD_INTERVAL);
					}
					// If the call already reached state 2 when video came up, a duplex device
					// starts talking right away.
					if (mCallingController.getCallState() == 2 && isSupportDuplexTalk()) {
						onTalkbackClick();
					}
				} else {
					// Only the text "Device is offline", in any letter case, shows the offline
					// status. Empty or other texts are treated as a connection timeout.
					if (TextUtils.isEmpty(content) || !content.equalsIgnoreCase("Device is offline")) {
						setFailedStatus(R.string.tip_play_connection_timeout);
					} else {
						setFailedStatus(R.string.tip_device_offline);
					}
				}
				break;
				
			case 2:
				openAudioRecord(false);
				updateState(7);
				break;

			case 5: // 切换码流
				// The stream dialog is closed whatever the result. Only a success refreshes the
				// stream icon; a failure shows the engine's text.
				if (mLoadingDlg != null && mLoadingDlg.isShowing()) {
					mLoadingDlg.dismiss();
				}
				if (ok) {
					updateState(8);
				} else {
					UIHelper.showToast(mContext, content);
				}
				break;

			case 6: // 开启音频
			case 7: // 关闭音频
				if (ok) {
					// 只更新声音按钮
					updateState(2);
				} else {
					UIHelper.showToast(getActivity(), content);
				}
				break;
			
			case 8:
				updateState(4);
				if (!ok) {
					UIHelper.showToast(getActivity(), R.string.open_talking_failed);
				}
				break;
				
			case 9:
				updateState(4);
				break;
				
			case 10:
				if (!ok) {
					// The engine text "Talk is not enable" is replaced by a localized hint; any
					// other text is shown as received.
					if (content.equalsIgnoreCase("Talk is not enable")) {
						content = getResources().getString(R.string.tip_play_talk_switch_not_turnon);
					}
					UIHelper.showToast(getActivity(), content);
				}
				break;

			case 13: // 开始录像
				if (ok) {
					// Stream switching is locked while recording and unlocked on stop only if
					// still playing. The snapshot for the pending bean is taken just after the
					// record UI is refreshed.
					mControlBar.setStreamEnabled(false);
					updateState(16);
					// 快照
					if (mRecordBean != null) mRecordBean.image = getSnapshot(-1, -1);
				} else {
					UIHelper.showToast(mContext, content);
				}
				break;
				
			case 14: // 停止录像
				if (IsPlaying()) {
					mControlBar.setStreamEnabled(true);
				}
				updateState(16);
				// Saves after the record UI is reset. A failed stop still stores the entry,
				// downgraded by saveRecording.
				saveRecording(ok);
				break;
		}
	}

	@Override
	public void onReceiveMsg(int code, String content) {
		if (!isFragmentValid()) {
			return;
		}
		switch (code) {
			// Player message 65536 releases the recorder and refreshes video, audio and talk, the
			// same as command result 2.
			case 65536:
				openAudioRecord(false);
				updateState(7);
				break;
		}
	}

	@Override
	public void onStateChange(int flag, int state) {
		if (isFragmentValid()) {
			updateState(flag);
		}
	}

	/* execute actions */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Portrait brings back the wave container that a landscape tap may have hidden.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			if (mFlAnimatedWave.getVisibility() == View.GONE) {
				mFlAnimatedWave.setVisibility(View.VISIBLE);
			}
			setScreenState(true);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setScreenState(false);
			break;
			
		}
		
	}
	
	protected void setScreenState(boolean normal) {
		// Applies fullscreen to the control bar, play view and still image. During a ringing call,
		// both control containers stay hidden. The talk waves move to the image set for the new
		// orientation: if either set has an animation, the new set is shown and animated on the
		// next frame through post; otherwise both sets stay hidden.
		mControlBar.setFullscreen(!normal);
		mPlayView.setFullscreen(!normal);
		mPlayImage.setFullscreen(!normal);
		if (mCallingController.getCallState() == 1) {
			mContainerMedia.setVisibility(View.GONE);
			mContainerBaseAction.setVisibility(View.GONE);
		}
		if (normal) {
			mIvTalkingWaving1Ls.setVisibility(View.GONE);
			mIvTalkingWaving2Ls.setVisibility(View.GONE);
			if (mIvTalkingWaving1.getAnimation() == null && mIvTalkingWaving1Ls.getAnimation() == null) {
				mIvTalkingWaving1.setVisibility(View.GONE);
				mIvTalkingWaving2.setVisibility(View.GONE);
			} else {
				mIvTalkingWaving1Ls.post(new Runnable() {
					
					@Override
					public void run() {
						mIvTalkingWaving1.setVisibility(View.VISIBLE);
						mIvTalkingWaving2.setVisibility(View.VISIBLE);
						mIvTalkingWaving1.setAnimation(AnimationUtil.getFirstTalkingWaveAnimation());
						mIvTalkingWaving2.setAnimation(AnimationUtil.getSecondTalkingWaveAnimation());
					}
				});
			}
		} else {
			mIvTalkingWaving1.setVisibility(View.GONE);
			mIvTalkingWaving2.setVisibility(View.GONE);
			if (mIvTalkingWaving1.getAnimation() == null && mIvTalkingWaving1Ls.getAnimation() == null) {
				mIvTalkingWaving1Ls.setVisibility(View.GONE);
				mIvTalkingWaving2Ls.setVisibility(View.GONE);
			} else {
				mIvTalkingWaving1Ls.post(new Runnable() {
					
					@Override
					public void run() {
						mIvTalkingWaving1Ls.setVisibility(View.VISIBLE);
						mIvTalkingWaving2Ls.setVisibility(View.VISIBLE);
						mIvTalkingWaving1Ls.setAnimation(AnimationUtil.getFirstTalkingWaveAnimation());
						mIvTalkingWaving2Ls.setAnimation(AnimationUtil.getSecondTalkingWaveAnimation());
					}
				});
			}
		}
	}
	
	/**
	 * 判断该设备是否是16:9的
	 */
	private static boolean isWideScreen(DeviceItem device) {
		// Only doorbell items can be 16:9. A full doorbell answers for itself, and a simple
		// doorbell asks its bound device when that device is a lamp item. Anything else, including
		// null, gives false.
		boolean b = false;
		if (device instanceof DbellItem) {
			DbellItem dbell = (DbellItem) device;
			if (!dbell.isSimpleDbell()) {
				b = dbell.isWideScreen();
			} else {
				DeviceItem item = dbell.getBindDevice();
				if (item instanceof DLampItem) {
					DLampItem lamp = (DLampItem) item;
					b = lamp.isWideScreen();
				}
			}
		}
		return b;
	}
	
	private FrameLayout mFlAnimatedWave;
	private ImageView mIvTalkingWaving1Ls, mIvTalkingWaving2Ls, mIvTalkingWaving1, mIvTalkingWaving2;
	private RelativeLayout mRlCallingActionBar;
	private ImageButton mIBtnHangup;
	private TextView mTvCallingTitle, mTvVoiceMsg, mTvRefuse, mTvAccept, mTvLandscapeTalkInitializing;
	protected AnimateImage mAnimLsTalk, mAnimPtTalk;
	private View mContainerCalling, mContainerBaseAction, mContainerMedia;
	/**
	 * True when the screen was opened normally. It is cleared for a screen opened by a ringing
	 * call, so that ending the call finishes the screen.
	 */
	public boolean needKeepActivityWhenCallingEnd = true;
	private CallingController mCallingController;
	private View mBtnContinuePlay;
	
	private void initListener() {
		// The talk buttons are wired separately in initFragment, by click or by touch depending on
		// duplex support.
		mIBtnHangup.setOnClickListener(this);
		mControlBar.setShareClickListener(this);
		mControlBar.setRecordClickListener(this);
		mControlBar.setSnapClickListener(this);
		mControlBar.setAudioClickListener(this);
		mControlBar.setStreamClickListener(this);
		mControlBar.setScreenClickListener(this);
		mTvVoiceMsg.setOnClickListener(this);
		mTvAccept.setOnClickListener(this);
		mTvRefuse.setOnClickListener(this);
		mAnimLsTalk.setOnAnimationListener(this);
		mAnimPtTalk.setOnAnimationListener(this);
		mBtnContinuePlay.setOnClickListener(this);
	}
	
	@Override
	public void updateCallState(int callState) {
		// Switches layouts for each call state. State 1 forces portrait, rings, and shows the
		// accept and refuse container with the action bar hidden. State 2 shows hang-up and the
		// media controls, opens audio and starts duplex talk. State 3 refuses the call. States 4
		// and 5 end the call, finishing a screen opened for it or else returning the controller to
		// state 0.
		if (!isFragmentValid()) return;
		switch (callState) {
		case 0:
			((DoorbellPlayActivity) getActivity()).getSupportActionBar().show();
			mContainerBaseAction.setVisibility(View.VISIBLE);
			mRlCallingActionBar.setVisibility(View.GONE);
			mContainerMedia.setVisibility(View.VISIBLE);
			mContainerCalling.setVisibility(View.GONE);
			break;
		case 1:
			stopOrientationControl();
			// Landscape is left by requesting portrait, which later reaches
			// onConfigurationChanged. In portrait, the activity's screen state is reset directly.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				((DoorbellPlayActivity) getActivity()).setScreenState(true);
			}
			
			mCallingController.setDeviceItem(mDeviceItem);
			mCallingController.initData();
			mCallingController.startVibrateAndRing();
			((DoorbellPlayActivity) getActivity()).getSupportActionBar().hide();
			((DoorbellPlayActivity) getActivity()).getStatusBarHelper().setColor(Color.TRANSPARENT);
			mContainerBaseAction.setVisibility(View.GONE);
			mContainerMedia.setVisibility(View.GONE);
			mIBtnHangup.setVisibility(View.GONE);
			mContainerCalling.setVisibility(View.VISIBLE);
			mRlCallingActionBar.setVisibility(View.VISIBLE);
			break;
		case 2:
			mIBtnHangup.setVisibility(View.VISIBLE);
			mContainerMedia.setVisibility(View.VISIBLE);
			mContainerCalling.setVisibility(View.GONE);
			if (mPlayEngine.getAutioState() != 3) {
				mPlayEngine.openAudio();
			}
			if (isSupportDuplexTalk()) {
				onTalkbackClick();
			}
			updateRecordTimePosition();
			break;
		case 3:
			mCallingController.refuseCall();
			break;
		case 4:
			// Orientation control, stopped while ringing, is restored only for 16:9 devices.
			if (isWideScreen(mDeviceItem)) {
				startOrientationControl();
			}
			if (!needKeepActivityWhenCallingEnd) {
				finish();
			} else {
				((DoorbellPlayActivity) getActivity()).setScreenState(true);
				((DoorbellPlayActivity) getActivity()).getStatusBarHelper().setColor(getResources().getColor(R.color.color_primary));
				mContainerMedia.setVisibility(View.VISIBLE);
				mContainerCalling.setVisibility(View.GONE);
				// Going back to state 0 restores the action bar and base controls through this
				// same method, and talk is then stopped on the player.
				mCallingController.updateCallState(0);
				((DbellPlayer) getPlayer()).stopTalk();
			}
			updateRecordTimePosition();
			break;
		case 5:
			mCallingController.timeout();
			if (!needKeepActivityWhenCallingEnd) {
				finish();
			} else {
				mCallingController.updateCallState(0);
			}
			break;
		}
		
	}
	
	BroadcastReceiver networkConnectedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any Wi-Fi state change stops the player, and nothing here restarts it.
			final DbellPlayer player = (DbellPlayer) getPlayer();
			if (player != null) {
				player.stopPlay();
			}
		}
	};
	
	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		// The receiver is registered on the application context, so unRegisterBroadcastReceiver
		// must unregister it from the same context.
		CydedexApp.getAppContext().registerReceiver(networkConnectedReceiver, intentFilter);
	}
	
	private void unRegisterBroadcastReceiver() {
		if (networkConnectedReceiver != null) {
			CydedexApp.getAppContext().unregisterReceiver(networkConnectedReceiver);
			// Nulling the reference makes a second call do nothing.
			networkConnectedReceiver = null;
		}
	}
	
	@Override
	public void onAnimationStart() {
		// The talk-button animation drives the wave images for the current orientation.
		// setScreenState moves them to the other set when the orientation changes.
		if (ScreenUtil.isLandscapeScreen(mContext)) {
			mIvTalkingWaving1Ls.setVisibility(View.VISIBLE);
			mIvTalkingWaving2Ls.setVisibility(View.VISIBLE);
			mIvTalkingWaving1Ls.startAnimation(AnimationUtil.getFirstTalkingWaveAnimation());
			mIvTalkingWaving2Ls.startAnimation(AnimationUtil.getSecondTalkingWaveAnimation());
		} else {
			mIvTalkingWaving1.setVisibility(View.VISIBLE);
			mIvTalkingWaving2.setVisibility(View.VISIBLE);
			mIvTalkingWaving1.startAnimation(AnimationUtil.getFirstTalkingWaveAnimation());
			mIvTalkingWaving2.startAnimation(AnimationUtil.getSecondTalkingWaveAnimation());
		}
	}
	
	@Override
	public void onAnimationStop() {
		mIvTalkingWaving1Ls.setVisibility(View.GONE);
		mIvTalkingWaving2Ls.setVisibility(View.GONE);
		mIvTalkingWaving1.setVisibility(View.GONE);
		mIvTalkingWaving2.setVisibility(View.GONE);
		// All four wave images are hidden and their animations cleared, so setScreenState finds no
		// animation and keeps them hidden.
		if (mIvTalkingWaving1.getAnimation() != null || mIvTalkingWaving1Ls.getAnimation() != null) {
			mIvTalkingWaving1.clearAnimation();
			mIvTalkingWaving1Ls.clearAnimation();
			mIvTalkingWaving2.clearAnimation();
			mIvTalkingWaving2Ls.clearAnimation();
		}
	}
	
	private void updateRecordTimePosition() {
    	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTvRecordTime.getLayoutParams();
    	// During a call in state 2, the record time is pushed down by the action-bar height so the
    	// calling bar does not cover it; otherwise it sits at the top. The layout params must be
    	// LinearLayout params.
    	boolean shouldBeCovered = mCallingController.getCallState() == 2;
    	if (shouldBeCovered) {
    		lp.topMargin = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
    	} else {
    		lp.topMargin = 0;
    	}
    	mTvRecordTime.setLayoutParams(lp);
    }

}
