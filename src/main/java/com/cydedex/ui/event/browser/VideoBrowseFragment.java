/*
 * Plays a locally stored video for one MediaItem, showing its still picture scaled to screen width
 * until the first decoded frame arrives. The item comes from the fragment arguments.
 * createVideoPlayer builds a LocalPlayer on its video path, and initFragment fetches the start and
 * end times that drive the labels and progress bar. Player callbacks (onCmdResult, onReceiveMsg,
 * onStateChange) all go through updateState, which shows or hides the play mark and reports to an
 * optional OnPlayListener. Frame callbacks post the frame timestamp to mHandler, which moves the
 * progress bar and swaps the picture for the play view on the first frame.
 */
package com.cydedex.ui.event.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.SimpleTime;
import com.cydedex.data.MediaItem;
import com.cydedex.database.MediaTable;
import com.cydedex.engine.LocalPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.YuvPlayView;
import com.cydedex.ui.media.PlayFragment;

import java.lang.ref.SoftReference;

/***
 * {@link PlayFragment} VideoBrowseFragment.
 */
@SuppressLint({"ValidFragment", "HandlerLeak"})
public class VideoBrowseFragment extends PlayFragment implements View.OnClickListener {

    /** Video play*/
    public final static int VIDEO_BROWSE_PLAY = 0x01;
    /** Video Audio*/
    public final static int VIDEO_BROWSE_AUDIO = 0x02;

    /** MAX_SAVEING_COUNT*/
    public final static int MAX_SAVEING_COUNT = 2;
    /** HandlerMessage Code for update Video Mark Time*/
    public final static int MSG_UPDATE_TIME = 1;

    /** MediaItem*/
    protected MediaItem mMediaBean;
    /** ProgressBar*/
    protected ProgressBar mProgressBar;
    /** Video Mark*/
    protected View mVideoMark;
    /** SimpleTime define for video Time*/
    protected SimpleTime mStartTime, mEndTime, mCurrTime;
    /** TextView*/
    protected TextView mTextStart, mTextEnd;
    /** ImageView Picture to show while not video playing*/
    protected ImageView mPicture = null;
    /** ImageLoader for showing the picture*/
    protected ImageLoader mImageLoader;
    /** int to show the savePhoto Count*/
    private int mSavingPhotoCount =0;
    /** listener for play Callback*/
    protected OnPlayListener mPlayListener;
    /** time of the last received frame */
    protected int mLastFrameTime = 0;
    /** whether the first frame is still to be shown*/
    protected boolean mIsFirstFrame = true;
    /** private Soft Bitmap*/
    private SoftReference<Bitmap> mSoftBitmap;

    /** create a fragment*/
    public static VideoBrowseFragment getInstance(MediaItem bean) {
        VideoBrowseFragment fragment = new VideoBrowseFragment();
        Bundle bundle = new Bundle();
        // The key must match the one onCreate reads back with serializeFromArguments.
        bundle.putSerializable("device_item", bean);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is created before setMediaBean so it is ready when resetPicture reaches
        // loadImage.
        mImageLoader = new ImageLoader();
        MediaItem bean = (MediaItem) serializeFromArguments("device_item");
        setMediaBean(bean);
    }

    /**
     * @param bean
     * @return void
     * set the MediaItem
     */
    public void setMediaBean(MediaItem bean) {
        // This is a reference comparison: the same object again is ignored, and any different
        // object, even an equal one, reloads the picture.
        if (bean != mMediaBean) {
            mMediaBean = bean;
            resetPicture();
        }
    }

    /** interface for call back*/
    public static interface OnPlayListener {

        /** StateChange*/
        public void onStateChange(boolean playing, int type);
    }

    /**
     * @param l
     * @return void
     * set the OnPlayListener
     */
    public void setOnPlayListener(OnPlayListener l) {
        mPlayListener = l;
    }

    /** remove PlayListener*/
    public void removeOnPlayListener() {
        mPlayListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View layout;
        try {
            layout = inflater.inflate(R.layout.fragment_browse_video, container, false);
            // Forces the root to fill its parent whatever the layout file declares; on an inflate
            // failure the fragment is given no view and the exception is only logged.
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        catch (Exception e) {
            e.printStackTrace();
            layout = null;
        }
        return layout;
    }

    @Override
    public void initView(View container, Bundle savedInstanceState) {
        mProgressBar = (ProgressBar) container.findViewById(R.id.video_progressbar);
        mTextStart = (TextView) container.findViewById(R.id.video_starttime);
        mTextEnd = (TextView) container.findViewById(R.id.video_endtime);
        mPicture = (ImageView) container.findViewById(R.id.imageview_picture);
        mVideoMark = container.findViewById(R.id.video_mark_image);
        // The picture and the mark share onClick, which routes both to switchPlayState.
        mPicture.setOnClickListener(this);
        mVideoMark.setOnClickListener(this);
        // Loads the picture now, because the call made from onCreate returned early while mPicture
        // was null.
        resetPicture();
    }

    /** resetPicture	*/
    private void resetPicture() {
        try {
            if (mPicture != null) {
                mPicture.setImageBitmap(null);
                if (mMediaBean != null) {
                    mImageLoader.loadImage(mMediaBean.mPicture, new ImageLoader.OnLoadListener() {
                        @Override
                        public void onResult(Bitmap bm) {
                            if (bm != null) {
                                try {
                                    int swidth = ScreenUtil.getScreenWidth(getActivity());
                                    // Keeps the bitmap's aspect ratio at full screen width,
                                    // multiplying before dividing so integer division loses less;
                                    // for example, a 1280x720 bitmap on a 1080-wide screen gives
                                    // 720*1080/1280 = 607.
                                    int sheight = bm.getHeight()*swidth/bm.getWidth();
                                    ViewGroup.LayoutParams lp = mPicture.getLayoutParams();
                                    lp.width = swidth;
                                    lp.height = sheight;
                                    mPicture.setLayoutParams(lp);
                                    // The play view may not have been looked up yet when the
                                    // bitmap arrives, so it is fetched from mLayoutView here; it
                                    // gets the same size as the picture so the video replaces it
                                    // in the same area.
                                    if (mPlayView == null) {
                                        mPlayView = (YuvPlayView) mLayoutView.findViewById(R.id.yuvplayer_view);
                                    }
                                    mPlayView.setLayoutParams(lp);
                                    mPicture.setImageBitmap(bm);
                                    mLayoutView.requestLayout();
                                    // Held softly so saveSnapshot can reuse the bitmap without
                                    // stopping the garbage collector from freeing it.
                                    mSoftBitmap = new SoftReference<Bitmap>(bm);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public VideoPlayer createVideoPlayer(Bundle savedState) {
        LocalPlayer playEngine = null;
        if (savedState != null) {
            // When restoring, the path comes from the saved state's "video_path" entry instead of
            // mMediaBean.
            playEngine = new LocalPlayer(savedState.getString("video_path"));
        }
        else {
            playEngine = new LocalPlayer(mMediaBean.mVideo);
        }
        return playEngine;
    }

    @Override
    public YuvPlayView onGetPlayView(View container) {
        YuvPlayView yuvPlayView = (YuvPlayView) container.findViewById(R.id.yuvplayer_view);
        yuvPlayView.setOnClickListener(this);
        return yuvPlayView;
    }

    @Override
    public void initFragment(Bundle savedInstanceState) {
        // The times arrive through a callback and stay null when ret is false or either time is
        // missing; switchPlayState checks mStartTime before starting.
        LocalPlayer.getVideoInfo(mMediaBean.mVideo, new LocalPlayer.OnGetVideoInfoListener() {
            @Override
            public void onVideoInfo(boolean ret, SimpleTime startTime, SimpleTime endTime) {
                if (ret && startTime != null && endTime != null) {
                    mStartTime = startTime;
                    mEndTime = endTime;
                    mTextStart.setText(startTime.toString());
                    mTextEnd.setText(endTime.toString());
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // The listener is cleared before stopping so updateState no longer reports to it.
        mPlayListener = null;
        if (IsPlaying()) {
            mPlayEngine.stopPlay();
        }
        super.onDetach();
    }

    /** saveSnapshot*/
    public void saveSnapshot() {
        if (mMediaBean != null) {
            // snapshot file path in the app's directory
            String filename = FileUtils.getSnapPathname(mMediaBean.mDevId, mMediaBean.mCurrChannel);
            // MediaBean
            final MediaItem bean = new MediaItem(filename, 0, mMediaBean.mName,
                            mMediaBean.mDevId, mMediaBean.mCurrChannel, mMediaBean.mChannelNum);

            // The item-based saveSnapshot is tried first; the bitmap fallback below runs only if
            // it returns false and fewer than MAX_SAVEING_COUNT inserts are still pending.
            boolean ret = saveSnapshot(bean);
            if (!ret && mSavingPhotoCount < MAX_SAVEING_COUNT) {
                Bitmap bitmap = null;
                // While playing, the loader's cached copy of the item picture is used; otherwise
                // the softly held bitmap is used, and it may have been collected, leaving bitmap
                // null and nothing saved.
                if (IsPlaying()) {
                    bitmap = mImageLoader.getFromCache(mMediaBean.mPicture);
                }
                else if (mSoftBitmap != null) {
                    bitmap = mSoftBitmap.get();
                }
                if (bitmap != null) {
                    // Counted before the asynchronous insert and counted down in its callback
                    // without going below zero. With two inserts pending, a third request skips
                    // the fallback.
                    mSavingPhotoCount++;
                    MediaTable.getCurrInstance().startInsert(bean, bitmap, new MediaTable.OnInsertListener() {
                        @Override
                        public void onResult(boolean ok, MediaItem item) {
                            if (mSavingPhotoCount > 0) {
                                --mSavingPhotoCount;
                            }
                            // The sound and toast only run if the fragment is still valid when the
                            // insert finishes.
                            if (ok && isFragmentValid()) {
                                playSnapSound();
                                UIHelper.showToast(getActivity(), R.string.tip_snapshot_save_success);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onCmdResult(int cmd, boolean ret, String msg) {
        if (isFragmentValid()) {
            // Commands 1, 3 and 4 refresh only the video state, while 6 and 7 pass 7, which sets
            // both the VIDEO_BROWSE_PLAY and VIDEO_BROWSE_AUDIO bits (7 & 1 and 7 & 2 are
            // non-zero). On failure the player's message is shown.
            switch(cmd) {
                case 1: {
                    updateState(VIDEO_BROWSE_PLAY);
                    if (!ret) {
                        UIHelper.showToast(getActivity(), msg);
                    }
                }
                break;
                case 3: {
                    updateState(VIDEO_BROWSE_PLAY);
                    if (!ret) {
                        UIHelper.showToast(getActivity(), msg);
                    }
                }
                break;
                case 4: {
                    updateState(VIDEO_BROWSE_PLAY);
                    if (!ret) {
                        UIHelper.showToast(getActivity(), msg);
                    }
                }
                break;
                case 6:
                case 7: {
                    updateState(7);
                    if (!ret) {
                        UIHelper.showToast(getActivity(), msg);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onReceiveMsg(int type, String msg) {
        if (isFragmentValid())  {
            switch(type) {
                case 65535:
                    // Passing 3 sets both the play and audio bits, so both states are refreshed.
                    updateState(3);
                    break;
                case 65536:
                    updateState(3);
                    // Resetting the last frame time lets the next frame post a progress update
                    // even if its timestamp equals the previous one.
                    mLastFrameTime = 0;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStateChange(int type, int state) {
        if (isFragmentValid()) {
            updateState(type);
        }
    }

    /** update the Video Play State */
    private void updateState(int type) {
        // Relies on the player being the LocalPlayer built by createVideoPlayer, since the cast
        // fails for any other type.
        LocalPlayer playEngine = (LocalPlayer) getPlayer();

        // type is a bit mask, so one call can refresh the video state, the audio state or both.
        if ((type & VIDEO_BROWSE_PLAY) != 0) {
            int playstate = playEngine.getVideoState();
            // 0: initial state, 4: paused
            if (playstate == 0 || playstate == 4) {
                mVideoMark.setVisibility(View.VISIBLE);
                // The progress bar only goes back to zero in the initial state, so a paused video
                // keeps its position.
                if (playstate == 0) {
                    mProgressBar.setProgress(0);
                }
            }
            else {
                mVideoMark.setVisibility(View.INVISIBLE);
            }
            if (mPlayListener != null) {
                // Playing is reported only for state 3, the same state on which switchPlayState
                // pauses.
                mPlayListener.onStateChange(playstate == 3, VIDEO_BROWSE_PLAY);
            }
        }

        if ((type & VIDEO_BROWSE_AUDIO) != 0) {
            int audioState = playEngine.getAutioState();
            if (mPlayListener != null) {
                mPlayListener.onStateChange(audioState == 3, VIDEO_BROWSE_AUDIO);
            }
        }
    }

    @Override
    public void onVideoData(byte[] data, byte[] data2, byte[] data3, int timestamp) {
        super.onVideoData(data, data2, data3, timestamp);
        // Updates are posted only when the timestamp changes, so repeated frames with one
        // timestamp do not flood mHandler, which applies them on the thread that created it.
        if (mLastFrameTime != timestamp) {
            Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
            msg.arg1 = timestamp;
            mLastFrameTime = timestamp;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onRgbData(int[] data, int timestamp) {
        super.onRgbData(data, timestamp);
        // RGB frames follow the same timestamp-change rule as YUV frames and share mLastFrameTime
        // with them.
        if (mLastFrameTime != timestamp) {
            Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
            msg.arg1 = timestamp;
            mLastFrameTime = timestamp;
            mHandler.sendMessage(msg);
        }
    }
    /** switchPlayState*/
    public void switchPlayState() {
        int playstate = mPlayEngine.getVideoState();
        LocalPlayer playEngine = (LocalPlayer) mPlayEngine;
        // A tap does nothing in any state other than 0, 3 or 4.
        switch(playstate) {
            case 0: {
                // Starting needs the start time delivered by initFragment's info callback; without
                // it a failure toast is shown instead.
                if (mStartTime != null) {
                    playEngine.startPlay(mStartTime.toString());
                }
                else {
                    UIHelper.showToast(getActivity(), R.string.tip_record_file_open_failed);
                }
            }
            break;
            case 3: {
                pausePlay();
            }
            break;
            case 4: {
                resumePlay();
            }
            break;
        }
    }

    @Override
    public void pausePlay() {
        int playstate = mPlayEngine.getVideoState();
        // Only states 1, 3 and 6 are passed on to the superclass pause; the call is ignored in
        // every other state.
        switch(playstate) {
            case 1:
            case 3:
            case 6: {
                super.pausePlay();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.imageview_picture:
            case R.id.yuvplayer_view:
            case R.id.video_mark_image:
                switchPlayState();
                break;
            default:
                break;
        }
    }

    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_UPDATE_TIME:
                    // The progress is the elapsed share of the clip scaled to the bar: with start
                    // 100 s, end 160 s and a bar max of 100, a timestamp of 130 gives
                    // 100*(130-100)/60 = 50. A zero or negative total leaves it at 0.
                    final int max = mProgressBar.getMax();
                    final int startTime = mStartTime.getSeconds();
                    final int endTime = mEndTime.getSeconds();
                    final int total = endTime - startTime;
                    int progress = 0;
                    if (total > 0) {
                        progress = max * (msg.arg1 - startTime)/total;
                    }
                    mProgressBar.setProgress(progress);
                    // Only the first update swaps the still picture for the play view, so the
                    // picture stays visible until a decoded frame has arrived.
                    if (mIsFirstFrame) {
                        mPlayView.setVisibility(View.VISIBLE);
                        mPicture.setVisibility(View.INVISIBLE);
                        mIsFirstFrame = false;
                    }
                    break;
            }
        }
    };
}
