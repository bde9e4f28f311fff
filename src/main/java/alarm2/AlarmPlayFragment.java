/*
 * Plays an alarm's video inside a fragment, picking a local downloaded copy of the file when
 * MediaDownloader reports one and otherwise the item's remote URL. newInstance stores the
 * AlarmItem in the arguments, and onSetupViews reads it back, starts playback and wires the
 * listeners. A loading dialog covers the gap until the player is prepared or reports an error.
 * Tapping the root container toggles the media controller, while playback completion and the Back
 * key both call close().
 */
package alarm2;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.cydedex.AppResources;
import com.cydedex.data.AlarmItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.playview.VideoViewEx;

import app.util2.DialogUtils;
import app.util2.AppUtils;
import app.util2.MediaDownloader;

public class AlarmPlayFragment extends BaseFragment {

    /** 播放视频数据 */
    private AlarmItem alarmItem;
    /** 播放的视频文件地址 */
    private String videoPath;
    /** 视频播放对象 */
    private VideoViewEx videoView;
    private Dialog loadingDialog;

    public static AlarmPlayFragment newInstance(AlarmItem alarmItem) {
        AlarmPlayFragment fragment = new AlarmPlayFragment();

        Bundle bundle = new Bundle();
        // This key must match the one read back in onSetupViews, which fails without it.
        bundle.putSerializable("extra_alarm_item", alarmItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_alarm_play_mp4, null);
    }

    @Override
    protected void onSetupViews() {
        // Requires the fragment to have been built through newInstance, because the next line
        // dereferences the item without a null check.
        alarmItem = (AlarmItem) serializeFromArguments("extra_alarm_item");
        videoPath = alarmItem.video_url;
        // The same video_url is the key for both the downloaded check and the local path lookup.
        if (MediaDownloader.isPhotoDownloaded(getContext(), alarmItem.video_url)) {
            // 设置mp4文件本地路径
            videoPath = MediaDownloader.getPhotoPath(alarmItem.video_url);
        }
        // Shown before playback starts and dismissed only by the prepared or error listeners
        // below.
        loadingDialog = DialogUtils.showLoadingDialogRes(getContext(), AppResources.string.txt_wait_please);

        /** 初始化播放mp4文件的控件 */
        videoView = (VideoViewEx) findView(AppResources.id.video_view);
        videoView.setVideoPath(videoPath);
        // Declared final because the click listener captures it to toggle visibility.
        final MediaController mc = new MediaController(getContext());
        videoView.setMediaController(mc);
        videoView.start();

        // 在播放mp4文件的同时显示播放操作按钮
        findView(AppResources.id.root_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // The guard avoids dismissing a dialog that is no longer shown.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                close();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                AppUtils.showCenteredToastRes(AppResources.string.tip_media_play_failed);
                // Returning true marks the error as handled, so MediaPlayer does not invoke the
                // completion listener and close() is not called on failure.
                return true;
            }
        });
        videoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // There is no check on the key action, so close() runs for every Back event
                // delivered, on both press and release.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    close();
                }
                // Returning false lets the Back event keep propagating after close() runs.
                return false;
            }
        });
    }
}
