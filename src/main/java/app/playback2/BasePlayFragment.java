/*
 * Ties a VideoPlayer, a play view and an AudioPlayer into one playback fragment, and saves
 * snapshots from what it shows. onActivityCreated calls initPlayer, which builds all three and
 * registers the fragment as the player's callback. Player callbacks then push decoded frames into
 * the view and stream bytes into the audio player, and stopPlayback releases them in both
 * onDestroyView and onDestroy. When a decode preference asks for it, raw or Y-plane frames are
 * copied into a queue that a writer thread drains into a file. Snapshots take a throttled bitmap
 * from the view and hand it to MediaDao, with at most two in flight, or on SDK levels above Q to
 * the uploader or MediaStore; on success a sound plays.
 */
package app.playback2;

import com.cydedex.library.swipeback.SwipeBackActivityBase;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.cruise.SnapshotTipDialog2;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.AbsPlayView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import account.DaoTaskRunner;
import account.MediaDao;
import app.http.ErrorCodes;
import app.media.MediaUtils;
import app.prefs.DecodePrefs;
import app.upload.VideoUploader;
import app.util2.StorageUtils;
import app.util2.ToastUtils;
import app.video.VideoCallback;
import audio.AudioPlayer;
import cydedex.storage.StorageConfig;

/**
 * 基础播放 Fragment
 */
@SuppressLint("HandlerLeak")
public abstract class BasePlayFragment extends BaseFragment implements VideoCallback, AudioPlayer.WriteListener
{
    /**
     * Built by createPlayView in initPlayer. Callbacks read it into a local before use, so they
     * work on a single reference for the whole call.
     */
    protected AbsPlayView playView = null;
    protected VideoPlayer player = null;
    /**
     * Receives stream bytes in onStreamData and is switched on or off by play events 6 and 7.
     * releasePlayer stops it but keeps the reference.
     */
    protected AudioPlayer streamRecorder = null;

    /**
     * Sum of the lengths passed to onStreamData and onRawData; this class only ever adds to it.
     */
    protected long receivedBytes = 0;

    /**
     * Wall-clock milliseconds of the last capture that captureBitmap allowed; it drives the 200 ms
     * throttle.
     */
    protected long lastSnapTime = 0;

    /**
     * Read only by setDecodeMode inside initPlayer, so it must be set before initPlayer runs.
     */
    private boolean autoPlay = false;

    private int pendingSnaps = 0; // 正在保存的截图数
    private int soundId = 0;
    private SoundPool soundPool = null;

    // 实时保存视频数据
    private static boolean saving = false;
    /**
     * Unbounded queue of copied frames for the writer thread. initPlayer creates it when saving is
     * on, and stopPlayback clears it and sets it to null.
     */
    private LinkedBlockingQueue frameQueue;
    /**
     * Also serves as the monitor that onVideoFrame and onRawData lock before they enqueue.
     */
    private Thread writerThread;
    /**
     * Holds one frame's bytes. The callbacks place a fresh copy here rather than the array they
     * were handed.
     */
    public class FrameData {
        public byte[] data;
        public FrameData(byte[] bytes) {data = bytes;}
    }
    private int saveMode = 0;       // 保存数据模式（0 - 无效 | 1 - 原始数据 | 2 - Y数据）
    /**
     * Set by onVideoSize only in Y-save mode, so both stay 0 in any other mode. They size both the
     * Y file name and the capture in saveSnapshotToStorage.
     */
    private int videoWidth = 0;  // 视频宽度
    private int videoHeight = 0; // 视频高度

    /**
     * The thread picks its file name once, when it starts, so in mode 2 the name carries whatever
     * size was recorded by then. For example, 1920 by 1080 gives
     * "test_y_datas_1920_1080_<millis>.y". It then writes each frame it takes until saveMode falls
     * to 0.
     */
    private void startWriterThread() {
        writerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                String filePath;
                if (saveMode == 2) {
                    filePath = StorageUtils.getDirPath("/examplecam/photo/") + "test_y_datas_" + videoWidth
                            + "_" + videoHeight + "_" + System.currentTimeMillis() + ".y";
                } else {
                    filePath = StorageUtils.getDirPath("/examplecam/photo/") + "test_raw_datas_" + System.currentTimeMillis() + ".h264";
                }
                Logger.logDebugMessage("file path = " + filePath);
                try {
                    // The file is opened only if the queue already exists when the thread starts.
                    if (frameQueue != null) {
                        FileOutputStream fos = new FileOutputStream(filePath);
                        // The mode is checked only between takes, and take blocks until a frame
                        // arrives.
                        while (saveMode > 0) {
                            if (frameQueue != null) {
                                try {
                                    FrameData frame = (FrameData) frameQueue.take();
                                    if (frame != null && frame.data != null) {
                                        fos.write(frame.data);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        fos.close();
                    }
                } catch (FileNotFoundException e) {
                    Logger.logDebugMessage("file not found");
                } catch (IOException e) {
                    Logger.logDebugMessage("io exception");
                }
            }
        });
        writerThread.start();
    }

    // ====================== 截图接口定义 ======================
    public interface SnapshotSaveCallback {
        void onSnapshotSaved(boolean success, MediaItem item);
    }

    /**
     * Reports only success or failure, without the saved item.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }

    public interface SnapshotCallback {
        /**
         * 截图保存结果回调
         * @param success 是否截图保存成功
         * @param item 截图对应的 MediaItem
         */
        void onSnapshotResult(boolean success, MediaItem item);
    }

    /**
     * 保存截图核心逻辑
     */
    private boolean saveSnapshot(MediaItem item, int width, int height, final SnapshotSaveCallback callback) {
        // A third request made while two DAO saves are pending returns false before any capture.
        if (pendingSnaps >= 2) {
            return false;
        }

        // Null when the call falls inside the 200 ms throttle or when there is no view.
        final Bitmap bmp = captureBitmap(width, height);
        // An item with an empty picture path is refused, just like a missing bitmap.
        if (TextUtils.isEmpty(item.mPicture) || bmp == null) {
            return false;
        }

        // The counter rises only once a bitmap and a picture path both exist. It falls in the DAO
        // callback, which is guarded so the count never drops below zero, or here when the DAO
        // refuses the update.
        pendingSnaps ++;
        MediaDao mediaDao = MediaDao.getInstance();
        if (mediaDao != null) {
            // The DAO later reports a result code together with the item as the tag. The return
            // value tells whether the update was accepted.
            boolean result = mediaDao.updateMediaPicture(item, bmp, new DaoTaskRunner.TokenResultCallback() {
                @Override
                public void onTokenResult(int result, Object tag) {
                    MediaItem item = (MediaItem) tag;
                    if (pendingSnaps > 0) {
                        pendingSnaps --;
                    }

                    if (callback != null) {
                        callback.onSnapshotSaved(ErrorCodes.isSuccess(result), item);
                    }

                    // The bitmap is recycled only after the caller's callback has returned.
                    bmp.recycle();
                }
            });

            if (!result) {
                pendingSnaps --;
                // On refusal the bitmap is recycled here, because no DAO callback recycles it.
                bmp.recycle();
            }
            return result;
        }
        return false;
    }

    /**
     * 默认尺寸保存截图
     */
    private boolean saveSnapshotDefault(MediaItem item, SnapshotSaveCallback callback) {
        // Passes -1 for both sizes and leaves the size to the view's getSnapBitmap.
        return saveSnapshot(item, -1, -1, callback);
    }

    private boolean saveSnapshotToStorage(String itemId, SnapshotSaveCallback callback) {
        // Uses the recorded video size, which is 0 by 0 unless Y-save mode saw an onVideoSize
        // call.
        Bitmap bitmap = captureBitmap(videoWidth, videoHeight);
        if (bitmap == null) {
            return false;
        }
        // Only a PlayerFragment shows the preview dialog. A Handler on the calling thread
        // dismisses it after 2000 ms.
        if (this instanceof PlayerFragment) {
            final DeviceItem deviceItem = ((PlayerFragment) this).deviceItem;
            final SnapshotTipDialog2 tip = new SnapshotTipDialog2(getContext(), deviceItem, bitmap);
            tip.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tip.dismiss();
                }
            }, 2000);
        }

        Logger.logDebugTagged("aaa", "auto save: " + StorageConfig.retryCount + "," + StorageConfig.maxSize);
        // These two checks are independent, so the bitmap may go to both destinations, to one, or
        // to neither.
        if (MediaUtils.isLocalPlaybackReady()) {
            Logger.logDebugTagged("aaa", "保存到网盘 =====  ");
            VideoUploader.getInstance().saveBitmap(bitmap, itemId, StorageConfig.continueName);
        }
        if (MediaUtils.isRemoteMode()) {
            Logger.logDebugTagged("aaa", "保存到本地 =====  ");
            Context context = CydedexApp.getAppContext();
            // itemId serves as both the title and the description of the inserted image.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, itemId, itemId);
        }
        // The callback is invoked without a null check, so callers must pass one. Once a bitmap
        // was captured, it reports success whatever the destinations did.
        callback.onSnapshotSaved(true, null);
        return true;
    }

    protected void setAutoPlay(boolean auto) {
        autoPlay = auto;
    }

    public void togglePause() {
        // Sound state 3 closes the sound and any other state opens it. player must not be null
        // here.
        if (player.getSoundState() == 3) {
            player.closeSound();
        } else {
            player.openSound();
        }
    }

    /** 释放播放器 */
    protected void releasePlayer() {

        // Setting player to null makes isPlaying false and lets the next release skip destroy.
        if (player != null) {
            player.destroy();
            player = null;
        }

        if (streamRecorder != null) {
            streamRecorder.stop();
        }
    }

    protected void releaseSound() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
            // soundId goes back to 0 so that loadSound builds a new pool next time.
            soundId = 0;
        }
    }

    // ====================== 播放控制实现 ======================

    @Override
    public void OnAbsoluteTime(int time) {}

    /** 是否播放中 */
    public boolean isPlaying() {
        // Play state 3 is the only state that counts as playing.
        return (player != null && player.getPlayState() == 3);
    }

    /**
     * 视频帧回调
     */
    @Override
    public void onVideoFrame(byte[] y, byte[] u, byte[] v, int timestamp) {
        AbsPlayView view = playView;
        if (view != null) {
            view.setVideoData(y, u, v);
        }

        // Only the Y plane is copied, all y.length bytes per frame; u and v are not saved.
        if (saving && saveMode == 2) { // 保存 Y 数据
            synchronized (writerThread) {
                byte[] data = new byte[y.length];
                System.arraycopy(y, 0, data, 0, data.length);
                frameQueue.add(new FrameData(data));
                writerThread.notify();
            }
        }
    }

    /** 视频数据回调实现 */
    @Override
    public void onData(byte[] data, int length) {}

    /**
     * 错误回调
     */
    @Override
    public void onError(int errorNo, String msg) {}

    /**
     * 停止播放
     */
    public void stopPlayback() {
        // Runs from both onDestroyView and onDestroy. Each step checks for null, so a second run
        // releases nothing that is already gone.
        releaseSound();
        releasePlayer();
        if (saving) {
            if (writerThread != null) {
                writerThread = null;
                // A mode of 0 ends the writer loop at its next check between frames.
                saveMode = 0;
                frameQueue.clear();
                frameQueue = null;
            }
        }
    }

    /**
     * 播放信息回调
     */
    @Override
    public void onPlayInfo(int what, int arg2) {}

    @Override
    public void onPlayEvent(int what, boolean flag, String msg) {
        // Event 6 enables the audio player and event 7 disables it; every other event is ignored.
        switch (what) {
            case 6:
                if (streamRecorder != null) {
                    streamRecorder.setEnabled(true);
                }
                break;
            case 7:
                if (streamRecorder != null) {
                    streamRecorder.setEnabled(false);
                }
                break;
            default:
                break;
        }
    }

    public void stopStream() {
        if (streamRecorder != null) {
            // Drops queued audio but leaves the audio player running.
            streamRecorder.clearQueue();
        }
    }

    // ====================== 播放器与显示控件 ======================

    /** 创建播放器 */
    protected abstract VideoPlayer createPlayer(Bundle savedInstanceState);

    /** 创建显示控件 */
    protected abstract AbsPlayView createPlayView(View rootView);

    /** 返回视频播放独立显示的 View */
    public AbsPlayView getPlayView() {
        return playView;
    }

    /** 返回视频播放管理器 */
    protected VideoPlayer getPlayer() {
        return player;
    }

    /** 节流截图 */
    public Bitmap captureBitmap(int w, int h) {
        // Example: if a capture was allowed at 1000 ms, a call at 1150 returns null and a call at
        // 1200 goes ahead, because 200 is not below 200. The timestamp updates even when there is
        // no view.
        if (System.currentTimeMillis() - lastSnapTime < 200) {
            return null;
        }

        lastSnapTime = System.currentTimeMillis();

        AbsPlayView view = playView;
        if (view != null) {
            return view.getSnapBitmap(w, h);
        }
        return null;
    }

    /** 不节流截图 */
    public Bitmap captureBitmapNoThrottle(int w, int h) {
        // Skips the throttle and leaves lastSnapTime unchanged, so it does not delay later
        // throttled captures.
        AbsPlayView view = playView;
        if (view != null) {
            return view.getSnapBitmap(w, h);
        }
        return null;
    }

    // ====================== 播放器/音频初始化 ======================

    protected void initPlayer() {
        // createPlayer always receives null here. rootView must already exist, so this runs after
        // the view has been created.
        player = createPlayer(null);
        playView = createPlayView(rootView);
        streamRecorder = new AudioPlayer();

        if (player != null) {
            // Registers this fragment as the receiver of the player's VideoCallback calls.
            player.create(this);
        }

        if (streamRecorder != null) {
            streamRecorder.setListener(this);
            streamRecorder.play();
        }

        if (player != null) {
            player.setDecodeMode(autoPlay, 0);
        }

        // 设置是否保存raw数据
        if (DecodePrefs.getDecodeBoolean("key_is_save_raw_data", false)) {
            saving = true;
            saveMode = 1;
        }

        if (DecodePrefs.getDecodeBoolean("key_is_save_y_data", false)) {
            saving = true;
            saveMode = 2;
        }

        // saving is static, so its value is shared by every instance of this fragment class.
        if (saving) {
            if (frameQueue == null) {
                frameQueue = new LinkedBlockingQueue();
            }
            startWriterThread();
        }
    }

    /** Runs once the player and its view exist, with the page's arguments. */
    public void onPlayerBound(Bundle extras) {
    }

    /** Loads the start and end of what the player plays, once the player exists. */
    public void loadTimes(Bundle savedInstanceState) {
    }

    @Override
    public void onStreamData(byte[] data, int length) {
        receivedBytes += length;
        if (streamRecorder != null) {
            streamRecorder.write(data, length);
        }
    }

    /** 加载截图音 */
    protected void loadSound(Context context) {
        // soundId 0 means nothing has been loaded, so the pool is built only once until
        // releaseSound runs.
        if (soundPool != null && soundId != 0) {
            return;
        }
        // Up to three snap sounds can overlap on the music stream.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(context, AppResources.raw.sound_snap, 1);
    }

    /** Held back from onCreateView until the player exists (onActivityCreated). */
    @Override
    protected void onDataStage(Bundle savedInstanceState) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Swipe-back is turned off while this playback page is shown.
        if (getActivity() instanceof SwipeBackActivityBase) {
            ((SwipeBackActivityBase) getActivity()).setSwipeBackEnable(false);
        }
        setAutoPlay(false);
        // The player and view are created before the page's data hooks, which bind the views to
        // the player. The sound is loaded afterwards.
        initPlayer();
        // Calls the base class's version directly, because this class's own override is empty.
        super.onDataStage(savedInstanceState);
        onPlayerBound(getArguments());
        loadTimes(savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        // Uses the base class's context field, after the base onActivityCreated has run.
        loadSound(context);
    }

    @Override
    public void onDestroy() {
        // Also called from onDestroyView, so this call usually finds everything already released.
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        stopPlayback();
        super.onDestroyView();
    }

    @Override
    public void onRgbFrame(int[] rgbs, int width) {
        AbsPlayView view = playView;
        if (view != null) {
            // The width argument is not passed on; only the pixel array reaches the view.
            view.setRenderRgb(rgbs);
        }
    }

    @Override
    public void onRawData(byte[] data, int length, int arg2) {
        receivedBytes += length;
        // In raw mode the first length bytes are copied, so the caller's buffer may be larger than
        // the data.
        if (saving && saveMode == 1) { // 保存原始数据
            synchronized (writerThread) {
                byte[] bytes = new byte[length];
                System.arraycopy(data, 0, bytes, 0, bytes.length);
                frameQueue.add(new FrameData(bytes));
                writerThread.notify();
            }
        }
    }

    /** 启动播放器 */
    public void startPlayer() {
        if (player != null) {
            player.pausePlay();
        }
    }

    /** 播放截图音 */
    protected void playSnapSound() {
        loadSound(getActivity());
        if (soundPool != null && soundId != 0) {
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    /** 停止播放器 */
    public void stopPlayer() {
        if (player != null) {
            player.resumePlay();
        }
    }

    @Override
    public void onVideoSize(int width, int height) {
        AbsPlayView view = playView;
        if (view != null) {
            view.setVideoSize(width, height);
        }

        // The size is stored only in Y-save mode, where it names the output file.
        if (saving && saveMode == 2) { // 记录视频分辨率
            Logger.logDebugMessage("width = " + width + " -- height = " + height);
            videoWidth = width;
            videoHeight = height;
        }
    }

    public boolean saveSnapshotWithCallback(MediaItem item, final String itemId, final ResultCallback callback) {
        // Above Q the bitmap goes through saveSnapshotToStorage keyed by itemId, and item is not
        // used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return saveSnapshotToStorage(itemId, new SnapshotSaveCallback() {
                @Override
                public void onSnapshotSaved(boolean success, MediaItem item) {
                    // Sound plays only while the fragment is still attached when the save
                    // completes.
                    if (isAttached() && success) {
                        playSnapSound();
                    }
                }
            });
        }
        return saveSnapshotDefault(item, new SnapshotSaveCallback() {
            @Override
            public void onSnapshotSaved(boolean success, MediaItem item) {
                if (isAttached()) {
                    if (success) {
                        playSnapSound();
                    }
                    if (callback != null) {
                        callback.onResult(success);
                    }
                }
            }
        });
    }

    /**
     * Like saveSnapshotQuiet, but it also shows a success or failure toast and logs the saved
     * picture path.
     */
    public boolean saveSnapshotWithToast(MediaItem item, final SnapshotCallback callback) {
        return saveSnapshotDefault(item, new SnapshotSaveCallback() {
            @Override
            public void onSnapshotSaved(boolean success, MediaItem item) {
                if (isAttached()) {
                    if (success) {
                        playSnapSound();
                        Logger.logDebugTagged("MediaItem", "pic:" + item.mPicture);
                        ToastUtils.showLongToastRes(AppResources.string.tip_snapshot_save_success);
                    } else {
                        ToastUtils.showShortToastRes(AppResources.string.tip_snapshot_save_failed);
                    }

                    if (callback != null) {
                        callback.onSnapshotResult(success, item);
                    }
                }
            }
        });
    }


    /**
     * Plays the sound on success and reports to the caller, with no toast.
     */
    public boolean saveSnapshotQuiet(MediaItem item, final ResultCallback callback) {
        return saveSnapshotDefault(item, new SnapshotSaveCallback() {
            @Override
            public void onSnapshotSaved(boolean success, MediaItem item) {
                if (isAttached()) {
                    if (success) {
                        playSnapSound();
                    }
                    if (callback != null) {
                        callback.onResult(success);
                    }
                }
            }
        });
    }
}
