/*
 * Pairs each main-bar button with its fullscreen-bar counterpart, so one call sets the icon,
 * listener or enabled state on both. Any container or button may be null; each method checks
 * before use and skips missing views. setFullscreenMode switches which bar is visible, and
 * iconView is shown only in fullscreen.
 */
package app.player.listener;

import android.view.View;
import android.widget.ImageView;

import com.cydedex.AppResources;

/**
 * 播放按钮管理器
 * 统一管理播放、分享、保存、全屏等按钮的状态和点击事件
 */
public class PlaybackButtons {

    // 主控制栏按钮
    private ImageView playButton;
    private ImageView shareButton;
    private ImageView saveButton;
    private ImageView	fullscreenButton;

    // 全屏控制栏按钮
    private ImageView videoPlayButton;  // 视频播放按钮
    private ImageView audioButton;
    private ImageView videoSaveButton;

    // 控制容器
    private View mainControls;
    private View fullscreenControls;
    private ImageView iconView;

    /**
     * A null container leaves all of its buttons null. iconView is cast to ImageView, so any other
     * non-null view type throws ClassCastException.
     */
    public PlaybackButtons(View mainControls, View fullscreenControls,View iconView) {
        this.mainControls = mainControls;
        this.playButton = (ImageView) (mainControls != null ? mainControls.findViewById(com.cydedex.AppResources.id.item_play) : null);
        this.shareButton = (ImageView) (mainControls != null ? mainControls.findViewById(com.cydedex.AppResources.id.item_share) : null);
        this.saveButton = (ImageView) (mainControls != null ? mainControls.findViewById(com.cydedex.AppResources.id.item_save) : null);
        this.fullscreenButton=(ImageView) (mainControls != null ? mainControls.findViewById(com.cydedex.AppResources.id.item_fullscreen) : null);

        this.fullscreenControls = fullscreenControls;
        this.videoPlayButton = (ImageView) (fullscreenControls != null ? fullscreenControls.findViewById(com.cydedex.AppResources.id.video_btn_play) : null);
        this.audioButton = (ImageView) (fullscreenControls != null ? fullscreenControls.findViewById(com.cydedex.AppResources.id.video_btn_audio) : null);
        this.videoSaveButton = (ImageView) (fullscreenControls != null ? fullscreenControls.findViewById(com.cydedex.AppResources.id.video_btn_save) : null);

        this.iconView = (ImageView) iconView;
    }

    /**
     * 设置播放按钮图标
     */
    public void setPlayIcon(int iconResId) {
        if (playButton != null) playButton.setImageResource(iconResId);
        // The fullscreen play button always shows the same icon as the main one.
        if (videoPlayButton != null) videoPlayButton.setImageResource(iconResId);
    }

    /**
     * 设置播放按钮点击监听
     */
    public void setPlayClickListener(View.OnClickListener listener) {
        if (playButton != null) playButton.setOnClickListener(listener);
        if (videoPlayButton != null) videoPlayButton.setOnClickListener(listener);
    }

    /**
     * 设置分享按钮和音频按钮点击监听
     */
    public void setShareClickListener(View.OnClickListener listener) {
        if (shareButton != null) shareButton.setOnClickListener(listener);
        // The fullscreen audio button shares the share button's listener, so the listener cannot
        // tell which bar was tapped except through the view passed in.
        if (audioButton != null) audioButton.setOnClickListener(listener);
    }

    /**
     * 设置保存按钮点击监听
     */
    public void setSaveClickListener(View.OnClickListener listener) {
        if (saveButton != null) saveButton.setOnClickListener(listener);
        if (videoSaveButton != null) videoSaveButton.setOnClickListener(listener);
    }

    /**
     * 设置保存按钮启用/禁用状态
     */
    public void setButtonsEnabled(boolean enabled) {
        // Only the two save buttons are affected; play, share and fullscreen stay enabled.
        if (saveButton != null) saveButton.setEnabled(enabled);
        if (videoSaveButton != null) videoSaveButton.setEnabled(enabled);
    }


    /**
     * 设置全屏按钮点击监听
     */
    public void setFullscreenClickListener(View.OnClickListener listener) {
        if (fullscreenButton != null) fullscreenButton.setOnClickListener(listener);
        // iconView opens or closes fullscreen with the same listener as the main fullscreen
        // button.
        if(iconView != null) iconView.setOnClickListener(listener);
    }

    /**
     * 切换全屏模式
     */
    public void setFullscreenMode(boolean isFullscreen) {
        // Exactly one control bar is visible after each call.
        if (isFullscreen) {
            if (mainControls != null) mainControls.setVisibility(View.GONE);
            if (fullscreenControls != null) fullscreenControls.setVisibility(View.VISIBLE);
            if(iconView != null) iconView.setVisibility(View.VISIBLE);
        } else {
            if (mainControls != null) mainControls.setVisibility(View.VISIBLE);
            if (fullscreenControls != null) fullscreenControls.setVisibility(View.GONE);
            if(iconView != null) iconView.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a View visibility constant and affects only the main bar's fullscreen button.
     */
    public void setFullscreenVisibility(int visibility) {
        if (fullscreenButton != null) fullscreenButton.setVisibility(visibility);
    }

}
