/*
 * Lets the user pick how many devices to add, from 1 to 255, and then moves on to the Wi-Fi step
 * of the add-device flow. initData queries the device model for statusInfo.devId and copies the
 * returned fields, such as adding_token and add_mode, into the shared statusInfo. On submit the
 * count is stored in statusInfo.totalDeviceCount. Outside the Beam path, a count above one makes
 * loadDeviceLists check the server lists for a device already being added, which can lower the
 * count before goNext. A receiver registered in initViews and unregistered in onDestroy dismisses
 * the loading dialog when the token-invalid broadcast arrives.
 */
package app.adddev;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;

import app.api.DeviceApi;
import app.api.MomentCallbacks;

import app.util2.CommonUtils;
import app.util2.AppUtils;
import app.util2.DialogUtils;

import devadd.AddDeviceBaseFragment;

@SuppressLint("ValidFragment")
public class AddDeviceCountFragment extends AddDeviceBaseFragment implements View.OnClickListener
{
    /**
     * Bound in initViews; the fragment itself is the click listener of all three buttons.
     */
    protected View submitButton;
    protected View plusButton;
    protected View minusButton;
    protected TextView countView;

    /**
     * Count shown in countView, starting at 1. onClick keeps it between 1 and 255, loadDeviceLists
     * may lower it by one, and goNext resets it to statusInfo.totalDeviceCount.
     */
    private int count = 1;
    /**
     * Non-null only while a dialog is showing, so a dismiss can be attempted more than once.
     */
    private Dialog loadingDialog = null;

    /**
     * Set by the old-platform list check; it keeps that check from lowering count again after the
     * adding-list check has done so, and the reverse.
     */
    private boolean foundNewDevice = false;
    private boolean foundAddingDevice = false;
    /**
     * listLoaded and deviceListLoaded record which of the two list requests has answered;
     * proceeded lets the old-platform callback call goNext at most once for this fragment.
     */
    private boolean listLoaded = false;
    private boolean deviceListLoaded = false;
    private boolean proceeded = false;

    /**
     * Nulls the field after dismissing, so a later call, for example from goNext after a callback
     * already closed the dialog, does nothing.
     */
    private void dismissLoadingDialog()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Puts statusInfo under the "status_info" argument key, so it is carried with the fragment.
     */
    public static AddDeviceCountFragment newInstance(AddDeviceStatus statusInfo)
    {
        Logger.logDebug();
        AddDeviceCountFragment fragment = new AddDeviceCountFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Shows a loading dialog, then queries the device model. On success it copies each key present
     * in the response's "data" object into statusInfo; absent keys leave the earlier values. For
     * example, data {"add_mode":2} changes only add_mode. A failure code shows the error text as a
     * toast. A JSONException stops copying at the bad field and keeps the fields already copied.
     */
    protected void requestAddingToken(String brand, String deviceModel)
    {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(hostActivity);
        DeviceApi.queryDeviceModel(brand, deviceModel, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject json) {
                // Closes the dialog before parsing, so it goes away on success and failure alike.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                Logger.logDebugMessage("json = " + json.toString());
                if (ErrorCodes.isSuccess(result)) {
                    try {
                        if (json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                if (data.has("adding_token")) {
                                    statusInfo.adding_token = data.getString("adding_token");
                                }
                                if (data.has("add_mode")) {
                                    statusInfo.add_mode = data.getInt("add_mode");
                                }
                                if (data.has("is_support_5G")) {
                                    statusInfo.is_support_5G = data.getInt("is_support_5G");
                                }
                                if (data.has("product_url")) {
                                    statusInfo.product_url = data.getString("product_url");
                                }
                                if (data.has("brightness")) {
                                    statusInfo.brightness = data.getInt("brightness");
                                }
                                if (data.has("distance")) {
                                    statusInfo.distance = data.getInt("distance");
                                }
                                if (data.has("adding_token")) {
                                    statusInfo.adding_token = data.getString("adding_token");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                }
            }
        });
    }

    protected void loadDeviceLists() {
        // The dialog is cancelable, so the user can dismiss it while the lists load.
        loadingDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), true);

        DeviceApi.getAddingDeviceList(true,
                new MomentCallbacks.ListIntListener() {
                    @Override
                    public void onResultWithInt(int result, List listInfos, int index) {

                        // Drops the answer when isAlive reports false, so no count change or
                        // navigation happens on a fragment that has gone.
                        if (!isAlive()) {
                            return;
                        }

                        // Lowers count by one on the first item with device_type 1, unless the
                        // old-platform check already did. For example, 3 becomes 2, while 1 stays
                        // 1 because of the guard.
                        if (ErrorCodes.isSuccess(result) && !CommonUtils.isListEmpty(listInfos)) {
                            for (AddingDeviceItem item : (List<AddingDeviceItem>) listInfos) {
                                if (item.device_type == 1) {
                                    if (!foundNewDevice) {
                                        count = count > 1 ? count - 1 : count;
                                    }
                                    foundAddingDevice = true;
                                    break;
                                }
                            }
                        }
                        // Set before the brand branch, so it is already true when the old-platform
                        // callback tests it.
                        deviceListLoaded = true;
                        // These brands move on straight after the adding list; every other brand
                        // also fetches the old platform's list before moving on.
                        if (BrandConfig.isImportBrand() || BrandConfig.isNativeBrand() || BrandConfig.isOemBrand() || BrandConfig.isMainBrand()
                                || BrandConfig.isAppBrand() || BrandConfig.isRetailBrand() || BrandConfig.isResellerBrand()) {
                            goNext();

                        } else {
                            // Other brands also look through the old platform's device list
                            DeviceApi.getDeviceListOld(0, 300, 1, new DeviceApi.DeviceListListener() {
                                @Override
                                public void onDeviceList(int result_old, List listDevice, int pageType) {
                                    if (!isAlive()) {
                                        return;
                                    }
                                    Logger.logDebugMessage("------getOldPlatformDeviceList----result:" + result_old);
                                    // Lowers count on the first device that is both new and an
                                    // NVR, unless the adding-list check already lowered it.
                                    if (ErrorCodes.isSuccess(result_old) && !CommonUtils.isListEmpty(listDevice)) {
                                        for (DeviceItem item : (List<DeviceItem>) listDevice) {
                                            if (item.isNewDevice() && item.isNvr()) {
                                                if (!foundAddingDevice) {
                                                    count = count > 1 ? count - 1 : count;
                                                }
                                                foundNewDevice = true;
                                                break;
                                            }
                                        }
                                    }
                                    listLoaded = true;
                                    Logger.logDebugMessage("------getAddingDevices--------");
                                    // Both load flags are true by this point, so the call goes on
                                    // whenever proceeded is still false.
                                    if ((foundNewDevice || foundAddingDevice || (listLoaded && deviceListLoaded)) && !proceeded) {
                                        proceeded = true;
                                        goNext();

                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Closes any dialog and records the possibly lowered count as wirelessDeviceCount. It then
     * opens the Wi-Fi input step when isHubWifiConnected reports true, and the SoftAP connect step
     * otherwise. For example, if the user submits 3 and an adding device is found,
     * wirelessDeviceCount is 2, totalDeviceCount is 3, and count is back to 3.
     */
    protected void goNext()
    {
        dismissLoadingDialog();
        statusInfo.wirelessDeviceCount = count;
        // The chosen count comes back, so a later submit starts from it again.
        count = statusInfo.totalDeviceCount;
        if (isHubWifiConnected())
        {
            startFragment(WifiInputAutoFragment.newInstance(statusInfo), true);
        }
        else
        {
            startFragment(SoftApConnectFragment.newInstance(statusInfo), true);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        // Fetches the adding token for statusInfo.devId with an empty brand while the screen
        // builds, before the user submits.
        requestAddingToken("", statusInfo.devId);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == AppResources.id.iv_minus)
        {
            // Lower bound 1: pressing minus at 1 leaves the count and text unchanged.
            if (1 < count)
            {
                count--;
                countView.setText("" + count);
            }
        }
        else if (id == AppResources.id.iv_plus)
        {
            // Upper bound 255: pressing plus at 255 does nothing.
            if (count < 255)
            {
                count++;
                countView.setText("" + count);
            }
        }
        else if (id == AppResources.id.btn_submit)
        {
            // Stores the chosen count as totalDeviceCount; workingCount keeps it for the branch
            // below.
            int workingCount = statusInfo.totalDeviceCount = count;
            // Beam adds skip both list checks and use the count as chosen.
            if (statusInfo.isAddBeam)
            {
                goNext();
            }
            else
            {
                // A single device skips the lists, since count could not drop below 1 anyway.
                if (1 < workingCount)
                {
                    loadDeviceLists();
                }
                else
                {
                    goNext();
                }
            }
        }
    }

    /**
     * Dismisses the loading dialog through runOnUiThread when the token-invalid action is
     * broadcast.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BrandConfig.legacyTokenInvalidAction)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                });
            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is created with the field, so the check always passes; it pairs with the
        // registration in initViews.
        if (resultReceiver != null) {
           getActivity().unregisterReceiver(resultReceiver);
        }
    }

    @Override
    protected void initViews() {
        setTitleRes(AppResources.string.txt_adddev_type_zink_connection);

        submitButton = findView(AppResources.id.btn_submit);
        plusButton = findView(AppResources.id.iv_plus);
        minusButton = findView(AppResources.id.iv_minus);
        countView = findView(AppResources.id.tv_count);
        // Shows the starting count, 1, or any value kept from an earlier submit.
        countView.setText("" + count);
        countView.setTextColor(getColor(AppResources.color.color_accent));

        submitButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);

        IntentFilter intentFilter = new IntentFilter();
        // High priority places this receiver early among ordered-broadcast receivers for the
        // action.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        intentFilter.addAction(BrandConfig.legacyTokenInvalidAction);
        // On API 26 and above the flags overload is used, marking the receiver exported so
        // broadcasts from other apps can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           getActivity().registerReceiver(resultReceiver, intentFilter,
                    Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(resultReceiver, intentFilter);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        // Inflated with no parent; the base fragment decides where the view goes.
        return inflater.inflate(AppResources.layout.devadd_fragment_ipc_count, null);
    }

}
