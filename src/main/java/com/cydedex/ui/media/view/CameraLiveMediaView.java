/*
 * Builds and drives the row of live-view controls (record, snapshot, talk, sound, playback,
 * backlight, motion detection, spotlight, privacy and alarm) shown under or over a camera stream.
 * In portrait the buttons are created in code and spread over one or two swipeable pages; in
 * landscape they come from an inflated layout and hide themselves after a delay. bindDevice must
 * run first: it stores the presenter, player and event listener that almost every other method
 * uses, and it decides which buttons each device gets. Player and command callbacks then move the
 * buttons through enabled and selected states by bit mask. Recording, two-way talk and spotlight
 * are small state machines that are split between a request method and the callback that confirms
 * it.
 */
package com.cydedex.ui.media.view;

import audio.AudioRecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.common.AnimationFrames;
import com.cydedex.cruise.SnapshotTipDialog3;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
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

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import account.DaoTaskRunner;
import account.MediaDao;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.playback.LivePlayFragment;
import app.media.MediaUtils;
import app.multicamera.LiveSingleFragment;
import app.multicamera.SimpleCameraPlayLiveFragment;
import app.playback2.BasePlayFragment;
import app.playback2.PlayerFragment;
import app.player.PlayStatusCodes;
import app.player.PlayerCallback;
import app.schedule2.ScheduleManager;
import cydedex.storage.StorageConfig;
import app.upload.VideoUploader;
import app.util2.AppUtils;
import app.util2.FileNameUtil;
import app.util2.JsonUtil;
import app.util2.PermissionHelper;
import app.util2.StorageUtils;
import app.util2.UrlUtils;

public class CameraLiveMediaView extends LinearLayout implements View.OnClickListener, PlayStatusCodes {
  private final String LOG_TAG = "CameraLiveMediaView";
  private Context context;
  /**
   * True from beginTalk until stopTalk. While it is set, the auto-hide timer leaves the landscape
   * controls alone, and a successful talk-open reply (command 8) goes on to start the microphone.
   */
  private boolean isTalking = false;
  /**
   * Set when a duplex device reaches play state 2 before the player itself reports state 3. The
   * talk session is then opened later by resumePendingTalk, once STATUS_DO_PLAYING arrives.
   */
  private boolean pendingTalkResume = false;
  private final LinkedBlockingDeque messageQueue = new LinkedBlockingDeque();
  private DevicePlayer devicePlayer;
  private PlayerFragment devicePresenter;
  private PlayerCallback eventListener;
  /**
   * Read once from the view's XML attribute and never changed afterwards. It chooses between the
   * code-built portrait pager and the inflated landscape layout, so many fields exist in only one
   * of the two modes.
   */
  private boolean isPortrait = true;
  private ImageView recordButton;
  private AnimateImage talkButton;
  private ImageView snapshotButton;
  private ImageView playbackButton;
  private ImageView soundButton;
  private ImageView multiToSingleButton;
  private ImageView exitFullscreenButton;
  private ImageView detectButton;
  private ImageView spotlightButton;
  private ImageView privacyIcon;
  /**
   * Only matters in landscape. When set, showing and hiding act on landContainer instead of on the
   * whole view, and the exit and multi-to-single buttons are left in place.
   */
  private boolean isMultiScreenLand = false;
  private AudioRecorder audioTalker;
  private DeviceAccSetEngine deviceAccEngine;
  /**
   * Holds 0 or 1, as reported by the server or by a message with code 32768. A click asks the
   * server for (state + 1) % 2 and flips the local copy only after the request succeeds.
   */
  int motionDetectionState;
  /**
   * Holds 1 when the spotlight is on. It changes only when the light engine replies, never when
   * the button is clicked, so the request and the icon stay in step.
   */
  int spotlightState;
  private LinearLayout backlightButtonLayout;
  private ImageView backlightButton;
  private BackLightSetPopupWnd backlightPopup;
  private ViewPager viewPager;
  private View indicatorContainer;
  private ImageView indicator0;
  private ImageView indicator1;
  private LinearLayout portraitControlsPage;
  private LinearLayout portraitSecondPage;
  /**
   * The same list object is handed to ViewPagerAdapter, so adding pages to it here and then
   * calling notifyDataSetChanged is how pages reach the pager.
   */
  private ArrayList pageViews;
  /**
   * Stays empty unless the bound device is low-power. getLightStatus sends nothing while it is
   * empty.
   */
  private String physicalId="";
  private LinearLayout privacyContainer;
  private LinearLayout privacyButtonLayout;
  private LinearLayout backlightContainer;
  private LinearLayout spotlightButtonLayout;
  private LinearLayout detectButtonContainer;
  private LinearLayout recordButtonContainer;
  private LinearLayout recordButtonLayout;
  private LinearLayout talkButtonContainer;
  private LinearLayout talkButtonLayout;
  private LinearLayout snapshotButtonContainer;
  private LinearLayout snapshotButtonLayout;
  private LinearLayout playbackButtonLayout;
  private LinearLayout playbackContainer;

  private LinearLayout alarmContainer;
  private LinearLayout alarmButtonLayoutPortrait;
  private ImageView alarmIcon;
  private LinearLayout detectButtonLayout;
  private LinearLayout spotlightContainer;

  private LinearLayout soundButtonLayout;
  private LinearLayout soundButtonContainer;

  private DeviceAccSetEngine.SetResultCallback lightSetCallback;

  /**
   * Time of the last spotlight set request. Starting at -1 makes the first request pass the 1000
   * ms throttle in setLightStatus whatever the clock reads.
   */
  long lastLightUpdateTime=-1;


  /**
   * Request codes for the READ_MEDIA_VIDEO prompt. Android hands them back to the activity's
   * permission-result callback, which tells record requests apart from snapshot requests.
   */
  final int REQUEST_CODE_RECORD = 246;
  final int REQUEST_CODE_SNAPSHOT = 248;

  /**
   * Frame grabbed when recording starts. Once the MP4 conversion finishes it is shown in a
   * short-lived preview dialog. It is separate from pendingSnapshot.thumbnail, which is stored
   * with the media record and then recycled.
   */
  Bitmap thumbnailBitmap = null;

  public CameraLiveMediaView(Context context) {
    this(context, null);
  }


  /**
   * Clears the reference as well as dismissing, so the next showBacklightPopup builds a new popup
   * window.
   */
  private void dismissBacklightPopup() {
    if (backlightPopup != null)
      backlightPopup.dismiss();

    backlightPopup = null;
  }

  public CameraLiveMediaView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Reads the two styleable flags and then builds either the portrait pages or the landscape
   * layout. The portrait branch returns early, so the landscape lookups and click bindings never
   * run in portrait mode.
   */
  public CameraLiveMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    TypedArray array = context.obtainStyledAttributes(attrs, AppResources.styleable.CameraLivemediaView);
    isPortrait = array.getBoolean(AppResources.styleable.CameraLivemediaView_clv_is_use_port_screen, isPortrait);
    isMultiScreenLand = array.getBoolean(AppResources.styleable.CameraLivemediaView_clv_is_in_multi_screen_land, isMultiScreenLand);
    array.recycle();
    if (isPortrait) {
      View.inflate(context, AppResources.layout.media_view_camera_live_media, this);
      viewPager = findViewById(AppResources.id.view_pager);
      indicatorContainer = findViewById(AppResources.id.indicator_container);
      indicator0 = findViewById(AppResources.id.indicator_0);
      indicator1 = findViewById(AppResources.id.indicator_1);

      portraitControlsPage = new LinearLayout(context);
      portraitControlsPage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      portraitControlsPage.setOrientation(HORIZONTAL);
      portraitControlsPage.setGravity(Gravity.CENTER_VERTICAL);
      // 5.28 is the sum of the first-page weights: record 1 + snapshot 1 + talk 1.28 + sound 1 +
      // playback 1. The larger talk button gets a proportionally wider slot.
      portraitControlsPage.setWeightSum(5.28f);
      portraitControlsPage.setBackgroundColor(getResources().getColor(AppResources.color.smoke_white));

      portraitSecondPage = new LinearLayout(context);
      portraitSecondPage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      portraitSecondPage.setOrientation(HORIZONTAL);
      portraitSecondPage.setGravity(Gravity.CENTER_VERTICAL);
      // The second page splits into five equal slots, one for each optional control that can land
      // there.
      portraitSecondPage.setWeightSum(5.0f);
      portraitSecondPage.setBackgroundColor(getResources().getColor(AppResources.color.smoke_white));

      privacyContainer = new LinearLayout(context);
      privacyContainer.setGravity(Gravity.CENTER);
      privacyContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
      privacyButtonLayout = new LinearLayout(context);
      privacyButtonLayout.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
      privacyButtonLayout.setEnabled(true);
      privacyButtonLayout.setGravity(Gravity.CENTER);
      privacyButtonLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      privacyButtonLayout.setOnClickListener(this);
      privacyIcon = new ImageView(context);
      privacyIcon.setImageResource(AppResources.drawable.icon_liveview_private_on);
      privacyIcon.setEnabled(true);
      privacyIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
      privacyButtonLayout.addView(privacyIcon);
      privacyContainer.addView(privacyButtonLayout);

      alarmContainer = new LinearLayout(context);
      alarmContainer.setGravity(Gravity.CENTER);
      alarmContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
      alarmButtonLayoutPortrait = new LinearLayout(context);
      alarmButtonLayoutPortrait.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
      alarmButtonLayoutPortrait.setEnabled(true);
      alarmButtonLayoutPortrait.setGravity(Gravity.CENTER);
      alarmButtonLayoutPortrait.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      alarmButtonLayoutPortrait.setOnClickListener(this);
      alarmIcon = new ImageView(context);
      alarmIcon.setImageResource(AppResources.drawable.devset_alarm_off);
      alarmIcon.setEnabled(true);
      alarmIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
      alarmButtonLayoutPortrait.addView(alarmIcon);
      alarmContainer.addView(alarmButtonLayoutPortrait);

      // The adapter starts out with an empty list. bindDevice fills pageViews after it has learned
      // the device's capabilities.
      buildPortraitControls();
      pageViews = new ArrayList<>();
      viewPager.setAdapter(new ViewPagerAdapter(pageViews));
      return;
    }
    // In landscape the buttons come from XML ids. The portrait-only containers (privacy, alarm,
    // sound, backlight, detect, spotlight) stay null here, which is why later methods null-check
    // the views they touch.
    View.inflate(context, AppResources.layout.media_view_camera_live_media_land, this);
    landContainer = findViewById(AppResources.id.rl_container);
    recordButton = findViewById(AppResources.id.item_record);
    talkButton = findViewById(AppResources.id.item_talk);
    snapshotButton = findViewById(AppResources.id.item_snapshot);
    multiToSingleButton = findViewById(AppResources.id.iv_multi_to_single);
    exitFullscreenButton = findViewById(AppResources.id.iv_exit_fullscreen);
    recordButtonContainer = findViewById(AppResources.id.ll_record_out);
    recordButtonLayout = findViewById(AppResources.id.ll_record);
    talkButtonContainer = findViewById(AppResources.id.ll_talk_out);
    talkButtonLayout = findViewById(AppResources.id.ll_talk);
    snapshotButtonContainer = findViewById(AppResources.id.ll_snapshot_out);
    snapshotButtonLayout = findViewById(AppResources.id.ll_snapshot);
    recordButton.setOnClickListener(this);
    talkButton.setOnClickListener(this);
    snapshotButton.setOnClickListener(this);
    multiToSingleButton.setOnClickListener(this);
    exitFullscreenButton.setOnClickListener(this);
  }

  /**
   * Synchronized together with releaseEngine, so an engine swap and a release cannot interleave.
   * Any earlier engine is destroyed first. After the callback is attached, the current spotlight
   * state is queried at once.
   */
  private synchronized void initLightEngine(){
    if(deviceAccEngine != null)
     releaseEngine();
    deviceAccEngine = new DeviceAccSetEngine(physicalId);
    lightSetCallback = new DeviceAccSetEngine.SetResultCallback() {
      @Override
      public void onSetResult(int errCode, boolean b, String retJson) {
      // A query reply carries the key "spotlight_switch" with the actual state. A set reply also
      // contains that text inside "spotlight_switch_result", but this branch only acts when the
      // exact key is present. Parse errors are swallowed and leave the state as it was.
      if(retJson.contains("spotlight_switch"))
        {
          try {
            JSONObject jsonObject=new JSONObject(retJson);
            if(jsonObject.has("spotlight_switch")){
              Log.e("aaa","查询灯光     "+retJson);

              spotlightState = jsonObject.getInt("spotlight_switch");
              spotlightButtonLayout.setSelected(spotlightState== 1);
              spotlightButton.setImageResource(spotlightState == 1 ?
                  AppResources.drawable.play_lowpower_light_on : AppResources.drawable.play_lowpower_light_off);
            }

          }catch (Exception ex){}
        }
        // A set reply only counts when desc is "common set ok", result_reason is "OK" and
        // spotlight_switch_result is "ok". Only then is the state flipped, because setLightStatus
        // always asks for the opposite of the current state.
        if (retJson.contains("spotlight_switch_result")) {
          try {
            JSONObject jsonObject = new JSONObject(retJson);
            if (jsonObject.getString("desc").equals("common set ok")) {
              if (jsonObject.getString("result_reason").equals("OK")) {
                if (jsonObject.getString("spotlight_switch_result").equals("ok")) {
                  if(spotlightState!=1)
                    spotlightState = 1;
                  else
                    spotlightState = 0;
                  spotlightButtonLayout.setSelected(spotlightState== 1);
                  spotlightButton.setImageResource(spotlightState == 1 ?
                      AppResources.drawable.play_lowpower_light_on : AppResources.drawable.play_lowpower_light_off);
                }
              }
            }
          } catch (Exception ex) { }
        }
      }
    };
    deviceAccEngine.setCallback(lightSetCallback);
    getLightStatus();
  }


  /**
   * Must be called before any click or status callback, because those use eventListener,
   * devicePresenter and devicePlayer without null checks. Low-power devices also start the light
   * engine and fetch motion detection here. In portrait, the pages are then filled in a fixed
   * order that decides where each button sits.
   */
  @Override
  public void bindDevice(PlayerFragment presenter, DevicePlayer player, PlayerCallback l) {
    eventListener = l;
    devicePresenter = presenter;
    devicePlayer = player;

    if(devicePresenter.getCurrentDevice().isLowpowerDevice()) {
      physicalId = devicePresenter.getCurrentDevice().physical_id;
      initLightEngine();
      getMotionDetection();
    }

    if (isPortrait) {
      DeviceItem deviceItem = devicePresenter.getCurrentDevice();


      // low-power devices with capability 56 get the spotlight button in its own container
      if (deviceItem.isLowpowerDevice() && deviceItem.device_capacities.contains("56")) {

        // spotlightButton is never placed into its layout when the controls are built. For
        // low-power devices with capability "56" it is attached here, after both wrappers are
        // emptied, so a second bind does not add a child that already has a parent.
        spotlightButtonLayout.removeAllViews();
        spotlightContainer.removeAllViews();

        spotlightButtonLayout.addView(spotlightButton);
        spotlightContainer.addView(spotlightButtonLayout);

      }


      // Device type 6 without a wide screen, or types 3 and 8 without a wide doorbell screen, get
      // see-through page backgrounds instead of the smoke-white set when the controls were built.
      if((deviceItem.type() == 6 && !deviceItem.isWideScreen())
          ||((deviceItem.type() == 3  || deviceItem.type() ==8 )&& !deviceItem.isDoorbellWideScreen())) {
        portraitControlsPage.setBackgroundColor(getResources().getColor(AppResources.color.transparent));

        portraitSecondPage.setBackgroundColor(getResources().getColor(AppResources.color.transparent));
      }

      // The first page always holds record, snapshot, talk and sound, in that order. Playback and
      // backlight are then added according to the device flags below.
      portraitControlsPage.addView(recordButtonContainer);
      portraitControlsPage.addView(snapshotButtonContainer);
      portraitControlsPage.addView(talkButtonContainer);

      //添加静音按钮
      portraitControlsPage.addView(soundButtonContainer);

      boolean isPlayBlack = devicePresenter.getCurrentDevice().isPlayBlack();


      if (!isPlayBlack)
        portraitControlsPage.addView(playbackContainer);

      // Backlight needs extension 9 and an owned device. When playback is hidden (isPlayBlack)
      // backlight takes its place on the first page; otherwise it goes to the second page.
      if (devicePresenter.getCurrentDevice().isExtendValid(9, true) && devicePresenter.getCurrentDevice().isOwned()) {

        if (isPlayBlack) {
          portraitControlsPage.addView(backlightContainer);
        } else {
          portraitSecondPage.addView(backlightContainer);
        }
      }


      // Only type 36 gets the motion-detection button. The spotlight container is added only when
      // extension 21 is also valid.
      if(devicePresenter.getCurrentDevice().type() ==36 ){

        portraitSecondPage.addView(detectButtonLayout);


        if(devicePresenter.getCurrentDevice().isExtendValid(21, true)){

          portraitSecondPage.addView(spotlightContainer);
        }

      }

      if(isNvSensitivityEnabled()) {
        portraitSecondPage.addView(privacyContainer);
      }

      if(isAlarmButtonEnabled()){
        portraitSecondPage.addView(alarmContainer);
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
          indicator0.setSelected(position == 0);
          indicator1.setSelected(position == 1);
          // arg1 carries View.VISIBLE (0) on the first page and View.INVISIBLE (4) on the second,
          // so the talk hint is shown only beside the page that holds the talk button.
          if (devicePresenter.isSupportTalk()) {
            Message message = new Message();
            message.what = 1;
            message.arg1 = position == 1 ? 4 : 0;
            eventListener.sendMessage(2097152, message);
          }
        }
      });
      pageViews.add(portraitControlsPage);
      // The second page and its dots are only used when at least one optional control was added to
      // it. Otherwise the pager has a single page and the dots are gone.
      if (portraitSecondPage.getChildCount() > 0) {
        pageViews.add(portraitSecondPage);
        indicatorContainer.setVisibility(VISIBLE);

        indicator0.setSelected(true);
        indicator1.setSelected(false);

      } else {
        indicatorContainer.setVisibility(GONE);

      }
      viewPager.setPageMargin(0);
      viewPager.getAdapter().notifyDataSetChanged();
    }
    // Duplex devices toggle talk with a click. Others use press-and-hold through
    // talkTouchListener. Clearing the other listener stops one gesture from firing both paths, and
    // the matching hint text goes out with message code 2.
    if (devicePresenter.isSupportTalk()) {
      Message message = new Message();
      message.what = 2;
      if (devicePresenter.isDuplexTalk()) {
        message.obj = getResources().getString(AppResources.string.txt_talkback_click_talk);
        talkButton.setOnTouchListener(null);
        talkButton.setOnClickListener(this);
      } else {
        message.obj = getResources().getString(AppResources.string.txt_talkback_hold_talk);
        talkButton.setOnClickListener(null);
        talkButton.setOnTouchListener(talkTouchListener);
      }
      eventListener.sendMessage(2097152, message);
    }
    setItemsVisibility(65536, GONE);
  }

  /**
   * Press-and-hold talk: ACTION_DOWN opens the session and ACTION_UP or ACTION_CANCEL closes it.
   * Returning true while enabled keeps the rest of the gesture coming to this listener; a disabled
   * button passes the gesture on.
   */
  final View.OnTouchListener talkTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (v.isEnabled()) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            beginTalk();
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            stopTalk();
            break;
        }
        return true;
      }
      return false;
    }
  };
  /**
   * Called when STATUS_DO_PLAYING arrives. It starts the talk session that play state 2 put off,
   * and clears the flag so it happens only once.
   */
  protected void resumePendingTalk() {
    if (pendingTalkResume) {
      toggleTalk();
      pendingTalkResume = false;
    }
  }

  /**
   * Stamps the presenter's timestamp, which the talk click handler uses to drop clicks that arrive
   * within 500 ms of a toggle.
   */
  protected void toggleTalk() {
    devicePresenter.timestamp = System.currentTimeMillis();
    if (isTalking) {
      stopTalk();
    } else {
      beginTalk();
    }
  }

  /**
   * Each control is built from three views: an outer weighted container that claims the page slot,
   * a round-background layout, and the icon. The outer containers are what bindDevice adds to the
   * pages, so a control exists here even if bindDevice never shows it.
   */
  private void buildPortraitControls() {
    recordButtonContainer = new LinearLayout(context);
    recordButtonContainer.setGravity(Gravity.CENTER);
    recordButtonContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    recordButtonLayout = new LinearLayout(context);
    recordButtonLayout.setOnClickListener(this);
    recordButtonLayout.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
    recordButtonLayout.setEnabled(true);
    recordButtonLayout.setGravity(Gravity.CENTER);
    recordButtonLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    recordButton = new ImageView(context);
    recordButton.setOnClickListener(this);
    recordButton.setImageResource(AppResources.drawable.play_record_normal_new);
    recordButton.setEnabled(true);
    recordButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    recordButtonLayout.addView(recordButton);

    recordButtonContainer.addView(recordButtonLayout);

    snapshotButtonContainer = new LinearLayout(context);
    snapshotButtonContainer.setGravity(Gravity.CENTER);
    snapshotButtonContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    snapshotButtonLayout = new LinearLayout(context);
    snapshotButtonLayout.setOnClickListener(this);
    snapshotButtonLayout.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
    snapshotButtonLayout.setEnabled(true);
    snapshotButtonLayout.setGravity(Gravity.CENTER);
    snapshotButtonLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    snapshotButton = new ImageView(context);
    snapshotButton.setOnClickListener(this);
    snapshotButton.setImageResource(AppResources.drawable.play_snapshot_normal_new);
    snapshotButton.setEnabled(true);
    snapshotButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    snapshotButtonLayout.addView(snapshotButton);

    snapshotButtonContainer.addView(snapshotButtonLayout);

    talkButtonContainer = new LinearLayout(context);
    talkButtonContainer.setGravity(Gravity.CENTER);
    // The 1.28 weight matches the 1.28 counted in the first page's weight sum of 5.28.
    talkButtonContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.28f));
    talkButtonLayout = new LinearLayout(context);
    talkButtonLayout.setOnClickListener(this);
    talkButtonLayout.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media_talk);
    talkButtonLayout.setEnabled(true);
    talkButtonLayout.setGravity(Gravity.CENTER);
    talkButtonLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    talkButton = new AnimateImage(context);
    talkButton.setOnClickListener(this);
    talkButton.setImageResource(AppResources.drawable.talk_icon_normal_new);
    talkButton.setEnabled(true);
    talkButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.28f));
    talkButtonLayout.addView(talkButton);

    talkButtonContainer.addView(talkButtonLayout);

    playbackContainer = new LinearLayout(context);
    playbackContainer.setGravity(Gravity.CENTER);
    playbackContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    playbackButtonLayout = new LinearLayout(context);
    playbackButtonLayout.setOnClickListener(this);
    playbackButtonLayout.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
    playbackButtonLayout.setEnabled(true);
    playbackButtonLayout.setGravity(Gravity.CENTER);
    playbackButtonLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    playbackButton = new ImageView(context);
    playbackButton.setOnClickListener(this);
    playbackButton.setImageResource(AppResources.drawable.play_playback);
    playbackButton.setEnabled(true);
    playbackButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    playbackButtonLayout.addView(playbackButton);

    playbackContainer.addView(playbackButtonLayout);



    detectButtonLayout = new LinearLayout(context);
    detectButtonLayout.setGravity(Gravity.CENTER);
    detectButtonLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    detectButtonContainer = new LinearLayout(context);
    detectButtonContainer.setOnClickListener(this);
    detectButtonContainer.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
    detectButtonContainer.setEnabled(true);
    detectButtonContainer.setGravity(Gravity.CENTER);
    detectButtonContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    detectButton = new ImageView(context);
    detectButton.setOnClickListener(this);
    detectButton.setImageResource(AppResources.drawable.play_lowpower_detect_off_new);
    detectButton.setEnabled(true);
    detectButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    detectButtonContainer.addView(detectButton);

    detectButtonLayout.addView(detectButtonContainer);
    spotlightContainer = new LinearLayout(context);
    spotlightContainer.setGravity(Gravity.CENTER);
    spotlightContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    spotlightButtonLayout = new LinearLayout(context);
    spotlightButtonLayout.setOnClickListener(this);
    spotlightButtonLayout.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
    spotlightButtonLayout.setEnabled(true);
    spotlightButtonLayout.setGravity(Gravity.CENTER);
    spotlightButtonLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    // The spotlight icon is only created here. bindDevice attaches it to spotlightButtonLayout
    // when the device qualifies.
    spotlightButton = new ImageView(context);
    spotlightButton.setOnClickListener(this);
    spotlightButton.setImageResource(AppResources.drawable.play_lowpower_light_off);
    spotlightButton.setEnabled(true);
    spotlightButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));


    //------  声音按钮
    soundButtonContainer = new LinearLayout(context);
    soundButtonContainer.setGravity(Gravity.CENTER);
    soundButtonContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    soundButtonLayout = new LinearLayout(context);
    soundButtonLayout.setOnClickListener(this);
    soundButtonLayout.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
    soundButtonLayout.setEnabled(true);
    soundButtonLayout.setGravity(Gravity.CENTER);
    soundButtonLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    soundButton = new ImageView(context);
    soundButton.setOnClickListener(this);
    soundButton.setImageResource(AppResources.drawable.play_sound_round_off_normal_new);
    // The sound button starts disabled. setItemsEnable with the sound bit enables it once playback
    // begins.
    soundButton.setEnabled(false);
    soundButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    soundButtonLayout.addView(soundButton);

    soundButtonContainer.addView(soundButtonLayout);

    backlightContainer = new LinearLayout(context);
    backlightContainer.setGravity(Gravity.CENTER);
    backlightContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    backlightButtonLayout = new LinearLayout(context);
    backlightButtonLayout.setOnClickListener(this);
    backlightButtonLayout.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
    backlightButtonLayout.setEnabled(true);
    backlightButtonLayout.setGravity(Gravity.CENTER);
    backlightButtonLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    backlightButton = new ImageView(context);
    backlightButton.setOnClickListener(this);
    backlightButton.setImageResource(AppResources.drawable.devset_backlight_adjustment_new);
    backlightButton.setEnabled(true);
    backlightButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    backlightButtonLayout.addView(backlightButton);

    backlightContainer.addView(backlightButtonLayout);
  }

  /**
   * Playback needs a playback or cloud recording source, or a device of type 30 or 14, and in
   * every case no call may be active. With an incoming or ongoing call the playback control stays
   * disabled.
   */
  private boolean isControlsEnabled() {
    return (devicePresenter.canPlaybackRecord() || devicePresenter.canUseCloudRecord() ||
        devicePresenter.deviceItem.type()== 30 ||
        devicePresenter.deviceItem.type() == 14) && CallingController.getInstance().getCallState() ==CallingController.CALL_STATE_NULL;
  }

  /**
   * Sends each click to its handler by comparing the view reference. The record icon calls
   * takeSnapshot, which starts or stops video recording; the snapshot icon calls saveSnapshotItem.
   * Playback, sound, multi-to-single, privacy (-3) and alarm (-7) are passed to the event listener
   * as command codes.
   */
  @Override
  public void onClick(View v) {
    if (v == recordButton) {
      takeSnapshot();
    } else if (v == snapshotButton) {
      saveSnapshotItem();
    } else if (v == talkButton) {
      // Drops a talk click within 500 ms of the last toggleTalk. For example, a toggle at t=1000
      // followed by a click at t=1300 gives 300 < 500, so the click is ignored.
      if (System.currentTimeMillis() - devicePresenter.timestamp < 500)
        return;
      toggleTalk();
    } else if (v == playbackButton) {
      eventListener.sendCommand(1048576);
    } else if (v == soundButton) {
      eventListener.sendCommand(2);
      Logger.logDebugTagged("audiodbg","mPlayer.getAudioState():"+devicePlayer.getSoundState());
      // The sound command has already been sent, so the icon follows the player's state right
      // after it. Sound states 1 and 3 show the "on" icon; any other state shows "off".
      if(devicePlayer.getSoundState() != 3 && devicePlayer.getSoundState() != 1)
        soundButton.setImageResource(AppResources.drawable.play_sound_round_off_normal_new);
      else
        soundButton.setImageResource(AppResources.drawable.play_sound_round_on_normal_new);
    } else if (v == exitFullscreenButton) {
      devicePresenter.toggleOrientationLock();
    } else if (v == multiToSingleButton) {
      eventListener.sendCommand(33554432);
    }else if (v == backlightButton) {
      if (backlightPopup != null && backlightPopup.isShowing()) {
        dismissBacklightPopup();
      } else
        showBacklightPopup();
    }else if(v== detectButton){
      // Asks the server for the opposite state: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0. The local
      // state, the icon and the toast only change in the success branch, so a failed request
      // leaves the button as it was.
      ScheduleManager.getInstance().setMotionDetection(devicePresenter.getCurrentDevice().physical_id, (motionDetectionState + 1) % 2, new HttpRequestManager.OnHttpResultListener() {
        @Override
        public void onHttpResult(int i, JSONObject jsonObject) {
          if(ErrorCodes.isSuccess(i)){
            motionDetectionState = (motionDetectionState + 1) % 2;
            detectButtonContainer.setSelected(motionDetectionState== 1);
            detectButton.setImageResource(motionDetectionState == 1 ?
                AppResources.drawable.play_lowpower_detect_on_new : AppResources.drawable.play_lowpower_detect_off_new);
            if(motionDetectionState==0)
              Toast.makeText(getContext(), getResources().getString(AppResources.string.txt_lowpower_tip_off_detect), Toast.LENGTH_SHORT).show();
            else
              Toast.makeText(getContext(), getResources().getString(AppResources.string.txt_lowpower_tip_success_detect), Toast.LENGTH_SHORT).show();
          }
          else
            Toast.makeText(getContext(), getResources().getString(AppResources.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
        }
      });

    }else if(v== spotlightButton){
      eventListener.sendMessage(65536, null);
    }
    else if(v== privacyButtonLayout){
      Log.e("aaa","点击隐私模式");
      eventListener.sendCommand(-3);
    }else if(v==alarmButtonLayoutPortrait){

      Log.e("aaa","点击一键报警");

      eventListener.sendCommand(-7);
    }
  }

  /**
   * Toggles video recording despite its name. It returns early and requests the permission if it
   * is missing. Record state 0 starts a new recording into a generated file; state 3 stops the
   * current one. Any other state does nothing.
   */
  private void takeSnapshot() {
    Log.e("aaa","-------------------------  "+context);


    // From Android 13 (TIRAMISU) the READ_MEDIA_VIDEO runtime permission is checked. Older
    // versions use the PermissionHelper group 2 check. Either way the recording is not retried
    // after the user answers; the user must tap again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission((Activity)context,android.Manifest.permission.READ_MEDIA_VIDEO)!=PackageManager.PERMISSION_GRANTED) {
        requestRecordPermission();
        return;
      }
    } else {
      if (!PermissionHelper.hasPermissions(context, 2)) {
        PermissionHelper.requestMissingPermissions((Activity)context, 2, 1);
        return;
      }
    }

    DeviceItem deviceItem = devicePresenter.deviceItem;
    VideoPlayer mp = devicePlayer;
    // Doorbell players record through a sub-player. If that sub-player is null, nothing happens.
    if (devicePlayer instanceof SbellPlayer)
      mp = ((SbellPlayer)devicePlayer).getSubPlayer();
    if (mp != null) {
      if (mp.getRecordState() == 0) {
        boolean h265 = deviceItem.isExtendValid(24,false);
        Logger.logDebugTagged(LOG_TAG, "media type:" + devicePlayer.getMediaType() + " h265:" + deviceItem.isExtendValid(24,false));
        // 1 records H.265, 0 records H.264
        int vFormat=0;
        // H.265 (vFormat 1) is chosen only when the stream's media type is 2 and extension 24 is
        // set. Every other case records H.264 (vFormat 0), and the generated file path follows
        // that codec.
        if(devicePlayer.getMediaType() == 2 && h265){
          vFormat=1;
        }
        String fileName = StorageUtils.createVideoPathWithCodec(devicePlayer.getDeviceId(), devicePlayer.getChannel(), vFormat);
        // The entry is kept until saveRecording. Its picture path is the video path plus ".jpg",
        // and its thumbnail is filled in when the record-start command (13) succeeds.
        pendingSnapshot = new PlayerFragment.MediaEntry(
            fileName + ".jpg", fileName, deviceItem.device_name, deviceItem.physical_id, devicePlayer.getChannel(),
            deviceItem.channelCount(), deviceItem.version(), vFormat);
        // Grabs the preview frame for the dialog shown after conversion, then blocks the calling
        // thread for 200 ms before recording starts.
        thumbnailBitmap = devicePresenter.captureBitmap(-1, -1);
        SystemClock.sleep(200);
        mp.startRecord(fileName);
      } else if (mp.getRecordState() == 3) {
        mp.stopRecord();
      }
    }
  }

  /**
   * Captures a still image after the same permission check as recording. The presenter writes it
   * to a path made from the device id and channel, and the callback then passes the item to the
   * listener (code 1024) and copies it for the media scanner.
   */
  private void saveSnapshotItem() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission((Activity)context,android.Manifest.permission.READ_MEDIA_VIDEO)!=PackageManager.PERMISSION_GRANTED) {
        requestSnapshotPermission();
        return;
      }
    } else {
      if (!PermissionHelper.hasPermissions(context, 2)) {
        PermissionHelper.requestMissingPermissions((Activity)context, 2, 1);
        return;
      }
    }

    DeviceItem deviceItem = devicePresenter.deviceItem;
    String filePath = StorageUtils.createSnapshotPath(deviceItem.physical_id, devicePlayer.getChannel());
    final MediaItem mediaItem = new MediaItem(filePath, 0, deviceItem.device_name, deviceItem.physical_id,
        devicePlayer.getChannel(), deviceItem.channelCount(), deviceItem.version());
    devicePresenter.saveSnapshotWithCallback(mediaItem, filePath, new BasePlayFragment.ResultCallback() {
      @Override
      public void onResult(boolean success) {
        // The success flag is not checked, so the listener message and the gallery copy also run
        // when the save reports failure.
        Message message = new Message();
        message.obj = mediaItem;
        eventListener.sendMessage(1024, message);
        scanPhotoToGallery(mediaItem.mPicture);
      }
    });
  }

  /**
   * Copies the picture into the app photo directory as <base name>.jpg and then broadcasts a
   * media-scan request for the copy. If the target file already exists, nothing is copied or
   * scanned. Exceptions thrown while broadcasting are swallowed.
   */
  private void scanPhotoToGallery(final String localPhoto) {
    /** 把缩略图保存成photo可识别格式，以支持扫入相册*/
    String baseName = FileNameUtil.getBaseName(localPhoto);
    String filename = baseName + ".jpg";
    final String filePath = StorageUtils.getDirPath("/camvault/photo/") + filename;
    File file = new File(filePath);
    if (!file.exists()) {
      ImageLoader.loadImage(UrlUtils.toFileUrl(localPhoto), filePath, new OnSaveListener() {
        @Override
        public void onResult(boolean result) {
          try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath));
            context.sendBroadcast(intent);
          } catch (Exception e) {
          }
        }
      });
    }
  }
  /**
   * Only prompts when the permission is still missing. The result is delivered to the hosting
   * activity with REQUEST_CODE_RECORD, not to this view.
   */
  public void requestRecordPermission() {
    if (ContextCompat.checkSelfPermission((Activity)context,android.Manifest.permission.READ_MEDIA_VIDEO)!=PackageManager.PERMISSION_GRANTED)
    {
      ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.READ_MEDIA_VIDEO}, REQUEST_CODE_RECORD);
    }
  }
  public void requestSnapshotPermission() {
    if (ContextCompat.checkSelfPermission((Activity)context,android.Manifest.permission.READ_MEDIA_VIDEO)!=PackageManager.PERMISSION_GRANTED)
    {
      ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.READ_MEDIA_VIDEO}, REQUEST_CODE_SNAPSHOT);
    }
  }
  /**
   * Media entry for the recording in progress. It is set when recording starts and cleared by
   * saveRecording, so the stop, talk-event and failure paths that all call saveRecording save it
   * at most once.
   */
  private PlayerFragment.MediaEntry pendingSnapshot;
  /**
   * Does nothing unless a thumbnail was captured. A failed recording is stored with media type 0.
   * When notify is true and the save succeeds, the item is posted to the listener as code 512, and
   * video items are converted to MP4. pendingSnapshot is cleared on every path.
   */
  private void saveRecording(boolean success, final boolean notify) {
    if (pendingSnapshot != null && pendingSnapshot.thumbnail != null) {
      if (!success)
        pendingSnapshot.setMediaType(0);
      Logger.logDebugTagged(LOG_TAG, "saveRecording media = " + pendingSnapshot.mediaItem.toString());
      final PlayerFragment.MediaEntry entry = pendingSnapshot;
      // If the DAO does not accept the task, the thumbnail is recycled right away. Otherwise the
      // callback recycles it after the save, through the captured entry, because pendingSnapshot
      // has been cleared by then.
      if (!MediaDao.getInstance().updateMediaPicture(pendingSnapshot.mediaItem, pendingSnapshot.thumbnail, new DaoTaskRunner.TokenResultCallback() {
        @Override
        public void onTokenResult(int token, Object result) {
          onMediaSaved(token, (MediaItem)result);
        }

        public void onMediaSaved(int result, MediaItem mediaItem) {
          if (ErrorCodes.isSuccess(result)) {
            if (notify) {
              Message message = new Message();
              message.obj = mediaItem;
              eventListener.sendMessage(512, message);
            }
            Logger.logDebugTagged(LOG_TAG, "item.isVideo() = " + mediaItem.isVideo());
            if (mediaItem.isVideo()) {
              convertH264ToMp4(mediaItem.mVideo,mediaItem.vType);
            }
          } else {
            AppUtils.showShortToastRes(AppResources.string.tip_record_save_failed);
          }
          entry.thumbnail.recycle();
          entry.thumbnail = null;
        }
      })) {
        pendingSnapshot.thumbnail.recycle();
        pendingSnapshot.thumbnail = null;
      }
    }
    pendingSnapshot = null;
  }
  private void convertH264ToMp4(String h264FilePath,int vtype) {
    String toPath = null;
    if(vtype== 1)
      toPath = StorageUtils.getDirPath("/camvault/photo/") + h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h265")) + ".mp4";
    else
      toPath = StorageUtils.getDirPath("/camvault/photo/") + h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h264")) + ".mp4";
    // The observer is registered before the conversion is started, so it is already listening when
    // the completion event comes.
    ServerEngine.getInstance().addObserver(new ServerEventObserver(toPath));
    Logger.logDebugTagged(LOG_TAG ,"h264FileToMP4 = toPath:" + toPath + " vtype:" + vtype + "  h264FilePath:"+h264FilePath);
    ClientCore.H264ToMP4(h264FilePath, toPath);

  }

  /**
   * Waits for one conversion's completion event. Several observers can be registered at once, and
   * each reacts only to the event whose file_path matches its own target.
   */
  class ServerEventObserver implements GlobalObserver.OnServerObserver {
    String filePath;
    public ServerEventObserver (String path) {
      filePath = path;
    }

    @Override
    public void onEvent(ZEventCode code, String result) {
      switch (code) {
        case Z_H264_TO_MP4_OK:
          String videoPath = JsonUtil.getStringValue(result, "file_path");
          Logger.logDebugTagged("aaa", "视频地址   " + videoPath);
          // Matching ignores case. The observer unregisters itself first, so it handles its file
          // only once.
          if (filePath.equalsIgnoreCase(videoPath)) {
            ServerEngine.getInstance().removeObserver(this);

            if (thumbnailBitmap!= null) {
                Logger.logErrorTagged("aaa", "视频缩略图   ==========   " + thumbnailBitmap.getWidth() + "  " + thumbnailBitmap.getHeight());
                if (devicePresenter.deviceItem != null) {
                  final SnapshotTipDialog3 image = new SnapshotTipDialog3(getContext(), devicePresenter.deviceItem, thumbnailBitmap);
                  image.show();
                  // The preview dialog closes itself after 2000 ms through a Handler on the
                  // current thread's looper.
                  new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      image.dismiss();
                    }
                  }, 2000);
                }
            }
            else
              Logger.logErrorTagged("aaa", "视频缩略图是否为空 ");


            // Upload and gallery export are separate checks, so depending on the MediaUtils flags
            // a video can be uploaded, exported, both, or neither.
            if (MediaUtils.isLocalPlaybackReady()) {
              Logger.logDebugTagged("aaa", "视频保存到网盘 =====  ");
              VideoUploader.getInstance().enqueueVideo(videoPath, StorageConfig.userId);
            }

            if (MediaUtils.isRemoteMode()) {
              Logger.logDebugTagged("aaa", "视频保存到本地 =====  ");
              Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath));
              context.sendBroadcast(intent);
              // The gallery save runs only above Android 10 (Q). The scan broadcast above runs at
              // every API level.
              if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
                StorageUtils.saveVideoToGallery(videoPath);
            }

          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Any pending auto-hide is cancelled first. The portrait view is shown only in portrait and
   * stays hidden while a call is ringing. The landscape view is the reverse; on entering landscape
   * it either shows landContainer (multi-screen) or hides the exit and multi-to-single buttons,
   * and it schedules auto-hide unless talk is duplex.
   */
  private void setScreenState(boolean isPortraitState) {
    hideHandler.removeMessages(2);
    if (isPortrait) {
      if(CallingController.getInstance().getCallState()==CallingController.CALL_STATE_RINGING){
        setVisibility(GONE);
      }else
        setVisibility(isPortraitState ? VISIBLE : GONE);
    } else {
      setVisibility(isPortraitState ? GONE : VISIBLE);
      dismissBacklightPopup();
      if (!isPortraitState) {
        if (isMultiScreenLand) {
          landContainer.setVisibility(VISIBLE);
        } else {
          if(exitFullscreenButton!=null)
            exitFullscreenButton.setVisibility(GONE);
          if(multiToSingleButton!=null)
            multiToSingleButton.setVisibility(GONE);
        }
        if(!devicePresenter.isDuplexTalk()){
          hideHandler.sendEmptyMessageDelayed(2, HIDE_DELAY_MS);
        }
      }
    }
    // If the player already reports talk state 3 but this view is not yet talking, the talk button
    // is marked selected and its animation starts, so the UI matches the player after a rotation.
    if (devicePlayer.getTalkState() == 3) {
      if (!isTalking) {
        setItemsSelected(0x800, true);
        talkButton.setImageResources(AnimationFrames.TALKING_ANIMATE_FRAMES_B);
        talkButton.startAnimation(280, true);
      }
    }
  }

  /**
   * Delay before the landscape controls hide themselves after being shown or rotated (2500 ms).
   */
  private final int HIDE_DELAY_MS = 2500;

  /**
   * Requires brand support for feature lists and "show-alarm-button" inside the device's
   * feature_list string. A null or empty list gives false.
   */
  public boolean isAlarmButtonEnabled() {
    if (!BrandConfig.supportsFeatureList())
      return false;
    return !TextUtils.isEmpty(devicePresenter.getCurrentDevice().feature_list) && devicePresenter.getCurrentDevice().feature_list.contains("show-alarm-button");
  }
  /**
   * Controls the privacy button, which is added when feature_list contains "no-nv-sensitivity" and
   * the brand supports feature lists.
   */
  public boolean isNvSensitivityEnabled() {
    if (!BrandConfig.supportsFeatureList())
      return false;
    return !TextUtils.isEmpty(devicePresenter.getCurrentDevice().feature_list) && devicePresenter.getCurrentDevice().feature_list.contains("no-nv-sensitivity");
  }

  /**
   * Created when the field is initialised, so it uses the looper of the thread that constructs the
   * view. Message 2 hides the landscape controls, but only while nobody is talking, so an active
   * talk session keeps them on screen.
   */
  private Handler hideHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 2: // hide the landscape controls
          Logger.logDebugMessage("MSG_HIDE_LAND_MEDIA");
          if (!isTalking) {
            if (isMultiScreenLand)
              landContainer.setVisibility(GONE);
            else
              setVisibility(GONE);
          }
          break;
      }
    }
  };
  private View landContainer;

  /**
   * Only acts for the landscape layout while the device is not in landscape. During talk the
   * animation is stopped when the view is visible and started when it is hidden. In multi-screen
   * mode landContainer toggles, but it stays visible while talking and re-arms the auto-hide
   * unless talk is duplex.
   */
  private void setVisibilityState(int visibility) {
    boolean isLand = AppUtils.isLandscape();
    if (!isPortrait && !isLand) {
      if (isTalking) {
        if (getVisibility() == View.VISIBLE) {
          talkButton.stopAnimation();
        } else {
          talkButton.startAnimation(280, true);
        }
      } else {
        talkButton.stopAnimation();
      }
      if (isMultiScreenLand) {
        boolean isLandVisible = landContainer.getVisibility() == VISIBLE;
        if (isLandVisible && !isTalking) {
          landContainer.setVisibility(GONE);
        } else {
          landContainer.setVisibility(VISIBLE);
          if(!devicePresenter.isDuplexTalk())
            hideHandler.sendEmptyMessageDelayed(2, HIDE_DELAY_MS);
        }
        landContainer.setVisibility(isLandVisible && !isTalking ? GONE : VISIBLE);
      } else {
        setVisibility(visibility);
      }
    }
  }

  /**
   * Code 4096 carries a visibility in message.what and cancels any pending hide; in portrait only
   * 9:16 devices apply it. Code 32768 carries the motion-detection state. Code 65536 sends a
   * spotlight toggle request.
   */
  @Override
  public void onMessageEvent(int what, Message message) {
    switch (what) {
      case 4096:
        hideHandler.removeMessages(2);
        if (isPortrait) {
          if (devicePresenter.is9vs16Device())
            setVisibility(message.what);
        } else {
          if (!AppUtils.isLandscape()) {
            setVisibilityState(message.what);
            // Re-arms auto-hide only for the single-view landscape layout when the controls become
            // visible and nobody is talking. The multi-screen case is scheduled inside
            // setVisibilityState.
            if (!isMultiScreenLand && message.what == View.VISIBLE && !isTalking) {
              hideHandler.sendEmptyMessageDelayed(2, HIDE_DELAY_MS);
            }
          }
        }
        break;
      case 32768:
        motionDetectionState = message.what;
        detectButtonContainer.setSelected(motionDetectionState== 1);
        detectButton.setImageResource(motionDetectionState == 1 ?
            AppResources.drawable.play_lowpower_detect_on_new : AppResources.drawable.play_lowpower_detect_off_new);

        break;

      case 65536:
        setLightStatus();
        break;
    }
  }

  /**
   * Destroys the light engine when the view leaves the window. A later bindDevice for a low-power
   * device creates a new one.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    releaseEngine();
  }

  /**
   * Pauses the microphone and saves any pending recording without posting it to the listener.
   */
  @Override
  public void onRecordingStopped() {
    setTalkActive(false);
    if (pendingSnapshot != null)
      saveRecording(true, false);
  }

  /**
   * Handles replies to earlier player commands. 6 and 7 update the sound selection or show the
   * error; 8 opens talk; 10 closes talk on failure; 9 closes it on success; 13 and 14 are record
   * start and stop; 17 is a failure path that saves the pending recording and clears the record
   * selection.
   */
  @Override
  public void onCommandResult(int cmd, boolean successed, String result) {
    switch (cmd) {
      case 6:
      case 7:
        if (successed) {
          setItemsSelected(2, devicePlayer.getSoundState() == 3);
        } else {
          AppUtils.showShortToast(result);
        }
        break;
      // The microphone only starts if isTalking is still true, so a talk that the user already
      // ended before the reply arrives stays closed. The talk button is re-enabled either way.
      case 8:
        if (successed) {
          if (isTalking)
            startTalk();
        } else {
          AppUtils.showShortToastRes(AppResources.string.open_talking_failed);
        }
        setItemsEnable(0x800, true);
        break;
      case 10:
        if (!successed) {
          stopTalk();
          // The exact reply "Talk is not enable" becomes a localised hint that the talk switch is
          // off. Any other failure text is shown as it is.
          AppUtils.showShortToast(result.equalsIgnoreCase("Talk is not enable")
              ? context.getResources().getString(AppResources.string.tip_play_talk_switch_not_turnon) : result);
          return;
        }
        break;
      case 9:
        if (successed) {
          stopTalk();
        }
        break;
      case 17:
        if (!successed) {
          saveRecording(!successed, false);
          setItemsSelected(0x200, false);
        }
        break;
      // Once recording has really started, the thumbnail that saveRecording needs is captured.
      // Without it saveRecording saves nothing.
      case 13:
        if (successed) {
          updateRecordSelected();
          if (pendingSnapshot != null)
            pendingSnapshot.thumbnail = devicePresenter.captureBitmap(-1, -1);
        } else {
          AppUtils.showShortToast(result);
        }
        break;
      case 14:
        updateRecordSelected();
        saveRecording(successed, true);
        break;
    }
  }
  /**
   * Serves the views from the list it shares with the outer class. Each page view is its own key,
   * so isViewFromObject is a plain identity check.
   */
  private class ViewPagerAdapter extends PagerAdapter {
    private List pageViews;

    public ViewPagerAdapter(List pageViews) {
      this.pageViews = pageViews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View)pageViews.get(position));
    }

    @Override
    public int getCount() {
      return pageViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      container.addView((View)pageViews.get(position));
      return pageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }
  /**
   * Reuses an existing popup. A new one is offset by the live-view height for LivePlayFragment, by
   * getDefaultStreamType() for SimpleCameraPlayLiveFragment, and otherwise by the x72 dimension.
   * The range is 1 to 255, starting from the presenter's stored backlight value.
   */
  private void showBacklightPopup(){
    if(backlightPopup==null){
      int margin = context.getResources().getDimensionPixelOffset(AppResources.dimen.x72);
      if(devicePresenter instanceof LivePlayFragment){
        margin =  ((LivePlayFragment) devicePresenter).getLiveViewHeight();
      } else if(devicePresenter instanceof SimpleCameraPlayLiveFragment){
        margin = ((SimpleCameraPlayLiveFragment) devicePresenter).getDefaultStreamType();
      }
      backlightPopup = new BackLightSetPopupWnd(context, CameraLiveMediaView.this, margin);
    }
    backlightPopup.setMinValue(1);
    backlightPopup.setMaxValue(255);

    backlightPopup.setValue(devicePresenter.getBacklight());
    backlightPopup.setOnValueChangedListener(new BackLightSetPopupWnd.OnValueChangedListener() {
      @Override
      public void onValueChanged(final int backlight) {
        setBackLight(backlight);
      }
    });
    backlightPopup.show();
  }

  /**
   * Device type 30 sends the value through the hub device-list API as a JSON array; every other
   * type uses the device_backlight option. On success the value is stored in the presenter, so the
   * next popup opens at it.
   */
  private void setBackLight(final int backlight) {
    if(devicePresenter.getCurrentDevice().device_type==30){
      DeviceApi.setHubDeviceList(devicePresenter.getCurrentDevice(), buildBacklightJson(backlight), new MomentCallbacks.ResultListener() {
        @Override
        public void onResult(int code) {
          if (ErrorCodes.isSuccess(code)) {
            devicePresenter.setBacklight(backlight);
            AppUtils.showShortToastRes(AppResources.string.errcode_100100074);
          } else {
            AppUtils.showShortToast(ErrorCodes.getErrorMessage(code));
          }
        }
      });
    }else{
      DeviceApi.setDeviceOptionItem(devicePresenter.getCurrentDevice(), "device_backlight", backlight,
          new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int code) {
              if (ErrorCodes.isSuccess(code)) {
                devicePresenter.setBacklight(backlight);
                AppUtils.showShortToastRes(AppResources.string.errcode_100100074);
              } else {
                AppUtils.showShortToast(ErrorCodes.getErrorMessage(code));
              }
            }
          });
    }
  }
  /**
   * Builds a one-element array whose physical_id is the id bound to the current channelIndex. If a
   * put fails, the exception is printed and the array may come back empty.
   */
  private String buildBacklightJson(int backlight) {
    JSONArray array = new JSONArray();
    try {
      JSONObject dzMap = new JSONObject();
      dzMap.put("physical_id", devicePresenter.getCurrentDevice().getBindDeviceId(devicePresenter.channelIndex));
      dzMap.put("device_backlight", backlight);
      array.put(dzMap);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return array.toString();
  }

  public void setAudioPlayData(byte[] data, int length) {

  }
  /**
   * Sends a get_type "spotlight_switch" query. The reply arrives in the callback set up in
   * initLightEngine. Nothing is sent when physicalId is empty or the engine has been released.
   */
  public void getLightStatus() {

    if (!TextUtils.isEmpty(physicalId)) {
      JSONObject object = new JSONObject();
      try {
        object.put("get_type", "spotlight_switch");
        object.put("physical_id", physicalId);
      } catch (Exception e) {
      }

      if (deviceAccEngine != null) deviceAccEngine.getCommonConfig(object.toString());
    }
  }

  /**
   * Runs after the device accepts the talk request (command 8). Any earlier recorder is released
   * before a new one is created, and every captured audio buffer is forwarded to the player.
   * setTalkActive(true) then starts capture.
   */
  private void startTalk() {
    Message message = new Message();
    message.what = 2; //开始通话
    message.obj = getResources().getString(AppResources.string.txt_talkback_talking);
    eventListener.sendMessage(2097152, message);
    talkButton.setImageResources(AnimationFrames.TALKING_ANIMATE_FRAMES_B);
    talkButton.startAnimation(280, true);
    if (audioTalker != null) audioTalker.release();
    audioTalker = new AudioRecorder(new AudioRecorder.AudioDataListener() {
      @Override
      public void onAudioData(byte[] bytes, int len) {
        devicePlayer.sendTalkData(bytes, len);
      }
    });
    setTalkActive(true);
  }

  /**
   * Clears isTalking first, so the hide timer and a late command-8 reply see talk as finished. It
   * restores the idle hint and icon, pauses and releases the recorder, and tells the player to
   * stop talk. The final action-bar update passes true, after setTalkActive has passed false.
   */
  private void stopTalk() {
    isTalking = false;
    setItemsSelected(0x800, isTalking);
    Message message = new Message();
    message.what = 10; //停止通话
    message.obj = getResources().getString(devicePresenter.isDuplexTalk() ?
        AppResources.string.txt_talkback_click_talk : AppResources.string.txt_talkback_hold_talk);
    eventListener.sendMessage(2097152, message);
    if (talkButton != null && talkButton.isRunning()) {
      talkButton.stopAnimation(true);
    }
    talkButton.setImageResource(AppResources.drawable.talk_icon_normal_new);
    setTalkActive(false);
    if (audioTalker != null) {
      audioTalker.release();
    }
    devicePlayer.stopTalk();
    audioTalker = null;
    if(devicePresenter!=null && devicePresenter instanceof LivePlayFragment) {
      ((LivePlayFragment) devicePresenter).updateActionBarIcon(true);
    }
  }

  /**
   * Does nothing without a player. Without microphone permission (group 16) it asks through the
   * presenter fragment and returns. Otherwise it only asks the player to open talk and sets
   * isTalking; the microphone starts later in startTalk, once command 8 succeeds.
   */
  private void beginTalk() {
    if (devicePlayer != null) {
      if (!PermissionHelper.hasPermissions(context, 16)) {
        PermissionHelper.requestMissingPermissionsFromFragment(devicePresenter, 16, 0);
        return;
      }
      devicePlayer.startTalk();
      isTalking = true;
      Message message = new Message();
      message.what = 6; //开始通话
      message.obj = getResources().getString(AppResources.string.txt_talkback_initiating);
      eventListener.sendMessage(2097152, message);
      setItemsSelected(0x800, isTalking);
    }
  }

  @Override
  public void onAudioStateChanged(int changedState, int event) {
    switch (changedState) {
      // State change 16 is handled by re-reading the record state.
      case 16:
        updateRecordSelected();
        break;
      default:
        break;
    }
  }

  /**
   * Synchronized with initLightEngine. Exceptions from destroy are swallowed, and the reference is
   * cleared so getLightStatus and setLightStatus become no-ops.
   */
  public synchronized void releaseEngine() {
    try {
      if(deviceAccEngine!=null){
        deviceAccEngine.destroy();
        deviceAccEngine = null;
      }
    }catch (Exception e){}
  }

  @Override
  public void onOrientationChanged(Configuration newConfig) {
    boolean isPortrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    setScreenState(isPortrait);
  }

  /**
   * Re-applies the playback rule of isControlsEnabled, for example after a call starts or ends.
   */
  @Override
  public void onControlsRefresh(int state) {
    setItemsEnable(1048576, isControlsEnabled());
  }

  @Override
  public void onDeviceChanged(DeviceItem item) {
  }

  /**
   * Replaces ViewGroup.removeAllViews without calling it. The two portrait pages are emptied and
   * the shared page list is cleared, so this view's own children stay attached.
   */
  @Override
  public void removeAllViews() {
    if (portraitControlsPage != null)
      portraitControlsPage.removeAllViews();
    if (portraitSecondPage != null)
      portraitSecondPage.removeAllViews();
    if (pageViews != null)
      pageViews.clear();
  }

  @Override
  public void onVideoStatusChanged(PlayStatus status) {
    Logger.logDebugMessage("VideoPlayStatus:" + status);
    // 3586: talk, snapshot, record and sound; 1052162 adds playback
    switch (status) {
      case STATUS_INITIAL:
        setItemsEnable(1052162, false);
        break;
      case STATUS_START_PLAY:
        setItemsEnable(3586, false);
        break;
      case STATUS_DO_PLAYING:
        Logger.logDebugTagged("audiodbg","mPlayer.getAudioState():"+devicePlayer.getSoundState());

        setItemsEnable(3586, true);
        setItemsSelected(2, devicePlayer.getSoundState()== 3);

        updateRecordSelected();

        resumePendingTalk();
        break;
      // Every failure or offline status disables the four stream controls and stops a recording
      // that is in progress (state 3) on the main player.
      case STATUS_CAMERA_OPEN_FAILED:
      case STATUS_PLAY_FAILED:
      case STATUS_WAKE_UP_FAILED:
      case STATUS_SLEEP:
      case STATUS_PERMISSION_LIMITED:
      case STATUS_OFFLINE:
      case STATUS_CAMERA_OFF:
      case STATUS_CONNECTED_TIME_OUT:
      case STATUS_CONNECTION_BROKEN:
        setItemsEnable(3586, false);
        if(devicePlayer.getRecordState() == 3)
          devicePlayer.stopRecord();
        break;
      case STATUS_STOP_PLAYING:
        setItemsEnable(3586, false);

        setItemsSelected(2, devicePlayer.getSoundState() == 3);

        stopTalk();
        updateRecordSelected();
        break;
      case STATUS_CHANGE_STREAM:
      case STATUS_PAUSE_PLAYING:
        stopTalk();
        setItemsEnable(2, false);
        break;
      case STATUS_UPDATE_DEV_INFO:
      case STATUS_REFRESH_DEV_INFO:
        setItemsEnable(1048576, isControlsEnabled());
        break;
      // Privacy off re-enables every control. Privacy on disables all five, then turns playback
      // (1048576) back on so recordings can still be browsed.
      case STATUS_START_CRUISE_PRIVATE_OFF:
        privacyButtonLayout.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
        privacyIcon.setImageResource(AppResources.drawable.icon_liveview_private_on);
        setItemsEnable(1052162, true);

          setItemsEnable(1048576, true);
        break;
      case STATUS_START_CRUISE_PRIVATE_ON:
        privacyButtonLayout.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_cruise_on);
        privacyIcon.setImageResource(AppResources.drawable.icon_liveview_private_off);
        setItemsEnable(1052162, false);

          setItemsEnable(1048576, true);

        break;
      case STATUS_ALARM_ON:
        alarmButtonLayoutPortrait.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_cruise_on);
        break;
      case STATUS_ALARM_OFF:
        alarmButtonLayoutPortrait.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
        break;
      default:
        break;
    }
  }

  @Override
  public void setPlayer(DevicePlayer player) {
    this.devicePlayer = player;
  }

  /**
   * items is a bit mask: 0x400 snapshot, 0x200 record, 0x800 talk, 0x100000 playback, 2 sound,
   * 0x400000 backlight. For example, 3586 = 0x800 | 0x400 | 0x200 | 2. Disabled icons get alpha
   * 100 and enabled ones 255. Unset bits and null views are skipped.
   */
  public void setItemsEnable(int items, boolean enable) {
    if ((items & 0x400) != 0) { // snapshot
      if(snapshotButton!=null){
        snapshotButton.setEnabled(enable);
        if(enable){
          snapshotButton.setImageResource(AppResources.drawable.play_snapshot_normal_new);
          snapshotButton.setAlpha(255);
        }
        else{
          snapshotButton.setImageResource(AppResources.drawable.play_snapshot_normal_new);
          snapshotButton.setAlpha(100);
        }
      }
    }

    if ((items & 0x200) != 0) { // record
      if(recordButton!=null) {
        recordButton.setEnabled(enable);
        if (enable) {
          recordButton.setImageResource(AppResources.drawable.play_record_normal_new);
          recordButton.setAlpha(255);
        }
        else{
          recordButton.setImageResource(AppResources.drawable.play_record_normal_new);
          recordButton.setAlpha(100);
        }
      }
    }

    // Talk stays disabled when the device does not support it, whatever enable says. The hint
    // visibility message (code 1) and the click-or-hold listener choice are refreshed each time.
    if ((items & 0x800) != 0) { // talk
      if (talkButton != null) {
        Message message = new Message();
        message.what = 1;
        if (devicePresenter.isSupportTalk()) {
          message.arg1 = enable ? View.VISIBLE : View.INVISIBLE;
          if (devicePresenter.isDuplexTalk()) {
            message.obj = getResources().getString(AppResources.string.txt_talkback_click_talk);
            talkButton.setOnTouchListener(null);
            talkButton.setOnClickListener(this);
          } else {
            message.obj = getResources().getString(AppResources.string.txt_talkback_hold_talk);
            talkButton.setOnClickListener(null);
            talkButton.setOnTouchListener(talkTouchListener);
          }
        } else {
          message.arg1 = View.INVISIBLE;
        }
        eventListener.sendMessage(2097152, message);
        talkButton.setEnabled((devicePresenter.isSupportTalk() && enable));
        if(devicePresenter.isSupportTalk() && enable)
          talkButton.setAlpha(255);
        else
          talkButton.setAlpha(100);
      }
    }

    if ((items & 0x100000) != 0) { // playback
      if (playbackButton != null) {
        playbackButton.setEnabled(enable);
      }
    }

    if ((items & 2) != 0) { // sound
      if (soundButton != null) {
        Logger.logDebugMessage("-----enable:" + enable);
        // For sound-limited brands without snapshot rights, sound is forced off. The return also
        // skips the backlight bit of the same call.
        if (BrandConfig.isSoundLimitedBrand() && !devicePresenter.canShowSnapshot()) {
          soundButton.setEnabled(false);
          soundButton.setImageResource(AppResources.drawable.play_sound_round_off_normal_new);
          soundButton.setAlpha(100);
          return;
        }else {
          soundButton.setEnabled(devicePresenter.canShowSnapshot() && enable);
          if(enable){
            if(devicePlayer.getSoundState()== 0)
              soundButton.setImageResource(AppResources.drawable.play_sound_round_off_normal_new);
            else
              soundButton.setImageResource(AppResources.drawable.play_sound_round_on_normal_new);

            soundButton.setAlpha(255);
          }
          else{
            soundButton.setImageResource(AppResources.drawable.play_sound_round_off_normal_new);
            soundButton.setAlpha(100);
          }
        }
      }
    }

    if ((items & 0x400000) != 0) { // backlight
      if (backlightButton != null) {
        backlightButton.setEnabled(enable);
        if (!enable) {
          backlightButton.setAlpha(100);
        }else{
          backlightButton.setAlpha(255);
        }

      }
    }

  }

  /**
   * Uses the same bit mask as setItemsEnable. Only record swaps its icon, and only when
   * recordButtonLayout exists; the other controls rely on their selected state.
   */
  public void setItemsSelected(int items, boolean selected) {
    if ((items & 0x200) != 0) {
      if (recordButton != null) {
        recordButton.setSelected(selected);
        if (recordButtonLayout != null) {
          recordButtonLayout.setSelected(selected);
          if(selected)
            recordButton.setImageResource(AppResources.drawable.play_record_normal_new_on);
          else
            recordButton.setImageResource(AppResources.drawable.play_record_normal_new);
        }
      }
    }
    if ((items & 0x800) != 0) {
      if (talkButton != null) {
        talkButton.setSelected(selected);
      }
    }
    if ((items & 2) != 0) {
      if (soundButton != null)
        soundButton.setSelected(selected);
    }
    if ((items & 0x400000) != 0) {
      if (backlightButton != null)
        backlightButton.setSelected(selected);
    }
  }
  /**
   * Reads motion_detection from the first element of the response's data array. A missing or
   * malformed response is swallowed and leaves the state unchanged.
   */
  public synchronized void getMotionDetection(){
      DeviceApi.getDeviceListByIds(physicalId, new HttpRequestManager.OnHttpResultListener() {
        @Override
        public void onHttpResult(int code, JSONObject jsonObject) {
          try{
            JSONObject deviceJsonOb = (JSONObject)jsonObject.getJSONArray("data").get(0);
            motionDetectionState = deviceJsonOb.getInt("motion_detection");
            detectButtonContainer.setSelected(motionDetectionState == 1);
            detectButton.setImageResource(motionDetectionState == 1 ?
                AppResources.drawable.play_lowpower_detect_on_new : AppResources.drawable.play_lowpower_detect_off_new);
          }catch (Exception e){
          }
        }
      });
  }

  /**
   * Requests the opposite of spotlightState, at most once per 1000 ms. For example, calls at
   * t=5000 and t=5600 differ by 600 ms, so the second is dropped. The state itself only changes
   * when the engine's set reply arrives.
   */
  public void setLightStatus() {
    long now = System.currentTimeMillis();
    if(now-lastLightUpdateTime >= 1000) {
      lastLightUpdateTime = now;
      JSONObject object = new JSONObject();
      try {
        object.put("msg_type", "spotlight_switch");
        if(spotlightState !=1)
          object.put("switch","1");
        else
          object.put("switch","0");
      } catch (Exception e) {
      }


      if (deviceAccEngine != null) deviceAccEngine.setCommonConfig(object.toString());
    }
  }


  /**
   * Hides or shows each control together with its outer container, so a hidden control gives up
   * its page slot. Backlight is left alone under LiveSingleFragment. Masks without any of these
   * bits, such as 65536, change nothing.
   */
  public void setItemsVisibility(int items, int visibility) {

    if ((items & 0x400) != 0) {
      if (snapshotButton != null) {
        snapshotButton.setVisibility(visibility);
        if (snapshotButtonContainer != null)
          snapshotButtonContainer.setVisibility(visibility);
      }
    }
    if ((items & 0x200) != 0) {
      if (recordButton != null) {
        recordButton.setVisibility(visibility);
        if (recordButtonContainer != null)
          recordButtonContainer.setVisibility(visibility);
      }
    }
    if ((items & 0x800) != 0) {
      if (talkButton != null) {
        talkButton.setVisibility(visibility);
        if (talkButtonContainer != null)
          talkButtonContainer.setVisibility(visibility);
      }
    }
    if ((items & 2) != 0) {
      if (soundButton != null) {
        soundButton.setVisibility(visibility);
        if(soundButtonContainer != null)
          soundButtonContainer.setVisibility(visibility);
      }
    }
    if ((items & 0x400000) != 0) {
      if (backlightButton != null) {
        if (!(devicePresenter instanceof LiveSingleFragment)) {
          backlightButton.setVisibility(visibility);
          if(backlightContainer!= null)
            backlightContainer.setVisibility(visibility);
        }
      }
    }
  }

  /**
   * Marks record as selected only while the recording player (the sub-player for doorbells)
   * reports state 3. With no such player the selection is left unchanged.
   */
  public void updateRecordSelected() {
    VideoPlayer mp = devicePlayer;
    if (devicePlayer instanceof SbellPlayer)
      mp = ((SbellPlayer)devicePlayer).getSubPlayer();
    if (mp != null) {
      if (mp.getRecordState() == 3) {
        setItemsSelected(0x200, true);
      } else {
        setItemsSelected(0x200, false);
      }
    }
  }

  /**
   * Starts or pauses capture on the existing recorder. Without a recorder it only refreshes the
   * LivePlayFragment action-bar icon.
   */
  public void setTalkActive(boolean active) {
    if (audioTalker != null && active) {
      audioTalker.start();
    } else if (audioTalker != null && !active) {
      audioTalker.pause();
    }
    if(devicePresenter!=null && devicePresenter instanceof LivePlayFragment) {
      ((LivePlayFragment) devicePresenter).updateActionBarIcon(false);
    }
  }

  /**
   * Event 1 disables record, snapshot and talk together. Events 2 and 3 both refresh the record
   * selection and save any pending recording without notifying.
   */
  @Override
  public void onTalkEvent(int event, String data) {
    switch (event){
      case 1:
        setItemsEnable(0x200 | 0x400 | 0x800, false);
        break;
      case 2:
        updateRecordSelected();
        saveRecording(true, false);
        break;
      case 3:
        updateRecordSelected();
        saveRecording(true, false);
        break;
    }
  }

  public void setItemsImageRes(int items, int imageRecdId) {
    if ((items & 2) != 0) {
      if (soundButton != null)
        soundButton.setImageResource(imageRecdId);
    }
  }

  public void setTalking(boolean talking) {
    this.isTalking = talking;
  }

  public boolean getTalking(){
    return isTalking;
  }

  /**
   * Only the portrait view responds. States 1, 3 and 5 hide the controls; 0, 2 and 4 show them,
   * and only state 0 lets isControlsEnabled re-enable playback. State 4 also closes the player's
   * talk.
   */
  @Override
  public void onPlayStateChanged(int playState) {
    if (isPortrait) {
      switch (playState) {
        case 0:
          setVisibility(VISIBLE);
          setItemsEnable(1048576, isControlsEnabled());
          break;
        case 1:
        case 3:
        case 5:
          setVisibility(GONE);
          setItemsEnable(1048576, false);
          break;
        case 4:
          setVisibility(VISIBLE);
          devicePlayer.stopTalk();
          setItemsEnable(1048576, false);
          break;
        // Sound is switched on unless it is already in state 3. For duplex devices talk opens at
        // once if the player is in state 3; otherwise it waits for STATUS_DO_PLAYING through
        // pendingTalkResume.
        case 2:
          setVisibility(VISIBLE);
          setItemsEnable(1048576, false);
          if (devicePlayer.getSoundState() != 3) {
            devicePlayer.openSound();
          }
          if (devicePresenter.isDuplexTalk()) {
            if (devicePlayer.getPlayState() == 3)
              toggleTalk();
            else {
              pendingTalkResume = true;
            }
          }
          break;
      }
    }
  }
}
