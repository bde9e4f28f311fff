/*
 * Caches one device's schedule list and builds the JSON arrays used to change it, alongside
 * helpers that post single device settings. loadSchedules fills the shared schedules field.
 * findScheduleById, updateScheduleJson, filterScheduleJson, buildScheduleJson and
 * updateScheduleEnabled all read that field, so until a load succeeds they find nothing or
 * serialize an empty list. The setting methods either send token, physical_id and one named value
 * to the device-modify path or call DeviceApi, and they report through the caller's listener or a
 * small callback. waitForLowPowerMode polls through a DeviceAccSetEngine on a Timer and reports
 * exactly one outcome.
 */
package app.schedule2;

import android.util.Log;

import com.cydedex.engine.DeviceAccSetEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;

import app.api.DeviceApi;

import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.http.UrlConfig.HostType;

public class ScheduleManager {
    /**
     * Start time of the latest waitForLowPowerMode call. Every pending wait measures its 5000 ms
     * timeout from this one field, so a new call also pushes back the deadline of any earlier wait
     * still running.
     */
    long lastUpdateTime;
    /**
     * Created eagerly. getInstance always returns this object, so every caller shares the same
     * schedule cache.
     */
    private static ScheduleManager INSTANCE = new ScheduleManager();
    /**
     * Null when nothing has been loaded, or when the last load failed or returned no rows;
     * otherwise a non-empty list. Only loadSchedules replaces the list object.
     */
    private ScheduleList schedules;

    public interface ScheduleListCallback {
        void onSchedulesLoaded(ScheduleList scheduleList);
    }

    public interface ConnectCallback {
        void onConnectResult(int result);
    }

    public interface StatusCallback {
        void onStatus(int status);
    }

    public static ScheduleManager getInstance() {
        return INSTANCE;
    }

    /**
     * The result code and response reach the caller's listener unchanged. The boolean returned by
     * postRequest is dropped here, unlike in the sensitivity setters.
     */
    public void setMotionDetection(String physicalId, int value, HttpRequestManager.OnHttpResultListener httpResultListener) {
        HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyPath);
        httpRequest.addParam("token", LoginManager.getToken());
        httpRequest.addParam("physical_id", physicalId);
        httpRequest.addParam("motion_detection", value);
        HttpRequestManager.postRequest(httpRequest, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                httpResultListener.onHttpResult(code, response);
            }
        });
    }

    /**
     * Scans the list in order and returns the first entry whose id matches by content. Any
     * exception yields null. For example, with a non-empty cache a null scheduleId makes
     * contentEquals throw, so the caller sees null just as it would for no match.
     */
    public ScheduleEntry findScheduleById(String scheduleId) {
        try {
            if (this.schedules == null || this.schedules.getItems().isEmpty()) {
                return null;
            }
            for (ScheduleEntry scheduleEntry : (List<ScheduleEntry>) this.schedules.getItems()) {
                if (scheduleEntry.getScheduleId().contentEquals(scheduleId)) {
                    return scheduleEntry;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns whether postRequest accepted the request. On success the callback echoes the
     * requested sensitivity, otherwise it gets -1, so a requested value of -1 cannot be told apart
     * from a failure.
     */
    public boolean setHumanSensitivity(String physicalId, final int sensitivity, final StatusCallback statusCallback) {
        HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyPath);
        httpRequest.addParam("token", LoginManager.getToken());
        httpRequest.addParam("physical_id", physicalId);
        httpRequest.addParam("human_sensitivity", sensitivity);
        return HttpRequestManager.postRequest(httpRequest, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                Log.e("aaa", "设置结果是   " + response.toString());
                if (ErrorCodes.isSuccess(code)) {
                    statusCallback.onStatus(sensitivity);
                } else {
                    statusCallback.onStatus(-1);
                }
            }
        });
    }

    public void setHumanDetection(String physicalId, int value, HttpRequestManager.OnHttpResultListener httpResultListener) {
        HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyPath);
        httpRequest.addParam("token", LoginManager.getToken());
        httpRequest.addParam("physical_id", physicalId);
        httpRequest.addParam("human_detection", value);
        // Sends a fixed dev_type, as setNightVision does; the motion and sensitivity setters do
        // not send it.
        httpRequest.addParam("dev_type", 36);
        HttpRequestManager.postRequest(httpRequest, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                httpResultListener.onHttpResult(code, response);
            }
        });
    }

    /**
     * The callback gets 0 on success and -1 otherwise, not the requested interval.
     */
    public void setAlarmInterval(String physicalId, int interval, final StatusCallback statusCallback) {
        DeviceApi.setAlarmInterval(physicalId, interval, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                if (ErrorCodes.isSuccess(code)) {
                    statusCallback.onStatus(0);
                } else {
                    statusCallback.onStatus(-1);
                }
            }
        });
    }

    /**
     * Parses every row before touching the cache. Each row must carry on_at, off_at, repeat_day,
     * schedule_owner_id, schedule_user_id, schedule_id, is_limit and use_on; flag is optional. One
     * missing or mistyped key throws JSONException and discards the whole list: with three rows
     * where the second lacks is_limit, the result is null, not one entry. A failed request code,
     * an empty data array and a parse error all clear the cache and pass null, so callers cannot
     * tell these cases apart.
     */
    public void loadSchedules(String physicalId, final ScheduleListCallback callback) {
        DeviceApi.getScheduleListType6(physicalId, (code, response) -> {
            if (!ErrorCodes.isSuccess(code)) {
                this.schedules = null;
                callback.onSchedulesLoaded(null);
                return;
            }
            ScheduleList scheduleList = new ScheduleList();
            try {
                JSONArray array = response.getJSONArray("data");
                if (array.length() > 0) {
                    List items = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        ScheduleEntry scheduleEntry = new ScheduleEntry();
                        scheduleEntry.setOnAt(item.getString("on_at"));
                        scheduleEntry.setOffAt(item.getString("off_at"));
                        scheduleEntry.setRepeatDay(item.getInt("repeat_day"));
                        if (item.has("flag")) {
                            scheduleEntry.setFlag(item.getString("flag"));
                        }
                        scheduleEntry.setScheduleOwnerId(item.getString("schedule_owner_id"));
                        scheduleEntry.setScheduleUserId(item.getString("schedule_user_id"));
                        scheduleEntry.setScheduleId(item.getString("schedule_id"));
                        scheduleEntry.setIsLimit(item.getInt("is_limit"));
                        scheduleEntry.setUseOn(item.getInt("use_on"));
                        items.add(scheduleEntry);
                    }
                    scheduleList.setItems(items);
                    this.schedules = scheduleList;
                    callback.onSchedulesLoaded(scheduleList);
                    return;
                }
                this.schedules = null;
                callback.onSchedulesLoaded(null);
            } catch (JSONException e) {
                this.schedules = null;
                callback.onSchedulesLoaded(null);
            }
        });
    }

    /**
     * Follows the same flow as setHumanSensitivity, without the log. It echoes the value on
     * success, sends -1 on failure and returns postRequest's boolean.
     */
    public boolean setMotionSensitivity(String physicalId, final int sensitivity, final StatusCallback statusCallback) {
        HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyPath);
        httpRequest.addParam("token", LoginManager.getToken());
        httpRequest.addParam("physical_id", physicalId);
        httpRequest.addParam("motion_sensitivity", sensitivity);
        return HttpRequestManager.postRequest(httpRequest, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                if (ErrorCodes.isSuccess(code)) {
                    statusCallback.onStatus(sensitivity);
                } else {
                    statusCallback.onStatus(-1);
                }
            }
        });
    }

    /**
     * Reports 1 when a config result mentions low_power_ipc, and -1 once more than 5000 ms have
     * passed since lastUpdateTime. The device-detail request is fired and its result ignored.
     * Whichever outcome comes first cancels the task and the timer and destroys the engine, so no
     * further polls follow.
     */
    public void waitForLowPowerMode(final String physicalId, final ConnectCallback connectCallback) {
        this.lastUpdateTime = System.currentTimeMillis();
        DeviceApi.getDeviceDetail(physicalId, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
            }
        });
        final DeviceAccSetEngine deviceAccSetEngine = new DeviceAccSetEngine(physicalId);
        final Timer timer = new Timer();
        // Only the side that wins compareAndSet, either the timer thread or the engine callback,
        // calls the ConnectCallback and destroys the engine. The losing side does nothing, so
        // destroy() is not called twice.
        final AtomicBoolean done = new AtomicBoolean(false);
        // Polls the device configuration every 200 ms until the result arrives or 5 s pass
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - ScheduleManager.this.lastUpdateTime > 5000) {
                    if (done.compareAndSet(false, true)) {
                        connectCallback.onConnectResult(-1);
                        cancel();
                        timer.cancel();
                        deviceAccSetEngine.destroy();
                    }
                    return;
                }
                // Built anew on each poll. Its answer does not come back as a return value; it
                // arrives through the onSetResult callback registered below.
                JSONObject request = new JSONObject();
                try {
                    request.put("op_type", 5);
                    request.put("physical_id", physicalId);
                } catch (JSONException e) {
                }
                if (deviceAccSetEngine != null) {
                    deviceAccSetEngine.getCommonConfig(request.toString());
                }
            }
        };
        timer.schedule(task, 200, 200);
        // The timeout is checked when a result arrives and on each poll, and only one outcome is
        // reported.
        deviceAccSetEngine.createWithCallback(new DeviceAccSetEngine.SetResultCallback() {
            @Override
            public void onSetResult(int code, boolean success, String result) {
                // A result without the marker ends the wait only after the deadline. At 5,200 ms
                // elapsed such a result reports -1; at 3,000 ms it is ignored and polling
                // continues.
                if (result.contains("low_power_ipc") && done.compareAndSet(false, true)) {
                    connectCallback.onConnectResult(1);
                    task.cancel();
                    timer.cancel();
                    if (deviceAccSetEngine != null) {
                        deviceAccSetEngine.destroy();
                    }
                } else if (System.currentTimeMillis() - ScheduleManager.this.lastUpdateTime > 5000
                        && done.compareAndSet(false, true)) {
                    connectCallback.onConnectResult(-1);
                    task.cancel();
                    timer.cancel();
                    if (deviceAccSetEngine != null) {
                        deviceAccSetEngine.destroy();
                    }
                }
            }
        });
    }

    /**
     * Makes two passes over the cache. The first pass edits, in place, the first entry whose id
     * matches, and this change stays in the cache even if the server later rejects it. The second
     * pass serializes every entry with on_at, off_at, repeat_day, schedule_id and use_on; flag,
     * the owner and user ids and is_limit are not sent. With no match the cached rows come back
     * unchanged, and with no cache the result is "[]". The first pass is outside the try, so a
     * null scheduleId with a non-empty cache throws.
     */
    public String updateScheduleJson(String scheduleId, String onAt, String offAt, int repeatDay) {
        JSONArray array = new JSONArray();
        if (!(this.schedules == null || this.schedules.getItems().isEmpty())) {
            for (ScheduleEntry scheduleEntry : (List<ScheduleEntry>) this.schedules.getItems()) {
                if (scheduleEntry.getScheduleId().contentEquals(scheduleId)) {
                    scheduleEntry.setOnAt(onAt);
                    scheduleEntry.setOffAt(offAt);
                    scheduleEntry.setRepeatDay(repeatDay);
                    break;
                }
            }
        }
        try {
            if (!(this.schedules == null || this.schedules.getItems().isEmpty())) {
                for (ScheduleEntry scheduleEntry : (List<ScheduleEntry>) this.schedules.getItems()) {
                    JSONObject item = new JSONObject();
                    item.put("on_at", scheduleEntry.getOnAt());
                    item.put("off_at", scheduleEntry.getOffAt());
                    item.put("repeat_day", scheduleEntry.getRepeatDay());
                    item.put("schedule_id", scheduleEntry.getScheduleId());
                    item.put("use_on", scheduleEntry.getUseOn());
                    array.put(item);
                }
            }
        } catch (Exception e) {
        }
        // If serialization throws partway through, the array holds only the entries added before
        // the failure.
        return array.toString();
    }

    public void setNightVision(String physicalId, int value, HttpRequestManager.OnHttpResultListener httpResultListener) {
        HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyPath);
        httpRequest.addParam("token", LoginManager.getToken());
        httpRequest.addParam("physical_id", physicalId);
        httpRequest.addParam("nightvision", value);
        httpRequest.addParam("dev_type", 36);
        HttpRequestManager.postRequest(httpRequest, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                httpResultListener.onHttpResult(code, response);
            }
        });
    }

    /**
     * Output follows cache order, not the order of scheduleIds. An entry is added once per
     * matching id, so ids ["a", "a"] yield entry a twice, and ids with no cached entry are
     * skipped. Elements must be Strings; any other type throws inside the try, leaving only the
     * entries added so far.
     */
    public String filterScheduleJson(ArrayList scheduleIds) {
        JSONArray array = new JSONArray();
        try {
            if (!(this.schedules == null || this.schedules.getItems().isEmpty())) {
                for (ScheduleEntry scheduleEntry : (List<ScheduleEntry>) this.schedules.getItems()) {
                    Iterator it = scheduleIds.iterator();
                    while (it.hasNext()) {
                        if (((String) it.next()).contentEquals(scheduleEntry.getScheduleId())) {
                            JSONObject item = new JSONObject();
                            item.put("on_at", scheduleEntry.getOnAt());
                            item.put("off_at", scheduleEntry.getOffAt());
                            item.put("repeat_day", scheduleEntry.getRepeatDay());
                            item.put("schedule_id", scheduleEntry.getScheduleId());
                            item.put("use_on", scheduleEntry.getUseOn());
                            array.put(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return array.toString();
    }

    /**
     * Uses the same mapping as setAlarmInterval: 0 on success, -1 otherwise.
     */
    public void setAlarmDuration(String physicalId, int duration, final StatusCallback statusCallback) {
        DeviceApi.setAlarmDuration(physicalId, duration, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                if (ErrorCodes.isSuccess(code)) {
                    statusCallback.onStatus(0);
                } else {
                    statusCallback.onStatus(-1);
                }
            }
        });
    }

    /**
     * Serializes every cached entry, then appends one new item with only on_at, off_at and
     * repeat_day; it has no schedule_id or use_on. Two cached entries give a three-item array, and
     * an empty cache gives just the new item. The cache itself is not changed.
     */
    public String buildScheduleJson(String onAt, String offAt, int repeatDay) {
        JSONArray array = new JSONArray();
        try {
            if (!(this.schedules == null || this.schedules.getItems().isEmpty())) {
                for (ScheduleEntry scheduleEntry : (List<ScheduleEntry>) this.schedules.getItems()) {
                    JSONObject item = new JSONObject();
                    item.put("on_at", scheduleEntry.getOnAt());
                    item.put("off_at", scheduleEntry.getOffAt());
                    item.put("repeat_day", scheduleEntry.getRepeatDay());
                    item.put("schedule_id", scheduleEntry.getScheduleId());
                    item.put("use_on", scheduleEntry.getUseOn());
                    array.put(item);
                }
            }
            JSONObject newItem = new JSONObject();
            newItem.put("on_at", onAt);
            newItem.put("off_at", offAt);
            newItem.put("repeat_day", repeatDay);
            array.put(newItem);
        } catch (Exception e) {
        }
        return array.toString();
    }

    /**
     * Sends the whole cached list, with use_on inverted for every entry whose id equals
     * scheduleId. The rule matches ScheduleEntry.toggleUseOn: 0 becomes 1 and any nonzero value
     * becomes 0. The cache keeps the old value, so it differs from the server until the next
     * loadSchedules. A null or unknown id flips nothing, and an empty cache sends "[]".
     */
    public void updateScheduleEnabled(String physicalId, String scheduleId, final StatusCallback statusCallback) {
        JSONArray array = new JSONArray();
        try {
            if (!(this.schedules == null || this.schedules.getItems().isEmpty())) {
                for (ScheduleEntry scheduleEntry : (List<ScheduleEntry>) this.schedules.getItems()) {
                    JSONObject item = new JSONObject();
                    item.put("on_at", scheduleEntry.getOnAt());
                    item.put("off_at", scheduleEntry.getOffAt());
                    item.put("repeat_day", scheduleEntry.getRepeatDay());
                    item.put("schedule_id", scheduleEntry.getScheduleId());
                    if (scheduleEntry.getScheduleId().equals(scheduleId)) {
                        int useOn = 1;
                        if (scheduleEntry.getUseOn() != 0) {
                            useOn = 0;
                        }
                        item.put("use_on", useOn);
                    } else {
                        item.put("use_on", scheduleEntry.getUseOn());
                    }
                    array.put(item);
                }
            }
        } catch (Exception e) {
        }
        DeviceApi.setScheduleListType6(physicalId, array.toString(), new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                Log.e("aaa", "倒转  " + response.toString());
                // Passes the raw result code, unlike the other StatusCallback users, which send a
                // value or -1.
                statusCallback.onStatus(code);
            }
        });
    }
}
