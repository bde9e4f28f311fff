/*
 * Shown when a device search times out: tapping try again restarts the search with a new
 * SearchingFragment carrying the same statusInfo, but only while Wi-Fi is connected, otherwise a
 * dialog asks the user to join a wireless network.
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

public class SearchTimeoutFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    private View retryButton;

    public static SearchTimeoutFragment newInstance(AddDeviceStatus status) {
        SearchTimeoutFragment fragment = new SearchTimeoutFragment();
        Bundle bundle = new Bundle();
        // Uses the same "status_info" key as the other add-device screens.
        bundle.putSerializable("status_info", status);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void goToSearching() {
        startFragment(SearchingFragment.newInstance(statusInfo), true);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.tv_try_again) {
            // Checked on every tap, so joining Wi-Fi after the dialog lets the next retry go
            // through without leaving the screen.
            if (CommonUtils.isWifiConnected(context)) {
                goToSearching();
            }
            else {
                DialogUtils.showResourceMessageDialog(context, AppResources.string.dlg_txt_connect_to_wireless_network, AppResources.string.ok);
            }
        }
    }

    @Override
    protected void initViews() {
        setTitleRes(AppResources.string.txt_home_add_device);
        this.retryButton = findView(AppResources.id.tv_try_again);
        retryButton.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_lan_search_timeout, null);
    }
}
