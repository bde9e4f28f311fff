/*
 * Runs a firmware upgrade screen for a low-power device, using server calls through DeviceManager
 * and commands sent over a DeviceAccSetEngine connection. On start it fills the device labels,
 * starts a repeating wake command, fetches version data and then the server's upgrade status, and
 * refreshStatus switches which view section is visible for each status. Once the device has
 * reported itself awake and the user taps submit, the server is asked to start the upgrade.
 * Download progress, then burn progress for one device type, then server-side completion are
 * polled in turn; each stage's TimerTask is cancelled at 100 percent and the next stage is started
 * from the engine callback. All polling tasks share one Timer, and upgradeState and deviceAwake,
 * written from callbacks, decide what the click and back handlers do.
 */
package com.cydedex.ui.devset.devupgrade;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.CircleProgressView;
import com.cydedex.support.widget.LoadingBtn;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import account.DeviceManager;

import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

public class UpdateDeviceActivityLowPower extends BaseActivity2 implements View.OnClickListener {

    /**
     * Replaced by the entry with the same physical_id from the version check, so later steps use
     * the refreshed version and upgrade data.
     */
    private DeviceItem deviceItem;

    private ProgressBar loadingProgress;
    private SimpleDraweeView deviceImage;
    private TextView deviceNameView;
    private TextView currentVersionView;
    private ViewGroup updateLogsLayout;
    private TextView latestVersionView;
    private TextView updateNoteView;
    private TextView updateLogView;
    private ViewGroup updatingLayout;
    private CircleProgressView updatingProgressView;
    private TextView remainTimeView;
    private TextView updatingWarnView;
    private ViewGroup updateResultLayout;
    private TextView updateResultView;
    private LoadingBtn submitButton;
    private TextView batteryLowTips;

    /**
     * One Timer whose single background thread runs the wake, download, burn and completion polls
     * one after another; onDestroy cancels it and sets it to null.
     */
    private Timer timer = new Timer();
    private TimerTask wakeTimer;
    /**
     * Static, so one engine and one callback are shared by every instance of this activity;
     * initAccEngine replaces both and onDestroy destroys the engine and clears the callback.
     */
    private static DeviceAccSetEngine engine;
    private static DeviceAccSetEngine.SetResultCallback accListener;


    /**
     * Repeats the download-progress request; the engine callback cancels it and sets it to null
     * once the reported percentage reaches 100.
     */
    private TimerTask downloadTimer;

    /**
     * Repeats the burn-progress request, only for device_type 36; the callback cancels it at 100
     * percent.
     */
    private TimerTask progressTimer;

    /**
     * Polls the server for completion once a second and cancels itself when status 0 arrives.
     */
    private TimerTask upgradeTimer;

    /**
     * Taken from the incoming device item at start and shown in the current-version label,
     * including on the success screen.
     */
    private String currentVersion = "";
    /**
     * Last known upgrade state: -1 before any reply, 0 done, 1 upgrading, 3 not started; other
     * server statuses are stored as they come, match no branch in onClick and take the plain leave
     * path in onBackPressed.
     */
    int upgradeState = -1;
    /**
     * Set true by the engine callback when a reply contains low_power_ipc and never reset; it
     * gates the submit action and halves the wake rate.
     */
    boolean deviceAwake = false;
    /**
     * Flipped on every wake tick, so that once the device is awake the wake command goes out only
     * on every second tick.
     */
    boolean toggleFlag = false;


    /**
     * Asks the server for the current upgrade status, passing the negation of isNewPlatformDevice,
     * and does nothing if the manager or the device item is null. Status 1 hands over to the
     * repeating completion poll, so an upgrade that is already running when the screen opens is
     * picked up.
     */
    private void queryUpgradeStatus() {
        Log.e("aaa", "第二步 获取设备升级状态");
        DeviceManager manager = DeviceManager.getInstance();
        if (manager == null) {
            return;
        }
        if (deviceItem == null) {
            return;
        }
        manager.getUpgradeProgress(deviceItem.physical_id, !deviceItem.isNewPlatformDevice(), new DeviceManager.UpgradeProgressCallback() {
            @Override
            public void onProgress(int result, String reason, int status, int progress) {
                Log.e("aaa", "查询状态   " + status + "    " + progress);
                // The status is stored before the section is chosen, so onClick and onBackPressed
                // see the server's value even when it is not 0, 1 or 3.
                upgradeState = status;
                refreshStatus(status);
                if (status == 0) {
                    Log.e("aaa", "升级成功");
                } else if (status == 1 ){
                    //正在升级
                    startUpgradeTimer();
                    Log.e("aaa", "正在升级   轮询服务器   ");

                } else if (status == 3){
                    //未开始升级
                    upgradeState = 3;
                }
            }
        });
    }

    /**
     * Shows the not-started section at once, then asks the server for version data and adopts the
     * entry whose physical_id matches.
     */
    private void checkUpgradeVersion() {
        refreshStatus(3);
        Log.e("aaa", "第一步 获取设备升级版本");
        DeviceManager.getInstance().uploadDeviceVersions(deviceItem, false, new DeviceManager.ResultListCallback() {
            @Override
            public void onResult(int i,List list) {
                if (ErrorCodes.isSuccess(i)) {
                    if (CommonUtils.isListEmpty(list)) {
                        Log.e("aaa", "检查升级的版本  NULL");
                    } else {
                        for (Object o : list) {
                            DeviceItem item = (DeviceItem) o;
                            // Each entry is cast to DeviceItem; the loop stops at the first
                            // matching id.
                            if (item.physical_id.equals(deviceItem.physical_id)) {
                                deviceItem = item;
                                Log.e("aaa", "检查升级的版本  " + deviceItem.device_name);
                                break;
                            }
                        }
                    }
                }
                // Runs whether the request failed, returned an empty list or had no match, so the
                // screen always moves on to the status step.
                queryUpgradeStatus();
            }
        });
    }

    /**
     * Called first by refreshStatus so each state shows only its own sections; the header labels
     * are left as they are.
     */
    private void hideAllViews() {
        loadingProgress.setVisibility(View.GONE);
        updateLogsLayout.setVisibility(View.GONE);
        updatingLayout.setVisibility(View.GONE);
        updateResultLayout.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        batteryLowTips.setVisibility(View.GONE);
    }


    /**
     * Schedules a completion poll, first after 1 s and then every 1 s. Each reply updates
     * upgradeState. Status 0 stops the progress view's timer, cancels this task, shows success and
     * posts event 308 to the player. Status 3 only stops the view timer. Status 1 keeps the
     * updating section visible, with the warning text that depends on whether type() is 30.
     */
    private void startUpgradeTimer() {
        Log.e("aaa", "第七步 查询升级是否完成 开启定时器");
        DeviceManager manager = DeviceManager.getInstance();
        upgradeTimer = new TimerTask() {
            @Override
            public void run() {
                manager.getUpgradeProgress(deviceItem.physical_id, !deviceItem.isNewPlatformDevice(), new DeviceManager.UpgradeProgressCallback() {
                    @Override
                    public void onProgress(int result, String reason, int status, int progress) {
                        Log.e("aaa", "检查升级状态   " + status + "    " + progress);
                        upgradeState = status;
                        switch (status) {
                            case 0:
                                updatingProgressView.stopTimer();
                                // Stops further runs of the task held in the field, so no more
                                // polls follow the success.
                                upgradeTimer.cancel();
                                Log.e("aaa",
                                        "升级成功 #############################################################  CCC");
                                refreshStatus(0);

                                NavigationHelper.openPlayer(new EventMessage(308));
                                break;
                            case 3:
                                updatingProgressView.stopTimer();
                                break;
                            case 1:
                                updatingLayout.setVisibility(View.VISIBLE);
                                batteryLowTips.setVisibility(View.GONE);
                                remainTimeView.setVisibility(View.GONE);
                                updatingWarnView.setText(getResources().getString(deviceItem.type() == 30 ? AppResources.string.device_updating_warn1 : AppResources.string.device_updating_warn));
                                break;
                            default:
                                break;
                        }
                    }
                });

            }
        };
        // Scheduling on a cancelled Timer throws IllegalStateException, so nothing is scheduled
        // after onDestroy has set the timer to null.
        if (timer != null) {
            timer.schedule(upgradeTimer, 1000, 1000);
        }
    }

    /**
     * Burn progress is polled over the long connection only for device_type 36. For other types
     * no burn progress is polled, and server polling starts straight away.
     */
    private void startProgressPolling() {
        Log.e("aaa", "第六步 服务器请求成功后 长连接请求升级进度");

        if (deviceItem.device_type == 36) {
            progressTimer = new TimerTask() {
                @Override
                public void run() {
                    sendCommand(deviceItem, "get_type", "upgrade_progress");
                }
            };
            // First request after 20 ms, then every 1020 ms; the upgrade_progress branch of the
            // engine callback handles the replies.
            timer.schedule(progressTimer, 20, 1020);
        } else {
            startUpgradeTimer();
        }
    }

    /**
     * Clears every section with hideAllViews and then shows the sections for the given state; any
     * state other than 0, 1 or 3 leaves them all hidden. Only state 0 also writes upgradeState, so
     * callers set 1 and 3 themselves.
     */
    public void refreshStatus(int state) {
        hideAllViews();
        Log.e("aaa", "refreshStatus    " + state);
        switch (state) {
            case 0:
                String currentVersionStr = getResources().getString(AppResources.string.txt_home_update_device_cur_ver) + ": " + currentVersion;
                currentVersionView.setText(currentVersionStr);
                updateResultLayout.setVisibility(View.VISIBLE);
                batteryLowTips.setVisibility(View.GONE);
                updateResultView.setText(AppResources.string.txt_updated_succ);
                Drawable drawable = getResources().getDrawable(AppResources.drawable.device_update_success);
                // setCompoundDrawables draws nothing unless the drawable has bounds, so they are
                // set to its minimum size first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                updateResultView.setCompoundDrawables(null, null, null, drawable);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setText(AppResources.string.done);
                upgradeState = 0;
                break;
            case 1:
                updatingProgressView.setText(getResources().getString(AppResources.string.txt_firmware_updating_title));
                updatingLayout.setVisibility(View.VISIBLE);
                batteryLowTips.setVisibility(View.GONE);
                remainTimeView.setVisibility(View.GONE);
                // Device type 30 gets a different warning string from every other type.
                String note = getResources().getString(deviceItem.type() == 30 ? AppResources.string.device_updating_warn1 : AppResources.string.device_updating_warn);
                updatingWarnView.setText(note);
                break;
            case 3:
                updateLogsLayout.setVisibility(View.VISIBLE);

                submitButton.setVisibility(View.VISIBLE);
                // The button stays visible but is disabled when the refreshed item reports no
                // upgrade, so a tap cannot start one.
                if (!deviceItem.canUpgrade()) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
                // The description holds literal backslash-n pairs; turning them into real line
                // breaks makes the scrolling log show separate lines.
                updateLogView.setText(deviceItem.update_description.replace("\\n","\n"));

                break;
        }
    }

    /**
     * Creates the engine for this device and a callback that reads each reply as text and drives
     * the pipeline. A percentage below 100 is shown under the stage title: for example, 42 gives
     * the download title, a line break, then 42%.
     */
    public void initAccEngine() {
        engine = new DeviceAccSetEngine(deviceItem.physical_id);
        accListener = new DeviceAccSetEngine.SetResultCallback() {
            @Override
            public void onSetResult(int result, boolean needScroll, String commonGet) {
                Log.e("aaa", "接受   " + commonGet);
                // Any exception, including a reply that is not JSON, is swallowed below, so one
                // bad message leaves the display as it was and the callback keeps working.
                try {
                    // The checks are substring matches and are independent of each other, so one
                    // reply can enter more than one branch.
                    if (commonGet.contains("low_power_ipc")) {
                        if (!deviceAwake) {
                            Log.e("aaa",
                                    "唤醒成功 #############################################################  AAA");
                        }
                        deviceAwake = true;
                    }
                    if (commonGet.contains("upgrade_download_progress")) {
                        JSONObject jsonObject = new JSONObject(commonGet);
                        // getInt throws JSONException when the key is missing or its value cannot
                        // be read as a number, and the reply is then dropped.
                        int percent = jsonObject.getInt("upgrade_download_progress");
                        if (percent >= 100) {
                            updatingProgressView.setText(getResources().getString(AppResources.string.txt_firmware_download));
                            // The task is set to null after cancelling. A repeated 100 reply then
                            // throws on the null field before startProgressPolling, so the next
                            // stage is not started twice.
                            downloadTimer.cancel();
                            downloadTimer = null;
                            Log.e("aaa",
                                    "下载成功 #############################################################  BBB");
                            startProgressPolling();
                            updatingProgressView.setProgress(100);
                        } else {
                            updatingProgressView.setText(getResources().getString(AppResources.string.txt_firmware_download) + "\n" + percent + "%");
                            updatingProgressView.setProgress(percent);
                            Log.e("aaa", "下载进度   " + percent);
                        }
                    }
                    if (commonGet.contains("upgrade_progress")) {
                        JSONObject jsonObject = new JSONObject(commonGet);
                        int percent = jsonObject.getInt("upgrade_progress");
                        if (percent >= 100) {
                            updatingProgressView.setText(getResources().getString(AppResources.string.txt_firmware_reboot));
                            progressTimer.cancel();
                            progressTimer = null;
                            Log.e("aaa",
                                    "烧录成功 #############################################################  CCC");
                            // The view's own timer runs while the device reboots and is stopped
                            // when the completion poll reports status 0 or 3. The ring is reset to
                            // 0 for that phase.
                            updatingProgressView.startTimer();
                            startUpgradeTimer();
                            updatingProgressView.setProgress(0);
                        } else {
                            updatingProgressView.setText(getResources().getString(AppResources.string.txt_firmware_updating) + "\n" + percent + "%");
                            updatingProgressView.setProgress(percent);
                            Log.e("aaa", "reboot进度   " + percent);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        };
        engine.setResultCallback(accListener);
    }

    /**
     * Asks the server to start the upgrade, and download polling begins only on success. On
     * failure nothing is retried and the screen stays in the updating state that onClick set.
     */
    public void sendUpgradeCommand() {
        Log.e("aaa", "第四步 发送到服务器命令");
        DeviceManager manager = DeviceManager.getInstance();
        if (manager != null) {
            manager.startUpgrade(deviceItem, new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int i) {
                    if (ErrorCodes.isSuccess(i)) {
                        Log.e("aaa", "第四步 发送升级指令到服务器完成");
                        startDownloadTimer();
                    }
                }
            });
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Expects a serialized DeviceItem under device_item; its version becomes the current
        // version shown throughout.
        setContentView(AppResources.layout.activity_update_device_version);
        setTitle(AppResources.string.title_home_device_list_upgrade);

        deviceItem = (DeviceItem)getSerializeFromExtra("device_item");
        currentVersion = deviceItem.version();

        loadingProgress = findViewById(AppResources.id.pb_loading);
        deviceImage = findViewById(AppResources.id.iv_device_image);
        deviceNameView = findViewById(AppResources.id.tv_device_name);
        currentVersionView = findViewById(AppResources.id.tv_device_current_version);
        updateLogsLayout = findViewById(AppResources.id.ll_update_logs);
        latestVersionView = findViewById(AppResources.id.tv_device_latest_version);
        updateNoteView = findViewById(AppResources.id.tv_device_update_note);
        updateLogView = findViewById(AppResources.id.tv_device_update_log);
        updatingLayout = findViewById(AppResources.id.ll_updating);
        updatingProgressView = findViewById(AppResources.id.pb_updating);
        remainTimeView = findViewById(AppResources.id.tv_updating_remain_time);
        updatingWarnView = findViewById(AppResources.id.tv_updating_warn);
        updateResultLayout = findViewById(AppResources.id.ll_update_result);
        updateResultView = findViewById(AppResources.id.tv_update_result);
        submitButton = findViewById(AppResources.id.btn_update_submit);
        batteryLowTips = findViewById(AppResources.id.tips_of_battery_low);

        String latestVersionStr = getResources().getString(AppResources.string.txt_home_update_device_latest_ver) + ": " + deviceItem.last_version;
        latestVersionView.setText(latestVersionStr);
        loadDeviceIcon(deviceImage, deviceItem);
        deviceNameView.setText(deviceItem.device_name);
        String currentVersionStr = getResources().getString(AppResources.string.txt_home_update_device_cur_ver) + ": " + currentVersion;
        currentVersionView.setText(currentVersionStr);

        updateLogView.setMovementMethod(ScrollingMovementMethod.getInstance());

        submitButton.setOnClickListener(this);
        // The engine and its callback must exist before the wake timer fires, because sendCommand
        // sends nothing while engine is null. Waking then runs alongside the version check.
        initAccEngine();
        startWakeTimer();
        checkUpgradeVersion();
    }

    /**
     * Sends op_type 5, first after 10 ms and then every 1.5 s. Before the device is awake every
     * tick sends. Afterwards only ticks whose previous flag was false send, which gives one send
     * every 3 s: previous flags run false, true, false, so the first and third ticks send.
     */
    public void startWakeTimer() {
        wakeTimer = new TimerTask() {
            @Override
            public void run() {
                boolean previousFlag = toggleFlag;
                toggleFlag = !previousFlag;
                if (deviceAwake) {
                    //已被唤醒
                    if (!previousFlag) {
                        Log.e("aaa", "sendA  ");
                        sendCommand(deviceItem, "op_type", "5");
                    }
                } else {
                    //轮询唤醒设备
                    Log.e("aaa", "sendB  ");
                    sendCommand(deviceItem, "op_type", "5");
                }
            }
        };
        timer.schedule(wakeTimer, 10, 1500);
    }

    /**
     * Builds a JSON object with physical_id and one tag/value pair, for example get_type set to
     * upgrade_progress, and passes its text to getCommonConfig. Nothing is sent once onDestroy has
     * cleared the engine.
     */
    public void sendCommand(DeviceItem deviceItem, String tag, String cmd) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("physical_id", deviceItem.physical_id);
            jsonObject.put(tag, cmd);
        } catch (JSONException e) {
        }
        if (engine != null) {
            Log.e("aaa", "发送   " + jsonObject.toString());
            engine.getCommonConfig(jsonObject.toString());
        }
    }

    /**
     * Shows the bundled icon at once, then loads a remote icon with a token added to its URL. The
     * URL is built from device_model when that is present, otherwise from type().
     */
    protected void loadDeviceIcon(SimpleDraweeView iconView, DeviceItem item) {
        iconView.setActualImageResource(AppResources.drawable.dev_icon_ipc);
        String iconUrl;

        if (!CommonUtils.isNullOrEmpty(item.device_model)) {
            iconUrl = UrlConfig.iconUrl(item.device_model);
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(iconUrl), iconView);
        } else {
            iconUrl = UrlConfig.iconUrlById(item.type());
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(iconUrl), iconView);
        }
    }


    /**
     * Starts 10 ms after the server has accepted the upgrade and repeats every 1010 ms until the
     * engine callback sees 100 percent.
     */
    public void startDownloadTimer() {
        Log.e("aaa", "第五步 服务器请求成功后 长连接请求下载进度");
        downloadTimer = new TimerTask() {
            @Override
            public void run() {
                sendCommand(deviceItem, "get_type", "upgrade_download_progress");
            }
        };
        if (timer != null) {
            timer.schedule(downloadTimer, 10, 1010);
        }
    }


    /**
     * After success, leaving sends event 310 with RESULT_FIRST_USER. During an upgrade, a dialog
     * asks first, and only its positive button leaves, with event 311 and RESULT_OK. Any other
     * state leaves at once with event 311 and RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (upgradeState == 0) {
            NavigationHelper.openPlayer(new EventMessage(310, deviceItem));
            setResult(RESULT_FIRST_USER);
            finish();
        } else if (upgradeState == 1) {
            DialogUtils.showAlertDialogResDefault(UpdateDeviceActivityLowPower.this, deviceItem.type() == 30 ? AppResources.string.device_updating_warn_dialog1 : AppResources.string.device_updating_warn_dialog, AppResources.string.cancel, AppResources.string.txt_dev_update_leave, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        NavigationHelper.openPlayer(new EventMessage(311, deviceItem));
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        } else {
            NavigationHelper.openPlayer(new EventMessage(311, deviceItem));
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The submit button acts by state: 0 leaves as back does after success, 1 only shows a toast,
     * 3 starts the upgrade once the device is awake, and any other state does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.id.btn_update_submit) {
            if (upgradeState == 0) {
                NavigationHelper.openPlayer(new EventMessage(310, deviceItem));
                setResult(RESULT_FIRST_USER);
                finish();
            } else if (upgradeState == 1) {
                Toast.makeText(this, getResources().getString(AppResources.string.txt_firmware_updating_now), Toast.LENGTH_SHORT).show();
            } else if (upgradeState == 3) {
                Log.e("aaa", "第三步 点击查询");
                // Until the engine has reported low_power_ipc, a tap only asks the user to wake
                // the device, so no upgrade is requested from a sleeping device.
                if (!deviceAwake) {
                    AppUtils.showShortToast(getResources().getString(AppResources.string.txt_firmware_wakeup_device));
                    Log.e("aaa", "正在唤醒   ==================  ");
                    return;
                }
                refreshStatus(1);
                // Set before the server call, so a second tap in the meantime gets the in-progress
                // toast instead of sending another request.
                upgradeState = 1;
                sendUpgradeCommand();
            }
        }
    }

    /**
     * Cancelling the Timer stops every task scheduled on it. Each task is still cancelled and set
     * to null in its own try, because a task that was never created throws NullPointerException
     * there.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            timer.cancel();
            timer = null;
        } catch (Exception e) {
        }

        try {
            downloadTimer.cancel();
            downloadTimer = null;
        } catch (Exception e) {
        }

        try {
            progressTimer.cancel();
            progressTimer = null;
        } catch (Exception e) {
        }

        try {
            upgradeTimer.cancel();
            upgradeTimer = null;
        } catch (Exception e) {
        }
        // The engine is destroyed through its VideoPlayer type, and both statics are cleared so
        // the next instance starts without them.
        VideoPlayer player = engine;
        if (player != null) {
            player.destroy();
            engine = null;
        }
        accListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow takes the same path as the back key, including the leave
        // confirmation during an upgrade.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
