/*
 * Shows a repeater's MAC and IP address, opens the list of devices connected to it, and reboots
 * it. getInstance stores the device item in the arguments, and onCreate casts it back to
 * RepeaterItem. A reboot tap shows a loading dialog, builds a new DeviceSettingEngine for the
 * device's physical id and sends the reset request. The engine reports back through
 * mOnSetEngineListener, which closes the dialog and tells the user the outcome. onDestroyView
 * releases the engine and any dialog that is still showing.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.RepeaterItem;
import account.DeviceManager;
import com.cydedex.engine.DeviceSettingEngine;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.fragment.StandardFragment;

/**
 * 中继信息
 */
@SuppressLint("ValidFragment")
public class RepeaterFragment extends StandardFragment implements View.OnClickListener {

    /**
     * Loading dialog for a pending reboot, closed by the result listener or by onDestroyView,
     * whichever runs first.
     */
    private Dialog mLoadingDlg = null;
    /**
     * Engine for the latest reboot request; replaced on each tap and released in onDestroyView.
     */
    private DeviceSettingEngine mDeviceSettingEngine = null;
    /**
     * initView reads device_mac and upnp_ip from it, and onClick reads its physical_id.
     */
    private RepeaterItem mDeviceItem;

    private TextTextItemView mItemMacAddress;
    private TextTextItemView mItemIpAddress;

    private View mBtnConnectedDevices;  // 查看连接设备入口
    private View mBtnReboot;            // 中继器重启

    /**
     * Stores the item under "device_item", the key onCreate reads back; it must be a RepeaterItem
     * at runtime because onCreate casts it.
     */
    public static RepeaterFragment getInstance(DeviceItem tItem) {
        RepeaterFragment fragment = new RepeaterFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", tItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An item of any other DeviceItem type would fail this cast.
        mDeviceItem = (RepeaterItem) serializeFromArguments("device_item");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_repeater, null);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_item_repeater);
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        mItemMacAddress = rootView.findViewById(R.id.tv_repeater_mac_address);
        mItemIpAddress = rootView.findViewById(R.id.tv_repeater_ip_address);
        mBtnConnectedDevices = rootView.findViewById(R.id.rl_connected_devices);
        mBtnReboot = rootView.findViewById(R.id.btn_reboot_repeater);

        // A null or empty value leaves the item's existing value text in place rather than
        // clearing it.
        if (!TextUtils.isEmpty(mDeviceItem.device_mac)) {
            mItemMacAddress.setValueText(mDeviceItem.device_mac);
        }
        if (!TextUtils.isEmpty(mDeviceItem.upnp_ip)) {
            mItemIpAddress.setValueText(mDeviceItem.upnp_ip);
        }
        mBtnConnectedDevices.setOnClickListener(this);
        mBtnReboot.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_connected_devices:
                // Passes the device that DeviceManager finds for the physical id, not the
                // serialized item held here.
                startFragment(ConnectedDevicesFragment.newInstance(DeviceManager.getInstance().getDevice(mDeviceItem.physical_id)));
                break;
            case R.id.btn_reboot_repeater: {
                // Shown before the request is sent; the result listener dismisses it.
                mLoadingDlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
                // An engine left from an earlier tap is uninitialised before it is replaced, so
                // results from the old request are not handled twice.
                if (mDeviceSettingEngine != null) {
                    mDeviceSettingEngine.Uninit();
                }
                mDeviceSettingEngine = new DeviceSettingEngine(mDeviceItem.physical_id);
                mDeviceSettingEngine.Init(mOnSetEngineListener);
                // The reset result comes back to the listener as command 37.
                mDeviceSettingEngine.resetDevice(2);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Releasing the engine here ends the request for this view; the listener also checks
        // isFragmentValid for results that still arrive.
        if (mDeviceSettingEngine != null) {
            mDeviceSettingEngine.Uninit();
            mDeviceSettingEngine = null;
        }
        if (mLoadingDlg != null && mLoadingDlg.isShowing()) {
            mLoadingDlg.dismiss();
            mLoadingDlg = null;
        }
        super.onDestroyView();
    }

    /**
     * Handles only command 37, the device reset result; results for any other command are ignored.
     */
    final DeviceSettingEngine.OnSetEngineListener mOnSetEngineListener = new DeviceSettingEngine.OnSetEngineListener() {
        @Override
        public void onResult(int cmd, boolean boolResult, String strResult) {
            if (isFragmentValid()) {
                switch (cmd) {
                    case 37: { // device reset result
                        if (mLoadingDlg != null && mLoadingDlg.isShowing()) {
                            mLoadingDlg.dismiss();
                            mLoadingDlg = null;
                        }
                        if (boolResult) {
                            UIHelper.showToast(mContext, R.string.tip_operation_success);

                            // After a successful reboot, an OK dialog with a hint is shown, and
                            // pressing OK finishes the hosting activity.
                            DlgHelper.show(mContext, R.string.dlg_txt_repeater_reboot_hint, R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mContext.finish();
                                }
                            });

                        } else {
                            // On failure the loading dialog is already closed, so the user can tap
                            // reboot again.
                            UIHelper.showToast(mContext, R.string.tip_operation_failed);
                        }
                    }
                    break;
                }
            }
        }
    };

}
