/*
 * Wraps the device-management HTTP endpoints in static methods that each build one HttpRequest,
 * post it through HttpRequestManager and hand the reply to a listener. Each method picks a host
 * type and path, adds the session token from LoginManager (or, when a platform flag selects the
 * old host, from OldPlatformLoginManager), then adds its own parameters, often leaving out empty
 * strings or -1 values. Where a method checks the token first, it returns false without posting
 * when the check fails; otherwise it returns whatever postRequest returns. Replies reach callers
 * either raw or through adapters: CountCallback reduces a reply to one int, DeviceListCallback
 * parses the device list off the main thread and expands hub sub-devices, and inline listeners
 * forward only the response code or split schedules in two. The class keeps no static state of its
 * own, so calls are independent and need no set order beyond a login that supplies a token.
 */
package app.api;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.CloudVaildDay;
import com.cydedex.data.ImageItem;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.base.JsonItem;
import com.cydedex.data.base.ParcelableItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.DoorChimeInfo;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.data.device.PresetItem;
import com.cydedex.engine.oldplatform.OldPlatformLoginManager;
import com.cydedex.support.util.Logger;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.HttpRequestManager.OnHttpResultListener;
import app.http.UrlConfig;
import app.http.UrlConfig.HostType;
import app.util2.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is abstract, so callers reach everything through the class name
 * and never create an instance of it directly.
 */
public abstract class DeviceApi extends MomentCallbacks {

    /**
     * Callback for getScheduleList: the first list holds entries with is_limit 0 and the second
     * holds all other entries; either list is null when no entry of that kind arrived or the
     * request failed.
     */
    public static interface ScheduleListListener {
        public void onScheduleList(int rspCode, List<ScheduleData> data, List<ScheduleData> limitData);
    }

    /**
     * Callback for DeviceListCallback, invoked from AsyncTask.onPostExecute on the main thread;
     * data is null when the response code is not a success, and total is the response's addition
     * value, or 0 if it was never read.
     */
    public static interface DeviceListListener {
        public void onDeviceList(int rspCode, List<DeviceItem> data, int total);
    }

    /**
     * Receives a single int; CountCallback passes the parsed count, or 0 when the request or
     * parsing failed.
     */
    public static interface IntResultCallback {
        public void onResult(int result);
    }

    /**
     * Adapts a raw HTTP reply to IntResultCallback by reading data.count from the response;
     * operatePublicDevice is the method that uses it.
     */
    private static class CountCallback implements OnHttpResultListener {

        private IntResultCallback callback;

        public CountCallback(IntResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int rspCode, JSONObject response) {
            // Defaults to 0, so a failed request and a real count of zero look the same to the
            // callback. Example: a success reply with data {"count":3} gives 3, while a success
            // reply without a data object throws inside the try and still yields 0.
            int count = 0;
            try {
                if (ErrorCodes.isSuccess(rspCode)) {
                    JSONObject data = response.getJSONObject("data");
                    count = data.getInt("count");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the callback fires exactly once per reply, whether parsing
                // succeeded, failed or was skipped because of a failing code.
                if (callback != null) {
                    callback.onResult(count);
                }
            }
        }
    }

    /**
     * Turns a device-list reply into a flat List of DeviceItem, with groups, devices and hub
     * sub-devices in one list. It keeps per-request state in its fields, so each request needs a
     * fresh instance, as getDeviceList and getDeviceListOld create.
     */
    static class DeviceListCallback implements OnHttpResultListener {
        private int filterType = 0;
        private DeviceListListener listener;
        /**
         * total and resultCode are written before or during the background parse and read by
         * onPostExecute; keeping them on the instance is how the anonymous AsyncTask passes them
         * from one thread step to the next.
         */
        private int total = 0;
        private int resultCode = 0;

        DeviceListCallback(int type, DeviceListListener listener) {
            filterType = type;
            this.listener = listener;
        }

        @Override
        public void onHttpResult(final int rspCode, final JSONObject response) {
            // Stored before the task starts, so onPostExecute reports the HTTP code even when
            // parsing throws.
            resultCode = rspCode;
            // The parse runs in AsyncTask.doInBackground and the result is delivered in
            // onPostExecute on the main thread; the raw AsyncTask type makes the result an Object,
            // which is cast back to List<DeviceItem> on delivery.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    Logger.logDebugTagged("andy", "-----OnGetListObserver-----1");
                    // Stays null unless the code is a success, so the listener receives null
                    // rather than an empty list on failure.
                    List<DeviceItem> lists = null;
                    try {

                        if (ErrorCodes.isSuccess(rspCode)) {
                            // Read before lists is created: if addition is missing, getInt throws,
                            // lists is still null and the listener gets null together with a
                            // success code.
                            total = response.getInt("addition");
                            lists = new ArrayList<DeviceItem>();
                            // nvrSet gathers the physical_id of each NVR among the data entries,
                            // and groupMap indexes group entries by gid; both feed the second pass
                            // below.
                            Set<String> nvrSet = new HashSet<String>();
                            Map<String, DeviceItem> groupMap = new HashMap<String, DeviceItem>();
                            // Group entries go into the list first, ahead of every device; entries
                            // that createFromJson returns as null are skipped here and below.
                            if (response.has("group")) {
                                JSONArray groupArray = response.getJSONArray("group");
                                Logger.logDebugMessage("group_list = " + groupArray.toString());

                                for (int i = 0; i < groupArray.length(); i++) {
                                    JSONObject groupObj = groupArray.getJSONObject(i);
                                    DeviceItem item = DeviceItem.createFromJson(groupObj);
                                    if (item != null) {
                                        lists.add(item);
                                        groupMap.put(item.gid, item);
                                    }
                                }
                            }
                            // Devices are appended in response order, and a type-30 hub's
                            // sub-devices are appended straight after the hub, before the next
                            // data entry.
                            if (response.has("data")) {
                                JSONArray array = response.getJSONArray("data");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    DeviceItem item = DeviceItem.createFromJson(obj);
                                    if (item != null) {
                                        lists.add(item);
                                        if (item.isNvr()) {
                                            nvrSet.add(item.physical_id);
                                        }
                                        // hub devices carry their passive devices
                                        if (item.type() == 30) {
                                            addPassiveDevices(item, lists);
                                        }
                                    }
                                }
                            }

                            // Second pass over everything added, sub-devices included, so it must
                            // run after both loops. Example: an NVR with physical_id N1 puts N1 in
                            // nvrSet; every entry whose hub_id is N1 then gets hub_type 1,
                            // overriding the hub type that addPassiveDevices copied in.
                            int size = lists.size();
                            for (int i = 0; i < size; i++) {
                                DeviceItem item = lists.get(i);
                                if (nvrSet.contains(item.hub_id)) {
                                    item.hub_type = 1;
                                }
                                // Copies the group name onto each entry whose gid names a group; a
                                // group entry matches itself and keeps its own name.
                                if (groupMap.containsKey(item.gid)) {
                                    DeviceItem groupItem = groupMap.get(item.gid);
                                    item.gname = groupItem.gname;
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Logger.logDebugTagged("andy", "-----OnGetListObserver-----2");
                    return lists;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // getDeviceList starts its old-platform query with a null listener, so for
                    // that request the parsed list is simply dropped here.
                    if (listener != null) {
                        listener.onDeviceList(resultCode, (List<DeviceItem>) result, total);
                    }
                }
            }.execute();
        }

        /**
         * Builds one DeviceItem per AccessItem in hub.passive_device and appends each to lists.
         * Keys, online state, capacity masks, time zone, ownership and permission come from the
         * hub, while name, model, volume, flip, version and similar fields come from the
         * sub-device; device_type is forced to 31 and hub_id points back at the hub. A null
         * passive_device means nothing is added, because the loop condition tests it before each
         * pass.
         */
        private void addPassiveDevices(DeviceItem hub, List<DeviceItem> lists) {
            for (int i = 0; hub.passive_device != null && i < hub.passive_device.size(); i++) {
                AccessItem item = hub.passive_device.get(i);
                DeviceItem deviceItem = DeviceItem.newInstance(item.physical_id, item.device_type);
                deviceItem.aes_key = hub.aes_key;
                deviceItem.device_online = hub.device_online;
                // The capacity masks start as the hub's values and are then adjusted below for
                // this sub-device, so later checks on deviceItem see the adjusted masks, not the
                // hub's raw ones.
                deviceItem.device_extend_capacity = hub.device_extend_capacity;
                deviceItem.device_supply_capacity = hub.device_supply_capacity;
                deviceItem.hub_id = hub.physical_id;
                deviceItem.hub_type = hub.type();
                deviceItem.image_url = hub.image_url;
                deviceItem.time_zone = hub.time_zone;
                deviceItem.device_capacity_func = hub.device_capacity_func;
                deviceItem.device_capacities = hub.device_capacities;
                deviceItem.device_on = hub.device_on;
                deviceItem.is_owner = hub.is_owner;
                deviceItem.owner_id = hub.owner_id;
                deviceItem.from_email = hub.from_email;
                deviceItem.permission = hub.permission;
                deviceItem.physical_id = item.physical_id;
                deviceItem.device_type = 31;
                deviceItem.device_name = item.device_name;
                deviceItem.device_model = item.device_model;
                deviceItem.device_backlight = item.device_backlight;
                deviceItem.device_volume = item.device_volume;
                deviceItem.mute = item.mute;
                deviceItem.imageflip = item.imageflip;
                deviceItem.no_read_num = item.no_read_num;
                // Bit 0 of the sub-device's device_capacity decides three positions: when set,
                // 0x10800 sets bits 11 and 16 of the extend mask and 0x80 sets bit 7 of the supply
                // mask. When clear, each of those same positions is toggled with
                // CommonUtils.flipBit only when isExtendValid answers true for it; index 7 is the
                // one checked with true as its second argument and changed in
                // device_supply_capacity.
                if ((item.device_capacity & 1) != 0) {
                    deviceItem.device_extend_capacity |= 0x10800L;
                    deviceItem.device_supply_capacity |= 0x80L;
                } else {
                    if (deviceItem.isExtendValid(11, false)) {
                        deviceItem.device_extend_capacity = CommonUtils.flipBit(deviceItem.device_extend_capacity, 11, 64);
                    }
                    if (deviceItem.isExtendValid(16, false)) {
                        deviceItem.device_extend_capacity = CommonUtils.flipBit(deviceItem.device_extend_capacity, 16, 64);
                    }

                    if (deviceItem.isExtendValid(7, true)) {
                        deviceItem.device_supply_capacity = CommonUtils.flipBit(deviceItem.device_supply_capacity, 7, 64);
                    }
                }

                // Bit 1 of device_capacity adds bit 20 (0x100000) to the extend mask; nothing is
                // removed when it is clear.
                if ((item.device_capacity & 2) != 0) {
                    deviceItem.device_extend_capacity |= 0x100000L;
                }
                deviceItem.alarm_duration = item.alarm_duration;
                deviceItem.device_version = item.device_version;
                deviceItem.frame_rate = item.frame_rate;
                deviceItem.channel_id = item.channel_id;

                // Maps battery_percent to a level with strict greater-than tests: 80 gives FULL,
                // 75 and 51 give HIGH_75, 50 and 21 give HIGH_50, 20 and 6 give LOW, and 5 or
                // anything lower, negatives included, gives EMPTY. The level is written into the
                // AccessItem as well, so the hub's passive_device entries change during this
                // parse.
                int powerLevel = item.battery_percent;
                if (powerLevel > 75) {
                    item.battery_level = com.cydedex.data.BatteryLevel.FULL.value();
                } else if (powerLevel > 50) {
                    item.battery_level = com.cydedex.data.BatteryLevel.HIGH_75.value();
                } else if (powerLevel > 20) {
                    item.battery_level = com.cydedex.data.BatteryLevel.HIGH_50.value();
                } else if (powerLevel > 5) {
                    item.battery_level = com.cydedex.data.BatteryLevel.LOW.value();
                } else {
                    item.battery_level = com.cydedex.data.BatteryLevel.EMPTY.value();
                }

                deviceItem.battery_level = item.battery_level;
                deviceItem.battery_percent = item.battery_percent;
                // These checks read the extend mask as adjusted above, so they must stay after
                // that step. Switch bit 2 (mute) and bit 4 (flip) are offered only when extend
                // bits 16 and 20 pass; the matching status bits are set only when the switch is
                // offered and isMuteon() holds or imageflip equals 3.
                if (deviceItem.isExtendValid(16, false)) {
                    deviceItem.capacity_setting_switch |= 2L;
                    if (deviceItem.isMuteon()) {
                        deviceItem.capacity_setting_switch_status |= 2L;
                    }
                }
                if (deviceItem.isExtendValid(20, false)) {
                    deviceItem.capacity_setting_switch |= 4L;
                    if (deviceItem.imageflip == 3) {
                        deviceItem.capacity_setting_switch_status |= 4L;
                    }
                }

                // Sets bits 15 and 32 of capacity_setting_item for every sub-device; bit 23
                // (0x800000) and bit 33 (0x200000000) depend on the checks below.
                deviceItem.capacity_setting_item |= 0x100008000L;
                if (deviceItem.isExtendValid(7, true)) {
                    deviceItem.capacity_setting_item |= 0x800000L;
                }

                if (deviceItem.isExtendValid(19, true)) {
                    deviceItem.capacity_setting_item |= 0x200000000L;
                }

                deviceItem.create_time = item.create_time;

                lists.add(deviceItem);
            }
        }
    }

    /**
     * Adds the current LoginManager token under the token key; postWithParams is its only caller.
     */
    private static void addTokenParam(HttpRequest request) {
        request.addParam("token", LoginManager.getToken());
    }

    /**
     * Posts to the discovery host and returns false without posting when there is no valid token;
     * cb later receives data.count from the reply, or 0, through CountCallback.
     */
    public static boolean operatePublicDevice(int type, String physicalId, final IntResultCallback cb) {
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DISCOVERY, UrlConfig.pubDevOperatePath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("type", type);
            request.addParam("physical_id", physicalId);
            return HttpRequestManager.postRequest(request, new CountCallback(cb));
        }
        return false;
    }

    /**
     * Old-platform variant: checks and sends the OldPlatformLoginManager token to the old app
     * host, and always sends dev_type, even for the filter value that getDeviceList leaves out.
     */
    public static boolean getDeviceListOld(int start, int count, final int filterType, final DeviceListListener listener) {
        if (OldPlatformLoginManager.isTokenValid()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_OLD_APP, UrlConfig.deviceListPath);
            request.addParam("token", OldPlatformLoginManager.getTokenId());
            request.addParam("start", start);
            request.addParam("count", count);
            request.addParam("dev_type", filterType);
            request.addParam("app_version", "5.0");
            return HttpRequestManager.postRequest(request, new DeviceListCallback(filterType, listener));
        }
        return false;
    }

    /**
     * Returns false without posting when there is no valid token; otherwise the reply is parsed by
     * DeviceListCallback and delivered to listener.
     */
    public static boolean getDeviceList(int start, int count, final int filterType, final DeviceListListener listener) {
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceListPath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("start", start);
            request.addParam("count", count);
            // For the filter value 131059, device_types is left out of the request entirely; any
            // other value is sent as given.
            if (filterType != 131059) {
                request.addParam("device_types", filterType);
            }
            request.addParam("app_version", "5.0");
            boolean result = HttpRequestManager.postRequest(request, new DeviceListCallback(filterType, listener));
            // other brands also query the old platform
            if (!BrandConfig.isNativeBrand()) {
                getDeviceListOld(start, count, filterType, null);
            }
            return result;
        }
        return false;
    }

    /**
     * Requests the window start 0, count 300 for a list of physical ids and passes the raw reply
     * through, without the parsing DeviceListCallback does.
     */
    public static boolean getDeviceListByIds(String physicalIds, OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceListPath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("start", 0);
            request.addParam("count", 300);
            request.addParam("physical_ids", physicalIds);
            request.addParam("app_version", "5.0");
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    /**
     * 修改静音设备静音或者不静音
     */
    public static boolean setMute(DeviceItem item, int mute, ResultListener listener) {
        // Returns false without posting when item is null.
        if (item == null) {
            return false;
        }

        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.setMutePath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        request.addParam("mute", mute);
        // Sends the type under device_type, whereas setDeviceOptionItem and most other methods
        // here use dev_type.
        request.addParam("device_type", item.type());
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    /**
     * 数据是int类型的
     */
    public static boolean setDeviceOptionItem(DeviceItem item, String name, int opt, ResultListener callback) {
        // name is used as the request key for opt, so any int option the endpoint accepts can be
        // set through here; item must be non-null, since its id and type are read at once.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.userDeviceSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        request.addParam("dev_type", item.type());
        request.addParam(name, opt);
        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    /**
     * 数据是string类型的
     */
    public static boolean setDeviceStringOption(DeviceItem item, String name, String opt, ResultListener callback) {
        // Same endpoint as setDeviceOptionItem but sends a String value and no dev_type.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.userDeviceSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        request.addParam(name, opt);
        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    public static boolean setDoorLightOption(String physicalId, String key, int value, ResultListener callback) {
        // Posts to doorLightSetPath, the endpoint that setLightColorSettings also uses, with one
        // int value under the caller's key.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.doorLightSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", physicalId);
        request.addParam(key, value);
        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    /**
     * 幻界门灯定时
     */
    public static boolean setLightSchedule(DeviceItem item, String minuteString, ResultListener callback) {
        // minuteString must be a JSON object; each light key found in it is copied into the
        // request and missing keys are left out.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        request.addParam("dev_type", item.type());
        try {
            // Malformed JSON or a wrong value type is caught below and only printed; the request
            // is still posted with whatever keys were copied before the failure. Example:
            // {"light_mode":"x"} fails at getInt, so only token, physical_id and dev_type are
            // sent.
            JSONObject jsonObject = new JSONObject(minuteString);
            if (jsonObject.has("light_mode")) {
                request.addParam("light_mode", jsonObject.getInt("light_mode"));
            }
            if (jsonObject.has("light_from")) {
                request.addParam("light_from", jsonObject.getString("light_from"));
            }
            if (jsonObject.has("light_to")) {
                request.addParam("light_to", jsonObject.getString("light_to"));
            }
            if (jsonObject.has("light_off_after")) {
                request.addParam("light_off_after", jsonObject.getInt("light_off_after"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    /**
     * 设置light颜色，值为null或-1的参数不发送
     */
    public static boolean setLightColorSettings(String physicalId, String lightSwitchOn, String whiteSwitchOn, String colorSwitchOn, String rgb, int color_template_id, int color_template, String sunrise, String sunset, int color_id, int theme_id, ResultListener callback) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.doorLightSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", physicalId);
        // Each switch is sent as the string given; colorSwitchOn is sent under the breathe_switch
        // key.
        if (lightSwitchOn != null) {
            request.addParam("light_switch", lightSwitchOn);
        }
        if (whiteSwitchOn != null) {
            request.addParam("white_switch", whiteSwitchOn);
        }
        if (colorSwitchOn != null) {
            request.addParam("breathe_switch", colorSwitchOn);
        }
        if (rgb != null) {
            request.addParam("rgb", rgb);
        }

        if (color_template_id != -1) {
            request.addParam("color_template_id", color_template_id);
        }

        if (sunrise != null) {
            request.addParam("sunrise", sunrise);
        }

        if (sunset != null) {
            request.addParam("sunset", sunset);
        }

        if (color_id != -1) {
            request.addParam("color_id", color_id);
        }

        if (theme_id != -1) {
            request.addParam("theme_id", theme_id);
        }

        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    /**
     * 设置设备的打开/关闭与定时
     */
    public static boolean setDeviceSchedule(DeviceItem item, int op_type, int schedule, ResultListener callback) {
        // op_type is sent as device_on and schedule as device_schedule, alongside the device's id
        // and type.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        request.addParam("dev_type", item.type());
        request.addParam("device_on", op_type);
        request.addParam("device_schedule", schedule);
        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    /**
     * 获取设备捕获的图片地址
     */
    public static boolean getImageList(String list, final ListResultListener listener) {
        // Returns false without posting when there is no valid token. It posts through
        // postRequestNow, unlike the other methods here, and parses the reply into ImageItem
        // entries.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, UrlConfig.imgRefreshPath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("list", list);
            Logger.logDebugMessage("devlist" + list);
            return HttpRequestManager.postRequestNow(request, new ListWithExtraCallback(ImageItem.class, listener));
        }
        return false;
    }

    /**
     * 设置用户状态，key指定的值一并发送
     */
    public static boolean setDeviceMode(String physicalId, int devType, int modeType, String key, int value, final ResultListener listener) {
        // Returns false without posting when there is no valid token; the caller's key and value
        // are sent along with the mode. The listener receives only the response code, and the
        // response body is ignored.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, UrlConfig.deviceModeSetPath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("mode_type", modeType);
            request.addParam("dev_type", devType);
            request.addParam(key, value);
            return HttpRequestManager.postRequest(request, new OnHttpResultListener() {

                @Override
                public void onHttpResult(int rspCode, JSONObject response) {
                    if (listener != null) {
                        listener.onResult(rspCode);
                    }
                }
            });
        }
        return false;
    }

    public static boolean setBuzzerMode(DeviceItem item, String subDeviceId, int buzzerMode, final ResultListener listener) {
        // No token check, so the result comes straight from postRequest; listener receives only
        // the response code.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModeBuzzerPath);
        request.addParam("token", LoginManager.getToken());
        // subDeviceId is the sub-device and is sent as physical_id. The item passed in is its hub,
        // sent as hub_id with the hub's type.
        request.addParam("physical_id", subDeviceId);
        request.addParam("hub_id", item.physical_id);
        request.addParam("dev_type", item.type());
        request.addParam("mode_buzzer", buzzerMode);
        return HttpRequestManager.postRequest(request, new OnHttpResultListener() {

            @Override
            public void onHttpResult(int rspCode, JSONObject response) {
                if (listener != null) {
                    listener.onResult(rspCode);
                }
            }
        });
    }

    /**
     * @param user_id
     *            为空时不发送
     */
    public static boolean setUserScheduleList(DeviceItem item, String user_id, int flag, String list, ResultListener callback) {
        // item must be non-null; list is sent as the caller built it.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.scheduleSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        if (!TextUtils.isEmpty(user_id)) {
            request.addParam("user_id", user_id);
        }
        request.addParam("flag", flag);
        request.addParam("list", list);
        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    /**
     * 获取所有用户命令列表，按is_limit分为两个列表
     */
    public static boolean getScheduleList(DeviceItem item, String userId, int flag, final ScheduleListListener listener) {
        // item must be non-null; the reply is parsed below into two lists for
        // ScheduleListListener.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.scheduleGetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        if (!TextUtils.isEmpty(userId)) {
            request.addParam("user_id", userId);
        }
        request.addParam("flag", flag);
        return HttpRequestManager.postRequest(request, new OnHttpResultListener() {

            @Override
            public void onHttpResult(int rspCode, JSONObject response) {
                List<ScheduleData> lists = null;
                List<ScheduleData> distlists = null;
                try {
                    // Each entry goes to the first list when is_limit is 0 and to the second
                    // otherwise; a list is created only on its first entry. Example: entries with
                    // is_limit 0, 1, 0 give two entries and one entry, while a failing code leaves
                    // both lists null.
                    if (ErrorCodes.isSuccess(rspCode)) {
                        JSONArray array = response.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            ScheduleData data = ScheduleData.createFromJson(obj);
                            if (data.is_limit == 0) {
                                if (lists == null) {
                                    lists = new ArrayList<ScheduleData>();
                                }
                                lists.add(data);
                            } else {
                                if (distlists == null) {
                                    distlists = new ArrayList<ScheduleData>();
                                }
                                distlists.add(data);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally, so the listener fires even when parsing throws, and then gets
                    // whatever was collected up to that point.
                    if (listener != null) {
                        listener.onScheduleList(rspCode, lists, distlists);
                    }
                }
            }
        });
    }

    /**
     * 设置自动巡航，值为-1的参数不发送
     */
    public static boolean setAutoCruise(String physicalId, int autoCruise, int cruiseMode, int cruisePlan, OnHttpResultListener listener) {
        // Checks the token and passes the raw listener through; the path is written here as a
        // literal rather than taken from UrlConfig.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/device_modify");
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            if (autoCruise != -1) {
                request.addParam("auto_cruise", autoCruise);
            }
            if (cruiseMode != -1) {
                request.addParam("cruise_mode", cruiseMode);
            }
            if (cruisePlan != -1) {
                request.addParam("cruise_plan", cruisePlan);
            }
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    /**
     * 摄像机分享
     */
    public static boolean setShareType(int id, int type, ResultListener listener) {
        // Changes the share entry whose id is given; setSharePermission posts to the same endpoint
        // but sends permission instead of type.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.shareSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("id", id);
        request.addParam("type", type);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    public static boolean setSharePermission(int id, String permission, ResultListener listener) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.shareSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("id", id);
        request.addParam("permission", permission);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    public static boolean getDeviceModeList(final String physical_id, int modeType, ListListener listener) {
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, UrlConfig.deviceModeGetPath);
            request.addParam("token", LoginManager.getToken());
            if (!TextUtils.isEmpty(physical_id)) {
                request.addParam("physical_id", physical_id);
            }
            // modeType is sent under the mode_type key, and -1 leaves it out. An empty physical_id
            // is left out as well.
            if (-1 != modeType) {
                request.addParam("mode_type", modeType);
            }
            return HttpRequestManager.postRequest(request, new ListCallback(PushAlarmItem.class, listener));
        }
        return false;
    }

    /**
     * 获取分享列表
     */
    public static boolean getSharingInfoList(String physicalId, int start, int count, ListIntListener listener) {
        // Returns false without posting when there is no valid token; an empty physicalId leaves
        // out the device filter, and start and count page the results into SharingInfo entries.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.shareListPath, true);
            request.addParam("token", LoginManager.getToken());
            if (!TextUtils.isEmpty(physicalId)) {
                request.addParam("physical_id", physicalId);
            }
            request.addParam("start", start);
            request.addParam("count", count);

            return HttpRequestManager.postRequest(request, new ListWithExtraCallback(SharingInfo.class, listener));
        }
        return false;
    }

    public static boolean addHubDevices(boolean mNeedRethink, String physicalId, int subDevType, String list, ResultListener callback) {
        // mNeedRethink picks both the host and the token: true uses the device-manager host with
        // the LoginManager token, false the old app host with the old-platform token. No token
        // validity is checked before posting.
        HttpRequest request = new HttpRequest(mNeedRethink ? HostType.HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, UrlConfig.relationBindPath);
        request.addParam("token", mNeedRethink ? LoginManager.getToken() : OldPlatformLoginManager.getTokenId());
        request.addParam("hub_id", physicalId);
        request.addParam("op_type", "add");
        request.addParam("list", list);
        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    public static boolean deleteHubList(DeviceItem item, String list, ResultListener callback) {
        // Removes the listed sub-devices from the hub through relationBindAltPath with op_type
        // del, whereas adding uses relationBindPath.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.relationBindAltPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", item.physical_id);
        request.addParam("op_type", "del");
        request.addParam("list", list);
        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    public static boolean deleteHubListById(String hubId, int devType, String list, ResultListener callback) {
        // Same delete request as deleteHubList, built from a bare hub id.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.relationBindAltPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", hubId);
        request.addParam("op_type", "del");
        request.addParam("list", list);
        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    public static boolean updateHubDevices(DeviceItem item, String list, ResultListener callback) {
        // item here is the sub-device, not the hub: hub_id and dev_type come from its hub_id and
        // hub_type.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.relationSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", item.hub_id);
        request.addParam("dev_type", item.hub_type);
        request.addParam("list", list);
        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    public static boolean setHubDeviceList(DeviceItem item, String list, ResultListener callback) {
        // Here item is the hub itself, its physical_id is sent as hub_id, and no dev_type is sent.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.relationSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", item.physical_id);
        request.addParam("list", list);
        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    public static boolean setHubDevicesById(String hubId, int devType, String list, ResultListener callback) {
        // Id-based form of the relation update that sends the hub id and type given by the caller.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.relationSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", hubId);
        request.addParam("dev_type", devType);
        request.addParam("list", list);
        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    public static boolean getPresetTriggersById(String physicalId, int devType, OnHttpResultListener listener) {
        // physicalId is sent as hub_id; getPresetTriggers posts the same request for a DeviceItem.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.ptPresetTriggersPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", physicalId);
        return HttpRequestManager.postRequest(request, listener);
    }

    /**
     * 获取子设备信息
     */
    public static boolean getAccessByHub(String hubID, int subdevType, ListResultListener listener) {

        // Lists the hub's relations filtered by subdevType and parses them into AccessItem
        // entries.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.relationListPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", hubID);
        request.addParam("dev_type", subdevType);

        ListWithExtraCallback ex = new ListWithExtraCallback(AccessItem.class, listener);
        return HttpRequestManager.postRequest(request, ex);
    }

    public static boolean getLockFingerList(DeviceItem item, OnHttpResultListener listener) {
        // item is the lock sub-device, so its hub_id and hub_type address the hub while
        // physical_id names the lock.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.lockFingerListPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", item.hub_id);
        request.addParam("dev_type", item.hub_type);
        request.addParam("physical_id", item.physical_id);
        return HttpRequestManager.postRequest(request, listener);
    }

    public static boolean setLockFingers(DeviceItem item, int opType, String ids, OnHttpResultListener listener) {
        // Same addressing as getLockFingerList, plus op_type and the id list to apply it to.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.lockFingerSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", item.hub_id);
        request.addParam("dev_type", item.hub_type);
        request.addParam("physical_id", item.physical_id);
        request.addParam("op_type", opType);
        request.addParam("list", ids);
        return HttpRequestManager.postRequest(request, listener);
    }

    public static boolean updateHubDevicesAsync(DeviceItem item, String list, final ResultListener callback) {
        // Builds the same request as updateHubDevices, with the sub-device's hub_id and hub_type,
        // wrapped in SimpleCallback.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.relationSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", item.hub_id);
        request.addParam("dev_type", item.hub_type);
        request.addParam("list", list);
        return HttpRequestManager.postRequest(request, new SimpleCallback(callback));
    }

    /**
     * 设置子设备信息
     */
    public static boolean setHubDevices(DeviceItem item, String list, OnHttpResultListener listener) {
        // Same request as updateHubDevices but hands the raw reply to listener.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.relationSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", item.hub_id);
        request.addParam("dev_type", item.hub_type);
        request.addParam("list", list);
        return HttpRequestManager.postRequest(request, listener);
    }

    /**
     * 添加定时设置
     */
    public static boolean setScheduleListType6(String physicalId, String list, OnHttpResultListener listener) {
        // Returns false without posting when there is no valid token; sends the list with
        // schedule_type 6.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.scheduleSetPath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("schedule_type", 6);
            request.addParam("list", list);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    /**
     * Builds the same request as setScheduleListType6.
     */
    public static boolean saveScheduleListType6(String physicalId, String list, OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.scheduleSetPath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("schedule_type", 6);
            request.addParam("list", list);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    /**
     * Reads back the schedule_type 6 list that the two methods above write.
     */
    public static boolean getScheduleListType6(String physicalId, OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.scheduleGetPath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("schedule_type", 6);
            request.addParam("physical_id", physicalId);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    /**
     * 直接修改设备的参数
     */
    public static boolean setDeviceParam(DeviceItem item, String key, String value, ResultListener listener) {
        // Sends value as a String under key, with the type under device_type.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        request.addParam("device_type", item.type());
        request.addParam(key, value);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    public static boolean setDeviceIntParam(DeviceItem item, String key, int value, ResultListener listener) {
        // Int variant of setDeviceParam that sends the type under dev_type instead of device_type.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        request.addParam("dev_type", item.type());
        request.addParam(key, value);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    /**
     * 直接修改设备参数，deviceType为-1时不发送
     */
    public static boolean setDeviceParamByKey(String physicalId, int deviceType, String key, int value, ResultListener listener) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", physicalId);

        if (deviceType != -1) {
            request.addParam("dev_type", deviceType);
        }

        request.addParam(key, value);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    public static boolean setGroupOption(DeviceItem item, String key, int value, ResultListener listener) {
        // Posts to the user-manager host and sends the item's physical_id as gid, so item is
        // expected to be a group entry.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, UrlConfig.groupSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("gid", item.physical_id);
        request.addParam(key, value);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    public static void setMotionTrace(String physicalId, int motionTrace, final OnHttpResultListener listener) {
        // Returns nothing, so the caller cannot learn whether the post started; listener must be
        // non-null, because the wrapper calls it unconditionally.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", physicalId);
        request.addParam("motion_trace", motionTrace);
        HttpRequestManager.postRequest(request, new OnHttpResultListener() {
            @Override
            public void onHttpResult(int rspCode, JSONObject response) {
                listener.onHttpResult(rspCode, response);
            }
        });
    }

    public static boolean setAlarmInterval(String physicalId, int interval, OnHttpResultListener listener) {
        // Returns false without posting when there is no valid token; sends only alarm_interval
        // besides the id.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyPath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("alarm_interval", interval);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    public static boolean setAlarmDuration(String physicalId, int duration, OnHttpResultListener listener) {
        // Same pattern as setAlarmInterval for alarm_duration.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyPath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("alarm_duration", duration);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    public static void setOnvifPassword(String physicalId, String password, OnHttpResultListener listener) {
        // Returns nothing: without a valid token nothing is posted and the caller is not told; the
        // post's result is also discarded.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/device_modify");
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("onvif_passwd", password);
            HttpRequestManager.postRequest(request, listener);
        }
    }

    public static void setOnvifSwitch(String physicalId, int onvifSwitch, OnHttpResultListener listener) {
        // Same void pattern as setOnvifPassword for onvif_switch.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/device_modify");
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("onvif_switch", onvifSwitch);
            HttpRequestManager.postRequest(request, listener);
        }
    }

    public static boolean getPresetTriggers(DeviceItem item, OnHttpResultListener listener) {
        // The DeviceItem form of getPresetTriggersById, sending the item's physical_id as hub_id.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.ptPresetTriggersPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", item.physical_id);
        return HttpRequestManager.postRequest(request, listener);
    }

    public static boolean startAddRelationListen(boolean mNeedRethink, String physicalId, int subDevType, OnHttpResultListener listener) {
        // The token that must be valid depends on the platform: LoginManager when mNeedRethink is
        // true, OldPlatformLoginManager otherwise; the host and token sent follow the same choice.
        if ((mNeedRethink && LoginManager.hasValidToken()) || (!mNeedRethink && OldPlatformLoginManager.isTokenValid())) {
            HttpRequest request = new HttpRequest(mNeedRethink ? HostType.HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, UrlConfig.addRelationListenPath);
            request.addParam("token", mNeedRethink ? LoginManager.getToken() : OldPlatformLoginManager.getTokenId());
            request.addParam("hub_id", physicalId);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    public static boolean getNewAccessList(boolean mNeedRethink, String physicalId, int subDevType, ListIntListener listener) {
        // Same platform rule as startAddRelationListen; the reply is parsed into NewAccessInfo
        // entries.
        if ((mNeedRethink && LoginManager.hasValidToken()) || (!mNeedRethink && OldPlatformLoginManager.isTokenValid())) {
            HttpRequest request = new HttpRequest(mNeedRethink ? HostType.HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, UrlConfig.addRelationGetPath);
            request.addParam("token", mNeedRethink ? LoginManager.getToken() : OldPlatformLoginManager.getTokenId());
            request.addParam("hub_id", physicalId);
            return HttpRequestManager.postRequest(request, new ListWithExtraCallback(NewAccessInfo.class, listener));
        }
        return false;
    }

    public static boolean getAddingDeviceList(boolean mNeedRethink, ListIntListener listener) {
        // The validity check is always on LoginManager, even when mNeedRethink is false and the
        // old-platform token is sent, which goes under tokenid rather than token.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(mNeedRethink ? HostType.HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, UrlConfig.addingDevsPath);
            if (mNeedRethink) {
                request.addParam("token", LoginManager.getToken());
            } else {
                request.addParam("tokenid", OldPlatformLoginManager.getTokenId());
            }
            return HttpRequestManager.postRequest(request, new ListWithExtraCallback(AddingDeviceItem.class, listener));
        }
        return false;
    }

    public static boolean setScheduleList(String physicalId, int buzzerMode, String list, OnHttpResultListener listener) {
        // Returns false without posting when there is no valid token; sends the list with
        // schedule_type 7, the type getScheduleSettings reads back.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/schedule_set");
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("schedule_type", 7);
            request.addParam("list", list);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    public static boolean setModeScheduleList(String physicalId, int buzzerMode, String list, OnHttpResultListener listener) {
        // Builds the same schedule_type 7 request as setScheduleList.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/schedule_set");
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("schedule_type", 7);
            request.addParam("list", list);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    public static boolean setBuzzerScheduleList(String physicalId, int buzzerMode, String list, OnHttpResultListener listener) {
        // Builds the same schedule_type 7 request as setScheduleList.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/schedule_set");
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("schedule_type", 7);
            request.addParam("list", list);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    public static boolean getDoorChimeList(final String physical_id, int triggerType, ListListener listener) {
        // triggerType is sent under dev_type; the reply is parsed into DoorChimeInfo entries.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.devTriggerGetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", physical_id);
        request.addParam("dev_type", triggerType);
        return HttpRequestManager.postRequest(request, new ListCallback(DoorChimeInfo.class, listener));
    }

    public static boolean setDeviceTrigger(String physicalId, int devType, String triggerDeviceId, int triggerDeviceType, int triggerOn, ResultListener listener) {
        // Links a trigger device to physicalId; triggerOn is sent as trigger_on.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.devTriggerSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", physicalId);
        request.addParam("dev_type", devType);
        request.addParam("trigger_device_id", triggerDeviceId);
        request.addParam("trigger_device_type", triggerDeviceType);
        request.addParam("trigger_on", triggerOn);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    public static boolean setAccessTrigger(AccessItem subdevice, AccessItem item, int on, ResultListener listener) {
        // subdevice is the target, sent as physical_id, and item is the trigger, sent by id and
        // device_type.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.slAlarmerSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", subdevice.physical_id);
        request.addParam("trigger_physical_id", item.physical_id);
        request.addParam("trigger_device_type", item.device_type);
        request.addParam("trigger_on", on);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    public static boolean setAccessTriggerDevice(AccessItem front, DeviceItem item, int on, ResultListener listener) {
        // Same endpoint as setAccessTrigger, with a DeviceItem trigger whose type comes from
        // type().
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.slAlarmerSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", front.physical_id);
        request.addParam("trigger_physical_id", item.physical_id);
        request.addParam("trigger_device_type", item.type());
        request.addParam("trigger_on", on);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    /**
     * 设置预设位操作
     */
    public static boolean setPresetOn(DeviceItem item, String name, int on, final ResultListener listener) {
        // Presets are keyed by the camera's physical_id sent as hub_id; op_type set with preset_on
        // creates or updates the named preset.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.ptPresetSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", item.physical_id);
        request.addParam("op_type", "set");
        request.addParam("preset_name", name);
        request.addParam("preset_on", on);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    /**
     * 删除预设位操作
     */
    public static boolean deletePreset(DeviceItem item, String name, ResultListener listener) {
        // Same endpoint as setPresetOn, with op_type del and no preset_on.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.ptPresetSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", item.physical_id);
        request.addParam("op_type", "del");
        request.addParam("preset_name", name);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    /**
     * 获取预设位列表
     */
    public static boolean getPresetList(DeviceItem item, final ListResultListener listener) {
        // Reads the camera's presets and parses them into PresetItem entries.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.ptPresetGetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", item.physical_id);
        return HttpRequestManager.postRequest(request, new ListWithExtraCallback(PresetItem.class, listener));
    }

    public static boolean getPresetPositionList(String physicalId, OnHttpResultListener listener) {
        // Returns false without posting when there is no valid token; the reply is passed through
        // raw.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/preset_pos_list");
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    public static boolean reorderPresetPositions(String physicalId, String ids, OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            // pp_ids is the caller's id list, and op_type reorder shares the endpoint with
            // deletePresetPositions.
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/preset_pos_change");
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("pp_ids", ids);
            request.addParam("op_type", "reorder");
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    public static boolean deletePresetPositions(String physicalId, String ids, OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            // Same endpoint and id list as reorderPresetPositions, with op_type delete.
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/preset_pos_change");
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("pp_ids", ids);
            request.addParam("op_type", "delete");
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    /**
     * Reads a sensor's temperature (flag 1) or humidity (flag 2) history.
     */
    public static boolean getWeatherHistory(String physicalId, int type, int start, int count, int readingFlag, int channelId, int startTime, int endTime, OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            // readingFlag goes out under the flag key. start_time and end_time are sent as the ints
            // passed in.
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.pivotWeatherListPath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("start", start);
            request.addParam("count", count);
            request.addParam("type", type);
            request.addParam("channel_id", channelId);
            request.addParam("flag", readingFlag);
            request.addParam("start_time", startTime);
            request.addParam("end_time", endTime);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    /**
     * alexa操作
     */
    public static boolean getAlexaAppUrl(OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            // The Alexa calls here post to the access host with only the token, except
            // linkAlexaAccount, which adds code and state; each returns false without posting when
            // there is no valid token.
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, "/alexa/alexa_app_url");
            request.addParam("token", LoginManager.getToken());
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    /**
     * alexa操作
     */
    public static boolean getAlexaFallbackUrl(OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, "/alexa/fallback_url");
            request.addParam("token", LoginManager.getToken());
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    /**
     * alexa操作
     */
    public static boolean getAlexaStatus(OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, "/alexa/status");
            request.addParam("token", LoginManager.getToken());
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    /**
     * alexa操作
     */
    public static boolean linkAlexaAccount(String code, String state, OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            // code and state are sent as given; the reply goes to listener raw.
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, "/alexa/link_account");
            request.addParam("token", LoginManager.getToken());
            request.addParam("code", code);
            request.addParam("state", state);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    /**
     * alexa操作
     */
    public static boolean unlinkAlexaAccount(OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, "/alexa/unlink_account");
            request.addParam("token", LoginManager.getToken());
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    /**
     * 获取作为被连接设备获取的主动控制设备
     */
    public static boolean getPassiveDeviceList(DeviceItem item, ListResultListener listener) {
        // Uses the item as the hub, sending its physical_id and type, and parses the relations
        // into AccessItem entries.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.relationListPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", item.physical_id);
        request.addParam("dev_type", item.type());
        ListWithExtraCallback call = new ListWithExtraCallback(AccessItem.class, listener);
        return HttpRequestManager.postRequest(request, call);
    }

    /**
     * 获取当前设备的主动连接设备，physicalID为null或triggerType为-1时不发送
     */
    public static boolean getPassiveDevices(String hub_id, int subType, String physicalID, int triggerType, ListResultListener listener) {
        // Unlike getPassiveDeviceList, no dev_type is sent, and the passive filters are added only
        // when given.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.relationListPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", hub_id);

        if (physicalID != null) {
            request.addParam("passive_id", physicalID);
        }

        if (triggerType != -1) {
            request.addParam("passive_type", triggerType);
        }
        ListWithExtraCallback call = new ListWithExtraCallback(AccessItem.class, listener);
        return HttpRequestManager.postRequest(request, call);
    }

    /**
     * 判断是否需要升级
     */
    public static boolean checkFirmwareUpgrade(String deviceSubID, boolean isNeedNotFrp, OnHttpResultListener onCallBack) {
        if (LoginManager.hasValidToken()) {
            // Returns false without posting when there is no valid token; deviceSubID is sent as
            // physical_id.
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_UPGRADE, UrlConfig.upgradeGetStPath, true);
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", deviceSubID);
            return HttpRequestManager.postRequest(request, onCallBack);
        }
        return false;
    }

    /**
     * 升级
     * 
     * @param physicalId
     *            升级目标id
     * @param passiveId
     *            从属id，为空时不发送
     * @param version_latest
     *            期望更新到的版本
     * @param updateUrl
     *            更新地址
     * @param updateUrls
     *            更新地址列表，仅新平台发送
     * @param mNeedRethink
     *            是否请求新平台
     * @param onCallBack
     */
    public static boolean upgradeDevice(String physicalId, String passiveId, String version_latest, String updateUrl, String updateUrls, boolean mNeedRethink, OnHttpResultListener onCallBack) {
        if (LoginManager.hasValidToken()) {
            Log.e("aaa", "平台============  " + mNeedRethink);
            // mNeedRethink true selects the old app host with devUpdatePath and the old-platform
            // tokenid, false selects the device-manager host with deviceUpgradePath and the
            // LoginManager token; the validity check is on LoginManager either way.
            HttpRequest request = new HttpRequest(mNeedRethink ? HostType.HOST_TYPE_OLD_APP : HostType.HOST_TYPE_DEVICE_MGR, mNeedRethink ? UrlConfig.devUpdatePath : UrlConfig.deviceUpgradePath);
            if (mNeedRethink) {
                LoginInfo loginInfo = OldPlatformLoginManager.getLoginInfo();
                // When there is no old-platform login info, the request is posted without any
                // token key.
                if (loginInfo != null) {
                    request.addParam("tokenid", loginInfo.mTokenID);
                }
            } else {
                request.addParam("token", LoginManager.getToken());
            }

            request.addParam("physical_id", physicalId);

            if (!TextUtils.isEmpty(passiveId)) {
                request.addParam("passive_id", passiveId);
            }

            // update_urls is sent only when it is non-empty and mNeedRethink is false.
            if (!TextUtils.isEmpty(updateUrls) && !mNeedRethink) {
                request.addParam("update_urls", updateUrls);
            }
            // Both values are always added, even when empty.
            request.addParam("version_latest", version_latest);
            request.addParam("update_url", updateUrl);
            Log.e("aaa", "升级链接   " + request.buildUrl());
            return HttpRequestManager.postRequest(request, onCallBack);
        }
        return false;
    }

    /**
     * 检测升级
     */
    public static boolean checkUpgrade(String devs, OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            // Any one of the three brand checks switches both the host and the path; otherwise the
            // request goes to HOST_TYPE_UPGRADE with devsCheckPath. pass is always 1.
            boolean isLeftriceBrand = BrandConfig.isLeftriceBrand() || BrandConfig.isCartuBrand() || BrandConfig.isSggBrand();
            HostType hostType = !isLeftriceBrand ? HostType.HOST_TYPE_UPGRADE : HostType.HOST_TYPE_UPGRADE_Leftrice_checkupgrade;
            String urlPath = !isLeftriceBrand ? UrlConfig.devsCheckPath : UrlConfig.checkUpgradePath;
            HttpRequest request = new HttpRequest(hostType, urlPath, true);
            request.addParam("token", LoginManager.getToken());
            request.addParam("pass", 1);
            request.addParam("devs", devs);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    public static boolean getAlarmers(String devlist, OnHttpResultListener listener) {
        // devlist is sent as physical_id.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.slAlarmerGetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", devlist);
        return HttpRequestManager.postRequest(request, listener);
    }

    /**
     * 设备操作
     */
    public static boolean setDeviceOperation(String physicalId, int subType, int opType, OnHttpResultListener listener) {
        // Posts to deviceResetPath, with opType and subType sent as op_type and dev_type.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceResetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", physicalId);
        request.addParam("op_type", opType);
        request.addParam("dev_type", subType);
        return HttpRequestManager.postRequest(request, listener);
    }

    /**
     * 按列表重置用户状态
     */
    public static boolean resetDeviceMode(int modeType, final ResultListener listener) {
        if (LoginManager.hasValidToken()) {
            // Returns false without posting when there is no valid token; listener receives only
            // the response code.
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, UrlConfig.deviceModeResetPath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("mode_type", modeType);
            return HttpRequestManager.postRequest(request, new OnHttpResultListener() {
                @Override
                public void onHttpResult(int rspCode, JSONObject response) {
                    if (listener != null) {
                        listener.onResult(rspCode);
                    }
                }
            });
        }
        return false;
    }

    public static boolean getUserModeList(String physical_id, int modeType, OnHttpResultListener listener) {
        // Same request as getDeviceModeList, but the raw reply goes to listener without parsing.
        if (LoginManager.hasValidToken()) {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, UrlConfig.deviceModeGetPath);
            request.addParam("token", LoginManager.getToken());
            if (!TextUtils.isEmpty(physical_id)) {
                request.addParam("physical_id", physical_id);
            }
            if (-1 != modeType) {
                request.addParam("mode_type", modeType);
            }
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    public static boolean getDeviceDetail(String physicalId, OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            // Returns false without posting when there is no valid token; an empty physicalId is
            // left out.
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceDetailPath);
            request.addParam("token", LoginManager.getToken());
            if (!TextUtils.isEmpty(physicalId)) {
                request.addParam("physical_id", physicalId);
            }

            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    public static boolean getLiveVideoUrl(String physicalId, int isPlayLiveVideo, int channelId, int urlType, OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            // Same endpoint as getDeviceDetail, adding the live-play flag, channel and media type.
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceDetailPath);
            request.addParam("token", LoginManager.getToken());
            if (!TextUtils.isEmpty(physicalId)) {
                request.addParam("physical_id", physicalId);
            }
            request.addParam("is_play_live_video", isPlayLiveVideo);
            request.addParam("channel_id", channelId);
            request.addParam("media_type", urlType);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    /**
     * 删除用户设备列表
     */
    public static boolean deviceDeleteList(String physicalId, final ResultListener listener) {
        // The string is sent under physical_ids, so the caller can pass a list of ids.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceDelPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_ids", physicalId);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    /**
     * 删除设备分享列表
     */
    public static boolean deviceDeleteShare(String id, final ResultListener listener) {
        // The string is sent under ids.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.shareDelPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("ids", id);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    public static boolean deviceClear(String physicalIdList, OnHttpResultListener listener) {
        // Uses the user-manager host and sends the list under physical_id_list.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, UrlConfig.deviceClearPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id_list", physicalIdList);
        return HttpRequestManager.postRequest(request, listener);
    }

    /** Shares devices: list is the JSON array of share entries (device, account, permission). */
    public static boolean shareDevices(String list, ResultListener listener) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.shareAddPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("list", list);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    public static boolean setDeviceLanguage(String list, ResultListener listener) {
        // An empty or null list returns false without posting. The language sent is the app's
        // current one from CydedexApp.
        if (TextUtils.isEmpty(list)) {
            return false;
        }
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceLanguagePath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("language", CydedexApp.getLanguageCode());
        request.addParam("list", list);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    public static boolean addDevices(boolean mNeedRethink, String physicalId, OnHttpResultListener listener) {

        // Same platform switch as addHubDevices; physicalId is sent under list, and no token
        // validity is checked.
        HttpRequest request = new HttpRequest(mNeedRethink ? HostType.HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, UrlConfig.deviceAddPath);
        request.addParam("token", mNeedRethink ? LoginManager.getToken() : OldPlatformLoginManager.getTokenId());
        request.addParam("list", physicalId);
        return HttpRequestManager.postRequest(request, listener);
    }

    public static boolean createGroup(boolean mNeedRethink, String gname, String physicalId, OnHttpResultListener listener) {

        // Same platform switch; physical_ids is always sent, even when empty.
        HttpRequest request = new HttpRequest(mNeedRethink ? HostType.HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, UrlConfig.groupAddPath);
        request.addParam("token", mNeedRethink ? LoginManager.getToken() : OldPlatformLoginManager.getTokenId());
        request.addParam("gname", gname);
        request.addParam("physical_ids", physicalId);
        return HttpRequestManager.postRequest(request, listener);
    }

    public static boolean addGroup(String gname, String physicalId, OnHttpResultListener listener) {
        // Device-manager host only, on groupAddAltPath; physical_ids is left out when empty.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.groupAddAltPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("gname", gname);

        if (!TextUtils.isEmpty(physicalId)) {
            request.addParam("physical_ids", physicalId);
        }
        return HttpRequestManager.postRequest(request, listener);
    }

    public static boolean deleteGroup(String gid, OnHttpResultListener listener) {
        // Posts to groupDelPath and passes the raw reply through; deleteGroupForResult uses
        // groupDeletePath and reports only the result.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.groupDelPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("gid", gid);
        return HttpRequestManager.postRequest(request, listener);
    }

    public static boolean deleteGroupForResult(String gid, ResultListener listener) {
        // Alternative group delete on groupDeletePath, wrapped in SimpleCallback.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.groupDeletePath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("gid", gid);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    public static boolean updateGroup(String physicalId, String gname, String list, OnHttpResultListener listener) {
        // physicalId is sent as gid; an empty gname is left out, while physical_ids is always
        // sent.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.groupSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("gid", physicalId);

        if (!TextUtils.isEmpty(gname)) {
            request.addParam("gname", gname);
        }
        request.addParam("physical_ids", list);
        return HttpRequestManager.postRequest(request, listener);
    }

    public static boolean getConnectedDevices(DeviceItem item, OnHttpResultListener listener) {
        if (LoginManager.hasValidToken()) {
            // Returns false without posting when there is no valid token.
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.connectedDevGetPath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", item.physical_id);
            return HttpRequestManager.postRequest(request, listener);
        }
        return false;
    }

    public static boolean getCloudValidDays(DeviceItem item, final ItemListener listener) {
        // Sends the item's channel_id with its id; listener must be non-null, because it is called
        // for every reply.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.cloudValidDayPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        request.addParam("channel_id", item.channel_id);
        return HttpRequestManager.postRequest(request, new OnHttpResultListener() {
            @Override
            public void onHttpResult(int rspCode, JSONObject response) {
                CloudVaildDay item = null;
                try {
                    // fails when the response carries no data array
                    response.getJSONArray("data");
                    // listener is always called; the item is null when the data array is missing
                    // or parsing fails.
                    item = ParcelableItem.createFromJson(CloudVaildDay.class, response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onItem(rspCode, item);
            }
        });
    }

    /**
     * 发送带token的请求，参数只取String、Integer和Long类型的值
     */
    public static boolean postWithParams(HostType hostType, String path, HashMap params, OnHttpResultListener listener) {
        // The token is added first; the entries of params follow in HashMap iteration order, which
        // is not fixed.
        HttpRequest request = new HttpRequest(hostType, path);
        addTokenParam(request);
        // Each key is cast to String, so a map with a non-String key throws before anything is
        // posted.
        for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value != null) {
                // Example: {"a":1, "b":true, "c":null} sends token and a=1 only, because the
                // Boolean and the null value are skipped.
                if (value instanceof String) {
                    request.addParam(key, (String) value);
                    continue;
                }
                if (value instanceof Integer) {
                    request.addParam(key, (Integer) value);
                    continue;
                }
                if (value instanceof Long) {
                    request.addParam(key, (Long) value);
                }
            }
        }
        return HttpRequestManager.postRequest(request, listener);
    }

    public static boolean getScheduleSettings(String physicalId, OnHttpResultListener observer) {
        if (LoginManager.hasValidToken()) {
            // Returns false without posting when there is no valid token; reads the schedule_type
            // 7 settings that setScheduleList and its twins write.
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/schedule_get");
            request.addParam("token", LoginManager.getToken());
            request.addParam("physical_id", physicalId);
            request.addParam("schedule_type", 7);
            return HttpRequestManager.postRequest(request, observer);
        }
        return false;
    }

    public static boolean queryDeviceModel(String deviceModel, String physicalId, OnHttpResultListener listener) {
        // Each filter is left out when empty, so with both empty only the token is sent.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.devAddInfoPath);
        request.addParam("token", LoginManager.getToken());
        if (!TextUtils.isEmpty(deviceModel)) {
            request.addParam("device_model", deviceModel);
        }
        if (!TextUtils.isEmpty(physicalId)) {
            request.addParam("physical_id", physicalId);
        }
        return HttpRequestManager.postRequest(request, listener);
    }

    public static boolean startApMode(boolean mNeedRethink, int deviceCount, String physicalId, ListStringListener listener) {
        // Same token rule as startAddRelationListen, but mNeedRethink true uses the HOST_TYPE_ZINK
        // host; the reply is parsed into JsonItem entries for the string listener.
        if ((mNeedRethink && LoginManager.hasValidToken()) || (!mNeedRethink && OldPlatformLoginManager.isTokenValid())) {
            HttpRequest request = new HttpRequest(mNeedRethink ? HostType.HOST_TYPE_ZINK : HostType.HOST_TYPE_OLD_APP, UrlConfig.apModePath);
            request.addParam("token", mNeedRethink ? LoginManager.getToken() : OldPlatformLoginManager.getTokenId());
            request.addParam("physical_id", physicalId);
            request.addParam("device_count", deviceCount);
            return HttpRequestManager.postRequest(request, new ListWithExtraCallback(JsonItem.class, listener));
        }
        return false;
    }
}
