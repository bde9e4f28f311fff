/*
 * Plays live or recorded video for one member device of a device group at a time, with talkback,
 * recording, snapshots, stream switching and PTZ control. The group arrives in the fragment
 * arguments, and the current channel is restored from saved state or arguments in both initView
 * and createVideoPlayer; getRealDevice turns that channel into the DeviceItem that nearly every
 * helper reads. startPlay checks the device's status before asking the DevicePlayer for realplay
 * or playback. Player events come back through onCmdResult, onReceiveMsg and onStateChange, and
 * most of them funnel into updateState's bit flags to refresh the control bar, the record clock
 * and the shade overlay. IntervalTimer listeners hide the PTZ pad and the landscape controls after
 * a delay, and the talk animation callbacks drive the wave images.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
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
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.MediaItem;
import com.cydedex.database.MediaTable;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.ImageMgr;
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
import com.cydedex.ui.activity.ShareDeviceActivity;

/**
 * Serves as its own click listener for the play view, the control bar buttons and the status
 * switch, and as the animation listener of the talk buttons, so the wave images follow the
 * AnimateImage start and stop.
 */
@SuppressLint("ValidFragment")
public class GroupPlayFragment extends DevicePlayFragment implements View.OnClickListener, AnimateImage.OnAnimationStatusListener {

    /**
     * Period of mRecordTimer in milliseconds; each tick adds exactly one second to mRecordingTime,
     * so the shown clock matches real time only while this stays at 1000.
     */
    public static final int DEF_UPDATE_RECORD_INTERVAL  = 1000;

    /**
     * Results of deviceStatus that startPlay switches on; only VALID reaches the branch that
     * actually starts the player.
     */
    static final int DEV_STATUS_VALID   = 0;
    static final int DEV_STATUS_LIMITED = 1;
    static final int DEV_STATUS_OFFLINE = 2;
    static final int DEV_STATUS_TURNOFF = 3;

    /**
     * Posted by onVideoData and onRgbData with the frame offset time in arg1.
     */
    protected static final int MSG_UPDATE_TIME = 1;

    protected CameraBarEx    mControlBar;
    protected ScrollGridView mCtrlChannel;
    protected TextView       mTvRecordTime;
    protected TextView       mTvTalkTip;
    protected TextView       mTvStatus;
    protected ImageView      mIvStatus;
    protected LoadingSwitch mStatusSwitch;

    protected View           mLoadingView;
    protected View           mStatusView;
    protected View           mShadeView;
    protected AudioRecorder  mAudioSpeaker;

    protected View           mPtBtnTalk;
    protected View           mLsBtnTalk;
    protected AnimateImage   mPtAnimTalk;
    protected AnimateImage   mLsAnimTalk;
    private ImageView mIvTalkingWaving1Ls;
    private ImageView mIvTalkingWaving2Ls;
    private ImageView mIvTalkingWaving1;
    private ImageView mIvTalkingWaving2;
    private FrameLayout mFlAnimatedWave;
    private TextView mTvLandscapeTalkInitializing;
    protected DeviceGroup         mGroupItem       = null;
    /**
     * Index of the member device being shown; getRealDevice looks it up in mGroupItem, and -1 is
     * its value until saved state or arguments supply one.
     */
    protected int                       mCurrChannel     = -1;
    protected YuvImgView          mPlayImage    = null;

    /**
     * Set by startTalk and cleared by stopTalk; onTalkClick toggles on it, the code 8 result only
     * starts the microphone while it is still true, and mHideLsCtrlTimer does nothing while it is
     * true.
     */
    protected boolean                   mIsTalking   = false;

    /**
     * Created when a recording starts, given its thumbnail when the start is confirmed (code 13),
     * then consumed and cleared by saveRecording.
     */
    protected RecordBean            mRecordBean      = null;
    /**
     * Elapsed recording clock; created when the record state becomes 3, advanced by mRecordTimer
     * and dropped when the state leaves 3.
     */
    protected SimpleTime            mRecordingTime   = null;

    /**
     * Last stream type the player reported through flag 8; while it is still -1, startPlay asks
     * for type 0, otherwise a channel switch or resume keeps the stream the user picked.
     */
    protected int                       mMediaType       = -1;

    /**
     * Time the landscape hide timer was posted; onAnimationStart removes that timer only when less
     * than 3000 ms have passed, which is its delay.
     */
    private long                        mHideLsCtrlTimerStart = 0L;

    /**
     * Hides the PTZ pad when it fires, only in portrait live play; setScreenState posts it with
     * 2500 ms and setPlayUI with 3500 ms.
     */
    final IntervalTimer.OnTimerListener     mHidePtzCtrlTimer = new IntervalTimer.OnTimerListener() {
        public void onTimer(int times) {
            if( isFragmentValid() && isLivePlay() && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
                mControlBar.setPtzVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Flips the landscape controls rather than hiding them, so it relies on them being visible
     * when the timer is posted; while talking it leaves them alone.
     */
    final IntervalTimer.OnTimerListener     mHideLsCtrlTimer = new IntervalTimer.OnTimerListener() {
        public void onTimer(int times) {
            if( isFragmentValid() && !mIsTalking && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                mControlBar.switchLsVisibility();
            }
        }
    };

    /**
     * Shown by onStreamClick and dismissed when the stream change result (code 5) arrives.
     */
    Dialog       mLoadingDlg        = null;
    /**
     * Offset of the last frame that produced a message; frames that repeat the same offset send
     * nothing, so a run of frames at offset 40 sends one message.
     */
    protected int mLastFrameTime   	= 0;

    /**
     * Only the group is stored, under "device_item", which onCreate reads back; "dev_channel" and
     * "play_type" are read from the arguments too, but when absent they keep their defaults of -1
     * and 0.
     */
    public static GroupPlayFragment getInstance(DeviceGroup item) {
        GroupPlayFragment fragment = new GroupPlayFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here so the group is available before view and player setup, both of which call
        // getRealDevice.
        mGroupItem = (DeviceGroup)serializeFromArguments("device_item");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View layout = inflater.inflate(R.layout.fragment_camera_player, container, false);

        return layout;
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        mCtrlChannel = (ScrollGridView)root.findViewById(R.id.control_channel);
        ViewGroup.LayoutParams lp = mCtrlChannel.getLayoutParams();
        // The channel strip is 9/64 of the screen width; on a 1080 px wide screen that gives 9720
        // / 64 = 151.875, cast down to 151 px.
        lp.height = (int) (ScreenUtil.getScreenWidth(getContext()) * 9 / 64d);
        mCtrlChannel.setLayoutParams(lp);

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

        mTvTalkTip = (TextView)ptCtrl_2.findViewById(R.id.tv_talk_tip);
        mTvTalkTip.setTextColor(getResources().getColor(R.color.text_color_gray_1));
        mPtBtnTalk = ptCtrl_2.findViewById(R.id.btn_talk);
        mLsBtnTalk = lsCtrl.findViewById(R.id.btn_talk);

        // Saved state wins over the arguments, and only the arguments path tells the host
        // activity, which must be a GroupPlayActivity for the cast to succeed.
        if( savedInstanceState != null )
        {
            mCurrChannel = savedInstanceState.getInt("dev_channel");
        }
        else if( getArguments() != null )
        {
            mCurrChannel = getArguments().getInt("dev_channel",mCurrChannel);

            GroupPlayActivity playActivity = (GroupPlayActivity)getActivity();
            playActivity.onSelectDevice(mCurrChannel);
        }

        // The control bar is built for the current channel's device, so the channel has to be
        // resolved above before this line.
        mControlBar = new CameraBarEx(ptCtrl_1, ptCtrl_2, lsCtrl, lsExitFullScreen, getRealDevice());

        mFlAnimatedWave = (FrameLayout) root.findViewById(R.id.fl_animated_wave);
        mIvTalkingWaving1Ls = (ImageView) root.findViewById(R.id.iv_talking_wave1_landscape);
        mIvTalkingWaving2Ls = (ImageView) root.findViewById(R.id.iv_talking_wave2_landscape);
        mIvTalkingWaving1 = (ImageView) root.findViewById(R.id.iv_talking_wave1);
        mIvTalkingWaving2 = (ImageView) root.findViewById(R.id.iv_talking_wave2);
        mTvLandscapeTalkInitializing = (TextView) root.findViewById(R.id.tv_landscape_talk_initializing);

        View flTalkContainer = root.findViewById(R.id.fl_talk_container);
        // Returning true consumes every touch on the talk container, so touches there never reach
        // the views beneath it.
        flTalkContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    protected VideoPlayer createVideoPlayer(Bundle savedState) {
        // Play type 0 is live play (see isLivePlay), which is also the default when there is
        // neither saved state nor arguments.
        int playtype = 0;
        if( savedState != null ) {
            playtype = savedState.getInt("play_type");

            mCurrChannel = savedState.getInt("dev_channel");
        }
        else if( getArguments() != null ) {
            playtype = getArguments().getInt("play_type", playtype);

            mCurrChannel = getArguments().getInt("dev_channel",mCurrChannel);

            GroupPlayActivity playActivity = (GroupPlayActivity)getActivity();
            playActivity.onSelectDevice(mCurrChannel);
        }

        // Configures PTZ, talk mode and share for the resolved channel before the player for that
        // same device is created.
        updateViewAndControl();

        DevicePlayer player = new DevicePlayer(getRealDevice(), playtype, 0);

        return player;
    }

    @Override
    protected YuvPlayView onGetPlayView(View container) {
        // Both the video surface and the still placeholder image report clicks here, so tapping
        // either one reaches onYuvPlayerClick.
        YuvPlayView playView = (YuvPlayView)container.findViewById(R.id.yuv_play_view);
        mPlayImage = (YuvImgView)container.findViewById(R.id.yuv_play_image);
        playView.setOnClickListener(this);
        mPlayImage.setOnClickListener(this);
        return playView;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {

        // All these buttons route to onClick, which dispatches on the view id.
        mControlBar.setShareClickListener(this);
        mControlBar.setRecordClickListener(this);
        mControlBar.setSnapClickListener(this);
        mControlBar.setAudioClickListener(this);
        mControlBar.setStreamClickListener(this);
        mControlBar.setScreenClickListener(this);
        mControlBar.setRecordVisibility(View.VISIBLE);
        mControlBar.setSnapVisibility(View.VISIBLE);
        mControlBar.setAudioVisibility(View.VISIBLE);

        // The channel strip appears only for groups with more than one device; it starts on the
        // current channel, and OnChannelCallBack restarts play when another channel is picked.
        if( isSupportChannel() ) {
            mCtrlChannel.setSelIndex(getChannel());
            mCtrlChannel.setDevice(mGroupItem);
            mCtrlChannel.setVisibility(View.VISIBLE);
            mCtrlChannel.setOnSelectListener(new OnChannelCallBack());
        } else if( mCtrlChannel != null ) {
            mCtrlChannel.setVisibility(View.GONE);
        }

        // Shows the channel's still image until frames arrive; updateState hides it once the video
        // state leaves 1 and 6.
        ImageMgr.setDeviceImage(mPlayImage, mGroupItem, getChannel());

        setPlayUI(isLivePlay());
    }

    private void updateViewAndControl()
    {
        // Points the control bar's PTZ support at the current channel's device before the checks
        // below read it.
        if( mControlBar != null )
        {
            mControlBar.setPtz(getRealDevice());

        }

        // The PTZ touch listener is attached and the pad shown only when the device supports PTZ.
        if( mControlBar.isSupportPtz() )
        {
            View.OnTouchListener listener;

            listener = new OnPtzTouchListener();

            mControlBar.setPtzTouchListener(listener);

            mControlBar.setPtzVisibility(View.VISIBLE);
        }

        // Duplex talk toggles with a click through onTalkClick, otherwise talk is push-to-hold
        // through mTalkTouchListener; the other mechanism is cleared each time, so one gesture
        // never starts talk twice.
        if ( isSupportTalk() ) {
            if ( isDuplexTalk() ) {
                mTvTalkTip.setText(R.string.txt_talkback_click_talk);
                mControlBar.setTalkClickListener(this);
                mPtBtnTalk.setOnTouchListener(null);
                mLsBtnTalk.setOnTouchListener(null);
            }else {
                mTvTalkTip.setText(R.string.txt_talkback_hold_talk);
                mPtBtnTalk.setOnTouchListener(mTalkTouchListener);
                mLsBtnTalk.setOnTouchListener(mTalkTouchListener);
                mControlBar.setTalkClickListener(null);
            }
        }

        // Sharing is disabled for devices the user does not own; onShareClick would otherwise open
        // the share screen for them.
        if( !getRealDevice().isOwned() )
        {
            mControlBar.setShareEnabled(false);
        }
    }

    private boolean isDuplexTalk() {
        // Decides between click-to-toggle and hold-to-talk; with no device it reports false, so
        // the tip and the listeners fall back to hold-to-talk.
        DeviceItem realDeviceItem = getRealDevice();
        if ( realDeviceItem == null ) {
            return false;
        }
        return realDeviceItem.isExtendValid(27);
    }

    protected void setFailedStatus(int strId) {
        // Shows a failure image with the given text and no turn-on switch.
        setDeviceStatus(R.drawable.play_status_failed, strId, false);
    }

    protected void setDeviceStatus(int imgId, int strId, boolean showSwitch) {
        // Replaces the loading spinner with a status image and text on an opaque black shade; the
        // switch is shown only on request, and then a tap on it reaches setDeviceTurnon through
        // onClick.
        mLoadingView.setVisibility(View.GONE);

        if( showSwitch ) {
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

    protected void setPlayStatus(boolean loading) {
        // Shows the spinner over a half-transparent shade while loading; with false, the whole
        // shade is hidden, spinner included.
        mStatusSwitch.setVisibility(View.GONE);
        mIvStatus.setVisibility(View.GONE);
        mTvStatus.setVisibility(View.GONE);
        mStatusView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mShadeView.setBackgroundColor(getResources().getColor(R.color.alpha_50_black));
        mShadeView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    protected void startPlay(int channel, long newTime) {
        // When adjustChannel returns true, the host activity is told the channel that is now
        // current.
        if( adjustChannel(channel) )
        {
            GroupPlayActivity playActivity = (GroupPlayActivity)getActivity();
            playActivity.onSelectDevice(mCurrChannel);
        }

        // The device status is checked before playing: a limited, offline or turned-off device
        // gets its status screen and disabled buttons, and the player is not started.
        switch( deviceStatus() ) {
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
                // The switch is reset to state 0 before it is shown; setDeviceTurnon later moves
                // it to 2 while its request runs and to 3 if the request fails.
                mStatusSwitch.setState(0);
                setDeviceStatus(R.drawable.play_status_turnoff, R.string.txt_play_status_turnoff, true);
                break;

            default:
                DevicePlayer player = (DevicePlayer)getPlayer();
                if( player != null ) {
                    setPlayStatus(true);

                    // Live play reuses the last reported stream type; playback starts only if a
                    // record exists at newTime, otherwise the player is stopped and the not-exist
                    // message shown.
                    if( isLivePlay() ) {
                        if( mMediaType != -1 ) {
                            player.startRealplay(mMediaType);
                        } else {
                            player.startRealplay(0);
                        }
                    } else if( player.isRecordExist(newTime) ) {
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

        // The layout is applied for the current orientation every time the fragment becomes
        // visible, because rotations while stopped are not seen by onConfigurationChanged here.
        int orientation = getResources().getConfiguration().orientation;
        setScreenState(orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Play restarts on every resume from the current channel at time 0, pairing with onPause,
        // which stops it.
        startPlay(getChannel(), 0L);
    }

    @Override
    public void onPause() {
        super.onPause();

        DevicePlayer player = (DevicePlayer)getPlayer();
        if( player != null ) {
            // The shade is hidden before the player stops, so no spinner is left over the last
            // frame.
            setPlayStatus(false);
            player.stopPlay();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The player is stopped while its views still exist, before the parent tears them down.
        if( getPlayer() != null ) {
            getPlayer().stopPlay();
        }

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only portrait and landscape change the layout; any other orientation value leaves the
        // screen as it is.
        switch( newConfig.orientation ) {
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

    protected void setScreenState(boolean normal) {
        // normal means portrait; the channel strip is only shown in portrait.
        if( isSupportChannel() )
        {
            mCtrlChannel.setVisibility(normal? View.VISIBLE:View.GONE);
        }

        // In portrait live play the PTZ pad hides itself 2500 ms later; in landscape it is removed
        // at once.
        if( isLivePlay() && mControlBar.isSupportPtz() ) {
            if( normal ) {
                postTimer(mHidePtzCtrlTimer, 2500L);
            }
            else
            {
                mControlBar.setPtzVisibility(View.GONE);
            }
        }

        // In landscape the controls are flipped 3000 ms later, and the start time is kept so
        // onAnimationStart can tell whether that timer is still pending.
        if( !normal ) {
            postTimer(mHideLsCtrlTimer, 3000L);
            mHideLsCtrlTimerStart = System.currentTimeMillis();
        }

        mControlBar.setFullscreen(!normal);
        mPlayView.setFullscreen(!normal);
        mPlayImage.setFullscreen(!normal);

        // A talk wave animation on either set means talk is running, so the waves move to the set
        // for the new orientation; this is posted to run after the current change is processed,
        // and otherwise all four wave images are hidden.
        if (normal) {
            mIvTalkingWaving1Ls.setVisibility(View.GONE);
            mIvTalkingWaving2Ls.setVisibility(View.GONE);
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
    public void onClick(View v) {
        // Clicks are ignored while there is no play engine, so none of the handlers below runs
        // without a player.
        if( mPlayEngine == null )
        {
            return;
        }

        switch( v.getId() ) {
            case R.id.yuv_play_view:
            case R.id.yuv_play_image:
                onYuvPlayerClick();
                break;

            case R.id.iv_landscape_exit_screen:
            case R.id.control_fullscreen:
                // The fullscreen buttons only ask mOrientationControl to switch, and
                // onConfigurationChanged then applies the layout.
                if( mOrientationControl != null )
                {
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

            case R.id.btn_audio:
                onAudioClick();
                break;

            case R.id.btn_talk:
                onTalkClick();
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

    @Override
    public void unInitialize() {
        // The microphone is stopped and released before the parent tears the player down.
        startSpeaking(false);
        if( mAudioSpeaker != null ) mAudioSpeaker.Release();
        // Setting it to null makes startSpeaking and the next talk session treat the recorder as
        // absent.
        mAudioSpeaker = null;

        super.unInitialize();
    }

    // Disables the buttons and shows the controls for live or playback mode
    protected void setPlayUI(boolean isLive) {
        // Buttons start disabled; the code 1 result in onCmdResult enables them once the stream
        // has opened.
        setBtnEnabled(false);

        if( isLive ) {
            mControlBar.setStreamVisibility(View.VISIBLE);
            mControlBar.setTalkVisibility(View.VISIBLE);
        } else {
            mControlBar.setTalkVisibility(View.GONE);
            mControlBar.setStreamVisibility(View.GONE);
            // Playback has no stream or talk controls, and the play view's background is removed.
            mPlayView.setBackgroundDrawable(null);
        }

        // The PTZ pad is shown on entry and hidden again 3500 ms later by mHidePtzCtrlTimer.
        if( mControlBar.isSupportPtz() ) {
            mControlBar.setPtzVisibility(View.VISIBLE);
            postTimer(mHidePtzCtrlTimer, 3500L);
        }
    }

    protected void onYuvPlayerClick() {
        // In landscape a tap flips the landscape control bar; in portrait it flips the PTZ pad,
        // but only for live play on a PTZ device.
        if( getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            mControlBar.switchLsVisibility();
        }
        else
            if( isLivePlay() && mControlBar.isSupportPtz() ) {
            mControlBar.switchPtzVisibility();
        }
    }

    protected void onShareClick() {
        // The share screen is identified by the current device's physical_id.
        Intent intent = new Intent(mContext, ShareDeviceActivity.class);
        intent.putExtra("device_id", getRealDevice().physical_id);
        startActivity(intent);
    }

    protected void onRecordClick() {
        DevicePlayer player = (DevicePlayer)getPlayer();

        // Record state 0 starts a new recording and 3 stops the running one; any other state is
        // ignored, so extra taps do nothing.
        int recordState = player.getRecordState();
        switch( recordState ) {
            case 0:
                DeviceItem device = getRealDevice();

                // The video and its ".jpg" thumbnail share one base path; the bean is kept so that
                // codes 13 and 14 can fill in the thumbnail and save the recording.
                String path = FileUtils.getRecordPathname(device.physical_id,0);

                mRecordBean = new RecordBean(path + ".jpg", path, device.device_name, device.physical_id, 0, device.channelCount() );

                player.startRecord(path);
                break;
            case 3:
                player.stopRecord();
                break;
            default:
                break;
        }
    }

    protected void onSnapshotClick() {
        DeviceItem device = getRealDevice();

        // The snapshot is described by a MediaItem for the current device and stored through
        // saveSnapshot.
        String path = FileUtils.getSnapPathname(device.physical_id,0);

        MediaItem bean = new MediaItem(path, 0, device.device_name, device.physical_id, 0, device.channelCount() );

        saveSnapshot( bean );
    }

    protected void onTalkClick() {
        if( mIsTalking ) {
            stopTalk();
        } else {
            startTalk();
        }
    }

    protected void onAudioClick() {
        switchAudio();
    }

    protected void onStreamClick(View v) {
        // The loading dialog stays up until the code 5 result dismisses it, and tapping outside it
        // does not close it.
        mLoadingDlg = DlgHelper.showLoadingDlg(getActivity());
        mLoadingDlg.setCanceledOnTouchOutside(false);
        DevicePlayer player = (DevicePlayer)getPlayer();
        if( player != null ) {
            // Media type 2 switches to 0 for a device of type 1 and to 1 for any other type, while
            // any other media type switches to 2; for example, type 2 on a device of type 3 calls
            // changeStream(1).
            switch( player.getMediaType() ) {
                case 2:

                    if( getRealDevice().type() == 1 )
                    {
                        player.changeStream(0);
                    }

                    else
                        if( getRealDevice().type() != 1 )
                    {
                        player.changeStream(1);
                    }
                    break;

                default:
                    player.changeStream(2);
                    break;
            }
        }
    }

    //Utility
    public int deviceStatus() {
        // Only live play is checked, so playback always counts as VALID. The first match wins in
        // this order: not owned with livevideo_on 0, then offline, then turned off; for example, a
        // shared device with livevideo_on 1 that is offline gives OFFLINE.
        int status = DEV_STATUS_VALID;
        if( isLivePlay() ) {
            DeviceItem device = getRealDevice();
            if( !device.isOwned() && device.livevideo_on == 0 )
            {
                status = DEV_STATUS_LIMITED;
            } else if( !device.isOnline() ) {
                status = DEV_STATUS_OFFLINE;
            } else if( !device.isDeviceon() ) {
                status = DEV_STATUS_TURNOFF;
            }
        }
        return status;
    }

    public boolean isSupportChannel() {
        // True only for groups with two or more devices; a single-device group hides the channel
        // strip.
        return 1 < mGroupItem.channelCount();
    }

    public boolean isSupportTalk() {
        // Talk needs a device whose type is not 14 and which has extend bit 11; isSupportAudio
        // below accepts bit 11 or 16. With no device, both report false.
        DeviceItem realDeviceItem = getRealDevice();
        if ( realDeviceItem == null ) {
            return false;
        }
        return realDeviceItem.type() != 14
                && realDeviceItem.isExtendValid( 11 );
    }

    public boolean isSupportAudio() {
        DeviceItem realDeviceItem = getRealDevice();
        if ( realDeviceItem == null ) {
            return false;
        }
        return realDeviceItem.type() != 14
                && (realDeviceItem.isExtendValid(11)
                || realDeviceItem.isExtendValid( 16 )
        );
    }

    public boolean isLivePlay() {
        // Play type 0 is live; any other value counts as playback.
        return getPlayType() == 0;
    }

    protected void setBtnEnabled(boolean value) {
        // Talk and audio only become enabled when the device supports them, whatever the value.
        mControlBar.setRecordEnabled(value);
        mControlBar.setSnapEnabled(value);

        setTalkEnabled(value);
        setAudioEnable(value);

        mControlBar.setStreamEnabled(value);
    }

    protected void setTalkEnabled(boolean value) {
        // When talk is supported, stopTalk runs for both true and false, so enabling or disabling
        // the buttons always ends a running talk session.
        if( isSupportTalk() ) {
            mTvTalkTip.setVisibility(value? View.VISIBLE:View.INVISIBLE);
            mControlBar.setTalkEnabled(value);

            stopTalk();
        } else {
            mTvTalkTip.setVisibility(View.INVISIBLE);
            mControlBar.setTalkEnabled(false);
        }
    }

    protected void setAudioEnable(boolean value) {
        if( isSupportAudio() ) {
            mControlBar.setAudioEnabled(value);
        } else {
            mControlBar.setAudioEnabled(false);
        }
    }

    // flag is a bit set of the player states that changed
    protected void updateState(int flag) {
        DevicePlayer player = (DevicePlayer)getPlayer();
        if( player != null ) {
            // Flag bits handled here are 0x10 for recording, 2 for audio, 8 for media type and 1
            // for video; onCmdResult passes 31, which sets all four plus bit 4, which this method
            // does not read.
            if( (flag & 0x10) != 0 ) {
                int state = player.getRecordState();
                // State 3 is the same value that onRecordClick treats as a running recording: the
                // record button is selected and the clock starts; any other state stops the timer
                // and resets the clock text.
                if( state == 3 ) {
                    // An existing clock is kept, so repeated 0x10 updates during one recording do
                    // not restart it.
                    if( mRecordingTime == null ) {
                        mRecordingTime = new SimpleTime();
                    }
                    mControlBar.setRecordSelected(true);
                    mTvRecordTime.setVisibility(View.VISIBLE);
                    addTimer(mRecordTimer, DEF_UPDATE_RECORD_INTERVAL);
                } else {
                    removeTimer(mRecordTimer);
                    mTvRecordTime.setText(R.string.txt_player_init_recording_time);
                    mTvRecordTime.setVisibility(View.INVISIBLE);
                    mControlBar.setRecordSelected( false );
                    mRecordingTime = null;
                }
            }

            if( (flag & 2) != 0 ) {
                int state = player.getAutioState();
                if( state == 3 ) {
                    mControlBar.setAudioSelected( true );
                } else {
                    mControlBar.setAudioSelected( false );
                }
            }

            if( (flag & 8) != 0 ) {
                mMediaType = player.getMediaType();

                // Type 2 shows the HD icon; type 1 and every other value show the LD icon.
                if( mMediaType == 1 ) {
                    mControlBar.setStreamImageres( R.drawable.play_stream_ld );
                } else if( mMediaType == 2 ) {
                    mControlBar.setStreamImageres( R.drawable.play_stream_hd );
                } else {
                    mControlBar.setStreamImageres(  R.drawable.play_stream_ld );
                }
            }

            if( (flag & 1) != 0 ) {
                int type = player.getVideoState();
                // A video state other than 1 or 6 counts as playing, which hides the shade and the
                // placeholder; 1 or 6 show the loading shade with the buttons disabled.
                if( type != 1 && type != 6 ) {
                    setPlayStatus(false);
                    mPlayImage.setVisibility(View.GONE);
                } else {
                    setPlayStatus(true);
                    setBtnEnabled(false);
                }
            }
        }
    }

    private void setDeviceTurnon() {
        // The switch shows state 2 while the turn-on request runs.
        mStatusSwitch.setState(2);

        final DeviceItem device = getRealDevice();

        DeviceMgr.getCurrInstance().modifyDeviceon(device, new HttpResult.OnCommonListener() {
            @Override
            public void onResult(int result) {
                // On success the cached device fields are updated so that deviceStatus no longer
                // reports TURNOFF, then live play restarts if the fragment is still valid; on
                // failure the switch shows state 3 and a toast appears.
                if( NetUtil.IsSuccess(result) ) {
                    device.device_on = 1;
                    device.device_status = 1;
                    device.device_schedule = 0;

                    if( isLivePlay() && isFragmentValid() ) {
                        startPlay(getChannel(), 0L);
                    }
                } else if( isFragmentValid() ) {
                    mStatusSwitch.setState(3);
                    UIHelper.showToast(getActivity(), R.string.tip_play_failed_on_camera);
                }
            }
        });
    }

    private void saveRecording(boolean isOk) {
        // Only a bean with a thumbnail image is saved; a failed recording is marked type 0 before
        // the insert, and the toast depends on whether the stored item is a video.
        if( mRecordBean == null ) {
        } else if( mRecordBean.image == null ) {
        } else {
            if( !isOk ) {
                mRecordBean.setType( 0 );
            }

            MediaTable.getCurrInstance().startInsert(mRecordBean.media, mRecordBean.image, new MediaTable.OnInsertListener() {
                public void onResult(boolean ok, MediaItem bean) {
                    if( isFragmentValid() ) {
                        if( ok ) {
                            if( bean.isVideo() ) {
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

        // The bean is cleared on every path, so a second call for the same recording saves
        // nothing; for example, code 14 after 65537 finds null and does nothing.
        mRecordBean = null;
    }

    public DeviceItem getRealDevice() {
        // Returns null when the channel is at or past the group's size; for example, a four-device
        // group with channel 4 gives null.
        return getChannel() < mGroupItem.channelCount()? mGroupItem.getDevice(getChannel()):null;
    }


    @Override
    public int getChannel() {
        return mCurrChannel;
    }

    @Override
    public void onVideoData(byte[] yData, byte[] uData, byte[] vData, int offsetTime) {
        // The parent gets the frame first, then MSG_UPDATE_TIME is sent only when the frame's
        // offset differs from the last one sent.
        super.onVideoData(yData, uData, vData, offsetTime);
        if(mLastFrameTime != offsetTime){
            Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
            msg.arg1 = offsetTime;
            mLastFrameTime = offsetTime;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onRgbData(int[] rgb, int offsetTime) {
        // Same rule as onVideoData for RGB frames; both share mLastFrameTime.
        super.onRgbData(rgb, offsetTime);
        if(mLastFrameTime != offsetTime){
            Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
            msg.arg1 = offsetTime;
            mLastFrameTime = offsetTime;
            mHandler.sendMessage(msg);
        }
    }

    //call back
    @Override
    public void onCmdResult(int code, boolean ok, String content) {
        // Results that arrive after the fragment is no longer valid are dropped, so none of the
        // view updates below touch a detached screen.
        if( isFragmentValid() )
        {
            switch( code )
            {
                // Result of opening the stream: success enables the buttons and refreshes every
                // state bit; failure shows the offline text when content equals "Device is
                // offline" ignoring case, and the timeout text otherwise.
                case 1:
                    setBtnEnabled(ok);
                    if( ok ) {
                        updateState(31);
                    } else {
                        updateState(1);
                        if( !TextUtils.isEmpty(content) && content.equalsIgnoreCase("Device is offline") ) {
                            setFailedStatus(R.string.tip_device_offline);
                        } else {
                            setFailedStatus(R.string.tip_play_connection_timeout);
                        }
                    }
                    break;

                // Stream change result: the dialog from onStreamClick is closed, then the stream
                // icon is refreshed, or the player's message is shown.
                case 5:
                    if( mLoadingDlg != null && mLoadingDlg.isShowing() )
                    {
                        mLoadingDlg.dismiss();
                    }

                    if(ok) {
                        updateState(8);
                    } else {
                        UIHelper.showToast(getActivity(), content);
                    }
                    break;

                // Codes 6 and 7 both refresh only the audio button on success.
                case 6:
                case 7:
                    if( ok ) {
                        updateState(2);
                    } else {
                        UIHelper.showToast(getActivity(), content);
                    }
                    break;

                // Talk open result: the microphone starts only if the user is still talking,
                // because stopTalk may have cleared the flag meanwhile; the talk button is enabled
                // again either way.
                case 8:
                    if( ok ) {
                        if( mIsTalking ) {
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

                // On success the landscape "initializing" text is hidden.
                case 9:
                    if (ok && ScreenUtil.isLandscapeScreen(mContext)) {
                        mTvLandscapeTalkInitializing.setVisibility(View.GONE);
                    }
                    break;

                // On failure the landscape "initializing" text is hidden and a toast shown; the
                // content "Talk is not enable" is replaced by a local string, any other content is
                // shown as is.
                case 10:
                    if( !ok ) {
                        if (ScreenUtil.isLandscapeScreen(mContext)) {
                            mTvLandscapeTalkInitializing.setVisibility(View.GONE);
                        }
                        String s = content;
                        if( content.equalsIgnoreCase("Talk is not enable") ) {
                            s = getResources().getString(R.string.tip_play_talk_switch_not_turnon);
                        }
                        UIHelper.showToast(getActivity(), s);
                    }
                    break;

                // Recording started: stream switching is locked for the length of the recording,
                // and the current frame is captured as the thumbnail of mRecordBean.
                case 13:
                    if( ok ) {
                        mControlBar.setStreamEnabled(false);
                        updateState(0x10);

                        if( mRecordBean != null ) {
                            mRecordBean.image = getSnapshot(-1, -1);
                        }
                    } else {
                        UIHelper.showToast(getActivity(), content);
                    }
                    break;

                // Recording stopped: stream switching comes back only while playing, then the
                // recording is saved with the reported outcome.
                case 14:
                    if( IsPlaying() ) {
                        mControlBar.setStreamEnabled(true);
                    }

                    updateState(0x10);
                    saveRecording(ok);
                    break;

                // A failure here still saves the recording as successful.
                case 16:
                    if( !ok ) saveRecording(true);
                    break;
            }
        }
    }

    @Override
    public void onReceiveMsg(int code, String content) {
        // Codes 65535 and 65536 disable the buttons; 65537 refreshes the record state and saves
        // the recording as successful. Messages arriving after the fragment is invalid are
        // dropped.
        if( isFragmentValid() )
        {
            switch( code )
            {
                case 65535:
                case 65536:
                    setBtnEnabled(false);
                    break;

                case 65537:
                    updateState(0x10);
                    saveRecording(true);
                    break;
            }
        }
    }

    @Override
    public void onStateChange(int flag, int state) {
        if( isFragmentValid() )
        {
            // Passes the player's changed state bits straight to updateState.
            updateState(flag);
        }
    }

    //talk handler
    final View.OnTouchListener  mTalkTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Push-to-talk: a press starts talk, and a release or cancel stops it, so talk also
            // ends when the gesture is taken away. A disabled view returns false and the touch is
            // not consumed.
            boolean  ret = false;
            if( v.isEnabled() ) {
                switch( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        startTalk();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        stopTalk();
                        break;
                }
                ret = true;
            }
            return ret;
        }
    };

    protected  Handler   mHandler       = new Handler() {
        // Created on the fragment's thread, so its messages and the PTZ runnables from
        // postDirectionCmd run on that thread's looper.
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what) {
                case MSG_UPDATE_TIME:
                    break;
                default:
                    break;
            }
        };
    };

    //record timer
    final IntervalTimer.OnTimerListener     mRecordTimer = new IntervalTimer.OnTimerListener() {
        public void onTimer(int times) {
            // Each tick adds one second and redraws the clock; ticks after the clock has been
            // reset to null change nothing.
            if( mRecordingTime != null ) {
                mRecordingTime.addSeconds(1);
                mTvRecordTime.setText(mRecordingTime.toString());
            }
        }
    };

    //talk
    private void startTalk() {
        // Only asks the player to open talk; the microphone is not started until the code 8 result
        // arrives, and until then the tip shows the initiating text.
        DevicePlayer player = (DevicePlayer)getPlayer();
        if( player != null ) {
            player.startTalk();
            mIsTalking = true;
            mTvTalkTip.setText(R.string.txt_talkback_initiating);
            mControlBar.setTalkSelected(true);
        }
    }

    private void stopTalk() {
        // The flag is cleared first so that a late code 8 result does not start the microphone;
        // the tip goes back to the text for the current talk mode.
        mIsTalking = false;
        mControlBar.setTalkSelected(false);
        if ( isDuplexTalk() ) {
            mTvTalkTip.setText(R.string.txt_talkback_click_talk);
        }else {
            mTvTalkTip.setText(R.string.txt_talkback_hold_talk);
        }

        if( mPtAnimTalk != null && mPtAnimTalk.isRunning() ) {
            mPtAnimTalk.stopAnimation(true);
        }

        if( mLsAnimTalk != null && mLsAnimTalk.isRunning() ) {
            mLsAnimTalk.stopAnimation(true);
        }

        // The recorder is stopped, then released, and dropped after the player's talk has been
        // stopped.
        startSpeaking(false);

        if( mAudioSpeaker != null ) mAudioSpeaker.Release();

        DevicePlayer player = (DevicePlayer)getPlayer();
        player.stopTalk();

        mAudioSpeaker = null;
    }

    protected void startSpeaking(boolean speak) {
        // Does nothing when there is no recorder.
        if( mAudioSpeaker != null && speak ) {
            mAudioSpeaker.startTalk();
        } else if( mAudioSpeaker != null && !speak ) {
            mAudioSpeaker.stopTalk();
        }
    }

    private void startSendTalkData(View ptParent, View lsParent) {
        // Both parent views are needed; the talk buttons are turned into animated images cycling
        // at 280 with this as listener, so onAnimationStart shows the waves.
        if( ptParent != null && lsParent != null ) {
            mTvTalkTip.setText(R.string.txt_talkback_talking);
            mPtAnimTalk = (AnimateImage)ptParent.findViewById(R.id.btn_talk);
            mPtAnimTalk.setImageResources(Resource.IDS_CAMERA_TALK_ANIMATE);

            mLsAnimTalk = (AnimateImage)lsParent.findViewById(R.id.btn_talk);
            mLsAnimTalk.setImageResources(Resource.IDS_CAMERA_TALK_ANIMATE);

            mPtAnimTalk.setOnAnimationListener(this);
            mLsAnimTalk.setOnAnimationListener(this);

            mPtAnimTalk.startAnimation(280, true);
            mLsAnimTalk.startAnimation(280, true);

            final DevicePlayer player = (DevicePlayer)getPlayer();

            // Any earlier recorder is released before a new one is made, so only one recorder
            // captures audio at a time; each captured buffer is forwarded to the player.
            if( mAudioSpeaker != null ) {
                mAudioSpeaker.Release();
            }

            mAudioSpeaker = new AudioRecorder(new AudioRecorder.OnAudioDataListener() {
                public void onAudioData(byte[] data, int len) {
                    player.sendTalkData(data, len);
                }
            });

            startSpeaking(true);
        }
    }

    //channel and ptz
    final class OnChannelCallBack implements ScrollGridView.OnSelectListener
    {
        @Override
        public void onSelected(int index, boolean isClick)
        {
            // Reacts only to a different channel and only once the play view exists: the zoom is
            // reset, the new channel's still image shown, and play started live from time 0.
            if( getChannel() != index && mPlayView != null ) {
                mPlayView.resetScale();
                mPlayImage.setImageBitmap(null);
                mPlayImage.setVisibility(View.VISIBLE);
                ImageMgr.setDeviceImage(mPlayImage, mGroupItem, index);
                startPlay(index, 0L);
            }
        }
    }

    class OnPtzTouchListener implements View.OnTouchListener {
        /**
         * Last direction sent; a press or move only sends when the direction changes, while a
         * release or cancel always sends 0 to stop the movement.
         */
        private int mCurrCmd = 0;

        public boolean onTouch(View v, android.view.MotionEvent event) {
            // Exceptions are swallowed, and true is always returned so that the arrow keeps
            // receiving the whole gesture.
            try {
                switch( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        int cmd = getCmd(v.getId());
                        if( mCurrCmd != cmd ) {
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
                        // getCmd uses the touched view's id, not the touch position, so a move
                        // sends again only after the command has been reset.
                        int newCmd = getCmd(v.getId());
                        if( mCurrCmd != newCmd ) {
                            mCurrCmd = newCmd;
                            postDirectionCmd(mCurrCmd);
                        }
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }
            return true;
        }
    }

    // Maps a ptz arrow view to its direction command, 0 stops the movement
    private static int getCmd(int vId) {
        int cmd;
        switch( vId )
        {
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

            default:
                cmd = 0;
                break;
        }
        return cmd;
    }

    protected void postDirectionCmd(final int cmd) {
        // The command runs on mHandler after 10 ms; an exception, such as having no player, is
        // printed and the command dropped.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    DevicePlayer player = (DevicePlayer)getPlayer();
                    player.PtzConfig(cmd, 0, 0, null);

                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        }, 10L);
    }

    @Override
    public void onAnimationStart() {
        // In landscape, a hide timer posted less than 3000 ms ago is removed so the controls stay
        // visible while talking; then the landscape waves start and the initializing text fades
        // into the talking text.
        if (ScreenUtil.isLandscapeScreen(mContext)) {
            if (System.currentTimeMillis() - mHideLsCtrlTimerStart < 3000) {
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

    @Override
    public void onAnimationStop() {
        // All four wave images are hidden, and their animations cleared; since setScreenState
        // checks getAnimation to decide whether waves come back after a rotation, clearing them
        // keeps the waves hidden once talk ends.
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

}
