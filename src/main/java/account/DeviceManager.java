/*
 * Keeps an in-memory map of DeviceItem objects keyed by physical_id, backed by a database table
 * that is reached through DaoTaskRunner tasks, and wraps the DeviceApi and DeviceMediaApi calls
 * that read or change devices and groups. Most setters follow one pattern: send the request; on a
 * success code, change fields on the DeviceItem the caller passed; write that item to the map and
 * queue a save; call the caller's callback; then tell every registered DeviceChangeListener.
 * Device and sharing lists are fetched 300 items at a time by loader objects that keep their own
 * offset between requests. Upgrade checks collect pid/ver pairs and post them. ResultCollector
 * then reloads every stored device, and UpgradeInfoTask fills those devices in on a worker thread.
 */
package account;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.newdata.mode.DeviceModeInfo;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.api.DeviceMediaApi;
import app.api.MomentCallbacks;
import app.database.DatabaseHelper;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.CommonUtils;

/**
 * Subclass of DaoTaskRunner, so runTask and getDao carry out the database work. Each runTask call
 * here passes a numeric task code, one argument and an optional ResultCallback that receives a
 * success flag and a result object.
 */
public class DeviceManager extends DaoTaskRunner {
    /**
     * Set once by getInstance and never cleared, so every caller shares the same map and listener
     * set.
     */
    private static DeviceManager instance = null;

    /**
     * Map from physical_id to DeviceItem. fetchDeviceAsync, cacheDevice, saveDevice and
     * PagedDeviceLoader add to it; deleteDevice is the one place that removes an entry.
     */
    private HashMap deviceCache = new HashMap();
    /**
     * DeviceChangeListener objects to be told about changes. addChangeListener,
     * removeChangeListener and the snapshot in notifyDeviceChanged all lock on this set. Because
     * it is a HashSet, registering the same listener twice keeps a single entry.
     */
    private Set listeners = new HashSet();

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private DeviceManager() {}

    /**
     * Double-checked creation. The unlocked null test skips the lock once the instance exists. The
     * second test, inside the lock, stops two threads that both saw null from each building a
     * manager.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * One entry of a batch-add reply: the id, the per-device result code (0 when the server wrote
     * "ok"), and the parsed device. The device is filled in only when that code counts as success
     * and stays null otherwise.
     */
    public static final class DeviceResult {
        public final String physicalId;
        public final int resultCode;
        public DeviceItem item = null;

        public DeviceResult(String physicalId, int resultCode) {
            this.physicalId = physicalId;
            this.resultCode = resultCode;
        }
    }

    /**
     * Runs task code 8 with the id. When the task yields a device, it is stored in the map under
     * the device's own physical_id before the callback gets it. The callback still runs when
     * nothing comes back, and then receives null.
     */
    private void fetchDeviceAsync(String physicalId, final DeviceItemCallback callback) {
        runTask(8, physicalId, new DaoTaskRunner.ResultCallback() {
            @Override
            public void onTaskDone(boolean success, Object result) {
                // Casting null is legal in Java, so this line also works when the task returns
                // nothing; the test below guards the map write.
                DeviceItem item = (DeviceItem) result;
                if (result != null) {
                    deviceCache.put(item.physical_id, item);
                }
                if (callback != null) {
                    callback.onDevice(item);
                }
            }
        });
    }

    /**
     * Returns only what is already in the map. On a miss it returns null at once and starts a
     * background load with no callback. Example: the first call for "A" returns null and queues
     * task 8; once that task stores the item, a second call for "A" returns it.
     */
    public synchronized DeviceItem getDevice(String physicalId) {
        if (TextUtils.isEmpty(physicalId)) {
            return null;
        }
        DeviceItem device = (DeviceItem) deviceCache.get(physicalId);
        if (device == null) {
            loadDevice(physicalId, null);
        }
        return device;
    }

    /**
     * A map hit calls back synchronously, on the caller's thread; a miss goes through
     * fetchDeviceAsync and calls back later. An empty id does nothing and never calls back, yet
     * the method returns true in every case.
     */
    public boolean loadDevice(String physicalId, DeviceItemCallback callback) {
        if (!TextUtils.isEmpty(physicalId)) {
            DeviceItem device = (DeviceItem) deviceCache.get(physicalId);
            if (device != null) {
                if (callback != null) {
                    callback.onDevice(device);
                }
            } else {
                fetchDeviceAsync(physicalId, callback);
            }
        }
        return true;
    }

    /** The name most callers use for {@link #loadDevice}. */
    public boolean getDeviceAsync(String physicalId, DeviceItemCallback callback) {
        return loadDevice(physicalId, callback);
    }

    /**
     * Prefers the dao field inherited from DaoTaskRunner. When that field is null, it asks Ndao
     * for a DeviceItem BaseDao on the shared DatabaseHelper, without assigning the result to the
     * field.
     */
    @Override
    public BaseDao getDao() {
        if (dao != null) {
            return dao;
        }
        return Ndao.getBaseDao(DeviceItem.class, DatabaseHelper.getInstance());
    }

    // Moves the rows of the old device table (dev_id/dev_type columns) into the current schema.
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases older than schema 18 are migrated; newVersion is not consulted.
        if (oldVersion < 18) {
            BaseDao deviceDao = getDao();
            if (deviceDao != null) {
                // Any SQL failure is printed and rethrown, so the upgrade fails as a whole.
                try {
                    // The old table is renamed aside first, so createTable can build the current
                    // layout under the original name. The INSERT then maps dev_id to physical_id
                    // and dev_type to device_type, and copies _id, room_id, create_time and the
                    // JSON column unchanged.
                    db.execSQL("ALTER TABLE " + deviceDao.getTableName() + " RENAME TO " + deviceDao.getTableName() + "_Old");
                    deviceDao.createTable(db);
                    db.execSQL("INSERT INTO " + deviceDao.getTableName()
                            + "(_id,physical_id,room_id,device_type,create_time," + deviceDao.getJsonDataName()
                            + ") SELECT _id,dev_id,room_id,dev_type,create_time," + deviceDao.getJsonDataName() + " FROM "
                            + deviceDao.getTableName() + "_Old");
                    // The _Old copy is dropped only after the INSERT has succeeded.
                    db.execSQL("DROP TABLE " + deviceDao.getTableName() + "_Old");
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Runs task code 1 and hands its List result to the callback. A null result or a null callback
     * means no call at all, so a caller waiting for onResult is not told that the load failed.
     * Always returns true.
     */
    public boolean loadAllDevices(final DeviceListCallback callback) {
        runTask(1, null, new DaoTaskRunner.ResultCallback() {
            @Override
            public void onTaskDone(boolean success, Object result) {
                if (result != null && callback != null) {
                    callback.onResult((List) result);
                }
            }
        });
        return true;
    }

    public boolean refreshDevices(final PagedLoadCallback callback) {
        // Starts a paged download at offset 0 with 300 items per page and request type 131059. The
        // same type goes to PagedDeviceLoader, whose onAllLoaded saves the full list only for that
        // value.
        return DeviceApi.getDeviceList(0, 300, 131059, new PagedDeviceLoader(0, callback, 131059));
    }

    /**
     * Copies the ids into a new list, casting each one to String, so an element of another type
     * throws ClassCastException here. A null list sends no query and never calls back.
     */
    public void queryDevicesByIdList(List ids, final DeviceListCallback callback) {
        if (ids != null) {
            List idList = new ArrayList();
            for (int i = 0; i < ids.size(); i++) {
                idList.add((String) ids.get(i));
            }
            queryDevicesByIds(idList, callback);
        }
    }

    /**
     * ids must not be null, because size() is called before the try block. An empty list yields
     * the text IN () in the query.
     */
    public void queryDevicesByIds(List ids, final DeviceListCallback callback) {
        StringBuilder strBuilder = new StringBuilder();
        // Builds a quoted, comma-separated list and doubles every single quote. Example: ids [a,
        // O'N] give 'a','O''N'. A null element becomes 'null' through String.valueOf.
        for (int i = 0; i < ids.size(); i++) {
            if (i != ids.size() - 1) {
                strBuilder.append("'");
                strBuilder.append(String.valueOf((String) ids.get(i)).replace("'", "''"));
                strBuilder.append("'");
                strBuilder.append(",");
            } else {
                strBuilder.append("'");
                strBuilder.append(String.valueOf((String) ids.get(i)).replace("'", "''"));
                strBuilder.append("'");
            }
        }
        try {
            // An exception while formatting or starting the query is printed and swallowed, and
            // the callback then never runs.
            queryDevicesBySql(String.format("select * FROM %s WHERE %s In (%s);", getDao().getTableName(), "physical_id", strBuilder.toString()), callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the given SQL as task code 2. As in loadAllDevices, the callback sees only a non-null
     * List result. Always returns true.
     */
    public boolean queryDevicesBySql(String sql, final DeviceListCallback callback) {
        runTask(2, sql, new DaoTaskRunner.ResultCallback() {
            @Override
            public void onTaskDone(boolean success, Object result) {
                if (result != null && callback != null) {
                    callback.onResult((List) result);
                }
            }
        });
        return true;
    }

    /**
     * Takes the physical_id of each AccessItem and queries by those ids. A null list sends no
     * query and never calls back.
     */
    public void queryDevicesByAccess(List items, final DeviceListCallback callback) {
        if (items != null) {
            List idList = new ArrayList();
            for (int i = 0; i < items.size(); i++) {
                AccessItem item = (AccessItem) items.get(i);
                idList.add(item.physical_id);
            }
            queryDevicesByIds(idList, callback);
        }
    }

    /**
     * Passes buzzerMode back in the callback whatever the return code is. The cached device is not
     * touched here.
     */
    public boolean setBuzzerMode(DeviceItem item, String subDeviceId, final int buzzerMode, final IntPairCallback callback) {
        return DeviceApi.setBuzzerMode(item, subDeviceId, buzzerMode, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int returnCode) {
                if (callback != null) {
                    callback.onCompleted(returnCode, buzzerMode);
                }
            }
        });
    }

    public boolean addDevicesBatch(boolean batchMode, String deviceId, final RecordListCallback callback) {
        // An empty deviceId returns false, and no request is sent.
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }
        return DeviceApi.addDevices(batchMode, deviceId, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int returnCode, JSONObject response) {
                List records = null;
                try {
                    // Each entry of the data array is handled on its own. An entry that fails to
                    // parse is printed and skipped by the inner catch, and the loop carries on
                    // with the next entry.
                    if (ErrorCodes.isSuccess(returnCode)) {
                        JSONArray jArray = response.getJSONArray("data");
                        for (int i = 0; i < jArray.length(); i++) {
                            try {
                                JSONObject jItem = jArray.getJSONObject(i);
                                // The "result" field is either the string "ok", which maps to 0,
                                // or a number read with getInt. Any other non-numeric string makes
                                // getInt throw, which drops just this entry.
                                DeviceResult result = new DeviceResult(jItem.getString("physical_id"), jItem.getString("result").equals("ok") ? 0 : jItem.getInt("result"));
                                if (ErrorCodes.isSuccess(result.resultCode)) {
                                    result.item = DeviceItem.createFromJson(jItem);
                                    // Task code 5 receives the new device with no callback, so its
                                    // outcome is not reported to anyone.
                                    runTask(5, result.item, null);
                                }
                                // records stays null when the reply has no entry that parses, and
                                // the callback then receives null rather than an empty list.
                                if (records == null) {
                                    records = new ArrayList();
                                }
                                records.add(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                } finally {
                    // Placed in finally, so the callback runs on every path, including a failure
                    // code or a missing data array. It also gets the raw response.
                    if (callback != null) {
                        callback.onRecords(returnCode, records, response);
                    }
                    // Listeners are told only after the caller's callback, and only about entries
                    // whose own result code counts as success. Each of those carries its parsed
                    // item and change type 268435456.
                    if (ErrorCodes.isSuccess(returnCode) && records != null) {
                        Iterator iterator = records.iterator();
                        while (iterator.hasNext()) {
                            DeviceResult deviceResult = (DeviceResult) iterator.next();
                            if (ErrorCodes.isSuccess(deviceResult.resultCode)) {
                                notifyDeviceChanged(deviceResult.physicalId, 268435456, deviceResult.item);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * An empty groupName returns false and sends no request.
     */
    public boolean createGroup(boolean addSync, final String groupName, String physicalIds, final MomentCallbacks.ResultListener callback) {
        if (TextUtils.isEmpty(groupName)) {
            return false;
        }
        return DeviceApi.createGroup(addSync, groupName, physicalIds, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int returnCode, JSONObject response) {
                // On success, the group parsed from data is queued for task code 5 and announced
                // to listeners before the callback runs. A parse error is printed, and the
                // callback still receives the success code.
                if (ErrorCodes.isSuccess(returnCode)) {
                    try {
                        DeviceItem group = DeviceItem.createFromJson(response.getJSONObject("data"));
                        if (group != null) {
                            runTask(5, group, null);
                            notifyDeviceChanged(group.physical_id, 268435456, group);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.onResult(returnCode);
                }
            }
        });
    }

    public boolean updateGroup(final String groupId, final String groupName, String requestBody, final MomentCallbacks.ObjectListener callback) {
        // Both the id and the name must be non-empty, otherwise the method returns false and sends
        // nothing.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(groupName)) {
            return false;
        }
        return DeviceApi.updateGroup(groupId, groupName, requestBody, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int returnCode, JSONObject response) {
                if (ErrorCodes.isSuccess(returnCode)) {
                    try {
                        // The group is rebuilt locally from groupId and groupName alone; the
                        // response body is not read. It is cached, announced and then handed to
                        // the callback. An exception anywhere in this block passes null with the
                        // same return code.
                        DeviceItem group = new DeviceItem(groupId, DeviceModeInfo.DEVICE_TYPE_GROUP);
                        group.gid = groupId;
                        group.gname = groupName;
                        group.device_name = groupName;
                        cacheDevice(group, null);
                        notifyDeviceChanged(group.physical_id, 268435456, group);

                        if (callback != null) {
                            callback.onObject(returnCode, group);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onObject(returnCode, null);
                        }
                    }
                } else if (callback != null) {
                    callback.onObject(returnCode, null);
                }
            }
        });
    }

    /**
     * An empty id returns false without a request. On success the server reply is not read; a
     * placeholder item that holds only the id and the group type is built for the local removal.
     */
    public boolean deleteGroupById(String groupId, final MomentCallbacks.ObjectListener callback) {
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        return DeviceApi.deleteGroup(groupId, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int returnCode, JSONObject response) {
                if (ErrorCodes.isSuccess(returnCode)) {
                    try {
                        DeviceItem group = new DeviceItem(groupId, DeviceModeInfo.DEVICE_TYPE_GROUP);
                        // Task code 4 receives the placeholder, and listeners get change type
                        // 536870912. If either step throws, the exception is printed and the
                        // callback is not called.
                        runTask(4, group, null);
                        notifyDeviceChanged(group.physical_id, 536870912, group);

                        if (callback != null) {
                            callback.onObject(returnCode, group);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (callback != null) {
                    callback.onObject(returnCode, null);
                }
            }
        });
    }

    /**
     * On success, copies value into the field named by key. For some keys it also mirrors the
     * value into one bit of capacity_setting_switch_status. An unknown key changes no field, but
     * the device is still cached and listeners are still told.
     */
    public boolean updateSetting(final DeviceItem device, final String key, final int value, final MomentCallbacks.ResultListener callback) {
        return DeviceApi.setDeviceOptionItem(device, key, value, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int returnCode) {
                if (ErrorCodes.isSuccess(returnCode)) {
                    if (key.equals("device_on")) {
                        device.device_on = value;
                    } else if (key.equals("device_schedule")) {
                        device.device_schedule = value;
                    } else if (key.equals("nightvision")) {
                        device.nightvision = value;
                        // In this method, a nightvision value of 3 clears the bit worth 16 (-17 is
                        // ~16) and any other value sets it; updateDeviceSetting tests for 0
                        // instead.
                        if (device.nightvision == 3) {
                            device.capacity_setting_switch_status &= -17;
                        } else {
                            device.capacity_setting_switch_status |= 16;
                        }
                    } else if (key.equals("imageflip")) {
                        device.imageflip = value;
                        // imageflip drives the bit worth 4: 0 clears it (-5 is ~4), and any other
                        // value sets it.
                        if (device.imageflip == 0) {
                            device.capacity_setting_switch_status &= -5;
                        } else {
                            device.capacity_setting_switch_status |= 4;
                        }
                    } else if (key.equals("chime")) {
                        device.chime = value;
                    } else if (key.equals("use_voice_message")) {
                        device.use_voice_message = value;
                    } else if (key.equals("microwave_switch")) {
                        // When microwave_switch is -1, nothing changes. Otherwise setDetect takes
                        // the value and the bit worth 32 follows it: 0 clears the bit (-33 is
                        // ~32), and any other value sets it.
                        if (device.microwave_switch != -1) {
                            device.setDetect(value);
                            if (value == 0) {
                                device.capacity_setting_switch_status &= -33;
                            } else {
                                device.capacity_setting_switch_status |= 32;
                            }
                        }
                    } else if (key.equals("light_schedule")) {
                        device.light_schedule = value;
                    } else if (key.equals("buzzer_last")) {
                        device.buzzer_last = value;
                    } else if (key.equals("light_switch")) {
                        device.light_switch = value;
                        // light_switch drives the bit worth 1. Example: a status of 7 with
                        // light_switch 0 becomes 6 (7 & -2); with light_switch 1 it becomes 7 | 1
                        // = 7.
                        if (device.light_switch == 0) {
                            device.capacity_setting_switch_status &= -2;
                        } else {
                            device.capacity_setting_switch_status |= 1;
                        }
                    } else if (key.equals("motion_trace")) {
                        device.motion_trace = value;
                    }
                    // The same object the caller passed is changed, cached and saved, so the
                    // caller's reference already shows the new value.
                    cacheDevice(device, null);
                }

                if (callback != null) {
                    callback.onResult(returnCode);
                }
                // Listeners hear of the change, with type -1, only after the caller's callback has
                // run.
                if (ErrorCodes.isSuccess(returnCode)) {
                    notifyDeviceChanged(device.physical_id, -1, device);
                }
            }
        });
    }

    /**
     * Receives the list gathered across all pages. It is null when no page held any entries.
     */
    public interface SharingInfoCallback {
        void onResult(int returnCode, List sharingInfos);
    }

    /**
     * Passes itself again as the listener for each next page, so offset and the gathered list
     * carry over between requests. Each loader serves one loadSharingInfo call.
     */
    class SharingInfoLoader implements MomentCallbacks.ListIntListener {
        private int offset = 0;
        private List sharingItems = null;
        SharingInfoCallback callback;
        private String query;

        public SharingInfoLoader(String userId, SharingInfoCallback callback) {
            this.query = userId;
            this.callback = callback;
        }

        @Override
        public void onResultWithInt(int returnCode, List result, int totalCount) {
            int resultSize = 0;
            // A failed page reports what has been gathered so far, which may be null, together
            // with the failing code, and paging stops.
            if (!ErrorCodes.isSuccess(returnCode)) {
                if (this.callback != null) {
                    this.callback.onResult(returnCode, this.sharingItems);
                    return;
                }
                return;
            }
            if (!CommonUtils.isListEmpty(result)) {
                resultSize = result.size();
                Iterator iterator = result.iterator();
                while (iterator.hasNext()) {
                    SharingInfo info = (SharingInfo) iterator.next();
                    if (sharingItems == null) {
                        sharingItems = new ArrayList();
                    }
                    sharingItems.add(info);
                }
            }
            // More pages are requested while the items seen so far fall short of totalCount.
            // Example with totalCount 650: offset 0 returns 300 (300 < 650); offset 300 returns
            // 300 (600 < 650); offset 600 returns 50, and 650 is not less than 650, so the
            // callback fires.
            if (resultSize + this.offset < totalCount) {
                this.offset += 300;
                DeviceApi.getSharingInfoList(this.query, this.offset, 300, this);
            } else if (this.callback != null) {
                this.callback.onResult(returnCode, this.sharingItems);
            }
        }
    }

    /**
     * An empty userId returns false without a request; otherwise paging starts at offset 0 with a
     * new loader.
     */
    public boolean loadSharingInfo(String userId, SharingInfoCallback callback) {
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        return DeviceApi.getSharingInfoList(userId, 0, 300, new SharingInfoLoader(userId, callback));
    }

    /**
     * A null device or an empty key returns false. Device type 31 goes through the hub call,
     * addressed by hub_id and hub_type, and its reply handler mirrors only imageflip locally.
     * Every other type uses setDeviceOptionItem as updateSetting does, and also accepts
     * device_pilot.
     */
    public boolean updateDeviceSetting(DeviceItem device, String key, final int value, final MomentCallbacks.ResultListener callback) {
        if (device != null && !TextUtils.isEmpty(key)) {
            if (device.type() == 31) {
                String data;
                // The body is a one-entry array, for example [{"physical_id":"X","imageflip":1}].
                // A JSON error is printed, and the request still goes out with whatever the array
                // holds.
                JSONArray jArray = new JSONArray();
                try {
                    JSONObject jItem = new JSONObject();
                    jItem.put("physical_id", device.physical_id);
                    jItem.put(key, value);
                    jArray.put(jItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                data = jArray.toString();
                return DeviceApi.setHubDevicesById(device.hub_id, device.hub_type, data, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int returnCode) {
                        if (ErrorCodes.isSuccess(returnCode)) {
                            if (key.equals("imageflip")) {
                                device.imageflip = value;
                                if (device.imageflip == 0) {
                                    device.capacity_setting_switch_status &= -5;
                                } else {
                                    device.capacity_setting_switch_status |= 4;
                                }
                            }
                            cacheDevice(device, null);
                        }

                        if (callback != null) {
                            callback.onResult(returnCode);
                        }
                        if (ErrorCodes.isSuccess(returnCode)) {
                            notifyDeviceChanged(device.physical_id, -1, device);
                        }
                    }
                });
            }
            return DeviceApi.setDeviceOptionItem(device, key, value, new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int returnCode) {
                    if (ErrorCodes.isSuccess(returnCode)) {
                        if (key.equals("device_on")) {
                            device.device_on = value;
                        } else if (key.equals("device_schedule")) {
                            device.device_schedule = value;
                        } else if (key.equals("nightvision")) {
                            device.nightvision = value;
                            // In this method, a nightvision value of 0 clears the bit worth 16
                            // (-17 is ~16), and any other value sets it.
                            if (device.nightvision == 0) {
                                device.capacity_setting_switch_status &= -17;
                            } else {
                                device.capacity_setting_switch_status |= 16;
                            }
                        } else if (key.equals("imageflip")) {
                            device.imageflip = value;
                            if (device.imageflip == 0) {
                                device.capacity_setting_switch_status &= -5;
                            } else {
                                device.capacity_setting_switch_status |= 4;
                            }
                        } else if (key.equals("chime")) {
                            device.chime = value;
                        } else if (key.equals("use_voice_message")) {
                            device.use_voice_message = value;
                        } else if (key.equals("microwave_switch")) {
                            if (device.microwave_switch != -1) {
                                device.setDetect(value);
                                if (value == 0) {
                                    device.capacity_setting_switch_status &= -33;
                                } else {
                                    device.capacity_setting_switch_status |= 32;
                                }
                            }
                        } else if (key.equals("light_schedule")) {
                            device.light_schedule = value;
                        } else if (key.equals("buzzer_last")) {
                            device.buzzer_last = value;
                        } else if (key.equals("light_switch")) {
                            device.light_switch = value;
                            if (device.light_switch == 0) {
                                device.capacity_setting_switch_status &= -2;
                            } else {
                                device.capacity_setting_switch_status |= 1;
                            }
                        } else if (key.equals("motion_trace")) {
                            device.motion_trace = value;
                        } else if (key.equals("device_pilot")) {
                            if (value == 0) {
                                device.capacity_setting_switch_status &= -65;
                            } else {
                                device.capacity_setting_switch_status |= 64;
                            }
                        }
                        // Caching happens before the callback, and the notification after it, as
                        // in the hub branch above.
                        cacheDevice(device, null);
                    }
                    if (callback != null) {
                        callback.onResult(returnCode);
                    }
                    if (ErrorCodes.isSuccess(returnCode)) {
                        notifyDeviceChanged(device.physical_id, -1, device);
                    }
                }
            });
        }
        return false;
    }

    /**
     * Sends on = 1 and schedule = 0. On success, device_on becomes 1, device_schedule 0 and
     * device_status 1 locally, before the device is cached and announced.
     */
    public boolean turnOn(DeviceItem device, final MomentCallbacks.ResultListener callback) {
        return DeviceApi.setDeviceSchedule(device, 1, 0, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int returnCode) {
                if (ErrorCodes.isSuccess(returnCode)) {
                    device.device_on = 1;
                    device.device_schedule = 0;
                    device.device_status = 1;
                    cacheDevice(device, null);
                }
                if (callback != null) {
                    callback.onResult(returnCode);
                }
                if (ErrorCodes.isSuccess(returnCode)) {
                    notifyDeviceChanged(device.physical_id, -1, device);
                }
            }
        });
    }

    /**
     * A null device or an empty physical_id returns false. Type 31 sends a [{physical_id, mute}]
     * array through updateHubDevices; other types use DeviceApi.setMute.
     */
    public boolean setMute(DeviceItem device, final int value, final MomentCallbacks.ResultListener callback) {
        if (device != null && !TextUtils.isEmpty(device.physical_id)) {
            if (device.type() == 31) {
                JSONArray jArray = new JSONArray();
                try {
                    JSONObject jItem = new JSONObject();
                    jItem.put("physical_id", device.physical_id);
                    jItem.put("mute", value);
                    jArray.put(jItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return DeviceApi.updateHubDevices(device, jArray.toString(), new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int returnCode) {
                        if (ErrorCodes.isSuccess(returnCode)) {
                            // Both branches treat mute the same way: 0 clears the bit worth 2 (-3
                            // is ~2), and any other value sets it.
                            device.mute = value;
                            if (device.mute == 0) {
                                device.capacity_setting_switch_status &= -3;
                            } else {
                                device.capacity_setting_switch_status |= 2;
                            }
                            cacheDevice(device, null);
                        }

                        if (callback != null) {
                            callback.onResult(returnCode);
                        }
                        if (ErrorCodes.isSuccess(returnCode)) {
                            notifyDeviceChanged(device.physical_id, -1, device);
                        }
                    }
                });
            }
            return DeviceApi.setMute(device, value, new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int returnCode) {
                    if (ErrorCodes.isSuccess(returnCode)) {
                        device.mute = value;
                        if (device.mute == 0) {
                            device.capacity_setting_switch_status &= -3;
                        } else {
                            device.capacity_setting_switch_status |= 2;
                        }
                        cacheDevice(device, null);
                    }
                    if (callback != null) {
                        callback.onResult(returnCode);
                    }
                    if (ErrorCodes.isSuccess(returnCode)) {
                        notifyDeviceChanged(device.physical_id, -1, device);
                    }
                }
            });
        }
        return false;
    }

    /**
     * Goes through DeviceMediaApi by physical_id. chime 0 clears the bit worth 8 (-9 is ~8), and
     * any other value sets it.
     */
    public boolean setChime(DeviceItem device, final int value, final MomentCallbacks.ResultListener callback) {
        if (device != null && !TextUtils.isEmpty(device.physical_id)) {
            return DeviceMediaApi.setChime(device.physical_id, value, new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int returnCode) {
                    if (ErrorCodes.isSuccess(returnCode)) {
                        device.chime = value;
                        if (device.chime == 0) {
                            device.capacity_setting_switch_status &= -9;
                        } else {
                            device.capacity_setting_switch_status |= 8;
                        }
                        cacheDevice(device, null);
                    }
                    if (callback != null) {
                        callback.onResult(returnCode);
                    }
                    if (ErrorCodes.isSuccess(returnCode)) {
                        notifyDeviceChanged(device.physical_id, -1, device);
                    }
                }
            });
        }
        return false;
    }

    /**
     * Groups the entries of the reply's data array into lists by their physical_id, keeping reply
     * order within each list. The map always reaches the callback: it is empty on failure, and on
     * a parse error it keeps the entries read before that error.
     */
    public boolean getPushAlarms(String physicalId, int modeType, final AlarmMapCallback callback) {
        return DeviceApi.getUserModeList(physicalId, modeType, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int returnCode, JSONObject response) {
                Map alarmMap = new HashMap();
                try {
                    if (ErrorCodes.isSuccess(returnCode)) {
                        JSONArray jArray = response.getJSONArray("data");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jItem = jArray.getJSONObject(i);
                            PushAlarmItem alarm = PushAlarmItem.createFromJson(jItem);
                            // Example: entries for A, B, A give {A: [a1, a2], B: [b1]}.
                            if (!alarmMap.containsKey(alarm.physical_id)) {
                                alarmMap.put(alarm.physical_id, new ArrayList());
                            }
                            List itemList = (List) alarmMap.get(alarm.physical_id);
                            itemList.add(alarm);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (callback != null) {
                        callback.onAlarms(returnCode, alarmMap);
                    }
                }
            }
        });
    }

    /**
     * Changes local state only, with no server call. share_on is the only key it recognises, but
     * any non-empty key still caches and saves the device. A null device or an empty key returns
     * false.
     */
    public boolean updateLocalSetting(DeviceItem device, String key, int value) {
        if (device == null || TextUtils.isEmpty(key)) {
            return false;
        }
        if (key.equals("share_on")) {
            device.share_on = value;
        }
        cacheDevice(device, null);
        return true;
    }

    /**
     * Loads every stored device and picks the first group whose physical_id matches groupId,
     * ignoring case. That group then fills in its member devices from the same list. The lock
     * covers only starting the load, not the later callback.
     */
    public synchronized boolean findGroup(String groupId, final GroupCallback callback) {
        return loadAllDevices(new DeviceListCallback() {
            @Override
            public void onResult(List list) {
                if (list != null && list.size() > 0) {
                    DeviceItem group = null;
                    Iterator deviceItemIterator = list.iterator();
                    while (deviceItemIterator.hasNext()) {
                        DeviceItem item = (DeviceItem) deviceItemIterator.next();
                        if (item.physical_id.equalsIgnoreCase(groupId) && item.isGroup()) {
                            group = item;
                            break;
                        }
                    }
                    if (group != null) {
                        group.fillDevices(list);
                    }
                    // The callback gets null when no group matches, but it is skipped altogether
                    // when the list is null or empty.
                    if (callback != null) {
                        callback.onGroup(group);
                    }
                }
            }
        });
    }

    /**
     * Runs task code 3 with the device. When the task is done, the map always receives the device.
     * The callback (with 0) and the notification with requestType happen only when the task
     * reports success. Unlike cacheDevice, the map is updated after the save instead of before it.
     */
    public boolean saveDevice(final DeviceItem device, final int requestType, final MomentCallbacks.ResultListener callback) {
        runTask(3, device, new DaoTaskRunner.ResultCallback() {
            @Override
            public void onTaskDone(boolean success, Object result) {
                if (callback != null && success) {
                    callback.onResult(0);
                }
                deviceCache.put(device.physical_id, device);
                if (success) {
                    notifyDeviceChanged(device.physical_id, requestType, device);
                }
            }
        });
        return true;
    }

    /**
     * Puts the device in the map at once, then saves it with task code 3. The callback gets 0 only
     * on success and nothing on failure. A null device throws at the map write.
     */
    public boolean cacheDevice(DeviceItem device, MomentCallbacks.ResultListener callback) {
        deviceCache.put(device.physical_id, device);
        runTask(3, device, new DaoTaskRunner.ResultCallback() {
            @Override
            public void onTaskDone(boolean success, Object result) {
                if (callback != null && success) {
                    callback.onResult(0);
                }
            }
        });
        return true;
    }

    /**
     * An empty id returns false. On success, task code 7 runs a DELETE for the id, with its quotes
     * doubled, and the map entry is removed. The callback follows, and then listeners get type
     * 536870912 with a null device.
     */
    public boolean deleteDevice(String physicalId, final MomentCallbacks.ResultListener callback) {
        if (TextUtils.isEmpty(physicalId)) {
            return false;
        }
        return DeviceApi.deviceDeleteList(physicalId, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int returnCode) {
                if (ErrorCodes.isSuccess(returnCode)) {
                    runTask(7, String.format("delete from %s where physical_id = '%s'", new Object[]{getDao().getTableName(), physicalId.replace("'", "''")}), null);
                    deviceCache.remove(physicalId);
                }
                if (callback != null) {
                    callback.onResult(returnCode);
                }
                if (ErrorCodes.isSuccess(returnCode)) {
                    notifyDeviceChanged(physicalId, 536870912, null);
                }
            }
        });
    }

    /**
     * Deletes by gid on the server. On success, one SQL DELETE covers the gid and every id in
     * members; the map is not changed here. Example: gid g1 and members [d1, d2] give IN
     * ('g1','d1', 'd2').
     */
    public boolean deleteGroup(DeviceItem group, MomentCallbacks.ResultListener callback) {
        final DeviceItem deviceItem = group;
        final MomentCallbacks.ResultListener resultListener = callback;
        if (deviceItem == null) {
            return false;
        }
        return DeviceApi.deleteGroupForResult(deviceItem.gid, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int returnCode) {
                if (ErrorCodes.isSuccess(returnCode)) {
                    StringBuilder strBuilder = new StringBuilder("'" + String.valueOf(deviceItem.gid).replace("'", "''") + "',");
                    for (int i = 0; i < deviceItem.members.size(); i++) {
                        String deviceId = deviceItem.members.get(i);
                        if (i != deviceItem.members.size() - 1) {
                            strBuilder.append("'");
                            strBuilder.append(String.valueOf(deviceId).replace("'", "''"));
                            strBuilder.append("'");
                            strBuilder.append(", ");
                        } else {
                            strBuilder.append("'");
                            strBuilder.append(String.valueOf(deviceId).replace("'", "''"));
                            strBuilder.append("'");
                        }
                    }
                    runTask(7, String.format("DELETE FROM %s WHERE %s In (%s);", new Object[]{getDao().getTableName(), "physical_id", strBuilder.toString()}), null);
                }
                if (resultListener != null) {
                    resultListener.onResult(returnCode);
                }
                // Listeners are told under gid rather than physical_id, with a null device.
                if (ErrorCodes.isSuccess(returnCode)) {
                    notifyDeviceChanged(deviceItem.gid, 536870912, null);
                }
            }
        });
    }

    /**
     * Reads physical_id, state and progress from data when they are present. Missing fields keep
     * "", 0 and 0. A failed call reports those defaults with its return code, and a JSON error
     * keeps whatever was read before it.
     */
    public void getUpgradeProgress(String physicalId, boolean isFromGroup, final UpgradeProgressCallback callback) {
        DeviceApi.checkFirmwareUpgrade(physicalId, isFromGroup, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int returnCode, JSONObject response) {
                String pid = "";
                int state = 0;
                int progress = 0;
                if (ErrorCodes.isSuccess(returnCode)) {
                    try {
                        JSONObject channelObj = response.getJSONObject("data");
                        if (channelObj != null) {
                            if (channelObj.has("physical_id")) {
                                pid = channelObj.getString("physical_id");
                            }
                            if (channelObj.has("state")) {
                                state = channelObj.getInt("state");
                            } else {
                                state = 0;
                            }
                            if (channelObj.has("progress")) {
                                progress = channelObj.getInt("progress");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.onProgress(returnCode, pid, state, progress);
                }
            }
        });
    }

    /**
     * Takes one of three paths. An owned device of device_type 1 reports itself plus the
     * passive_device entries found in the database. A group reports its owned members that are
     * found in the database. Any other owned device reports only itself. With skipNewPlatform,
     * devices for which isNewPlatformDevice is true are left out. Returns true when a path was
     * started, and false otherwise or when an exception is thrown first.
     */
    public boolean uploadDeviceVersions(DeviceItem device, boolean skipNewPlatform, final ResultListCallback callback) {
        try {
            if (1 == device.device_type && device.isOwned()) {
                queryDevicesByAccess(device.passive_device, new DeviceListCallback() {
                    @Override
                    public void onResult(List dbDevices) {
                        try {
                            JSONArray jArray = new JSONArray();
                            Iterator dIter = device.passive_device.iterator();
                            while (dIter.hasNext()) {
                                AccessItem item = (AccessItem) dIter.next();
                                int i = 0;
                                // Linear search of the database rows for this access entry; an
                                // entry with no row is skipped. Example: passive [A, B] with rows
                                // only for B sends B, then the parent device.
                                while (dbDevices != null && i < dbDevices.size()) {
                                    DeviceItem dbItem = (DeviceItem) dbDevices.get(i);
                                    if (item.physical_id.equals(dbItem.physical_id)) {
                                        if (!skipNewPlatform || !dbItem.isNewPlatformDevice()) {
                                            JSONObject jObj = new JSONObject();
                                            jObj.put("pid", dbItem.physical_id);
                                            jObj.put("ver", dbItem.device_version);
                                            jArray.put(jObj);
                                        }
                                        break;
                                    } else {
                                        i++;
                                    }
                                }
                            }
                            // The parent is added last, so it is reported even when none of its
                            // passive devices were found.
                            if (!skipNewPlatform || !device.isNewPlatformDevice()) {
                                JSONObject jObj2 = new JSONObject();
                                jObj2.put("pid", device.physical_id);
                                jObj2.put("ver", device.device_version);
                                jArray.put(jObj2);
                            }
                            // Nothing is sent when every candidate was filtered out, and the
                            // callback then never runs.
                            if (jArray.length() != 0) {
                                DeviceApi.checkUpgrade(jArray.toString(), new ResultCollector(callback));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                return true;
            }
            if (device.isGroup()) {
                // Rows are fetched by members but matched against device.devices, so only devices
                // that appear in both take part.
                queryDevicesByIdList(device.members, new DeviceListCallback() {
                    @Override
                    public void onResult(List dbDevices) {
                        JSONArray jArray = new JSONArray();
                        Iterator dIter = device.devices.iterator();
                        while (dIter.hasNext()) {
                            DeviceItem item = (DeviceItem) dIter.next();
                            int i = 0;
                            while (dbDevices != null && i < dbDevices.size()) {
                                DeviceItem dbItem = (DeviceItem) dbDevices.get(i);
                                if (item.physical_id.equals(dbItem.physical_id)) {
                                    if (!skipNewPlatform || !dbItem.isNewPlatformDevice()) {
                                        // Within a group, only the members the user owns are
                                        // reported; the group's own ownership is not checked.
                                        if (dbItem.isOwned()) {
                                            JSONObject jObj = new JSONObject();
                                            try {
                                                jObj.put("pid", dbItem.physical_id);
                                                jObj.put("ver", dbItem.device_version);
                                                jArray.put(jObj);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    break;
                                } else {
                                    i++;
                                }
                            }
                        }
                        if (jArray.length() != 0) {
                            DeviceApi.checkUpgrade(jArray.toString(), new ResultCollector(callback));
                        }
                    }
                });
                return true;
            }
            // A single device needs ownership, and it must pass the skipNewPlatform filter.
            if ((!skipNewPlatform || !device.isNewPlatformDevice()) && device.isOwned()) {
                checkUpgrade(device.physical_id, device.device_version, callback);
                return true;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return false;
    }

    /**
     * Sends a single {pid, ver} entry. After a JSON error the array is still sent, and it may be
     * empty.
     */
    public void checkUpgrade(String deviceId, String version, ResultListCallback callback) {
        JSONArray jArray = new JSONArray();
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("pid", deviceId);
            jObj.put("ver", version);
            jArray.put(jObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DeviceApi.checkUpgrade(jArray.toString(), new ResultCollector(callback));
    }

    /**
     * Reports every stored device that is not a group and that the user owns. When there are none,
     * nothing is sent and the callback is not called.
     */
    public void reportAllVersions(ResultListCallback callback) {
        loadAllDevices(new DeviceListCallback() {
            @Override
            public void onResult(List dbDevices) {
                if (!CommonUtils.isListEmpty(dbDevices)) {
                    JSONArray jArray = new JSONArray();
                    Iterator dIter = dbDevices.iterator();
                    while (dIter.hasNext()) {
                        DeviceItem dbItem = (DeviceItem) dIter.next();
                        try {
                            if (!dbItem.isGroup() && dbItem.isOwned()) {
                                JSONObject jObj = new JSONObject();
                                jObj.put("pid", dbItem.physical_id);
                                jObj.put("ver", dbItem.device_version);
                                jArray.put(jObj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (jArray.length() > 0) {
                        DeviceApi.checkUpgrade(jArray.toString(), new ResultCollector(callback));
                    }
                }
            }
        });
    }

    /**
     * An empty groupName returns false without a request.
     */
    public boolean createGroupOnServer(final String groupName, String physicalIds, final MomentCallbacks.ObjectListener callback) {
        if (TextUtils.isEmpty(groupName)) {
            return false;
        }
        return DeviceApi.addGroup(groupName, physicalIds, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int returnCode, JSONObject response) {
                if (ErrorCodes.isSuccess(returnCode)) {
                    try {
                        // Only gid is read from the reply. The group item is built from it and
                        // groupName, queued for task code 5, announced, and then returned. A parse
                        // failure is printed, and the callback is not called.
                        String gid = response.getJSONObject("data").getString("gid");
                        DeviceItem group = new DeviceItem(gid, DeviceModeInfo.DEVICE_TYPE_GROUP);
                        group.gid = gid;
                        group.gname = groupName;
                        group.device_name = groupName;
                        runTask(5, group, null);
                        notifyDeviceChanged(group.physical_id, 268435456, group);

                        if (callback != null) {
                            callback.onObject(returnCode, group);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (callback != null) {
                    callback.onObject(returnCode, null);
                }
            }
        });
    }

    /**
     * alarms maps each physical_id to the list of PushAlarmItem entries for that device.
     */
    public interface AlarmMapCallback {
        void onAlarms(int returnCode, Map alarms);
    }

    /**
     * Handles a checkUpgrade reply. On success it reloads all stored devices and hands them, with
     * the reply, to UpgradeInfoListener. The worker thread started there fills results and posts
     * messages back to handler.
     */
    class ResultCollector implements HttpRequestManager.OnHttpResultListener {
        private ResultListCallback listener = null;
        final List results = new ArrayList();
        /**
         * Built with the no-argument Handler constructor, so it binds to the Looper of the thread
         * that creates the collector, and every message is handled on that thread.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100001:
                        if (ResultCollector.this.listener != null) {
                            // results is the same list the worker filled. Messages run in the
                            // order they were sent, so every 100002 re-cache has already run
                            // before this report.
                            ResultCollector.this.listener.onResult(msg.arg1, results);
                            return;
                        }
                        return;
                    case 100002:
                        // Message 100002 carries one device whose upgrade fields were just filled,
                        // and it is cached and saved from the handler's thread.
                        DeviceItem deviceItem = (DeviceItem) msg.obj;
                        cacheDevice(deviceItem, null);
                        return;
                    default:
                        return;
                }
            }
        };

        ResultCollector(ResultListCallback l) {
            this.listener = l;
        }

        @Override
        public void onHttpResult(int returnCode, JSONObject response) {
            // A failure code or a missing body reports the still-empty results list at once, on
            // the thread that delivered the reply.
            if (!ErrorCodes.isSuccess(returnCode) || response == null) {
                if (listener != null) {
                    listener.onResult(returnCode, results);
                    return;
                }
                return;
            }
            // If loadAllDevices yields null or an empty list, UpgradeInfoListener starts no
            // thread, and the listener is never called.
            loadAllDevices(new UpgradeInfoListener(this, response, returnCode));
        }
    }

    /**
     * value carries back the value that was requested, whatever resultCode says.
     */
    public interface IntPairCallback {
        void onCompleted(int resultCode, int value);
    }

    public interface ResultListCallback {
        void onResult(int returnCode, List result);
    }

    public interface GroupCallback {
        void onGroup(DeviceItem group);
    }

    public interface DeviceItemCallback {
        void onDevice(DeviceItem item);
    }

    /**
     * changeType is -1 after setting changes. It is 268435456 after a batch add, group creation,
     * or ownership state 4. It is 536870912 after deletions, where device may be null. saveDevice
     * passes its own requestType.
     */
    public interface DeviceChangeListener {
        void onDeviceChanged(String physicalId, int changeType, DeviceItem device);
    }

    public interface DeviceListCallback {
        void onResult(List records);
    }

    /**
     * records holds DeviceResult entries, or null when none were parsed.
     */
    public interface RecordListCallback {
        void onRecords(int returnCode, List records, JSONObject response);
    }

    /**
     * onPage reports the whole list once, or the partial list with loadMore false on failure.
     * onSaved follows only for request type 131059.
     */
    public interface PagedLoadCallback {
        void onPage(int returnCode, boolean loadMore, List content);

        void onSaved(boolean success, List content);
    }

    /**
     * Gathers pages of 300 by passing itself again as the listener. Each item it keeps also goes
     * into the map right away.
     */
    class PagedDeviceLoader implements DeviceApi.DeviceListListener {
        List devices = null;
        private int offset;
        PagedLoadCallback callback;
        int requestType;

        public PagedDeviceLoader(int offset, PagedLoadCallback callback, int requestType) {
            this.offset = offset;
            this.callback = callback;
            this.requestType = requestType;
        }

        private void onAllLoaded(final List loaded) {
            // For type 131059 the callback is called without a null check, so it must be non-null.
            // Task code 6 then receives the full list, and onSaved reports its outcome with that
            // same list.
            if (requestType == 131059) {
                this.callback.onPage(0, true, loaded);
                runTask(6, loaded, new DaoTaskRunner.ResultCallback() {
                    @Override
                    public void onTaskDone(boolean success, Object result) {
                        PagedDeviceLoader.this.callback.onSaved(success, loaded);
                    }
                });
                return;
            }
            if (this.callback != null) {
                this.callback.onPage(0, true, loaded);
            }
        }

        @Override
        public void onDeviceList(int returnCode, List<DeviceItem> list, int totalCount) {
            // On failure, the devices gathered so far, possibly null, are reported with loadMore
            // false, and paging stops.
            if (!ErrorCodes.isSuccess(returnCode)) {
                if (this.callback != null) {
                    this.callback.onPage(returnCode, false, devices);
                }
                return;
            }
            if (!CommonUtils.isListEmpty(list)) {
                for (DeviceItem item : list) {
                    int owner = item.is_owner;
                    // Only items with is_owner 0, 1, 2 or 5 are kept. Any other value, such as 3,
                    // leaves the item out of both the list and the map.
                    if (owner != 0 && owner != 1 && owner != 2 && owner != 5) {
                        continue;
                    }
                    if (devices == null) {
                        devices = new ArrayList();
                    }
                    devices.add(item);
                    if (deviceCache != null) {
                        deviceCache.put(item.physical_id, item);
                    }
                }
            }
            int currentOffset = this.offset;
            // Paging stops once totalCount fits within offset + 300. Example with totalCount 650:
            // offset 0 (650 > 300), then 300 (650 > 600), then 600 (650 <= 900) finishes. Unlike
            // SharingInfoLoader, the page size decides here, not the number of items returned.
            if (totalCount <= currentOffset + 300) {
                onAllLoaded(devices);
                return;
            }
            this.offset = currentOffset + 300;
            DeviceApi.getDeviceList(this.offset, 300, requestType, this);
        }
    }

    public interface UpgradeProgressCallback {
        void onProgress(int returnCode, String physicalId, int updateState, int progress);
    }

    /**
     * A null device or an empty name returns false. The name is sent as a string option; on
     * success it is updated locally, cached, reported to the callback and announced with type -1.
     */
    public boolean renameDevice(final DeviceItem device, final String deviceName, final MomentCallbacks.ResultListener callback) {
        if (device == null || TextUtils.isEmpty(deviceName)) {
            return false;
        }
        return DeviceApi.setDeviceStringOption(device, "device_name", deviceName, new MomentCallbacks.ResultListener() {
            public void onResult(int returnCode) {
                if (ErrorCodes.isSuccess(returnCode)) {
                    device.device_name = deviceName;
                    cacheDevice(device, null);
                }
                if (callback != null) {
                    callback.onResult(returnCode);
                }
                if (ErrorCodes.isSuccess(returnCode)) {
                    notifyDeviceChanged(device.physical_id, -1, device);
                }
            }
        });
    }

    public boolean setShareOn(final DeviceItem device, final int shareOn, final MomentCallbacks.ResultListener callback) {
        // The device is addressed by id rather than physical_id. shareOn 0 sends share type 6, and
        // any other value sends 7.
        return DeviceApi.setShareType(device.id, shareOn == 0 ? 6 : 7, new MomentCallbacks.ResultListener() {
            public void onResult(int returnCode) {
                if (ErrorCodes.isSuccess(returnCode)) {
                    device.share_on = shareOn;
                    cacheDevice(device, null);
                }
                if (callback != null) {
                    callback.onResult(returnCode);
                }
                if (ErrorCodes.isSuccess(returnCode)) {
                    notifyDeviceChanged(device.physical_id, -1, device);
                }
            }
        });
    }

    public boolean setDeviceNotification(final DeviceItem device, final String key, final int value, final MomentCallbacks.ResultListener callback) {
        if (device == null || TextUtils.isEmpty(key)) {
            return false;
        }
        // Group devices are handed to setNotifications, which recognises only the notifications
        // key.
        if (device.type() == DeviceModeInfo.DEVICE_TYPE_GROUP) {
            return setNotifications(device, key, value, callback);
        }
        return DeviceApi.setDeviceOptionItem(device, key, value, new MomentCallbacks.ResultListener() {
            public void onResult(int returnCode) {
                if (ErrorCodes.isSuccess(returnCode)) {
                    if (key.equals("notifications")) {
                        device.notifications = value;
                    } else if (key.equals("notification")) {
                        device.notification = value;
                    } else if (key.equals("answering") && (device.type() == 3 || device.type() == 8)) {
                        device.answering = value;
                    }
                    cacheDevice(device, null);
                }
                if (callback != null) {
                    callback.onResult(returnCode);
                }
                if (ErrorCodes.isSuccess(returnCode)) {
                    notifyDeviceChanged(device.physical_id, -1, device);
                }
            }
        });
    }

    /**
     * Only the device and its physical_id are checked; timeZone is sent as given, even when null
     * or empty.
     */
    public boolean setTimeZone(final DeviceItem device, final String timeZone, final MomentCallbacks.ResultListener callback) {
        if (device == null || TextUtils.isEmpty(device.physical_id)) {
            return false;
        }
        return DeviceApi.setDeviceParam(device, "time_zone", timeZone, new MomentCallbacks.ResultListener() {
            public void onResult(int returnCode) {
                if (ErrorCodes.isSuccess(returnCode)) {
                    device.time_zone = timeZone;
                    cacheDevice(device, null);
                }
                if (callback != null) {
                    callback.onResult(returnCode);
                }
                if (ErrorCodes.isSuccess(returnCode)) {
                    notifyDeviceChanged(device.physical_id, -1, device);
                }
            }
        });
    }

    /**
     * The size test runs before the lock and only skips the work when there are no listeners.
     * Listeners are copied under the lock and called outside it, so one of them may add or remove
     * listeners during its callback. Each call runs on whatever thread triggered the notification.
     */
    protected void notifyDeviceChanged(String physicalId, int requestType, DeviceItem device) {
        if (listeners.size() > 0) {
            Set listenersCopy = new HashSet();
            synchronized (listeners) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    listenersCopy.add((DeviceChangeListener) it.next());
                }
            }
            Iterator it = listenersCopy.iterator();
            while (it.hasNext()) {
                ((DeviceChangeListener) it.next()).onDeviceChanged(physicalId, requestType, device);
            }
        }
    }

    public void addChangeListener(DeviceChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(DeviceChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Like setDeviceNotification, but only the notifications key is stored locally. Any other
     * non-empty key is still sent, cached and announced.
     */
    public boolean setNotifications(final DeviceItem device, final String key, final int value, final MomentCallbacks.ResultListener callback) {
        if (device == null || TextUtils.isEmpty(key)) {
            return false;
        }
        return DeviceApi.setDeviceOptionItem(device, key, value, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int returnCode) {
                if (ErrorCodes.isSuccess(returnCode)) {
                    if (key.equals("notifications")) {
                        device.notifications = value;
                    }
                    cacheDevice(device, null);
                }
                if (callback != null) {
                    callback.onResult(returnCode);
                }
                if (ErrorCodes.isSuccess(returnCode)) {
                    notifyDeviceChanged(device.physical_id, -1, device);
                }
            }
        });
    }

    /**
     * On success, states 3 and 8 set is_owner to 3, run task code 4 with the device, and then
     * notify 536870912 with a null device. State 4 sets is_owner to 0, caches the device, and
     * notifies 268435456 with it. Any other state sends the request but changes nothing locally
     * and tells no one.
     */
    public boolean setOwnership(final DeviceItem device, final int ownshipState, final MomentCallbacks.ResultListener callback) {
        return DeviceApi.setShareType(device.id, ownshipState, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int returnCode) {
                if (ErrorCodes.isSuccess(returnCode)) {
                    switch (ownshipState) {
                        case 3:
                            device.is_owner = 3;
                            runTask(4, device, null);
                            break;
                        case 4:
                            device.is_owner = 0;
                            cacheDevice(device, null);
                            break;
                        case 8:
                            device.is_owner = 3;
                            runTask(4, device, null);
                            break;
                    }
                }
                if (callback != null) {
                    callback.onResult(returnCode);
                }
                if (ErrorCodes.isSuccess(returnCode)) {
                    switch (ownshipState) {
                        case 3:
                            notifyDeviceChanged(device.physical_id, 536870912, null);
                            return;
                        case 4:
                            notifyDeviceChanged(device.physical_id, 268435456, device);
                            return;
                        case 8:
                            notifyDeviceChanged(device.physical_id, 536870912, null);
                            return;
                        default:
                            return;
                    }
                }
            }
        });
    }

    /**
     * A type 31 device is upgraded through its hub: hub_id becomes the main id and the device's
     * own physical_id the sub id. The version and URLs sent are the ones UpgradeInfoTask filled in
     * earlier.
     */
    public void startUpgrade(final DeviceItem device, final MomentCallbacks.ResultListener callback) {
        String mainDeviceId = device.physical_id;
        String subDeviceId = null;
        if (device.type() == 31) {
            mainDeviceId = device.hub_id;
            subDeviceId = device.physical_id;
        }
        DeviceApi.upgradeDevice(mainDeviceId, subDeviceId, device.last_version, device.update_url, device.update_urls, !device.isNewPlatformDevice(), new HttpRequestManager.OnHttpResultListener() {
            public void onHttpResult(int statusCode, JSONObject response) {
                // On success update_state is set to 1 and the device is cached. Listeners are not
                // notified here.
                if (ErrorCodes.isSuccess(statusCode)) {
                    device.update_state = 1;
                    cacheDevice(device, null);
                }
                if (callback != null) {
                    callback.onResult(statusCode);
                }
            }
        });
    }
}
