/*
 * Shows a device's general settings screen: id, name, firmware version and upgrade state, time
 * zone, battery, password, and buttons to remove, reset or reconfigure the device. onCreate reads
 * the arguments, starts battery queries for low-power devices and loads the online state, then
 * initViews binds the rows and onViewReady fills them and checks versions asynchronously, which
 * fills upgradeList. Clicks go through onClick to confirm dialogs whose listener classes call the
 * device and cloud APIs. Screens started for a result report back through onActivityResult with
 * request codes 1 (upgrade), 2 (name) and 4 (time zone). deviceItem, upgradeList and
 * batteryPercent are shared across these callbacks, and deviceItem can be replaced by a refreshed
 * copy from a server list.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.SelectTimeZone;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivityLowPower;
import com.cydedex.ui.devset.devupgrade.UpgradeListActivity;
import com.cydedex.ui.fragment.WebLauncher;

import devadd.AddDeviceBaseFragment;
import app.adddevice.qrcode.QrScanFragment;
import app.adddev.AddDeviceCountFragment;
import app.http.HttpRequestManager;
import app.http.ErrorCodes;
import app.api.MomentCallbacks;
import app.api.DeviceApi;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import account.CloudDeviceCache;
import account.DeviceManager;
import account.TimeZoneManager;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * device setting: general settings, such as id, name, version, etc
 */
@SuppressLint("ValidFragment")
public class GeneralSettingFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    /**
     * Set from the arguments in onCreate, then replaced by the matching refreshed entry when a
     * version list comes back; dialog listeners created earlier keep the object they were given.
     */
    private DeviceItem deviceItem;
    private TextTextItemView deviceIdView;
    private TextTextItemView deviceNameView;
    private TextTextItemView versionView,batteryView;
    private TextView removeButton;
    private TextView resetButton;
    private TextTextItemView reconfigureView;
    private TextTextItemView timeZoneView;
    private TextTextItemView passwordView;

    /**
     * Physical ids with a pending firmware upgrade, filled by refreshUpgradeStatus; its size picks
     * the path in startUpgrade: 0 shows a toast, 1 opens a single upgrade screen, more opens the
     * list screen.
     */
    private List upgradeList = new ArrayList();
    /**
     * Stays null until a time zone from the synced list matches the device's zone or the user
     * picks one; onClick prefers it over deviceItem.time_zone.
     */
    private TimeZoneItem timeZoneItem = null;

    /**
     * Hides the remove button in initViews unless the device type is 31.
     */
    private boolean isPassiveDevice = false;
    /**
     * A value of 1 disables the time zone row in initViews.
     */
    private int hubDeviceType = -1;
    /**
     * Filled from the model query in reconfigureDevice; navigateByMode treats 1 as QR scanning and
     * every other value, including this default 0, as the count screen.
     */
    private int addMode = 0;


    /**
     * An owned device with support_cvr and if_cvr both 1 and a cached cloud entry with status 0x04
     * first gets a cloud dialog; the positive button opens a web page for its physical id and any
     * other button goes on to the normal delete confirmation. All other devices go straight to the
     * delete confirmation.
     */
    private void confirmRemoveDevice() {
        if (deviceItem.isOwned() && deviceItem.support_cvr == 1 && deviceItem.if_cvr == 1) {
            CloudDeviceItem cloudDevice = CloudDeviceCache.getInstance().findDevice(deviceItem.physical_id);
            if (cloudDevice != null && cloudDevice.status == 0x04) {
                DialogUtils.showConfirmDialog(mContext,
                        String.format(getString(AppResources.string.txt_delete_subscribe_cloud_device), deviceItem.device_name), AppResources.string.no,
                        AppResources.string.txt_delete_subscribe_cloud_device_unsubscribe, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    WebLauncher.openPrefixedUrl(mContext, deviceItem.physical_id);
                                } else {
                                    confirmDeleteDevice();
                                }
                            }
                        });
                // Returning here stops the plain delete dialog from opening on top of the cloud
                // dialog; that dialog now decides what comes next.
                return;
            }
        }

        confirmDeleteDevice();
    }

    /**
     * The three keys must match the ones onCreate reads back; the device item travels as a
     * Serializable.
     */
    public static GeneralSettingFragment newInstance(DeviceItem item, boolean isPassiveDevice, int hubDeviceType) {
        GeneralSettingFragment fragment = new GeneralSettingFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        args.putBoolean("extra_is_passive_device", isPassiveDevice);
        args.putInt("extra_hub_device_type", hubDeviceType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Queries the model with the trimmed model name and physical id. On success it reads
     * data.add_mode into addMode, keeping the old value if the key is missing or unreadable, then
     * resets the device and opens the add flow for that mode. On failure it only closes the
     * loading dialog.
     */
    private void reconfigureDevice() {
        final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        Log.d("ameen", "passing device model " + deviceItem.device_model.toString() + "" +
                " device physical id " + deviceItem.physical_id.toString());
        DeviceApi.queryDeviceModel(deviceItem.device_model.trim().toString(), deviceItem.physical_id.trim().toString(), new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int errorcode, JSONObject jsonObj) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                Logger.logDebugMessage("---jsonObj:" + jsonObj.toString());
                if (ErrorCodes.isSuccess(errorcode)) {
                    Log.d("ameen", "here ");

                    Log.d("ameen", "here " + addMode);
                    try {
                        if (jsonObj.has("data")) {
                            JSONObject data = jsonObj.getJSONObject("data");
                            if (data != null) {
                                if (data.has("add_mode")) {
                                    addMode = data.getInt("add_mode");
                                }
                            }
                            Log.d("ameen", "here");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("ameen", "add mode is (in json)  " + addMode);
                    Log.d("ameen", "going to gotpages" + errorcode);
                    // resetDevice returns as soon as its request is sent, so navigation starts
                    // without waiting for the reset result.
                    resetDevice();
                    navigateByMode(addMode);

                }
            }
        });

    }

    /**
     * Sends operation value 1 for this device's id and type; only a failure is shown to the user,
     * as a toast with the mapped error text.
     */
    private void resetDevice() {
        final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        DeviceApi.setDeviceOperation(deviceItem.physical_id, deviceItem.device_type, 1, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int errorcode, JSONObject jsonObj) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                Logger.logDebugMessage("---jsonObj:" + jsonObj.toString());
                if (!ErrorCodes.isSuccess(errorcode)) {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(errorcode));
                }
            }
        });
    }
    /**
     * HIGH_80, HIGH_75 and HIGH_50 share one text and differ only in icon; any level not listed
     * falls to the low icon and text. Example: HIGH_75 gives the high_75 icon with the "high"
     * text.
     */
    private void showBatteryLevel(BatteryLevel level) {
        int iconId;

        int stringId;
        if (level == BatteryLevel.FULL) {
            iconId = AppResources.drawable.icon_battery_level_full;
            stringId = AppResources.string.txt_battery_level_full;
        } else if (level == BatteryLevel.HIGH_80) {
            iconId = AppResources.drawable.icon_battery_level_high_80;
            stringId = AppResources.string.txt_battery_level_high;
        } else if (level == BatteryLevel.HIGH_75) {
            iconId = AppResources.drawable.icon_battery_level_high_75;
            stringId = AppResources.string.txt_battery_level_high;
        } else if (level == BatteryLevel.HIGH_50) {
            iconId = AppResources.drawable.icon_battery_level_high_50;
            stringId = AppResources.string.txt_battery_level_high;
        } else {
            iconId = AppResources.drawable.icon_battery_level_low;
            stringId = AppResources.string.txt_battery_level_low;
        }

        @SuppressWarnings("deprecation")
        Drawable drawable = getResources().getDrawable(iconId);
        // setCompoundDrawables draws nothing for a drawable without bounds, so the intrinsic size
        // is set first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        batteryView.getValueView().setCompoundDrawables(drawable, null, null, null);
        batteryView.getValueView().setText(stringId);

    }

    private void setValueText(TextTextItemView itemView, String text) {
        itemView.getValueView().setText(text);
    }

    /**
     * Casts the view, so callers must pass a TextTextItemView; it is used for the version row, red
     * for an available update and gray for a plain version.
     */
    private void setItemValue(View v, String info, int color) {
        TextTextItemView itemView = (TextTextItemView) v;
        itemView.getValueView().setTextColor(color);
        itemView.getValueView().setText(info);
    }

    /**
     * Positive-button handler for the delete confirmation; it holds the device item current when
     * the dialog was built, while unbindDevice reads the fragment's own field.
     */
    private class DeleteDeviceListener implements DialogInterface.OnClickListener {
        final DeviceItem deviceItem;

        public DeleteDeviceListener(DeviceItem deviceItem) {
            super();
            this.deviceItem = deviceItem;
        }

        /**
         * Sends a one-element JSON array such as [{"physical_id":"X"}] with the device's hub id
         * and hub type to unbind it from that hub. The loading dialog is dismissed either way;
         * success posts event 101 with the id and returns to the main screen, and failure shows
         * the error as a toast.
         */
        private void unbindDevice(final Dialog loadingDialog) {
            JSONArray deleteIds = new JSONArray();
            JSONObject deleteId = new JSONObject();
            try {
                deleteId.put("physical_id", GeneralSettingFragment.this.deviceItem.physical_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            deleteIds.put(deleteId);
            DeviceApi.deleteHubListById(GeneralSettingFragment.this.deviceItem.hub_id, GeneralSettingFragment.this.deviceItem.hub_type, deleteIds.toString(), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int errorCode) {
                    loadingDialog.dismiss();
                    if (ErrorCodes.isSuccess(errorCode)) {
                        NavigationHelper.openPlayer(new EventMessage(101, GeneralSettingFragment.this.deviceItem.physical_id));
                        closeActivity();
                    } else {
                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(errorCode));
                    }
                }
            });
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(mContext);
                // do device deleting action
                MomentCallbacks.ResultListener listener = new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int errorCode) {
                        loadingDialog.dismiss();
                        // The dialog is dismissed before this check so it closes even if the
                        // fragment is gone; after that no toast or navigation runs on an inactive
                        // fragment.
                        if (!isActive()) {
                            return;
                        }

                        if (ErrorCodes.isSuccess(errorCode)) {
                            // A successful delete posts events 100 and 308 with the device id
                            // before returning to the main screen.
                            NavigationHelper.openPlayer(new EventMessage(100, deviceItem.physical_id));
                            NavigationHelper.openPlayer(new EventMessage(308, deviceItem.physical_id));

                            closeActivity();
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(errorCode));
                        }
                    }
                };

                if (deviceItem.isOwned()) {
                    if (GeneralSettingFragment.this.deviceItem.type() == 31 || GeneralSettingFragment.this.deviceItem.type() == 29) {
                        unbindDevice(loadingDialog);
                    } else {
                        DeviceManager.getInstance().deleteDevice(deviceItem.physical_id, listener);
                    }
                } else if (deviceItem.isShared()) {
                    if (GeneralSettingFragment.this.deviceItem.type() == 31) {
                        unbindDevice(loadingDialog);
                    } else {
                        DeviceManager.getInstance().deleteDevice(deviceItem.physical_id, listener);
                    }
                }
            }
        }
    }

    private class ReconfigureDeviceListener implements DialogInterface.OnClickListener {
        final DeviceItem deviceItem;

        public ReconfigureDeviceListener(DeviceItem deviceItem) {
            super();
            this.deviceItem = deviceItem;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Only the positive button starts reconfiguration; dismissing does nothing.
                reconfigureDevice();
            }
        }
    }

    private class ResetDeviceListener implements DialogInterface.OnClickListener {
        final DeviceItem deviceItem;

        public ResetDeviceListener(DeviceItem deviceItem) {
            super();
            this.deviceItem = deviceItem;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Only the positive button sends the reset request.
                resetDevice();
            }
        }
    }

    private void confirmDeleteDevice() {
        // The title is formatted with the device name; the listener captures the device item as it
        // is at this moment.
        DialogUtils.showConfirmDialog(mContext, String.format(getString(AppResources.string.title_dlg_home_delete_device), deviceItem.device_name),
                AppResources.string.cancel, AppResources.string.ok, new DeleteDeviceListener(deviceItem));
    }
    private void confirmReconfigure() {
        // The dialog title is a fixed English string and the body text comes from resources.
        DialogUtils.showTitledConfirmDialog(mContext, "Are you sure?",
                getString(AppResources.string.title_dlg_home_reconfigure_device), AppResources.string.neverminder,
                AppResources.string.reconfiguredevice, new ReconfigureDeviceListener(deviceItem));
    }
    private void confirmReset() {
        DialogUtils.showTitledConfirmDialog(mContext, "Are you sure?",
                getString(AppResources.string.title_dlg_home_reset_device), AppResources.string.neverminder,
                AppResources.string.resetdevice, new ResetDeviceListener(deviceItem));
    }
   
    /**
     * Appends without clearing: the main device's id if it can upgrade, then each passive device
     * whose matching entry in deviceItems can upgrade. deviceItems must be non-null whenever the
     * device has passive devices. Example: an NVR with two passive cameras where only one camera
     * can upgrade gives a one-id list and red "update available" text.
     */
    private void refreshUpgradeStatus(List deviceItems) {
        if (deviceItem.canUpgrade()) {
            upgradeList.add(deviceItem.physical_id);
        }

        if (deviceItem.passive_device != null) {
            for (AccessItem item : deviceItem.passive_device) {
                for (int i = 0; i < deviceItems.size(); i++) {
                    DeviceItem device = (DeviceItem) deviceItems.get(i);
                    if (device.physical_id.equals(item.physical_id) && device.canUpgrade()) {
                        upgradeList.add(device.physical_id);
                    }
                }
            }
        }

        // Any pending id, whether the main device's or a passive device's, switches the row to the
        // red notice; otherwise the current version shows in gray.
        if (upgradeList.size() > 0) {
            setItemValue(versionView, getString(AppResources.string.txt_home_device_set_new_update_available), Color.RED);
        } else {
            setItemValue(versionView, deviceItem.version(), Color.GRAY);
        }
    }

    /**
     * Builds {"op_type":6,"physical_id":id} and sends it through accSetEngine; the answer arrives
     * later at batteryListener. accSetEngine exists only after startBatteryListener has run.
     */
    public void queryBatteryLevel(){
        JSONObject json = new JSONObject();

        try {
            json.put("op_type",6);
            json.put("physical_id", deviceItem.physical_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        accSetEngine.getCommonConfig(json.toString());
    }

    public void loadOnlineStatus() {

        // Low-power devices keep the device_online value they arrived with.
        if (deviceItem.isLowpowerDevice()) {

            return;
        }
        // Reads device_online from the first entry of the returned data and stores it on
        // deviceItem, where onClick's offline checks read it; any parsing error is swallowed and
        // leaves the field and button as they were.
        DeviceApi.getDeviceListByIds(deviceItem.physical_id, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int errorcode, JSONObject jsonObj) {
                if (!isActive()) {
                    return;
                } else if (ErrorCodes.isSuccess(errorcode)) {
                    try {
                        JSONArray dataArray = jsonObj.getJSONArray("data");

                        JSONObject object = dataArray.getJSONObject(0);
                        int online = object.getInt("device_online");
                        deviceItem.device_online = online;
                        // An offline device gets the gray background with white text; both
                        // branches mark the reset button selected.
                        if (deviceItem.device_online == 0) {
                            resetButton.setBackgroundColor(Color.GRAY);
                            resetButton.setTextColor(Color.WHITE);
                            resetButton.setSelected(true);
                        } else {
                            resetButton.setSelected(true);
                        }
                    } catch (Exception e) {
                    }

                }
            }
        });
    }

    /**
     * Mode 1 opens QR scanning with add status 4; every other mode opens the count screen with add
     * status 0.
     */
    public void navigateByMode(int mMode) {
        Log.d("ameen", "gotopages");
        Log.d("ameen", "mstatus is " + mMode);
        if (mMode == 1) {
            startFragment(QrScanFragment.newInstance(new AddDeviceStatus(4)), true);
        } else {
            startFragment(AddDeviceCountFragment.newInstance(new AddDeviceStatus(0)), true);
        }
    }


    /**
     * Receives every result from accSetEngine; only results carrying battery_percent change state.
     */
    private DeviceAccSetEngine.SetResultCallback batteryListener;
    private DeviceAccSetEngine accSetEngine;
    /**
     * -1 means no reading has arrived yet; startUpgrade reads this for low-power devices.
     */
    private int batteryPercent=-1;

    /**
     * Creates an engine bound to this device's physical id and registers the callback. The
     * callback ignores results without the battery_percent text, otherwise parses the JSON and
     * stores the value. Example: a result of {"battery_percent":45} sets batteryPercent to 45.
     * op_type and isSuccess are not checked, and parse errors are dropped.
     */
    public void startBatteryListener() {
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);

        batteryListener =  new DeviceAccSetEngine.SetResultCallback() {
            @Override
            public void onSetResult(int op_type, boolean isSuccess,  String result)
            {
                if (!isActive()) {
                    return;
                }
                try {
                if  (result.contains("battery_percent")) {
                    JSONObject json = new JSONObject(result);
                    int  battery   = json.getInt("battery_percent");
                    Message msg = new Message();
                    msg.what=battery;
                  batteryPercent=battery;
                  Log.e("aaa","查询电量   "+battery);
                }

                } catch (Exception e) {
                }
            }
        };
        // Registering before any query means the first battery answer already has a receiver.
        accSetEngine.setCallback(batteryListener);
    }

    /**
     * set time zone item
     *
     * @param item The time zone item from the time zone list
     */
    protected void setTimeZone(TimeZoneItem item) {
        // Null is ignored and the same instance is not redrawn; the check compares references, so
        // an equal but different item still updates the row with its offset.
        if (item != null && timeZoneItem != item) {
            this.timeZoneItem = item;
            setValueText(timeZoneView, String.format("%s", item.getOffset()));
        }
    }



    /**
     * The 10% in the message matches startUpgrade, which shows this dialog when batteryPercent is
     * 10 or less.
     */
    public void showLowBatteryDialog () {
     DialogUtils.showSimpleDialog(mContext,"The battery level is too low for upgrading.\n" +
                "Please charge the battery to more than 10% before upgrading.",AppResources.string.ok);
    }

    /**
     * Runs after refreshUpgradeStatus has filled upgradeList; an empty list only shows the
     * latest-firmware toast. Type 31 devices take their own path and always return before the list
     * and single-device logic below.
     */
    @SuppressWarnings("unchecked")
    public void startUpgrade() {
        if (upgradeList.size() > 0) {
            if (deviceItem.type() == 31) {
                // Example: a battery_percent of 20 blocks the upgrade with a message and 21 goes
                // on to the hub check.
                if (deviceItem.battery_percent <= 20) {
                    DialogUtils.showResourceMessageDialog(mContext, AppResources.string.txt_snap_battery_is_low, AppResources.string.ok);
                } else {
                    // The hub is loaded by hub_id; if it is found its versions are uploaded first,
                    // and if it is not found the device's upgrade screen opens directly.
                    DeviceManager.getInstance().getDeviceAsync(deviceItem.hub_id, new DeviceManager.DeviceItemCallback() {
                        @Override
                        public void onDevice(DeviceItem item) {
                            if (item != null) {
                                    final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(mContext);
                                    DeviceManager.getInstance().uploadDeviceVersions(item, false, new DeviceManager.ResultListCallback() {
                                        @Override
                                        public void onResult(int resultCode, List items) {
                                            if (!isActive()) {
                                                return;
                                            }

                                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }
                                            if (ErrorCodes.isSuccess(resultCode) && !CommonUtils.isListEmpty(items)) {
                                                for (DeviceItem temp : (List<DeviceItem>) items) {
                                                    // When the returned list includes the hub's own id,
                                                    // the user is told to upgrade the hub first and no
                                                    // upgrade screen opens.
                                                    if (temp.physical_id.equals(deviceItem.hub_id)) {
                                                        DialogUtils.showResourceMessageDialog(mContext, AppResources.string.txt_please_upgrade_repeater_before_snap_ipc,
                                                                AppResources.string.ok);
                                                        return;
                                                    }
                                                }
                                            }

                                            // Device type 36 uses the low-power upgrade screen and
                                            // every other type uses the regular one; both use
                                            // request code 1, which onActivityResult handles.
                                            if (deviceItem.device_type != 36) {
                                                Intent intent = new Intent(mContext, UpdateDeviceActivity.class);
                                                intent.putExtra("device_item", deviceItem);
                                                startActivityForResult(intent, 1);
                                            } else {
                                                Log.e("aaa","进入升级界面   ================  000");
                                                Intent intent = new Intent(mContext, UpdateDeviceActivityLowPower.class);
                                                intent.putExtra("device_item", deviceItem);
                                                startActivityForResult(intent, 1);
                                            }
                                        }
                                    });
                            } else {

                                if (deviceItem.device_type != 36) {
                                    Intent intent = new Intent(mContext, UpdateDeviceActivity.class);
                                    intent.putExtra("device_item", deviceItem);
                                    startActivityForResult(intent, 1);
                                } else {
                                    Log.e("aaa","进入升级界面   ================  111");
                                    Intent intent = new Intent(mContext, UpdateDeviceActivityLowPower.class);
                                    intent.putExtra("device_item", deviceItem);
                                    startActivityForResult(intent, 1);
                                }
                            }
                        }
                    });
                }
                return;
            }

            // this is the device can be upgraded
            if (upgradeList.size() > 1) {
                Intent intent = new Intent(mContext, UpgradeListActivity.class);
                intent.putExtra("upgrade_list", (Serializable) upgradeList);
                startActivityForResult(intent, 1);
            } else {
                if (deviceItem.device_type != 36) {
                    Intent intent = new Intent(mContext, UpdateDeviceActivity.class);
                    // The one pending id may be a passive device's, when the main device is current.
                    if (deviceItem.physical_id.equals(upgradeList.get(0))) {
                        intent.putExtra("device_item", deviceItem);
                    } else {
                        intent.putExtra("extra_device_id", (String) upgradeList.get(0));
                    }
                    startActivityForResult(intent, 1);
                } else {
                    Log.e("aaa","进入升级界面   ================  222");

                    // With no reading yet this only sends a battery query, so the user must tap
                    // again after the answer is stored. A reading of 10 or less queries again and
                    // shows the low-battery dialog. Example: 45 opens the low-power upgrade
                    // screen, and 10 shows the dialog.
                    if (batteryPercent<0){
                        Log.e("aaa","正在查询电量");
                        queryBatteryLevel();
                    } else if (batteryPercent<=10){

                        queryBatteryLevel();
                        Log.e("aaa","电量太低");
                  showLowBatteryDialog();
                    }else{
                    Intent intent = new Intent(mContext, UpdateDeviceActivityLowPower.class);
                    intent.putExtra("device_item", deviceItem);
                    startActivityForResult(intent, 1);}
                }
            }
        } else if (upgradeList.size() == 0) {
            AppUtils.showCenteredToastRes(AppResources.string.tips_latest_firmware);
        }
    }



    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and removes the
     * activities above it; the fragment finishes even when it has no activity to start from.
     */
    @Override
    public void closeActivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
        setTitle(AppResources.string.txt_setting_set_general);
        // set views' display.
        setValueText(deviceIdView, deviceItem.physical_id);
        setValueText(deviceNameView, deviceItem.device_name);

        final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        // nvr needs to check multiple devices' versions
        if (deviceItem.isNvr() && !CommonUtils.isListEmpty(deviceItem.passive_device)) {
            DeviceManager.getInstance().checkUpgrade(deviceItem.physical_id, deviceItem.device_version, new DeviceManager.ResultListCallback() {
                @Override
                public void onResult(int resultCode, List list) {
                    if (!isActive()) {
                        return;
                    }

                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    if (ErrorCodes.isSuccess(resultCode) && !CommonUtils.isListEmpty(list)) {
                        for (Object temp : list) {
                            DeviceItem tempItem = (DeviceItem) temp;
                            if (tempItem.physical_id.equals(deviceItem.physical_id)) {
                                // Replacing the field gives later calls the refreshed upgrade flag
                                // and version.
                                deviceItem = tempItem;
                                break;
                            }
                        }
                    }

                    refreshUpgradeStatus(list);
                }
            });
        } else {
            DeviceManager.getInstance().uploadDeviceVersions(deviceItem, false, new DeviceManager.ResultListCallback() {
                @Override
                public void onResult(int resultCode, List list) {
                    if (!isActive()) {
                        return;
                    }

                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    if (ErrorCodes.isSuccess(resultCode) && !CommonUtils.isListEmpty(list)) {
                        for (Object temp : list) {
                            DeviceItem tempItem = (DeviceItem) temp;
                            if (tempItem.physical_id.equals(deviceItem.physical_id)) {
                                deviceItem = tempItem;
                                break;
                            }
                        }
                    }

                    refreshUpgradeStatus(list);
                }
            });
        }

        if (deviceItem.type() != 31) {
            // find the device's time zone in the time zone list
            TimeZoneManager.syncTimeZone(new TimeZoneManager.TimeZoneCallback() {
                @Override
                public void onResult(int errorCode, List items) {
                    // Matching is exact string equality with the device's zone; no match or an
                    // empty device zone leaves the row unchanged.
                    if (ErrorCodes.isSuccess(errorCode) && items != null && !TextUtils.isEmpty(deviceItem.time_zone)) {
                        for (int i = 0; i < items.size(); i++) {
                            TimeZoneItem timeZoneItem = (TimeZoneItem) items.get(i);
                            if (deviceItem.time_zone.equals(timeZoneItem.getTimezone())) {
                                setTimeZone(timeZoneItem);
                                break;
                            }
                        }
                    }
                }
            });
        }

        // Lets a tap on the version row reach startUpgrade; onActivityResult turns this off after
        // an upgrade screen returns.
        versionView.setClickable(true);

        // query the battery level
        if (deviceItem.isExtendValid(3, true)) {
            // Uses the same isExtendValid(3, true) check that decides in initViews whether the
            // battery row is visible.
            DeviceApi.getDeviceListByIds(deviceItem.physical_id, new HttpRequestManager.OnHttpResultListener() {
                @Override
                public void onHttpResult(int errorCode, JSONObject jsonObj) {
                    if (ErrorCodes.isSuccess(errorCode)) {
                        try {
                            JSONObject object = jsonObj.getJSONArray("data").getJSONObject(0);
                            if (object.has("battery_level")) {
                                // The integer level is mapped to a BatteryLevel, and
                                // showBatteryLevel shows any level it doesn't list as low.
                                showBatteryLevel(BatteryLevel.valueOf(object.getInt("battery_level")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // show the device's last version after returning from upgrading
            setItemValue(versionView, deviceItem.last_version, Color.GRAY);
            versionView.setClickable(false);
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 2) {
            setValueText(deviceNameView, deviceItem.device_name);
        } else if (requestCode == 1) {
            final List notUpgradable = new ArrayList();
            DeviceManager.getInstance().queryDevicesByIds(upgradeList, new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(List items) {
                    for (int i = 0; items != null && i < items.size(); i++) {
                        DeviceItem item = (DeviceItem) items.get(i);
                        if (!item.canUpgrade()) {
                            notUpgradable.add(item.physical_id);
                        }

                        for (String id : (List<String>) notUpgradable) {
                            upgradeList.remove(id);
                        }

                        if (upgradeList.size() <= 0) {
                            if (item.physical_id.equalsIgnoreCase(deviceItem.physical_id)) {
                                deviceItem = item;
                            }
                            setItemValue(versionView, deviceItem.version(), Color.GRAY);
                        }
                    }
                }
            });
        } else if (requestCode == 4 && data != null) {
            // The zone must be in the time_zone_item extra; it is written into
            // deviceItem.time_zone and then displayed.
            TimeZoneItem selectedZone = (TimeZoneItem) data.getSerializableExtra("time_zone_item");
            deviceItem.time_zone = selectedZone.getTimezone();
            setTimeZone(selectedZone);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: name edits use request 2, the time zone picker uses request 4,
        // and password edits are started without a result.
        int id = v.getId();
        if (id == AppResources.id.item_device_name) {
            // modify device name through fragment
            startFragmentForResult(ModifyDeviceFragment.newInstance(0, deviceItem, null), 2);
        } else if (id == AppResources.id.item_device_version) {
            // start upgrading the devices
            startUpgrade();

        } else if (id == AppResources.id.item_device_timezone) {
            // this is the time zone list activity
            Intent intent = new Intent(mContext, SelectTimeZone.class);
            intent.putExtra("is_callback", false);
            intent.putExtra("extra_device_id", deviceItem.physical_id);
            // A zone picked or matched on this screen takes priority over the one the device item
            // was created with.
            if (timeZoneItem != null) {
                intent.putExtra("time_zone", timeZoneItem.getTimezone());
            } else {
                intent.putExtra("time_zone", deviceItem.time_zone);
            }
            startActivityForResult(intent, 4);
        } else if (id == AppResources.id.item_device_password) {
            // modify password through fragment
            startFragment(ModifyDeviceFragment.newInstance(1, deviceItem, null));
        } else if (id == AppResources.id.btn_remove_device) {
            confirmRemoveDevice();
        } else if (id == AppResources.id.btn_reset_device) {
            Logger.logDebug();
            // device_online is the value loadOnlineStatus refreshed, or the value passed in for
            // low-power devices; offline devices only get a toast.
            if (deviceItem.device_online == 0) {
                Toast.makeText(mContext, "Device cannot be reset while offline", Toast.LENGTH_LONG).show();
            } else{
           confirmReset();
        }} else if (id == AppResources.id.btn_reconfigure_device) {
            // Reconfiguring is blocked the same way as reset when the device is offline.
            if (deviceItem.device_online == 0) {
                Toast.makeText(mContext, "Device cannot be reconfigured while offline", Toast.LENGTH_LONG).show();
            } else {
                Logger.logDebug();
                confirmReconfigure();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        if (deviceItem == null) {
            finish();
        }
        isPassiveDevice = booleanFromArguments("extra_is_passive_device", false);
        hubDeviceType = intFromArguments("extra_hub_device_type", -1);

        // startBatteryListener must come first because queryBatteryLevel sends through the engine
        // it creates.
        if (deviceItem.isLowpowerDevice()) {
            startBatteryListener();
           queryBatteryLevel();
      }
        // Runs for every device; loadOnlineStatus itself returns early for low-power devices.
        loadOnlineStatus();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // The engine exists only for low-power devices, hence the null check before releasing it.
        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_set_general, null);
    }

    @Override
    protected void initViews() {
        deviceIdView = (TextTextItemView) findView(AppResources.id.item_device_id);
        deviceNameView = (TextTextItemView) findView(AppResources.id.item_device_name);
        versionView = (TextTextItemView) findView(AppResources.id.item_device_version);
        batteryView = (TextTextItemView) findView(AppResources.id.item_device_battery);
        resetButton = (TextView) findView(AppResources.id.btn_reset_device);
        reconfigureView = (TextTextItemView) findView(AppResources.id.btn_reconfigure_device);
        timeZoneView = (TextTextItemView) findView(AppResources.id.item_device_timezone);
        passwordView = (TextTextItemView) findView(AppResources.id.item_device_password);
        removeButton = (TextView) findView(AppResources.id.btn_remove_device);
        // Example: a passive device of type 31 keeps the remove button and a passive device of
        // another type hides it.
        removeButton.setVisibility((isPassiveDevice && deviceItem.type() != 31) ? View.GONE : View.VISIBLE);

        // This comes after the passive-device rule, so type 19 hides the button in every case.
        if (deviceItem.type() == 19) {
            removeButton.setVisibility(View.GONE);
        }

        // Same styling as loadOnlineStatus, based on the online value the device item arrived
        // with.
        if (deviceItem.device_online == 0) {
            resetButton.setBackgroundColor(Color.GRAY);
            resetButton.setTextColor(Color.WHITE);
            resetButton.setSelected(true);
        } else {
            resetButton.setSelected(true);
        }

        // The alternate brand gets its own semi-transparent background for the remove button.
        if (BrandConfig.isAlternateBrand()) {
            removeButton.setBackgroundColor(0x8000759e);
        }
        deviceNameView.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        timeZoneView.setOnClickListener(this);
        passwordView.setOnClickListener(this);
        versionView.setOnClickListener(this);
        reconfigureView.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        // Type 31 devices hide both the time zone and password rows, which matches onViewReady
        // skipping the time zone sync for them.
        timeZoneView.setVisibility(deviceItem.type() != 31 ? View.VISIBLE : View.GONE);
        passwordView.setVisibility(deviceItem.type() != 31 ? View.VISIBLE : View.GONE);

        batteryView.setVisibility(deviceItem.isExtendValid(3, true) ? View.VISIBLE : View.GONE);

        // Hub device type 1 keeps the time zone row visible but disabled.
        timeZoneView.setEnabled(hubDeviceType == 1 ? false : true);
    }

    @Override
    public boolean onBackPressed() {
        getActivity().finish();
        return true;
    }
}
