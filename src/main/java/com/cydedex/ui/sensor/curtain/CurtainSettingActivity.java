/*
 * Controls a two-panel curtain device, with a curtain panel and a sheer panel, through a device
 * handle opened with ClientCore, and shows motion as a looping frame animation. A button click
 * records a pending command for its panel, shows a loading dialog and sends a remote operation.
 * Device events arrive on the channel observer, are re-posted to messageHandler and are dispatched
 * by handleEvent. A confirmed operation starts the panel's animation and two timers: one
 * repeatedly sends a status request, the other fires once to stop everything and set the final
 * frames. Status replies update the two status fields, and when both panels report 0 the timers
 * and animations end early.
 */
package com.cydedex.ui.sensor.curtain;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;

import com.libcore.ChannelObserver;
import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.AppResources;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.Logger;

import app.util2.CountdownTimer;
import app.util2.DialogUtils;
import app.util2.JsonUtil;
import app.util2.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 窗帘控制
 */

public class CurtainSettingActivity extends BaseActivity2 implements View.OnClickListener {
    private int mDeviceType;
    private String mDeviceId;
    /**
     * Pending curtain command set by onClick: 100 open, 101 close, 102 stop, -1 none.
     * applyPendingCommands turns it into an animation, and a 0 status or the refresh callback
     * resets it to -1.
     */
    private int curtainCommand = -1;
    /**
     * Pending sheer command, using the same values as curtainCommand.
     */
    private int sheerCommand = -1;
    /**
     * Handle returned by ClientCore.CreateDeviceHandle and passed to every RemoteOperation; it is
     * -1 until connectDevice runs.
     */
    private int mDeviceHandle = -1;
    /**
     * Created anew on every click and dismissed by handleEvent on the next device event of any
     * kind.
     */
    private Dialog mLoadingDialog = null;
    /**
     * Last screen_status parsed from a status reply, -1 before the first one; only a 0 here
     * settles the sheer's pending command.
     */
    private int mScreenStatus = -1;
    /**
     * Last curtain_status parsed from a status reply, -1 before the first one; only a 0 here
     * settles the curtain's pending command.
     */
    private int mCurtainStatus = -1;

    /**
     * statusPollTimer runs the status poll for both panels, and refreshTimer holds the single
     * refresh that ends it.
     */
    private CountdownTimer statusPollTimer = null;
    private CountdownTimer refreshTimer = null;
    /**
     * Only OnChannelEvent does anything; it hands the event code and content to messageHandler, so
     * handleEvent runs on the handler's thread where the views and timers are touched.
     */
    ChannelObserver channelObserver = new ChannelObserver(){
        @Override
        public void OnChannelEvent(int code, String content, int stream_id)
        {
            Logger.logDebugMessage("mSimpleChannelObserver OnChannelEvent===code="+code+",content="+content);
            Message msg = messageHandler.obtainMessage();
            msg.obj = content;
            // 101 is the only what value messageHandler's switch handles, so the two must match.
            msg.what = 101;
            msg.arg1 = code;
            messageHandler.sendMessage(msg);
        }
        @Override
        public void OnVideoData(byte[] pY, byte[] pU, byte[] pV, int w, int h,int streamid) {}
        @Override
        public void OnAudioData(byte[] pPcmData, int nSize) {}
        @Override
        public void OnAbsoluteTime(int ts) {}
        @Override
        public void OnRawData(byte[] pPcmData, int nSize, int streamid) {}
        @Override
        public void OnRGBData(int[] data, int width, int height, int stream_id) {
        }
    };

    /**
     * Created with the no-argument constructor during activity construction, so it is bound to
     * that thread's looper and handleEvent runs there.
     */
    final Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 101:
                {
                    // arg1 is used as an index into ZEventCode.values(), so the device's code must
                    // equal an enum ordinal; a code outside that range throws
                    // ArrayIndexOutOfBoundsException.
                    handleEvent(ZEventCode.values()[msg.arg1], (String)msg.obj);
                    break;
                }
            }
        }
    };

    /**
     * Fired by statusPollTimer; each tick sends operation 10 with a null payload on the current
     * device handle.
     */
    CountdownTimer.TimerCallback statusQueryCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int nLastTime) {
            ClientCore.RemoteOperation(10, mDeviceHandle, null);
        }
    };

    /**
     * Both animations stop and polling is cancelled whatever the status. A panel whose last status
     * is 0 and whose command is still pending is then drawn at its end frame: frame 1 after open
     * (100) or frame 7 after close (101). Its command is then cleared. parseCurtainStatus already
     * clears a command when a 0 status arrives, so this only sets a frame for a command still
     * pending. A stop command or a nonzero status leaves the frame where the animation halted.
     */
    CountdownTimer.TimerCallback refreshCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int nLastTime) {

            stopAnimation("Curtain");
            stopAnimation("Sheer");

            // Cancelled but not nulled, so applyPendingCommands reuses the same timer object next
            // time.
            if(statusPollTimer != null)
                statusPollTimer.cancel();
            if (mCurtainStatus == 0) {

                    if (curtainCommand == 100) {
                         curtainImage.setImageResource(AppResources.drawable.anim_curtain_curtain_1);
                    } else if (curtainCommand == 101) {
                        curtainImage.setImageResource(AppResources.drawable.anim_curtain_curtain_7);
                    }
                    curtainCommand = -1;

            }
            if (mScreenStatus == 0) {
                if (sheerCommand == 100) {
                    sheerImage.setImageResource(AppResources.drawable.anim_curtain_sheer_1);
                }
                else if(sheerCommand == 101) {
                    sheerImage.setImageResource(AppResources.drawable.anim_curtain_sheer_7);
                }
                sheerCommand = -1;
            }
        }
    };

    /**
     * Called for every device event, so any reply, including a status poll, closes the dialog
     * opened by onClick.
     */
    private void dismissLoadingDialog() {
        if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Example: buildOperationJson(2, 1) gives {"op_type":2,"is_curtain":1}. onClick uses op_type 1
     * for open, 0 for stop and 2 for close, and is_curtain 1 for the curtain and 2 for the sheer.
     */
    private String buildOperationJson(int opType, int isCurtain) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op_type", opType);
            jsonObject.put("is_curtain", isCurtain);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Reads curtain_status and screen_status from a status reply; if either value is not a decimal
     * integer, Integer.parseInt throws NumberFormatException.
     */
    private void parseCurtainStatus(String content) {
        final String[] names = { "curtain_status", "screen_status" };
        HashMap<String, String> vals = JsonUtil.toStringMap(content, names);
        final String strCurtainStatus = vals.get("curtain_status");
        final String strScreenStatus = vals.get("screen_status");
        mCurtainStatus = Integer.parseInt(strCurtainStatus);
        mScreenStatus = Integer.parseInt(strScreenStatus);
        Logger.logDebugMessage("mCurtainStatus=" + mCurtainStatus+",mScreenStatus="+mScreenStatus);
        // A 0 status settles that panel's pending command, so a later refreshCallback draws no end
        // frame for it.
        if (mCurtainStatus == 0) {
            curtainCommand = -1;
        }
        if(mScreenStatus ==0) {
            sheerCommand=-1;
            sheerCommand = -1;
        }
        // Polling ends early only when both panels report 0. Both timers are cancelled and nulled,
        // so applyPendingCommands creates fresh ones, and both animations stop on their current
        // frame.
        if(mScreenStatus ==0&& mCurtainStatus == 0) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            if (statusPollTimer != null) {
                statusPollTimer.cancel();
                statusPollTimer = null;
            }
            stopAnimation("Curtain");
            stopAnimation("Sheer");

        }

    }

    /**
     * Runs after the device accepts an operation; content is not used. Each pending command maps
     * to an animation: 100 to state 0, 101 to state 1, and 102 stops it. Both panels are checked
     * because either may still hold a command.
     */
    private void applyPendingCommands(String content){
        if(curtainCommand != -1) {
            switch (curtainCommand) {
                case 100: {
                    startAnimation("Curtain", 0);
                    break;
                }
                case 101: {
                    startAnimation("Curtain", 1);
                    break;
                }
                case 102: {
                    stopAnimation("Curtain");
                    break;
                }
            }
        }
        if(sheerCommand != -1) {
            switch (sheerCommand) {
                case 100: {
                    startAnimation("Sheer", 0);
                    break;
                }
                case 101: {
                    startAnimation("Sheer", 1);
                    break;
                }
                case 102: {
                    stopAnimation("Sheer");
                    break;
                }
            }
        }
        // Restarted on each accepted operation, so a second click replaces the running poll
        // instead of adding another one.
        if(statusPollTimer == null){
            statusPollTimer = new CountdownTimer();
        }else{
            statusPollTimer.cancel();
        }
        statusPollTimer.startPeriodic(statusQueryCallback, 1000, 2000 );

        // The one-shot refresh is also restarted, so its 20*1000 wait counts from the latest
        // accepted operation.
        if(refreshTimer == null){
            refreshTimer = new CountdownTimer();
        }else{
            refreshTimer.cancel();
        }
        refreshTimer.startOnce(refreshCallback , 20*1000 );

    }
    /**
     * Clears the old handle value, then opens a new handle with channelObserver as the receiver of
     * its events.
     */
    private void createDeviceHandle()
    {
        mDeviceHandle = -1;
        Logger.logDebugMessage("mDeviceId="+mDeviceId);
        mDeviceHandle = ClientCore.CreateDeviceHandle(0, mDeviceId, 0, channelObserver, 3, 0);
    }
    private void bindClickListeners() {
        curtainOpenButton.setOnClickListener(this);
        curtainStopButton.setOnClickListener(this);
        curtainCloseButton.setOnClickListener(this);

        sheerOpenButton.setOnClickListener(this);
        sheerStopButton.setOnClickListener(this);
        sheerCloseButton.setOnClickListener(this);
    }

    /**
     * Looks up the two panel images and the six buttons; before any status arrives, the curtain
     * shows frame 4 and the sheer shows frame 6.
     */
    private void initViews() {

        curtainImage = findViewById(AppResources.id.iv_curtain_curtain);
        sheerImage = findViewById(AppResources.id.iv_curtain_sheer);

        curtainOpenButton = findViewById(AppResources.id.iv_curtain_open);
        curtainStopButton = findViewById(AppResources.id.iv_curtain_stop);
        curtainCloseButton = findViewById(AppResources.id.iv_curtain_close);

        sheerOpenButton = findViewById(AppResources.id.iv_sheer_open);
        sheerStopButton = findViewById(AppResources.id.iv_sheer_stop);
        sheerCloseButton = findViewById(AppResources.id.iv_sheer_close);

        curtainImage.setImageResource(AppResources.drawable.anim_curtain_curtain_4);
        sheerImage.setImageResource(AppResources.drawable.anim_curtain_sheer_6);


    }
    private ImageView curtainOpenButton;
    private ImageView curtainStopButton;
    private ImageView curtainCloseButton;

    private ImageView sheerOpenButton;
    private ImageView sheerStopButton;
    private ImageView sheerCloseButton;

    private ImageView curtainImage;
    private ImageView sheerImage;
    /**
     * Every event first dismisses the loading dialog. A successful status read is parsed, and a
     * successful operation starts the animations and timers through applyPendingCommands. Either
     * failure only shows a toast and leaves the pending command set.
     */
    private void handleEvent(ZEventCode nCode, String content) {
        Logger.logDebugMessage("onEventCallback:nCode-"+nCode+"====content:"+content);

        dismissLoadingDialog();
        switch (nCode) {
            case Z_GET_CURTAIN_OK: {
                if(content != null) {
                    parseCurtainStatus(content);
                }

                break;
            }
            case Z_GET_CURTAIN_FAILED: {
                ToastUtils.showShortToastRes(AppResources.string.errcode_100100107);
                break;
            }
            case Z_OPERATE_CURTAIN_OK: {
                ToastUtils.showShortToastRes(AppResources.string.errcode_100100074);
                applyPendingCommands(content);
                break;
            }
            case Z_OPERATE_CURTAIN_FAILED: {
                ToastUtils.showShortToastRes(AppResources.string.errcode_100100107);
                break;
            }
        }

    }

    /**
     * Maps an animator value to a frame drawable: values 1 to 7 select frames 1 to 7 for "Curtain"
     * or "Sheer". Any other value or type leaves the image unchanged, which is why the 0 and 8 end
     * values from startAnimation draw nothing.
     */
    private void setCurtainImage(ImageView image, Integer value, String curtainType) {
        switch (value) {
            case 1: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_1);
                }else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_1);
                }
                break;
            }
            case 2: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_2);
                }else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_2);
                }
                break;
            }
            case 3: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_3);
                }else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_3);
                }
                break;
            }
            case 4: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_4);
                }else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_4);
                }
                break;
            }
            case 5: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_5);
                }else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_5);
                }
                break;
            }
            case 6: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_6);
                }else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_6);
                }
                break;
            }
            case 7: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_7);
                }else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_7);
                }
                break;
            }
        }
    }

    /**
     * Opens the device handle; it is called from initViewsAndEvents after mDeviceId has been read.
     */
    public void connectDevice() {
        createDeviceHandle();
    }

    /**
     * Views and listeners are set up before the intent is read, and connectDevice must come after
     * mDeviceId is set because the handle is created from it.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_curtain_setting);
        mImmersionBar.statusBarColor(AppResources.color.transparent).init();
        setTitle(AppResources.string.title_device_list_functon_curtain);

        initViews();
        bindClickListeners();
        // get data from intent
        Intent intent = getIntent();
        mDeviceId = intent.getStringExtra("extra_device_id");
        mDeviceType = intent.getIntExtra("extra_device_type", -1);

        connectDevice();
    }

    /**
     * Loops the panel's frames until stopAnimation is called: state 0 runs values 7 down to 0, and
     * any other state runs 1 up to 8, each cycle lasting 2500. Example: for "Curtain" with state
     * 0, the image passes frames 7, 6 and so on to 1, and value 0 maps to nothing, so frame 1
     * holds until the cycle repeats. Any animator already running on the panel is stopped first,
     * so each panel has at most one.
     */
    public void startAnimation(String curtainType, int state) {
        stopAnimation(curtainType);
        int in = 7;
        int out = 0;
        if (state != 0){
            in=1;
            out=8;
        }
        if (curtainType.equals("Curtain")) {
            curtainAnimator = ObjectAnimator.ofInt(curtainImage, new Property<ImageView, Integer>(Integer.class,curtainType) {
                @Override
                public Integer get(ImageView obj) {
                    // ofInt is given explicit start and end values, so the animator never needs
                    // this getter to read a starting value.
                    return null;
                }
                @Override
                public void set(ImageView object, Integer value) {
                    setCurtainImage(object, value, "Curtain");
                }
            }, in, out);
            curtainAnimator.setDuration(2500);
            curtainAnimator.setRepeatCount(ValueAnimator.INFINITE);
            curtainAnimator.start();
        } else if (curtainType.equals("Sheer")) {
            sheerAnimator = ObjectAnimator.ofInt(sheerImage, new Property<ImageView, Integer>(Integer.class,curtainType) {
                @Override
                public Integer get(ImageView obj) {
                    return null;
                }
                @Override
                public void set(ImageView object, Integer value) {
                    setCurtainImage(object, value, "Sheer");
                }
            }, in, out);
            sheerAnimator.setDuration(2500);
            sheerAnimator.setRepeatCount(ValueAnimator.INFINITE);
            sheerAnimator.start();
        }
    }

    /**
     * One animator per panel, null whenever that panel is not animating.
     */
    private ObjectAnimator curtainAnimator;
    private ObjectAnimator sheerAnimator;
    /**
     * Cancelling leaves the last frame the animator drew in place; a type string other than
     * "Curtain" or "Sheer" changes nothing.
     */
    public void stopAnimation(String curtainType) {

        if (curtainType.equals("Curtain")) {
            if (curtainAnimator != null) {
                curtainAnimator.cancel();
                curtainAnimator = null;
            }

        }
        if (curtainType.equals("Sheer")) {
            if (sheerAnimator != null) {
                sheerAnimator.cancel();
                sheerAnimator = null;
            }

        }
    }

    /**
     * Each click opens a loading dialog that touching outside cannot close, stores the panel's
     * pending command and sends operation 11 with the JSON from buildOperationJson. The animation
     * starts only when the device confirms with Z_OPERATE_CURTAIN_OK. Curtain stop and sheer close
     * also stop their panel's animation at once.
     */
    @Override
    public void onClick(View v) {
        mLoadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        int vid = v.getId();
        if (vid == AppResources.id.iv_curtain_open) {
            curtainCommand= 100;
            ClientCore.RemoteOperation(11, mDeviceHandle, buildOperationJson(1, 1));

        } else if (vid == AppResources.id.iv_curtain_stop) {
            stopAnimation("Curtain");
            curtainCommand = 102;
            ClientCore.RemoteOperation(11, mDeviceHandle, buildOperationJson(0, 1));

        } else if (vid == AppResources.id.iv_curtain_close) {
            curtainCommand = 101;
            ClientCore.RemoteOperation(11, mDeviceHandle, buildOperationJson(2, 1));

        } else if (vid == AppResources.id.iv_sheer_open) {
            sheerCommand = 100;
            ClientCore.RemoteOperation(11, mDeviceHandle, buildOperationJson(1, 2));

        } else if (vid == AppResources.id.iv_sheer_stop) {
            sheerCommand = 102;
            ClientCore.RemoteOperation(11, mDeviceHandle, buildOperationJson(0, 2));

        } else if (vid == AppResources.id.iv_sheer_close) {
            stopAnimation("Sheer");
            sheerCommand = 101;
            ClientCore.RemoteOperation(11, mDeviceHandle, buildOperationJson(2, 2));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Ends both timers and both animations, and drops any events still queued on messageHandler so
     * they never reach handleEvent after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (statusPollTimer != null)
            statusPollTimer.cancel();
        if (refreshTimer != null)
            refreshTimer.cancel();
        stopAnimation("Curtain");
        stopAnimation("Sheer");
        if(messageHandler != null)
            messageHandler.removeCallbacksAndMessages(null);

    }
}
