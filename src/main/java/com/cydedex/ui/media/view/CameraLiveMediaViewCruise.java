/*
 * Builds the control bar shown with a camera live view and keeps it in step with the player. In
 * the portrait layout the controls are created in code, and bindDevice spreads them over up to
 * three ViewPager pages according to device type, ownership and feature flags; the landscape
 * layout inflates a fixed set of record, talk, snapshot and screen icons. Taps become local
 * actions (recording, snapshot, talk, backlight) or commands and message events sent to the bound
 * PlayerCallback. Player callbacks then set enabled, selected and visible states through bit-flag
 * masks, so bindDevice must run before any control or callback is used.
 */
package com.cydedex.ui.media.view;

import audio.AudioRecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.common.AnimationFrames;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.support.widget.BackLightSetPopupWnd;
import com.cydedex.ui.doorbell.CallingController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONObject;

import account.DaoTaskRunner;
import account.MediaDao;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.multicamera.LiveSingleFragment;
import app.multicamera.SimpleCameraPlayLiveFragment;
import app.playback.LivePlayFragment;
import app.playback2.PlayerFragment;
import app.playback2.BasePlayFragment;
import app.player.PlayStatusCodes;
import app.player.PlayerCallback;
import app.util2.AppUtils;
import app.util2.FileNameUtil;
import app.util2.JsonUtil;
import app.util2.PermissionHelper;
import app.util2.StorageUtils;
import app.util2.UrlUtils;

/**
 * 直播界面的底部悬浮按钮栏
 */
public class CameraLiveMediaViewCruise extends LinearLayout implements View.OnClickListener, PlayStatusCodes {
    /**
     * The message code hideHandler handles. It is queued with the hideDelayMs delay, and
     * setScreenState and event 4096 remove any queued copy first, so an old timer cannot hide a
     * bar that was just shown.
     */
    private static final int MSG_HIDE_LAND_MEDIA = 2;

    private final String logTag = "CameraLiveMediaView";
    /**
     * Set by beginTalk and cleared by endTalk or setTalking; toggleTalk uses it to pick the
     * direction, and the auto-hide paths keep the bar shown while it is true.
     */
    private boolean talking = false;// 对讲标志
    /**
     * Set by onPlayStatusChanged status 2 when duplex talk is wanted but the player play state is
     * not yet 3; resumePendingAction runs the talk and clears the flag once STATUS_DO_PLAYING
     * arrives.
     */
    private boolean pendingTalk = false;// 待执行对讲操作
    /**
     * Created in startTalk with a listener that hands every captured buffer to
     * player.sendTalkData; endTalk pauses and releases it, then sets it to null.
     */
    private AudioRecorder talkStream; // 对讲录音

    private final LinkedBlockingDeque audioQueue = new LinkedBlockingDeque<>();

    /**
     * Both set in bindDevice and used without null checks by most handlers; setPlayer can swap the
     * player later while cameraDevice stays the same.
     */
    private PlayerFragment cameraDevice;
    private DevicePlayer player;

    private Context context;
    /**
     * Read once from the clv_is_use_port_screen attribute in the constructor; for the life of the
     * view it picks which layout is inflated and which branch the visibility methods take.
     */
    private boolean usePortScreen = true;// 默认竖屏显示
    /**
     * Used only by the landscape layout: when true, showing and hiding act on landContainer
     * instead of on this whole view.
     */
    private boolean multiScreenLand = false;
    /**
     * Receives every command and message event the bar produces; set in bindDevice, and calls
     * through it are not null-checked.
     */
    private PlayerCallback eventListener;

    // 竖屏
    private ViewPager viewPager;
    /**
     * Dots under the pager. onPageSelected selects the dot for the current page, and bindDevice
     * hides the whole row when pageTwo is not added.
     */
    private View indicatorContainer;
    private ImageView indicator0;
    private ImageView indicator1;
    private ImageView indicator2;
    /**
     * Row views used as pager pages; bindDevice fills them and adds them to pages in order, so a
     * page index equals its position in pages.
     */
    private LinearLayout pageOne;
    private LinearLayout pageTwo;
    private LinearLayout pageThree;

    /**
     * In the portrait layout each control is an outer weighted cell, an inner round-background
     * button and an icon, all built by initButtons. In the landscape layout only the record, talk
     * and snapshot trios come from the inflated XML, and the other controls stay null.
     */
    private LinearLayout recordOuter;
    private LinearLayout recordButton;
    private ImageView recordIcon;
    private LinearLayout snapshotOuter;
    private LinearLayout snapshotButton;
    private ImageView snapshotIcon;
    private LinearLayout talkOuter;
    private LinearLayout talkContainer;
    private AnimateImage talkIcon;
    private LinearLayout playbackContainer;
    private LinearLayout playbackButton;
    private ImageView playbackIcon;
    private LinearLayout soundContainer;
    private LinearLayout soundButton;
    private ImageView soundIcon;
    private LinearLayout backlightContainer;
    private LinearLayout backlightButton;
    private ImageView backlightIcon;
    private LinearLayout cruiseContainer;
    private LinearLayout cruiseButton;
    private ImageView cruiseIcon;
    private LinearLayout motionContainer;
    private LinearLayout motionButton;
    private ImageView motionIcon;
    private LinearLayout privateContainer;
    private LinearLayout privateButton;
    private ImageView privateIcon;
    private LinearLayout resetOuter;
    private LinearLayout resetContainer;
    private ImageView resetIcon;
    private LinearLayout favouriteContainer;
    private LinearLayout favouriteButton;
    private ImageView favouriteIcon;
    private LinearLayout manageContainer;
    private LinearLayout manageButton;
    private ImageView manageIcon;

    private LinearLayout alarmContainer;
    private LinearLayout alarmButton;
    private ImageView alarmIcon;

    private LinearLayout petContainer;
    private LinearLayout petButton;
    private ImageView petIcon;

    /**
     * Built lazily by showBackLightPopup and set back to null by dismissBackLightPopup, so the
     * next show rebuilds it with the current live-view height.
     */
    private BackLightSetPopupWnd backLightPopup;
    /**
     * Delay in milliseconds before hideHandler hides the landscape bar; 2500 means the bar hides
     * 2.5 s after it is shown.
     */
    private final int hideDelayMs = 2500;// 2.5s
    /**
     * The same list instance the ListPagerAdapter holds, so views added here become pages after
     * notifyDataSetChanged; bindDevice fills it and removeAllViews clears it.
     */
    private ArrayList pages;

    // 横屏
    private View landContainer;
    /**
     * Landscape-only icons. setScreenState hides both in single-screen landscape, and onClick maps
     * them to toggleOrientationLock and command 33554432.
     */
    private ImageView multiToSingleIcon;
    private ImageView exitFullscreenIcon;

    public CameraLiveMediaViewCruise(Context context) {
        this(context, null);
    }

    public CameraLiveMediaViewCruise(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both styleable flags fall back to the fields' initial values, true and false, when the
     * attribute is absent.
     */
    public CameraLiveMediaViewCruise(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraLivemediaView);
        usePortScreen = a.getBoolean(R.styleable.CameraLivemediaView_clv_is_use_port_screen, usePortScreen);
        multiScreenLand = a.getBoolean(R.styleable.CameraLivemediaView_clv_is_in_multi_screen_land, multiScreenLand);

        // The TypedArray goes back to the pool here, so both flags must be read before this line.
        a.recycle();

        // Portrait branch: the pages start empty with weight sums that match their content.
        // pageOne uses 5.28 because record, snapshot, sound and playback weigh 1.00 each and talk
        // weighs 1.28, giving 4 × 1.00 + 1.28 = 5.28.
        if (usePortScreen) {
            View.inflate(context, R.layout.media_view_camera_live_media_curise, this);
            viewPager = findViewById(R.id.view_pager);
            indicatorContainer = findViewById(R.id.indicator_container);
            indicator0 = findViewById(R.id.indicator_0);
            indicator1 = findViewById(R.id.indicator_1);
            indicator2 = findViewById(R.id.indicator_2);

            pageOne = new LinearLayout(context);
            pageOne.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            pageOne.setOrientation(LinearLayout.HORIZONTAL);
            pageOne.setGravity(Gravity.CENTER_VERTICAL);
            pageOne.setWeightSum(5.28F);
            pageOne.setBackgroundColor(getResources().getColor(R.color.smoke_white));

            pageTwo = new LinearLayout(context);
            pageTwo.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            pageTwo.setOrientation(LinearLayout.HORIZONTAL);
            pageTwo.setGravity(Gravity.CENTER_VERTICAL);
            pageTwo.setWeightSum(5.0F);
            pageTwo.setBackgroundColor(getResources().getColor(R.color.smoke_white));

            pageThree = new LinearLayout(context);
            pageThree.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            pageThree.setOrientation(LinearLayout.HORIZONTAL);
            pageThree.setGravity(Gravity.CENTER_VERTICAL);
            pageThree.setWeightSum(5.0F);
            pageThree.setBackgroundColor(getResources().getColor(R.color.smoke_white));

            // initButtons must run before bindDevice, which adds the containers it creates to the
            // pages; the adapter starts with an empty list and shows nothing until then.
            initButtons();
            pages = new ArrayList();
            ListPagerAdapter mAdapter = new ListPagerAdapter(pages);
            viewPager.setAdapter(mAdapter);
        } else {
            // Landscape branch: only the listed views are looked up, so sound, playback, backlight
            // and all page-two controls stay null here, which is why the setItems methods check
            // each field for null.
            View.inflate(context, R.layout.media_view_camera_live_media_land, this);
            landContainer = findViewById(R.id.rl_container);

            recordIcon = findViewById(R.id.item_record);
            talkIcon = findViewById(R.id.item_talk);
            snapshotIcon = findViewById(R.id.item_snapshot);
            multiToSingleIcon = findViewById(R.id.iv_multi_to_single);
            exitFullscreenIcon = findViewById(R.id.iv_exit_fullscreen);

            recordOuter = findViewById(R.id.ll_record_out);
            recordButton = findViewById(R.id.ll_record);
            talkOuter = findViewById(R.id.ll_talk_out);
            talkContainer = findViewById(R.id.ll_talk);
            snapshotOuter = findViewById(R.id.ll_snapshot_out);
            snapshotButton = findViewById(R.id.ll_snapshot);

            // The listeners sit on the icons because onClick compares the clicked view with the
            // icon fields for these controls.
            recordIcon.setOnClickListener(this);
            talkIcon.setOnClickListener(this);
            snapshotIcon.setOnClickListener(this);

            multiToSingleIcon.setOnClickListener(this);
            exitFullscreenIcon.setOnClickListener(this);
        }
    }

    /**
     * Builds every portrait control as an outer cell, a round button and an icon. onClick matches
     * the icon for record, snapshot, talk, playback, sound and backlight, and the button layout
     * for cruise, motion, private, favourite, manage, reset, alarm and pet, so a new control must
     * be registered and compared at the same level.
     */
    private void initButtons() {
        // 录制,拍照
        recordOuter = new LinearLayout(context);
        recordOuter.setGravity(Gravity.CENTER);
        recordOuter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));

        recordButton = new LinearLayout(context);
        recordButton.setOnClickListener(this);
        recordButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        recordButton.setEnabled(true);
        recordButton.setGravity(Gravity.CENTER);
        recordButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        recordIcon = new ImageView(context);
        recordIcon.setOnClickListener(this);
        recordIcon.setImageResource(R.drawable.play_record_normal_new);
        recordIcon.setEnabled(true);
        recordIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        recordButton.addView(recordIcon);

        recordOuter.addView(recordButton);

        snapshotOuter = new LinearLayout(context);
        snapshotOuter.setGravity(Gravity.CENTER);
        snapshotOuter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));

        snapshotButton = new LinearLayout(context);
        snapshotButton.setOnClickListener(this);
        snapshotButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        snapshotButton.setEnabled(true);
        snapshotButton.setGravity(Gravity.CENTER);
        snapshotButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        snapshotIcon = new ImageView(context);
        snapshotIcon.setOnClickListener(this);
        snapshotIcon.setImageResource(R.drawable.play_snapshot_normal_new);
        snapshotIcon.setEnabled(true);
        snapshotIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        snapshotButton.addView(snapshotIcon);

        snapshotOuter.addView(snapshotButton);

        // talk
        talkOuter = new LinearLayout(context);
        talkOuter.setGravity(Gravity.CENTER);
        // Talk gets weight 1.28 against 1.00 for its neighbours, which makes it the widest cell on
        // pageOne.
        talkOuter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.28F));

        talkContainer = new LinearLayout(context);
        talkContainer.setOnClickListener(this);
        talkContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media_talk);
        talkContainer.setEnabled(true);
        talkContainer.setGravity(Gravity.CENTER);
        talkContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // AnimateImage lets startTalk and setScreenState cycle the talking frames on this icon.
        talkIcon = new AnimateImage(context);
        talkIcon.setOnClickListener(this);
        talkIcon.setImageResource(R.drawable.talk_icon_normal_new);
        talkIcon.setEnabled(true);
        talkIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.28F));
        talkContainer.addView(talkIcon);

        talkOuter.addView(talkContainer);

        // 回放
        playbackContainer = new LinearLayout(context);
        playbackContainer.setGravity(Gravity.CENTER);
        playbackContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));

        playbackButton = new LinearLayout(context);
        playbackButton.setOnClickListener(this);
        playbackButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        playbackButton.setEnabled(true);
        playbackButton.setGravity(Gravity.CENTER);
        playbackButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        playbackIcon = new ImageView(context);
        playbackIcon.setOnClickListener(this);
        playbackIcon.setImageResource(R.drawable.play_playback);
        playbackIcon.setEnabled(true);
        playbackIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        playbackButton.addView(playbackIcon);

        playbackContainer.addView(playbackButton);

        // 声音
        soundContainer = new LinearLayout(context);
        soundContainer.setGravity(Gravity.CENTER);
        soundContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));

        soundButton = new LinearLayout(context);
        soundButton.setOnClickListener(this);
        soundButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        soundButton.setEnabled(true);
        soundButton.setGravity(Gravity.CENTER);
        soundButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        soundIcon = new ImageView(context);
        soundIcon.setOnClickListener(this);
        soundIcon.setImageResource(R.drawable.play_sound_round_off_normal_new);
        // Starts disabled. The sound icon becomes usable only when setItemsEnable is called with
        // flag 2 and cameraDevice.canShowSnapshot() is true.
        soundIcon.setEnabled(false);
        soundIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        soundButton.addView(soundIcon);

        soundContainer.addView(soundButton);

        // 调整背光亮度
        backlightContainer = new LinearLayout(context);
        backlightContainer.setGravity(Gravity.CENTER);
        backlightContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));

        backlightButton = new LinearLayout(context);
        backlightButton.setOnClickListener(this);
        backlightButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        backlightButton.setEnabled(true);
        backlightButton.setGravity(Gravity.CENTER);
        backlightButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        backlightIcon = new ImageView(context);
        backlightIcon.setOnClickListener(this);
        backlightIcon.setImageResource(R.drawable.devset_backlight_adjustment_new);
        backlightIcon.setEnabled(true);
        backlightIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        backlightButton.addView(backlightIcon);

        backlightContainer.addView(backlightButton);

        // 巡航
        cruiseContainer = new LinearLayout(context);
        cruiseContainer.setGravity(Gravity.CENTER);
        cruiseContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        cruiseContainer.setOnClickListener(this);

        cruiseButton = new LinearLayout(context);
        cruiseButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        cruiseButton.setEnabled(true);
        cruiseButton.setOnClickListener(this);
        cruiseButton.setGravity(Gravity.CENTER);
        cruiseButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        cruiseIcon = new ImageView(context);
        cruiseIcon.setImageResource(R.drawable.icon_liveview_auto_cruise);
        cruiseIcon.setEnabled(true);
        cruiseIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        cruiseButton.addView(cruiseIcon);

        cruiseContainer.addView(cruiseButton);

        // 移动侦测
        motionContainer = new LinearLayout(context);
        motionContainer.setGravity(Gravity.CENTER);
        motionContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));

        motionButton = new LinearLayout(context);
        motionButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        motionButton.setEnabled(true);
        motionButton.setGravity(Gravity.CENTER);
        motionButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        motionButton.setOnClickListener(this);

        motionIcon = new ImageView(context);
        motionIcon.setImageResource(R.drawable.icon_liveview_motiondetetion);
        motionIcon.setEnabled(true);
        motionIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        motionButton.addView(motionIcon);

        motionContainer.addView(motionButton);

        // 隐私
        privateContainer = new LinearLayout(context);
        privateContainer.setGravity(Gravity.CENTER);
        privateContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));

        privateButton = new LinearLayout(context);
        privateButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        privateButton.setEnabled(true);
        privateButton.setGravity(Gravity.CENTER);
        privateButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        privateButton.setOnClickListener(this);

        privateIcon = new ImageView(context);
        // Starts with the same image that STATUS_START_CRUISE_PRIVATE_OFF sets, so the initial
        // look matches privacy off.
        privateIcon.setImageResource(R.drawable.icon_liveview_private_on);
        privateIcon.setEnabled(true);
        privateIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        privateButton.addView(privateIcon);

        privateContainer.addView(privateButton);

        // 复位
        resetOuter = new LinearLayout(context);
        resetOuter.setGravity(Gravity.CENTER);
        resetOuter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));

        resetContainer = new LinearLayout(context);
        resetContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        resetContainer.setEnabled(true);
        resetContainer.setGravity(Gravity.CENTER);
        resetContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        resetContainer.setOnClickListener(this);

        resetIcon = new ImageView(context);
        resetIcon.setImageResource(R.drawable.icon_liveview_reset);
        resetIcon.setEnabled(true);
        resetIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        resetContainer.addView(resetIcon);

        resetOuter.addView(resetContainer);

        // 收藏
        favouriteContainer = new LinearLayout(context);
        favouriteContainer.setGravity(Gravity.CENTER);
        favouriteContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));

        favouriteButton = new LinearLayout(context);
        favouriteButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        favouriteButton.setEnabled(true);
        favouriteButton.setGravity(Gravity.CENTER);
        favouriteButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        favouriteButton.setOnClickListener(this);

        favouriteIcon = new ImageView(context);
        favouriteIcon.setImageResource(R.drawable.icon_liveview_favourite);
        favouriteIcon.setEnabled(true);
        favouriteIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        favouriteButton.addView(favouriteIcon);

        favouriteContainer.addView(favouriteButton);

        // 管理
        manageContainer = new LinearLayout(context);
        manageContainer.setGravity(Gravity.CENTER);
        manageContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));

        manageButton = new LinearLayout(context);
        manageButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        manageButton.setEnabled(true);
        manageButton.setGravity(Gravity.CENTER);
        manageButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        manageButton.setOnClickListener(this);

        manageIcon = new ImageView(context);
        manageIcon.setImageResource(R.drawable.icon_liveview_manage);
        manageIcon.setEnabled(true);
        manageIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        manageButton.addView(manageIcon);

        manageContainer.addView(manageButton);

        // 报警
        alarmContainer = new LinearLayout(context);
        alarmContainer.setGravity(Gravity.CENTER);
        alarmContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));

        alarmButton = new LinearLayout(context);
        alarmButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        alarmButton.setEnabled(true);
        alarmButton.setGravity(Gravity.CENTER);
        alarmButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        alarmButton.setOnClickListener(this);

        alarmIcon = new ImageView(context);
        // The alarm and pet backgrounds switch between the normal and cruise_on shapes on
        // STATUS_ALARM_ON/OFF and STATUS_PET_ON/OFF.
        alarmIcon.setImageResource(R.drawable.devset_alarm_off);
        alarmIcon.setEnabled(true);
        alarmIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        alarmButton.addView(alarmIcon);

        alarmContainer.addView(alarmButton);

        // 宠物
        petContainer = new LinearLayout(context);
        petContainer.setGravity(Gravity.CENTER);
        petContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));

        petButton = new LinearLayout(context);
        petButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        petButton.setEnabled(true);
        petButton.setGravity(Gravity.CENTER);
        petButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        petButton.setOnClickListener(this);

        petIcon = new ImageView(context);
        petIcon.setImageResource(R.drawable.devset_pet_on);
        petIcon.setEnabled(true);
        petIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.00F));
        petButton.addView(petIcon);

        petContainer.addView(petButton);
    }

    /**
     * Toggles recording on the player that records: the sub-player of an SbellPlayer, otherwise
     * the player itself. Record state 0 starts a new file and state 3 stops it; any other state is
     * ignored, so taps during a transition do nothing.
     */
    private void startRecording() {
        // Without permission group 2 it asks for the permission and returns; nothing is queued, so
        // the user must tap again after granting.
        if (!PermissionHelper.hasPermissions(context, 2)) {
            PermissionHelper.requestMissingPermissions((Activity) context, 2, 1);
            return;
        }

        DeviceItem item = cameraDevice.deviceItem;
        VideoPlayer recordPlayer = player instanceof SbellPlayer ? ((SbellPlayer) player).getSubPlayer() : player;
        if (recordPlayer == null) {
            return;
        }

        int recordState = recordPlayer.getRecordState();
        if (recordState == 0) {
            // vType becomes 1 only when the media type is 2 and extended flag 24 is valid. For
            // example, media type 2 with flag 24 unset still records with vType 0.
            int vType = 0;
            boolean support = item.isExtendValid(24, false);
            Logger.logDebugTagged(logTag, "media type:" + player.getMediaType() + " h265:" + item.isExtendValid(24, false));
            if (player.getMediaType() == 2 && support) {
                vType = 1;
            }
            String path = StorageUtils.createVideoPathWithCodec(player.getDeviceId(), player.getChannel(), vType);
            // pendingRecord is set before startRecord, so command 13 can attach a thumbnail and
            // the later stop paths (commands 14 and 17, onRecordingStopped, talk events 2 and 3)
            // can save this entry.
            pendingRecord = new PlayerFragment.MediaEntry(path + ".jpg", path, item.device_name, item.physical_id, player.getChannel(), item.channelCount(),
                    item.version(), vType);
            recordPlayer.startRecord(path);
        } else if (recordState == 3) {
            recordPlayer.stopRecord();
        }
    }

    /**
     * Saves a still through cameraDevice. In the callback it reports the MediaItem to the listener
     * as event 1024 and copies the picture into the /camapp/photo/ folder.
     */
    private void takeSnapshot() {
        // Uses the same permission group 2 check as recording; the tap is dropped while the
        // permission is missing.
        if (!PermissionHelper.hasPermissions(context, 2)) {
            PermissionHelper.requestMissingPermissions((Activity) context, 2, 1);
            return;
        }
        DeviceItem item = cameraDevice.deviceItem;
        String path = StorageUtils.createSnapshotPath(item.physical_id, player.getChannel());
        final MediaItem mMediaItem = new MediaItem(path, 0, item.device_name, item.physical_id, player.getChannel(), item.channelCount(),
                item.version());

        cameraDevice.saveSnapshotWithCallback(mMediaItem, path, new BasePlayFragment.ResultCallback() {
            @Override
            public void onResult(boolean bRet) {
                Message msg = new Message();
                msg.obj = mMediaItem;
                eventListener.onMessageEvent(1024, msg);
                saveImageToGallery(mMediaItem.mPicture);
            }

        });
    }

    /**
     * 保存图片到相册
     *
     * @param path
     */
    private void saveImageToGallery(final String path) {
        // The target is the base name of path, with the extension dropped by FileNameUtil, plus
        // .jpg, placed in the /camapp/photo/ directory; a source named snap_01 with any extension
        // becomes the photo directory plus "snap_01.jpg".
        String fileName = FileNameUtil.getFileNameNoExt(path) + ".jpg";
        final String targetPath = StorageUtils.getDirPath("/camapp/photo/") + fileName;

        File file = new File(targetPath);
        // An existing file with that name is left as it is and no copy or scan happens, so
        // repeated calls for the same path do nothing.
        if (!file.exists()) {
            ImageLoader.loadImage(UrlUtils.toFileUrl(path), targetPath, new OnSaveListener() {
                @Override
                public void onResult(boolean bRet) {
                    try {
                        // The media scanner broadcast makes the new file appear in gallery apps;
                        // any exception it throws is swallowed and the copy stays in place.
                        Uri uri = Uri.parse("file://" + targetPath);
                        Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                        context.sendBroadcast(localIntent);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * The recording in progress: created by startRecording, given a thumbnail on command 13, and
     * consumed and cleared by saveRecording.
     */
    private PlayerFragment.MediaEntry pendingRecord;

    /**
     * Stores pendingRecord through MediaDao and clears the field on every call, so a second call
     * before a new recording does nothing. Without a thumbnail nothing is stored, but the entry is
     * still dropped.
     */
    private void saveRecording(final boolean success, final boolean isEvent) {
        if (pendingRecord != null) {
            // The callback works on this local copy because the field is set to null as soon as
            // saveRecording returns.
            final PlayerFragment.MediaEntry record = pendingRecord;
            if (pendingRecord.thumbnail != null) {
                // A failed recording is stored with media type 0; the callback then picks its
                // toast from item.isVideo().
                if (!success) {
                    pendingRecord.setMediaType(0);
                }

                Logger.logDebugTagged(logTag, "saveRecording media = " + pendingRecord.mediaItem.toString());

                // When updateMediaPicture returns false, the thumbnail bitmap is recycled here;
                // when it returns true, the callback recycles it after handling the result.
                if (!MediaDao.getInstance().updateMediaPicture(pendingRecord.mediaItem, pendingRecord.thumbnail, new DaoTaskRunner.TokenResultCallback() {
                    @Override
                    public void onTokenResult(int token, Object result) {
                        handleSaveResult(token, (MediaItem) result);
                    }

                    public void handleSaveResult(int token, MediaItem item) {
                        if (ErrorCodes.isSuccess(token)) {
                            AppUtils.showShortToastRes(item.isVideo() ? R.string.tip_record_save_success : R.string.tip_record_saved_as_image);

                            // Only the command-14 path passes isEvent true, so only a normal
                            // record stop posts event 512 with the saved item.
                            if (isEvent) {
                                Message msg = new Message();
                                msg.obj = item;

                                eventListener.onMessageEvent(512, msg);
                            }

                            Logger.logDebugTagged(logTag, "item.isVideo() = " + item.isVideo());
                            // Video items are converted to MP4 after they are stored; other items
                            // stop here.
                            if (item.isVideo())
                                convertH264ToMp4(item.mVideo, item.vType);
                        } else {
                            AppUtils.showShortToastRes(R.string.tip_record_save_failed);
                        }
                        record.thumbnail.recycle();
                        record.thumbnail = null;
                    }
                })) {
                    pendingRecord.thumbnail.recycle();
                    pendingRecord.thumbnail = null;
                }
            }
            pendingRecord = null;
        }
    }

    /**
     * The height defaults to the x72 dimension and is replaced by a value from the fragment when
     * it is one of the two known fragment types; it is fixed when the popup is first created.
     */
    private void showBackLightPopup() {
        if (backLightPopup == null) {
            int height = context.getResources().getDimensionPixelOffset(R.dimen.x72);

            if (cameraDevice instanceof LivePlayFragment) {
                height = ((LivePlayFragment) cameraDevice).getLiveViewHeight();
            }
            else if (cameraDevice instanceof SimpleCameraPlayLiveFragment) {
                height = ((SimpleCameraPlayLiveFragment) cameraDevice).getDefaultStreamType();
            }

            backLightPopup = new BackLightSetPopupWnd(context, CameraLiveMediaViewCruise.this, height);
        }

        // The 1 to 255 range and the current backlight are set on every show, and each value
        // change is sent straight to setBackLight.
        backLightPopup.setMinValue(1);
        backLightPopup.setMaxValue(255);
        backLightPopup.setValue(cameraDevice.getBacklight());
        backLightPopup.setOnValueChangedListener(new BackLightSetPopupWnd.OnValueChangedListener() {
            @Override
            public void onValueChanged(final int value) {
                setBackLight(value);
            }
        });

        backLightPopup.show();
    }

    /**
     * Nulls the field even when it was already null, so showBackLightPopup always builds a fresh
     * popup afterwards.
     */
    private void dismissBackLightPopup() {
        if (backLightPopup != null) {
            backLightPopup.dismiss();
        }

        backLightPopup = null;
    }

    /**
     * Runs only from a successful command 8 while talking is true, after the device accepted the
     * talk request. It shows the talking text (event 2097152, what 2), loops the talk frames every
     * 280 ms, replaces any old recorder and starts capture through controlTalkAudio.
     */
    private void startTalk() {
        Message msg = new Message();
        msg.what = 2;

        msg.obj = getResources().getString(R.string.txt_talkback_talking);
        eventListener.onMessageEvent(2097152, msg);
        talkIcon.setImageResources(AnimationFrames.TALKING_ANIMATE_FRAMES_B);
        talkIcon.startAnimation(280L, true);

        // A recorder left from an earlier session is released before it is replaced, so only one
        // capture source exists.
        if (talkStream != null)
            talkStream.release();
        talkStream = new AudioRecorder(new AudioRecorder.AudioDataListener() {
            @Override
            public void onAudioData(byte[] data, int length) {
                player.sendTalkData(data, length);
            }
        });
        controlTalkAudio(true);
    }

    /**
     * First half of a talk session: asks the player to start talk and marks the view as talking,
     * but capture begins only in startTalk when command 8 succeeds. Returns early, leaving talking
     * false, when no player is bound or permission group 16 is missing.
     */
    private void beginTalk() {
        if (player == null)
            return;
        if (!PermissionHelper.hasPermissions(context, 16)) {
            PermissionHelper.requestMissingPermissionsFromFragment(cameraDevice, 16, 0);
            return;
        }

        player.startTalk();
        talking = true;

        Message msg = new Message();
        msg.what = 6;
        msg.obj = getResources().getString(R.string.txt_talkback_initiating);
        eventListener.onMessageEvent(2097152, msg);
        // Mask 0x800 is the talk item in all the setItems methods.
        setItemsSelected(0x800, true);
    }

    /**
     * Tears a session down in the reverse order of beginTalk and startTalk. It also runs on stream
     * pause, stop and change when no session exists, so talkStream may already be null here.
     */
    private void endTalk() {
        talking = false;

        setItemsSelected(0x800, false);

        Message msg = new Message();
        msg.what = 10;
        // The hint message (what 10) restores the idle text: click to talk for duplex devices,
        // hold to talk otherwise.
        msg.obj = getResources().getString(cameraDevice.isDuplexTalk() ? R.string.txt_talkback_click_talk : R.string.txt_talkback_hold_talk);
        eventListener.onMessageEvent(2097152, msg);

        if (talkIcon != null && talkIcon.isRunning())
            talkIcon.stopAnimation(true);

        talkIcon.setImageResource(R.drawable.talk_icon_normal_new);
        // The recorder is paused before it is released, and the player stops talk before the
        // reference is dropped.
        controlTalkAudio(false);
        if (talkStream != null)
            talkStream.release();
        player.stopTalk();
        talkStream = null;
    }

    /**
     * Only the landscape-layout view acts, and only while the device is in portrait; in every
     * other case it returns at once.
     */
    private void applyVisibility(int vis) {
        boolean isLandscape = AppUtils.isLandscape();

        if (usePortScreen || isLandscape) {
            return;
        }

        // While talking, the frames keep running only if the bar is currently hidden; when not
        // talking, any animation is stopped.
        if (talking) {
            if (getVisibility() == View.VISIBLE) {
                talkIcon.stopAnimation();
            } else {
                talkIcon.startAnimation(280L, true);
            }
        } else {
            talkIcon.stopAnimation();
        }

        // In multi-screen landscape the call toggles landContainer instead of using vis: a shown
        // container is hidden unless talking; otherwise it is shown and, for non-duplex devices,
        // an auto-hide is queued. The line after the branch applies the same rule again.
        if (multiScreenLand) {
            boolean visibilty = landContainer.getVisibility() == View.VISIBLE;
            if (visibilty && !talking) {
                landContainer.setVisibility(View.GONE);
            } else {
                landContainer.setVisibility(View.VISIBLE);

                if(!cameraDevice.isDuplexTalk()){
                    hideHandler.sendEmptyMessageDelayed(MSG_HIDE_LAND_MEDIA, hideDelayMs);
                }
            }

            landContainer.setVisibility(visibilty && !talking ? View.GONE : View.VISIBLE);
        } else {
            // The single-screen case takes the requested visibility as it is.
            setVisibility(vis);
        }
    }

    /**
     * Last motion detection state from event 32768; 1 selects the on background and icon, any
     * other value the off pair.
     */
    int motionDetectState;

    /**
     * Produces a one-element array for the hub API. For light 120 the result is
     * [{"physical_id":<bound id of the current channel>,"device_backlight":120}]. If a put throws,
     * the object is not added and "[]" is returned.
     */
    private String buildBacklightJson(int light) {
        JSONObject json = null;
        JSONArray jsonArray = new JSONArray();
        try {
            json = new JSONObject();
            json.put("physical_id", cameraDevice.getCurrentDevice().getBindDeviceId(cameraDevice.channelIndex));
            json.put("device_backlight", light);
            jsonArray.put(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonArray.toString();
    }

    /**
     * Device type 30 is set through the hub device list with the JSON from buildBacklightJson and
     * returns early; every other type uses the single option item "device_backlight". In both
     * paths the local backlight changes only after a successful token, so getBacklight and the
     * next popup show the value the device accepted.
     */
    private void setBackLight(final int light) {
        if (cameraDevice.getCurrentDevice().device_type == 30) {
            DeviceApi.setHubDeviceList(cameraDevice.getCurrentDevice(), buildBacklightJson(light), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int token) {
                    if (ErrorCodes.isSuccess(token)) {
                        cameraDevice.setBacklight(light);
                        AppUtils.showShortToastRes(R.string.errcode_100100074); // 设置成功
                    } else {
                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(token));
                    }
                }
            });
            return;
        }

        DeviceApi.setDeviceOptionItem(cameraDevice.getCurrentDevice(), "device_backlight", light, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int token) {
                if (ErrorCodes.isSuccess(token)) {
                    cameraDevice.setBacklight(light);
                    AppUtils.showShortToastRes(R.string.errcode_100100074); // 设置成功
                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(token));
                }
            }
        });
    }

    /**
     * Applies an orientation change; bPort is true for portrait. Any queued auto-hide is dropped
     * first.
     */
    private void setScreenState(boolean bPort) {

        hideHandler.removeMessages(MSG_HIDE_LAND_MEDIA);

        // The portrait-layout view shows only in portrait and stays hidden while a call is
        // ringing.
        if (usePortScreen) {
            if (CallingController.getInstance().getCallState() == CallingController.CALL_STATE_RINGING)
                setVisibility(View.GONE);
            else
                setVisibility(bPort ? View.VISIBLE : View.GONE);
        } else {
            // The landscape-layout view does the opposite and closes the backlight popup on any
            // change.
            setVisibility(bPort ? View.GONE : View.VISIBLE);
            dismissBackLightPopup();
            if (!bPort) {
                if (multiScreenLand) {
                    landContainer.setVisibility(View.VISIBLE);
                } else {
                    if (exitFullscreenIcon != null)
                        exitFullscreenIcon.setVisibility(View.GONE);
                    if (multiToSingleIcon != null)
                        multiToSingleIcon.setVisibility(View.GONE);
                }

                // Duplex devices keep the bar up; all others get the 2.5 s auto-hide.
                if(!cameraDevice.isDuplexTalk()){
                    hideHandler.sendEmptyMessageDelayed(MSG_HIDE_LAND_MEDIA, hideDelayMs);
                }
            }
        }

        // If the player still reports talk state 3 but this view's talking flag is false, the talk
        // item is selected and animated so the icon matches the running talk; the flag itself is
        // left unchanged.
        if (player.getTalkState() == 3) {
            if (!talking) {
                setItemsSelected(0x800, true);
                talkIcon.setImageResources(AnimationFrames.TALKING_ANIMATE_FRAMES_B);
                talkIcon.startAnimation(280L, true);
            }
        }
    }

    /**
     * Created without a Looper argument, so it binds to the thread that builds the view. The hide
     * is skipped while talking, so the bar stays reachable to end the talk.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HIDE_LAND_MEDIA: {
                            Logger.logDebugMessage("MSG_HIDE_LAND_MEDIA");
                            if (!talking) {
                                if (multiScreenLand) {
                                    landContainer.setVisibility(View.GONE);
                                } else {
                                    setVisibility(View.GONE);
                                }
                            }
                } break;
            }
        }
    };

    /**
     * True when the device can play back recordings, can use cloud recording or has type 30 or 14,
     * and no call is active (CALL_STATE_NULL). Every caller uses the result for the playback item
     * (0x100000).
     */
    private boolean canTalk() {
        return (cameraDevice.canPlaybackRecord() || cameraDevice.canUseCloudRecord()
                || cameraDevice.deviceItem.type() == 30
                || cameraDevice.deviceItem.type() == 14)
                && CallingController.getInstance().getCallState() == CallingController.CALL_STATE_NULL
                ;
    }

    /**
     * @param h264FilePath
     * @param vtype
     */
    private void convertH264ToMp4(final String h264FilePath, int vtype) {
        // The MP4 name is the file name between the last "/" and the codec extension: vtype 1
        // looks for ".h265", other values for ".h264". For "/a/b/cam_1.h264" with vtype 0 the
        // target is the photo directory plus "cam_1.mp4". A path without that extension makes
        // indexOf return -1 and substring throw.
        String toPath = "";

        if (vtype == 1) {
            toPath = StorageUtils.getDirPath("/camapp/photo/") + h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h265") //$NON-NLS-1$
            ) + ".mp4";

        } else {
            toPath = StorageUtils.getDirPath("/camapp/photo/") + h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h264") //$NON-NLS-1$
            ) + ".mp4";

        }
        // The observer is registered before ClientCore.H264ToMP4 starts, so a completion event
        // raised during the call is still delivered; it removes itself when its own file
        // completes.
        ServerEngine.getInstance().addObserver(new H264ToMp4Observer(toPath));

        Logger.logDebugTagged(logTag, "h264FileToMP4 = toPath:" + toPath + " vtype:" + vtype + "  h264FilePath:" + h264FilePath);

        ClientCore.H264ToMP4(h264FilePath, toPath);
    }

    /**
     * One instance per conversion; it matches Z_H264_TO_MP4_OK events by their file_path field,
     * case-insensitively, against its own target.
     */
    class H264ToMp4Observer implements GlobalObserver.OnServerObserver {
        String mp4Path;

        public H264ToMp4Observer(String mpPath) {
            mp4Path = mpPath;
        }

        @Override
        public void onEvent(ZEventCode zCode, String zMsg) {
            switch (zCode) {
                case Z_H264_TO_MP4_OK: {
                    String filePath = JsonUtil.getStringValue(zMsg, "file_path");
                    if (mp4Path.equalsIgnoreCase(filePath)) {
                        ServerEngine.getInstance().removeObserver(this);
                        context.sendBroadcast(new
                                Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",Uri.parse("file://" + mp4Path)));
                        // Above API level Q the file also goes to StorageUtils.saveVideoToGallery,
                        // in addition to the scanner broadcast.
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
                            StorageUtils.saveVideoToGallery(filePath);
                        }
                    }
                } break;
                default:
                    break;
            }
        }
    }

    public void setAudioPlayData(byte[] data, int length) {
    }

    @Override
    public void setPlayer(DevicePlayer player) {
        this.player = player;
    }

    /**
     * Wires the view to a device and, in the portrait layout, decides which controls appear on
     * which page. Each container can be added only once, since adding a view that already has a
     * parent throws.
     */
    @Override
    public void bindDevice(PlayerFragment cameraDevice, DevicePlayer port, PlayerCallback listener) {
        this.eventListener = listener;
        this.cameraDevice = cameraDevice;
        this.player = port;

        if (usePortScreen) {
            DeviceItem dItem = cameraDevice.getCurrentDevice();

            String featureList = dItem.feature_list;
            // Privacy support, and with it the third page, is on unless feature_list names
            // "no-privacy-btn"; an empty or null list counts as supported.
            boolean privacySupport = TextUtils.isEmpty(featureList) || !featureList.contains("no-privacy-btn");

            // Type 6 without wide screen, and types 3 and 8 without doorbell wide screen, get
            // transparent page backgrounds instead of smoke white.
            if ((dItem.type() == 6 && !dItem.isWideScreen())
                    || ((dItem.type() == 3
                        || dItem.type() == 8) && !dItem.isDoorbellWideScreen()))
            {
                pageOne.setBackgroundColor(getResources().getColor(R.color.transparent));
                pageTwo.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            // pageOne always holds record, snapshot, talk and sound, plus playback unless
            // isPlayBlack() is true.
            pageOne.addView(recordOuter);
            pageOne.addView(snapshotOuter);
            pageOne.addView(talkOuter);
            pageOne.addView(soundContainer);
            boolean playBlack = this.cameraDevice.getCurrentDevice().isPlayBlack();
            if (!playBlack)
                pageOne.addView(playbackContainer);
            // Backlight needs extended flag 9 and ownership; it takes the pageOne slot when
            // playback is absent and otherwise starts pageTwo.
            if (this.cameraDevice.getCurrentDevice().isExtendValid(9, true)
                    && this.cameraDevice.getCurrentDevice().isOwned()
                    )
            {
                if (playBlack) {

                    pageOne.addView(backlightContainer);
                } else {

                    pageTwo.addView(backlightContainer);
                }

            }

            // Owned type 37 devices get cruise, motion, private (when supported), favourite and
            // manage on pageTwo. Reset goes to pageThree when privacy is supported; otherwise it
            // ends pageTwo and the third dot is hidden.
            if (dItem.type() == 37
                    && dItem.isOwned()
                    )
            {
                pageTwo.addView(cruiseContainer);
                pageTwo.addView(motionContainer);
                if (privacySupport)
                    pageTwo.addView(privateContainer);
                pageTwo.addView(favouriteContainer);
                pageTwo.addView(manageContainer);

                if (privacySupport) {
                    indicator2.setVisibility(View.VISIBLE);
                    pageThree.addView(resetOuter);
                } else{
                    indicator2.setVisibility(View.GONE);
                    pageTwo.addView(resetOuter);
                }
            }
            // Alarm and pet always go to pageThree, which is shown only when the device is owned
            // and privacy is supported.
            if(hasAlarmButton()) {
                pageThree.addView(alarmContainer);
            }
            if(hasPetButton()) {
                pageThree.addView(petContainer);
            }

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    Log.e("aaa", "============  "+position);
                    // Keeps the dots in step with the page.
                    indicator0.setSelected(position == 0);
                    indicator1.setSelected(position == 1);
                    indicator2.setSelected(position == 2);

                    // For talk-capable devices the talk item is reported as enabled (arg1 0) on
                    // page 0 and disabled (arg1 4) on pages 1 and 2, with the same event 2097152
                    // codes setItemsEnable uses.
                    if (CameraLiveMediaViewCruise.this.cameraDevice.isSupportTalk()) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = position == 1 || position == 2 ? 4 : 0;
                        eventListener.onMessageEvent(2097152, msg);
                    }

                    if(position == 2) {
                        Message msg = new Message();
                        msg.arg1 = 20;
                        // Page 2 sends arg1 20 only while petMode is odd, which is after an odd
                        // number of pet taps. Every other page sends arg1 10.
                        if(petMode % 2 == 1) {
                            eventListener.onMessageEvent(-8, msg);
                        }
                    }
                    else {
                        Message msg = new Message();
                        msg.arg1 = 10;
                        eventListener.onMessageEvent(-8, msg);
                    }
                }
            });

            // Page order is fixed: pageOne, then pageTwo only for owned devices with children in
            // it, then pageThree for owned devices with privacy support even when pageThree has no
            // children. An owned type 37 device with privacy gets three pages; a device that is
            // not owned gets one page, and the dots are hidden.
            pages.add(pageOne);
            if (dItem.isOwned()) {
                if (pageTwo.getChildCount() > 0) {
                    pages.add(pageTwo);
                    indicatorContainer.setVisibility(View.VISIBLE);
                    indicator0.setSelected(true);
                    indicator1.setSelected(false);
                } else {
                    indicatorContainer.setVisibility(View.GONE);
                }

                if (dItem.isOwned()
                        && privacySupport)
                {
                    pages.add(pageThree);
                }
            } else {
                indicatorContainer.setVisibility(View.GONE);
            }
            // The adapter holds pages by reference, so this notify is what makes the filled list
            // appear.
            viewPager.setPageMargin(0);
            viewPager.getAdapter().notifyDataSetChanged();
        }

        // Runs in both layouts and posts the idle talk hint (event 2097152, what 2).
        if (this.cameraDevice.isSupportTalk()) {
            Message msg = new Message();
            msg.what = 2;
            // isDuplexTalk selects tap-to-toggle talk; otherwise talk lasts while the icon is
            // held. Only one of the two listeners is kept, so both paths never fire for the same
            // gesture.
            if (this.cameraDevice.isDuplexTalk()) {
                msg.obj = getResources().getString(R.string.txt_talkback_click_talk);

                // change to click talk
                talkIcon.setOnTouchListener(null);
                talkIcon.setOnClickListener(this);
            } else {
                msg.obj = getResources().getString(R.string.txt_talkback_hold_talk);

                talkIcon.setOnClickListener(null);
                talkIcon.setOnTouchListener(talkTouchListener);
            }

            eventListener.onMessageEvent(2097152, msg);
        }

        setItemsVisibility(65536, View.GONE);
    }

    /**
     * Cleared while privacy is on (STATUS_START_CRUISE_PRIVATE_ON) and set again when it is off.
     * It gates every page-two and page-three command except the private button, so privacy can
     * still be switched off.
     */
    boolean controlEnabled = true;

    @Override
    public void onClick(View view) {
        // Dispatch compares the clicked view with each control's field by identity, so only the
        // views listed here react to clicks.
        if (view == recordIcon) {
            startRecording();
        } else if (view == snapshotIcon) {
            takeSnapshot();
        } else if (view == talkIcon) {
            // Taps within 500 ms of the last toggle are dropped, because toggleTalk stores its
            // time in cameraDevice.timestamp. A tap 300 ms after a toggle does nothing; one 600 ms
            // after flips talk.
            long temtime = System.currentTimeMillis();
            temtime = temtime - cameraDevice.timestamp;

            if (temtime >= 500)
                toggleTalk();
        } else if (view == playbackIcon) {

            eventListener.sendCommand(1048576);
        } else if (view == soundIcon) {

            // Command 2 asks the listener to switch sound; the icon is then set from the player
            // state, where 3 or 1 shows sound on.
            eventListener.sendCommand(2);

            Logger.logDebugTagged("debug", "mPlayer.getAudioState():" + player.getSoundState());
            if (player.getSoundState() == 3 ||
                player.getSoundState() == 1)
            {
                soundIcon.setImageResource(R.drawable.play_sound_round_on_normal_new);
            } else {
                soundIcon.setImageResource(R.drawable.play_sound_round_off_normal_new);
            }
        }else if (view == exitFullscreenIcon) {
            cameraDevice.toggleOrientationLock();
        } else if (view == multiToSingleIcon) {
            eventListener.sendCommand(33554432);// 多拼/单拼切换
        } else if (view == backlightIcon) {
            // The backlight icon toggles the popup: a showing popup is dismissed, otherwise one is
            // shown.
            if (backLightPopup != null && backLightPopup.isShowing()) {
                dismissBackLightPopup();
            } else {
                showBackLightPopup();
            }
        } else if (view == cruiseButton) {
            // Commands -1 to -7 reach the listener only while controlEnabled is true, except -3
            // for privacy, which is always sent.
            if(controlEnabled) {
                eventListener.sendCommand(-1);
            }
        } else if (view == motionButton) {
            if(controlEnabled) {
                eventListener.sendCommand(-2);
            }
        } else if (view == privateButton) {
            eventListener.sendCommand(-3);

        } else if (view == favouriteButton) {
            if(controlEnabled) {
                eventListener.sendCommand(-4);
            }
        } else if (view == manageButton) {
            if(controlEnabled) {
                eventListener.sendCommand(-5);
            }
        } else if (view == resetContainer) {
            if(controlEnabled) {
                eventListener.sendCommand(-6);
            }
        } else if(view == alarmButton) {
            Log.e("aaa", "点击一键报警");
            if(controlEnabled)
                eventListener.sendCommand(-7);
        }else if(view == petButton) {
            Log.e("aaa", "点击逗宠功能");
            if(controlEnabled) {
                // petMode is incremented first, so the first tap sends what 1, the second sends 0,
                // and so on; onPageSelected reads the parity of the same counter.
                Message msg = new Message();
                msg.what = ++petMode % 2;
                eventListener.onMessageEvent(-8, msg);
            }
        }
    }

    // 按住对讲
    final OnTouchListener talkTouchListener = new OnTouchListener() {
        // Hold to talk: a press begins talk, and a release or cancel ends it. Returning true on an
        // enabled icon consumes the gesture so the up event arrives here; a disabled icon returns
        // false and starts nothing.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.isEnabled()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        beginTalk();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        endTalk();
                        break;
                    default:
                        break;
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Selects the record item (0x200) while the recording player reports state 3 and clears it
     * otherwise; with no recording player it changes nothing.
     */
    public void updateRecordSelection() {
        VideoPlayer recordPlayer = player instanceof SbellPlayer ? ((SbellPlayer) player).getSubPlayer() : player;
        if (recordPlayer != null) {
            int recordState = recordPlayer.getRecordState();
            if (recordState == 3)
                setItemsSelected(0x200, true);
            else
                setItemsSelected(0x200, false);
        }
    }

    /**
     * Counts pet taps; onClick sends its parity, and onPageSelected reads the parity for page 2.
     */
    int petMode = 0;

    /**
     * Handles events sent into the bar: 4096 carries a View visibility value in message.what, and
     * 32768 carries the motion detection state.
     */
    @Override
    public void onMessageEvent(int evtId, Message message) {
        switch (evtId) {
            case 4096:
                hideHandler.removeMessages(MSG_HIDE_LAND_MEDIA);
                if (usePortScreen) {
                    // The portrait layout follows the request only for 9:16 devices.
                    if (cameraDevice.is9vs16Device()) {
                        setVisibility(message.what);
                    }
                } else if (!AppUtils.isLandscape()) {
                    applyVisibility(message.what);
                    // When the single-screen bar is shown and no talk is running, an auto-hide is
                    // queued 2.5 s ahead.
                    if (!multiScreenLand && message.what == View.VISIBLE && !talking) {
                        // 一段时间后自动隐藏底栏
                        hideHandler.sendEmptyMessageDelayed(MSG_HIDE_LAND_MEDIA, hideDelayMs);
                    }
                }
                break;
            case 32768:
            {
                motionDetectState = message.what;
                motionButton.setBackgroundResource(motionDetectState == 1 ? R.drawable.shape_imagview_round_bg_cruise_on : R.drawable.shape_imagview_round_bg_new_media);

                motionIcon.setImageResource(motionDetectState == 1 ? R.drawable.play_lowpower_detect_on : R.drawable.play_lowpower_detect_off);
            } break;
            default:
                break;
        }
    }

    /**
     * Only the portrait-layout view reacts. Statuses 0, 2 and 4 show the bar and 1, 3 and 5 hide
     * it; status 0 sets playback from canTalk(), and every other listed status disables the
     * playback item.
     */
    @Override
    public void onPlayStatusChanged(int status) {
        if (!usePortScreen) {
            return;
        }
        switch (status) {
            case 0: {
                setVisibility(View.VISIBLE);
                setItemsEnable(0x100000, canTalk());
            }
            break;
            case 1: {
                setVisibility(View.GONE);
                setItemsEnable(0x100000, false);
            }
            break;
            case 2: {
                setVisibility(View.VISIBLE);
                setItemsEnable(0x100000, false);
                // Status 2 also opens sound when its state is not 3. For duplex devices it starts
                // talk at once when the play state is 3 and otherwise defers it through
                // pendingTalk.
                if (player.getSoundState() != 3) {
                    player.openSound();
                }
                if (cameraDevice.isDuplexTalk()) {
                    if (player.getPlayState() == 3)
                        toggleTalk();
                    else
                        pendingTalk = true;
                }
            }
            break;
            case 3: {
                setVisibility(View.GONE);
                setItemsEnable(0x100000, false);
            }
            break;
            case 4: {
                setVisibility(View.VISIBLE);
                // Status 4 stops talk on the player directly.
                player.stopTalk();
                setItemsEnable(0x100000, false);
            }
            break;
            case 5: {
                setVisibility(View.GONE);
                setItemsEnable(0x100000, false);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Runs the talk that status 2 deferred; called from STATUS_DO_PLAYING.
     */
    protected void resumePendingAction() {
        if (pendingTalk) {
            toggleTalk();
            pendingTalk = false;
        }
    }

    public boolean getTalking() {
        return talking;
    }

    /**
     * Starts or pauses capture on the current talk recorder; both branches do nothing when no
     * recorder exists. Starting also calls updateActionBarIcon(false) on a LivePlayFragment.
     */
    public void controlTalkAudio(boolean on) {
        if (talkStream != null && on) {
            talkStream.start();

            if (cameraDevice != null && cameraDevice instanceof LivePlayFragment) {
                Log.e("aaa", "手动关闭 ##");
                ((LivePlayFragment) cameraDevice).updateActionBarIcon(false);
                return;
            }
        } else if (talkStream != null && !on) {
            talkStream.pause();

            if (cameraDevice != null && cameraDevice instanceof LivePlayFragment) {
                Log.e("aaa", "手动打开 ##");
            }
        }
    }

    /**
     * Records the toggle time that onClick uses for its 500 ms debounce, then ends or begins talk
     * depending on the flag.
     */
    protected void toggleTalk() {
        cameraDevice.timestamp = System.currentTimeMillis();
        if (talking) {
            endTalk();
        } else {
            beginTalk();
        }
    }

    /**
     * Results of player commands, judged by their handling: 6 and 7 sound, 8 talk start, 9 talk
     * stop, 10 a talk failure report, 13 record start, 14 record stop and 17 a record failure
     * path.
     */
    @Override
    public void onCommandResult(int cmd, boolean success, String resMsg) {
        switch (cmd) {
            case 6:
            case 7: {
                if (success) {
                    // The sound item is selected only when the sound state is 3 after the change.
                    setItemsSelected(2, player.getSoundState() == 3);
                } else {
                    AppUtils.showShortToast(resMsg);
                }
                break;
            }
            // The talk item (0x800) is re-enabled whatever the result. Capture starts only if
            // talking is still true, so a release that ended the session before the reply keeps
            // startTalk from running.
            case 8: {
                if (success) {
                    if (talking) {
                        startTalk();
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.open_talking_failed);
                }
                setItemsEnable(0x800, true);
                break;
            }
            case 9: {
                if (success) {
                    endTalk();
                }
                break;
            }
            case 10: {
                if (!success) {
                    endTalk();
                    // The device text "Talk is not enable" is replaced by a localized tip; any
                    // other message is shown as received.
                    AppUtils.showShortToast(resMsg.equalsIgnoreCase("Talk is not enable")
                            ? context.getResources().getString(R.string.tip_play_talk_switch_not_turnon) : resMsg);
                }
                break;
            }
            case 13: {
                if (success) {
                    updateRecordSelection();
                    if (pendingRecord != null) {
                        // The thumbnail is taken as soon as recording starts, so saveRecording has
                        // an image for the entry.
                        pendingRecord.thumbnail = cameraDevice.captureBitmap(-1, -1);
                    }
                } else {
                    AppUtils.showShortToast(resMsg);
                }
                break;
            }
            case 14: {
                updateRecordSelection();
                // A normal stop passes isEvent true, so the saved item is also posted as event
                // 512.
                saveRecording(success, true);
                break;
            }
            case 17: {
                if (!success) {
                    // A failure here still saves any pending entry, passing true, and deselects
                    // the record item.
                    saveRecording(!success, false);
                    setItemsSelected(0x200, false);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRecordingStopped() {
        controlTalkAudio(false);
        if (pendingRecord != null) {
            saveRecording(true, false);
        }
    }

    @Override
    public void onAudioStateChanged(int cmd, int state) {
        // Only cmd 16 refreshes the record selection; other audio commands are ignored.
        if (cmd != 16) {
            return;
        }
        updateRecordSelection();
    }

    @Override
    public void onDeviceStatusChanged(int status) {
        setItemsEnable(0x100000, canTalk());
    }

    /**
     * Does not call super, so this view keeps its own inflated children; only pageOne, pageTwo and
     * the page list are emptied.
     */
    @Override
    public void removeAllViews() {
        if (pageOne != null) {
            pageOne.removeAllViews();
        }
        if (pageTwo != null) {
            pageTwo.removeAllViews();
        }
        if (pages != null) {
            pages.clear();
        }
    }

    /**
     * Enables or disables each control whose bit is set in idFlag: 0x400 snapshot, 0x200 record,
     * 0x800 talk, 0x100000 playback, 2 sound, 0x400000 backlight. Masks combine bits, for example
     * 3586 = 0x800 + 0x400 + 0x200 + 2 and 1052162 = 3586 + 0x100000. Disabled items keep their
     * image and drop to alpha 100 of 255; null fields are skipped.
     */
    public void setItemsEnable(int idFlag, boolean bEnable) {
        if ((idFlag & 0x400) != 0) {
            if (snapshotIcon != null) {
                snapshotIcon.setEnabled(bEnable);
                if (bEnable) {
                    snapshotIcon.setImageResource(R.drawable.play_snapshot_normal_new);
                    snapshotIcon.setAlpha(255);
                } else {
                    snapshotIcon.setImageResource(R.drawable.play_snapshot_normal_new);
                    snapshotIcon.setAlpha(100);
                }

            }
        }

        if ((idFlag & 0x200) != 0) {
            if (recordIcon != null) {
                recordIcon.setEnabled(bEnable);
                if (bEnable) {
                    recordIcon.setImageResource(R.drawable.play_record_normal_new);
                    recordIcon.setAlpha(255);
                } else {
                    recordIcon.setImageResource(R.drawable.play_record_normal_new);
                    recordIcon.setAlpha(100);
                }
            }
        }

        // The talk bit also reports the state to the listener (event 2097152, what 1) and
        // reapplies the click or touch talk mode, so a duplex setting read here takes effect on
        // the icon.
        if ((idFlag & 0x800) != 0 && talkIcon != null) {
            Message msg = new Message();
            msg.what = 1;
            if (cameraDevice.isSupportTalk()) {
                // The talk item sends 0 when enabled and 4 when disabled. Devices without
                // isSupportTalk always send 4 and get a disabled icon at alpha 100.
                msg.arg1 = bEnable ? 0 : 4;
                if (cameraDevice.isDuplexTalk()) {
                    msg.obj = getResources().getString(R.string.txt_talkback_click_talk);

                    // change to click talk
                    talkIcon.setOnTouchListener(null);
                    talkIcon.setOnClickListener(this);
                } else {
                    msg.obj = getResources().getString(R.string.txt_talkback_hold_talk);

                    talkIcon.setOnClickListener(null);
                    talkIcon.setOnTouchListener(talkTouchListener);

                }
            } else {
                msg.arg1 = 4;
            }
            eventListener.onMessageEvent(2097152, msg);

            // The icon is enabled only when the device supports talk and bEnable is true.
            talkIcon.setEnabled(cameraDevice.isSupportTalk() && bEnable);
            if (cameraDevice.isSupportTalk() && bEnable)
                talkIcon.setAlpha(255);
            else
                talkIcon.setAlpha(100);
        }

        if ((idFlag & 0x100000) != 0) {
            if (playbackIcon != null) {
                playbackIcon.setEnabled(bEnable);
            }
        }

        if ((idFlag & 2) != 0 && soundIcon != null) {
            Logger.logDebugMessage("-----enable:" + bEnable);
            // Enabling sound also requires canShowSnapshot(); when enabled, the image shows off
            // only for sound state 0.
            soundIcon.setEnabled(cameraDevice.canShowSnapshot() && bEnable);
            if (bEnable) {
                if (player.getSoundState() == 0) {
                    soundIcon.setImageResource(R.drawable.play_sound_round_off_normal_new);
                } else {
                    soundIcon.setImageResource(R.drawable.play_sound_round_on_normal_new);
                }
                soundIcon.setAlpha(255);
            } else {
                soundIcon.setImageResource(R.drawable.play_sound_round_off_normal_new);
                soundIcon.setAlpha(100);
            }

        }

        if ((idFlag & 0x400000) != 0 && backlightIcon != null) {
            backlightIcon.setEnabled(bEnable);
            backlightIcon.setAlpha(bEnable ? 255 : 100);
        }
    }

    /**
     * Only the sound bit (2) is honoured.
     */
    public void setItemsImageRes(int idFlag, int imageRes) {
        if ((idFlag & 2) != 0 && soundIcon != null) {
            soundIcon.setImageResource(imageRes);
        }

    }

    /**
     * Sets the selected state for the flagged items with the same bit layout as setItemsEnable;
     * the record item also swaps to its _on image while selected. The snapshot and playback bits
     * are ignored here.
     */
    public void setItemsSelected(int idFlag, boolean bSelected) {
        if ((idFlag & 0x200) != 0 && recordIcon != null) {
            recordIcon.setSelected(bSelected);

            if (recordButton != null) {
                recordButton.setSelected(bSelected);
                if (bSelected) {
                    recordIcon.setImageResource(R.drawable.play_record_normal_new_on);
                } else {
                    recordIcon.setImageResource(R.drawable.play_record_normal_new);
                }
            }
        }

        if ((idFlag & 0x800) != 0 && talkIcon != null) {
            talkIcon.setSelected(bSelected);
        }

        if ((idFlag & 2) != 0 && soundIcon != null) {
            soundIcon.setSelected(bSelected);
        }

        if ((idFlag & 0x400000) != 0 && backlightIcon != null) {
            backlightIcon.setSelected(bSelected);
        }
    }

    /**
     * Shows or hides each flagged icon together with its outer cell so the row reflows; backlight
     * is left alone when cameraDevice is a LiveSingleFragment.
     */
    public void setItemsVisibility(int idFlag, int visibility) {
        if ((idFlag & 0x400) != 0 && snapshotIcon != null) {
            snapshotIcon.setVisibility(visibility);

            if (snapshotOuter != null) {
                snapshotOuter.setVisibility(visibility);
            }
        }

        if ((idFlag & 0x200) != 0 && recordIcon != null) {
            recordIcon.setVisibility(visibility);

            if (recordOuter != null) {
                recordOuter.setVisibility(visibility);
            }
        }

        if ((idFlag & 0x800) != 0 && talkIcon != null) {
            talkIcon.setVisibility(visibility);

            if (talkOuter != null) {
                talkOuter.setVisibility(visibility);
            }

        }

        if ((idFlag & 2) != 0 && soundIcon != null) {
            soundIcon.setVisibility(visibility);

            if (soundContainer != null) {
                soundContainer.setVisibility(visibility);
            }
        }

        if ((idFlag & 0x400000) != 0 && backlightIcon != null && !(cameraDevice instanceof LiveSingleFragment))  {
            backlightIcon.setVisibility(visibility);

            if (backlightContainer != null) {
                backlightContainer.setVisibility(visibility);
            }
        }
    }

    /**
     * Changes only the flag; the icon, animation and audio are not touched.
     */
    public void setTalking(boolean bTalking) {
        talking = bTalking;
    }

    @Override
    public void onScreenOrientationChanged(Configuration newConfig) {
        setScreenState(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDeviceChanged(DeviceItem device) {
    }

    /**
     * Maps each video play status to control states and, for the cruise, privacy, alarm and pet
     * statuses, to button looks.
     */
    @Override
    public void onVideoStatusChanged(PlayStatusCodes.PlayStatus playstatus) {
        Logger.logDebugMessage("VideoPlayStatus:" + playstatus);
        switch (playstatus) {
            case STATUS_INITIAL: {
                // INITIAL disables 1052162, the media items plus playback; START_PLAY disables
                // 3586 and leaves playback as it was.
                setItemsEnable(1052162, false);

            }
            break;
            case STATUS_START_PLAY: {
                setItemsEnable(3586, false);
            }
            break;
            case STATUS_DO_PLAYING: {
                Logger.logDebugTagged("debug", "mPlayer.getAudioState():" + player.getSoundState());
                // Once playing, the media items are enabled, sound and record selection are
                // synced, and any deferred duplex talk runs.
                setItemsEnable(3586, true);
                setItemsSelected(2, player.getSoundState() == 3);
                updateRecordSelection();
                resumePendingAction();
            }
            break;
            case STATUS_PAUSE_PLAYING:
            case STATUS_CHANGE_STREAM: {
                // Pause and stream change end any talk and disable only sound.
                endTalk();
                setItemsEnable(2, false);
                break;
            }
            case STATUS_STOP_PLAYING: {
                setItemsEnable(3586, false);
                setItemsSelected(2, player.getSoundState() == 3);
                endTalk();
                updateRecordSelection();
            }
            break;
            case STATUS_UPDATE_DEV_INFO:
            case STATUS_REFRESH_DEV_INFO: {
                setItemsEnable(0x100000, canTalk());
            }
            break;
            // Every failure, sleep, offline or timeout status disables the media items and stops a
            // recording that is in state 3.
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_PLAY_FAILED:
            case STATUS_WAKE_UP_FAILED:
            case STATUS_SLEEP:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_OFFLINE:
            case STATUS_CAMERA_OFF:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_CONNECTION_BROKEN: {
                setItemsEnable(3586, false);
                if (player.getRecordState() == 3) {
                    player.stopRecord();
                }
            }
            break;
            // The cruise, trace, alarm and pet statuses switch the button background between the
            // normal and cruise_on shapes, and for cruise and trace the icon as well.
            case STATUS_START_CRUISE_ON: {
                Log.e("aaa", "===================  ");
                cruiseButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                cruiseIcon.setImageResource(R.drawable.icon_liveview_cruise_on);
            }
            break;
            case STATUS_START_CRUISE_OFF: {
                Log.e("aaa", "===================  ");
                cruiseButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                cruiseIcon.setImageResource(R.drawable.icon_liveview_cruise_off);
            }
            break;
            case STATUS_START_CRUISE_TRACE_ON: {
                Log.e("aaa", "===================  ");
                motionButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                motionIcon.setImageResource(R.drawable.play_lowpower_detect_on);
            }
            break;
            case STATUS_START_CRUISE_TRACE_OFF: {
                motionButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                motionIcon.setImageResource(R.drawable.play_lowpower_detect_off);
            }
            break;
            // Privacy off restores full alpha on the page-two and page-three icons, allows their
            // commands again, and enables all media items and playback.
            case STATUS_START_CRUISE_PRIVATE_OFF: {
                privateButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                privateIcon.setImageResource(R.drawable.icon_liveview_private_on);

                cruiseIcon.setAlpha(255);
                motionIcon.setAlpha(255);
                favouriteIcon.setAlpha(255);
                manageIcon.setAlpha(255);
                resetIcon.setAlpha(255);
                alarmIcon.setAlpha(255);
                petIcon.setAlpha(255);
                controlEnabled = true;
                setItemsEnable(1052162, true);
                setItemsEnable(0x100000, true);
            }
            break;
            // Privacy on disables 1052162 and then re-enables 0x100000, so of the flagged items
            // only playback stays usable. The page-two and page-three icons dim, and
            // controlEnabled blocks their commands.
            case STATUS_START_CRUISE_PRIVATE_ON: {
                privateButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                privateIcon.setImageResource(R.drawable.icon_liveview_private_off);
                setItemsEnable(1052162, false);

                cruiseIcon.setAlpha(100);
                motionIcon.setAlpha(100);
                favouriteIcon.setAlpha(100);
                manageIcon.setAlpha(100);
                resetIcon.setAlpha(100);
                alarmIcon.setAlpha(100);
                petIcon.setAlpha(100);
                controlEnabled = false;
                setItemsEnable(0x100000, true);
            }
            break;
            case STATUS_ALARM_ON: {
                alarmButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
            }
            break;
            case STATUS_ALARM_OFF: {
                alarmButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
            }
            break;
            case STATUS_PET_ON: {
                petButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
            }
            break;
            case STATUS_PET_OFF: {
                petButton.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
            }
            break;
            default:
                break;
        }
    }


    /**
     * Serves the prebuilt page views: instantiateItem attaches the view at a position and returns
     * it as the key, so isViewFromObject can compare by identity, and destroyItem detaches it
     * again. The list is shared with the outer class.
     */
    private class ListPagerAdapter extends PagerAdapter {
        private List items;

        public ListPagerAdapter(List items) {
            this.items = items;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) items.get(position));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView((View) items.get(position));
            return items.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Talk event 1 disables talk, snapshot and record (3584 = 0x800 + 0x400 + 0x200); events 2 and
     * 3 refresh the record selection and save any pending recording as successful.
     */
    @Override
    public void onTalkEvent(int event, String msg) {
        switch (event) {
            case 1: {
                setItemsEnable(3584, false);
                break;
            }
            case 2:
            case 3: {
                updateRecordSelection();
                saveRecording(true, false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * True only for feature brands whose current device lists "show-alarm-button" in feature_list;
     * an empty list gives false.
     */
    public boolean hasAlarmButton() {
        if (BrandConfig.isFeatureBrand()) {
            return !TextUtils.isEmpty(cameraDevice.getCurrentDevice().feature_list) && cameraDevice.getCurrentDevice().feature_list.contains("show-alarm-button");
        }
        return false;
    }

    /**
     * True only for feature brands whose device_capacities contain "5a"; every other brand gets
     * false.
     */
    public boolean hasPetButton() {
        if (BrandConfig.isFeatureBrand()) {
            return cameraDevice.getCurrentDevice().device_capacities.contains("5a");
        }
        return false;
    }
}
