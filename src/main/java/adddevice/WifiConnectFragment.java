/*
 * Waits for devices to join after AP mode starts, polling two server lists until enough are found
 * or five minutes pass. One timer asks the adding-device list every few seconds. On the old
 * platform a second timer also asks the device list, looking for new devices and an NVR. Both
 * paths feed foundDevices, keyed by device id. The first hub or NVR becomes statusInfo.devId and
 * is counted in extraFound, not stored in the table. When foundDevices plus extraFound reaches
 * totalDeviceCount, all timers stop and the naming screen opens. On timeout the screen either
 * retries, shows failure, or names whatever was found.
 */
package adddevice;

import devadd.AddDeviceBaseFragment;
import devadd.AutoAddNameFragment;
import devadd.NameDevicesFragment;
import devadd.WifiConnectFailedFragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.AnimationFrames;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.widget.AnimateImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.util2.CommonUtils;
import app.util2.CountdownTimer;
import app.util2.DialogUtils;

@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDeviceBaseFragment {
    private AnimateImage loadingImage;
    private TextView foundText;

    /**
     * Counts the hub or NVR taken as statusInfo.devId. It is at most one, because it only grows
     * while devId is null.
     */
    private int extraFound = 0;
    private CountdownTimer timeoutTimer;
    private CountdownTimer deviceTimer;// 定时器 调接口 每三秒 查询 添加中的设备列表
    private CountdownTimer repeaterTimer; // 定时器 调接口 每五秒 查询 新设备列表

    /**
     * Maps device_id to AddDevInfo, so a device reported again by later polls is stored once.
     */
    Hashtable foundDevices = new Hashtable();

    public static WifiConnectFragment newInstance(AddDeviceStatus status) {
        WifiConnectFragment fragment = new WifiConnectFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", status);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData(Bundle extras) {
        deviceTimer = new CountdownTimer();
        // The first poll runs after 1 s, then every 3 s until stopped.
        deviceTimer.startRepeating(deviceTimerCallback, 1000, 3000);

        // The device-list poll runs only for old-platform devices. For new-platform devices
        // repeaterTimer stays null, which is why every stop call checks it.
        if (!statusInfo.is_new_platform_dev) {
            repeaterTimer = new CountdownTimer();
            repeaterTimer.startRepeating(repeaterTimerCallback, 1000, 5000);
        }

        timeoutTimer = new CountdownTimer();
        timeoutTimer.startOnce(timeoutCallback, 300000);   //超时处理 300s 五分钟 搜索无果视为失败
    }

    /**
     * Stops all timers so no poll or timeout callback starts a new screen after this one is gone.
     */
    @Override
    public void onDestroy() {
        if (timeoutTimer != null)
            timeoutTimer.stop();
        if (deviceTimer != null)
            deviceTimer.stop();
        if (repeaterTimer != null)
            repeaterTimer.stop();
        loadingImage.stopAnimation();
        super.onDestroy();
    }


    @Override
    protected void initView() {
        setTitle(R.string.title_add_device_mode_one_key);

        foundText = (TextView) findView(R.id.tv_device_found);

        loadingImage = (AnimateImage) findView(R.id.piv_content);
        loadingImage.setImageResources(AnimationFrames.WAITING_WIFI_FRAMES);
        loadingImage.startAnimation(750);

        foundText.setText("");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_zink, null);
    }


    // 轮询定时器1
    private CountdownTimer.TimerCallback deviceTimerCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int timerId) {
            queryNewPlatformDevices();
        }
    };

    // 轮询定时器2
    private CountdownTimer.TimerCallback repeaterTimerCallback = new CountdownTimer.TimerCallback() {

        @Override
        public void onTimer(int timerId) {
            queryNewDevices();
        }
    };

    // 超时 失败
    private CountdownTimer.TimerCallback timeoutCallback = new CountdownTimer.TimerCallback() {

        @Override
        public void onTimer(int timerId) {
            // Does nothing if the fragment is no longer active.
            if (!isFragmentActive()) {
                return;
            }
            // Stops polling first, so a late reply cannot also navigate after the timeout decides.
            if (deviceTimer != null)
                deviceTimer.stop();
            if (repeaterTimer != null)
                repeaterTimer.stop();

            // Nothing counts as found only when the table is empty and no hub was taken.
            if (CommonUtils.isMapEmpty(foundDevices) && extraFound == 0) {
                // The try count lives in statusInfo and so survives the trip back through
                // PowerUpFragment. For example, the first timeout sets it to 1 and offers a retry;
                // the next timeout reaches 2, resets it to 0, and opens the failure screen.
                statusInfo.wifiTryTimes++;
                if (statusInfo.wifiTryTimes >= 2) {  //最多尝试两次
                    statusInfo.wifiTryTimes = 0;
                    startFragment(WifiConnectFailedFragment.newInstance(statusInfo), true);
                } else {
                    DialogUtils.showIntMessageDialog(getActivity(), R.string.dlg_repeater_wifi_connect_again_detail,
                            R.string.try_again, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startFragment(PowerUpFragment.newInstance(statusInfo), true);
                        }
                    });
                }
                return;
            }

            // If some devices were found, the timeout goes on to naming with that partial list
            // rather than failing.
            List deviceList = toDeviceList(foundDevices);
            if (statusInfo.devId != null) {
                startFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList) deviceList), true);
            } else {
                startFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList) deviceList), true);
            }
        }
    };

    /**
     * 查询new 设备
     */
    private void queryNewPlatformDevices() {
        // The platform flag comes from the last repeater handled in AddIpcCountFragment.
        DeviceApi.getAddingDeviceList(statusInfo.is_new_platform_dev, new MomentCallbacks.ListIntListener() {
            @Override
            public void onResultWithInt(int err, List list, int total) {
                // Failed, empty, or late replies are ignored, and the timers keep polling.
                if (!isFragmentActive() || !ErrorCodes.isSuccess(err) || list == null || list.size() == 0) {
                    return;
                }

                for (AddingDeviceItem item : (List<AddingDeviceItem>) list) {
                    AddDevInfo devInfo = new AddDevInfo(item.physical_id, item.device_type, item.pic_url);
                    addFoundDevice(devInfo);
                    // The target is checked after each item, so the screen can move on partway
                    // through a reply.
                    if (foundDevices.size() + extraFound >= statusInfo.totalDeviceCount) {
                        if (timeoutTimer != null)
                            timeoutTimer.stop();
                        if (deviceTimer != null)
                            deviceTimer.stop();
                        if (repeaterTimer != null)
                            repeaterTimer.stop();
                        List deviceList = toDeviceList(foundDevices);

                        // When a hub was taken, AutoAddNameFragment is used; otherwise each device
                        // is named in NameDevicesFragment.
                        if (statusInfo.devId != null) {
                            startFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList) deviceList), true);
                        } else {
                            startFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList) deviceList), true);
                        }
                        return;
                    }
                }
            }
        });
    }

    /**
     * 查询 新设备 与 nvr
     */
    private void queryNewDevices() {
        DeviceApi.getDeviceListOld(0, 300, 131059, new DeviceApi.DeviceListListener() {
            @Override
            public void onDeviceList(int err, List list, int count) {
                if (!isFragmentActive() || !ErrorCodes.isSuccess(err)) {
                    return;
                }

                for (DeviceItem item : (List<DeviceItem>) list) {
                    // Only the first NVR becomes the hub. Later ones are neither counted nor
                    // stored.
                    if (item.isNewDevice() && item.isNvr()) {
                        if (statusInfo.devId == null) {
                            extraFound++;
                            foundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + extraFound));
                            statusInfo.addType = 1;
                            statusInfo.devId = item.physical_id;
                            statusInfo.devType = 1;

                            statusInfo.hub_dev_pic_url = UrlConfig.iconUrl(item.device_model);

                            // Once a hub is known this poll stops, and the adding-device poll
                            // carries on alone.
                            if (repeaterTimer != null)
                                repeaterTimer.stop();
                        }
                    } else if (item.isNewDevice()) {
                        // A new device that is not an NVR goes through addFoundDevice, so
                        // duplicate and hub rules apply there too.
                        AddDevInfo devInfo = new AddDevInfo(item.physical_id, item.type(), UrlConfig.iconUrl(item.device_model));

                        addFoundDevice(devInfo);
                    }

                    // Example: totalDeviceCount 3, one NVR in extraFound, and two cameras in the
                    // table gives 3 ≥ 3, so polling ends.
                    if (foundDevices.size() + extraFound >= statusInfo.totalDeviceCount) {
                        if (timeoutTimer != null)
                            timeoutTimer.stop();
                        if (deviceTimer != null)
                            deviceTimer.stop();
                        if (repeaterTimer != null)
                            repeaterTimer.stop();
                        List deviceList = toDeviceList(foundDevices);

                        if (statusInfo.devId != null) {
                            startFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList) deviceList), true);
                        } else {
                            startFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList) deviceList), true);
                        }
                        return;
                    }
                }
            }
        });
    }

    /**
     * gotDuplicate is read before any change. A type-1 device becomes the hub only while devId is
     * null; after that, type-1 devices and repeated ids are dropped.
     */
    private void addFoundDevice(AddDevInfo devInfo) {
        boolean gotDuplicate = foundDevices.containsKey(devInfo.device_id);
        if (statusInfo.devId == null && devInfo.devType == 1) {
            extraFound++;
            // The shown count is the table size plus the hub, matching the value compared against
            // totalDeviceCount.
            foundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + extraFound));
            statusInfo.addType = 1;
            statusInfo.devId = devInfo.device_id;
            statusInfo.devType = 1;

            statusInfo.hub_dev_pic_url = devInfo.devPicUrl;

            if (repeaterTimer != null)
                repeaterTimer.stop();

        } else if (!gotDuplicate && devInfo.devType != 1) {
            foundDevices.put(devInfo.device_id, devInfo);
            foundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + extraFound));

        }

    }

    /**
     * Copies the table's values into an ArrayList, because the next screens take an ArrayList.
     * contains relies on AddDevInfo equality to skip values equal to one already added.
     */
    private List toDeviceList(Hashtable table) {
        List deviceList = new ArrayList();

        Collection collection = table.values();

        for (Iterator it = collection.iterator(); it.hasNext(); ) {
            AddDevInfo info = (AddDevInfo) it.next();
            if (!deviceList.contains(info))
                deviceList.add(info);
        }

        return deviceList;
    }

}
