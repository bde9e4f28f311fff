/*
 * Shows a device's firmware upgrade screen and runs it as a small state machine over UpdateStatus.
 * On start it asks DeviceManager to refresh version data, swaps in the matching device, then
 * queries upgrade progress; the numeric state it gets back is mapped to an UpdateStatus and passed
 * to onStateChanged, which weighs it against the status on screen and calls showState to switch
 * the visible sections. The submit button starts an upgrade, retries the check, or closes the
 * page, depending on status. While updating, a CountdownTimer calls onTimer, which polls progress
 * again. Old-platform devices need login info first, so autoLogin runs and then retries
 * startUpdate.
 */
package com.cydedex.ui.devset.devupgrade;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.lifecycle.Lifecycle;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.oldplatform.OldPlatformLoginManager;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.CircleProgressView;
import com.cydedex.support.widget.LoadingBtn;

import account.DeviceManager;

import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.CountdownTimer;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备升级页面
 */
public class UpdateDeviceActivity extends BaseActivity2 implements View.OnClickListener, CountdownTimer.TimerCallback {

    /**
     * Key for the serialized DeviceItem; when it is missing, initViewsAndEvents loads the device
     * by the "extra_device_id" string extra instead.
     */
    private final static String EXTRA_DEVICE_ITEM = "device_item";

    //升级项状态
    private enum UpdateStatus {
        UPDATE_CHECK_START, //升级查询开始
        UPDATE_AVAILABLE, //有升级版本
        UPDATING,    //正在升级
        UPDATE_SUCCESS, //升级成功
        UPDATE_FAILED, //升级失败
        /**
         * Chosen whenever isBatteryInsufficient is true, ahead of any reported progress state;
         * shows the version info with the submit button disabled.
         */
        UPDATE_CAPACITY_INSUFFICIENT
    }

    /**
     * Replaced by the matching list entry in refreshDeviceList, so later reads use the refreshed
     * object, while texts set once in bindViews keep the earlier values.
     */
    private DeviceItem device;

    /**
     * Status currently on screen; set at the end of showState and once directly in onStart.
     * onStateChanged compares each incoming state with this value, so it must match what is
     * displayed.
     */
    private UpdateStatus status = UpdateStatus.UPDATE_CHECK_START;

    private ProgressBar loadingProgress;//等待进度条

    //设备信息和简介
    private SimpleDraweeView deviceImage;
    private TextView deviceNameText;
    private TextView currentVersionText;

    //升级版本信息和升级按钮
    private ViewGroup updateLogsLayout;
    private TextView latestVersionText;
    private TextView updateNoteText;
    private TextView updateLogText;

    //升级进度条
    private ViewGroup updatingLayout;
    private CircleProgressView updatingProgress;
    private TextView updatingWarnText;//升级时的警告文字
    private TextView remainTimeText;

    private ViewGroup updateResultLayout;
    private TextView updateResultText;
    private TextView batteryLowTip;
    private LoadingBtn submitButton;

    //需要升级的版本
    private String version = "";

    /**
     * Restarted with 5000 ms for both timing arguments on each UPDATING transition; after
     * stopTimer sets it to null, startTimer does nothing.
     */
    CountdownTimer timer = new CountdownTimer();
    //是否请求过升级
    private boolean updateRequested = false;

    /**
     * 向云端发送请求获取最新设备版本信息
     * (获取到的数据更新到加载中的设备版本数据)
     */
    private void refreshDeviceList() {

        // The dialog is dismissed in the callback whatever the result, so a failed refresh does
        // not leave it open.
        final Dialog loading = DialogUtils.showDefaultLoadingDialog(mContext);

        // The callback hands over a raw List whose entries are cast to DeviceItem below.
        DeviceManager.getInstance().uploadDeviceVersions(device, false, new DeviceManager.ResultListCallback() {

            @Override
            public void onResult(int result, List list) {

                if (loading != null && loading.isShowing())
                    loading.dismiss();

                //更新成功,则更新当前设备信息
                if (ErrorCodes.isSuccess(result) && !CommonUtils.isListEmpty(list)) {

                    // The first entry with the same physical_id replaces device and the loop
                    // stops; if none matches, device stays as it was.
                    for (Object obj : list) {

                        DeviceItem d = (DeviceItem) obj;

                        //找到设备是当前设备
                        if (d.physical_id.equals(device.physical_id)) {
                            device = d;
                            break;
                        }
                    }
                }

                // Runs on failure too, so a failed refresh still queries progress using the older
                // device data.
                checkUpdateStatus();
            }
        });
    }

    /**
     * 获取升级进度
     */
    private void checkUpdateStatus() {

        DeviceManager accountManager = DeviceManager.getInstance();

        //进度获取失败,则弹出提示
        if (accountManager != null && device != null) {
            // The second argument is true for old-platform devices, the negation of
            // isNewPlatformDevice.
            accountManager.getUpgradeProgress(device.physical_id, !device.isNewPlatformDevice(), new DeviceManager.UpgradeProgressCallback() {

                @Override
                public void onProgress(int result, String physicalId, int state, int progress) {

                    // A success whose physicalId differs, compared case-insensitively, is treated
                    // like an error and gets the same toast.
                    if (ErrorCodes.isSuccess(result) && device.physical_id.equalsIgnoreCase(physicalId)) {

                        // The battery check overrides the reported state; for example, with
                        // battery_level 2 the screen goes to UPDATE_CAPACITY_INSUFFICIENT even if
                        // state is 0.
                        if (isBatteryInsufficient()) {
                            onStateChanged(UpdateStatus.UPDATE_CAPACITY_INSUFFICIENT);
                            return;
                        }

                        onStateChanged(mapResultToState(state));

                    } else {
                        AppUtils.showShortToastRes(R.string.tip_update_check_failed);
                    }
                }
            });
        }
    }

    //根据状态结果，设置相应的升级状态
    private UpdateStatus mapResultToState(int state) {

        // Mapping: 0 to success, 1 to updating, 2 to failed, 3 to available or updating, and any
        // other value to UPDATE_CHECK_START. For example, state 5 gives UPDATE_CHECK_START, which
        // the default branch of onStateChanged ignores, leaving the screen unchanged.
        UpdateStatus status;
        switch (state) {

            case 0:
                status = UpdateStatus.UPDATE_SUCCESS;
                break;

            case 1:
                status = UpdateStatus.UPDATING;
                break;

            case 2:
                status = UpdateStatus.UPDATE_FAILED;
                break;

            // For an old-platform device after a successful startUpgrade reply, state 3 counts as
            // UPDATING, so polling goes on instead of falling back to the available screen.
            case 3:

                //Make sure state machine is normal
                if (!device.isNewPlatformDevice() && updateRequested)
                    status = UpdateStatus.UPDATING;
                else status = UpdateStatus.UPDATE_AVAILABLE;
                break;

            default:
                status = UpdateStatus.UPDATE_CHECK_START;
                break;
        }

        return status;
    }

    //隐藏升级试图
    private void hideUpdateViews() {

        // Every section is hidden first so that showState can then reveal only the ones it needs;
        // the device header is left untouched.
        loadingProgress.setVisibility(View.GONE);
        updateLogsLayout.setVisibility(View.GONE);
        updatingLayout.setVisibility(View.GONE);
        updateResultLayout.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);

        batteryLowTip.setVisibility(View.GONE);
    }

    private void initData() {
        // Starts as the installed version; onStateChanged later overwrites it with
        // device.last_version.
        version = device.version();
        // Views must be bound before resetToCheckStart, because showState uses them.
        bindViews();
        resetToCheckStart();
    }

    private void bindViews() {
        loadingProgress = findViewById(R.id.pb_loading);

        deviceImage = findViewById(R.id.iv_device_image);
        deviceNameText = findViewById(R.id.tv_device_name);
        currentVersionText = findViewById(R.id.tv_device_current_version);

        updateLogsLayout = findViewById(R.id.ll_update_logs);
        latestVersionText = findViewById(R.id.tv_device_latest_version);
        updateNoteText = findViewById(R.id.tv_device_update_note);
        updateLogText = findViewById(R.id.tv_device_update_log);

        updatingLayout = findViewById(R.id.ll_updating);
        updatingProgress = findViewById(R.id.pb_updating);
        remainTimeText = findViewById(R.id.tv_updating_remain_time);
        updatingWarnText = findViewById(R.id.tv_updating_warn);

        updateResultLayout = findViewById(R.id.ll_update_result);
        updateResultText = findViewById(R.id.tv_update_result);

        submitButton = findViewById(R.id.btn_update_submit);
        batteryLowTip = ((TextView) findViewById(R.id.tips_of_battery_low));

        // Type 30 gets its own battery tip text; the same type check picks its own strings and
        // battery type elsewhere.
        if (device.type() == 30) {
            batteryLowTip.setText(R.string.tips_of_battery_low_and_activated);
        }

        /*
        * 设置设备信息
        * */
        setDeviceImage(deviceImage, device);
        deviceNameText.setText(device.device_name);

        // For example, a version of "1.0.2" gives "<label>: 1.0.2".
        String text = getResources().getString(R.string.txt_home_update_device_cur_ver) + ": " + version;

        currentVersionText.setText(text);
        //更新详情
        updateLogText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // A single listener is used; onClick decides by the current status what the button does.
        submitButton.setOnClickListener(this);
    }

    /**
     * 电池电量是否不足
     */
    private boolean isBatteryInsufficient() {

        //类型30的设备还需检查其被动设备的电量
        if (device.type() == 30) {

            // Any non-null passive entry with battery_level 2 or 3 counts as insufficient. Null
            // entries are skipped, and a null or empty list falls through to the device's own
            // check.
            final ArrayList<AccessItem> passiveDeviceList = device.passive_device;

            if (passiveDeviceList != null && passiveDeviceList.size() > 0) {

                for (AccessItem accessItem : passiveDeviceList) {

                    if (accessItem != null && (accessItem.battery_level == 2 || accessItem.battery_level == 3)) {
                        return true;
                    }
                }
            }
        }

        // The device's own level counts only when getBatteryType is positive (type 30 or extend 3
        // valid); otherwise the result is false whatever the level.
        if (getBatteryType() > 0 && (device.battery_level == 2 || device.battery_level == 3)) {
            return true;
        }

        return false;
    }

    /**
     * 等待旧平台完成账号切换
     * 回调账号切换结果并判断是否需要开始升级
     */
    private void waitForOldPlatformSwitch() {
        // Only a successful login calls startUpdate again; on failure the screen stays as it is,
        // with no message.
        OldPlatformLoginManager.autoLogin(new OldPlatformLoginManager.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ErrorCodes.isSuccess(result)) {
                    startUpdate();
                }
            }
        });
    }

    private void resetToCheckStart() {
        showState(UpdateStatus.UPDATE_CHECK_START);
    }

    /**
     * Cancelling first keeps repeated UPDATING transitions from stacking and restarts the
     * interval.
     */
    private synchronized void startTimer() {

        if (timer != null) {
            timer.cancel();
            timer.start(UpdateDeviceActivity.this, 5000L, 5000L);
        }
    }

    /**
     * 升级请求命令
     */
    private void startUpdate() {

        //判断是否是旧平台设备,若是旧平台设备,且无登录信息,则等待旧平台切换账户
        if (!device.isNewPlatformDevice() && OldPlatformLoginManager.getLoginInfo() == null) {

            // Returns before the battery check; startUpdate runs that check itself once the login
            // succeeds.
            waitForOldPlatformSwitch();
            return;
        }

        if (isBatteryInsufficient()) {
            onStateChanged(UpdateStatus.UPDATE_CAPACITY_INSUFFICIENT);
            return;
        }

        DeviceManager accountManager = DeviceManager.getInstance();

        //升级失败,则弹出提示
        if (accountManager != null) {
            accountManager.startUpgrade(device, new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int result) {
                    try {
                        // The reply is dropped unless the screen still shows UPDATE_AVAILABLE, for
                        // example after polling has already moved it on; onStart forces this
                        // status for that reason.
                        if (status != UpdateStatus.UPDATE_AVAILABLE)
                            return;

                        submitButton.stopLoading();
                        if (ErrorCodes.isSuccess(result)) {
                            // This flag makes mapResultToState read state 3 as UPDATING for
                            // old-platform devices.
                            updateRequested = true;
                            onStateChanged(UpdateStatus.UPDATING);
                        } else {
                            // Result 1002 also triggers autoLogin, which retries startUpdate on
                            // success; the failure toast and the re-enabled button still apply.
                            if (result == 1002) {
                                waitForOldPlatformSwitch();
                            }

                            submitButton.setEnabled(true);
                            AppUtils.showShortToastRes(R.string.tip_update_failed);
                        }
                    } catch (Exception e) {
                        // Any exception while handling the reply shows a toast, opens the player
                        // with event 311 and closes the page.
                        e.printStackTrace();
                        AppUtils.showShortToastRes(R.string.tip_update_check_failed);
                        NavigationHelper.openPlayer(new EventMessage(311, device));
                        setResult(RESULT_OK);
                        finish();
                    }

                }
            });
        }
    }

    private synchronized void stopTimer() {

        if (timer != null) {
            // Nulling the field makes any later startTimer a no-op.
            timer.cancel();
            timer = null;
        }
    }


    /**
     * 状态机改变
     */
    private void onStateChanged(UpdateStatus status) {

        // Runs even when already updating; startTimer cancels and restarts, so every UPDATING
        // report resets the poll interval.
        if (status == UpdateStatus.UPDATING) {
            startTimer();
        }

        // Overwritten on every transition, so the success screen's "current version" line shows
        // last_version.
        version = device.last_version;

        switch (status) {
            case UPDATE_AVAILABLE://有升级版本
                // An available report while the upgrade is showing means it did not take effect;
                // update_state 2 is saved and the screen shows failure.
                if (this.status == UpdateStatus.UPDATING) {//已在升级中则转为升级失败
                    status = UpdateStatus.UPDATE_FAILED;
                    device.update_state = 2;
                    DeviceManager.getInstance().saveDevice(device, -1, null);
                }
                showState(status);
                break;

            case UPDATING://升级中
                // Repeated UPDATING reports from polling skip showState, which would otherwise
                // call updatingProgress.startTimer again.
                if (this.status != UpdateStatus.UPDATING) {
                    showState(status);
                }
                break;

            case UPDATE_FAILED://升级失败

                //升级中则显示失败,否则回到可升级状态
                if (this.status == UpdateStatus.UPDATING) {
                    showState(status);
                } else {
                    // A failure reported while no upgrade is showing brings back the available
                    // screen, so the user can start again.
                    showState(UpdateStatus.UPDATE_AVAILABLE);
                }
                break;

            case UPDATE_SUCCESS://升级成功

                // The device is marked and saved on every success report, including ones that are
                // not displayed.
                device.setUpgradeOk();
                DeviceManager.getInstance().saveDevice(device, -1, null);

                // Success is drawn only when coming from updating or loading; from
                // UPDATE_AVAILABLE, for example, the screen is not redrawn.
                if (this.status == UpdateStatus.UPDATING || this.status == UpdateStatus.UPDATE_CHECK_START) {
                    showState(status);
                }
                break;

            case UPDATE_CAPACITY_INSUFFICIENT:
                showState(status);
                break;

            default:
                break;
        }
    }

    //根据各状态显示像应试图
    private void showState(UpdateStatus status) {

        hideUpdateViews();
        switch (status) {
            case UPDATE_CHECK_START://当前版本信息
                loadingProgress.setVisibility(View.VISIBLE);
                batteryLowTip.setVisibility(View.GONE);
                break;

            case UPDATE_AVAILABLE://有升级

                updateLogsLayout.setVisibility(View.VISIBLE);
                // The battery tip shows only for devices with a positive battery type.
                batteryLowTip.setVisibility(getBatteryType() > 0 ? View.VISIBLE : View.GONE);
                submitButton.setVisibility(View.VISIBLE);

                //当无升级版本时,升级按钮不可点
                if (!device.canUpgrade()) {
                    // With no upgrade, the latest-version line shows version, which is
                    // last_version after onStateChanged, and the button is disabled; the note text
                    // is left unset.
                    String text = getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + version;
                    latestVersionText.setText(text);
                    submitButton.setEnabled(false);
                } else {
                    String text = getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + device.last_version;
                    latestVersionText.setText(text);
                    submitButton.setEnabled(true);

                    String noteText = getResources().getString(R.string.txt_home_update_device_update_note);
                    updateNoteText.setText(noteText);
                }

                // Literal backslash-n sequences in the description become real line breaks.
                updateLogText.setText(device.update_description.replace("\\n", "\n"));
                break;

            case UPDATING://升级进度条

                updatingLayout.setVisibility(View.VISIBLE);
                batteryLowTip.setVisibility(View.GONE);
                updatingProgress.startTimer();
                // The text is built with a fixed "10", and the view is hidden right after, so it
                // is not shown.
                String remainTextFormat = "10" + " " + getResources().getString(R.string.device_updating_time_remain);

                remainTimeText.setText(remainTextFormat);
                remainTimeText.setVisibility(View.GONE);

                updatingWarnText.setText(getResources().getString(device.type() == 30 ? R.string.device_updating_warn1 : R.string.device_updating_warn));
                break;

            case UPDATE_SUCCESS://升级成功显示
                // Stops the circle progress animation that the UPDATING branch started.
                updatingProgress.stopTimer();

                // version here holds last_version, set in onStateChanged before this call.
                String text = getResources().getString(R.string.txt_home_update_device_cur_ver) + ": " + version;

                currentVersionText.setText(text);

                updateResultLayout.setVisibility(View.VISIBLE);
                batteryLowTip.setVisibility(View.GONE);

                updateResultText.setText(R.string.txt_updated_succ);

                // setCompoundDrawables uses the drawable's own bounds, so they are set first;
                // without them the icon would have zero size.
                Drawable icon = getResources().getDrawable(R.drawable.device_update_success);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                updateResultText.setCompoundDrawables(null, null, null, icon);

                batteryLowTip.setVisibility(getBatteryType() > 0 ? View.VISIBLE : View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                // In this state onClick finishes the page with event 310.
                submitButton.setText(R.string.done);
                break;

            case UPDATE_FAILED://升级失败图标和文字
                updatingProgress.stopTimer();
                updateResultLayout.setVisibility(View.VISIBLE);
                batteryLowTip.setVisibility(View.GONE);
                updateResultText.setText(R.string.txt_udpated_failed);

                //显示失败图标
                Drawable failIcon = getResources().getDrawable(R.drawable.device_update_failed);
                failIcon.setBounds(0, 0, failIcon.getMinimumWidth(), failIcon.getMinimumHeight());
                updateResultText.setCompoundDrawables(null, null, null, failIcon);

                batteryLowTip.setVisibility(getBatteryType() > 0 ? View.VISIBLE : View.GONE);
                submitButton.setVisibility(View.VISIBLE);

                // In this state onClick resets to loading and queries progress again.
                submitButton.setText(R.string.retry);
                break;
            case UPDATE_CAPACITY_INSUFFICIENT:
                //电量不足时显示版本信息,升级按钮不可点
                updateLogsLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);

                // The button stays disabled here until a later check leaves this state.
                String capacityText = getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + version;
                latestVersionText.setText(capacityText);
                submitButton.setEnabled(false);

                updateLogText.setText(device.update_description.replace("\\n", "\n"));
                batteryLowTip.setVisibility(getBatteryType() > 0 ? View.VISIBLE : View.GONE);
                break;
        }

        // Set after the views change, so throughout the switch this.status still holds the
        // previous state.
        this.status = status;
    }

    /**
     * @return 电池类型, 类型30的设备为2, 带电池扩展的设备为1, 否则为-1
     */
    public int getBatteryType() {

        // A null device gives -1.
        if (device != null) {

            if (device.type() == 30)
                return 2;

            // Devices other than type 30 return 1 only when isExtendValid(3, true) holds.
            if (device.isExtendValid(3, true))
                return 1;
        }

        return -1;
    }

    /**
     * 设置设备图片
     */
    protected void setDeviceImage(SimpleDraweeView view, DeviceItem device) {

        // default shares the IPC branch, so any unlisted type gets that icon before the remote
        // load below.
        switch (device.type()) {
            default:
            case 0:
            case 22:
            case 23:
                view.setActualImageResource(R.drawable.dev_icon_ipc);
                break;

            case 1:
                view.setActualImageResource(R.drawable.dev_icon_nvr);
                break;

            case 3:
                view.setActualImageResource(R.drawable.dev_icon_bell);
                break;

            case 6:
            case 14:
                view.setActualImageResource(R.drawable.dev_icon_lamp);
                break;

            case 7:
                view.setActualImageResource(R.drawable.dev_icon_pivot);
                break;

            case 8:
                view.setActualImageResource(R.drawable.dev_icon_bell);
                break;

            case 2:
                view.setActualImageResource(R.drawable.dev_icon_dvr);
                break;
        }

        // The image is then replaced by one loaded from a tokenized URL, chosen by model when it
        // is present and by type otherwise.
        if (!CommonUtils.isNullOrEmpty(device.device_model))
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(device.device_model)), view);
        else ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrlById(device.type())), view);
    }

    @Override
    public void onBackPressed() {

        // Leaving after success sends event 310; every other exit from this page sends 311.
        if (status == UpdateStatus.UPDATE_SUCCESS) {
            NavigationHelper.openPlayer(new EventMessage(310, device));
            setResult(RESULT_OK);
            finish();
        } else {
            if (status == UpdateStatus.UPDATING) {
                //升级中提示
                DialogUtils.showAlertDialogResDefault(UpdateDeviceActivity.this, device.type() == 30 ? R.string.device_updating_warn_dialog1 : R.string.device_updating_warn_dialog,
                        R.string.cancel, R.string.txt_dev_update_leave, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button leaves; cancelling keeps the page open
                                // and polling going.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    NavigationHelper.openPlayer(new EventMessage(311, device));
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        });

            } else {
                NavigationHelper.openPlayer(new EventMessage(311, device));
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_update_submit:

                if (status == UpdateStatus.UPDATE_AVAILABLE) {

                    // Only new-platform devices are blocked when offline; old-platform ones skip
                    // this check.
                    if (device.isNewPlatformDevice() && !device.isOnline()) {
                        AppUtils.showShortToastRes(R.string.tip_device_offline);
                        return;
                    }

                    startUpdate();

                } else if (status == UpdateStatus.UPDATE_SUCCESS) {

                    NavigationHelper.openPlayer(new EventMessage(310, device));
                    setResult(RESULT_OK);
                    finish();

                } else if (status == UpdateStatus.UPDATE_FAILED) {
                    // Retrying switches the view back to loading and queries the state again.
                    resetToCheckStart();
                    checkUpdateStatus();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping here means CountdownTimer no longer calls onTimer once the activity is gone.
        stopTimer();
        super.onDestroy();
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        setContentView(R.layout.activity_update_device_version);
        setTitle(R.string.title_home_device_list_upgrade);

        // When the extra is missing, the device is loaded asynchronously by id.
        device = (DeviceItem) getSerializeFromExtra(EXTRA_DEVICE_ITEM);

        if (device == null) {

            DeviceManager accountManager = DeviceManager.getInstance();

            //按设备id加载设备信息
            if (accountManager != null) {
                accountManager.getDeviceAsync(getStringFromExtra("extra_device_id"), new DeviceManager.DeviceItemCallback() {

                    @Override
                    public void onDevice(DeviceItem d) {
                        // A null device closes the page.
                        if (d != null) {
                            device = d;
                            initData();
                            // onStart found no device yet, so the check starts here.
                            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                                refreshDeviceList();
                        } else {
                            finish();
                        }
                    }
                });
            }

            // Returns before initData; views are bound only when the async device arrives, and
            // until then onStart returns early.
            return;
        }

        initData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through the same back logic, including the warning dialog.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips the refresh until a device is known; the async load path starts it later.
        if (device == null)
            return;
        refreshDeviceList();
        // Runs only while status is still UPDATE_CHECK_START, as on the first start; later starts
        // skip it because showState has changed the status.
        if (!device.isNewPlatformDevice() && status == UpdateStatus.UPDATE_CHECK_START) {
            // Old-platform devices start upgrading on onStart while the page is still loading,
            // without a button press. The status is forced first so the startUpgrade reply is not
            // ignored.
            status = UpdateStatus.UPDATE_AVAILABLE;
            startUpdate();
        }
    }

    @Override
    protected void onStop() {
        // Only delegates, so the timer keeps polling until onDestroy.
        super.onStop();
    }

    @Override
    public void onTimer(int tick) {

        // Ticks outside UPDATING are ignored, but the timer keeps running.
        if (status == UpdateStatus.UPDATING) {
            checkUpdateStatus();
        }
    }
}
