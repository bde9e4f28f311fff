/*
 * Plays video from one camera device and drives the controls around it: the shade that shows
 * loading or device status, recording, snapshots, audio, stream quality, two-way talk, PTZ
 * movement, channel choice and the portrait and landscape layouts. On resume, mHandler starts a
 * chain: fetch fresh device info, wake the device if it is asleep, then start real play, which the
 * player answers through onCmdResult, onStateChange and onReceiveMsg. These callbacks feed
 * updateState, which reads the player's record, audio, media and video state and redraws the
 * buttons. Talk, recording and the PTZ arrows each keep their own state in fields, and
 * IntervalTimer listeners handle the delayed hiding of controls and the recording clock.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.audio.AudioRecorder;
import com.cydedex.common.Resource;
import com.cydedex.common.SimpleTime;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.MediaItem;
import com.cydedex.database.MediaTable;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.ImageMgr;
import com.cydedex.manager.TimeZoneMgr;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.AnimationUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ScrollGridView;
import com.cydedex.support.widget.YuvImgView;
import com.cydedex.support.widget.YuvPlayView;
import com.cydedex.ui.activity.ShareDeviceActivity;

import java.util.Calendar;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class CameraPlayPivotFragment extends DevicePlayFragment implements View.OnClickListener, AnimateImage.OnAnimationStatusListener{

    /********************************** 视频录制设置 / video recording settings ******************************/
    public static final int DEF_UPDATE_RECORD_INTERVAL = 1000;

    /**
     * Results of deviceStatus; only DEV_STATUS_VALID lets startPlay call the player, the other
     * three show a status screen and disable the buttons.
     */
    static final int DEV_STATUS_VALID = 0;
    static final int DEV_STATUS_LIMITED = 1;
    static final int DEV_STATUS_OFFLINE = 2;
    static final int DEV_STATUS_TURNOFF = 3;


    /**
     * A device counts as multi-channel only when channelCount() is above this value, so a device
     * reporting 0 or 1 channel gets no channel picker.
     */
    public static final int SINGLE_CHANNEL = 1;

    /**
     * Wraps the portrait and landscape control rows; built in initView and wired to this fragment
     * as click listener in initFragment, so initView must run first.
     */
    protected CameraBarEx mControlBar;
    protected ScrollGridView mCtrlChannel;

    // 视频显示页面 / video display page
    protected YuvImgView mPlayImage = null;

    // 是否正在对讲 / Whether talking or not
    protected boolean mIsTalking = false;

    /**
     * mShadeView overlays the video; it holds either the loading spinner (mLoadingView) or the
     * status image, text and switch (mStatusView), which setPlayStatus and setDeviceStatus toggle
     * between.
     */
    protected View mLoadingView,mStatusView, mShadeView;
    /**
     * Set only in startSendTalkData from the btn_talk views, so they stay null until a talk first
     * succeeds; stopTalk checks for null before stopping them.
     */
    protected AnimateImage mLsAnimTalk, mPtAnimTalk;
    protected View mLsBtnTalk, mPtBtnTalk;
    protected TextView mTvTalkTip, mTvRecordTime;
    protected ImageView mIvStatus;
    protected TextView mTvStatus;
    protected LoadingSwitch mStatusSwitch;

    /**
     * Holds the target files of the recording in progress, created in onRecordClick and consumed
     * and cleared by saveRecording.
     */
    protected RecordBean mRecordBean = null;
    /**
     * Counts the seconds shown in mTvRecordTime; created when the record state becomes 3 and
     * dropped when it leaves 3, so each recording starts again from zero.
     */
    protected SimpleTime mRecordingTime = null;


    // 媒体录放类型 / Media recording and playback type
    protected int mMediaType = -1;

    /**
     * Milliseconds added to the system clock to get device time: minus the phone's raw zone
     * offset, plus the offset of the device's zone once TimeZoneMgr answers.
     */
    protected long mTimeOffset = 0;
    /**
     * Read only by the video data handler, where a true value keeps mFirstFrameTime from being
     * set.
     */
    protected boolean mTimeAxisScrolling = false;
    private boolean canMoveFrame = true;
    /**
     * System time when the landscape hide timer was last posted; onAnimationStart compares it with
     * now to decide whether that timer may still be cancelled.
     */
    private long mHideLsCtrlTimerStart = 0;
    /**
     * Becomes true after the first successful device info fetch, so later onResume calls go
     * straight to play instead of fetching again.
     */
    private boolean isDeviceRefreshed = false;

    private YuvPlayView mYuvPlayView;
    private View ptCtrl_1,ptCtrl_2;
    private View ptzLeft,ptzRight,ptzTop,ptzBottom;
    private LinearLayout mLlHotizontalPtzContainer;
    private Animation mFadeIn,mFadeOut;
    private DeviceMgr mDeviceMgr;

    private TextView mTvLandscapeTalkInitializing;
    private ImageView mIvTalkingWaving1Ls,mIvTalkingWaving2Ls;
    private ImageView mIvTalkingWaving1,mIvTalkingWaving2;
    private View mFlAnimatedWave;

    protected DeviceItem mDeviceItem = null;
    /**
     * Loading dialog shown by onStreamClick and dismissed when the stream change result (event 5)
     * arrives.
     */
    Dialog mLoadingDlg = null;

    /**
     * Time of the last frame forwarded to mHandler; shared by onVideoData and onRgbData so only
     * one message goes out per distinct frame time.
     */
    protected int mLastFrameTime = 0;
    /**
     * First live frame time in milliseconds, or -1 until one arrives; resetPlayTime sets it back
     * to -1 when the channel changes.
     */
    private long mFirstFrameTime = -1;

    private long mStartPlayTime = -1;
    /**
     * Microphone recorder that streams captured audio to the player while talking; one at a time,
     * released and nulled by stopTalk and unInitialize.
     */
    protected AudioRecorder mAudioSpeaker;

    /**
     * Only "device_item" is put in the arguments, so createVideoPlayer falls back to play type 0
     * and channel 0 unless the caller adds "play_type" or "dev_channel" to the bundle.
     */
    public static CameraPlayPivotFragment getInstance(DeviceItem device) {
        CameraPlayPivotFragment fragment = new CameraPlayPivotFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * onCreate needs "device_item" in the arguments; every later method reads mDeviceItem without
     * a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mDeviceItem = (DeviceItem)serializeFromArguments("device_item");

        // Starts from the negative of the phone's raw offset; for a phone at UTC+8 the raw offset
        // is 28,800,000 ms, giving -28,800,000 until the device zone is known.
        mTimeOffset = 0 - Calendar.getInstance().getTimeZone().getRawOffset();
        mStartPlayTime = calcDeviceTime();
        // The answer arrives later; on success the region offset is added, e.g. -28,800,000 plus
        // 3,600,000 gives -25,200,000, and the start time is recomputed only while the fragment is
        // still valid.
        TimeZoneMgr.getTimeOffset(mDeviceItem.time_zone, new TimeZoneMgr.OnGetOffsetListener() {

            @Override
            public void onResult(int err, long regionOffset) {
                if (NetUtil.IsSuccess(err))
                {
                    mTimeOffset += regionOffset;
                    if (isFragmentValid())
                        mStartPlayTime = calcDeviceTime();
                }
            }
        });
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_camera_player_pivot, container, false);
        return view;
    }

    @Override
    protected YuvPlayView onGetPlayView(View view) {
        YuvPlayView yuvPlayView = (YuvPlayView) view.findViewById(R.id.yuv_play_view);
        mPlayImage = (YuvImgView) view.findViewById(R.id.yuv_play_image);

        yuvPlayView.setOnClickListener(this);
        mPlayImage.setOnClickListener(this);
        return yuvPlayView;
    }

    @Override
    protected VideoPlayer createVideoPlayer(Bundle savedState) {
        // Saved state wins over arguments so a recreated fragment keeps the play type and channel
        // it had; with neither, play type 0 (live) and channel 0 are used.
        int playtype = 0;
        int channel = 0;
        if (savedState != null) {
            playtype = savedState.getInt("play_type");
            channel = savedState.getInt("dev_channel");
        } else if (getArguments() != null) {
            playtype = getArguments().getInt("play_type", playtype);
            channel = getArguments().getInt("dev_channel", channel);
        }

        VideoPlayer videoPlayer = new DevicePlayer(mDeviceItem, playtype, channel);
        return videoPlayer;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        setTitle(mDeviceItem.device_name);

        mYuvPlayView = (YuvPlayView) view.findViewById(R.id.yuv_play_view);
        mCtrlChannel = (ScrollGridView) view.findViewById(R.id.control_channel);
        ptCtrl_1 = view.findViewById(R.id.control_container_1);
        ptCtrl_2 = view.findViewById(R.id.control_container_2);

        mLlHotizontalPtzContainer = (LinearLayout) view.findViewById(R.id.ll_container_horizongtai_ptz);
        ptzLeft = view.findViewById(R.id.iv_ptz_left);
        ptzTop = view.findViewById(R.id.iv_ptz_top);
        ptzRight = view.findViewById(R.id.iv_ptz_right);
        ptzBottom = view.findViewById(R.id.iv_ptz_bottom);

        View lsCtrl = view.findViewById(R.id.control_landscape);
        View lsExitFullScreen = view.findViewById(R.id.iv_landscape_exit_screen);
        mTvRecordTime = (TextView) view.findViewById(R.id.tv_record_time);

        mShadeView = view.findViewById(R.id.video_shade_layer);
        mLoadingView = mShadeView.findViewById(R.id.loading_container);
        mStatusView = mShadeView.findViewById(R.id.status_container);
        mIvStatus = (ImageView) mShadeView.findViewById(R.id.iv_dev_status);
        mTvStatus = (TextView) mShadeView.findViewById(R.id.tv_dev_status);
        mStatusSwitch = (LoadingSwitch) mShadeView.findViewById(R.id.status_switch);

        mTvTalkTip = (TextView) ptCtrl_2.findViewById(R.id.tv_talk_tip);
        mPtBtnTalk = ptCtrl_2.findViewById(R.id.btn_talk);
        mLsBtnTalk = lsCtrl.findViewById(R.id.btn_talk);

        mControlBar = new CameraBarEx(ptCtrl_1, ptCtrl_2, lsCtrl, lsExitFullScreen, mDeviceItem);

        // A drag on the video view pans the device: positive x sends a right rotation, anything
        // else a left one, and a stop is queued 2000 ms later.
        mYuvPlayView.setYuvPlayViewMoveListener(new YuvPlayView.YuvPlayViewMoveListener() {
            @Override
            public void canMoveFrame(float x, float y) {
                // Users who are neither owner nor granted "rotation" only get a toast;
                // postDirectionCmd repeats the same check.
                if (mDeviceItem.is_owner != 1 && !mDeviceItem.hasPermission("rotation")) {
                    Toast.makeText(getContext(), R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
                    return;
                }
                if(x > 0){
                    postDirectionCmd(PTZ_ROTATE_RIGHT);
                }else{
                    postDirectionCmd(PTZ_ROTATE_LEFT);
                }
                // Each drag queues its own stop message; earlier ones are not removed, so a stop
                // can arrive 2000 ms after an earlier drag while a later one is still running.
                mHandler.sendEmptyMessageDelayed(MSG_EVENT_PTZ_STOP, 2000l);
            }
        });

        mFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);
        mFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_out);

        mFlAnimatedWave = findViewById(R.id.fl_animated_wave);

        mIvTalkingWaving1Ls = (ImageView) findViewById(R.id.iv_talking_wave1_landscape);
        mIvTalkingWaving2Ls = (ImageView) findViewById(R.id.iv_talking_wave2_landscape);
        mIvTalkingWaving1 = (ImageView) findViewById(R.id.iv_talking_wave1);
        mIvTalkingWaving2 = (ImageView) findViewById(R.id.iv_talking_wave2);

        mTvLandscapeTalkInitializing = (TextView) view.findViewById(R.id.tv_landscape_talk_initializing);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        mControlBar.setShareClickListener(this);
        mControlBar.setRecordClickListener(this);
        mControlBar.setSnapClickListener(this);
        mControlBar.setAudioClickListener(this);
        mControlBar.setStreamClickListener(this);
        mControlBar.setScreenClickListener(this);

        mControlBar.setRecordVisibility(View.VISIBLE);
        mControlBar.setSnapVisibility(View.VISIBLE);
        mControlBar.setAudioVisibility(View.VISIBLE);

        // The channel picker is shown only for devices with more than one channel and starts on
        // the current channel.
        if (isSupportChannel())
        {
            mCtrlChannel.setSelIndex(getChannel());
            mCtrlChannel.setDevice(mDeviceItem);
            mCtrlChannel.setVisibility(View.VISIBLE);
            mCtrlChannel.setOnSelectListener(new OnChannelCallBack());
        }
        else if (mCtrlChannel != null)
            mCtrlChannel.setVisibility(View.GONE);

        // Talk mode follows extension 27: when valid the talk button toggles on click
        // (onTalkClick), otherwise both talk buttons speak only while held (mTalkTouchListener).
        if (isSupportTalk())
        {
            if(isDuplexTalk()){ // 全双工对讲 / full duplex intercom
                mTvTalkTip.setText(R.string.txt_talkback_click_talk);
                mControlBar.setTalkClickListener(this);
            }else{ // 半双工对讲 / half duplex intercom
                mTvTalkTip.setText(R.string.txt_talkback_hold_talk);
                mPtBtnTalk.setOnTouchListener(mTalkTouchListener);
                mLsBtnTalk.setOnTouchListener(mTalkTouchListener);
            }
        }

        // PTZ controls are wired only when the control bar reports support; non-owners also lose
        // the share button below.
        if (mControlBar.isSupportPtz())
        {
            mControlBar.setPtzTouchListener(new OnPtzTouchListener());
            mControlBar.setPtzVisibility(View.VISIBLE);

        }

        if (!mDeviceItem.isOwned())
            mControlBar.setShareEnabled(false);

        mStartPlayTime = calcDeviceTime();

        ImageMgr.setDeviceImage(mPlayImage, mDeviceItem, getChannel());

        // The loading shade is shown here and stays until updateState or a status screen replaces
        // it.
        setPlayUI(isLivePlay());
        setPlayStatus(true);
        // mDeviceMgr is first set here, after initView, and is used by the wake-up message.
        mDeviceMgr = DeviceMgr.getCurrInstance();
    }

    /**
     * Duplex talk is decided by extension 27 of the device item; stopTalk and initFragment both
     * use it to pick the tip text.
     */
    private boolean isDuplexTalk(){
        return mDeviceItem.isExtendValid(27);
    }

    /**
     * Shows the failure image with the given text and no power switch.
     */
    protected void setFailedStatus(int tip)
    {
        setDeviceStatus(R.drawable.play_status_failed, tip, false);
    }

    /**
     * Replaces the loading spinner with a status image and text on an opaque black shade; the
     * power switch appears only when enable is true and the user owns the device.
     */
    protected void setDeviceStatus(int image, int tip, boolean enable)
    {
        mLoadingView.setVisibility(View.GONE);
        if (enable && mDeviceItem.isOwned()) {
            mStatusSwitch.setOnClickListener(this);
            mStatusSwitch.setVisibility(View.VISIBLE);
        }else {
            mStatusSwitch.setVisibility(View.GONE);
        }
        mIvStatus.setVisibility(View.VISIBLE);
        mTvStatus.setVisibility(View.VISIBLE);
        mStatusView.setVisibility(View.VISIBLE);

        mShadeView.setVisibility(View.VISIBLE);
        mShadeView.setBackgroundColor(getResources().getColor(R.color.black));
        mIvStatus.setImageResource(image);
        mTvStatus.setText(tip);
    }

    /**
     * Switches the shade back to the spinner on a half-transparent background; show false hides
     * the whole shade, which is how playing video is uncovered.
     */
    protected void setPlayStatus(boolean show)
    {
        mStatusSwitch.setVisibility(View.GONE);
        mIvStatus.setVisibility(View.GONE);
        mTvStatus.setVisibility(View.GONE);
        mStatusView.setVisibility(View.GONE);

        mLoadingView.setVisibility(View.VISIBLE);

        mShadeView.setBackgroundColor(getResources().getColor(R.color.alpha_50_black));

        mShadeView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets the play times only when adjustChannel reports a change, then shows a status screen
     * or starts real play depending on deviceStatus.
     */
    protected void startPlay(int channel)
    {
        if (adjustChannel(channel))
            resetPlayTime();

        switch (deviceStatus()) {
            case DEV_STATUS_LIMITED: // 已分享的设备 分享者关闭了直播开关 / shared devices  the sharing party closed the direct switch
                setBtnEnabled(false);
                setDeviceStatus(R.drawable.play_status_failed, R.string.txt_play_status_limited, false);
                break;
            case DEV_STATUS_OFFLINE: // 设备离线时 直接提示 设备离线 / When the device is offline, the device is offline.
                setBtnEnabled(false);
                setDeviceStatus(R.drawable.play_status_offline, R.string.txt_play_status_offline, false);
                break;
            case DEV_STATUS_TURNOFF: // 设备关闭 提示 / turn off device
                setBtnEnabled(false);
                // Only the turned-off case passes true, so only it offers the switch that calls
                // setDeviceTurnon.
                setDeviceStatus(R.drawable.play_status_turnoff, R.string.txt_play_status_turnoff,true);
                break;

            case DEV_STATUS_VALID:
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    setPlayStatus(true);

                    // The last media type reported by the player (set in updateState) is reused;
                    // before any report, device type 1 starts with type 0 and every other type
                    // with 1.
                    if (mMediaType != -1)
                        player.startRealplay(mMediaType);
                    else if (mDeviceItem.type() == 1)
                        player.startRealplay(0);
                    else if (mDeviceItem.type() != 1)
                        player.startRealplay(1);
                }
                break;
        }

    }

    /**
     * Answer to a wake-up request: success queues the start-play message, failure shows the play
     * failure status.
     */
    private class OnWakeUpObserver implements HttpResult.OnCommonListener
    {
        @Override
        public void onResult(int err) {

            if (NetUtil.IsSuccess(err))
                mHandler.sendEmptyMessage(MSG_EVENT_DEVICE_START_PLAY);
            else
                setFailedStatus(R.string.tip_device_play_failure);
        }
    }

    /**
     * Answer to the device info request sent by MSG_EVENT_DEVICE_UPDATE; it marks the device as
     * refreshed before parsing, so a parse failure still skips the fetch on the next resume.
     */
    private class OnGetDeviceInfoObserver implements HttpRequest.OnHttpResultListener {
        @Override
        public void onHttpResult(int error, JSONObject jsonObj) {
            try {
                if (NetUtil.IsSuccess(error)) {
                    isDeviceRefreshed = true;
                    JSONObject json = jsonObj.getJSONObject("data");
                    DeviceItem item = DeviceItem.createFromJson(json);
                    // Only the online flag is copied from the fresh data. A sleeping online device
                    // is woken before play starts. A parse failure shows the play failure status.
                    mDeviceItem.device_online = item.device_online;

                    if (mDeviceItem.isOnline()) {
                        if (mDeviceItem.isOnSleepState())
                            mHandler.sendEmptyMessage(MSG_EVENT_DEVICE_WAKE_UP);
                        else
                            mHandler.sendEmptyMessage(MSG_EVENT_DEVICE_START_PLAY);
                    } else
                        setFailedStatus(R.string.tip_device_offline);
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
     * Only live play is checked; any other play type counts as valid. The checks run in order, so
     * a shared device with live video off reports LIMITED even when it is also offline.
     */
    public int deviceStatus() {
        int devStatus = DEV_STATUS_VALID;
        if (isLivePlay()) {
            if (!mDeviceItem.isOwned() && mDeviceItem.livevideo_on == 0)
                devStatus = DEV_STATUS_LIMITED;
            else if (!mDeviceItem.isOnline())
                devStatus = DEV_STATUS_OFFLINE;
            else if (!mDeviceItem.isDeviceon())
                devStatus = DEV_STATUS_TURNOFF;
        }
        return devStatus;
    }


    /**
     * For example, a device with 4 channels returns true and one with 1 returns false.
     */
    public boolean isSupportChannel() {
        return SINGLE_CHANNEL < mDeviceItem.channelCount();
    }

    /**
     * Talk is offered only on single-channel devices whose type is not 14 and whose extension 11
     * is valid; multi-channel devices never get it.
     */
    public boolean isSupportTalk() {

        if (SINGLE_CHANNEL >= mDeviceItem.channelCount() && mDeviceItem.type() != 14)
            return mDeviceItem.isExtendValid(11);

        return false;
    }


    /**
     * Play type 0 means live; recorded playback skips device status checks and PTZ.
     */
    public boolean isLivePlay() {
        return getPlayType() == 0;
    }

    /************************************ IMAGE CONTROL**************************************/
    /**
     * 设置按钮是否可用 / Set whether the button is available
     *
     * @param enabled true为可用  false为不可用 / true is available false is not available
     */
    protected void setBtnEnabled(boolean enabled) {
        mControlBar.setRecordEnabled(enabled);
        mControlBar.setSnapEnabled(enabled);
        // setTalkEnabled also ends any talk in progress, so disabling the buttons stops the
        // microphone and the device talk.
        setTalkEnabled(enabled);
        mControlBar.setAudioEnabled(enabled);
        mControlBar.setStreamEnabled(enabled);
    }

    /**
     * When talk is supported, the tip follows enabled and stopTalk runs in both cases, so
     * re-enabling also resets the talk state; unsupported devices keep talk off.
     */
    protected void setTalkEnabled(boolean enabled) {
        if (isSupportTalk()) {
            mTvTalkTip.setVisibility(enabled? View.VISIBLE: View.INVISIBLE);
            mControlBar.setTalkEnabled(enabled);
            stopTalk();
        } else {
            mTvTalkTip.setVisibility(View.INVISIBLE);
            mControlBar.setTalkEnabled(false);
        }
    }

    /*********************************** UI Update **********************************/
    protected void updateState(int status) {
        // Without a player nothing is updated, so callbacks after the player is gone are ignored.
        DevicePlayer player = (DevicePlayer)getPlayer();

        if (player == null) return;

        // status is a bit mask: 0x10 record, 2 audio, 8 media type, 1 video; 31 (0x1F) covers all
        // four.
        if ((status & 0x10) != 0) {
            int recordState = player.getRecordState();
            // Only record state 3 selects the record button and starts the once-a-second clock;
            // any other state clears the clock and hides the time.
            if (recordState == 3)
            {
                if (mRecordingTime == null)
                    mRecordingTime = new SimpleTime();

                mControlBar.setRecordSelected(true);

                mTvRecordTime.setVisibility(View.VISIBLE);
                addTimer(mRecordTimerListener, DEF_UPDATE_RECORD_INTERVAL);
            }
            else
            {
                removeTimer(mRecordTimerListener);
                mTvRecordTime.setText(R.string.txt_player_init_recording_time);
                mTvRecordTime.setVisibility(View.INVISIBLE);
                mControlBar.setRecordSelected(false);
                mRecordingTime = null;
            }
        }
        // Audio button is selected only for audio state 3.
        if ((status & 2) != 0) {
            int audioState = player.getAutioState();
            if (audioState != 3) {
                mControlBar.setAudioSelected(false);
            } else {
                mControlBar.setAudioSelected(true);
            }
        }
        // The media type is saved for startPlay; type 2 shows the HD icon, every other type the LD
        // icon.
        if ((status & 8) != 0) {
            mMediaType = player.getMediaType();
            if(mMediaType == 1)
            {
                mControlBar.setStreamImageres(R.drawable.play_stream_ld);
            }
            else if(mMediaType == 2)
            {
                mControlBar.setStreamImageres(R.drawable.play_stream_hd);
            }
            else
            {
                mControlBar.setStreamImageres(R.drawable.play_stream_ld);
            }
        }
        // Video state 1 or 6 keeps the spinner and disables the buttons; any other state uncovers
        // the video and hides the placeholder image.
        if ((status & 1) != 0) {
            int videoState = player.getVideoState();
            if (videoState == 1 || videoState == 6) {
                setPlayStatus(true);
                setBtnEnabled(false);
            } else {
                setPlayStatus(false);
                mPlayImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Landscape: a tap toggles the control bar and hides the talk waves. Portrait live play: a tap
     * toggles the left and right PTZ arrows, and hiding them by hand also cancels the pending
     * fade-out.
     */
    protected void onYuvPlayerClick() {
        // 横屏 单击隐藏底部控制栏 / Landscape click to hide the bottom control bar
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mControlBar.switchLsVisibility();
            if (mIvTalkingWaving1Ls.getVisibility() != View.GONE) {
                mIvTalkingWaving1Ls.setVisibility(View.GONE);
                mIvTalkingWaving2Ls.setVisibility(View.GONE);
                mIvTalkingWaving1Ls.clearAnimation();
                mIvTalkingWaving2Ls.clearAnimation();
            }
        } else { // 竖屏 单击显示/隐藏PTZ控制按钮  / portrait single-click display / hide PTZ control button
            if (isLivePlay()) {
                if (ptzLeft.getVisibility() == View.VISIBLE) {
                    removeTimer(mFadeOutTimer);
                    animFadeOut();
                } else
                    animFadeIn();
            }
        }
    }

    /**
     * One Animation object is shared by both arrows; cancel resets it before it restarts, and
     * visibility is set after so the views are visible while fading in.
     */
    private void animFadeIn(){
        mFadeIn.cancel();
        ptzLeft.startAnimation(mFadeIn);
        ptzRight.startAnimation(mFadeIn);
        ptzLeft.setVisibility(View.VISIBLE);
        ptzRight.setVisibility(View.VISIBLE);
    }

    /**
     * The views are set GONE right after the fade-out starts.
     */
    private void animFadeOut(){
        mFadeOut.cancel();
        ptzLeft.startAnimation(mFadeOut);
        ptzRight.startAnimation(mFadeOut);
        ptzLeft.setVisibility(View.GONE);
        ptzRight.setVisibility(View.GONE);
    }

    /**
     *
     * @param isDown 是否下移
     * @param isHideCtrl 底部控制控件是否隐藏
     */
    private void setTvRecordTimePosition(boolean isDown, boolean isHideCtrl){
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Portrait with controls shown uses a top margin of x2, otherwise x6; the only caller
        // passes isHideCtrl false, so portrait gives x2 and landscape x6.
        if(isDown && !isHideCtrl){
            lp.setMargins(getResources().getDimensionPixelSize(R.dimen.x11), getResources().getDimensionPixelSize(R.dimen.x2), 0, 0);
        }else{
            lp.setMargins(getResources().getDimensionPixelSize(R.dimen.x11), getResources().getDimensionPixelSize(R.dimen.x6), 0, 0);
        }
        mTvRecordTime.setLayoutParams(lp);
    }

    /**
     * The horizontal PTZ container gets a top margin of x130 when controls are hidden (landscape)
     * and x174 otherwise.
     */
    private void setPtzPosition(boolean isHideCtrl){
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(isHideCtrl){
            lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.x130), 0, 0);
        }else{
            lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.x174), 0, 0);
        }

        mLlHotizontalPtzContainer.setLayoutParams(lp);
    }

    /************************************ ACTION **********************************/
    protected void onShareClick() {
        // The share screen gets only the device's physical id.
        Intent intent = new Intent(mContext, ShareDeviceActivity.class);
        intent.putExtra("device_id", mDeviceItem.physical_id);

        startActivity(intent);
    }

    /**
     * Starts recording only from state 0 and stops only from state 3; clicks in any other state do
     * nothing. The result comes back through onCmdResult.
     */
    protected void onRecordClick() {
        DevicePlayer cameraPlayer = (DevicePlayer) getPlayer();
        int recordState = cameraPlayer.getRecordState();
        switch (recordState) {
            case 0:
                String file_path = FileUtils.getRecordPathname(cameraPlayer.getDeviceId(), cameraPlayer.getChannel());
                // The same base path names the video and, with ".jpg" added, its thumbnail; the
                // bean is kept so saveRecording can store both.
                mRecordBean = new RecordBean(file_path + ".jpg", file_path, mDeviceItem.device_name, mDeviceItem.physical_id, getChannel(), mDeviceItem.channelCount());

                cameraPlayer.startRecord(file_path);
                break;
            case 3:
                cameraPlayer.stopRecord();
                break;
        }
    }

    /**
     * Builds a media item for a new snapshot path on the current channel and hands it to
     * saveSnapshot.
     */
    protected void onSnapshotClick() {
        String file_path = FileUtils.getSnapPathname(mDeviceItem.physical_id, getChannel());
        MediaItem bean = new MediaItem(file_path, 0, mDeviceItem.device_name, mDeviceItem.physical_id, getChannel(), mDeviceItem.channelCount());

        saveSnapshot(bean);
    }

    /**
     * Toggle used only in duplex mode; half duplex uses mTalkTouchListener.
     */
    protected void onTalkClick() {
        if (mIsTalking)
            stopTalk();
        else
            startTalk();
    }

    /**
     * Starts or stops capture on the current recorder; with no recorder nothing happens.
     */
    protected void startSpeaking(boolean isOpen) {
        if (mAudioSpeaker != null && isOpen)
            mAudioSpeaker.startTalk();
        else if (mAudioSpeaker != null && !isOpen)
            mAudioSpeaker.stopTalk();
    }

    protected void onAudioClick() {
        switchAudio();
    }

    /**
     * The dialog stays up until event 5 dismisses it; tapping outside cannot close it.
     */
    protected void onStreamClick(View v) {
        mLoadingDlg = DlgHelper.showLoadingDlg(getActivity());
        mLoadingDlg.setCanceledOnTouchOutside(false);
        DevicePlayer cameraPlayer = (DevicePlayer) getPlayer();

        if (cameraPlayer != null) {
            // From type 2 the stream drops to 0 for device type 1 or 1 for other types, matching
            // the starting types in startPlay; from any other type it goes to 2.
            switch (cameraPlayer.getMediaType()) {
                case 2:
                    if (mDeviceItem.type() == 1)
                        cameraPlayer.changeStream(0);
                    else if (mDeviceItem.type() != 1)
                        cameraPlayer.changeStream(1);
                    break;
                default:
                    cameraPlayer.changeStream(2);// 非高清流，切换为高清流 / Non-Definition Flow to Definition Flow
                    break;
            }
        }
    }

    /**
     * 竖屏PTZ方向控制 / Portrait PTZ Direction Control
     */
    private static final byte PTZ_STOP_ALL = 0;
    /**
     * Direction codes for the portrait arrow buttons, sent through postDirectionCmd; 0 stops
     * movement.
     */
    private static final byte PTZ_TURN_LEFT = 1;
    private static final byte PTZ_TURN_RIGHT = 2;
    private static final byte PTZ_TURN_UP = 3;
    private static final byte PTZ_TURN_DOWN = 4;

    /**
     * 云台向右旋转 / Pan to right
     */
    private static final byte PTZ_ROTATE_RIGHT = 1;
    /**
     * 云台向左旋转 / Pan to the left
     */
    private static final byte PTZ_ROTATE_LEFT = 2;
    /**
     * 云台停止旋转 /  Pan stops rotating
     */
    private static final byte PTZ_STOP = 0;

    /**
     * Maps an arrow button id to its direction code; any other id maps to PTZ_STOP_ALL.
     */
    private static int getCmd(int id)
    {
        int cmd = 0;
        switch (id)
        {
            case R.id.iv_ptz_left:
                cmd = PTZ_TURN_LEFT;
                break;
            case R.id.iv_ptz_right:
                cmd = PTZ_TURN_RIGHT;
                break;
            case R.id.iv_ptz_top:
                cmd = PTZ_TURN_UP;
                break;
            case R.id.iv_ptz_bottom:
                cmd = PTZ_TURN_DOWN;
                break;
            default:
                cmd = PTZ_STOP_ALL;
                break;
        }
        return cmd;
    }

    /**
     * Maps an arrow button id to the view's scroll direction; unknown ids give Direction.NULL.
     */
    private YuvPlayView.Direction getDirection(int id)
    {
        YuvPlayView.Direction direction = YuvPlayView.Direction.NULL;
        switch (id)
        {
            case R.id.iv_ptz_left:
                direction = YuvPlayView.Direction.LEFT;
                break;
            case R.id.iv_ptz_right:
                direction = YuvPlayView.Direction.RIGHT;
                break;
            case R.id.iv_ptz_top:
                direction = YuvPlayView.Direction.UP;
                break;
            case R.id.iv_ptz_bottom:
                direction = YuvPlayView.Direction.DOWN;
                break;
        }
        return direction;
    }

    /**
     * Sends a PTZ code only for owners or users with "rotation"; the call is posted 10 ms later on
     * mHandler, and any exception, including a missing player, is only printed.
     */
    protected void postDirectionCmd(final int cmd)
    {
        if (mDeviceItem.is_owner == 1 || mDeviceItem.hasPermission("rotation"))
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        DevicePlayer player = (DevicePlayer)getPlayer();
                        player.PtzConfig(cmd, 0, 0, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 10);
    }

    /************************************** 按住对讲 / push to talk  ***********************************/

    final View.OnTouchListener mTalkTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches on a disabled button return false and start nothing; enabled buttons consume
            // the whole gesture so the matching up or cancel reaches stopTalk.
            boolean ret = false;
            if (v.isEnabled())
            {
                switch (event.getAction()) {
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

    /**
     * Device time is the phone's clock plus mTimeOffset, e.g. 1,000,000 ms with an offset of
     * -28,800,000 gives -27,800,000.
     */
    private long calcDeviceTime()
    {
        return System.currentTimeMillis() + mTimeOffset;
    }

    /**
     * Called when the channel changes so the first-frame time is taken again from the new stream.
     */
    private void resetPlayTime()
    {
        mFirstFrameTime = -1;
        mStartPlayTime = calcDeviceTime();
    }

    /**
     * Message codes for mHandler; 7 is not used.
     */
    private final static int MSG_EVENT_VIDEO_DATA = 1;
    private final static int MSG_EVENT_DEVICE_UPDATE = 2;
    private final static int MSG_EVENT_DEVICE_WAKE_UP = 3;
    private final static int MSG_EVENT_DEVICE_START_PLAY = 4;
    private final static int MSG_EVENT_CLOSE_PLAYER = 5;
    private final static int MSG_EVENT_RTSP_STOP_PLAY = 6;
    private final static int MSG_EVENT_PTZ_STOP = 8;

    /**
     * The handler is built with the no-argument constructor, so it runs on the looper of the
     * thread that creates the fragment; the play chain and frame times go through it.
     */
    @SuppressLint("HandlerLeak")
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_EVENT_VIDEO_DATA:
                    // Only the first live frame is recorded; the frame time in arg1 is multiplied
                    // as a long, so 1,700,000,000 becomes 1,700,000,000,000 without int overflow.
                    if (!mTimeAxisScrolling && isLivePlay() && mFirstFrameTime <= 0)
                    {
                        mFirstFrameTime = msg.arg1 * 1000L;
                    }
                    break;
                // First step of the play chain: fetch device info, answered by
                // OnGetDeviceInfoObserver.
                case MSG_EVENT_DEVICE_UPDATE:
                    DeviceRequest.getDeviceInfo(mDeviceItem.physical_id, mDeviceItem.type(), new OnGetDeviceInfoObserver());
                    break;
                // Uses mDeviceMgr, which initFragment sets, so this message must not arrive before
                // initFragment.
                case MSG_EVENT_DEVICE_WAKE_UP:
                    mDeviceMgr.wakeUpDevice(mDeviceItem.physical_id, new OnWakeUpObserver());
                    break;
                case MSG_EVENT_DEVICE_START_PLAY:
                    startPlay(getChannel());
                    break;
                // Removes pending stop-play messages, then hides the shade and stops the player.
                case MSG_EVENT_CLOSE_PLAYER:
                    mHandler.removeMessages(MSG_EVENT_RTSP_STOP_PLAY);
                    DevicePlayer player = (DevicePlayer)getPlayer();
                    if (player != null)
                    {
                        setPlayStatus(false);
                        player.stopPlay();
                    }
                    break;

                // Queued 2000 ms after a drag on the video view to end the rotation.
                case MSG_EVENT_PTZ_STOP:
                    postDirectionCmd(PTZ_STOP);
                    break;
            }
        }
    };

    /**
     * Posted for 3000 ms after entering portrait; it hides the PTZ arrows only if still in
     * portrait when it fires.
     */
    final IntervalTimer.OnTimerListener mFadeOutTimer = new IntervalTimer.OnTimerListener() {
        public void onTimer(int times) {
            if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                animFadeOut();
            }
        }
    };

    /**
     * Posted for 3000 ms after entering landscape; it toggles the landscape bar and hides the talk
     * waves, and does nothing once the fragment is invalid.
     */
    final IntervalTimer.OnTimerListener mHideLsCtrlTimer = new IntervalTimer.OnTimerListener() {
        public void onTimer(int times) {
            if (!isFragmentValid()) return;
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                mControlBar.switchLsVisibility();
                mIvTalkingWaving1Ls.setVisibility(View.GONE);
                mIvTalkingWaving2Ls.setVisibility(View.GONE);
                mIvTalkingWaving1Ls.clearAnimation();
                mIvTalkingWaving2Ls.clearAnimation();
            }
        }
    };

    /**
     * Runs every DEF_UPDATE_RECORD_INTERVAL while recording; each tick adds one second and shows
     * the clock.
     */
    final IntervalTimer.OnTimerListener mRecordTimerListener = new IntervalTimer.OnTimerListener() {

        @Override
        public void onTimer(int times) {
            if (mRecordingTime != null) {
                mRecordingTime.addSeconds(1);
                mTvRecordTime.setText(mRecordingTime.toString());
            }
        }
    };

    /**
     * Applies the layout for the current orientation each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        int orientation = getResources().getConfiguration().orientation;
        setScreenState(orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * First resume fetches device info before playing; later resumes start play directly with the
     * device item already held.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isDeviceRefreshed)
            mHandler.sendEmptyMessage(MSG_EVENT_DEVICE_START_PLAY);
        else
            mHandler.sendEmptyMessage(MSG_EVENT_DEVICE_UPDATE);
    }

    /**
     * Each pause stops the player, which onResume restarts.
     */
    @Override
    public void onPause() {
        super.onPause();
        mHandler.sendEmptyMessage(MSG_EVENT_CLOSE_PLAYER);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Portrait brings back the action bar and both portrait control rows; landscape cancels the
     * PTZ fade-out animation before relayout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:

                //竖屏的actionBar / portrait of the actionBar
                ((PlayActivity) getActivity()).getSupportActionBar().show();
                ptCtrl_1.setVisibility(View.VISIBLE);
                ptCtrl_2.setVisibility(View.VISIBLE);
                setScreenState(true);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:

                mFadeOut.cancel();
                setScreenState(false);
                break;
        }
    }

    /**
     * The channel picker, control bar, video and placeholder follow the orientation; PTZ layout is
     * changed only for live play with PTZ support.
     */
    protected void setScreenState(boolean portrait) {
        if (isSupportChannel())
            mCtrlChannel.setVisibility(portrait ? View.VISIBLE : View.GONE);
        mControlBar.setFullscreen(!portrait);
        mPlayView.setFullscreen(!portrait);
        mPlayImage.setFullscreen(!portrait);

        if (isLivePlay() && mControlBar.isSupportPtz())//设置PTZ控件位置
        {
            // Portrait puts the record time lower (x2) and the PTZ row at x174; landscape uses x6
            // and x130.
            setTvRecordTimePosition(portrait, false);
            setPtzPosition(portrait? false : true);
            if (portrait){
                if(!((PlayActivity) getActivity()).getSupportActionBar().isShowing())
                    ((PlayActivity) getActivity()).getSupportActionBar().show();
                // In portrait the PTZ arrows fade out after 3000 ms.
                postTimer(mFadeOutTimer, 3000);
                mControlBar.setPtzVisibility(View.VISIBLE);
            }else{
                mControlBar.setPtzVisibility(View.GONE);
            }
        }

        if (!portrait){
            postTimer(mHideLsCtrlTimer, 3000);
            // The start time lets onAnimationStart cancel this hide timer if talk animation starts
            // within 3000 ms.
            mHideLsCtrlTimerStart = System.currentTimeMillis();
            Logger.d("======hide start======");
        }

        // If either set of talk waves is animating, the waves move to the new orientation's views
        // on the next UI pass; otherwise both sets end hidden.
        if (portrait) {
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
     * Clicks are ignored until the play engine exists.
     */
    @Override
    public void onClick(View v) {
        if (mPlayEngine == null) return;

        switch (v.getId()) {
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
            case R.id.btn_talk:
                onTalkClick();
                break;
            case R.id.btn_audio:
                onAudioClick();
                break;
            case R.id.control_fullscreen:
            case R.id.iv_landscape_exit_screen:
                if (mOrientationControl != null){
                    mOrientationControl.onSwitchClick();
                }
                break;
            case R.id.btn_share:
                onShareClick();
                break;
            case R.id.btn_stream:
                onStreamClick(v);
                break;
            case R.id.status_switch:
                setDeviceTurnon();
                break;
        }
    }

    @Override
    public void unInitialize() {
        // The microphone is stopped and released before the base class tears the player down.
        startSpeaking(false);
        if (mAudioSpeaker != null)
            mAudioSpeaker.Release();
        // Nulling the recorder keeps later stopTalk or startSpeaking calls from touching a
        // released object.
        mAudioSpeaker = null;
        super.unInitialize();
    }



    /*********************************** on media play result ***********************************/
    @Override
    public void onVideoData(byte[] y, byte[] u, byte[] v, int time) {
        // Frames with the same time as the last one are not posted, so mHandler gets at most one
        // message per distinct frame time.
        super.onVideoData(y, u, v, time);

        if (mLastFrameTime != time) {
            Message msg = mHandler.obtainMessage(MSG_EVENT_VIDEO_DATA);
            msg.arg1 = time;
            mLastFrameTime = time;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onRgbData(int[] rgb, int time) {
        super.onRgbData(rgb, time);

        // Same de-duplication as onVideoData, sharing mLastFrameTime, so a YUV and an RGB frame
        // with the same time post once.
        if (mLastFrameTime != time) {
            Message msg = mHandler.obtainMessage(MSG_EVENT_VIDEO_DATA);
            msg.arg1 = time;
            mLastFrameTime = time;
            mHandler.sendMessage(msg);
        }
    }


    @Override
    public void onCmdResult(int event, boolean success, String msg) {
        // Results that arrive after the fragment is no longer valid are dropped.
        if (!isFragmentValid()) return;

        switch (event) {
            // Event 1: success enables the buttons and refreshes every state (31); failure
            // uncovers the shade state for video, then shows offline for the message "Device is
            // offline" in any case and a timeout for any other or empty message.
            case 1:
                setBtnEnabled(success);
                if (success) {
                    updateState(31);
                } else {
                    updateState(1);
                    if(!TextUtils.isEmpty(msg)){
                        if("Device is offline".equalsIgnoreCase(msg)) {
                            setFailedStatus(R.string.tip_device_offline);
                        }else{
                            setFailedStatus(R.string.tip_play_connection_timeout);
                        }
                    }else{
                        setFailedStatus(R.string.tip_play_connection_timeout);
                    }
                }
                break;
            // Event 2: on success the buttons are disabled and every state refreshed.
            case 2:
                if (success) {
                    setBtnEnabled(false);
                    updateState(31);
                }
                break;
            // Event 5 answers onStreamClick: the loading dialog closes either way, and success
            // redraws the stream icon (bit 8).
            case 5:
                if (mLoadingDlg != null && mLoadingDlg.isShowing())
                    mLoadingDlg.dismiss();
                if (success) {
                    updateState(8);
                } else {
                    UIHelper.showToast(mContext, msg);
                }
                break;
            // Events 6 and 7 redraw the audio button (bit 2) on success or show the message.
            case 6:
            case 7:
                if (success) {
                    updateState(2);
                } else {
                    UIHelper.showToast(mContext, msg);
                }
                break;
            // Event 8 answers startTalk: microphone capture starts only if the user is still
            // talking, and the talk button is re-enabled in every case.
            case 8:
                if (success) {
                    if (mIsTalking) {
                        startSendTalkData(mControlBar.ptCtrl_2, mControlBar.lsCtrl);
                        if (ScreenUtil.isLandscapeScreen(mContext)) {
                            mTvLandscapeTalkInitializing.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    UIHelper.showToast(getActivity(), R.string.open_talking_failed);

                }
                mControlBar.setTalkEnabled(true);
                break;
            // Event 9: on success the local talk state is reset and the landscape initializing
            // text hidden.
            case 9:
                if (success){
                    stopTalk();
                    if (ScreenUtil.isLandscapeScreen(mContext)) {
                        mTvLandscapeTalkInitializing.setVisibility(View.GONE);
                    }
                }
                break;
            // Event 10 failure ends talk; the message "Talk is not enable" is shown as a localized
            // tip, others as they are.
            case 10:
                if (!success) {
                    stopTalk();
                    if (ScreenUtil.isLandscapeScreen(mContext)) {
                        mTvLandscapeTalkInitializing.setVisibility(View.GONE);
                    }

                    if ("Talk is not enable".equalsIgnoreCase(msg))
                        msg = getResources().getString(R.string.tip_play_talk_switch_not_turnon);
                    UIHelper.showToast(mContext, msg);
                }
                break;
            // Event 13 success locks the stream button, refreshes record state, and takes a
            // snapshot into mRecordBean so saveRecording has a thumbnail.
            case 13:
                if (success) {
                    mControlBar.setStreamEnabled(false);
                    updateState(16);
                    if (mRecordBean != null)// 为录像获取截图 / capture a thumbnail for the recording
                        mRecordBean.image = getSnapshot(-1, -1);
                } else {
                    UIHelper.showToast(mContext, msg);
                }
                break;
            // Event 14 unlocks the stream button only while playing, refreshes record state and
            // saves with the given success.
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


    /**
     * Type 65535 disables the buttons; type 65537 refreshes record state and saves the recording
     * as successful.
     */
    @Override
    public void onReceiveMsg(int type, String msg) {
        if (!isFragmentValid()) return;
        switch (type) {
            case 65535:
                setBtnEnabled(false);
                break;
            case 65537:
                updateState(16);
                saveRecording(true);
                break;
        }
    }

    /**
     * State changes reuse the updateState bit mask.
     */
    @Override
    public void onStateChange(int flag, int state) {
        if (!isFragmentValid()) return;
        updateState(flag);
    }


    /**
     * 切换设备开关 / Switch Device Switch
     */
    private void setDeviceTurnon() {
        // The switch shows state 2 while the request runs; failure sets state 3 and a toast.
        mStatusSwitch.setState(2);

        DeviceMgr.getCurrInstance().modifyDeviceon(mDeviceItem, new HttpResult.OnCommonListener() {
            @Override
            public void onResult(int error) {
                // On success the device item is marked on, and live play restarts if the fragment
                // is still valid.
                if (NetUtil.IsSuccess(error)) {
                    mDeviceItem.device_on = 1;
                    mDeviceItem.device_status = 1;

                    if (isLivePlay() && isFragmentValid())
                        startPlay(getChannel());

                } else if (isFragmentValid()) {
                    mStatusSwitch.setState(3);
                    UIHelper.showToast(mContext, R.string.tip_play_failed_on_camera);
                }
            }
        });
    }

    /**
     * Nothing is stored unless both the bean and its thumbnail exist; a failed recording is stored
     * as type 0 with only the image.
     */
    private void saveRecording(boolean isOk) {
        if (mRecordBean != null && mRecordBean.image != null) {
            // 录像失败时只保存截图 / keep only the image when recording failed
            if (!isOk)
                mRecordBean.setType(0);

            MediaTable.getCurrInstance().startInsert(mRecordBean.media, mRecordBean.image, new MediaTable.OnInsertListener() {
                @Override
                public void onResult(boolean ok, MediaItem bean) {
                    // The insert answers later; toasts are skipped once the fragment is gone, and
                    // the toast chosen depends on whether the saved item is a video.
                    if (!isFragmentValid()) return;
                    if (ok) {
                        if (bean.isVideo())
                            UIHelper.showToast(mContext, R.string.tip_record_save_success);
                        else
                            UIHelper.showToast(mContext, R.string.tip_record_saved_as_image);
                    } else {
                        UIHelper.showToast(mContext, R.string.tip_record_save_failed);
                    }
                }
            });
        }
        // The bean is cleared in every case, so a second save for the same recording (e.g. events
        // 14 and 16) finds nothing to store.
        mRecordBean = null;
    }

    /**
     * Only asks the player to open talk and marks the state; audio capture waits for the success
     * of event 8.
     */
    private void startTalk() {
        DevicePlayer cameraPlayer = (DevicePlayer) getPlayer();

        if (cameraPlayer != null) {
            cameraPlayer.startTalk();
            mIsTalking = true;
            mTvTalkTip.setText(R.string.txt_talkback_initiating);

            mControlBar.setTalkSelected(true);
        }
    }

    /**
     * Resets state and tip first, stops the button animations, releases the microphone, then tells
     * the player to stop talking.
     */
    private void stopTalk() {
        mIsTalking = false;
        mControlBar.setTalkSelected(false);

        if(isDuplexTalk()){
            mTvTalkTip.setText(R.string.txt_talkback_click_talk);
        }else{
            mTvTalkTip.setText(R.string.txt_talkback_hold_talk);
        }

        if (mPtAnimTalk != null && mPtAnimTalk.isRunning())
            mPtAnimTalk.stopAnimation(true);
        if (mLsAnimTalk != null && mLsAnimTalk.isRunning())
            mLsAnimTalk.stopAnimation(true);

        startSpeaking(false);
        if (mAudioSpeaker != null)
            mAudioSpeaker.Release();

        DevicePlayer player = (DevicePlayer) getPlayer();
        player.stopTalk();
        mAudioSpeaker = null;
    }

    /**
     * Swaps both talk buttons to the animated image, starts their animations with this fragment as
     * listener, and replaces any existing recorder with a new one whose audio goes straight to
     * player.sendTalkData.
     */
    private void startSendTalkData(View ptParent, View lsParent)
    {
        if (ptParent != null && lsParent != null) {
            mTvTalkTip.setText(R.string.txt_talkback_talking);

            mPtAnimTalk = (AnimateImage) ptParent.findViewById(R.id.btn_talk);
            mPtAnimTalk.setImageResources(Resource.IDS_CAMERA_TALK_ANIMATE);
            mLsAnimTalk = (AnimateImage) lsParent.findViewById(R.id.btn_talk);
            mLsAnimTalk.setImageResources(Resource.IDS_CAMERA_TALK_ANIMATE);
            mPtAnimTalk.setOnAnimationListener(this);
            mLsAnimTalk.setOnAnimationListener(this);
            mPtAnimTalk.startAnimation(280, true);
            mLsAnimTalk.startAnimation(280, true);

            final DevicePlayer player = (DevicePlayer) getPlayer();
            // Releasing first keeps at most one recorder holding the microphone.
            if (mAudioSpeaker != null){
                mAudioSpeaker.Release();
            }
            mAudioSpeaker = new AudioRecorder(new AudioRecorder.OnAudioDataListener() {
                @Override
                public void onAudioData(byte[] data, int len) {
                    player.sendTalkData(data, len);
                }
            });
            startSpeaking(true);
        }
    }

    /**
     * Reacts only to a different channel: tells CameraPlayActivity, resets zoom, shows the new
     * channel's placeholder image and starts play if the device status is valid.
     */
    final class OnChannelCallBack implements ScrollGridView.OnSelectListener{

        @Override
        public void onSelected(int index, boolean isClick) {
            if (getChannel() != index)
            {
                Activity act = getActivity();
                if (act instanceof CameraPlayActivity)
                    ((CameraPlayActivity) act).onChannelCallback(index);

                if (mPlayView != null)
                {
                    mPlayView.resetScale();
                    mPlayImage.setImageBitmap(null);
                    mPlayImage.setVisibility(View.VISIBLE);
                    ImageMgr.setDeviceImage(mPlayImage, mDeviceItem, index);
                }

                if (deviceStatus() == DEV_STATUS_VALID)
                    startPlay(index);
            }
        }
    }

    /**
     * Drives the PTZ arrows; mCurrCmd remembers the last sent code so repeated down and move
     * events on one arrow send it once.
     */
    class OnPtzTouchListener implements View.OnTouchListener {

        private int mCurrCmd = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // When checkNeedMove returns true for the direction, the view auto-scrolls
                        // locally and no command goes to the device.
                        if (mYuvPlayView.checkNeedMove(getDirection(v.getId())))//判断是否已经到边界了 / Determine if it has hit the boundary
                            mYuvPlayView.sendAutoScrollMsg(getDirection(v.getId()));
                        else {//没到边界才去判断权限 / The permission is judged until it has reached the boundary
                            // Permission is checked only on down; move events rely on the same
                            // check inside postDirectionCmd.
                            if (mDeviceItem.isOwned() || mDeviceItem.hasPermission("rotation")) {
                                int cmd = getCmd(v.getId());
                                if (mCurrCmd != cmd) {
                                    mCurrCmd = cmd;
                                    postDirectionCmd(cmd);
                                }
                            } else {
                                Toast.makeText(getContext(), R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
                            }
                        }
                        v.setPressed(true);
                        break;
                    // Release or cancel stops local scrolling and sends a stop; resetting mCurrCmd
                    // lets the next press send its code again.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mYuvPlayView.cancelAutoScroll();
                        mCurrCmd = PTZ_STOP_ALL;
                        postDirectionCmd(PTZ_STOP_ALL);
                        v.setPressed(false);
                        break;
                    // Moving across arrows can change the code; only a changed code is sent.
                    case MotionEvent.ACTION_MOVE:
                        if (mYuvPlayView.checkNeedMove(getDirection(v.getId())))//判断是否已经到边界了 / Determine if it has hit the boundary
                            mYuvPlayView.sendAutoScrollMsg(getDirection(v.getId()));
                        else {//没到边界才去发送指令  / Do not send commands until it has reached the boundary
                            int cmd = getCmd(v.getId());
                            if (mCurrCmd != cmd) {
                                mCurrCmd = cmd;
                                postDirectionCmd(cmd);
                            }
                        }
                        break;
                }

            } catch (Exception e) {
            }
            return true;
        }

    }

    /**
     * Called by the talk button animation: shows and starts the waves for the current orientation,
     * and in landscape cancels the hide timer if it was posted under 3000 ms ago, e.g. 1,200 ms
     * ago, so the bar stays up.
     */
    @Override
    public void onAnimationStart() {
        if (ScreenUtil.isLandscapeScreen(mContext)) {
            if (System.currentTimeMillis() - mHideLsCtrlTimerStart < 3000) {// 如果隐藏区域的Timer在3s之内，终止
                removeTimer(mHideLsCtrlTimer);
                Logger.d("stop hide===");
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
     * Called when talk animation stops; both orientations' waves are hidden and their animations
     * cleared, which setScreenState reads to decide whether waves follow a rotation.
     */
    @Override
    public void onAnimationStop() {
        mIvTalkingWaving1Ls.setVisibility(View.GONE);
        mIvTalkingWaving2Ls.setVisibility(View.GONE);
        mIvTalkingWaving1Ls.clearAnimation();
        mIvTalkingWaving2Ls.clearAnimation();
        mIvTalkingWaving1.setVisibility(View.GONE);
        mIvTalkingWaving2.setVisibility(View.GONE);
        mIvTalkingWaving1.clearAnimation();
        mIvTalkingWaving2.clearAnimation();
    }

}
