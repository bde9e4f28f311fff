/*
 * Shows the firmware-update screen for one device and drives it through five states: checking,
 * update available, updating, succeeded and failed. onStart asks the server for the device's
 * update state. The reply is mapped by convertState and applied by changeState, which starts or
 * stops a polling timer and calls switchViews to show the matching group of views. While the state
 * is UPDATING, a Timer posts a message every few seconds to a main-thread Handler, which polls
 * again and feeds the progress to doUpdating. mUpdateState holds the state on screen; the click,
 * back-press and network callbacks all branch on it.
 */
package com.cydedex.ui.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingBtn;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UpdateDeviceActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    /**
     * Poll period in seconds; it is multiplied by 1000 for the Timer and also serves as the
     * seconds per poll step in doUpdating's remaining-time estimate.
     */
    private final static int TIMER_INTERVAL = 5;
    private final static int MSG_TIMER = 1;

    private ImageLoader mImageLoader;
    private DeviceItem mDeviceItem;

    private ProgressBar mLlCheckState;
    private ImageView mDeviceImage;
    private TextView mTvDeviceName;
    private TextView mTvCurVersion;
    private ViewGroup mLlUpdateLogs;
    private TextView mTvLastestVersion;
    private TextView mTvUpdateNote;
    private TextView mTvUpdateLog;
    private ViewGroup mLlUpdating;
    private ProgressBar mPbUpdating;
    private TextView mTvUpdatingProcess;
    private TextView mTvUpdatingDownload;
    private TextView mTvUpdatingTimeRemain;
    private TextView mTvUpdatingReboot;
    private TextView mTvUpdatingWarn;
    private ViewGroup mLlUpdateResult;
    private TextView mTvUpdateResult;
    private LoadingBtn mBtnUpdate;

    private Timer mCheckTimer;
    private Handler mHandler;

    /**
     * Only switchViews writes this, and it does so after the views change, so changeState can
     * still compare the incoming state with the one on screen.
     */
    private UpdateState mUpdateState = UpdateState.UPDATE_CHECK_START;
    /**
     * Shown in the current-version label; changeState replaces it with the device's last_version
     * when an update succeeds.
     */
    private String mCurVersion = "";
    /**
     * Progress reported by the previous poll; doUpdating uses the difference from it as the
     * progress made per poll.
     */
    private int mLastProgress = 0;
    /**
     * Counts reboot-text refreshes so the trailing dots can cycle; it is reset when the UPDATING
     * view is entered.
     */
    private int mDotCount = 0;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        mDeviceItem = DeviceMgr.getInstanceDevice(getIntentExtraId());
        // With no matching device the activity finishes before any layout or view field is set up.
        if (mDeviceItem == null) {
            finish();
        } else {
            setContentView(R.layout.activity_update_device_version);
            mCurVersion = mDeviceItem.version();
            setTitle(R.string.title_home_device_list_upgrade);

            initViews();
            // Only shows the spinner; the actual status request is sent from onStart.
            startCheck();
        }
    }

    private void initViews() {
        mLlCheckState = findViewById(R.id.pb_loading);
        mDeviceImage = findViewById(R.id.iv_device_image);
        mTvDeviceName = findViewById(R.id.tv_device_name);
        mTvCurVersion = findViewById(R.id.tv_device_current_version);

        mLlUpdateLogs = findViewById(R.id.ll_update_logs);
        mTvLastestVersion = findViewById(R.id.tv_device_latest_version);
        mTvUpdateNote = findViewById(R.id.tv_device_update_note);
        mTvUpdateLog = findViewById(R.id.tv_device_update_log);

        mLlUpdating = findViewById(R.id.ll_updating);
        mPbUpdating = findViewById(R.id.pb_updating);
        mTvUpdatingProcess = findViewById(R.id.tv_updating_process);
        mTvUpdatingDownload = findViewById(R.id.tv_updating_download);
        mTvUpdatingTimeRemain = findViewById(R.id.tv_updating_remain_time);
        mTvUpdatingReboot = findViewById(R.id.tv_updating_reboot);
        mTvUpdatingWarn = findViewById(R.id.tv_updating_warn);

        mLlUpdateResult = findViewById(R.id.ll_update_result);
        mTvUpdateResult = findViewById(R.id.tv_update_result);

        mBtnUpdate = findViewById(R.id.btn_update_submit);
        mBtnUpdate.setOnClickListener(this);

        mTvUpdateLog.setMovementMethod(ScrollingMovementMethod.getInstance());

        mImageLoader = new ImageLoader(120, 120);

        setDeviceIcon(mDeviceImage, mDeviceItem);
        mTvDeviceName.setText(mDeviceItem.device_name);
        final String currentVersion =
                getResources().getString(R.string.txt_home_update_device_cur_ver) + ": " + mCurVersion;
        mTvCurVersion.setText(currentVersion);
    }

    /**
     * Sets a bundled drawable chosen by device type, then asks mImageLoader to load a network icon
     * into the same view; types with no case keep whatever image the view already had.
     */
    protected void setDeviceIcon(ImageView view, DeviceItem item) {
        switch (item.type()) {
            case 0:
                view.setImageResource(R.drawable.dev_icon_ipc);
                break;
            case 1:
                view.setImageResource(R.drawable.dev_icon_nvr);
                break;
            case 2:
                view.setImageResource(R.drawable.dev_icon_dvr);
                break;
            case 3:
            case 8:
                view.setImageResource(R.drawable.dev_icon_bell);
                break;
            case 6:
            case 14:
                view.setImageResource(R.drawable.dev_icon_lamp);
                break;
            case 7:
                view.setImageResource(R.drawable.dev_icon_pivot);
                break;
            default:
                break;
        }

        // The icon URL is keyed by device_model, or by the numeric type as text when the model is
        // empty.
        if (!Utils.isEmpty(item.device_model)) {
            mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(item.device_model), view);
        } else {
            mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(Integer.toString(item.type())), view);
        }
    }

    private enum UpdateState {
        UPDATE_CHECK_START,
        UPDATE_AVAIABLE,
        UPDATING,
        UPDATE_SUCC,
        UPDATE_FAILED,
    }

    private void switchViews(UpdateState updateState) {
        // Hiding every group first leaves exactly the group chosen below visible.
        hideAllViews();

        switch (updateState) {
            case UPDATE_CHECK_START:
                mLlCheckState.setVisibility(View.VISIBLE);
                break;
            case UPDATE_AVAIABLE:
                mLlUpdateLogs.setVisibility(View.VISIBLE);
                mBtnUpdate.setVisibility(View.VISIBLE);
                // When the device can't be upgraded, the latest-version label repeats the current
                // version and the update button is disabled.
                if (!mDeviceItem.canUpgrade()) {
                    String lastVer =
                            getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + mCurVersion;
                    mTvLastestVersion.setText(lastVer);
                    mBtnUpdate.setEnabled(false);
                } else {
                    String lastVer =
                            getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + mDeviceItem.last_version;
                    mTvLastestVersion.setText(lastVer);

                    mBtnUpdate.setEnabled(true);
                    String updateNote = getResources().getString(R.string.txt_home_update_device_update_note);
                    mTvUpdateNote.setText(updateNote);
                }
                mTvUpdateLog.setText(mDeviceItem.update_description);
                break;
            case UPDATING:
                mLlUpdating.setVisibility(View.VISIBLE);
                mTvUpdatingDownload.setText(R.string.device_updating_downloading);
                mTvUpdatingDownload.setTextColor(getResources().getColor(R.color.black));
                // A fixed starting estimate of 12, shown until doUpdating computes one from two
                // polls.
                final String remainTime =
                        12 + " " + getResources().getString(R.string.device_updating_time_remain);
                mTvUpdatingTimeRemain.setText(remainTime);
                mTvUpdatingTimeRemain.setVisibility(View.VISIBLE);
                mTvUpdatingReboot.setText(R.string.device_updating_reboot);
                mTvUpdatingReboot.setTextColor(getResources().getColor(R.color.gray));
                String updating_note = getResources().getString(R.string.device_updating_warn);
                mTvUpdatingWarn.setText(updating_note);
                // Resetting these makes the first poll measure its progress step from 0 and
                // restarts the reboot dot cycle.
                mLastProgress = 0;
                mDotCount = 0;
                mPbUpdating.setProgress(0);
                mTvUpdatingProcess.setText("0%");
                break;
            case UPDATE_SUCC:
                // mCurVersion has already been set to the new version by changeState, so this
                // label now shows the upgraded version.
                String currVersion =
                        getResources().getString(R.string.txt_home_update_device_cur_ver) + ": " + mCurVersion;
                mTvCurVersion.setText(currVersion);

                mLlUpdateResult.setVisibility(View.VISIBLE);
                mTvUpdateResult.setText(R.string.txt_updated_succ);

                Drawable drawable = getResources().getDrawable(R.drawable.device_update_success);
                // setCompoundDrawables draws with the drawable's existing bounds, so the bounds
                // must be set first or nothing is shown.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTvUpdateResult.setCompoundDrawables(null, null, null, drawable);

                mBtnUpdate.setVisibility(View.VISIBLE);
                mBtnUpdate.setText(R.string.done);
                break;
            case UPDATE_FAILED:
                mLlUpdateResult.setVisibility(View.VISIBLE);
                mTvUpdateResult.setText(R.string.txt_udpated_failed);

                drawable = getResources().getDrawable(R.drawable.device_update_failed);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTvUpdateResult.setCompoundDrawables(null, null, null, drawable);

                mBtnUpdate.setVisibility(View.VISIBLE);
                mBtnUpdate.setText(R.string.retry);
                break;
        }

        // Recorded last so callers see the previous state until the views have switched.
        mUpdateState = updateState;
    }

    private void hideAllViews() {
        mLlCheckState.setVisibility(View.GONE);
        mLlUpdateLogs.setVisibility(View.GONE);
        mLlUpdating.setVisibility(View.GONE);
        mLlUpdateResult.setVisibility(View.GONE);
        mBtnUpdate.setVisibility(View.GONE);
    }

    private void startCheck() {
        switchViews(UpdateState.UPDATE_CHECK_START);
    }

    private void checkUpdateState() {
        // Sends one status request; on success the reply's data.state is mapped and applied, and
        // failures, including a malformed reply that throws, only show a toast.
        DeviceMgr.getCurrInstance().checkUpdateState(mDeviceItem.physical_id, new HttpRequest.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObj) {
                try {
                    if (NetUtil.IsSuccess(result)) {
                        final JSONObject data = jsonObj.getJSONObject("data");
                        final int state = data.getInt("state");
                        final UpdateState updateState = convertState(state);
                        // changeState runs before doUpdating because entering UPDATING through
                        // switchViews resets the progress views to 0; the real progress is then
                        // written over them.
                        changeState(updateState);
                        if (updateState == UpdateState.UPDATING) {
                            final int process = data.getInt("progress");
                            doUpdating(process);
                        }
                    } else {
                        UIHelper.showToast(UpdateDeviceActivity.this, R.string.tip_update_check_failed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UIHelper.showToast(UpdateDeviceActivity.this, R.string.tip_update_check_failed);
                }
            }
        });
    }

    private void startUpdateDevice() {
        DeviceMgr.getCurrInstance()
                .startUpdateDevice(mDeviceItem.physical_id, mDeviceItem.last_version, mDeviceItem.update_url, new HttpRequest.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int result, JSONObject jsonObj) {
                        try {
                            // The reply is ignored unless the screen still shows "update
                            // available", so a late reply can't change a screen that has moved on.
                            if (mUpdateState == UpdateState.UPDATE_AVAIABLE) {
                                mBtnUpdate.stopLoading();
                                if (NetUtil.IsSuccess(result)) {
                                    // On success, changeState starts the polling timer and shows
                                    // the updating views.
                                    changeState(UpdateState.UPDATING);
                                } else {
                                    mBtnUpdate.setEnabled(true);
                                    UIHelper.showToast(UpdateDeviceActivity.this, R.string.tip_update_failed);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            UIHelper.showToast(UpdateDeviceActivity.this, R.string.tip_update_check_failed);
                            finish();
                        }
                    }
                });
    }

    /**
     * Creates the Handler and the Timer lazily; the null check on mCheckTimer keeps repeated calls
     * from scheduling a second task.
     */
    @SuppressLint("HandlerLeak")
    private void startCheckTimer() {
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Ticks that arrive after the state has left UPDATING are dropped, so a queued
                    // message can't restart polling.
                    if (msg.what == MSG_TIMER && mUpdateState == UpdateState.UPDATING) {
                        checkUpdateState();
                    }
                }
            };
        }

        if (mCheckTimer == null) {
            mCheckTimer = new Timer();

            // First tick after 1 s, then every TIMER_INTERVAL seconds; the task runs on the
            // Timer's own thread, so it only posts a message and the Handler does the work on the
            // thread that created it.
            mCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(MSG_TIMER);
                }
            }, 1000, TIMER_INTERVAL * 1000);
        }
    }

    private void stopCheckTimer() {
        if (mCheckTimer != null) {
            mCheckTimer.cancel();
            // Nulling the field matters because a cancelled Timer can't be rescheduled; the next
            // startCheckTimer builds a new one.
            mCheckTimer = null;
        }
    }

    /**
     * Maps the server's numeric state: 3 gives UPDATE_AVAIABLE, 1 UPDATING, 0 UPDATE_SUCC, 2
     * UPDATE_FAILED, and any other value UPDATE_CHECK_START.
     */
    private UpdateState convertState(int state) {
        UpdateState updateState;
        switch (state) {
            case 3:
                updateState = UpdateState.UPDATE_AVAIABLE;
                break;
            case 1:
                updateState = UpdateState.UPDATING;
                break;
            case 0:
                updateState = UpdateState.UPDATE_SUCC;
                break;
            case 2:
                updateState = UpdateState.UPDATE_FAILED;
                break;
            default:
                updateState = UpdateState.UPDATE_CHECK_START;
                break;
        }

        return updateState;
    }

    /**
     * Every state except UPDATING stops polling. The views then change according to both the new
     * state and mUpdateState, which still holds the old one.
     */
    private void changeState(UpdateState updateState) {
        // 开始/关闭定时器
        if (updateState == UpdateState.UPDATING) {
            startCheckTimer();
        } else {
            stopCheckTimer();
        }

        // UPDATE_CHECK_START has no case, so for it the timer stops and the current views stay as
        // they are.
        switch (updateState) {
            case UPDATE_AVAIABLE:
                switchViews(updateState);
                break;
            case UPDATING:
                // Repeated UPDATING polls skip switchViews; otherwise each poll would reset the
                // progress bar and the dot cycle.
                if (mUpdateState != UpdateState.UPDATING) {
                    switchViews(updateState);
                }
                break;
            case UPDATE_SUCC:
                mCurVersion = mDeviceItem.last_version;
                mDeviceItem.setUpgradeOk();
                // 512 is 0x200, the bit that UpgradeListActivity's device observer tests before it
                // re-reads versions.
                DeviceMgr.getCurrInstance().updateTable(mDeviceItem, 512, null);
                // The stored version and table are updated in every case, but the success view is
                // shown only when coming from UPDATING or from the initial check.
                if (mUpdateState == UpdateState.UPDATING || mUpdateState == UpdateState.UPDATE_CHECK_START) {
                    switchViews(updateState);
                }
                break;
            case UPDATE_FAILED:
                // A failure reported outside an update in progress shows the "update available"
                // view, so the user can start again instead of seeing a failure screen.
                if (mUpdateState== UpdateState.UPDATING) {
                    switchViews(updateState);
                } else {
                    switchViews(UpdateState.UPDATE_AVAIABLE);
                }
                break;
        }
    }

    /**
     * Below 100 it updates the bar and the time estimate; at 100 it switches the text to the
     * reboot phase with an animated dot trail.
     */
    void doUpdating(int progress) {
        mPbUpdating.setProgress(progress);
        mTvUpdatingProcess.setText(progress + "%");
        if (progress < 100) {
            int stepProgress = progress - mLastProgress;
            if (stepProgress > 0) {
                // Remaining polls times seconds per poll: with progress 40 after 30, the step is
                // 10, giving (60 / 10) * 5 = 30 seconds; a step of 0 or less leaves the old
                // estimate.
                final int remainTime = (int) (((100 - progress) * 1.0f / stepProgress) * TIMER_INTERVAL);
                String remainString;
                // Estimates over 60 seconds are shown as whole minutes by integer division, for
                // example 450 becomes 7.
                if (remainTime > 60) {
                    remainString =
                            (remainTime / 60) + " " + getResources().getString(R.string.device_updating_time_remain);
                } else {
                    remainString =
                            remainTime + " " + getResources().getString(R.string.device_updating_time_remain_sec);
                }
                mTvUpdatingTimeRemain.setText(remainString);
            }
            mLastProgress = progress;
        } else {
            mTvUpdatingTimeRemain.setVisibility(View.GONE);

            mTvUpdatingDownload.setText(R.string.device_updating_downloaded);
            mTvUpdatingDownload.setTextColor(getResources().getColor(R.color.gray));

            mTvUpdatingReboot.setTextColor(getResources().getColor(R.color.black));
            String rebootText;
            // Every sixth refresh restarts the text at the base string plus " ."; the other
            // refreshes append a dot, so the trail grows from one to six dots and starts over.
            if (mDotCount % 6 == 0) {
                rebootText =
                        getResources().getString(R.string.device_updating_rebooting) + " .";
            } else {
                rebootText = mTvUpdatingReboot.getText() + ".";
            }
            mDotCount++;
            mTvUpdatingReboot.setText(rebootText);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    @Override
    public void onBackPressed() {
        // While updating, leaving needs confirmation, and only the dialog's positive button
        // finishes the activity.
        if (mUpdateState != UpdateState.UPDATING) {
            finish();
        } else {
            DlgHelper.show(this, R.string.device_updating_warn_dialog, R.string.cancel, R.string.people_confirm_leave, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update_submit:
                if (mUpdateState == UpdateState.UPDATE_AVAIABLE) {
                    // An offline device only gets a toast; the update request is sent only when
                    // the device is online.
                    if (!mDeviceItem.isOnline()) {
                        UIHelper.showToast(UpdateDeviceActivity.this, R.string.tip_device_offline);
                    } else {
                        startUpdateDevice();
                    }
                } else if (mUpdateState == UpdateState.UPDATE_SUCC) {
                    finish();
                } else if (mUpdateState == UpdateState.UPDATE_FAILED) {
                    // Retry shows the spinner again, then re-queries the server instead of
                    // restarting the update directly.
                    startCheck();
                    checkUpdateState();
                }
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The status is queried on each start, so returning to the screen picks up progress made
        // while it was stopped.
        checkUpdateState();
    }

    @Override
    protected void onStop() {
        // The timer is cancelled whenever the screen is stopped; the next onStart poll restarts it
        // through changeState if the device is still updating.
        stopCheckTimer();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopCheckTimer();
        super.onDestroy();
    }
}
