/*
 * Lets the user pick one of three signal levels for a repeater device and saves the choice to the
 * server. The device comes from the launching intent under "device_item"; its stored
 * signal_intensity is drawn at once, then refreshed through DeviceApi.getDeviceListByIds and drawn
 * again. Device levels 1 to 3 match button positions 0 to 2, and setSignalLevel draws a position
 * with its background color and description. A button click sends the matching level through
 * setDeviceParamByKey and redraws on success, or restores the previous position on failure. Two
 * images pulse with scaling and fading animations, the second delayed by 500 ms, until the
 * activity is destroyed.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.SignalThreeButtonsView;
import com.nine.nson.Nson;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.AppUtils;
import app.util2.DialogUtils;

import org.json.JSONObject;

public class RepeaterSignalStrengthActivity extends BaseActivity2 implements SignalThreeButtonsView.OnButtonClickListener {

    /**
     * Device being configured; the server refresh merges new values into this same object.
     */
    private DeviceItem device;
    /**
     * Current button position from 0 to 2, passed to changeSignalLevel as the position to restore
     * if saving fails.
     */
    private int signalLevel = 0;
    private int lastLevel = 0;
    private Dialog loadingDialog;
    private SignalThreeButtonsView signalButtons;
    private ImageView waveImage;
    private ImageView waveImage2;
    private TextView detailText;
    private RelativeLayout rootLayout;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_repeater_signal_strength_setting);
        mImmersionBar.statusBarColor(R.color.transparent).init();

        Intent mIntent = getIntent();
        if (null != mIntent) {
            device = (DeviceItem) mIntent.getSerializableExtra("device_item");
        } else {
            finish();
        }

        initViews();
        setListeners();

        loadSignalStrength();
    }

    private void initViews() {

        setTitle(R.string.title_repeater_signal_strength);
        signalButtons = findViewById(R.id.stbv);
        waveImage = findViewById(R.id.iv_repeater_signal_strength_wave);
        waveImage2 = findViewById(R.id.iv_repeater_signal_strength_wave2);
        detailText = findViewById(R.id.tv_repeater_signal_strength_detail);
        rootLayout = findViewById(R.id.rl_container);
    }

    private void setListeners() {
        signalButtons.setOnButtonClickListener(this);
    }

    /**
     * The cached level is drawn at once so the screen is filled while the request runs; the dialog
     * opened here is closed in the response.
     */
    private void loadSignalStrength() {
        applyLevelIndex(device.signal_intensity);
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        DeviceApi.getDeviceListByIds(device.physical_id, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int errCode, JSONObject data) {
                loadingDialog.dismiss();
                if (ErrorCodes.isSuccess(errCode)) {
                    try {
                        // Only the first entry of the data array is merged into device; if parsing
                        // fails, the cached level is drawn again.
                        JSONObject jsonObject = data.getJSONArray("data").getJSONObject(0);
                        Nson.fromJson(device, jsonObject);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    applyLevelIndex(device.signal_intensity);
                } else {
                    // On a failed request the cached level stays on screen and an error toast is
                    // shown.
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
        // The pulse starts right away, without waiting for the response.
        startWaveAnimation();
    }

    // device levels 1..3 map to button positions 0..2
    private void applyLevelIndex(int levelIndex) {
        // Values other than 1, 2 and 3 leave the buttons and background unchanged.
        switch (levelIndex) {
            case 1:
                setSignalLevel(0);
                break;
            case 2:
                setSignalLevel(1);
                break;
            case 3:
                setSignalLevel(2);

                break;
        }
    }

    private void startWaveAnimation() {
        // Both images run the same pulse, the second held back by 500 ms.
        waveImage.startAnimation(createWaveAnimation());
        waveImage2.startAnimation(createDelayedWaveAnimation());
        createDelayedWaveAnimation();
    }

    private void stopWaveAnimation() {
        waveImage.clearAnimation();
        waveImage2.clearAnimation();
    }

    /**
     * Closes the loading dialog and clears the field, so a second call does nothing.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onClick(int position) {
        // Button positions 0 to 2 become device levels 1 to 3; any other position sends 0.
        int level = 0;
        switch (position) {
            case 0:
                level = 1;
                break;
            case 1:
                level = 2;
                break;
            case 2:
                level = 3;
                break;
        }
        // The current position is passed along as the one to restore if the server rejects the
        // change.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        changeSignalLevel(position, signalLevel, level);
    }

    /**
     * Moves the selected button and sets the background and text for positions 0 (green, eco), 1
     * (blue, balance) and 2 (purple, strong); other values only move the buttons and record the
     * level.
     */
    public void setSignalLevel(int level) {
        signalButtons.setPosition(level);
        signalLevel = level;
        lastLevel = signalLevel;
        switch (level) {
            case 0:
                rootLayout.setBackgroundColor(getResources().getColor(R.color.green_deep));
                detailText.setText(R.string.txt_repeater_signal_strength_eco_detail);
                break;
            case 1:
                rootLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                detailText.setText(R.string.txt_repeater_signal_strength_balance_detail);
                break;
            case 2:
                rootLayout.setBackgroundColor(getResources().getColor(R.color.purple));
                detailText.setText(R.string.txt_repeater_signal_strength_strong_detail);
                break;
        }
        signalButtons.invalidate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopWaveAnimation();
    }

    /**
     * Saves level under the key signal_intensity; on success the matching position is drawn with a
     * toast, on failure the previous position is drawn again with an error toast, and the loading
     * dialog is closed in both cases.
     */
    public void changeSignalLevel(final int position, final int lastLevel, final int level) {
        DeviceApi.setDeviceParamByKey(device.physical_id, device.type(), "signal_intensity", level, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int errCode) {
                final boolean res = ErrorCodes.isSuccess(errCode);
                dismissLoading();
                if (res) {
                    switch (level) {
                        case 1:
                            setSignalLevel(0);
                            break;
                        case 2:
                            setSignalLevel(1);
                            break;
                        case 3:
                            setSignalLevel(2);
                            break;
                    }
                    AppUtils.showShortToastRes(R.string.errcode_100100074);
                } else {
                    setSignalLevel(lastLevel);
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * Each call builds a new set that grows the image to 2.5 times its size around its center
     * while fading it from opaque to clear over 1 s, repeating forever; with false, each part
     * keeps its own interpolator.
     */
    private AnimationSet createWaveAnimation() {
        AnimationSet set = null;
        Animation animation = new ScaleAnimation(1f, 2.5f, 1f, 2.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1000);
        animation.setDuration(1000);

        set = new AnimationSet(false);
        set.addAnimation(alphaAnimation);
        set.addAnimation(animation);
        return set;
    }

    /**
     * Same pulse as createWaveAnimation, with both parts held back by 500 ms before they start.
     */
    private AnimationSet createDelayedWaveAnimation() {
        AnimationSet set = null;
        Animation animation = new ScaleAnimation(1f, 2.5f, 1f, 2.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1000);
        animation.setDuration(1000);

        animation.setStartOffset(500);
        alphaAnimation.setStartOffset(500);

        set = new AnimationSet(false);
        set.addAnimation(alphaAnimation);
        set.addAnimation(animation);
        return set;
    }

}
