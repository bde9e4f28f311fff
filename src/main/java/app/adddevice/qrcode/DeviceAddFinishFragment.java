/*
 * Ends the QR-code add-device flow by showing a finish screen. When its done button is pressed, it
 * hands the newly added devices back through the base fragment, may open a cloud-service web page,
 * and then closes the activity. The device list comes from the hosting AddDeviceActivity's map of
 * device id to AddDevInfo, which is read fresh each time the list builder or the URL builder needs
 * it. The finish type, read from the arguments when the view is created, decides whether a click
 * does anything beyond closing.
 */
package app.adddevice.qrcode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.fragment.WebLauncher;
import devadd.AddDeviceBaseFragment;

import app.util2.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceAddFinishFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    private TextView tipView;
    private LoadingBtn doneButton;
    /**
     * Comes from the "finish_type" argument; Bundle.getInt yields 0 when the key is absent, so
     * fragments built by newInstance behave like any finish type other than 6.
     */
    private int finishType;

    /**
     * Turns each map entry into a DeviceItem carrying its id, type, model and channel count. The
     * order follows HashMap iteration, so it is not defined, and an empty map gives an empty list.
     */
    private List buildDeviceList() {
        Logger.logDebug();

       
        HashMap<String, AddDevInfo> addedDevices = ((AddDeviceActivity) getActivity()).getExcludedDevices();

        List<DeviceItem> deviceItems = new ArrayList<>();
        for (String devId : addedDevices.keySet()) {
            DeviceItem item = new DeviceItem(devId, addedDevices.get(devId).devType);
            item.device_model = addedDevices.get(devId).devModel;
            item.device_channel = addedDevices.get(devId).channel_count;  
            deviceItems.add(item);
        }


        return deviceItems;
    }

    public static DeviceAddFinishFragment newInstance(AddDeviceStatus info) {
        Logger.logDebug();
        DeviceAddFinishFragment fragment = new DeviceAddFinishFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", info);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstance, but also stores the finish type, which createView reads back with
     * getInt.
     */
    public static DeviceAddFinishFragment newInstanceWithFinishType(AddDeviceStatus info, int finishType) {
        Logger.logDebug();
        DeviceAddFinishFragment fragment = new DeviceAddFinishFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", info);
        args.putSerializable("finish_type", finishType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Brands that skip the cloud page just close the activity here. Otherwise the ids are joined
     * with "-" and the trailing separator is dropped: ids "A" and "B" give "A-B-" and then "A-B".
     * With no devices, no page is opened.
     */
    private void showAddedDevices() {
        if (BrandConfig.skipsCloudServicePage()) {

            closeActivity();
            return;
        }

        // Device ids joined with "-"
        StringBuilder builder = new StringBuilder();
        HashMap<String, AddDevInfo> addedDevices = ((AddDeviceActivity) getActivity()).getExcludedDevices();
        if (addedDevices != null) {
            for (String devId : addedDevices.keySet()) {
                builder.append(devId).append("-");
            }
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
            WebLauncher.openFormattedCloudUrl(getContext(), builder.toString());
        }
    }

    private void showFreeCloudTips() {
        WebLauncher.openCloudServiceRegion(getContext());
    }

    /**
     * Returns true when the list is empty or when any device type falls outside 30, 15, 16 and 19,
     * and false only when every device has one of those four types. For example, types 15 and 30
     * give false, while types 15 and 7 give true as soon as the second item is checked.
     */
    private boolean shouldShowCloudTips() {
        List deviceItems = buildDeviceList();
        if (!CommonUtils.isListEmpty(deviceItems)) {
            boolean shouldShow = true;
            for (DeviceItem item : (List<DeviceItem>) deviceItems) {
                if (item.type() == 30 || item.type() == 15 ||
                    item.type() == 16 || item.type() == 19) {
                    shouldShow = false;
                } else {
                    return true;
                }
            }
            return shouldShow;
        }
        return true;
    }

    @Override
    protected void initData(Bundle bundle) {

    }

    @Override
    public void onClick(View v) {
        // Import brands close at once without returning any devices. Finish type 6 also skips
        // returning devices and opening cloud pages. Any other type returns the device list and
        // then prefers the free-cloud page over the added-devices page.
        if (v.getId() == AppResources.id.btn_done) {
            if (BrandConfig.isImportBrand()) {
                closeActivity();
                return;
            }
            if (finishType != 6) {
                ((AddDeviceActivity) getActivity()).clearMessages();
                returnAddedDevices(buildDeviceList());
                if (statusInfo.free_cloud_service) {
                    showFreeCloudTips();
                } else if (shouldShowCloudTips()) {
                    showAddedDevices();
                }
            }

            closeActivity();
        }
    }

    @Override
    protected void initViews() {
        setTitleRes(AppResources.string.txt_home_add_device);
        tipView = (TextView) findView(AppResources.id.tv_add_finish_tip);
        doneButton = (LoadingBtn) findView(AppResources.id.btn_done);
        doneButton.setOnClickListener(this);

        // With free cloud service the button leads on to the cloud page, so the tip text and the
        // button label switch to a "next" wording.
        if (statusInfo.free_cloud_service) {
            tipView.setText(AppResources.string.dev_add_setup_done_tips_next);
            doneButton.setText(AppResources.string.next);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Read while the view is created, so onClick later sees the value passed in the arguments.
        finishType = getArguments().getInt("finish_type");
        return inflater.inflate(AppResources.layout.devadd_qr_code_v2_fragment_finish, null);
    }
}
