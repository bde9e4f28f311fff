/*
 * Controls the curtain and sheer panels of a device reached through a hub, using DeviceApi
 * requests instead of a device handle. On start it reads the device and hub identifiers from the
 * intent and loads the device's record, whose curtain_mode picks the curtain's resting frame. Each
 * open or close click starts the panel's looping frame animation at once and sends the command;
 * the result callback stops the animation, draws the end frame and shows a toast. Stop clicks halt
 * the animation before the request and only show a toast for the result.
 */
package com.cydedex.ui.sensor.curtain;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;

import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.Logger;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.util2.ToastUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 窗帘控制（第三方）
 */

public class CurtainThirdSettingActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * Sent with hubId and hubType when loading the device record; it is -1 if the intent lacks it.
     */
    private int deviceType;
    /**
     * Identifies the device both in the record query and as physical_id in every command.
     */
    private String deviceId;
    /**
     * hubId and hubType address every DeviceApi call in this activity; hubType defaults to -1.
     */
    private String hubId;
    private int hubType;

    /**
     * First record returned by loadAccessItem; it is null until that load succeeds, and
     * updateCurtainImageFromMode does nothing while it is null.
     */
    private AccessItem accessItem;

    private ImageView curtainOpenButton;
    private ImageView curtainStopButton;
    private ImageView curtainCloseButton;

    private ImageView sheerOpenButton;
    private ImageView sheerStopButton;
    private ImageView sheerCloseButton;

    private ImageView curtainImage;
    private ImageView sheerImage;

    /**
     * One animator per panel, null whenever that panel is not animating; stopAnimation cancels it
     * and clears the field.
     */
    private ObjectAnimator curtainAnimator;
    private ObjectAnimator sheerAnimator;

    /**
     * Example: buildCommandJson("curtain_mode", 2) gives [{"physical_id":deviceId,"curtain_mode":2}];
     * the sheer's key is "screen_mode". Mode 1 opens, 0 stops, 2 closes, matching onClick.
     */
    private String buildCommandJson(String key, int type) {
        // The command object goes into a one-element array; if a put throws, the object is never
        // added and "[]" is returned.
        JSONArray array = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("physical_id", deviceId);
            jsonObject.put(key, type);
            array.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * The curtain starts at frame 4 and the sheer at frame 6; only the curtain image is ever
     * updated from the loaded mode.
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

    /**
     * Sets the curtain's resting frame from the loaded mode: 1 gives frame 1 and 2 gives frame 7,
     * matching the end frames of the open and close callbacks. Any other mode, such as 0, keeps
     * the current frame.
     */
    private void updateCurtainImageFromMode() {
        if (accessItem != null) {
            switch (accessItem.curtain_mode) {
                case 1: {
                    curtainImage.setImageResource(AppResources.drawable.anim_curtain_curtain_1);
                    break;
                }
                case 2: {
                    curtainImage.setImageResource(AppResources.drawable.anim_curtain_curtain_7);
                    break;
                }
            }
        }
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
     * Turns an animator value into a frame: 1 to 7 pick that frame for "Curtain" or "Sheer".
     * Values outside that range, such as the 0 or 8 that end startAnimation's range, leave the
     * image as it is.
     */
    private void setCurtainImage(ImageView image, Integer value, String curtainType) {
        switch (value) {
            case 1: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_1);
                } else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_1);
                }
                break;
            }
            case 2: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_2);
                } else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_2);
                }
                break;
            }
            case 3: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_3);
                } else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_3);
                }
                break;
            }
            case 4: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_4);
                } else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_4);
                }
                break;
            }
            case 5: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_5);
                } else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_5);
                }
                break;
            }
            case 6: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_6);
                } else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_6);
                }
                break;
            }
            case 7: {
                if (curtainType.equals("Curtain")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_curtain_7);
                } else if (curtainType.equals("Sheer")) {
                    image.setImageResource(AppResources.drawable.anim_curtain_sheer_7);
                }
                break;
            }
        }
    }

    /**
     * The intent supplies the device and hub identifiers that every request needs, so
     * loadAccessItem runs only after they are read.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_curtain_third_setting);
        mImmersionBar.statusBarColor(AppResources.color.transparent).init();
        setTitle(AppResources.string.title_device_list_functon_curtain);

        initViews();
        bindClickListeners();

        // get data from intent
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("extra_device_id");
        deviceType = intent.getIntExtra("extra_device_type", -1);
        hubId = intent.getStringExtra("extra_device_hub_id");
        hubType = intent.getIntExtra("extra_device_hub_type", -1);

        loadAccessItem();
    }

    /**
     * Loops a panel's frames until stopAnimation is called: state 0 runs values 7 down to 0, and
     * any other state runs 1 up to 8, each cycle taking 2500. Open clicks pass 0 and close clicks
     * pass 1. Any animator running on the same panel is cancelled before the new one is created.
     */
    public void startAnimation(String curtainType, int state) {
        int in = 7;
        int out = 0;
        if (state != 0) {
            in = 1;
            out = 8;
        }
        stopAnimation(curtainType);
        if (curtainType.equals("Curtain")) {
            curtainAnimator = ObjectAnimator.ofInt(curtainImage, new Property<ImageView, Integer>(Integer.class, curtainType) {
                @Override
                public Integer get(ImageView obj) {
                    // Both start and end values are given to ofInt, so the animator never needs to
                    // read a current value.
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
            sheerAnimator = ObjectAnimator.ofInt(sheerImage, new Property<ImageView, Integer>(Integer.class, curtainType) {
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
     * Cancelling leaves the last drawn frame in place; types other than "Curtain" and "Sheer" are
     * ignored.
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
     * Open and close animate before the request is sent and rely on the result callback to stop
     * the animation and draw the end frame, which happens whether the call succeeded or not. Stop
     * halts the animation first and leaves the frame unchanged.
     */
    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == AppResources.id.iv_curtain_open) {
            startAnimation("Curtain", 0);
            // Mode 1 is sent for open. The callback settles the curtain on frame 1 for any
            // errCode, then shows either the success string or the message for errCode.
            DeviceApi.setHubDevicesById(hubId, hubType, buildCommandJson("curtain_mode", 1), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int errCode) {
                    stopAnimation("Curtain");
                    curtainImage.setImageResource(AppResources.drawable.anim_curtain_curtain_1);
                    if (ErrorCodes.isSuccess(errCode)) {
                        ToastUtils.showShortToastRes(AppResources.string.errcode_100100074);
                    } else {
                        ToastUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                    }
                }
            });
        } else if (vid == AppResources.id.iv_curtain_stop) {
            stopAnimation("Curtain");
            // Mode 0 stops the curtain; only a toast follows, so the curtain keeps the frame it
            // stopped on.
            DeviceApi.setHubDevicesById(hubId, hubType, buildCommandJson("curtain_mode", 0), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int errCode) {
                    if (ErrorCodes.isSuccess(errCode)) {
                        ToastUtils.showShortToastRes(AppResources.string.errcode_100100074);
                    } else {
                        ToastUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                    }
                }
            });
        } else if (vid == AppResources.id.iv_curtain_close) {
            startAnimation("Curtain", 1);
            // Mode 2 closes the curtain; the callback settles it on frame 7 whatever errCode says.
            DeviceApi.setHubDevicesById(hubId, hubType, buildCommandJson("curtain_mode", 2), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int errCode) {
                    stopAnimation("Curtain");
                    curtainImage.setImageResource(AppResources.drawable.anim_curtain_curtain_7);
                    if (ErrorCodes.isSuccess(errCode)) {
                        ToastUtils.showShortToastRes(AppResources.string.errcode_100100074);
                    } else {
                        ToastUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                    }
                }
            });
        } else if (vid == AppResources.id.iv_sheer_open) {
            startAnimation("Sheer", 0);
            // Same flow for the sheer using the screen_mode key, with frame 1 as the end frame.
            DeviceApi.setHubDevicesById(hubId, hubType, buildCommandJson("screen_mode", 1), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int errCode) {
                    stopAnimation("Sheer");
                    sheerImage.setImageResource(AppResources.drawable.anim_curtain_sheer_1);
                    if (ErrorCodes.isSuccess(errCode)) {
                        ToastUtils.showShortToastRes(AppResources.string.errcode_100100074);
                    } else {
                        ToastUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                    }
                }
            });
        } else if (vid == AppResources.id.iv_sheer_stop) {
            stopAnimation("Sheer");
            // Sheer stop sends mode 0, and no frame change follows.
            DeviceApi.setHubDevicesById(hubId, hubType, buildCommandJson("screen_mode", 0), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int errCode) {
                    if (ErrorCodes.isSuccess(errCode)) {
                        ToastUtils.showShortToastRes(AppResources.string.errcode_100100074);
                    } else {
                        ToastUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                    }
                }
            });
        } else if (vid == AppResources.id.iv_sheer_close) {
            startAnimation("Sheer", 1);
            // Sheer close sends mode 2 and ends on sheer frame 7.
            DeviceApi.setHubDevicesById(hubId, hubType, buildCommandJson("screen_mode", 2), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int errCode) {
                    stopAnimation("Sheer");
                    sheerImage.setImageResource(AppResources.drawable.anim_curtain_sheer_7);
                    if (ErrorCodes.isSuccess(errCode)) {
                        ToastUtils.showShortToastRes(AppResources.string.errcode_100100074);
                    } else {
                        ToastUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Fetches the device record through the hub. On success, the first list element drives the
     * curtain image, and a null or empty list closes the activity. On an error, a toast is shown
     * and accessItem stays null.
     */
    public void loadAccessItem() {
        DeviceApi.getPassiveDevices(hubId, hubType, deviceId, deviceType, new MomentCallbacks.ListResultListener() {
            @Override
            public void onResult(int nErr, List list) {
                if (ErrorCodes.isSuccess(nErr)) {
                    Logger.logDebugMessage("mDeviceId=" + deviceId);
                    if (list != null && list.size() > 0) {
                        // Only the first record is used; the cast throws ClassCastException if
                        // that element is not an AccessItem.
                        accessItem = (AccessItem) list.get(0);
                        updateCurtainImageFromMode();
                    } else {
                        finish();
                    }
                } else {
                    ToastUtils.showShortToastRes(AppResources.string.errcode_100100107);
                }
            }
        });
    }
}
