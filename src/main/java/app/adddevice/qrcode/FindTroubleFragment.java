/*
 * Shows a troubleshooting list for the QR-code add-device flow whose scan item opens ScanFragment,
 * passing on the same AddDeviceStatus so the flow keeps its state.
 */
package app.adddevice.qrcode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import devadd.AddDeviceBaseFragment;

public class FindTroubleFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    private View scanButton;

    /**
     * Stores the status under "status_info", the same key the other add-device fragments use.
     */
    public static FindTroubleFragment newInstance(AddDeviceStatus info) {
        FindTroubleFragment fragment = new FindTroubleFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", info);
        fragment.setArguments(args);
        return fragment;
    }

    private void navigateToScan() {
        startFragment(ScanFragment.newInstance(statusInfo), true);
    }
    @Override
    protected void initData(Bundle bundle) {

    }

    @Override
    public void onClick(View v) {
        // Only the scan item is wired to this listener, which happens in initViews.
        if (v.getId() == AppResources.id.item_scan_bar_code) {
            navigateToScan();
        }
    }

    @Override
    protected void initViews() {
        setTitleRes(AppResources.string.txt_home_add_device);
        scanButton = findView(AppResources.id.item_scan_bar_code);
        scanButton.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_qr_code_v2_fragment_find_trouble_list, null);
    }
}
