/*
 * Shows a doorbell's live video and call screen, with recording, snapshots and stream switching
 * taken from the device the bell is bound to (reached through the SbellPlayer's binder). Player
 * callbacks (onCmdResult, onReceiveMsg, onStateChange) mostly funnel into updateState. updateState
 * reads a bitmask of areas to refresh, queries the player for each one and enables or selects the
 * matching controls. The CallingController reports call states to updateCallState, which switches
 * between the calling panel and the media controls; back and destroy end a ringing or active call
 * first. mHandler starts playback on resume and stops it 120 ms after pause. initFragment creates
 * mCallingController, which setPlayStatus, setScreenState and the click handlers read, and it uses
 * views bound in initView.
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
import android.net.wifi.WifiManager;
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
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.ImageMgr;
import com.cydedex.net.NetUtil;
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

/**
 * simplespbell play fragment
 */
@SuppressLint("ValidFragment")
public class SimplebellPlayFragment extends DevicePlayFragment implements View.OnClickListener,CallingController.CallStateListener, AnimateImage.OnAnimationStatusListener {

    /**
     * Milliseconds passed to addTimer for mRecordTimer; each tick adds exactly one second to
     * mRecordingTime.
     */
    public static final int DEF_UPDATE_RECORD_INTERVAL = 1000;
	
	/**
	 * Results of deviceStatus; startPlay switches on them to either start the stream or show a
	 * static status screen.
	 */
	static final int DEV_STATUS_VALID = 0;
	static final int DEV_STATUS_LIMITED = 1;
	static final int DEV_STATUS_OFFLINE = 2;
	static final int DEV_STATUS_TURNOFF = 3;

	/*内容区域*/
	protected View mSwipeView = null;
	/**
	 * Still device image laid over the video; updateState hides it once the bound device's video
	 * state reaches 3.
	 */
	protected YuvImgView mPlayImage = null;

	protected DeviceItem mDeviceItem = null;

	//录像相关
    protected RecordBean mRecordBean = null;
	/**
	 * Elapsed recording time, created when the record state becomes 3 and nulled otherwise;
	 * mRecordTimer only updates the label while it is non-null.
	 */
	protected SimpleTime mRecordingTime = null;

	/**
	 * Microphone capture created by openAudioRecord(true), which forwards every captured buffer to
	 * the player's sendTalkData; null while closed.
	 */
	protected AudioRecorder mAudioSpeaker = null;

	/**
	 * Last media type read from the binder; 2 shows the HD stream icon and 1 or any other value
	 * shows LD.
	 */
	protected int mMediaType = -1;

	protected CameraBar mControlBar;
	protected AnimateImage mAnimLsTalk;
	protected AnimateImage mAnimPtTalk;
	protected View mShadeView;
	protected View mLoadingView;
	protected View mStatusView;
	protected ImageView mIvStatus;
	protected TextView mTvStatus;
	protected TextView mTvRecordTime;
	protected TextView mTvTalkTip;
	protected LoadingSwitch mStatusSwitch;
	private DeviceMgr  mDeviceMgr = null;

	/**
	 * When true, ending a call keeps this screen and returns the controller to state 0.
	 * initFragment sets it false when the arguments carry call_state 1, and then ending the call
	 * finishes the screen. It also makes setPlayStatus hide the shade during any non-zero call
	 * state.
	 */
	public boolean  needKeepActivityWhenCallingEnd = true;
	/**
	 * Shared controller from CallingController.getInstance; initFragment registers this fragment
	 * as its listener.
	 */
	private CallingController mCallingController;

	private RelativeLayout mRlCallingActionBar;
	private TextView mTvCallingTitle;
	private View mContainerCalling;
	private View mContainerMedia;
	private ImageButton mIBtnHangup;
	private TextView mTvVoiceMsg;
	private TextView mTvRefuse;
	private TextView mTvAccept;
	private View mContainerBaseAction;
	private FrameLayout mFlAnimatedWave;
	/**
	 * One pair of wave images per orientation; setScreenState and onAnimationStart pick the pair
	 * for the current orientation.
	 */
	private ImageView mIvTalkingWaving1Ls,mIvTalkingWaving1,mIvTalkingWaving2,mIvTalkingWaving2Ls;
	/**
	 * Landscape-only label, shown while the talk state is 1 and faded out with AnimationUtil when
	 * it reaches 3.
	 */
	private TextView mTvLandscapeTalkInitializing;

	/**
	 * 初始化播放器
	 * */
	public static SimplebellPlayFragment getInstance(DeviceItem deviceItem) {
		// The item is stored under "device_item" and read back in onCreate; createVideoPlayer
		// casts it to DbellItem, so any other DeviceItem type fails there with a
		// ClassCastException.
		SimplebellPlayFragment playFragment = new SimplebellPlayFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		playFragment.setArguments(bundle);
		return playFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the item passed to getInstance; mDeviceMgr is used later only by
		// setDeviceTurnon.
		mDeviceItem = (DeviceItem) serializeFromArguments("device_item");
		mDeviceMgr = DeviceMgr.getCurrInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		// Automatic rotation is allowed only for wide-screen devices, as decided by isWideScreen.
		setAutoOrientation(isWideScreen(mDeviceItem));

		View view = inflater.inflate(R.layout.fragment_doorlbell, container, false);
		// -1 is MATCH_PARENT, so the root fills its parent in both dimensions.
		view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

		return view;
	}

	@Override
	public YuvPlayView onGetPlayView(View view) {
		// Both the video surface and the placeholder image send taps to onClick, which routes them
		// to onPlayViewClick.
		YuvPlayView ypv = (YuvPlayView) view.findViewById(R.id.yuv_play_view);
		mPlayImage = (YuvImgView) view.findViewById(R.id.yuv_play_image);
		mPlayImage.setBackgroundResource(R.drawable.doorbell_calling_bkg);
		ypv.setOnClickListener(this);
		mPlayImage.setOnClickListener(this);
		return ypv;
	}

	@Override
    public VideoPlayer createVideoPlayer(Bundle icicle) {
		// The player gets both the bell and its bound device; the bound device's player is later
		// reached with getBinder for recording and stream changes.
		DbellItem bell = (DbellItem)mDeviceItem;
		return new SbellPlayer(mDeviceItem,bell.getBindDevice());
	}

	@Override
	public void initView(View root, Bundle savedInstanceState) {
		// Looks up every view this class uses. The portrait and landscape talk buttons get the
		// same animation frames, and CameraBar wraps the portrait and landscape containers so one
		// call updates both.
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

		// Registered on the application context, so it outlives the view unless onDestroyView
		// unregisters it.
		registerBroadcastReceiver();
	}

	/**
	 * Failure screen with the given tip and no turn-on switch.
	 */
	protected void setFailedStatus(int nTip) {
		setDeviceStatus(R.drawable.play_status_failed, nTip, false);
	}

	/**
	 * Replaces the spinner with an icon and text on an opaque black shade. The turn-on switch
	 * appears only when uionoff is true and the user owns the device; of the calls here, only the
	 * turned-off case in startPlay passes true.
	 */
	protected void setDeviceStatus(int nImgRes, int nTipRes, boolean uionoff){
		mLoadingView.setVisibility(View.GONE);

		if(uionoff && mDeviceItem.isOwned()){
			mStatusSwitch.setOnClickListener(this);
			mStatusSwitch.setVisibility(View.VISIBLE);
		}
		else {
			mStatusSwitch.setVisibility(View.GONE);
		}

		mIvStatus.setVisibility(View.VISIBLE);
		mTvStatus.setVisibility(View.VISIBLE);
		mStatusView.setVisibility(View.VISIBLE);
		mShadeView.setBackgroundColor(getResources().getColor(R.color.black));
		mShadeView.setVisibility(View.VISIBLE);
		mIvStatus.setImageResource(nImgRes);
		mTvStatus.setText(nTipRes);
	}

	/**
	 * Shows the shade with a spinner when bRequest is true. Example: call state 2 with
	 * needKeepActivityWhenCallingEnd true turns bRequest true into GONE, so no loading shade
	 * covers the call. The status icon, text and switch are always hidden here.
	 */
	protected void setPlayStatus(boolean bRequest) {
		boolean bShow = bRequest;
		if (needKeepActivityWhenCallingEnd && mCallingController.getCallState() != 0 ) {
			bShow = false;
		}
		mStatusSwitch.setVisibility(View.GONE);
		mIvStatus.setVisibility(View.GONE);
		mTvStatus.setVisibility(View.GONE);
		mStatusView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mShadeView.setBackgroundResource(R.drawable.bg_doorbell_shade_view);
		mShadeView.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only DEV_STATUS_VALID starts the player (startPlay(1)); every other status shows a status
	 * screen and opens no stream.
	 */
	protected  void startPlay() {
		int nStatus = deviceStatus();

		switch(nStatus){
		case DEV_STATUS_VALID:
			setPlayStatus(true);
			SbellPlayer player = (SbellPlayer)getPlayer();
			player.startPlay(1);
			break;
		case DEV_STATUS_OFFLINE:
			setDeviceStatus(R.drawable.play_status_offline, R.string.txt_play_status_offline, false);
			break;
		case DEV_STATUS_TURNOFF:
			setDeviceStatus(R.drawable.play_status_turnoff, R.string.txt_play_status_turnoff, true);
			break;
		case DEV_STATUS_LIMITED:
			setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_limited, false);
			break;
		}
	}

	//offline and device turnoff and limit
	public int deviceStatus(){
		// Checks run in order: limited, then offline, then turned off. Example: a device the user
		// doesn't own, with livevideo_on 0, that is also offline returns LIMITED, because the
		// offline check is never reached.
		return (!mDeviceItem.isOwned() && mDeviceItem.livevideo_on == 0) ? DEV_STATUS_LIMITED 
            : !mDeviceItem.isOnline() ? DEV_STATUS_OFFLINE
            : !mDeviceItem.isDeviceon() ? DEV_STATUS_TURNOFF : DEV_STATUS_VALID;
	}
	
	private boolean isDuplexTalk() {
		// Extension 27 chooses between click-to-toggle talk and hold-to-talk throughout this
		// class.
		return mDeviceItem.isExtendValid(27);
	}
	
	/**处理控制事件*/
	public void onClick(View v) {
		// With no play engine, every click is ignored, including accept, refuse and hang-up.
		if (mPlayEngine == null)
            return;
		
		switch (v.getId()) {
			case R.id.yuv_play_view:
			case R.id.yuv_play_image:
				onPlayViewClick();
				break;
			case R.id.control_fullscreen:
			case R.id.iv_landscape_exit_screen:
				if (mOrientationControl != null)
                    mOrientationControl.onSwitchClick();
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
				// Casts the host to DoorbellPlayActivity, so this fragment must be hosted by that
				// activity.
				mCallingController.showVoiceMsgList((DoorbellPlayActivity) getActivity(), ((DoorbellPlayActivity) getActivity()).getSupportFragmentManager());
				break;
			case R.id.calling_tv_refuse:
				//门铃挂断
				mCallingController.refuseCall();
				break;
			case R.id.calling_tv_accept:
				//接听
				mCallingController.acceptCall();
				break;
			// Hang-up acts only in call state 2: it hangs up the player first and then reports
			// state 4 to the controller.
			case R.id.calling_ibt_hang_up:
				//手动挂断
				if (mCallingController.getCallState() == 2) {
					((SbellPlayer) getPlayer()).hangUp();
					mCallingController.updateCallState(4);
				}
				break;
			case R.id.btn_audio:
				onAudioClick();
				break;
			case R.id.btn_talk:
				onTalkbackClick();
				break;
			case R.id.btn_share:
				onShareClick();
				break;
			case R.id.btn_stream:
				onStreamClick(v);
				break;
            default:
            	break;
		}
	}	
	
	public void unInitialize() {
        // Stops talking and releases the microphone before the base class tears down playback, so
        // the capture callback stops feeding sendTalkData first.
        startTalking(false);
        openAudioRecord(false);
        super.unInitialize();
    }
	
	private void setDeviceTurnon(){
		// The switch goes to state 2 while the request runs, to 1 on success and to 3 on failure.
		// On success the cached device_on and device_status are set before startPlay re-evaluates
		// deviceStatus. Playback restarts and the failure toast shows only while the fragment is
		// still valid.
		mStatusSwitch.setState(2);
		mDeviceMgr.modifyDeviceon(mDeviceItem, new HttpResult.OnCommonListener(){
			public void onResult(int result) {
				if(NetUtil.IsSuccess(result)){
					mDeviceItem.device_on = 1;
					mDeviceItem.device_status = 1;
					mStatusSwitch.setState(1);
					if(isFragmentValid()){
						startPlay();
					}
				}
				else if(isFragmentValid()){
					mStatusSwitch.setState(3);
					UIHelper.showToast(getActivity(), R.string.tip_play_failed_on_camera);
				}
			}
		});
	}	
	
	private void saveRecording(final boolean bSuccess) {
		// A database insert happens only when a thumbnail was captured (see command 13 in
		// onCmdResult); a failed stop first sets the bean's type to 0. The toast depends on
		// whether the stored item is a video. mRecordBean is cleared in every case, so the next
		// recording starts with a new bean.
		if(mRecordBean != null && mRecordBean.image != null){
			if(!bSuccess)
				mRecordBean.setType(0);
			
			MediaTable.getCurrInstance().startInsert(mRecordBean.media, mRecordBean.image, new MediaTable.OnInsertListener(){

				public void onResult(boolean bSuccess, MediaItem item) {
					if (isFragmentValid()) {
						if (bSuccess) {
							if (item.isVideo())
								UIHelper.showToast(mContext, R.string.tip_record_save_success);
							else
								UIHelper.showToast(mContext, R.string.tip_record_saved_as_image);
						} else
							UIHelper.showToast(mContext, R.string.tip_record_save_failed);
					}
				}
			});
		}
		
		mRecordBean = null;
	}
	
	protected void onShareClick() {
		Intent it = new Intent(mContext, ShareDeviceActivity.class);
		it.putExtra("device_id", mDeviceItem.physical_id);
		startActivity(it);
	}
	
	protected void onRecordClick() {
		// Uses the bound device's player. Record state 0 creates the bean before startRecord so
		// command 13 can attach a thumbnail to it; state 3 stops; any other state does nothing.
		SbellPlayer    doorbellPlayer = (SbellPlayer)getPlayer();
		DevicePlayer doorLampPlayer = doorbellPlayer.getBinder();
		if (doorLampPlayer == null)
            return;
		int nState = doorLampPlayer.getRecordState();
		switch (nState) {
		case 0:
			// The thumbnail path is the base path plus ".jpg"; the recording itself uses the base
			// path.
			String file = FileUtils.getRecordPathname(doorbellPlayer.getDeviceId(), mDeviceItem.channelCount());
			mRecordBean = new RecordBean(file + ".jpg",
					file, mDeviceItem.device_name, mDeviceItem.physical_id,
					0, mDeviceItem.channelCount());
			
			doorLampPlayer.startRecord(file);
			break;
		case 3:
			doorLampPlayer.stopRecord();
			break;
		}
	}
	
	private void onAudioClick() {
		switchAudio();
	}
	
	protected void onStreamClick(View v) {
		// The loading dialog is dismissed when the result for command 5 arrives in onCmdResult.
		mLoadingDlg = DlgHelper.showLoadingDlg(getActivity());
    	mLoadingDlg.setCanceledOnTouchOutside(false);
    	
		SbellPlayer    doorbellPlayer = (SbellPlayer)getPlayer();
		DevicePlayer doorLampPlayer = doorbellPlayer.getBinder();
		if(doorLampPlayer == null)
			return;

		// Toggles between two stream types: a current type of 2 requests 1, and any other value
		// requests 2 (for example 1 becomes 2).
		switch(doorLampPlayer.getMediaType()) {
		case 2:
			doorLampPlayer.changeStream(1);
			break;
		default:
			doorLampPlayer.changeStream(2);
			break;
		}
	}

	private void onTalkbackClick() {
		SbellPlayer player = (SbellPlayer)getPlayer();
		// Talk states 0 and 2 start talking and 1 and 3 stop it; any other value does nothing. The
		// click listener for talk is only installed in duplex mode, while hold-to-talk uses
		// mTalkTouchObserver.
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
        // The snapshot path is built from the physical id; the MediaItem is handed to saveSnapshot
        // in the base class.
        String pathname = FileUtils.getSnapPathname(mDeviceItem.physical_id, 0);
        MediaItem item = new MediaItem(pathname, 0,
                mDeviceItem.device_name,
                mDeviceItem.physical_id, 0, 1);
        saveSnapshot(item);
	}
	
	private void onPlayViewClick() {
		// In portrait a tap only dismisses the swipe tip. In landscape it toggles the landscape
		// controls and the wave container together.
		int orientation = getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(mSwipeView != null && mSwipeView.getVisibility() != View.GONE) {
				mSwipeView.setVisibility(View.GONE);
				}
			}
		else{
			mControlBar.switchLsVisibility();
			if (mFlAnimatedWave.getVisibility() == View.GONE) {
				mFlAnimatedWave.setVisibility(View.VISIBLE);
			} else {
				mFlAnimatedWave.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Controls for the bell side (audio, talk, talk tip); updateState enables them only when the
	 * bell's video state is 3.
	 */
	private void setSBellBtnEnabled(boolean enabled) {
		mControlBar.setAudioEnabled(enabled);
		mControlBar.setTalkEnabled(enabled);
		mTvTalkTip.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Controls for the bound device (stream, record, snapshot); updateState enables them only when
	 * the binder's video state is 3.
	 */
	private void setDLampBtnEnabled(boolean enabled) {
		mControlBar.setStreamEnabled(enabled);
		mControlBar.setRecordEnabled(enabled);
		mControlBar.setSnapEnabled(enabled);
	}

	private void openAudioRecord(boolean bOpen) {
		// Repeated calls do nothing: a recorder is created only when none exists and released only
		// when one exists. The callback keeps the player that was current when the recorder was
		// created.
		if(bOpen && mAudioSpeaker == null) {
			final SbellPlayer player = (SbellPlayer)getPlayer();
			mAudioSpeaker = new AudioRecorder(new AudioRecorder.OnAudioDataListener(){
				public void onAudioData(byte[] data, int size) {
					player.sendTalkData(data, size);
				}

			});
		}
		else if(!bOpen && mAudioSpeaker != null) {
			mAudioSpeaker.Release();
			mAudioSpeaker = null;
		}
	}

	private void startTalking(boolean bTalk) {
		// Does nothing while no recorder exists, so a talk state of 3 arriving before the
		// microphone opens starts neither capture nor the button animations.
		if (mAudioSpeaker != null && bTalk) {
			mAudioSpeaker.startTalk();
			if (this.mAnimPtTalk != null)
				this.mAnimPtTalk.startAnimation(280, true);
			if (this.mAnimLsTalk != null)
				this.mAnimLsTalk.startAnimation(280, true);
		} else if (mAudioSpeaker != null && !bTalk) {
			mAudioSpeaker.stopTalk();
			if (this.mAnimPtTalk != null)
				this.mAnimPtTalk.stopAnimation(true);
			if (this.mAnimLsTalk != null)
				this.mAnimLsTalk.stopAnimation(true);
		}
	}
	
	/**
	 * what is a bitmask, and each set bit refreshes one area: 0x8000 bell video, 1 bound video, 4
	 * talk, 2 audio, 0x10 record, 8 stream type. Example: 32774 is 0x8006, which refreshes bell
	 * video, talk and audio; 6 refreshes talk and audio; 16 refreshes only recording.
	 */
	private void updateState(int what) {
		
		SbellPlayer player = (SbellPlayer)getPlayer();
		boolean bLoading = false;
		boolean bLoadingChanged = false;
		//门铃设备化播放状态
		if((what & 0x8000) != 0) {
			int nState = player.getVideoState();
			// Bell controls are enabled only at state 3; the spinner is requested only at state 1.
			setSBellBtnEnabled(nState == 3);
			bLoading = nState == 1;
			bLoadingChanged = true;
		}
		
		//灯设备的播放状态
		if((what & 1) != 0) {
			
			// The bound device is checked after the bell, so when both bits are set and its state
			// is non-zero, its loading decision replaces the bell's. State 3 hides the placeholder
			// and clears the spinner; state 0 leaves the decision unchanged.
			int nState = player.getBinderVideoState();
			setDLampBtnEnabled(nState == 3);
			
			if (nState == 3) {
				mPlayImage.setVisibility(View.GONE);
				bLoading = false;
				bLoadingChanged = true;
			} else if (nState != 0) {
				bLoading = nState == 1;
				bLoadingChanged = true;
			}
		}

		// setPlayStatus runs only when a video bit produced a loading decision, so talk, audio or
		// record updates alone never touch the shade.
		if (bLoadingChanged) {
			setPlayStatus(bLoading);
		}
		
		//talk state
		if ((what & 4) != 0) {
			// State 3 starts capture and shows the talking text; state 1 stops capture and shows
			// the initiating text; any other state stops capture and shows the click or hold hint
			// for the current talk mode.
			int state = player.getTalkState();
			switch (state) {
				case 3:
					startTalking(true);
					mTvTalkTip.setText(R.string.txt_talkback_talking);
						if (ScreenUtil.isLandscapeScreen(mContext)) {
							AnimationUtil.dispearTextAnimation(mTvLandscapeTalkInitializing, getContext().getResources().getString(R.string.txt_talkback_talking));
						}
					break;
				case 1:
					startTalking(false);
					mTvTalkTip.setText(R.string.txt_talkback_initiating);
					if (ScreenUtil.isLandscapeScreen(mContext)) {
						mTvLandscapeTalkInitializing.setVisibility(View.VISIBLE);
					}
					break;
				default:
					startTalking(false);
					if (isDuplexTalk())
						mTvTalkTip.setText(R.string.txt_talkback_click_talk);
					else
						mTvTalkTip.setText(R.string.txt_talkback_hold_talk);
					break;
			}
		}
		
		//audio state
		if((what & 2) != 0){
			// Only audio state 3 shows the audio button as selected.
			int state = player.getAutioState();
			if(state == 3)
				mControlBar.setAudioSelected(true);
			else
				mControlBar.setAudioSelected(false);
		}
		
		//record
		if((what & 0x10) != 0){
			// At state 3 an existing mRecordingTime is kept, so repeated reports don't reset the
			// elapsed time. Any other state stops the timer, resets the label and drops the
			// elapsed time.
			int state = player.getBinder().getRecordState();
			if(state == 3){
				if(mRecordingTime == null) {
					mRecordingTime = new SimpleTime();
				}
				
				mControlBar.setRecordSelected(true);
				
				mTvRecordTime.setVisibility(View.VISIBLE);
				addTimer(mRecordTimer, DEF_UPDATE_RECORD_INTERVAL);
			}
			else{
				removeTimer(mRecordTimer);
				mTvRecordTime.setText(R.string.txt_player_init_recording_time);
				mTvRecordTime.setVisibility(View.INVISIBLE);
				
				mControlBar.setRecordSelected(false);
				
				mRecordingTime = null;
			}
		}
		
		if((what & 8) != 0){
			mMediaType = player.getBinder().getMediaType();
			if(mMediaType == 1)
				mControlBar.setStreamImageres(R.drawable.play_stream_ld);
			else if(mMediaType == 2)
				mControlBar.setStreamImageres(R.drawable.play_stream_hd);
			else // Ld is default
				mControlBar.setStreamImageres(R.drawable.play_stream_ld);
		}
	}

	/**
	 * Ignored once the fragment is no longer valid. Command 241 opens the microphone on success,
	 * refreshes bell video, talk and audio (32774), and in a duplex call already in state 2 starts
	 * talking. On failure it shows an offline tip if the error equals "Device is offline",
	 * ignoring case, and a connection-timeout tip otherwise. Command 242 closes the microphone and
	 * makes the same refresh.
	 */
	public void onCmdResult(int cmd, boolean bSuccess, String error) {
        if(!isFragmentValid())
            return;
        
		switch (cmd) {
		case 1:
        case 2:
			updateState(1);
			break;
		case 5://doorlamp stream switched
			if(mLoadingDlg!=null && mLoadingDlg.isShowing())
				mLoadingDlg.dismiss();
			if (bSuccess) {
				updateState(8);
			} else{
				UIHelper.showToast(mContext, error);
			}

			break;
		case 6:
		case 7:
			if (bSuccess) {
				updateState(2);
			} else
				UIHelper.showToast(getActivity(), error);
			break;
		case 13://doorlamp start record
			if (bSuccess) {
				// Stream switching stays disabled while recording; command 14 re-enables it only
				// if playback is still running.
				mControlBar.setStreamEnabled(false);
				
				updateState(16);
				if(mRecordBean != null)
					mRecordBean.image = getSnapshot(-1, -1);
			} else
				UIHelper.showToast(mContext, error);
			break;
		case 14://doorlamp stop record
			if(IsPlaying())
                mControlBar.setStreamEnabled(true);
            
			updateState(16);
			saveRecording(bSuccess);
			break;
        case 241:
			openAudioRecord(bSuccess);
			updateState(32774);
            if(bSuccess)
            {
            	if(mCallingController.getCallState() == 2 && isDuplexTalk()){
            		onTalkbackClick();
            	}
            }
            else{
                if(!TextUtils.isEmpty(error) && error.equalsIgnoreCase("Device is offline")){
                    setFailedStatus(R.string.tip_device_offline);
                } else
                	setFailedStatus(R.string.tip_play_connection_timeout);
            }
			break;
		case 242:
			openAudioRecord(false);
			updateState(32774);
			break;
		case 8:
			updateState(4);
			if(!bSuccess){
				UIHelper.showToast(getActivity(), R.string.open_talking_failed);
			}
			break;
		case 9:
			updateState(4);
				break;
		case 10:
			if(!bSuccess){
				// A "Talk is not enable" error is replaced with a localized hint before the toast.
				if(error.equalsIgnoreCase("Talk is not enable")){
					error = getResources().getString(R.string.tip_play_talk_switch_not_turnon);
				}
				UIHelper.showToast(getActivity(), error);
			}
			break;	
		}
	}
	
	/**
	 * Message 44 closes the microphone and refreshes talk and audio (6). 65535 disables the
	 * bound-device controls, 65536 refreshes its video state, and 65537 refreshes recording and
	 * saves it as successful.
	 */
	public void onReceiveMsg(int what, String error) {
        if(!isFragmentValid())
            return;
		
		switch(what) {
		case 44:
			openAudioRecord(false);
			updateState(6);
			break;
		case 65535:
			setDLampBtnEnabled(false);
			break;
		case 65536:
			updateState(1);
			break;
		case 65537:
			updateState(16);
			saveRecording(true);
			break;
		}
	}
	
	/**
	 * 显示播放状态
	 * */
	public void onStateChange(int eType, int nState) {
        if(!isFragmentValid())
            return;
		
		// eType is passed straight through as updateState's bitmask, so it must use the same bit
		// values.
		updateState(eType);
	}

	/**
	 * 设置横竖屏回调，设置视频播放屏布局
	 * */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Restores the wave container, which a landscape tap may have hidden, before returning
			// to portrait layout.
			if (mFlAnimatedWave.getVisibility()==View.GONE) {
				mFlAnimatedWave.setVisibility(View.VISIBLE);
			}
			setScreenState(true);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setScreenState(false);
			break;
		}
	}


	/**
	 * 设置视频播放区域
	 * */
	protected void setScreenState(boolean bNormal) {
		// Fullscreen is the inverse of bNormal. In call state 1 the media controls stay hidden in
		// either orientation.
		mControlBar.setFullscreen(!bNormal);
		mPlayView.setFullscreen(!bNormal);
		mPlayImage.setFullscreen(!bNormal);
		if (mCallingController.getCallState() == 1) {
			mContainerMedia.setVisibility(View.GONE);
		}
		if (bNormal) {
			mIvTalkingWaving1Ls.setVisibility(View.GONE);
			mIvTalkingWaving2Ls.setVisibility(View.GONE);
			// If either wave pair has an animation, the portrait pair takes over the animation in
			// a Runnable posted to the view; otherwise the portrait pair stays hidden.
			if (mIvTalkingWaving1.getAnimation() != null || mIvTalkingWaving1Ls.getAnimation() != null) {
				mIvTalkingWaving1Ls.post(new Runnable() {
					@Override
					public void run() {
						mIvTalkingWaving1.setVisibility(View.VISIBLE);
						mIvTalkingWaving2.setVisibility(View.VISIBLE);
						mIvTalkingWaving1.setAnimation(AnimationUtil.getFirstTalkingWaveAnimation());
						mIvTalkingWaving2.setAnimation(AnimationUtil.getSecondTalkingWaveAnimation());
					}
				});
			} else {
				mIvTalkingWaving1.setVisibility(View.GONE);
				mIvTalkingWaving2.setVisibility(View.GONE);
			}
		} else {
			mIvTalkingWaving1.setVisibility(View.GONE);
			mIvTalkingWaving2.setVisibility(View.GONE);
			// Mirror of the portrait branch, moving the wave animation to the landscape pair.
			if (mIvTalkingWaving1.getAnimation() != null || mIvTalkingWaving1Ls.getAnimation() != null) {
				mIvTalkingWaving1Ls.post(new Runnable() {
					@Override
					public void run() {
						mIvTalkingWaving1Ls.setVisibility(View.VISIBLE);
						mIvTalkingWaving2Ls.setVisibility(View.VISIBLE);
						mIvTalkingWaving1Ls.setAnimation(AnimationUtil.getFirstTalkingWaveAnimation());
						mIvTalkingWaving2Ls.setAnimation(AnimationUtil.getSecondTalkingWaveAnimation());
					}
				});
			} else {
				mIvTalkingWaving1Ls.setVisibility(View.GONE);
				mIvTalkingWaving2Ls.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Removing a pending stop first means a pause shorter than 120 ms never stops playback;
		// the start request then goes through mHandler.
		this.mHandler.removeMessages(5);
		this.mHandler.sendEmptyMessage(4);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The stop is delayed by 120 ms so onResume can cancel it.
		this.mHandler.sendEmptyMessageDelayed(5, 120);
	}

	@Override
	public void onDestroyView() {
		// Unregisters the receiver registered in initView before the base class destroys the view.
		unRegisterBroadcastReceiver();
		super.onDestroyView();
	}

	/**
	 * 结束视频播放
	 * */
	@Override
	public void onDestroy() {
		// A ringing call (state 1) is refused and an active call (state 2) is hung up and reported
		// as state 4. The player is stopped afterwards, and super.onDestroy runs last.
		switch (mCallingController.getCallState()) {
		case 1:
			mCallingController.refuseCall();
			break;
		case 2:
			((SbellPlayer)getPlayer()).hangUp();
			mCallingController.updateCallState(4);
			break;
		}
		SbellPlayer player = (SbellPlayer) getPlayer();
		if (player != null) {
			player.stopPlay();
		}

		super.onDestroy();
	}

	/**处理物理返回事件*/
	public boolean onBackPressed() {
		// Back first ends a ringing or active call. It consumes the press when this screen is to
		// be kept, and otherwise falls through to the base class; all other call states go
		// straight to it.
		switch (mCallingController.getCallState()) {
			case 1:
				//门铃挂断
				mCallingController.refuseCall();
				if (needKeepActivityWhenCallingEnd)
					return true;
				break;
			case 2:
				//手动挂断
				((SbellPlayer) getPlayer()).hangUp();
				mCallingController.updateCallState(4);
				if (needKeepActivityWhenCallingEnd)
					return true;
				break;
		}
		return super.onBackPressed();
	}

	/**
	 * A bell that is not a simple bell uses its own wide-screen flag; a simple bell uses its bound
	 * lamp's flag. Anything else returns false, including a non-DbellItem or a simple bell whose
	 * bound device is not a DLampItem.
	 */
	private static boolean isWideScreen(DeviceItem deviceItem) {
		if(deviceItem instanceof DbellItem){
			DbellItem bellItem = (DbellItem)deviceItem;
            if(!bellItem.isSimpleDbell())
                return bellItem.isWideScreen();
			else{
				DeviceItem bindDevice = ((DbellItem)deviceItem).getBindDevice();
				if (bindDevice instanceof DLampItem) {
					DLampItem lampItem = (DLampItem)bindDevice;
					return lampItem.isWideScreen();
				}
			}
		}
		return false;
	}

	private void initListener() {
		// The talk button's click listener is not set here; initFragment installs it only in
		// duplex mode.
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
		this.mAnimLsTalk.setOnAnimationListener(this);
		this.mAnimPtTalk.setOnAnimationListener(this);
	}

    @Override
	protected void initFragment(Bundle savedInstanceState) {
		// Reads an optional call_state argument; a value of 1 makes ending the call finish the
		// screen, and the state is pushed to the controller. Then come listeners and the talk
		// mode. Every control starts disabled until updateState sees video state 3. The fragment
		// ends by showing the loading shade.
		mTvCallingTitle.setText(mDeviceItem.device_name);
		mCallingController = CallingController.getInstance(getContext());
		mCallingController.setCallStateListener(this);
		Bundle arg = getArguments();
		if (arg.containsKey("call_state")) {
			int callState = arg.getInt("call_state", 0);
			if (callState == 1) {
				//跳转
				needKeepActivityWhenCallingEnd = false;
			}
			mCallingController.updateCallState(callState);
		}

		initListener();

		if(isDuplexTalk()) {
			mTvTalkTip.setText(R.string.txt_talkback_click_talk);
			mControlBar.setTalkClickListener(this);
		}
		else {
			mTvTalkTip.setText(R.string.txt_talkback_hold_talk);
			mAnimPtTalk.setOnTouchListener(mTalkTouchObserver);
			mAnimLsTalk.setOnTouchListener(mTalkTouchObserver);
		}
			
		// Users who don't own the device get no share button and no voice-message entry.
		if (!mDeviceItem.isOwned())
			mControlBar.setShareEnabled(false);

			if (!isWideScreen(mDeviceItem)) {
				mControlBar.setScreenEnabled(false);
				mControlBar.setScreenVisiblity(View.GONE);
			}

			ImageMgr.setDeviceImage(mPlayImage, mDeviceItem, 0);
			showSwipeViewIfNecessary();

			//过度性设置
			setSBellBtnEnabled(false);
			setDLampBtnEnabled(false);
		if (mDeviceItem != null && !mDeviceItem.isOwned()) {
			mTvVoiceMsg.setVisibility(View.GONE);
		}

		// Wide-screen devices use FIT_Y and a 16:9 ratio; others use FIT_XY and 9:16.
		mPlayView.setScaleType(isWideScreen(mDeviceItem) ? YuvPlayView.ScaleType.FIT_Y : YuvPlayView.ScaleType.FIT_XY);
		mPlayView.setViewRatio(isWideScreen(mDeviceItem) ? (16 / 9f) : (9 / 16f));
		mPlayImage.setViewRatio(!isWideScreen(mDeviceItem) ? (9 / 16f) : (16 / 9f));
		setPlayStatus(true);
	}
	

	private void showSwipeViewIfNecessary(){
		// The tip appears once: only on wide-screen devices, and only while the stored flag is 0.
		// The flag is written as 1 as soon as the tip shows, so it doesn't return even if never
		// touched.
		if(isWideScreen(mDeviceItem) && mSwipeView != null && Profile.readInt("video_swipe_tip", 0) == 0){
			mSwipeView.setVisibility(View.VISIBLE);

			Profile.writeInt("video_swipe_tip", 1);

			mSwipeView.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					// Any touch-down hides the tip; returning false leaves the event unconsumed.
					if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
						mSwipeView.setVisibility(View.GONE);
					}
					return false;
				}
			});
		}
	}

	final IntervalTimer.OnTimerListener mRecordTimer = new IntervalTimer.OnTimerListener() {
		// Each tick adds exactly one second whatever nTimes says, so the label counts ticks rather
		// than wall time.
		public void onTimer(int nTimes) {
			if(mRecordingTime != null) {
				mRecordingTime.addSeconds(1);   
				mTvRecordTime.setText(mRecordingTime.toString());
			}
		}       
	};

	final View.OnTouchListener mTalkTouchObserver = new View.OnTouchListener() {

		// Hold-to-talk: touch-down starts talking unless the state is already 3, and up or cancel
		// stops it unless the state is 0. A disabled button returns false and doesn't consume the
		// touch.
		public boolean onTouch(View v, MotionEvent event) {
			boolean bOk = false; 
			if (v.isEnabled()) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					SbellPlayer player = (SbellPlayer)getPlayer();
					if(player.getTalkState() != 3 ){
						player.startTalk();
					}
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				{
					SbellPlayer player = (SbellPlayer)getPlayer();
					if( player.getTalkState() != 0 ){
						player.stopTalk();
					}
								break;
				}
				}
				bOk = true;				
			}
			
			return bOk;
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Message 4 starts playback; message 5 hides the shade and stops the player. onResume and
		// onPause post them.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				startPlay();
				break;
			case 5:
				setPlayStatus(false);
				if (getPlayer() != null)
                    getPlayer().stopPlay();
				break;
			default:
				break;
			}
		}
	};

	private Dialog mLoadingDlg = null;

	/**
	 * Callback from CallingController. State 1 locks portrait and stops orientation control,
	 * starts vibration and ringing, swaps in the calling panel, hides the action bar and hides
	 * hang-up. State 2 shows hang-up and the media controls and opens audio unless its state is
	 * already 3. It also starts talking in duplex mode and moves the record-time label.
	 */
	public void updateCallState(int state) {
        if(!isFragmentValid())
            return;

		switch (state) {
			case 0:
				//无
				((DoorbellPlayActivity) getActivity()).getSupportActionBar().show();
				mContainerBaseAction.setVisibility(View.VISIBLE);
				mRlCallingActionBar.setVisibility(View.GONE);
				mContainerMedia.setVisibility(View.VISIBLE);
				mContainerCalling.setVisibility(View.GONE);
				break;
			case 1:
				//提醒
				//提醒时对应不能横竖屏控制按钮控制，否则可能出现横竖屏布局错误问题
				stopOrientationControl();
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				mCallingController.setDeviceItem(mDeviceItem);
				mCallingController.initData();
				mCallingController.startVibrateAndRing();
				mContainerMedia.setVisibility(View.GONE);
				mContainerCalling.setVisibility(View.VISIBLE);


				((DoorbellPlayActivity) getActivity()).getSupportActionBar().hide();
				((DoorbellPlayActivity) getActivity()).getStatusBarHelper().setColor(Color.BLACK);
				mContainerBaseAction.setVisibility(View.GONE);
				mRlCallingActionBar.setVisibility(View.VISIBLE);
				mIBtnHangup.setVisibility(View.GONE);
				break;
			case 2:
				//通话
				mIBtnHangup.setVisibility(View.VISIBLE);
				mContainerMedia.setVisibility(View.VISIBLE);
				mContainerCalling.setVisibility(View.GONE);

				if (mPlayEngine.getAutioState() != 3) {
					mPlayEngine.openAudio();
				}
				if (isDuplexTalk())
					onTalkbackClick();
				updateRecordTimePosition();

				break;
			case 3:
				//拒绝
				mCallingController.refuseCall();
				break;
			// Orientation control comes back only for wide-screen devices. If the screen is kept,
			// the media UI is restored, the controller returns to state 0 and talking stops;
			// otherwise the screen finishes.
			case 4:
				//挂断
				if (isWideScreen(mDeviceItem))
					startOrientationControl();
				if (!needKeepActivityWhenCallingEnd) {
					finish();
				} else {
					((DoorbellPlayActivity) getActivity()).getStatusBarHelper().setColor(getResources().getColor(R.color.color_primary));
					mContainerMedia.setVisibility(View.VISIBLE);
					mContainerCalling.setVisibility(View.GONE);
					mCallingController.updateCallState(0);
					SbellPlayer player = (SbellPlayer) getPlayer();
					player.stopTalk();
				}
				updateRecordTimePosition();
				break;
			case 5:
				//超时
				mCallingController.timeout();
				if (!needKeepActivityWhenCallingEnd)
					finish();
				else
					mCallingController.updateCallState(0);
				break;
		}
	}

	/**
	 * Any Wi-Fi network state broadcast stops the player; this receiver doesn't restart it.
	 */
	BroadcastReceiver networkConnectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SbellPlayer player = (SbellPlayer) getPlayer();
			if (player != null)
				player.stopPlay();
		}
	};

	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		CydedexApp.getAppContext().registerReceiver(networkConnectedReceiver, intentFilter);
	}

	private void unRegisterBroadcastReceiver() {
		// The field is nulled after unregistering, so a second call does nothing.
		if (networkConnectedReceiver != null) {
			CydedexApp.getAppContext().unregisterReceiver(networkConnectedReceiver);
			networkConnectedReceiver = null;
		}
	}

	@Override
	public void onAnimationStart() {
		// Starts the wave pair for the current orientation.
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
		// Hides all four wave images; the animations are cleared only if either first image still
		// has one.
		mIvTalkingWaving1Ls.setVisibility(View.GONE);
		mIvTalkingWaving2Ls.setVisibility(View.GONE);
		mIvTalkingWaving1.setVisibility(View.GONE);
		mIvTalkingWaving2.setVisibility(View.GONE);
		if (mIvTalkingWaving1.getAnimation() != null || mIvTalkingWaving1Ls.getAnimation() != null) {
			mIvTalkingWaving1.clearAnimation();
			mIvTalkingWaving1Ls.clearAnimation();
			mIvTalkingWaving2.clearAnimation();
			mIvTalkingWaving2Ls.clearAnimation();
		}
	}

	private void updateRecordTimePosition() {
		// During call state 2 the record-time label is pushed down by the action bar height; in
		// every other state its top margin is 0.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mTvRecordTime.getLayoutParams();
		if (mCallingController.getCallState() == 2) {
			lp.topMargin = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
		} else {
			lp.topMargin = 0;
		}
		mTvRecordTime.setLayoutParams(lp);
	}

}
