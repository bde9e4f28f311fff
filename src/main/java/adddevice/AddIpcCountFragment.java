/*
 * Runs the step where the user picks how many devices to add, then asks every repeater to open AP
 * mode for that many. The plus and minus buttons keep the count in 1..255, and submit stores it in
 * the shared statusInfo. For more than one device, searchDevices first runs two lookups at once:
 * one on the device list and one on the adding-device list. If either finds an NVR, one is taken
 * off the count before bindRepeaters runs. bindRepeaters sends startApMode once per repeater and
 * opens WifiConnectFragment on the first success. The flags below are shared by these callbacks
 * and keep each step to one run.
 */
package adddevice;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import java.util.List;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.ToastUtils;

import devadd.AddDeviceBaseFragment;

/**
 * IPC 的数量
 */
@SuppressLint("ValidFragment")
public class AddIpcCountFragment extends AddDeviceBaseFragment implements View.OnClickListener {
    protected View submitButton;
    protected View plusButton;
    protected View minusButton;
    protected TextView countText;

    /**
     * Starts at 1 and is only changed by the buttons, which keep it within 1..255; searchDevices
     * may lower it by one before binding.
     */
    private int count = 1;

    private Dialog loadingDialog = null;
    /**
     * Shared by the two lookup callbacks in searchDevices; searchDevices resets them before each
     * search, so a new submit starts clean.
     */
    private boolean gotNewDevice = false;
    private boolean gotNvrDevice = false;
    private boolean firstCallbackDone = false;
    private boolean secondCallbackDone = false;
    private boolean finished = false;
    /**
     * Makes sure only the first successful startApMode reply opens the next screen when there are
     * several repeaters.
     */
    private boolean connectStarted = false;

    /**
     * Builds the fragment with the shared add-device status stored under the "status_info"
     * argument key.
     */
    public static AddIpcCountFragment newInstance(AddDeviceStatus status) {
        Logger.logDebug();

        AddIpcCountFragment fragment = new AddIpcCountFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", status);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears the field after dismissing, so a second call, or a call when no dialog is shown, does
     * nothing.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected void initData(Bundle extras) {
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.iv_minus) {
            // The lower bound is 1, so the count can never reach zero.
            if (1 < count) {
                count--;
                countText.setText("" + count);
            }
        } else if (id == R.id.iv_plus) {
            // The upper bound is 255; further presses are ignored.
            if (count < 255) {
                count++;
                countText.setText("" + count);
            }
        } else if (id == R.id.btn_submit) {
            if (isFragmentActive()) {
                statusInfo.totalDeviceCount = count;
                // A single device skips the NVR lookup and binds at once with count 1.
                if (statusInfo.totalDeviceCount > 1) {
                    searchDevices();
                } else {
                    bindRepeaters();
                }
            }
        }
    }

    @Override
    protected void initView() {
        setTitle(R.string.title_add_device_mode_one_key);
        submitButton = findView(R.id.btn_submit);
        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);
        countText = (TextView) findView(R.id.tv_count);
        countText.setText("" + count);

        submitButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
    }

    protected void searchDevices() {
        gotNewDevice = false;
        gotNvrDevice = false;
        firstCallbackDone = false;
        secondCallbackDone = false;
        finished = false;
        loadingDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), true);

        // 查询 新设备中 是否 存在 nvr
        DeviceApi.getDeviceListOld(0, 300, 1, new DeviceApi.DeviceListListener() {
            @Override
            public void onDeviceList(int err, List list, int total) {
                if (isFragmentActive()) {
                    // A failed or empty reply finds nothing, but it still counts as done below.
                    if (ErrorCodes.isSuccess(err) && !CommonUtils.isListEmpty(list)) {
                        for (DeviceItem item : (List<DeviceItem>) list) {
                            if (item.isNewDevice() && item.isNvr()) {
                                // 找到 nvr 时 少查1个IPC
                                if (!gotNvrDevice && count > 1) {
                                    // Between the two callbacks, only the first to find an NVR
                                    // lowers the count, because each one checks the other's flag.
                                    // Example: the count is 3 and both lists hold an NVR, so the
                                    // count drops to 2, not 1.
                                    count--;
                                }
                                gotNewDevice = true;
                                break;
                            }
                        }
                    }

                    firstCallbackDone = true;
                    // Binding goes ahead as soon as either lookup finds an NVR, without waiting
                    // for the other, or once both have answered. finished stops the later callback
                    // from binding a second time.
                    if ((gotNewDevice || gotNvrDevice || ((firstCallbackDone && secondCallbackDone))) && !finished) {
                        finished = true;
                        dismissLoadingDialog();
                        bindRepeaters();
                    }
                }
            }
        });

        // /查询 导入设备 是否 存在 nvr
        DeviceApi.getAddingDeviceList(true, new MomentCallbacks.ListIntListener() {
            @Override
            public void onResultWithInt(int err, List list, int total) {
                if (isFragmentActive()) {
                    if (ErrorCodes.isSuccess(err) && !CommonUtils.isListEmpty(list)) {
                        for (AddingDeviceItem item : (List<AddingDeviceItem>) list) {
                            // Here an entry with device_type 1 counts as the NVR match.
                            if (item.device_type == 1) {
                                // 找到 nvr 时 少查1个IPC
                                if (!gotNewDevice && count > 1) {
                                    count--;
                                }
                                gotNvrDevice = true;
                                break;
                            }
                        }
                    }

                    secondCallbackDone = true;
                    // This is the same gate as in the first callback, so whichever reply reaches
                    // it first decides when binding starts.
                    if ((gotNewDevice || gotNvrDevice || ((firstCallbackDone && secondCallbackDone))) && !finished) {
                        finished = true;
                        dismissLoadingDialog();
                        bindRepeaters();
                    }
                }
            }
        });
    }

    /**
     * 绑定 中继器
     */
    protected void bindRepeaters() {
        // Reset here so that a new submit can open the next screen again.
        connectStarted = false;
        loadingDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), true);
        // This takes the count after any NVR reduction. Example: total 3 with an NVR found gives 2
        // wireless devices, while totalDeviceCount stays 3.
        statusInfo.wirelessDeviceCount = count;
        // The chosen count comes back, so a later submit starts from it again.
        count = statusInfo.totalDeviceCount;
        // Each repeater gets its own request. An empty repeater list sends none.
        for (int i = 0; i < statusInfo.repeaterList.size(); i++) {
            DeviceItem entry = statusInfo.repeaterList.get(i);
            // This is overwritten on every pass, so after the loop it holds the last repeater's
            // platform flag, which WifiConnectFragment reads.
            statusInfo.is_new_platform_dev = entry.isNewPlatformDevice();
            DeviceApi.startApMode(statusInfo.is_new_platform_dev, statusInfo.wirelessDeviceCount, entry.physical_id,
                    new MomentCallbacks.ListStringListener() {
                        @Override
                        public void onResultWithString(int err, List list, String val) {
                            if (isFragmentActive()) {
                                dismissLoadingDialog();
                                if (ErrorCodes.isSuccess(err)) {
                                    // Every reply dismisses the dialog, but only the first success
                                    // moves on.
                                    if (!connectStarted) {
                                        connectStarted = true;
                                        startFragment(WifiConnectFragment.newInstance(statusInfo), true);
                                    }
                                } else {
                                    // A failure shows a toast and leaves the user on this screen
                                    // to submit again.
                                    ToastUtils.showShortToastRes(R.string.errcode_100100107);
                                }
                            }
                        }
                    });
        }
    }
}
