/*
 * Plays an alarm video from the URL passed under "video_url" with a media controller, showing a
 * loading dialog until the player is prepared or fails. initViewsAndEvents reads the URL, then
 * initView points the view at it, starts playback and wires the listeners. Tapping the root
 * toggles the controller, completion or the back key closes the screen, and an error shows a
 * toast. onCreate falls back to the saved state when the URL is still empty.
 */
package com.cydedex.ui.event;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;

import com.cydedex.R;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.playview.VideoViewEx;

public class AlarmPlayMp4Activity extends BaseSwipeBackActivity {

    public static final String EXTRA_ALARM_VIDEO_URL = "video_url";

    private Dialog mLoadingDialog;
    private VideoViewEx videoView;
    private String mVideoUrl = "";

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_alarm_play_mp4);

        if (null != getIntent() && getIntent().hasExtra(EXTRA_ALARM_VIDEO_URL)) {
            mVideoUrl = getIntent().getStringExtra(EXTRA_ALARM_VIDEO_URL);
        }

        initView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (TextUtils.isEmpty(mVideoUrl) && savedInstanceState != null) {
            mVideoUrl = savedInstanceState.getString(EXTRA_ALARM_VIDEO_URL);
        }
    }

    private void initView() {
        // Dismissed by whichever of the prepared or error callbacks runs first; onDestroy covers
        // the case where neither has run.
        mLoadingDialog = DlgHelper.showLoadingDlg(this, R.string.txt_wait_please);

        videoView = findViewById(R.id.video_view);
        videoView.setVideoPath(mVideoUrl);

        final MediaController mc = new MediaController(this);
        videoView.setMediaController(mc);

        videoView.start();

        findViewById(R.id.root_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere in the root view shows or hides the controller.
                if (mc.isShowing()) {
                    mc.hide();
                } else {
                    mc.show();
                }
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                UIHelper.showCenterToast(AlarmPlayMp4Activity.this, R.string.tip_media_play_failed);
                // Returning true marks the error as handled, so the player does not go on to call
                // the completion listener and the screen stays open with the toast.
                return true;
            }
        });

        videoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                // Returning false lets the back key still reach the default handling after
                // finish().
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }

    @Override
    protected void onDestroy() {
        // Also dismissed here, so the dialog is not left on a window that is being destroyed, for
        // example when the user leaves before the video is prepared.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Keeps the status bar opaque; with the two overrides below, this screen also skips KitKat
     * translucency and uses a fade transition.
     */
    @Override
    protected boolean isApplyStatusBarTranslucency() {
        return false;
    }

    @Override
    protected boolean isApplyKitKatTranslucency() {
        return false;
    }

    @Override
    protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseAppCompatActivity.TransitionMode.FADE;
    }
}
