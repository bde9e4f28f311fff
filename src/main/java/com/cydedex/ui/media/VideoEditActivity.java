/*
 * Hosts the video editor screen: it plays the current file, shows a thumbnail strip with a time
 * ruler, and turns each edit (filter, music mix, sticker or text overlay, segment delete) into an
 * ffmpeg command run through RxFFmpeg. Each successful edit goes through onEditFinished, which
 * loads the output and pushes its path on undoStack, so the top of undoStack matches videoPath,
 * the input every tool takes. Duration is read off the main thread, then initThumbnails sizes the
 * strip and derives averageMsPx, the milliseconds per pixel that map scroll offsets to times. The
 * loading dialog is shared with the two delete subscribers.
 */
package com.cydedex.ui.media;

import app.ui.preview.VideoThumbAdapter;

import app.player.listener.AddFilterFragment;
import app.player.listener.AddMusicFragment;
import app.player.listener.AddTextDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DialogUtils;
import app.util2.DisplayUtil;
import app.util2.StorageUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.VideoViewEx;
import com.cydedex.ui.AddStickerActivity;
import com.cydedex.ui.media.view.RangeSeekBar;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;
import io.reactivex.disposables.Disposable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import videoedit.ThumbnailExtractor;
import videoedit.MediaInfoReader;
import app.media.VideoClip;
import videoedit.ThumbnailSpacingDecoration;

public class VideoEditActivity extends BaseActivity implements View.OnClickListener,
        AddTextDialog.TextSaveListener, AddMusicFragment.OnMusicSelectedListener,
        AddFilterFragment.OnFilterSelectedListener {

    /**
     * Thumbnail cache directory from getThumbnailDir, handed to ThumbnailExtractor as its output
     * directory.
     */
    private String outputDir;

    /**
     * System touch slop in px; onScrolled ignores moves smaller than this.
     */
    private int touchSlop;

    private boolean isScrollMoved;

    private LinearLayout musicLayout;

    private VideoThumbAdapter thumbnailAdapter;
    private FrameLayout seekBarLayout;
    private HorizontalScrollView scrollView;
    private RecyclerView thumbnailList;
    private ImageView cutIcon;
    private TextView undoView, redoView, saveView, deleteView;

    private boolean isUserScrolling;

    private VideoViewEx videoView;
    private ProgressBar playProgressBar;
    private ImageView playIcon;

    private MediaInfoReader mediaInfoReader;
    private ThumbnailExtractor thumbnailExtractor;

    private MediaPlayer mediaPlayer;
    private AddFilterFragment filterDialog;
    private AddMusicFragment musicDialog;
    /**
     * Selected range in ms of the whole video: scrollOffset plus the range bar's min and max
     * values; the delete button reads them.
     */
    private long leftProgress, rightProgress;
    private long duration;

    private TextView timeView;
    /**
     * Half the screen width in px, the base for the left spacer, thumbnail sizes and strip width.
     */
    private int halfWidth;
    private ProgressBar statusProgress;
    private LinearLayout filterLayout;
    private LinearLayout textLayout;
    private LinearLayout stickerLayout;
    private LinearLayout leftLayout;
    private AddTextDialog textDialog;
    private String originalPath, videoPath;
    private ImageView stickerIcon, filterIcon, textIcon, musicIcon;

    /**
     * Edit history of file paths; the bottom entry is originalPath, pushed in onCreate, and the
     * top matches videoPath.
     */
    private Stack undoStack = new Stack();
    /**
     * Paths undone since the last new edit; onEditFinished clears it.
     */
    private Stack redoStack = new Stack();
    /**
     * Package-visible so the delete subscribers can update and dismiss it; each edit replaces it
     * with a new dialog before starting.
     */
    Dialog loadingDialog;

    private RangeSeekBar rangeSeekBar;

    /**
     * -1 until initThumbnails sets it to the whole-second count of the duration.
     */
    private int thumbnailCount = -1;
    /**
     * Last horizontal offset of scrollView in px, set by its scroll listener; the cut button
     * places its mark here. The listener is only installed on API 23 and up, so below that it
     * stays 0.
     */
    private int scrollX = 0;
    /**
     * Set by a touch in the thumbnail strip; while true the playback poll leaves scrollView where
     * it is.
     */
    private boolean isTouching = false;
    /**
     * Cut times in ms added by the cut button, in click order until a strip touch sorts them.
     */
    private List cutPositions = new ArrayList();

    /**
     * Playback poll: message 5 updates the progress bar, time label and strip scroll, then posts
     * itself again in 500 ms.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 5) {
                try {
                    // The loop reposts only while mediaPlayer is set; an exception before the
                    // repost also ends it until startPlayback, which loadVideo also calls, sends
                    // message 5 again.
                    if (mediaPlayer != null) {
                        playProgressBar.setProgress(mediaPlayer.getCurrentPosition());
                        Logger.logDebugTagged("VideoEditActivity", "----current:" + mediaPlayer.getCurrentPosition() + "  Duration:" + mediaPlayer.getDuration());
                        if (!isTouching) {
                            scrollView.setSmoothScrollingEnabled(true);
                            // Position in ms divided by ms per px gives the scroll offset; at 3.7
                            // ms per px, 7400 ms scrolls to 2000 px.
                            int scrollPos = (int) (mediaPlayer.getCurrentPosition() / averageMsPx);
                            scrollView.smoothScrollTo(scrollPos, 0);
                        }
                        // Shows current and total time as whole seconds passed to
                        // DateUtils.formatMinutes.
                        timeView.setText(DateUtils.formatMinutes((mediaPlayer.getCurrentPosition() / 1000)) + "/" + DateUtils.formatMinutes((mediaPlayer.getDuration() / 1000)));
                        progressHandler.sendEmptyMessageDelayed(5, 500);
                    }
                } catch (Exception e) {
                }
            }
        }
    };
    /**
     * Base names of the PNG files saveStickerBitmap writes, looked up with the same position as
     * AddStickerActivity.stickerResIds.
     */
    private String[] stickerNames = new String[]{"stickers_1", "stickers_2", "stickers_3", "stickers_4",
            "stickers_5", "stickers_6", "stickers_7", "stickers_8", "stickers_9", "stickers_10", "stickers_11",
            "stickers_12"};
    /**
     * Static, so it outlives each activity instance; it counts clips received for the log and
     * onDestroy resets it.
     */
    static private int frameCount = 0;
    /**
     * Receives thumbnails from ThumbnailExtractor, which is given this handler in initThumbnails.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a finished
     * activity in memory; messages that arrive after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference activityRef;

        ActivityHandler(VideoEditActivity videoEditActivity) {
            activityRef = new WeakReference(videoEditActivity);
        }

        @Override
        public void handleMessage(Message message) {
            VideoEditActivity videoEditActivity = (VideoEditActivity) activityRef.get();
            if (videoEditActivity != null) {
                // what 0 carries one VideoClip; it is ignored until the adapter exists.
                if (message.what == 0 && videoEditActivity.thumbnailAdapter != null) {
                    VideoClip videoClip = (VideoClip) message.obj;
                    frameCount++;
                    Logger.logDebugTagged("VideoEditActivity", "VideoEditInfo ----:" + videoClip.toString() + " CurFrameCount:" + frameCount);
                    videoEditActivity.thumbnailAdapter.addClip(videoClip);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit_new);

        // Path of the clip to edit, passed in the starting Intent.
        videoPath = getIntent().getStringExtra("video_edit_path");
        Logger.logDebugTagged("VideoEditActivity", "---mVideoPath:" + videoPath);
        originalPath = videoPath;
        // The original file is the first undo entry, so undo stops at it; undo starts disabled
        // because nothing is above it.
        undoStack.push(originalPath);
        halfWidth = DisplayUtil.getScreenWidth(this) / 2;
        videoView = findViewById(R.id.video_edit_view);
        videoView.setVisibility(View.VISIBLE);
        statusProgress = findViewById(R.id.status_progressbar);
        statusProgress.setVisibility(View.GONE);
        seekBarLayout = findViewById(R.id.id_seekBarLayout);
        playProgressBar = findViewById(R.id.progress_bar_play);
        timeView = findViewById(R.id.tv_time);
        playIcon = findViewById(R.id.item_play);
        playIcon.setOnClickListener(this);
        textIcon = findViewById(R.id.iv_text);
        textIcon.setOnClickListener(this);
        filterIcon = findViewById(R.id.iv_filter);
        filterIcon.setOnClickListener(this);
        musicIcon = findViewById(R.id.iv_music);
        musicIcon.setOnClickListener(this);
        stickerIcon = findViewById(R.id.iv_stickers);
        stickerIcon.setOnClickListener(this);
        cutIcon = findViewById(R.id.iv_cut);
        cutIcon.setOnClickListener(this);
        cutIcon.setEnabled(true);
        undoView = findViewById(R.id.tv_undo);
        undoView.setOnClickListener(this);
        undoView.setEnabled(false);
        redoView = findViewById(R.id.tv_redo);
        redoView.setOnClickListener(this);
        saveView = findViewById(R.id.text_save);
        saveView.setOnClickListener(this);
        deleteView = findViewById(R.id.tv_delete);
        deleteView.setOnClickListener(this);
        leftLayout = findViewById(R.id.ll_left);
        filterLayout = findViewById(R.id.ll_filter);
        filterLayout.setOnClickListener(this);
        textLayout = findViewById(R.id.ll_text);
        textLayout.setOnClickListener(this);
        musicLayout = findViewById(R.id.ll_music);
        musicLayout.setOnClickListener(this);
        stickerLayout = findViewById(R.id.ll_sticker);
        stickerLayout.setOnClickListener(this);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
        layoutParams.width = halfWidth - 36;
        leftLayout.setLayoutParams(layoutParams);

        scrollView = findViewById(R.id.horizontalScrollView);
        scrollView.setHorizontalScrollBarEnabled(false);
        // View.setOnScrollChangeListener exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int newScrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    scrollX = newScrollX;
                    // Only a scroll that lands on 0, or a callback with an unchanged positive x,
                    // gets past this check.
                    if (newScrollX > 0 && newScrollX != oldScrollX) {
                        return;
                    }
                    // At the start of the strip the cut button is disabled and the range bar
                    // hidden.
                    if (newScrollX == 0) {
                        cutIcon.setImageResource(R.drawable.video_edit_cut);
                        cutIcon.setEnabled(false);
                        rangeSeekBar.setVisibility(View.GONE);
                    }
                }
            });
        }

        thumbnailList = findViewById(R.id.rv);
        // init thumbnail view
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        thumbnailList.setLayoutManager(linearLayoutManager);
        int availableItemCount = halfWidth / 2;
        thumbnailAdapter = new VideoThumbAdapter(this, availableItemCount);
        thumbnailList.setAdapter(thumbnailAdapter);
        thumbnailList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Logger.logDebugTagged("VideoEditActivity", " --touch me--");
                final int action = motionEvent.getAction();
                // Masking with 255 drops the pointer index so the switch sees the bare action.
                int actionCode = action & 255;
                int endTime;
                int startTime;
                int index = 0;
                switch (actionCode) {
                    case MotionEvent.ACTION_DOWN:
                        isTouching = true;
                        // Touch x minus the half-screen lead-in, times ms per px, gives a time: x
                        // 1280 with halfWidth 540 at 3.7 ms per px gives 2738 ms.
                        endTime = (int) ((motionEvent.getX() - halfWidth) * averageMsPx);
                        Logger.logDebugTagged("VideoEditActivity", " --touch me  t:" + endTime);
                        // Sorting lets the search below treat the cuts as ascending bounds.
                        Collections.sort(cutPositions);
                        Logger.logDebugTagged("VideoEditActivity", " --cutList:" + cutPositions.toString());
                        if (cutPositions.size() < 1) {
                            return false;
                        } else {
                            // 设置最小/最大选择时间
                            if (endTime <= (int) cutPositions.get(index)) {
                                // 小于 第一个 位置
                                startTime = 0;
                                endTime = (int) cutPositions.get(index);
                            } else if (endTime < (int) cutPositions.get(cutPositions.size() - 1)) {
                                // 大于 第一个 位置 小于最后一个位置
                                // 可在列表中，则根据位置顺序判断
                                for (index = 0; index < cutPositions.size(); index++) {
                                    // Finds the first cut above the time; with cuts 3000 and 7000
                                    // and time 5000 it stops at index 1, giving the segment 3000
                                    // to 7000. The first branch already handled times at or below
                                    // cut 0, so index is at least 1 here and index - 1 is valid.
                                    if (endTime < (int) cutPositions.get(index)) {
                                        break;
                                    }
                                }
                                startTime = (int) cutPositions.get(index - 1);
                                endTime = (int) cutPositions.get(index);
                            } else {
                                // 大于 最后一个 位置
                                startTime = (int) cutPositions.get(cutPositions.size() - 1);
                                // Past the last cut the segment runs to the end of the video, in
                                // ms.
                                endTime = (int) duration;
                            }
                        }
                        Logger.logDebugTagged("VideoEditActivity", " --touch me  target:" + index);
                        Logger.logDebugTagged("VideoEditActivity", " --min:" + startTime + " max:" + endTime);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the list's own handling.
                return false;
            }
        });

        // 加载视频
        loadVideo(videoPath);
        RxFFmpegInvoke.getInstance().setDebug(false);
        // Reads metadata from the starting path; later edits do not replace this reader.
        mediaInfoReader = new MediaInfoReader(videoPath);
        final ViewConfiguration configuration = ViewConfiguration.get(this);
        touchSlop = configuration.getScaledTouchSlop();
        // get video duration
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                String duration = mediaInfoReader.getDuration();
                emitter.onNext(duration);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {

            public void onDurationLoaded(String duration) {
                // Parses the reader's value as ms; a non-numeric value throws
                // NumberFormatException, which onNext routes to onError.
                VideoEditActivity.this.duration = Long.valueOf(mediaInfoReader.getDuration());
                float value = VideoEditActivity.this.duration / 1000f;
                // Rounds to whole seconds, half up, then back to ms: 10499 becomes 10000 and 10500
                // becomes 11000.
                VideoEditActivity.this.duration = new BigDecimal(value).setScale(0, BigDecimal.ROUND_HALF_UP).intValue() * 1000;
                Log.e("VideoEditActivity", "视频总时长 duration：" + VideoEditActivity.this.duration);
                // Thumbnails and the range bar need the duration, so they are built only here.
                initThumbnails();
            }

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Object s) {
                try {
                    onDurationLoaded((String) s);
                } catch (NumberFormatException e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e("VideoEditActivity", "duration read failed", e);
                // On failure initThumbnails never runs, so averageMsPx stays 0 and rangeSeekBar
                // stays null.
                AppUtils.showCenteredToastRes(R.string.tip_media_play_failed);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // frameCount is static, so it is reset for the next instance.
        frameCount = 0;
    }

    private void initThumbnails() {
        // Thumbnail bitmaps are a quarter of halfWidth wide, 135 px on a 1080 px screen.
        int defaultThumbnailWidth = halfWidth / 4;
        int defaultThumbnailHeight = DisplayUtil.dpToPx(this, 62);
        // duration / 4000 * 4 truncates to whole seconds: 10000 ms gives 10 thumbnails.
        int totalThumbnailCount = (int) (duration * 1.0F / (4 * 1000) * 4);
        thumbnailCount = totalThumbnailCount;
        // Integer math gives a quarter of the screen per thumbnail, 270 px on a 1080 px screen, so
        // 10 thumbnails span 2700 px.
        int rangeWidth = halfWidth * 2 / 4 * totalThumbnailCount;
        Log.d("VideoEditActivity", "-------thumbnailsCount--->>>>" + totalThumbnailCount);
        Log.d("VideoEditActivity", "-------width--->>>>" + DisplayUtil.getScreenWidth(this));
        thumbnailList.addItemDecoration(new ThumbnailSpacingDecoration(DisplayUtil.getScreenWidth(this) / 2, totalThumbnailCount));
        List thumbnailTitles = new ArrayList();
        // One label per second: 5 gives 00:05, 42 gives 00:42, 65 gives 01:05 and 75 gives 01:15.
        for (int i = 0; i < thumbnailCount; i++) {
            if (i < 10) {
                thumbnailTitles.add("00:" + "0" + i);
            } else if (i < 60) {
                thumbnailTitles.add("00:" + i);
            } else {
                int minutes = i / 60;
                int seconds = i % 60;
                if (seconds < 10) {
                    thumbnailTitles.add((minutes < 10 ? "0" : "") + minutes + ":" + "0" + seconds);
                } else {
                    thumbnailTitles.add((minutes < 10 ? "0" : "") + minutes + ":" + seconds + "");
                }
            }
        }

        thumbnailAdapter.addTitles(thumbnailTitles);
        // init seek view
        rangeSeekBar = new RangeSeekBar(this, 0L, duration, halfWidth);
        rangeSeekBar.setSelectedMinValue(0L);
        rangeSeekBar.setSelectedMaxValue(duration);
        rangeSeekBar.setMin_cut_time(2000);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(seekListener);
        seekBarLayout.addView(rangeSeekBar);
        rangeSeekBar.setVisibility(View.GONE);
        // Milliseconds per strip pixel: 10000 ms over 2700 px is about 3.7. Every px-to-time
        // mapping here multiplies by it and the poll divides by it.
        averageMsPx = duration * 1.0F / rangeWidth * 1.0F;
        outputDir = getThumbnailDir(this);
        Log.d("VideoEditActivity", "-------rangeWidth--->>>>" + rangeWidth);
        Log.d("VideoEditActivity", "-------localMedia.getDuration()--->>>>" + duration);
        Log.d("VideoEditActivity", "-------averageMsPx--->>>>" + averageMsPx);
        Log.d("VideoEditActivity", "-------OutPutFileDirPath--->>>>" + outputDir);
        // Asked for thumbnailCount frames over 0 to duration ms at the sizes above; its what-0
        // messages to handler add the clips to the adapter.
        thumbnailExtractor = new ThumbnailExtractor(defaultThumbnailWidth, defaultThumbnailHeight, handler, videoPath, outputDir, 0, duration, thumbnailCount);
        thumbnailExtractor.start();
    }

    /**
     * Range bar values are relative to the visible window; adding scrollOffset turns them into
     * video times.
     */
    private final RangeSeekBar.OnRangeSeekBarChangeListener seekListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {
            Log.d("VideoEditActivity", "SeekBar-----minValue----->>>>>>" + minValue);
            Log.d("VideoEditActivity", "SeekBar-----maxValue----->>>>>>" + maxValue);
            leftProgress = scrollOffset + minValue;
            rightProgress = scrollOffset + maxValue;
            Log.d("VideoEditActivity", "SeekBar-----leftProgress----->>>>>>" + leftProgress);
            Log.d("VideoEditActivity", "SeekBar-----rightProgress----->>>>>>" + rightProgress);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("VideoEditActivity", "SeekBar-----ACTION_DOWN---->>>>>>");
                    isUserScrolling = false;
                    pausePlayback();
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d("VideoEditActivity", "SeekBar-----ACTION_MOVE---->>>>>>");
                    isUserScrolling = true;
                    // While dragging, playback follows whichever thumb is pressed.
                    mediaPlayer.seekTo(
                            (int) (pressedThumb == RangeSeekBar.Thumb.MIN ? leftProgress
                                    : rightProgress));
                    break;
                case MotionEvent.ACTION_UP:
                    Log.d("VideoEditActivity", "SeekBar-----ACTION_UP--leftProgress--->>>>>>" + leftProgress);
                    isUserScrolling = false;
                    // On release the video is parked on the start of the selection.
                    videoView.seekTo((int) leftProgress);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Time in ms at the strip's left edge, averageMsPx times the list offset; added to range bar
     * values.
     */
    private long scrollOffset = 0;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Log.d("VideoEditActivity", "RV-------newState:>>>>>" + newState);
            // Pauses only when the last onScrolled counted as a real move.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                isUserScrolling = false;
            } else {
                isUserScrolling = true;
                if (isScrollMoved) {
                    pausePlayback();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            isUserScrolling = false;
            // Offset computed from the first visible item, not from scrollView.
            int scrollX = getScrollPosition();
            // lastScrollX only advances when a move passes the slop, so small moves add up until
            // together they cross it.
            if (Math.abs(lastScrollX - scrollX) < touchSlop) {
                isScrollMoved = false;
                return;
            } else {
                isScrollMoved = true;
            }
            Log.d("VideoEditActivity", "RV-------scrollX:>>>>>" + scrollX);
            // An offset of minus half the screen resets the time offset to zero.
            if (scrollX == -(DisplayUtil.getScreenWidth(VideoEditActivity.this) / 2)) {
                scrollOffset = 0;
            } else {
                pausePlayback();
                isUserScrolling = true;
                // Example: 2000 px at 3.7 ms per px gives a 7400 ms offset.
                scrollOffset = (long) (averageMsPx * scrollX);
                Log.d("VideoEditActivity", "RV-------scrollPos:>>>>>" + scrollOffset);
                leftProgress = scrollOffset + rangeSeekBar.getSelectedMinValue();
                rightProgress = scrollOffset + rangeSeekBar.getSelectedMaxValue();
                Log.d("VideoEditActivity", "RV-------leftProgress:>>>>>" + leftProgress);
                Log.d("VideoEditActivity", "RV-------rightProgress:>>>>>" + rightProgress);
                cutIcon.setImageResource(R.drawable.video_cut_white);
                cutIcon.setEnabled(true);
                videoView.seekTo((int) leftProgress);
            }
            lastScrollX = scrollX;
        }
    };

    /**
     * Commits a new file as the current version; runFfmpeg calls it on success and filter 0 calls
     * it directly.
     */
    private void onEditFinished(String filePath) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        videoPath = filePath;
        loadVideo(filePath);
        // A new edit starts a new branch of history, so the redo paths are dropped.
        undoStack.push(videoPath);
        redoStack.clear();
        redoView.setEnabled(false);
        if (undoStack.size() > 1) {
            undoView.setEnabled(true);
        }
    }

    @Override
    public void onMusicSelected(String path) {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        mixAudio(videoPath, path);
    }

    private void pausePlayback() {
        // canPause guards VideoView.pause; the play icon is reset either way.
        if (videoView.canPause()) {
            videoView.pause();
        }
        playIcon.setImageResource(R.drawable.flash_back_play);
    }

    /**
     * Pixel offset of the strip, computed from the item position in firstPosition and that child's
     * width and left edge. It assumes all items have equal width. Position 3, width 270 and left
     * -100 give 910.
     */
    private int getScrollPosition() {
        LinearLayoutManager linearLayoutManager =
                (LinearLayoutManager) thumbnailList.getLayoutManager();
        int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
        Logger.logDebugTagged("VideoEditActivity", "get position:" + firstPosition);
        View firstView = linearLayoutManager.findViewByPosition(firstPosition);
        int scrollX = firstPosition * firstView.getWidth() - firstView.getLeft();
        return scrollX;
    }

    private void loadVideo(String filePath) {
        File file = new File(filePath);
        // A missing file leaves the player, its listeners and the poll as they were.
        if (!file.exists()) {
            AppUtils.showShortToastRes(R.string.file_not_exist);
            return;
        }
        Logger.logDebug();
        videoView.setVideoPath(filePath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Used by the poll, range bar seeking and the completion handler; it stays null
                // until the first prepare.
                mediaPlayer = mp;
                playProgressBar.setMax(mp.getDuration());
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    if (mediaPlayer != null) {
                        playProgressBar.setProgress(mediaPlayer.getDuration());
                    }
                } catch (Exception e) {
                }
                playIcon.setImageResource(R.drawable.flash_back_play);
                // Stops the poll so it does not keep rescheduling after the end.
                progressHandler.removeMessages(5);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AppUtils.showCenteredToastRes(R.string.tip_media_play_failed);
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        // Volume is set through reflection right after the path is set; see setVideoVolume.
        setVideoVolume(0.8f, videoView);
        startPlayback();
    }

    private void startPlayback() {
        // The first poll runs 500 ms after start.
        progressHandler.sendEmptyMessageDelayed(5, 500);
        videoView.start();
        playIcon.setImageResource(R.drawable.flash_back_pause);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.item_play) {
            if (videoView.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        } else if (viewId == R.id.ll_text || viewId == R.id.iv_text) {
            textDialog = AddTextDialog.newInstance(videoPath);
            textDialog.setListener(VideoEditActivity.this);
            textDialog.show(getSupportFragmentManager(), AddTextDialog.class.getName());
        } else if (viewId == R.id.ll_filter || viewId == R.id.iv_filter) {
            filterDialog = AddFilterFragment.newInstance(videoPath);
            filterDialog.setListener(this);
            filterDialog.show(getSupportFragmentManager(), AddFilterFragment.class.getName());
        } else if (viewId == R.id.ll_music || viewId == R.id.iv_music) {
            // Playback stops before the music picker opens; a mix result is reloaded through
            // onEditFinished.
            videoView.stopPlayback();
            musicDialog = AddMusicFragment.newInstance(videoPath);
            musicDialog.setListener(VideoEditActivity.this);
            musicDialog.show(getSupportFragmentManager(), AddMusicFragment.class.getName());
        } else if (viewId == R.id.ll_sticker || viewId == R.id.iv_stickers) {
            Intent intent = new Intent(this, AddStickerActivity.class);
            // Request code 200 is matched in onActivityResult.
            startActivityForResult(intent, 200);
        } else if (viewId == R.id.tv_undo) {
            // undoView is enabled only while undoStack holds more than one path, as set in
            // onCreate, onEditFinished, here and in redo, which keeps the peek below off an empty
            // stack.
            if (undoStack.size() >= 1) {
                redoStack.push(undoStack.pop());
                if (redoStack.size() > 0) {
                    redoView.setEnabled(true);
                }
                // The new top is the previous version; it becomes current and is reloaded.
                videoPath = (String) undoStack.peek();
                loadVideo(videoPath);
                if (undoStack.size() == 1) {
                    undoView.setEnabled(false);
                    return;
                }
            }
        } else if (viewId == R.id.tv_redo) {
            if (redoStack.size() > 0) {
                // Moves the newest undone path back onto undoStack and reloads it.
                videoPath = (String) redoStack.peek();
                redoStack.pop();
                undoStack.push(videoPath);
                undoView.setEnabled(true);
                loadVideo(videoPath);
                if (redoStack.size() == 0) {
                    redoView.setEnabled(false);
                    return;
                }
            }
        } else if (viewId == R.id.text_save) {
            AppUtils.showShortToast(getText(R.string.ve_save));
            // Asks the media scanner to index the current file.
            CydedexApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoPath)));
        } else if (viewId == R.id.iv_cut) {
            // 剪切
            // 设置分割线到左侧滑标尺
            LinearLayout cutLine = new LinearLayout(this);
            // A 5 px gray mark the height of the bar, placed at the current scroll offset.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(5, seekBarLayout.getHeight());
            layoutParams.leftMargin = scrollX;
            // Stores the cut time in ms: offset 540 px at 3.7 ms per px records 1998.
            cutPositions.add((int) (scrollX * averageMsPx));
            cutLine.setLayoutParams(layoutParams);
            cutLine.setBackgroundColor(Color.GRAY);
            seekBarLayout.addView(cutLine);
        } else if (viewId == R.id.tv_delete) {
            // 删除
            if (rangeSeekBar.getVisibility() == View.VISIBLE) {
                int start = 0;
                int end = 0;
                Logger.logDebugTagged("VideoEditActivity", "duration:" + duration + "  leftProgress:" + leftProgress + " rightProgress:" + rightProgress);
                int length = (int) duration / 1000;
                // Rejects a selection past the end or starting more than 20 ms before 0; a start
                // between -20 and 0 is clamped to 0 below.
                if (rightProgress > duration || leftProgress < -20) {
                    AppUtils.showShortToast("please choose the right position");
                    return;
                }
                // 设置最小/最大选择时间
                start = leftProgress < 0 ? 0 : ((int) leftProgress / 1000);
                end = (int) rightProgress / 1000;
                // Example: duration 10000, left 2500 and right 5999 give length 10, start 2 and
                // end 5. cutSegment takes them as position, startTime and endTime, so it keeps
                // seconds 0 to 2, then cuts a part from second 5 lasting 10 - 5 + 1 = 6 seconds.
                Logger.logDebugTagged("VideoEditActivity", "leng:" + length + "  leftpos:" + start + " rightpos:" + end);
                // 删除缩略图
                thumbnailAdapter.removeRange(start, end);
                // 删除视频片段
                cutSegment(videoPath, start, end, length);
            } else {
                AppUtils.showShortToast("click clip button to select the region you want to delete");
            }

        }
    }

    /**
     * A 14-digit local timestamp followed by the epoch milliseconds, so two calls in the same
     * millisecond return the same name.
     */
    final String generateFileName() {
        Calendar calendar = new GregorianCalendar();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return formatter.format(calendar.getTime()) + System.currentTimeMillis();
    }

    /**
     * Appends one line in the concat list format, file 'path', with the file opened in append mode
     * so parts stay in call order. Errors are printed, not rethrown, and the writer is closed in
     * finally.
     */
    public void appendConcatEntry(String listPath, String path) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listPath, true)));
            StringBuilder sb = new StringBuilder();
            sb.append("file").append(" ").append("'").append(path).append("'");
            bw.write(sb.toString() + "\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Delete runs as a chain. This command writes the first `position` seconds to filePath.
     * CutVideoSubscriber then lists that file and cuts a second part that starts at startTime.
     * ConcatVideoSubscriber lists the second part and joins the list, and runFfmpeg loads the
     * result. An onError in any step dismisses the loading dialog, and onEditFinished is not
     * reached.
     */
    private void cutSegment(String videoPath, int position, int startTime, int endTime) {
        // Both names come from generateFileName; if they fall in the same millisecond they share a
        // base and differ only by extension.
        String filePath = StorageUtils.getDirPath("/acmecam/photo/") + generateFileName() + ".mp4";
        String listPath = StorageUtils.getDirPath("/acmecam/photo/") + generateFileName() + ".txt";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-ss").append("0").append("-t").append("" + position).append("-accurate_seek").append("-i")
                .append(videoPath).append("-codec").append("copy").append("-avoid_negative_ts").append("1").append(filePath);
        // The dialog exists before the chain starts so its subscribers can update and dismiss it.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmdlist.build()).subscribe(new CutVideoSubscriber(this, filePath, listPath, startTime, endTime, videoPath));
    }

    private int lastScrollX;

    /**
     * Uses the external cache when storage is mounted, else the internal cache, and creates
     * small_video/thumb under it if needed.
     */
    public static String getThumbnailDir(Context context) {
        File cacheDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }
        File file = new File(cacheDir.getAbsolutePath() + File.separator + "small_video" + File.separator + "thumb");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebugTagged("VideoEditActivity", "requestCode:" + requestCode + "  resultCode:" + resultCode);
        // The extras default to 0, so a result missing them adds sticker 0 at point 0, 0.
        if (requestCode == 200 && data != null) {
            int position = data.getIntExtra("external_sticker_pos", 0);
            int w = data.getIntExtra("external_sticker_w", 0);
            int h = data.getIntExtra("external_sticker_h", 0);
            Logger.logDebugTagged("VideoEditActivity", "pos:" + position + "  w:" + w + " h:" + h);
            addStickerByIndex(position, w, h);
        }
    }

    /**
     * Milliseconds per pixel of the strip; 0 until initThumbnails sets it.
     */
    private float averageMsPx;


    /**
     * One input, one video filter and no codec option, so the video is re-encoded into a new
     * timestamped file through runFfmpeg; the next three methods follow the same pattern.
     */
    public void applyBoxBlur(String videoPath) {
        String filePath = StorageUtils.getDirPath("/acmecam/photo/") + generateFileName() + ".mp4";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i").append(videoPath).append("-vf")
                .append("boxblur=5:1:cr=0:ar=0")
                .append(filePath);
        runFfmpeg(cmdlist, filePath);
    }

    /**
     * Unsharp over a 7 by 7 luma window with amount 2.5.
     */
    public void applySharpen(String videoPath) {
        String filePath = StorageUtils.getDirPath("/acmecam/photo/") + generateFileName() + ".mp4";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i").append(videoPath).append("-vf")
                .append("unsharp=luma_msize_x=7:luma_msize_y=7:luma_amount=2.5")
                .append(filePath);
        runFfmpeg(cmdlist, filePath);
    }

    /**
     * Sets both chroma planes to 128, the neutral value, which leaves a grayscale picture.
     */
    public void applyDesaturate(String videoPath) {
        String filePath = StorageUtils.getDirPath("/acmecam/photo/") + generateFileName() + ".mp4";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i").append(videoPath).append("-vf")
                .append("lutyuv=u=128:v=128")
                .append(filePath);
        runFfmpeg(cmdlist, filePath);
    }

    /**
     * eq with contrast 1 keeps contrast and raises brightness by 0.2.
     */
    public void applyContrast(String videoPath) {
        String filePath = StorageUtils.getDirPath("/acmecam/photo/") + generateFileName() + ".mp4";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i").append(videoPath).append("-vf")
                .append("eq=contrast=1:brightness=0.2")
                .append(filePath);
        runFfmpeg(cmdlist, filePath);
    }

    /**
     * The dialog is shown first; cases 0 to 4 reach onEditFinished or runFfmpeg, which dismiss it.
     * Position 0 reloads originalPath as a new edit on top of the history instead of popping it.
     */
    @Override
    public void applyFilter(int position) {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        switch (position) {
            case 0:
                onEditFinished(originalPath);
                break;
            case 1:
                applyDesaturate(videoPath);
                break;
            case 2:
                applySharpen(videoPath);
                break;
            case 3:
                applyContrast(videoPath);
                break;
            case 4:
                // Case 4 falls into default, which only breaks.
                applyBoxBlur(videoPath);
            default:
                break;
        }
    }

    @Override
    public void onTextSaved(String path, int w, int h) {
        // The text dialog hands over an image file and a position, which is overlaid like a
        // sticker.
        addStickerFile(path, w, h);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

    /**
     * Writes the chosen sticker to a PNG and overlays it at w, h.
     */
    private void addStickerByIndex(int position, int w, int h) {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        String stickerPath = saveStickerBitmap(position);
        if (stickerPath != null) {
            overlaySticker(videoPath, stickerPath, w, h);
        }
    }

    private void addStickerFile(String path, int w, int h) {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        overlaySticker(videoPath, path, w, h);
    }

    /**
     * Music is input 0 and the video input 1; amix with duration=first follows the first input's
     * length, and -t caps the output at the video's whole seconds. A null musicPath runs nothing.
     */
    private void mixAudio(String videoPath, String musicPath) {
        String filePath = StorageUtils.getDirPath("/acmecam/photo/") + generateFileName() + ".mp4";
        if (musicPath != null) {
            RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
            cmdlist.append("-i").append(musicPath).append("-i").append(videoPath)
                    .append("-filter_complex")
                    .append("amix=inputs=2:duration=first:dropout_transition=2")
                    .append("-ss").append("-0")
                    .append("-t").append(duration / 1000 + "")
                    .append("-y")
                    .append("-preset").append("superfast")
                    .append(filePath);
            runFfmpeg(cmdlist, filePath);
        }

    }

    /**
     * w and h are a point on a preview of screen width by 260 dp; getStickerPosition picks a
     * region and each case anchors the sticker to the nearest edges of the video frame.
     */
    private void overlaySticker(String mainFile, String stickerPath, int w, int h) {
        int mainW = DisplayUtil.getScreenWidth(this);
        int mainH = DisplayUtil.dpToPx(this, 260);
        int position = getStickerPosition(w, h);
        Logger.logDebugTagged("VideoEditActivity", "pos:" + position + "  w:" + w + " h:" + h + " mainW:" + mainW + " mainH:" + mainH);
        String filePath = StorageUtils.getDirPath("/acmecam/photo/") + generateFileName() + ".mp4";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i").append(mainFile).append("-i").append(stickerPath).append("-filter_complex");
        switch (position) {
            case 0:
                // top left
                cmdlist.append("overlay=" + w + "-overlay_w/2" + ":" + h + "-overlay_h/2");
                break;
            case 1:
                // bottom left
                cmdlist.append("overlay=" + w + "-overlay_w/2" + ":" + "main_h-" + (mainH - h));
                break;
            case 2:
                // top right
                cmdlist.append("overlay=main_w-overlay_w/2-" + (mainW - w) + ":" + h + "-overlay_h/2");
                break;
            case 3:
                // bottom right
                cmdlist.append("overlay=main_w-overlay_w/2-" + (mainW - w) + ":" + "main_h-" + (mainH - h));
                break;
            case 4:
                // mid mid
                cmdlist.append("overlay=main_w/2-overlay_w/2:main_h/2-overlay_h/2");
                break;
            case 5:
                // mid top
                cmdlist.append("overlay=main_w/2-overlay_w/2" + ":" + h + "-overlay_h/2");
                break;
            case 6:
                // mid bottom
                cmdlist.append("overlay=main_w/2-overlay_w/2:main_h-" + (mainH - h));
                break;
            case 7:
            case 8:
                break;
            default:
                // Any other position places the sticker's top-left corner at w, h.
                cmdlist.append("overlay=" + w + ":" + h);
                break;
        }
        // Audio is copied; the video is re-encoded with the superfast preset.
        cmdlist.append("-codec:a").append("copy")
                .append("-preset").append("superfast")
                .append(filePath);
        Logger.logDebugMessage("--dir:" + StorageUtils.getDirPath("/acmecam/photo/"));
        runFfmpeg(cmdlist, filePath);
    }

    /**
     * Package-visible so ConcatVideoSubscriber can run the final join through it. Success goes to
     * onEditFinished, cancel only logs, and error dismisses the loading dialog and toasts the
     * failure.
     */
    final void runFfmpeg(RxFFmpegCommandList cmdlist, String filePath) {
        // filePath is captured by the subscriber and reloaded on finish.
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmdlist.build()).subscribe(new RxFFmpegSubscriber() {
            @Override
            public void onFinish() {
                Logger.logDebugMessage("-------onFinish------");
                onEditFinished(filePath);
            }

            @Override
            public void onProgress(int progress, long progressTime) {
                Logger.logDebugMessage("-------onProgress:" + progress);
                if (loadingDialog != null) {
                    loadingDialog.setTitle("waiting...." + progress + "%");
                }
            }

            @Override
            public void onCancel() {
                Logger.logDebugMessage("-------onCancel------");
            }

            @Override
            public void onError(String message) {
                Logger.logDebugMessage("-------onError------" + message);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                AppUtils.showShortToastRes(R.string.tip_operation_failed);
            }
        });
    }

    /**
     * Classifies w, h against the center of a box of screen width by 250 dp with a 50 px band:
     * near the vertical center line gives center, top or bottom, otherwise a quadrant. With 1080
     * by 750 px, 560,380 gives 4, 560,100 gives 5 and 200,100 gives 0; a point on the horizontal
     * center line outside the band, such as 100,375, falls through to 0.
     */
    private int getStickerPosition(int w, int h) {
        int mainW = DisplayUtil.getScreenWidth(this);
        int mainH = DisplayUtil.dpToPx(this, 250);
        if (Math.abs(w - mainW / 2) <= 50 && Math.abs(h - mainH / 2) <= 50) {
            // center
            return 4;
        } else if (Math.abs(w - mainW / 2) <= 50 && mainH / 2 - h > 50) {
            // top
            return 5;
        } else if (Math.abs(w - mainW / 2) <= 50 && h - mainH / 2 > 50) {
            // bottom
            return 6;
        } else if (w < mainW / 2 && h < mainH / 2) {
            // top left
            return 0;
        } else if (w < mainW / 2 && h > mainH / 2) {
            // bottom left
            return 1;
        } else if (w > mainW / 2 && h < mainH / 2) {
            // top right
            return 2;
        } else if (w > mainW / 2 && h > mainH / 2) {
            // bottom right
            return 3;
        }
        return 0;
    }

    /**
     * Sets volume on the VideoView's private mMediaPlayer by reflection; the field is read as
     * declared on android.widget.VideoView. Any failure, including the field being absent or still
     * null, is swallowed and the volume left as is.
     */
    public void setVideoVolume(float volume, Object videoView) {
        try {
            Class<?> videoViewClass = Class.forName("android.widget.VideoView");
            Field f = videoViewClass.getDeclaredField("mMediaPlayer");
            f.setAccessible(true);
            MediaPlayer mMediaPlayer = (MediaPlayer) f.get(videoView);
            mMediaPlayer.setVolume(volume, volume);
        } catch (Exception e) {
        }
    }

    /**
     * Reuses the file if it already exists, else writes the drawable's bitmap as a PNG; returns
     * null if writing fails. position must be a valid index into both stickerResIds and
     * stickerNames.
     */
    private String saveStickerBitmap(int position) {
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(AddStickerActivity.stickerResIds[position]);
        Bitmap bmp = drawable.getBitmap();
        String fileName = stickerNames[position] + ".png";
        String stickerPath = StorageUtils.getDirPath("/acmecam/photo/") + File.separator + fileName;
        File file = new File(stickerPath);
        if (file.exists()) {
            return stickerPath;
        }
        try {
            OutputStream stream = new FileOutputStream(stickerPath);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            return stickerPath;
        } catch (Exception e) {
            Logger.logDebugTagged("TAG", e.toString());
        }
        return null;
    }
}
