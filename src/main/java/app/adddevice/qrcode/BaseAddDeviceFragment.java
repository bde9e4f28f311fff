/*
 * Turns a scanned code into the next screen of the add-device flow. A scan reaches
 * onBarcodeScanned, which strips spaces and passes the text to handleScanResult. JSON with a sku,
 * or a bare 15-character string, goes to the server through requestProductInfo, whose reply fills
 * statusInfo; a JSON cm value sets add_mode directly. dispatchAddMode then picks a fragment or a
 * follow-up step by add_mode. Modes 1002 and 1003 first gather devices, from a LAN search or from
 * DeviceManager into deviceList, before routing. Each message dialog is wrapped in onPause and
 * onResume, which a subclass can override to stop and restart scanning.
 */
package app.adddevice.qrcode;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.Result;
import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import account.DeviceManager;
import app.adddev.AddDeviceCountFragment;
import app.api.DeviceApi;
import app.devadd2.ConnectPhoneTipFragment;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.LanDeviceSearch;
import adddevice.AddIpcCountFragment;
import devadd.AddDeviceBaseFragment;
import devadd.AddPowerUpFragment;
import devadd.SelectIpcFragment;
import devadd2.KitSelectFragment;
import devadd3.DeviceCountFragment;
import devadd3.RepeaterListFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAddDeviceFragment extends AddDeviceBaseFragment {

    /**
     * Kept as a field so onDestroyView can reset a LAN search that is still running when the view
     * goes away.
     */
    protected LanDeviceSearch deviceListQuery = null;
    /**
     * Owned devices of types 15, 16 and 30 from the last loadDeviceList call. It is null until
     * that call's callback runs, and it is read by routeByDeviceList and the navigateTo methods.
     */
    private List deviceList = null;

    /**
     * Searches the LAN for new devices behind a loading dialog. It then goes to the power-up
     * screen when none are found, or to the selection screen with the list it found.
     */
    private void queryDeviceListThenAdd() {
        deviceListQuery = new LanDeviceSearch();
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(activity);
        deviceListQuery.searchNewIpcs(new LanDeviceSearch.DeviceListListener() {
            @Override
            public void onResult(List deviceList) {
                // The dialog is dismissed on both paths so it does not outlive a fragment that is
                // no longer active; no navigation is tried in that case.
                if (!isFragmentActive()) {
                    dialog.dismiss();
                    return;
                }

                dialog.dismiss();

                // Starts from a fresh AddDeviceStatus, not the scanned statusInfo, flagged as a
                // new-platform device.
                AddDeviceStatus statusInfo = new AddDeviceStatus(0);
                statusInfo.is_new_platform_dev = true;
                if (CommonUtils.isListEmpty(deviceList)) {
                    startFragment(AddPowerUpFragment.newInstance(statusInfo), true);
                } else {
                    // The cast assumes the search hands back an ArrayList; any other List type
                    // would throw here.
                    startFragment(SelectIpcFragment.newInstance(statusInfo, (ArrayList) deviceList), true);
                }
            }
        });
    }

    /**
     * Values below 1 mean an invalid code. Modes 1 to 4 and 1001 to 1003 each have a target. Any
     * other value, such as 5 or 1000, asks the user to update the app.
     */
    private void dispatchAddMode(AddDeviceStatus statusInfo) {
        int mode = statusInfo.add_mode;

        if (mode < 1) {
            showInvalidCodeDialog();
            return;
        }

        switch (mode) {
            case 1:
                startFragment(TurnOffSilentFragment.newInstance(statusInfo), true);
                break;
            case 2:
                startFragment(ConnectPhoneTipFragment.newInstance(statusInfo), true);
                break;
            case 3:
                startFragment(KitSelectFragment.newInstance(statusInfo), true);
                break;
            case 4:
                skipAddMode();
                break;
            case 1001:
                navigateToZink();
                break;
            case 1002:
                queryDeviceListThenAdd();
                break;
            case 1003:
                retryLoadDevices();
                break;
            default: {
                showUpdateAppDialog();
                break;
            }
        }
    }

    private void navigateToRepeaterList() {
        AddDeviceStatus statusInfo = new AddDeviceStatus(0);
        statusInfo.repeaterList = deviceList;
        startFragment(AddIpcCountFragment.newInstance(statusInfo), true);
    }

    private void navigateToPassiveDevice(int count) {
        AddDeviceStatus statusInfo = new AddDeviceStatus(0);
        statusInfo.repeaterList = deviceList;
        statusInfo.oldDeviceChannel = count;
        startFragment(DeviceCountFragment.newInstance(statusInfo), true);
    }

    private void navigateToRepeaterSelect() {
        AddDeviceStatus statusInfo = new AddDeviceStatus(0);
        statusInfo.repeaterList = deviceList;
        startFragment(RepeaterListFragment.newInstance(statusInfo), true);
    }

    private void navigateToZink() {
        AddDeviceStatus statusInfo = new AddDeviceStatus(0);
        statusInfo.isZink = true;
        startFragment(AddDeviceCountFragment.newInstance(statusInfo), true);
    }

    /**
     * Picks the next screen from deviceList. A null or empty list shows the beam dialog, and more
     * than one device opens the repeater picker. Exactly one device goes to the passive-device
     * count screen when its type is 30, or to the count screen otherwise. For example, a single
     * type-30 device with three passive devices passes 3 as oldDeviceChannel.
     */
    private void routeByDeviceList() {
        if (!CommonUtils.isListEmpty(deviceList)) {
            if (deviceList.size() == 1) {
                DeviceItem deviceItem = (DeviceItem) deviceList.get(0);
                if (deviceItem.type() == 30) {
                    int count = 0;
                    // A null passive_device list counts as zero.
                    if (deviceItem.passive_device != null) {
                        count = deviceItem.passive_device.size();
                    }
                    navigateToPassiveDevice(count);

                } else {
                    navigateToRepeaterList();

                }

            } else {
                navigateToRepeaterSelect();

            }

        } else {
            showNeedBeamDialog();

        }
    }

    /**
     * Pauses first, shows the update prompt unless one is already visible, waits 500 ms on the
     * calling thread and then resumes.
     */
    private void showUpdateAppDialog() {
        onPause();
        // Reuses a visible dialog rather than stacking a second one on repeated scans.
        if (updateDialog == null || !updateDialog.isShowing()) {
            updateDialog = DialogUtils.showAlertDialogRes(activity,
                    AppResources.string.txt_update_app_title,
                    AppResources.string.txt_update_app_content,
                    AppResources.string.cancel,
                    AppResources.string.txt_update_now,
                    true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Only the positive button acts; cancel just closes the dialog.
                                case DialogInterface.BUTTON_POSITIVE:
                                    openMarketForApp();

                                    break;
                            }
                        }
                    });
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        onResume();
    }

    /**
     * Each dialog is kept so a later call can tell whether one is already showing, or so a
     * callback can dismiss the loading one.
     */
    private Dialog updateDialog;
    private Dialog loadingDialog;
    private Dialog invalidCodeDialog;
    private Dialog beamDialog;

    /**
     * Loads every device from DeviceManager behind a loading dialog, filters them into deviceList
     * and then routes.
     */
    private void loadDeviceList() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
        DeviceManager manager = DeviceManager.getInstance();
        if (manager != null) {
            manager.loadAllDevices(new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(List allDevices) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    // Keep only the owned devices of types 15, 16 and 30.
                    deviceList = new ArrayList();
                    // deviceList is replaced, not appended to, so a retry starts from an empty
                    // list. A null or empty result leaves it empty, and routing then shows the
                    // beam dialog.
                    if (!CommonUtils.isListEmpty(allDevices)) {
                        Iterator iterator = allDevices.iterator();
                        while (iterator.hasNext()) {
                            DeviceItem device = (DeviceItem) iterator.next();
                            if (!device.isOwned()) {
                                continue;
                            }
                            if (device.type() == 15 ||
                                    device.type() == 16 ||
                                    device.type() == 30) {
                                deviceList.add(device);
                            }
                        }
                    }

                    // runOnUiThread makes the routing, which starts fragments and shows dialogs,
                    // run on the UI thread whatever thread delivered the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            routeByDeviceList();

                        }
                    });
                }
            });
        }
    }

    /**
     * Opens the store listing for this app's own package. When no app handles market links, the
     * exception is only logged.
     */
    private void openMarketForApp() {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void retryLoadDevices() {
        loadDeviceList();
    }

    private void skipAddMode() {
    }

    /**
     * Follows the same pause, show-once, 500 ms wait and resume steps as the update dialog, but
     * with the invalid-code message.
     */
    protected void showInvalidCodeDialog() {
        onPause();
        if (invalidCodeDialog == null || !invalidCodeDialog.isShowing()) {
            invalidCodeDialog = DialogUtils.showResourceMessageDialog(activity, AppResources.string.invalid_code, AppResources.string.ok);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        onResume();
    }

    /**
     * Reached through mode 1003 when no owned device of types 15, 16 or 30 was found.
     */
    protected void showNeedBeamDialog() {
        onPause();
        if (beamDialog == null || !beamDialog.isShowing()) {
            beamDialog = DialogUtils.showResourceMessageDialog(activity,
                    AppResources.string.txt_adddev_type_automatic_need_beam,
                    AppResources.string.ok);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        onResume();
    }

    /**
     * Spaces are removed anywhere in the text before the empty check, so a code made only of
     * spaces counts as invalid.
     */
    public void onBarcodeScanned(Result result, Bitmap scaledBitmap) {
        String resultString = result.getText();
        resultString = resultString.replace(" ", "");
        if (TextUtils.isEmpty(resultString)) {
            showInvalidCodeDialog();
            return;
        }
        Logger.logDebugMessage(resultString);
        handleScanResult(resultString);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Resets the LAN search and clears the reference when the view is destroyed.
        if (deviceListQuery != null) {
            deviceListQuery.reset();
            deviceListQuery = null;
        }
    }

    /**
     * Asks the server for the product model by SKU or by device ID; callers pass one of them as
     * null. On success it copies whichever fields are present under data into statusInfo and then
     * dispatches. Missing fields keep their earlier values, so add_mode stays as it was unless the
     * reply sets it.
     */
    protected void requestProductInfo(String sku, String deviceID) {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);

        DeviceApi.queryDeviceModel(sku, deviceID, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject jsonObject) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Logger.logDebugMessage("json = " + jsonObject.toString());
                // A success without a data object does not dispatch, and a JSON error is only
                // logged. In both cases the loading dialog is already dismissed and the screen
                // does not change.
                if (ErrorCodes.isSuccess(code)) {
                    try {
                        if (jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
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
                            }
                            dispatchAddMode(statusInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // A failed request shows a toast and restarts the scan, as an invalid code does.
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(code));
                    onPause();
                    onResume();
                }
            }
        });
    }

    /**
     * Text containing a brace is parsed as JSON and checked for sku, then cm, then meqr, in that
     * order, so JSON with both sku and cm uses sku. Text without a brace that is exactly 15
     * characters long is sent as a device ID; 14 or 16 characters fall through. Everything else,
     * including JSON with none of those keys, ends at the invalid-code dialog. JSON that fails to
     * parse returns without any dialog.
     */
    protected void handleScanResult(String result) {
        if (result.contains("{")) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                if (jsonObj.has("sku")) {
                    requestProductInfo(jsonObj.getString("sku"), null);
                    return;

                } else if (jsonObj.has("cm")) {
                    // cm supplies add_mode directly, with no server lookup. For example, {"cm":3}
                    // leads to the kit-select screen.
                    statusInfo.add_mode = jsonObj.getInt("cm");
                    dispatchAddMode(statusInfo);
                    return;

                } else if (jsonObj.has("meqr")) {
                    showUpdateAppDialog();
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

        } else if (result.length() == 15) {
            requestProductInfo(null, result);
            return;
        }

        showInvalidCodeDialog();
    }
}
