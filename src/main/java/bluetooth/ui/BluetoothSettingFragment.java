/*
 * Offers a button that readies the device from the arguments and then opens the system Bluetooth
 * settings. A click runs searchDevice, which shows a loading dialog and checks that the device is
 * online on the local network. If it is, startPivot changes the dialog text and asks the device to
 * start LAN setting, and success opens the settings screen. Failures cancel the dialog and show a
 * message dialog or a toast, and callbacks that arrive after the fragment is no longer valid are
 * ignored. The layout depends on the device type.
 */
package bluetooth.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONObject;

import app.http.ErrorCodes;
import app.util2.DialogUtils;
import app.util2.LanDeviceSearch;
import app.util2.AppUtils;

@SuppressLint("ValidFragment")
public class BluetoothSettingFragment extends BaseFragment {
    private LoadingBtn configButton;
    private DeviceItem deviceItem = null;
    private LanDeviceSearch api = null;
    /**
     * True from the start of a device check until its callback runs on a valid fragment; clicks in
     * the meantime do nothing.
     */
    private boolean requesting = false;
    private Dialog loadingDialog;

    /**
     * Stores the item under device_item so that onCreate can read it back.
     */
    public static BluetoothSettingFragment newInstance(DeviceItem item) {
        BluetoothSettingFragment f = new BluetoothSettingFragment();
        Bundle b = new Bundle();
        b.putSerializable("device_item", item);
        f.setArguments(b);
        return f;
    }

    private void openBluetoothSettings() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        activity.startActivity(intent);
    }

    private void startPivot() {
        if (loadingDialog != null) {
            // Reuses the dialog that searchDevice opened and updates its text for the second
            // request.
            TextView txt = loadingDialog.findViewById(R.id.tv_message);
            txt.setText(R.string.txt_bluetooth_starting_device);
        }

        api = new LanDeviceSearch();
        api.startLanSetting(deviceItem.physical_id, new LanDeviceSearch.JsonResultListener() {
            @Override
            public void onJsonResponse(int result, JSONObject jsonObject) {
                if (!isFragmentValid()){
                    return;
                }
                if (ErrorCodes.isSuccess(result)){
                    openBluetoothSettings();
                }else {
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }
                    // The failure toast names the device.
                    AppUtils.showShortToast(getString(R.string.txt_start_pivot_bluetooth_failed, deviceItem.device_name));
                }
            }
        });
    }

    protected void searchDevice(){
        if (!requesting){
            requesting = true;

            // The dialog is kept in a field so that startPivot and both callbacks can change or
            // cancel it.
            loadingDialog = DialogUtils.showLoadingDialogRes(getContext(),
                    R.string.txt_bluetooth_finding_device);

            api = new LanDeviceSearch();
            api.checkDeviceInList(deviceItem.physical_id, new LanDeviceSearch.StatusListener() {
                @Override
                public void onStatusChanged(int result, boolean isOnline) {
                    if (!isFragmentValid()){
                        return;
                    }
                    requesting = false;
                    // A failed check and an offline device both show the same not-in-LAN message.
                    if (ErrorCodes.isSuccess(result)&&isOnline){
                        //start
                        startPivot();
                    }else {
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                        DialogUtils.showResourceMessageDialog(getContext(), R.string.txt_not_in_lan, R.string.ok);
                    }
                }
            });
        }
    }

    @Override
    protected void setupTitle(Bundle args) {
        setTitle(R.string.title_devset_povit_bluetooth);
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected void bindViews() {
        configButton = (LoadingBtn) findView(R.id.config_bluetooth_setting);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchDevice();
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Relies on deviceItem read in onCreate: type 7 gets the ipc layout, and any other type
        // gets the pt layout.
        if (deviceItem.type() != 7) {
            return inflater.inflate(R.layout.fragment_set_bluetooth_pt, null);

        } else {
            return inflater.inflate(R.layout.fragment_set_bluetooth_ipc, null);
        }
    }
}
