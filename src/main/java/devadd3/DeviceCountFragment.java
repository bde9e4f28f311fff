/*
 * Lets the user pick how many devices to add, from 1 to 255, with plus and minus buttons, then
 * starts the repeater's AP mode. On submit the count goes into the shared statusInfo, which also
 * records whether the first repeater is a new-platform device and how many passive devices it
 * already has. A loading dialog stays up while DeviceApi.startApMode runs. A success result moves
 * on to WifiConnectFragment with the same statusInfo, and any other result shows an error toast.
 */
package devadd3;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import java.util.List;

import devadd.AddDeviceBaseFragment;

import app.http.ErrorCodes;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.util2.AppUtils;
import app.util2.DialogUtils;

/**
 * 输入需要添加的设备(IPC)个数
 */
@SuppressLint("ValidFragment")
public class DeviceCountFragment extends AddDeviceBaseFragment {
    /**
     * Starts at 1 and stays within 1..255, because the click listener refuses to step past either
     * end.
     */
    private int count = 1;

    protected TextView countView;

    protected View submitButton, plusButton, minusButton;

    private Dialog progressDialog;

    /**
     * One listener serves all three buttons and branches on the clicked view's id. For example,
     * with count at 1 a minus tap changes nothing, and with count at 255 a plus tap changes
     * nothing.
     */
    final View.OnClickListener countClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == AppResources.id.iv_minus) {
                if (1 < count) {
                    --count;
                    countView.setText("" + count);
                }
            } else if (id == AppResources.id.iv_plus) {
                if (count < 255) {
                    ++count;
                    countView.setText("" + count);
                }
            } else if (id == AppResources.id.btn_submit) {
                // Must be stored before submitDevices, which reads totalDeviceCount from
                // statusInfo rather than from count.
                statusInfo.totalDeviceCount = count;
                submitDevices();
            }
        }
    };

    /**
     * The null check and the reset make repeated calls harmless once the dialog is gone.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The status object travels in the fragment arguments under the key "status_info", like the
     * other screens in this flow.
     */
    public static DeviceCountFragment newInstance(AddDeviceStatus statusInfo) {
        Logger.logDebug();
        DeviceCountFragment fragmentInstance = new DeviceCountFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragmentInstance.setArguments(bundle);
        return fragmentInstance;
    }

    @Override
    protected void onInitData(Bundle bundle) {
        // Nothing.
    }

    @Override
    protected void initViews() {
        submitButton = findView(AppResources.id.btn_submit);
        plusButton = findView(AppResources.id.iv_plus);
        minusButton = findView(AppResources.id.iv_minus);
        countView = (TextView) findView(AppResources.id.tv_count);
        // Shows the starting value before any button is pressed.
        countView.setText("" + count);

        submitButton.setOnClickListener(countClickListener);
        plusButton.setOnClickListener(countClickListener);
        minusButton.setOnClickListener(countClickListener);
    }

    private void submitDevices() {
        // Kept in a field so the asynchronous callback below can dismiss it.
        progressDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), false);
        // 数据处理.
        DeviceItem repeaterDeviceItem = statusInfo.repeaterList.get(0);
        // Only index 0 is read, because RepeaterListFragment leaves just the chosen repeater in
        // repeaterList.
        statusInfo.is_new_platform_dev = repeaterDeviceItem.isNewPlatformDevice();
        // This is the channel count before the new devices are added, 0 when passive_device is
        // null. WifiConnectFragment subtracts it from device_channel to count only newly found
        // devices.
        statusInfo.oldDeviceChannel = (repeaterDeviceItem.passive_device != null ? repeaterDeviceItem.passive_device.size() : 0);

        // 接口调用.
        DeviceApi.startApMode(statusInfo.is_new_platform_dev, statusInfo.totalDeviceCount,
                repeaterDeviceItem.physical_id, new MomentCallbacks.ListStringListener() {

                    @Override
                    public void onResultWithString(int result, List data, String info) {
                        // Dismissed before branching, so the dialog closes on success and on
                        // failure alike.
                        dismissProgressDialog();
                        if (ErrorCodes.isSuccess(result)) {
                            startFragment(WifiConnectFragment.newInstance(statusInfo), true);
                        } else {
                            AppUtils.showShortToastRes(AppResources.string.errcode_100100107);
                        }
                    }
                });
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent.
        return inflater.inflate(AppResources.layout.devadd_fragment_ipc_count, null);
    }
}
