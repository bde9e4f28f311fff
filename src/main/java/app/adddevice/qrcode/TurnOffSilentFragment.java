/*
 * Shows a silent-mode step with a next button that checks Wi-Fi. With a connection, it opens
 * WifiPasswordFragment carrying the shared status and no preset password. Without one, it shows a
 * dialog asking the user to connect to a wireless network and stays on this screen.
 */
package app.adddevice.qrcode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;

import devadd.AddDeviceBaseFragment;

import app.util2.CommonUtils;
import app.util2.DialogUtils;

public class TurnOffSilentFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    private View nextButton;

    public static TurnOffSilentFragment newInstance(AddDeviceStatus status) {
        TurnOffSilentFragment fragment = new TurnOffSilentFragment();

        Bundle argument = new Bundle();
        argument.putSerializable("status_info", status);
        fragment.setArguments(argument);

        return fragment;
    }

    @Override
    protected void onViewReady(Bundle arg) {
    }

    @Override
    public void onClick(View view) {
        // This fragment is the click listener only for the button wired in initViews, so the ID
        // check picks out that button.
        if (view.getId() == AppResources.id.tv_next) {
            if (CommonUtils.isWifiConnected(activity)) {
                startFragment(WifiPasswordFragment.newInstance(statusInfo, null), true);
            } else {
                DialogUtils.showResourceMessageDialog(activity, AppResources.string.dlg_txt_connect_to_wireless_network, AppResources.string.ok);
            }
        }
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.txt_home_add_device);

        nextButton = findView(AppResources.id.tv_next);
        nextButton.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_qr_code_v2_fragment_turn_off_silent,null);
    }
}
