/*
 * Waits for a hub and its devices to appear on the cloud after Wi-Fi setup by polling two server
 * queries on timers, then sends the user to a naming or failure screen. initViews starts the
 * adding-device poll and a single timeout. It also starts the device-list poll unless
 * statusInfo.is_new_platform_dev is set. Found items go through handleFoundDevice, which records
 * the first type 1 device as the hub in statusInfo and stores other new devices in
 * devicesByPhysicalId. The search ends when stored devices plus foundCount reach
 * statusInfo.totalDeviceCount, a device comes back with state 1, or the timeout fires. Then all
 * timers are cancelled and the next fragment depends on whether statusInfo.devId was set.
 */
package app.adddev;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.common.AnimationFrames;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.AnimateImage;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import account.LoginManager;

import app.api.DeviceApi;
import app.api.MomentCallbacks;

import app.http.ErrorCodes;
import app.http.UrlConfig;

import app.util2.CommonUtils;
import app.util2.CountdownTimer;
import app.util2.DialogUtils;

import devadd.AddDeviceBaseFragment;
import devadd.AutoAddNameFragment;
import devadd.NameDevicesFragment;
import devadd.WifiConnectFailedFragment;

/**
 * Polling information from cloud server to check if hub devices has already linked to cloud server.
 *
 */
@SuppressLint("ValidFragment")
public class WifiConnectingFragment extends AddDeviceBaseFragment {

    /**
     * Timer used to query adding devices.
     */
    private CountdownTimer timerPrimary = null;
    /**
     * Timer used to query the device list for new devices.
     */
    private CountdownTimer timerSecondary = null;
    /**
     * Timer to off {@link #timerPrimary} and {@link #timerSecondary} after timeout.
     */
    private CountdownTimer timerTimeout = null;

    /**
     * Found hub count.
     */
    private int foundCount = 0;
    /**
     * Keyed by device_id with AddDevInfo values; hubs are not stored here but counted in
     * foundCount, so the found total shown is size plus foundCount.
     */
    Hashtable devicesByPhysicalId = new Hashtable();
    protected TextView tipView;
    protected AnimateImage animateImage;

    /**
     * Callback for {@link #timerPrimary}.
     */
    private CountdownTimer.TimerCallback pollTimerCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int seq) {
            queryAddingDevices();
        }
    };

    /**
     * Callback for {@link #timerSecondary}.
     */
    private CountdownTimer.TimerCallback retryTimerCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int seq) {
            queryNewDevices();
        }
    };

    /**
     * Handles timeout call back.
     */
    private CountdownTimer.TimerCallback timeoutCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int seq) {
            // The timeout decides nothing when isActive() is false.
            if (!isActive()) {
                return;
            }
            // Cancels both polls before deciding, so no further queries start once the timeout has
            // picked a screen.
            if (timerPrimary != null) {
                timerPrimary.cancel();
            }
            if (timerSecondary != null) {
                timerSecondary.cancel();
            }
            // no device found.
            if (CommonUtils.isMapEmpty(devicesByPhysicalId) && foundCount == 0) {
                //failed to connect to wifi.
                statusInfo.wifiTryTimes++;
                // wifiTryTimes lives in statusInfo, which the retry dialog hands back to
                // SoftApConnectFragment, so it counts across attempts: the first empty timeout
                // goes 0 to 1 and shows the dialog, and the second goes 1 to 2, resets to 0 and
                // opens WifiConnectFailedFragment.
                if (statusInfo.wifiTryTimes >= 2) {
                    statusInfo.wifiTryTimes = 0;
                    startFragment(WifiConnectFailedFragment.newInstance(statusInfo), true);
                } else {
                    showConfigFailedDialog();
                }
            } else {
                // Partial success: whatever was found before the timeout goes on to naming, and a
                // recorded hub (devId set) selects AutoAddNameFragment.
                List devices = collectDevices(devicesByPhysicalId);

                if (statusInfo.devId != null) {
                    startFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList) devices), true);
                } else {
                    startFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList) devices), true);
                }
            }
        }

    };

    /**
     * Gets whether newly added devices from cloud server.
     */
    private void queryAddingDevices() {
        Log.e("aaa","---getAddingDevices---isnew device:"+statusInfo.is_new_platform_dev+"   mStatus.is_new_force:"+statusInfo.is_new_force+"   login:"+LoginManager.hasValidToken());

        // Passes true when either is_new_platform_dev or is_new_force is set.
        DeviceApi.getAddingDeviceList(statusInfo.is_new_platform_dev || statusInfo.is_new_force,new MomentCallbacks.ListIntListener(){


            @Override
            public void onResultWithInt(int errCode, List data, int count) {
                if (!isActive()) {
                    return;
                }
                // Errors, null and empty lists do nothing here; the next poll tick tries again.
                if (ErrorCodes.isSuccess(errCode) && data != null && data.size() != 0) {
                    AddDevInfo devInfo;
                    for (AddingDeviceItem item : (List<AddingDeviceItem>) data) {
                        // When adding beams, items of any type other than 15 and 16 are skipped.
                        if (statusInfo.isAddBeam && item.device_type != 15 && item.device_type != 16) {
                            continue;
                        }
                        // device_state 1 ends the search at once: all timers stop and only this
                        // one device goes to NameDevicesFragment, leaving out anything collected
                        // so far.
                        if (item.device_state == 1) {

                            Log.e("aaa","自己重复添加B   ========  "+item.physical_id);

                            devInfo = new AddDevInfo(item.physical_id, item.device_type, item.pic_url);
                            List list = new ArrayList();
                            list.add(devInfo);
                            if (timerTimeout != null) {
                                timerTimeout.cancel();
                            }
                            if (timerPrimary != null) {
                                timerPrimary.cancel();
                            }
                            if (timerSecondary != null) {
                                timerSecondary.cancel();
                            }
                            startFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList) list), true);
                            return;
                        } else if (item.device_state == 2) {

                            Log.e("aaa","其他账号添加B   ========  "+item.physical_id);

                            // device_state 2 only shows a toast; the item is not stored and
                            // polling continues.
                            Toast.makeText(CydedexApp.getAppContext(), "The device is already linked to another account.", Toast.LENGTH_SHORT).show();

                        } else {
                            devInfo = new AddDevInfo(item.physical_id, item.device_type, item.pic_url);
                            handleFoundDevice(devInfo);
                            // Checked after each stored item, so navigation can happen mid-list;
                            // e.g. totalDeviceCount 3 with two stored devices and foundCount 1
                            // gives 3 >= 3 and ends the search.
                            if (devicesByPhysicalId.size() + foundCount >= statusInfo.totalDeviceCount) {
                                if (timerTimeout != null) {
                                    timerTimeout.cancel();
                                }
                                if (timerPrimary != null) {
                                    timerPrimary.cancel();
                                }
                                if (timerSecondary != null) {
                                    timerSecondary.cancel();
                                }
                                List list = collectDevices(devicesByPhysicalId);
                                if (statusInfo.devId != null) {
                                    startFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList) list), true);
                                } else {
                                    startFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList) list), true);
                                }
                                return;
                            }
                            Logger.logDebugMessage("data id:" + item.physical_id);
                        }

                    }
                }
                Logger.logDebugMessage("get device:" + devicesByPhysicalId.size());

            }
        });
    }


    private DeviceApi.DeviceListListener deviceListener = new DeviceApi.DeviceListListener() {
        @Override
        public void onDeviceList(int errCode, List list, int cursor) {
            // do/while(false) lets the guard break out to the end without nesting the loop in an
            // if.
            do {
                if (!isActive() || !ErrorCodes.isSuccess(errCode) || CommonUtils.isListEmpty(list)) {
                    break;
                }
                for (DeviceItem item : (List<DeviceItem>) list) {
                    // When adding beams, only new devices of type 15 or 16 count, and all others
                    // are skipped before the total check.
                    if (statusInfo.isAddBeam && (!item.isNewDevice() || (item.type() != 15 && item.type() != 16))) {
                        continue;
                    }
                    // A new NVR is taken as the hub the same way handleFoundDevice takes a type 1
                    // device, but only while no devId is recorded; later ones are ignored.
                    if (item.isNewDevice() && item.isNvr()) {
                        if (statusInfo.devId == null) {
                            ++foundCount;
                            tipView.setText(getString(AppResources.string.txt_adddev_device_found_tip,
                                    (devicesByPhysicalId.size() + foundCount)));
                            statusInfo.addType = 1;
                            statusInfo.devId = item.physical_id;
                            statusInfo.devType = 1;
                            statusInfo.hub_dev_pic_url = UrlConfig.iconUrl(item.device_model);
                        }
                    } else {
                        if (item.isNewDevice()) {
                            AddDevInfo dev = new AddDevInfo(item.physical_id, item.type(), UrlConfig.iconUrl(item.device_model));
                            handleFoundDevice(dev);
                        }
                    }
                    // Same completion rule and destination choice as in queryAddingDevices.
                    if (devicesByPhysicalId.size() + foundCount >= statusInfo.totalDeviceCount) {
                        if (timerTimeout != null) {
                            timerTimeout.cancel();
                        }
                        if (timerPrimary != null) {
                            timerPrimary.cancel();
                        }
                        if (timerSecondary != null) {
                            timerSecondary.cancel();
                        }
                        List lists = collectDevices(devicesByPhysicalId);
                        if (statusInfo.devId != null) {
                            startFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList) lists), true);
                        } else {
                            startFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList) lists), true);
                        }
                        return;
                    }
                }

            } while (false);
        }
    };

    private void queryNewDevices() {
        // Requests with the fixed arguments 0, 300 and 131059; results arrive in deviceListener.
        DeviceApi.getDeviceListOld(0, 300, 131059, deviceListener);
    }

    /**
     * Handles found device.
     *
     * @param devInfo - found device.
     */
    private void handleFoundDevice(AddDevInfo devInfo) {
        // Looked up before any change, so the later branches know whether this device_id is
        // already stored.
        boolean devFound = devicesByPhysicalId.containsKey(devInfo.device_id);
        // Only the first type 1 device becomes the hub: it fills devId, addType, devType and the
        // picture URL in statusInfo and stops the device-list poll; a later type 1 matches no
        // branch and is dropped.
        if (statusInfo.devId == null && devInfo.devType == 1) {
            ++foundCount;
            tipView.setText(getString(AppResources.string.txt_adddev_device_found_tip,
                    (devicesByPhysicalId.size() + foundCount)));
            statusInfo.addType = 1;
            statusInfo.devId = devInfo.device_id;
            statusInfo.devType = 1;
            statusInfo.hub_dev_pic_url = devInfo.devPicUrl;
            if (timerSecondary != null) {
                timerSecondary.cancel();
            }
        } else if (!devFound && ((devInfo.devType == 15) || (devInfo.devType == 16))) {
            // is beam device.
            addDevice(devInfo);
        } else if (!devFound && devInfo.devType != 1) {
            // Any type other than 1 that is not yet stored is added; a repeated device_id is
            // ignored, so repeated polls do not inflate the count.
            addDevice(devInfo);
        }
    }

    /**
     * Collects the distinct devices stored in the map.
     */
    private List collectDevices(Hashtable devByPhysicalId) {
        // Keys are distinct, but list.contains uses AddDevInfo equality, so values equal under it
        // are kept once.
        List list = new ArrayList();
        for (Iterator i = devByPhysicalId.values().iterator(); i.hasNext(); ) {
            AddDevInfo dev = (AddDevInfo) i.next();
            if (!list.contains(dev)) {
                list.add(dev);
            }
        }
        return list;
    }

    public static WifiConnectingFragment newInstance(AddDeviceStatus status) {
        Logger.logDebug();
        WifiConnectingFragment fragment = new WifiConnectingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Stores a found device and updates the found count shown.
     */
    private void addDevice(AddDevInfo devInfo) {
        // put replaces any entry with the same device_id; the tip counts stored devices plus hubs,
        // e.g. two stored and one hub shows 3.
        devicesByPhysicalId.put(devInfo.device_id, devInfo);
        tipView.setText(getString(AppResources.string.txt_adddev_device_found_tip, (devicesByPhysicalId.size() + foundCount)));
    }

    private void showConfigFailedDialog() {
        // Shown only while isActive() is true; its button restarts setup at SoftApConnectFragment
        // with the same statusInfo, keeping wifiTryTimes.
        if (isActive()) {
            DialogUtils.showIntMessageDialog(getActivity(), AppResources.string.dlg_adddev_wifi_config_failed, AppResources.string.try_again,
                    false, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startFragment(SoftApConnectFragment.newInstance(statusInfo), true);
                        }
                    });
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        Logger.logDebug();
    }

    @Override
    public void onDestroy() {
        // Stops every timer so no poll or timeout runs after the fragment is destroyed;
        // animateImage is set in initViews, which must have run.
        if (timerTimeout != null) {
            timerTimeout.cancel();
        }
        if (timerPrimary != null) {
            timerPrimary.cancel();
        }
        if (timerSecondary != null) {
            timerSecondary.cancel();
        }
        animateImage.stopAnimation();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_wifi_connect_zink, null);
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.txt_adddev_devtype_zink);
        tipView = (TextView) findView(AppResources.id.tv_device_found);
        animateImage = (AnimateImage) findView(AppResources.id.piv_content);
        animateImage.setImageResources(AnimationFrames.WAITING_WIFI_FRAMES);
        animateImage.startAnimation(750L);
        // Clears the tip until the first device is counted.
        tipView.setText("");
        Logger.logDebug();
        Logger.logDebug();
        // query devices by polling after every 3 seconds.
        timerPrimary = new CountdownTimer();
        timerPrimary.start(pollTimerCallback, 1000L, 3000L);

        // New-platform setups rely only on the adding-device poll; timerSecondary then stays null,
        // which every cancel site checks for.
        if (!statusInfo.is_new_platform_dev) {
            // query new devices every 5 seconds.
            timerSecondary = new CountdownTimer();
            timerSecondary.start(retryTimerCallback, 1000L, 5000L);
        }

        // schedule timeout of 5 min. Whether device has connected to cloud server or not, it should stop.
        timerTimeout = new CountdownTimer();
        timerTimeout.schedule(timeoutCallback, 300000L);
    }

}
