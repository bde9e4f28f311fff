/*
 * Shows a smart lock and unlocks it when the user slides the lock control. A slide sends the
 * unlock through DeviceAccSetEngine and opens a wait dialog. Two timers then run together: one
 * polls the device's access item to advance a progress bar and detect the unlock, and the other
 * gives up after a fixed wait. Once the polled item reports locked == 0, a third timer counts down
 * and sets the view back to locked. These callbacks share the timers, accessItem and the slider's
 * touch state, and onDestroy stops them all.
 */
package com.cydedex.ui.devset.smartlock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.error.ErrorCode;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.RequestCallback;
import app.util2.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimerHelper;
import app.util2.ToastUtils;
import com.cydedex.support.widget.SlidingLockView;

import java.util.List;

public class SmartLockActivity extends BaseActivity implements DeviceAccSetEngine.OnAccSetListener {
    private static final int MENU_LOCK_LOG = 6;

    private int deviceType;
    private String deviceId;
    private String hubId;
    private int hubType;
    private ImageView waveImage, waveImage2;
    private RelativeLayout container;
    private SlidingLockView slidingLockView;
    private ImageView lockImage;
    private AccessItem accessItem;
    private Dialog requestDialog;
    private AlertDialog waitDialog;
    /**
     * Holds -1 when idle. It is set to 0 when an unlock is requested and reset to -1 by
     * showWaitDialog; onAccSetResult reopens the wait dialog only while it is 0.
     */
    private int unlockState = -1;

    /**
     * Each timer is created on first use and stopped before every reschedule.
     */
    private TimerHelper timeoutTimer;
    private TimerHelper progressTimer;
    private TimerHelper autoLockTimer;
    private ProgressBar progressBar;

    private TimerHelper.OnTimerListener timeoutListener = new TimerHelper.OnTimerListener() {

        // Fires when the wait set in showWaitDialog ends without a detected unlock. It fills the
        // bar, marks the cached item locked, resets the slider for another try and stops polling.
        // No request is sent.
        @Override
        public void onTimer(int times) {
            if (progressBar != null) {
                progressBar.setProgress(100);
            }
            Logger.log("times = " + times);
            if (accessItem != null) {
                accessItem.locked = 1;
            }
            waitDialog.dismiss();
            slidingLockView.setUnlocked(false);
            slidingLockView.setTouchable(true);
            progressTimer.stop();
            updateLockImage();
        }
    };
    private TimerHelper.OnTimerListener progressListener = new TimerHelper.OnTimerListener() {
        @Override
        public void onTimer(int times) {
            Logger.log("times = " + times);
            if (progressBar != null) {
                // Ticks over 60 give the percent, rounded by adding 0.5 before the cast. Tick 1
                // gives 1.67 + 0.5 = 2.17, shown as 2, and tick 60 reaches 100.
                int progress = (int) (times * 100f / 60f + 0.5);
                progressBar.setProgress(progress);
            }
            // Polls with device type -1, while the first load passes deviceType.
            DeviceRequest.getAccessItems(hubId, hubType, deviceId, -1, new RequestCallback.OnListCallback<AccessItem>() {
                @Override
                public void onResult(int errCode, List<AccessItem> items) {
                    if (ErrorCode.isSuccess(errCode) && items != null && items.size() > 0) {
                        accessItem = items.get(0);
                        // locked 0 counts as unlocked, as in updateLockImage. The wait ends, both
                        // wait timers stop, and the auto-lock countdown starts with a 1000
                        // interval.
                        if (accessItem.locked == 0) {
                            updateLockImage();
                            waitDialog.dismiss();
                            timeoutTimer.stop();
                            progressTimer.stop();
                            if (autoLockTimer == null) {
                                autoLockTimer = new TimerHelper();
                            } else {
                                autoLockTimer.stop();
                            }

                            ToastUtils.showToast(R.string.activity_smart_lock_unlock_tips);
                            autoLockTimer.scheduleRepeating(autoLockListener, 0, 1000);
                        }
                    }
                }
            });

        }
    };
    private TimerHelper.OnTimerListener autoLockListener = new TimerHelper.OnTimerListener() {
        @Override
        public void onTimer(int times) {
            Logger.log("times = " + times);
            // Shows the remaining count 21 - times, so tick 5 shows 16. At tick 21 the lock goes
            // back to locked in the view and cached item only, with no request, and the timer
            // stops.
            if (times < 21) {
                slidingLockView.setShowAutoLockText(true, 21 - times);
            } else {
                accessItem.locked = 1;
                slidingLockView.setUnlocked(false);
                slidingLockView.setTouchable(true);
                updateLockImage();
                autoLockTimer.stop();
            }
        }
    };
    private DeviceAccSetEngine accSetEngine;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_smart_lock);
        mImmersionBar.statusBarColor(R.color.transparent).init();
        Intent intent = getIntent();
        // When the extras are absent, deviceType falls back to 29 and hubType to -1.
        if (intent != null) {
            deviceId = intent.getStringExtra("extra_device_id");
            hubId = intent.getStringExtra("hub_id");
            deviceType = intent.getIntExtra("device_type", 29);
            hubType = intent.getIntExtra("hub_type", -1);
        } else {
            finish();
        }
        // Views must be bound before the slide listener is attached, and the engine must exist
        // before a slide reaches accSetEngine.
        initViews();
        initLockListener();
        initEngine();

        loadAccessItem();
    }

    private void initViews() {
        setTitle(R.string.title_smart_lock);
        waveImage = (ImageView) this.findViewById(R.id.iv_smart_lock_wave);
        waveImage2 = (ImageView) findViewById(R.id.iv_smart_lock_wave2);
        lockImage = (ImageView) this.findViewById(R.id.iv_lock);
        container = (RelativeLayout) this.findViewById(R.id.rl_container);
        slidingLockView = (SlidingLockView) findViewById(R.id.sliding_lock_view);
    }

    /**
     * 初始化滑动锁监听
     */
    private void initLockListener() {
        slidingLockView.setOnLocklistener(new SlidingLockView.OnLockListener() {
            @Override
            public void onResult(View v, boolean isUnLocked) {
                Logger.log("isUnLocked = " + isUnLocked);
                // The unlocked icon shows before the device confirms. Touch stays off until
                // the lock shows as locked again. unlockState is set before the request so
                // onAccSetResult can see it.
                if (isUnLocked) {
                    requestDialog = DialogUtils.showLoadingDialog(mContext);
                    slidingLockView.setTouchable(false);
                    lockImage.setImageResource(R.drawable.icon_smart_lock_unlocked);
                    unlockState = 0;
                    accSetEngine.setLockState(0, deviceId);
                    showWaitDialog();
                } else {
                    lockImage.setImageResource(R.drawable.icon_smart_lock_locked);
                }
            }
        });

    }

    /**
     * Starts the wave rings, enables the slider and fetches the access items. Only the first item
     * is kept, and it drives the lock icon. An empty list leaves the icon as it is, and a failed
     * request shows an error toast.
     */
    private void loadAccessItem() {
        startWaveAnimations();
        slidingLockView.setTouchable(true);
        DeviceRequest.getAccessItems(hubId, hubType, deviceId, deviceType, new RequestCallback.OnListCallback<AccessItem>() {
            @Override
            public void onResult(int errCode, List<AccessItem> items) {
                if (ErrorCode.isSuccess(errCode)) {
                    if (items != null && items.size() > 0) {
                        accessItem = items.get(0);
                        updateLockImage();
                    }
                } else {
                    ToastUtils.showToast(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * Only a loaded item with locked == 0 shows the unlocked icon; a null item counts as locked.
     */
    private void updateLockImage() {
        if (accessItem != null && accessItem.locked == 0) {
            lockImage.setImageResource(R.drawable.icon_smart_lock_unlocked);
        } else {
            lockImage.setImageResource(R.drawable.icon_smart_lock_locked);
        }
    }

    private void initEngine() {
        accSetEngine = new DeviceAccSetEngine(hubId);
        accSetEngine.setOnAccSetListener(this);
    }

    /**
     * 开始执行动画
     */
    private void startWaveAnimations() {
        // The second ring lags the first by its 500 start offset, so the two waves do not overlap
        // exactly.
        waveImage.startAnimation(createWaveAnimation());
        waveImage2.startAnimation(createWaveAnimationWithOffset());
        createWaveAnimationWithOffset();
    }

    /**
     * 停止执行动画
     */
    private void stopWaveAnimations() {
        waveImage.clearAnimation();
        waveImage2.clearAnimation();
    }

    /**
     * 创建动画
     */
    private AnimationSet createWaveAnimationWithOffset() {
        // Scales from 1x to 3.5x around the view's centre while fading from opaque to clear, each
        // repeating endlessly with a 1500 duration. AnimationSet(false) keeps each child's own
        // interpolator.
        Animation scaleAnimation = new ScaleAnimation(1.0f, 3.5f, 1.0f, 3.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1500);
        scaleAnimation.setDuration(1500);
        scaleAnimation.setStartOffset(500);
        alphaAnimation.setStartOffset(500);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        return animationSet;
    }

    /**
     * Builds the same ring as createWaveAnimationWithOffset, without the start offset.
     */
    private AnimationSet createWaveAnimation() {
        Animation scaleAnimation = new ScaleAnimation(1.0f, 3.5f, 1.0f, 3.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1500);
        scaleAnimation.setDuration(1500);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        return animationSet;
    }


    /**
     * Stops everything the screen started: both animations, each timer that was created, and the
     * engine, which is then dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopWaveAnimations();
        if (autoLockTimer != null) {
            autoLockTimer.stop();
        }
        if (progressTimer != null) {
            progressTimer.stop();
        }

        if (timeoutTimer != null) {
            timeoutTimer.stop();
        }

        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
    }

    /**
     * Clearing the field after dismissal makes a second call do nothing.
     */
    private void dismissRequestDialog() {
        if (requestDialog != null) {
            requestDialog.dismiss();
            requestDialog = null;
        }
    }

    /**
     * Builds the wait dialog once and reuses it. Each call resets the bar to 0 of 100, shows the
     * dialog, resets unlockState, and restarts the 120000 timeout and the polling timer with
     * arguments 1000 and 2000.
     */
    private void showWaitDialog() {

        if (waitDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.dlg_smart_lock_wait_and_cancel, null);
            TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            builder.setView(view);
            waitDialog = builder.create();
            waitDialog.setCanceledOnTouchOutside(false);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling sends no request. It only marks the cached item locked, resets
                    // the slider and stops both wait timers.
                    if (accessItem != null) {
                        accessItem.locked = 1;
                    }
                    waitDialog.dismiss();
                    slidingLockView.setUnlocked(false);
                    slidingLockView.setTouchable(true);
                    if (progressTimer != null) {
                        progressTimer.stop();
                    }
                    if (timeoutTimer != null) {
                        timeoutTimer.stop();
                    }
                    updateLockImage();
                }
            });
        }
        // progressBar is set only when the dialog is built, which happens on the first call.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        waitDialog.show();
        unlockState = -1;
        if (timeoutTimer == null) {
            timeoutTimer = new TimerHelper();
        } else {
            timeoutTimer.stop();
        }
        timeoutTimer.schedule(timeoutListener, 120000);
        if (progressTimer == null) {
            progressTimer = new TimerHelper();
        } else {
            progressTimer.stop();
        }
        progressTimer.scheduleRepeating(progressListener, 1000, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The log item opens SmartLockFakeLogActivity with the current accessItem, which stays
        // null until a load succeeds.
        menu.add(0, MENU_LOCK_LOG, 0, getString(R.string.title_events_logs))
                .setIcon(R.drawable.menu_icon_lock_log)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(MENU_LOCK_LOG).setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_LOCK_LOG) {
            ToastUtils.showToastText("lock log");
            Intent log = new Intent(this, SmartLockFakeLogActivity.class);
            log.putExtra("extra_access_item", accessItem);
            startActivity(log);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onAccSetResult(int type, boolean result, String msg) {
        // The loading dialog from the slide closes for every result, whatever its type.
        dismissRequestDialog();
        switch (type) {
            // Only type 30 is handled. On success, the wait dialog is reopened only if unlockState
            // is still 0. On failure, an error toast is shown, waiting stops, and the slider and
            // icon return to the cached lock state.
            case 30: {
                if (result) {
                    if (unlockState == 0) {
                        showWaitDialog();
                    }
                } else {
                    ToastUtils.showToast(R.string.errcode_100100107);
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    if (timeoutTimer != null) {
                        timeoutTimer.stop();
                    }
                    if (progressTimer != null) {
                        progressTimer.stop();
                    }
                    slidingLockView.setUnlocked(false);
                    slidingLockView.setTouchable(true);
                    updateLockImage();
                }
            }
            break;
            default:
                break;
        }
    }
}
