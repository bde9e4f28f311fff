/*
 * Shows a cloud-service lead screen for one device and routes the user to a trial page, a cloud
 * dashboard or an order list. onCreateContentView reads the device from the arguments, picks a
 * layout by brand and binds the views. For the primary brand it also starts refreshButtonState,
 * which sets the button and subtitle labels from a LoginManager cloud status code and the device's
 * cached CloudDeviceItem status. onInitViews fills the description text from the free-period
 * value, using the shared CloudDeviceCache or a CloudApi fetch that fills it. onClick asks for the
 * status again and picks the page from that code and the cached device status.
 */
package milevex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebLauncher;

import java.util.List;

import account.CloudDeviceCache;
import account.LoginManager;

import app.api.CloudApi;

import app.http.UrlConfig;

public class MileVexOpenFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set from the "device_item" argument in onCreateContentView; every status lookup, label
     * choice and click route reads its physical_id or ownership.
     */
    private DeviceItem device;
    private TextView descriptionView;
    private LoadingBtn submitButton;
    private TextView subtitleView;

    /**
     * Free-period value from CloudDeviceCache.getFreePeriod; only 0 and 1 change the description
     * text in showStatusText.
     */
    private int status;
    private List plans;

    /**
     * Stores the device under the same "device_item" key that onCreateContentView reads back, so
     * the device survives fragment re-creation through the arguments Bundle.
     */
    public static MileVexOpenFragment newInstance(DeviceItem device) {
        MileVexOpenFragment fragment = new MileVexOpenFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only non-primary brands get a description here: 0 selects content_4 and 1 selects content_3.
     * Any other value, and every primary-brand case, leaves the layout's own text.
     */
    private void showStatusText(int status) {
        if (!BrandConfig.isPrimaryBrand()) {
            if (status == 0) {
                descriptionView.setText(AppResources.string.txt_cloud_lead_open_content_4);
            } else if (status == 1) {
                descriptionView.setText(AppResources.string.txt_cloud_lead_open_content_3);
            }

        }

    }

    //根据云状态改变按钮文字
    public void refreshButtonState() {
        // The labels are set inside the status callback, so they change only once LoginManager
        // reports a code. For example, code 1 with a cached device status of 3 shows "Enable Cloud
        // Service", while code 1 with status 0 shows the free-trial text.
        LoginManager.requestCloudStatus(code -> {

            // Defaults to 0 when the device is not in the cache, so the code 1 and -1..-3 branches
            // treat an unknown device as trial-eligible.
            int devStatus = 0;
            CloudDeviceItem findDevice = CloudDeviceCache.getInstance().findDevice(device.physical_id);
            if(findDevice != null) {
                devStatus = findDevice.status;
            }

            // Here a missing cached device is also shown as a free trial, so the result matches
            // the devStatus default even though findDevice is tested directly.
            if (code == 0) {
                if (findDevice != null) {
                    if (findDevice.status == 0) { // 试用
                        submitButton.setText("Start My Free Trial Today");
                        subtitleView.setText("Start Free Trial to unlock premium features for your devices.");

                    } else {
                        submitButton.setText("Subscribe Today");
                        subtitleView.setText("Subscribe today to unlock premium features for your devices.");

                    }
                } else {
                    submitButton.setText("Start My Free Trial Today");
                    subtitleView.setText("Start Free Trial to unlock premium features for your devices.");

                }

            } else if (code == 1) {
                if (devStatus == 0) { // 试用
                    submitButton.setText("Start My Free Trial Today");
                    subtitleView.setText("Start Free Trial to unlock premium features for your devices.");

                } else {
                    submitButton.setText("Enable Cloud Service");
                    subtitleView.setText("Enable cloud service today add premium security feature to your devices fo devices.");

                }
            } else if (code == -1 || code == -2  || code == -3) {
                if (devStatus == 0) { // 试用
                    submitButton.setText("Start My Free Trial Today");
                    subtitleView.setText("Start Free Trial to unlock premium features for your devices.");

                } else {
                    submitButton.setText("Subscribe Today");
                    subtitleView.setText("Subscribe today to unlock premium features for your devices.");

                }
            } else {
                submitButton.setText("Subscribe Today");
                subtitleView.setText("Subscribe today to unlock premium features for your devices.");
            }

            // Logs the status at error level under tag "aaa" after the labels are set; on a cache
            // miss it prints 0.
            Log.e("aaa", "设备状态   " + devStatus);
        });

    }

    /**
     * Fetches the cloud device list with a null argument. A null or empty result returns early, so
     * status and the description stay as they were. The error code and moreInfo are not read.
     */
    private void loadPlans() {
        CloudApi.getCloudDevices(null, new CloudApi.DeviceListCallback() {
            @Override
            public void onDeviceList(int error, List deviceList, String moreInfo) {
                if (deviceList == null || deviceList.size() <= 0) return;

                // Fills the shared singleton cache before computing the free period from that same
                // cache instance, so later findDevice lookups in this fragment use this list.
                CloudDeviceCache.getInstance().setDeviceList(deviceList);

                status = CloudDeviceCache.getInstance().getFreePeriod(device);
                showStatusText(status);
            }
        });
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        // Unowned devices only get the permission toast. Owned devices on the primary brand query
        // the cloud status again at click time instead of reusing the labels from
        // refreshButtonState, so the route follows the current code.
        if (device.isOwned()) {
            if (BrandConfig.isPrimaryBrand()) {

                LoginManager.requestCloudStatus(code -> {
                    // Code 0: a trial device (status 0) or a device missing from the cache opens
                    // the formatted cloud URL; any other status opens the dashboard.
                    if (code == 0) {
                        CloudDeviceItem findDevice = CloudDeviceCache.getInstance().findDevice(device.physical_id);
                        if (findDevice != null) {
                            if (findDevice.status == 0) { //有试用设备
                                Log.e("aaa", "试用================a  ");
                                WebLauncher.openFormattedCloudUrl(getContext(), device.physical_id);
                            } else {
                                Log.e("aaa", "订阅================b  ");
                                WebLauncher.openCloudDashboard(getContext(), device.physical_id);
                            }
                        } else {
                            Log.e("aaa", "试用================c  ");
                            WebLauncher.openFormattedCloudUrl(getContext(), device.physical_id);
                        }
                    } else if (code == 1) {
                        CloudDeviceItem findDevice = CloudDeviceCache.getInstance().findDevice(device.physical_id);
                        if (findDevice != null) {
                            if (findDevice.status == 0) { //有试用设备
                                Log.e("aaa", "试用================d  ");
                                WebLauncher.openFormattedCloudUrl(getContext(), device.physical_id);
                            } else {
                                Log.e("aaa", "订单================e  ");

                                Intent intent = new Intent(context, WebActivity.class);
                                intent.putExtra("extra_fragment", BrowserFragment.class);
                                intent.putExtra("load_url", UrlConfig.orderListUrl());
                                context.startActivity(intent);
                            }
                        } else {
                            Log.e("aaa", "订单================f  ");

                            Intent intent = new Intent(context, WebActivity.class);
                            intent.putExtra("extra_fragment", BrowserFragment.class);
                            intent.putExtra("load_url", UrlConfig.orderListUrl());
                            context.startActivity(intent);

                        }

                    } else if (code == -1 || code == -2  || code == -3) {
                        CloudDeviceItem findDevice = CloudDeviceCache.getInstance().findDevice(device.physical_id);
                        if (findDevice != null) {
                            Log.e("aaa", "当前设备状态  " + findDevice.status );

                            if (findDevice.status == 0) { //有试用设备
                                WebLauncher.openFormattedCloudUrl(getContext(), device.physical_id);
                            } else{
                                WebLauncher.openCloudDashboard(getContext(), device.physical_id);
                            }
                        } else {
                            WebLauncher.openCloudDashboard(getContext(), device.physical_id);
                        }
                    } else if (code == 2 || code == 3 || code == 4 || code == 5) {
                        CloudDeviceItem findDevice = CloudDeviceCache.getInstance().findDevice(device.physical_id);
                        if (findDevice != null) {
                            Log.e("aaa", "当前设备状态  " + findDevice.status );

                            int devStatus = findDevice.status;
                            if (devStatus == 0) {//有试用设备
                                WebLauncher.openFormattedCloudUrl(getContext(), device.physical_id);
                            } else if(devStatus == 2 || devStatus == 6 || devStatus == 7) {
                                WebLauncher.openCloudDashboard(getContext(), device.physical_id);
                            } else {
                                Intent intent = new Intent(getContext(), WebActivity.class);
                                intent.putExtra("extra_fragment", BrowserFragment.class);
                                intent.putExtra("load_url", UrlConfig.orderListUrl());
                                getContext().startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(getContext(), WebActivity.class);
                            intent.putExtra("extra_fragment", BrowserFragment.class);
                            intent.putExtra("load_url", UrlConfig.orderListUrl());
                            getContext().startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("extra_fragment", BrowserFragment.class);
                        intent.putExtra("load_url", UrlConfig.orderListUrl());
                        getContext().startActivity(intent);
                    }
                });
            }
        } else {
            Toast.makeText(getContext(), AppResources.string.txt_cloud_lead_open_permission, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses submitButton and device, which onCreateContentView assigns. A null cached list triggers
     * the asynchronous loadPlans; a non-null list, even an empty one, is treated as loaded and the
     * free period is computed at once.
     */
    @Override
    protected void onInitViews() {
        plans = CloudDeviceCache.getInstance().getDeviceList();
        submitButton.setOnClickListener(this);

        if (CloudDeviceCache.getInstance().getDeviceList() == null) {
            loadPlans();
        } else {
            status = CloudDeviceCache.getInstance().getFreePeriod(device);
            showStatusText(status);
        }


        // Unowned devices get a grey button but keep the click listener, so a tap still reaches
        // onClick and shows the permission toast.
        if (!device.isOwned()) {
            submitButton.setBackgroundResource(AppResources.drawable.adddev_btn_disable);
            submitButton.setTextColor(getResources().getColor(AppResources.color.text_color_gray));
        }



    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Read before the brand branch because refreshButtonState's callback reads
        // device.physical_id.
        device = (DeviceItem) serializeFromArguments("device_item");
        View view = null;
        // The primary brand uses the smartz layout and starts the status query. Both layouts must
        // contain mTv_des, mTv_http and mBt_submit, because those ids are looked up for either
        // one.
        if (BrandConfig.isPrimaryBrand()) {
            refreshButtonState();
            view = inflater.inflate(AppResources.layout.fragment_lead_open_cloud_smartz, null);
        } else {
            view = inflater.inflate(AppResources.layout.fragment_lead_open_cloud, null);
        }
        descriptionView = view.findViewById(AppResources.id.mTv_des);
        subtitleView = view.findViewById(AppResources.id.mTv_http);

        submitButton = view.findViewById(AppResources.id.mBt_submit);
        return view;
    }
}
