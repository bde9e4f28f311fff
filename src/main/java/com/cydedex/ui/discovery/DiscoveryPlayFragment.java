/*
 * Plays the live stream of a public device chosen from a discovery list and overlays record,
 * snapshot, sound, like and exit controls on it. onCreate reads the PublicDeviceItem from the
 * arguments and builds the DeviceItem that both the player and the image loader use. Playback
 * starts in onResume and stops in onPause and onStop. Player callbacks (onCmdResult,
 * onStateChange, onReceiveMsg) feed a bitmask into updateState, which toggles buttons, the
 * recording timer and the loading overlay. Click and like counts are posted through
 * PublicDeviceMgr, and the results update both the item and the views, so exit() can hand the
 * latest counts back to the calling activity.
 */
package com.cydedex.ui.discovery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.SimpleTime;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.MediaItem;
import com.cydedex.data.PublicDeviceItem;
import com.cydedex.database.MediaTable;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.manager.ImageMgr;
import com.cydedex.manager.PublicDeviceMgr;
import com.cydedex.manager.TimeZoneMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.YuvImgView;
import com.cydedex.support.widget.YuvPlayView;
import com.cydedex.ui.media.DevicePlayFragment;

import java.util.Calendar;

@SuppressLint("ValidFragment")
public class DiscoveryPlayFragment extends DevicePlayFragment implements View.OnClickListener {

    /**
     * Milliseconds between record-timer ticks; each tick of mRecordTimer adds one second to the
     * shown time, so the display advances one second per tick.
     */
    public static final int DEF_UPDATE_RECORD_INTERVAL = 1000;
    
    /**
     * Values returned by deviceStatus, derived from the online and power flags of deviceItem.
     */
    static final int DEV_STATUS_VALID          =  0;
    static final int DEV_STATUS_OFFLINE        =  1;
    static final int DEV_STATUS_TURNOFF        =  2;
    
    /**
     * Operation codes passed to postDeviceOpetate and handed back to OnOperateResultObserver,
     * which uses them to choose the counter to update.
     */
    public static final int DISCOVERY_OPERATE_TYPE_CLICK    = 1;
    public static final int DISCOVERY_OPERATE_TYPE_LIKE     = 2;
    
    /**
     * Posted to mHandler from updateState to hide the overlay controls 3000 ms after video leaves
     * the loading states.
     */
    private static final int MSG_AUTO_FADE_OUT = 1;
    
    /**
     * Stores the item under "device_item", the key onCreate reads back; play_type and dev_channel
     * are not put here, so createVideoPlayer falls back to 0 for both.
     */
    public static DiscoveryPlayFragment getInstance(PublicDeviceItem deviceItem)
    {
        DiscoveryPlayFragment fragment = new DiscoveryPlayFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    /**
     * mDeviceItem is the public listing record whose counts and like flag are edited in place;
     * deviceItem is built from it in setDeviceItem for the player and the image loader.
     */
    private PublicDeviceItem mDeviceItem = null;
    private DeviceItem deviceItem;
    
    private PublicDeviceMgr mPublicDeviceMgr;
    
    /**public view*/
    private YuvImgView mPlayImage = null;
    
    /**device status view*/
    private View mStatusView;
    private View mLoadingView;
    private ImageView mIvStatus;
    private TextView mTvStatus;
    private LoadingSwitch mStatusSwitch;
    private View mShadeView;
    
    private TextView mTvLocation;
    private TextView mTvRecordTime;
    
    private TextView mTvLikeCount;
    private TextView mTvClickCount;
    
    /**Container buttons and count*/
    private View mButtonsContainer;
    private View mCountContainer;
	
    /**player interface buttons*/
    private ImageView mBtnRecord;
    private ImageView mBtnSnap;
    private ImageView mBtnSound;
    private ImageView mBtnFullSreenExit;
    
    private ImageView mBtnLike;

    /**
     * Created when a recording starts, given its preview image when command 13 succeeds, and
     * consumed and cleared by saveRecording.
     */
    private RecordBean mRecordBean = null;
    /**
     * Elapsed recording time; it is non-null only while updateState sees record state 3.
     */
    private SimpleTime mRecordingTime = null;

    /**
     * Last media type reported under state bit 8; -1 means none yet, and startPlay then requests
     * type 2.
     */
    private int mMediaType = -1;
    /**
     * Starts at the negated local raw offset in milliseconds, for example -28800000 in a UTC+8
     * zone; the offset from TimeZoneMgr is added to it only on success.
     */
    private long mTimeOffset = 0;

    protected int mLastFrameTime = 0;

    private Animation mFadeIn;
    private Animation mFadeOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // setDeviceItem below reads this field, so it must be assigned first.
        mDeviceItem = (PublicDeviceItem) serializeFromArguments("device_item");
        
        // start from the negated local raw offset; the device's zone offset is added once fetched
        mTimeOffset = 0 - Calendar.getInstance().getTimeZone().getRawOffset();
        
        mPublicDeviceMgr = PublicDeviceMgr.getCurrInstance();

        setDeviceItem();
        
        //get timezone offset
        TimeZoneMgr.getTimeOffset(mDeviceItem.timeZone, new TimeZoneMgr.OnGetOffsetListener() {
            @Override
            public void onResult(int rescode, long offset) {
                // On failure the offset stays at the negated local raw offset; on success the
                // result is added with += whenever the callback arrives.
                if (NetUtil.IsSuccess(rescode)) {
                    mTimeOffset += offset;
                }
            }
        });
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Turns off automatic orientation switching before the layout is inflated.
        setAutoOrientation(false);
        return inflater.inflate(R.layout.fragment_discovery_player, container, false);
    }

    @Override
    protected YuvPlayView onGetPlayView(View container) {
        // Both the video view and the placeholder image get this fragment as listener, so a tap on
        // either toggles the overlay in onClick.
        YuvPlayView playView = (YuvPlayView) container.findViewById(R.id.yuv_play_view);
        mPlayImage = (YuvImgView) container.findViewById(R.id.yuv_play_image);
        mPlayImage.setOnClickListener(this);
        playView.setOnClickListener(this);
        return playView;
    }

    @Override
    protected VideoPlayer createVideoPlayer(Bundle savedInstanceState) {
        int type = 0;
        int channel = 0;
        
        // Saved state takes priority over arguments; with neither, type and channel are 0.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("play_type");
            channel = savedInstanceState.getInt("dev_channel");
        } else if (getArguments() != null) {
            type = getArguments().getInt("play_type", type);
            channel = getArguments().getInt("dev_channel", channel);
        }
        
        DevicePlayer player = new DevicePlayer(deviceItem, type, channel);
        return player;
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        mTvLocation = (TextView) root.findViewById(R.id.tv_public_device_location);
        mTvRecordTime = (TextView) root.findViewById(R.id.tv_record_time);
        
        mShadeView = root.findViewById(R.id.video_shade_layer);
        mLoadingView = root.findViewById(R.id.loading_container);
        mStatusView = root.findViewById(R.id.status_container);
        mIvStatus = (ImageView) root.findViewById(R.id.iv_dev_status);
        mTvStatus = (TextView) root.findViewById(R.id.tv_dev_status);
        mStatusSwitch = (LoadingSwitch) root.findViewById(R.id.status_switch);
        
        mButtonsContainer = root.findViewById(R.id.container_buttons);
        mCountContainer = root.findViewById(R.id.container_count);
        mBtnRecord = (ImageView) root.findViewById(R.id.btn_record);
        mBtnSnap = (ImageView) root.findViewById(R.id.btn_snapshot);
        mBtnSound = (ImageView) root.findViewById(R.id.btn_sound);
        mBtnFullSreenExit = (ImageView) root.findViewById(R.id.btn_fullscreen);
        
        mBtnLike = (ImageView) root.findViewById(R.id.btn_like);
        mTvLikeCount = (TextView) root.findViewById(R.id.discovery_tv_like_count);
        mTvClickCount = (TextView) root.findViewById(R.id.discovery_tv_click_count);
        
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        
        mBtnRecord.setOnClickListener(this);
        mBtnSnap.setOnClickListener(this);
        mBtnSound.setOnClickListener(this);
        mBtnFullSreenExit.setOnClickListener(this);
        mBtnLike.setOnClickListener(this);
        
        mTvLocation.setText(mDeviceItem.deviceName);
        
        mTvClickCount.setText(Utils.unitConversion(mDeviceItem.clikeCount));
        mTvLikeCount.setText(Utils.unitConversion(mDeviceItem.likeCount));
        if (mDeviceItem.isLike)
            mBtnLike.setSelected(true);
        
        // Placeholder image shown until video plays; updateState hides it once the video state
        // leaves 1 and 6.
        ImageMgr.setDeviceImage(mPlayImage, deviceItem, getChannel());
        
        mFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);
        mFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_out);
        
        // A click is reported each time initFragment runs; the buttons stay disabled until command
        // 1 succeeds in onCmdResult.
        uploadOperation(DISCOVERY_OPERATE_TYPE_CLICK);
        setBtnEnabled(false);
    }

    
    /**
     * Shows the status icon and text over the shade layer; the switch appears only when control is
     * requested and the device is owned.
     */
    protected void setDeviceStatus(int imgId, int txtId, boolean control) {
        mLoadingView.setVisibility(View.GONE);
        if (control && deviceItem.isOwned()) {
            mStatusSwitch.setOnClickListener(this);
            mStatusSwitch.setVisibility(View.VISIBLE);
        } else {
            mStatusSwitch.setVisibility(View.GONE);
        }
        mIvStatus.setVisibility(View.VISIBLE);
        mTvStatus.setVisibility(View.VISIBLE);
        mStatusView.setVisibility(View.VISIBLE);
        mShadeView.setVisibility(View.VISIBLE);
        mIvStatus.setImageResource(imgId);
        mTvStatus.setText(txtId);
    }
    
    /**
     * Hides every status element and shows the loading spinner; showImg decides whether the shade
     * layer stays over the video.
     */
    protected void setPlayStatus(boolean showImg) {
        mStatusSwitch.setVisibility(View.GONE);
        mIvStatus.setVisibility(View.GONE);
        mTvStatus.setVisibility(View.GONE);
        mStatusView.setVisibility(View.GONE);
        
        mLoadingView.setVisibility(View.VISIBLE);
        mShadeView.setVisibility(showImg ? View.VISIBLE : View.GONE);
    }
    
    protected void startPlay(int channel, long time) {
        if (adjustChannel(channel)) {
        }
        deviceStatus();
        
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            setPlayStatus(true);
            
            // The media type from the last state update is reused when play restarts on resume;
            // otherwise type 2 is requested.
            if (mMediaType != -1) {
                player.startRealplay(mMediaType);
            } else {
                player.startRealplay(2);
            }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        int ori = getResources().getConfiguration().orientation;
        // Portrait passes true, which turns fullscreen off; any other orientation turns it on.
        setScreenState(ori == Configuration.ORIENTATION_PORTRAIT);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        startPlay(getChannel(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            setPlayStatus(true);
            player.stopPlay();
        }
    }

    @Override
    public void onStop() {
        
        if (getPlayer() != null)
            getPlayer().stopPlay();
        
        super.onStop();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape changes the views here; returning to portrait leaves fullscreen set until
        // onStart runs again.
        switch (newConfig.orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            setScreenState(false);
            break;
        default:
            break;
        }
    }
    
    /**
     * true means portrait, and both views are set to fullscreen only when it is false.
     */
    protected void setScreenState(boolean whether) {
        mPlayView.setFullscreen(!whether);
        mPlayImage.setFullscreen(!whether);
    }
    
    @Override
    public void onClick(View v) {
        // With no play engine every tap is ignored, including like and the exit button.
        if (mPlayEngine == null)
            return;
        
        switch (v.getId()) {
        case R.id.yuv_play_view:
        case R.id.yuv_play_image:
            int status = getPlayer().getVideoState();
            // The overlay toggles only in video states 3 and 4; the count container's visibility
            // stands for the whole overlay, since fade-in and fade-out set all three views
            // together.
            if (status == 3 || status == 4) {
                if (mCountContainer.getVisibility() == View.VISIBLE) {
                    animFadeOut();
                } else {
                    animFadeIn();
                }
            }
            break;
        case R.id.btn_fullscreen:
            exit();
            break;
        case R.id.btn_sound:
            onAudioClick();
            break;
        case R.id.btn_snapshot:
            onSnapshotClick();
            break;
        case R.id.btn_record:
            onRecordClick();
            break;
        case R.id.btn_like:
            // A like is posted only while isLike is false; the flag turns true when
            // OnOperateResultObserver gets the result.
            if (!mDeviceItem.isLike) {
                uploadOperation(DISCOVERY_OPERATE_TYPE_LIKE);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onBackPressed() {
        exit();
        return true;
    }

    /**
     * Calls the orientation control, then returns physicalId, clickCount and likeCount as
     * RESULT_OK extras before finishing.
     */
    private void exit()
    {
        if (mOrientationControl != null) {
            mOrientationControl.onSwitchClick();
        }
        
        Intent intent = new Intent();
        intent.putExtra("physicalId", mDeviceItem.physicalId);
        intent.putExtra("clickCount", mDeviceItem.clikeCount);
        intent.putExtra("likeCount", mDeviceItem.likeCount);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    protected void onRecordClick() {
        DevicePlayer player = (DevicePlayer) getPlayer();
        
        // Record state 3 is treated as recording and 0 as idle; in any other state the tap does
        // nothing.
        int status = player.getRecordState();
        switch (status) {
        case 3://stop
            player.stopRecord();
            break;
        case 0://start
            String pathname = FileUtils.getRecordPathname(player.getDeviceId(), player.getChannel());
            // The preview path is the record path plus ".jpg"; the image itself is set later, when
            // command 13 succeeds.
            mRecordBean = new RecordBean(pathname + ".jpg", pathname,
                    mDeviceItem.deviceName, mDeviceItem.physicalId, getChannel(), deviceItem.channelCount());
            player.startRecord(pathname);
            break;
        default:
            break;
        }
    }
    
    protected void onSnapshotClick() {
        String pathname = FileUtils.getSnapPathname(mDeviceItem.physicalId, getChannel());
        // Snapshots are stored as media type 0 and named from mDeviceItem.physicalId and the
        // current channel.
        MediaItem bean = new MediaItem(pathname, 0,
                mDeviceItem.deviceName, mDeviceItem.physicalId, getChannel(), deviceItem.channelCount());
        saveSnapshot(bean);
    }
    
    protected void onAudioClick() {
        switchAudio();
    }
    
    private boolean uploadOperation(int operateType) {
        boolean result = false;
        // Returns whatever postDeviceOpetate reports; the counts are updated through the observer,
        // not from this value.
        result = mPublicDeviceMgr.postDeviceOpetate(operateType, mDeviceItem.physicalId, new OnOperateResultObserver());
        return result;
    }
    
    /**
     * Writes the server's count into mDeviceItem as well as the views, so exit() passes the new
     * values back.
     */
    private class OnOperateResultObserver implements PublicDeviceMgr.OnDeviceOperateResultListner {
        @Override
        public void onResult(int operateType, int count) {
            
            if (operateType == DISCOVERY_OPERATE_TYPE_LIKE) {
                mDeviceItem.isLike = true;
                mDeviceItem.likeCount = count;
                mBtnLike.setSelected(true);
                mTvLikeCount.setText(Utils.unitConversion(count));
            } else if (operateType == DISCOVERY_OPERATE_TYPE_CLICK) {
                mDeviceItem.clikeCount = count;
                mTvClickCount.setText(Utils.unitConversion(count));
            }
        }
    }
    
    /**
     * Online and powered gives VALID, online but off gives TURNOFF, and not online gives OFFLINE
     * whatever the power flag.
     */
    public int deviceStatus() {
        if (deviceItem.isOnline()) {
            if (deviceItem.isDeviceon()) {
                return DEV_STATUS_VALID;
            } else {//device closed.
                return DEV_STATUS_TURNOFF;
            }
        }
        
        return DEV_STATUS_OFFLINE;
    }
    
    private void setBtnEnabled(boolean enabled) {
        
        mBtnRecord.setEnabled(enabled);
        mBtnSnap.setEnabled(enabled);
        mBtnSound.setEnabled(enabled);
        
        mBtnLike.setEnabled(enabled);
    }
    
    /**
     * data is a bitmask: 0x10 record state, 2 audio state, 8 media type, 1 video state; 31 (0x1F)
     * covers every bit handled here.
     */
    protected void updateState(int data) {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player == null)
            return;
        
        if ((data & 0x10) != 0) {
            int record = player.getRecordState();
            if (record == 3) {
                // The SimpleTime is created only once, so repeated record updates while recording
                // do not reset the elapsed time.
                if (mRecordingTime == null)
                    mRecordingTime = new SimpleTime();
                mBtnRecord.setSelected(true);
                mTvRecordTime.setVisibility(View.VISIBLE);
                addTimer(mRecordTimer, DEF_UPDATE_RECORD_INTERVAL);
            } else {
                // Any state other than 3 stops the timer, resets the label text and clears the
                // elapsed time, so the next recording starts from zero.
                removeTimer(mRecordTimer);
                mTvRecordTime.setText(R.string.txt_player_init_recording_time);
                mTvRecordTime.setVisibility(View.INVISIBLE);
                mBtnRecord.setSelected(false);
                mRecordingTime = null;
            }
        }
        
        if ((data & 2) != 0) {
            int audio = player.getAutioState();
            // Audio state 3 selects the sound button; every other state clears it.
            if (audio == 3) {
                mBtnSound.setSelected(true);
            } else {
                mBtnSound.setSelected(false);
            }
        }
        
        if ((data & 8) != 0) {
            mMediaType = player.getMediaType();
        }
            
        if ((data & 1) != 0) {
            int status = player.getVideoState();
            // States 1 and 6 keep the loading overlay and disable the buttons; any other state
            // hides the spinner and placeholder and schedules the overlay fade-out after 3000 ms.
            switch (status) {
            case 1:
            case 6:
                setPlayStatus(true);
                setBtnEnabled(false);
                break;
            default: {
                setPlayStatus(false);
                mPlayImage.setVisibility(View.GONE);
                mHandler.sendEmptyMessageDelayed(MSG_AUTO_FADE_OUT, 3000);
                break;
                }
            }
        }
    }
    
    /**
     * Runs every DEF_UPDATE_RECORD_INTERVAL while recording; the null check covers a tick arriving
     * after updateState has cleared the time.
     */
    final IntervalTimer.OnTimerListener mRecordTimer = new IntervalTimer.OnTimerListener() {
        @Override
        public void onTimer(int msg) {
            if (mRecordingTime != null) {
                mRecordingTime.addSeconds(1);
                mTvRecordTime.setText(mRecordingTime.toString());
            }
        }
    };

    /**
     * Nothing is inserted unless a preview image was captured when command 13 succeeded; a failed
     * recording is set to type 0, and the toast then reports it as saved as an image when the
     * stored item is not a video.
     */
    private void saveRecording(boolean success) {
        if (mRecordBean != null && mRecordBean.image != null) {
            if (!success) {
                mRecordBean.setType(0);
            }

            MediaTable.getCurrInstance().startInsert(mRecordBean.media, mRecordBean.image, new MediaTable.OnInsertListener() {
                @Override
                public void onResult(boolean success, MediaItem item) {
                    // The insert result arrives through a callback, so the fragment is checked
                    // again before the toast is shown.
                    if (isFragmentValid()) {
                        if (success) {
                            if (item.isVideo()) {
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
        // Cleared in every case, so a later stop event cannot save the same recording twice.
        mRecordBean = null;
    }

    @Override
    public void onVideoData(byte[] y, byte[] u, byte[] v, int time) {
        super.onVideoData(y, u, v, time);
    }
    
    @Override
    public void onRgbData(int[] rgb, int time) {
        super.onRgbData(rgb, time);
    }
    
    /**
     * Command 1 refreshes all state bits or shows a failure message; 6 and 7 refresh audio state;
     * 13 and 14 refresh record state, and 14 also saves the recording.
     */
    @Override
    public void onCmdResult(int command, boolean success, String addition) {
        if (isFragmentValid() == false) {
            return;
        }
        switch (command) {
        case 1: {
            if (success) {
                setBtnEnabled(success);
                updateState(31);
            } else {
                setBtnEnabled(success);
                updateState(1);
                // Only the exact text "Device is offline", in any letter case, gives the offline
                // message; any other failure, including an empty addition, shows the timeout
                // message.
                if (!TextUtils.isEmpty(addition) && addition.equalsIgnoreCase("Device is offline")) {
                    UIHelper.showToast(getActivity(), R.string.tip_device_offline);
                } else {
                    UIHelper.showToast(getActivity(), R.string.tip_play_connection_timeout);
                }
            }
            break;
        }
        case 6:
        case 7: {
            if (success) {
                updateState(2);
            } else {
                UIHelper.showToast(getActivity(), addition);
            }
            break;
        }
        case 13:
            if (success) {
                updateState(16);
                if (mRecordBean != null)
                    mRecordBean.image = getSnapshot(-1, -1);
            } else {
                UIHelper.showToast(getActivity(), addition);
            }
            break;
        case 14: {
            updateState(16);
            saveRecording(success);
            break;
        }
        default:
            break;
        }
    }
    
    @Override
    public void onReceiveMsg(final int msg, String arg1) {
        if (!isFragmentValid()) {
            return;
        }
        switch (msg) {
        // 65535 and 65536 both disable the buttons; 65537 ends the recording and saves it as
        // successful.
        case 65535:
            setBtnEnabled(false);
            break;
        case 65536:
            setBtnEnabled(false);
            break;
        case 65537:
            updateState(16);
            saveRecording(true);
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onStateChange(int command, int flag) {
        if (isFragmentValid()) {
            updateState(command);
        }
    }
    
    protected static final float LOG2 = (float) Math.log(2);
    protected static final float FLOAT_DEVIATE = 0.05f;

    /**
     * Running animations are cleared first so the new fade starts at once; visibility is set after
     * the animation starts so the views keep their final state when it ends.
     */
    private synchronized void animFadeIn(){
        clearAnimation();
        mButtonsContainer.startAnimation(mFadeIn);
        mCountContainer.startAnimation(mFadeIn);
        mBtnFullSreenExit.startAnimation(mFadeIn);
        
        mButtonsContainer.setVisibility(View.VISIBLE);
        mCountContainer.setVisibility(View.VISIBLE);
        mBtnFullSreenExit.setVisibility(View.VISIBLE);
    }
    
    /**
     * Views become INVISIBLE rather than GONE, so the layout keeps its size and the next tap on
     * the video fades them back in.
     */
    private synchronized void animFadeOut(){
        clearAnimation();
        mButtonsContainer.startAnimation(mFadeOut);
        mCountContainer.startAnimation(mFadeOut);
        mBtnFullSreenExit.startAnimation(mFadeOut);
        
        mButtonsContainer.setVisibility(View.INVISIBLE);
        mCountContainer.setVisibility(View.INVISIBLE);
        mBtnFullSreenExit.setVisibility(View.INVISIBLE);
    }

    private void clearAnimation() {
        mButtonsContainer.clearAnimation();
        mCountContainer.clearAnimation();
        mBtnFullSreenExit.clearAnimation();
    }
    
    private void setDeviceItem()
    {
        // Builds a DeviceItem for the player with 0 as its second argument, copying the name and
        // time zone and using the item's JSON URL as its image URL.
        deviceItem = DeviceItem.newInstance(mDeviceItem.physicalId, 0);
        deviceItem.device_name = mDeviceItem.deviceName;
        deviceItem.time_zone = mDeviceItem.timeZone;
        deviceItem.image_url = mDeviceItem.toJsonUrl();
    }
    
    /**
     * Bound to the main looper so the fade runs on the UI thread; the fade-out happens only if the
     * overlay is still visible, so it does nothing if the user already hid it.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_AUTO_FADE_OUT:
                if (mCountContainer.getVisibility() == View.VISIBLE) {
                    animFadeOut();
                }
                break;
            default:
                break;
            }
        }
    };
    
}
