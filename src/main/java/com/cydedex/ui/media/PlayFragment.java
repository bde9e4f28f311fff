/*
 * Connects a VideoPlayer engine to a YuvPlayView. Subclasses create both, and the engine is
 * initialised with this fragment as its listener. The listener callbacks push YUV frames, RGB
 * frames and audio into the view while counting received bytes. It also saves snapshots of the
 * view through MediaTable, limits how many saves run at once, and plays a shutter sound from a
 * lazily loaded SoundPool. unInitialize releases the engine and the sound; the destroy callbacks
 * and the hosting activity may each call it.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.database.MediaTable;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.listener.OnPlayEngineListener;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.YuvPlayView;
import com.cydedex.ui.fragment.StandardFragment;

@SuppressLint("HandlerLeak")
public abstract class PlayFragment extends StandardFragment
        implements OnPlayEngineListener {
    /**
     * Upper limit on snapshot inserts that may be in flight at the same time.
     */
    public static final int MAX_SAVEING_COUNT = 2;

    protected YuvPlayView mPlayView = null;
    protected VideoPlayer mPlayEngine = null;
    /**
     * Running byte total, fed by both onRawData and onAudioData.
     */
    protected long mTotalVideoSize = 0L;

    /**
     * SoundPool sound id, where 0 means not loaded; loadSnapSound checks this value.
     */
    private int mSnapSoundId = 0;
    private SoundPool mSnapSoundPool = null;

    /**
     * Number of saves started whose insert callback has not fired yet.
     */
    private int mSavingSnapImgCounts = 0;

    public interface OnSaveSnapListener {
        void onResult(boolean isSuccessfully, MediaItem snapItem);
    }

    //////////////////////// 创建 \ 初始化 \ 销毁 \ 析构 \ start

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The engine and view are set up before super.onActivityCreated, so they exist while the
        // base class continues. The shutter sound loads afterwards.
        setSwipeBackEnable(false);
        initPlayEngine();

        super.onActivityCreated(savedInstanceState);

        loadSnapSound(mContext);
    }

    protected void initPlayEngine() {
        mPlayEngine = createVideoPlayer(null);
        mPlayView = onGetPlayView(mLayoutView);

        // The engine is initialised only when there is also a view to render into. If the view is
        // missing, mPlayEngine stays non-null but uninitialised.
        if (mPlayEngine != null && mPlayView != null) {
            mPlayEngine.Init(this);
        }
    }

    protected void unInitPlayEngine() {
        if (mPlayEngine != null) {
            // Nulling the field makes a second call do nothing.
            mPlayEngine.Uninit();
            mPlayEngine = null;
        }
    }

    protected abstract VideoPlayer createVideoPlayer(Bundle bundle);

    protected abstract YuvPlayView onGetPlayView(View layout);

    protected void loadSnapSound(Context context) {
        // Reloads when either the pool or the id is missing, which covers the state
        // unLoadSnapSound leaves behind.
        if (mSnapSoundPool == null
                || mSnapSoundId == 0) {
            // Allows up to three simultaneous streams on the music stream type.
            mSnapSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
            mSnapSoundId = mSnapSoundPool.load(context, R.raw.sound_snap, 1);
        }
    }

    protected void unLoadSnapSound() {
        if (mSnapSoundPool != null) {
            mSnapSoundPool.release();
            mSnapSoundPool = null;
            mSnapSoundId = 0;
        }
    }

    protected void playSnapSound() {
        // Reloads here in case an earlier unInitialize released the pool.
        loadSnapSound(getActivity());

        if (mSnapSoundPool != null && mSnapSoundId !=0) {
            // Plays the sound once, at priority 0, without looping, at normal rate.
            mSnapSoundPool.play(mSnapSoundId, 2F, 2F, 0, 0, 1F);
        }
    }

    /**
     * Both steps null their fields, so after the first call, later calls from onDestroyView,
     * onDestroy or PlayActivity's logout do nothing.
     */
    public void unInitialize() {
        unLoadSnapSound();

        unInitPlayEngine();
    }

    @Override
    public void onDestroyView() {
        unInitialize();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        unInitialize();

        super.onDestroy();
    }
    //////////////////////// 创建 \ 初始化 \ 销毁 \ 析构 \ end



    //////////////////////// 播放相关函数 \ start

    protected final <T extends VideoPlayer> T getPlayer() {
        return (T)mPlayEngine;
    }

    /**
     * @return true, for the start video data view status
     */
    protected boolean IsPlaying() {
        return mPlayEngine != null && mPlayEngine.getVideoState() == 3;
    }

    public void pausePlay() {
        if (mPlayEngine != null) {
            mPlayEngine.pausePlay();
        }
    }

    public void resumePlay() {
        if (mPlayEngine != null) {
            mPlayEngine.resumePlay();
        }
    }

    public void switchAudio() {
        if (mPlayEngine.getAutioState() == 3) {
            mPlayEngine.closeAudio();
        } else {
            mPlayEngine.openAudio();
        }
    }

    /**
     * 图片保存在 PlayFragment.MAX_SAVEING_COUNT 时, 不再处理本地snapshot操作
     */
    protected boolean saveSnapshot(final MediaItem bean, final int width, final int height, final OnSaveSnapListener l) {
        // Example: with two inserts pending the counter is 2, so a third call returns false
        // without taking a bitmap. When one insert reports back the counter drops to 1 and a new
        // save can start. The call also returns false if the picture path is empty or the view
        // yields no bitmap.
        if (mSavingSnapImgCounts < MAX_SAVEING_COUNT) {
            Bitmap bitmap = getSnapshot(width, height);
            if (!TextUtils.isEmpty(bean.mPicture)
                    && bitmap != null) {
                mSavingSnapImgCounts++;
                // Returns whatever startInsert reports. The counter is lowered only in the insert
                // callback, and never below zero.
                return MediaTable.getCurrInstance().startInsert(bean, bitmap, new MediaTable.OnInsertListener() {
                    @Override
                    public void onResult(boolean isSuccess, MediaItem snapItem) {
                        if (mSavingSnapImgCounts > 0) {
                            mSavingSnapImgCounts--;
                        }

                        if (l != null) {
                            l.onResult(isSuccess, snapItem);
                        }
                    }
                });
            }
        }

        return false;
    }

    protected boolean saveSnapshot(MediaItem bean, OnSaveSnapListener l) {
        // The -1 width and height are passed unchanged to the view's getSnapBitmap.
        return saveSnapshot(bean, -1, -1, l);
    }

    protected boolean saveSnapshot(MediaItem bean) {
        return saveSnapshot(bean, new OnSaveSnapListener() {
            @Override
            public void onResult(boolean isSuccessfully, MediaItem snapItem) {
                // The result may arrive after the fragment has gone, so nothing that touches the
                // activity runs unless the fragment is still valid.
                if (!isFragmentValid()) {
                    return;
                }

                if (isSuccessfully) {
                    // 提示保存成功
                    playSnapSound();
                    UIHelper.showToast(getActivity(), R.string.tip_snapshot_save_success);
                } else {
                    // 提示保存失败
                    UIHelper.showToast(getActivity(), R.string.tip_snapshot_save_failed);
                }
            }
        });
    }

    protected Bitmap getSnapshot(int width, int height) {
        return (mPlayView != null) ? mPlayView.getSnapBitmap(width, height) : null;
    }

    //////////////////////// 播放相关函数 \ end



    //////////////////////// 播放器返回函数 \ start

    @Override
    public void onCmdResult(int command, boolean success, String document) {

    }

    @Override
    public void onReceiveMsg(int type, String document) {

    }

    @Override
    public void onStateChange(int type, int state) {

    }

    /**
     * Only the size is used here; the header bytes are ignored.
     */
    @Override
    public void onRawData(byte[] head, int size) {
        mTotalVideoSize += size;
    }

    @Override
    public void onVideoSize(int width, int height) {
        if (mPlayView != null) {
            mPlayView.setVideoSize(width, height);
        }
    }

    @Override
    public void onVideoData(byte[] y, byte[] u, byte[] v, int timestamp) {
        // The planes go to the view unchanged; the timestamp is not used.
        if (mPlayView != null) {
            mPlayView.setVideoData(y, u, v);
        }
    }

    @Override
    public void onRgbData(int[] rgb, int timestamp) {
        if (mPlayView != null) {
            mPlayView.setRenderRgb(rgb);
        }
    }

    @Override
    public void onAudioData(byte[] buf, int length) {
        mTotalVideoSize += length;

        if (mPlayView != null) {
            mPlayView.setAudioData(buf, length);
        }
    }
    //////////////////////// 播放器返回函数 \ end
}
