/*
 * Shows a tip screen in the add-device flow whose next button moves on to the searching screen,
 * but only while Wi-Fi is connected; otherwise a dialog asks the user to join a wireless network.
 * The status object given to newInstance is stored in the arguments under "status_info", and
 * statusInfo is handed on to SearchingFragment.
 */
package app.devadd2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;

import app.util2.CommonUtils;
import app.util2.DialogUtils;

import devadd.AddDeviceBaseFragment;

public class ConnectPhoneTipFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    private View nextButton;

    public static ConnectPhoneTipFragment newInstance(AddDeviceStatus status) {
        ConnectPhoneTipFragment fragment = new ConnectPhoneTipFragment();
        Bundle bundle = new Bundle();
        // Uses the same "status_info" key as the other add-device screens.
        bundle.putSerializable("status_info", status);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void goToConnectPhone() {
        startFragment(SearchingFragment.newInstance(statusInfo), true);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.tv_next) {
            // Checked on every tap rather than once at setup, so joining Wi-Fi after the dialog
            // lets the next tap go through.
            if (CommonUtils.isWifiConnected(context)) {
                goToConnectPhone();
            }
            else {
                DialogUtils.showResourceMessageDialog(context, AppResources.string.dlg_txt_connect_to_wireless_network, AppResources.string.ok);
            }
        }
    }

    @Override
    protected void initViews() {
        setTitleRes(AppResources.string.txt_home_add_device);
        this.nextButton = findView(AppResources.id.tv_next);
        nextButton.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_lan_connect_phone_tip, null);
    }
}
