/*
 * Shows a repeater device's MAC and IP address and offers two actions: opening the list of devices
 * connected to it, and rebooting it. The DeviceItem travels in the arguments under "device_item"
 * from newInstance to onCreate, and initPageAndData reads it to fill the rows. A reboot press
 * shows a loading dialog and sends a channel operation through a fresh DeviceAccSetEngine;
 * engineListener later closes that dialog and reports the outcome. onDestroyView tears down both
 * the engine and any open dialog, so neither outlives the view.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;

import app.util2.AppUtils;
import app.util2.DialogUtils;

@SuppressLint(value = "ValidFragment")
public class RepeaterSettingFragment extends BaseFragment implements View.OnClickListener {
    private DeviceItem device;
    private TextTextItemView macAddressView;
    private TextTextItemView ipAddressView;
    private View connectedDevicesView;
    private View rebootButton;
    /**
     * Set on each reboot press and cleared once dismissed, either by the callback or by
     * onDestroyView.
     */
    private Dialog loadingDialog = null;
    private DeviceAccSetEngine engine = null;

    /**
     * Shared by every engine this fragment creates. Results are ignored once the page is inactive
     * or when the ack ID is not 23, so only the reboot request's answer closes the dialog.
     */
    final DeviceAccSetEngine.SetResultCallback engineListener = new DeviceAccSetEngine.SetResultCallback() {
        @Override
        public void onSetResult(int nPriAckID, boolean success, String strMsg) {
            if (isPageActive() && nPriAckID == 23) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                if (success) {
                    AppUtils.showShortToastRes(AppResources.string.tip_operation_success);
                    // OK on the hint dialog finishes the hosting activity, so a successful reboot
                    // leaves the settings screen.
                    DialogUtils.showMessageDialogRes(activity, AppResources.string.dlg_txt_repeater_reboot_hint, AppResources.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
                } else {
                    AppUtils.showShortToastRes(AppResources.string.tip_operation_failed);
                }
            }
        }
    };

    public static RepeaterSettingFragment newInstance(DeviceItem deviceItem) {
        RepeaterSettingFragment fragment = new RepeaterSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onInitPage(Bundle savedInstanceState) {
        setPageTitle(AppResources.string.txt_setting_item_repeater);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.rl_connected_devices) {
            startFragment(ConnectedDevicesFragment.newInstance(device));
        } else if (id == AppResources.id.btn_reboot_repeater) {
            loadingDialog = DialogUtils.showLoadingDialogRes(activity, AppResources.string.txt_wait_loading);
            // Any earlier engine is destroyed first, so repeated presses never leave two engines
            // reporting into the same listener.
            if (engine != null) {
                engine.destroy();
            }
            engine = new DeviceAccSetEngine(device.physical_id);
            engine.setCallback(engineListener);
            engine.sendChannelOperation(2, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onDestroyView() {
        if (engine != null) {
            engine.destroy();
            engine = null;
        }

        // Dismissing here keeps a pending reboot's loading dialog from staying on screen after the
        // view is gone.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        super.onDestroyView();
    }

    @Override
    protected void initPageAndData() {
        macAddressView = findViewById(AppResources.id.tv_repeater_mac_address);
        ipAddressView = findViewById(AppResources.id.tv_repeater_ip_address);
        connectedDevicesView = findViewById(AppResources.id.rl_connected_devices);
        rebootButton = findViewById(AppResources.id.btn_reboot_repeater);
        // Rows whose value is null or empty keep whatever text the layout gives them.
        if (!TextUtils.isEmpty(device.device_mac)) {
            macAddressView.setValueText(device.device_mac);
        }
        if (!TextUtils.isEmpty(device.upnp_ip)) {
            ipAddressView.setValueText(device.upnp_ip);
        }
        connectedDevicesView.setOnClickListener(this);
        rebootButton.setOnClickListener(this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_repeater, null);
    }
}
