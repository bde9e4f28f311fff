/*
 * Shows and changes a repeater's signal intensity level through a seek bar with three stops at 0,
 * 50 and 100. onResume reads the level last saved for this device's physical_id, draws the
 * matching color and text, and starts two pulsing wave animations that onPause clears. When the
 * user lets go of the bar, it snaps to the nearest stop. If that stop differs from the confirmed
 * one, the activity sends the new level with DeviceRequest.modifyDevice behind a loading dialog.
 * The reply either commits the level to the view and UserProfile or moves the view back to the old
 * stop.
 */
package com.cydedex.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.RepeaterItem;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.library.widget.statusbar.StatusBarHelper;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;

public class RepeaterSignalStrengthActivity extends BaseSwipeBackActivity implements SeekBar.OnSeekBarChangeListener
{
    public static final String KEY_INTENT_ACTION_DEVICEITEM = "device_item";
    private ImageView waveIV;
    private ImageView waveIV2;
    private TextView detailTV;
    private RelativeLayout rlContainer;
    private SeekBar seekBarSignalStrength;
    private SeekBar mSeekBar;
    private String mDeviceId;
    private int mDeviceType;
    /**
     * 信号强度的判断：弱1 中等2 强3
     */
    public static final String KEY_SP_REPEATER_SIGNAL_STRENGTH = "signal_intensity";
    /**
     * Last confirmed level, 1 to 3. It starts at 3, the same default used when nothing is saved.
     */
    private int mSignalIntensity = 3;
    private RepeaterItem mDeviceItem;
    private AnimationSet asWave;
    private Dialog mLoadingDlg = null;
    /**
     * Bar position of the confirmed level. Only updataSignalStrengthView changes it, so dragging
     * alone never moves it.
     */
    private int lastProgress = 0;
    /**
     * Current bar position, updated by every progress change, including programmatic setProgress
     * calls.
     */
    private int newProgress = 0;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        setContentView(R.layout.fragment_repeater_signal_strength_setting);
        Intent intent = getIntent();
        if (intent != null) {
            // The RepeaterItem extra supplies the physical_id used in the storage key and the
            // device passed to modifyDevice.
            mDeviceItem = (RepeaterItem) intent.getSerializableExtra(KEY_INTENT_ACTION_DEVICEITEM);
        }else{
            finish();
        }
        initViews();
        initListeners();
    }

    private void initViews() {
        setTitle(R.string.title_repeater_signal_strength);
        seekBarSignalStrength = findViewById(R.id.seekBar_signal_strength);
        waveIV = findViewById(R.id.iv_repeater_signal_strength_wave);
        waveIV2 = findViewById(R.id.iv_repeater_signal_strength_wave2);
        detailTV = findViewById(R.id.tv_repeater_signal_strength_detail);
        rlContainer = findViewById(R.id.rl_container);
    }

    private void initListeners() {
        seekBarSignalStrength.setOnSeekBarChangeListener(this);
    }
    private void initDatas() {
        // The per-device key is the physical_id followed by ":signal_intensity". A saved value
        // outside 1 to 3 matches no case and leaves the bar and colors as they are.
        mSignalIntensity = UserProfile.readInt(mDeviceItem.physical_id+":"+KEY_SP_REPEATER_SIGNAL_STRENGTH,3);
        switch (mSignalIntensity) {
            case 1:
                updataSignalStrengthView(0);
                seekBarSignalStrength.setProgress(0);
                break;
            case 2:
                updataSignalStrengthView(50);
                seekBarSignalStrength.setProgress(50);
                break;
            case 3:
                updataSignalStrengthView(100);
                seekBarSignalStrength.setProgress(100);
                break;

        }
    }

    private void startAnimation() {
        waveIV.startAnimation(initFirstAnimation());
        waveIV2.startAnimation(initSecondAnimation());
        initSecondAnimation();
    }
    private void stopAnimation() {
        waveIV.clearAnimation();
        waveIV2.clearAnimation();
    }
    /**
     * Same ring as initFirstAnimation but offset by 500 ms, half of its 1000 ms cycle, so the two
     * waves pulse alternately.
     */
    private AnimationSet initSecondAnimation() {
        Animation scaleAnimation = new ScaleAnimation(1, 2.5f, 1, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        // Repeat counts are set on each child animation, so the pulse repeats until stopAnimation
        // clears it.
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);

        alphaAnimation.setDuration(1000);
        scaleAnimation.setDuration(1000);
        scaleAnimation.setStartOffset(500);
        alphaAnimation.setStartOffset(500);

        // Passing false lets each child keep its own interpolator instead of sharing the set's.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);

        return animationSet;
    }

    private AnimationSet initFirstAnimation() {
        // Grows the image from 1x to 2.5x about its center while the alpha animation fades it from
        // opaque to invisible over the same second.
        Animation scaleAnimation = new ScaleAnimation(1, 2.5f, 1, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1000);
        scaleAnimation.setDuration(1000);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        return animationSet;
    }

    /**
     * Besides recoloring, this makes progress the confirmed stop by setting both lastProgress and
     * newProgress. Values other than 0, 50 and 100 change no color or text.
     */
    public void updataSignalStrengthView(int progress) {
        seekBarSignalStrength.setProgress(progress);
        lastProgress = progress;
        newProgress = progress;
        switch (progress) {
            case 0:
                rlContainer.setBackgroundColor(getResources().getColor(R.color.green_deep));
                detailTV.setText(R.string.txt_repeater_signal_strength_eco_detail);
                break;
            case 50:
                rlContainer.setBackgroundColor(getResources().getColor(R.color.blue));
                detailTV.setText(R.string.txt_repeater_signal_strength_balance_detail);
                break;
            case 100:
                rlContainer.setBackgroundColor(getResources().getColor(R.color.purple));
                detailTV.setText(R.string.txt_repeater_signal_strength_strong_detail);
                break;
        }
        seekBarSignalStrength.invalidate();
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        newProgress = progress;
    }


    public void onStartTrackingTouch(SeekBar seekBar) {

    }


    public void onStopTrackingTouch(SeekBar seekBar) {
        // Snaps to the nearest stop: below 30 goes to 0 (level 1), above 70 goes to 100 (level 3),
        // and 30 to 70 goes to 50 (level 2). For example, releasing at 65 with lastProgress 100
        // shows the dialog, requests level 2 and moves the bar to 50.
        if (newProgress < 30) {
                // No request is sent when the snapped stop is already the confirmed one; the bar
                // just returns to it.
                if (lastProgress != 0) {
                    mLoadingDlg = DlgHelper.showLoadingDlg(this);
                    changeSeekBar(newProgress,lastProgress,1);
                }
                // The bar moves to the stop before the reply arrives. A failed reply moves it back
                // through updataSignalStrengthView(oldProgress).
                seekBar.setProgress(0);
        } else if (newProgress > 70) {
            if (lastProgress != 100) {
                mLoadingDlg = DlgHelper.showLoadingDlg(this);
                changeSeekBar(newProgress,lastProgress,3);
            }
            seekBar.setProgress(100);
        } else {
            if (lastProgress != 50) {
                mLoadingDlg = DlgHelper.showLoadingDlg(this);
                changeSeekBar(newProgress,lastProgress,2);
            }
            seekBar.setProgress(50);
        }
    }

    public void changeSeekBar(final int newProgress, final int oldProgress, final int signalIntensity) {
        // Sends the level as the device's "signal_intensity" field. The reply handler uses only
        // signalIntensity and oldProgress, not newProgress.
        DeviceRequest.modifyDevice(mDeviceItem,"signal_intensity", signalIntensity, new HttpResult.OnCommonListener()
        {
            @Override
            public void onResult(int result)
            {
                // The dialog closes on every result, before success is checked.
                closeLoadingDlg();
                if (NetUtil.IsSuccess(result))
                {
                    switch (signalIntensity) {
                        case 1:
                            updataSignalStrengthView(0);
                            mSignalIntensity = 1;
                            break;
                        case 2:
                            updataSignalStrengthView(50);
                            mSignalIntensity = 2;
                            break;
                        case 3:
                            updataSignalStrengthView(100);
                            mSignalIntensity = 3;
                            break;
                    }
                    UIHelper.showToast(RepeaterSignalStrengthActivity.this, R.string.errcode_100100074);
                    // Saved only after the request succeeds, so the next onResume shows the new
                    // level.
                    UserProfile.writeInt(mDeviceItem.physical_id+":"+KEY_SP_REPEATER_SIGNAL_STRENGTH, mSignalIntensity);

                }
                else
                {
                    // On failure, mSignalIntensity still holds the previous level, so this write
                    // leaves the stored value as it was.
                    UserProfile.writeInt(mDeviceItem.physical_id+":"+KEY_SP_REPEATER_SIGNAL_STRENGTH, mSignalIntensity);
                    updataSignalStrengthView(oldProgress);
                    UIHelper.showToast(RepeaterSignalStrengthActivity.this, R.string.errcode_100100107);
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads on every resume, so the bar matches the stored level whenever the screen
        // returns.
        initDatas();
        startAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        stopAnimation();
    }


    private void scrollToProgress(final int progress) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                for (int i=0;i<10;i++) {

                    try {
                        Thread.sleep(i * 10);
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekBarSignalStrength.setProgress(newProgress+progress/10);
                        }
                    });
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress == 50)rlContainer.setBackgroundColor(getResources().getColor(R.color.blue));
                        if (progress == 100)rlContainer.setBackgroundColor(getResources().getColor(R.color.purple));
                    }
                });
            }
        }).start();
    }


    /**
     * Clears the field after dismissing, so a second call does nothing.
     */
    private void closeLoadingDlg() {

        if (mLoadingDlg != null) {
            mLoadingDlg.dismiss();
            mLoadingDlg = null;
        }
    }

    @Override
    protected void onTintStatusBar() {
        // The helper is created once and reused. The root layout then stops fitting system
        // windows, and both the status bar and the toolbar are made transparent.
        if (mStatusBarHelper == null)
            mStatusBarHelper = new StatusBarHelper(this, 1, 2);
        mStatusBarHelper.setActivityRootLayoutFitSystemWindows(false);
        mStatusBarHelper.setColor(Color.TRANSPARENT);
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
    }
}
