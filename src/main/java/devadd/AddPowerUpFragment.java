/*
 * Shows the power-up instruction step of the device-adding flow and picks the next step from the
 * device kind in statusInfo. initViews sets the title, image and tip text, checking wireless, then
 * smart kit, then accessory; accessory changes only the title. The next button opens
 * IpcCountFragment for wireless. For a smart kit it runs a LAN search for NVRs with bind status
 * behind a loading dialog and then opens either SelectDeviceFragment with the found devices or
 * AddDeviceFailedFragment. For accessory status the button does nothing.
 */
package devadd;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;

import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.LanDeviceSearch;

@SuppressLint("ValidFragment")
public class AddPowerUpFragment extends AddDeviceBaseFragment {

    private View nextButton;
    private TextView tipView;
    private ImageView powerImage;

    /**
     * A new searcher is created on each check and replaces the previous one here.
     */
    private LanDeviceSearch powerUpChecker = null;

    private void startPowerUpCheck() {
        powerUpChecker = new LanDeviceSearch();
        // The button is not re-enabled here; both outcomes of the search leave this page.
        nextButton.setEnabled(false);
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
        powerUpChecker.searchNvrsWithBindStatus(new LanDeviceSearch.DeviceListListener() {

            @Override
            public void onResult(List devices) {
                // A result that arrives after the fragment is no longer active is dropped, so no
                // page is started from a detached fragment.
                if(!isActive()) {
                    return;
                }
                dialog.dismiss();
                if(CommonUtils.isListEmpty(devices)) {
                    // An empty result, as judged by CommonUtils.isListEmpty, sends the failure
                    // page errorCode 2.
                    statusInfo.errorCode = 2;
                    startFragment(AddDeviceFailedFragment.newInstance(statusInfo), true);
                    return;
                }

                // The raw cast needs the listener's list to be an ArrayList at runtime, or it
                // throws ClassCastException.
                startFragment(SelectDeviceFragment.newInstance(statusInfo, (ArrayList) devices), true);
            }

        });
    }

    public static AddPowerUpFragment newInstance(AddDeviceStatus status) {
        Logger.logDebug();

        AddPowerUpFragment frag = new AddPowerUpFragment();
        Bundle args = new Bundle();
        // The status is stored under "status_info", the same key the other add-device fragments
        // use in their factories.
        args.putSerializable("status_info", status);
        frag.setArguments(args);

        return frag;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_power_up, null);
    }

    @Override
    protected void initViews() {
        nextButton = findView(AppResources.id.btn_submit);
        tipView = (TextView) findView(AppResources.id.tv_content);
        powerImage = (ImageView) findView(AppResources.id.iv_power_up);
        // Wireless is checked first, so a status that reports several kinds gets the wireless
        // texts.
        if (statusInfo.isWireless()) {
            setTitleRes(AppResources.string.title_adddev_add_wireless);
            powerImage.setImageResource(AppResources.drawable.adddev_wireless_power);
            tipView.setText(AppResources.string.txt_adddev_wireless_power_up);
        } else if (statusInfo.isSmartKit()) {
            setTitleRes(AppResources.string.title_adddev_add_smart_kit);
            powerImage.setImageResource(AppResources.drawable.adddev_smart_kit_power);
            tipView.setText(AppResources.string.txt_adddev_smart_kit_power_up);
        } else if (statusInfo.isAccessory()) {
            setTitleRes(AppResources.string.title_adddev_add_accessory);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only wireless and smart kit have a next step; any other kind leaves the click
                // without effect.
                if(statusInfo.isWireless()) {
                    startFragment(IpcCountFragment.newInstance(statusInfo), true);
                } else if (statusInfo.isSmartKit()) {
                    startPowerUpCheck();
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }
}
