package app.home;

import android.os.AsyncTask;
import android.text.TextUtils;

import account.DeviceManager;

import app.http.ErrorCodes;
import app.util.TypeChecks;
import app.util2.CommonUtils;

import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NextWaterScheduleBean;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeviceListLoader {

    private static DeviceListLoader instance;

    private DeviceListLoader() {}

    public static synchronized DeviceListLoader getInstance() {
        if (instance == null) {
            instance = new DeviceListLoader();
        }

        return instance;
    }

    public interface ResultCallback {
        void onResult(int code, List list, String sharingId);
    }

    public void createData(final int mode, final ResultCallback cb) {
        Logger.logDebugTagged("database", "--createData--1");
        DeviceManager.getInstance().loadAllDevices(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(List list) {
                Logger.logDebugTagged("database", "--createData--2--deviceList:" + list.size());
                LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
                ThreadPoolExecutor handler = new ThreadPoolExecutor(
                        1, 1, 0L, TimeUnit.MILLISECONDS, queue);
                new DataHandleTask(mode, list, cb).executeOnExecutor(handler);
            }
        });
    }

    public void createLocalData(ResultCallback cb) {
        createData(1, cb);
    }

    public void createDataFromNet(final int mode, final ResultCallback cb) {
        Logger.logDebugTagged("andy", "-----createDataFromNet-----1");
        DeviceManager.getInstance().refreshDevices(new DeviceManager.PagedLoadCallback() {
            @Override
            public void onSaved(boolean isComplete, List returns) {  }

            @Override
            public void onPage(int resultCode, boolean is_end, final List returns) {
                if (ErrorCodes.isSuccess(resultCode)) {
                    LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(
                            1, 1, 0L, TimeUnit.MILLISECONDS, queue);
                    new DataHandleTask(mode, returns, cb).executeOnExecutor(executor);
                } else if (cb != null) {
                    cb.onResult(resultCode, null, null);
                }
            }
        });
    }

    private class DataHandleTask extends AsyncTask {

        private ResultCallback callback;
        private int mode;
        private List devices;
        private String sharingId;

        public DataHandleTask(int mode, List devices, ResultCallback callback) {
            Logger.logDebugTagged("database", "--DataHandleAsyncTask--0");
            this.mode = mode;
            this.devices = devices;
            this.callback = callback;
        }

        private void applyCounts(List returns, Map unreadMap, Map groupMembers) {
            for (int i = 0; i < returns.size(); i++) {
                DeviceItem item = (DeviceItem) returns.get(i);
                String deviceId = item.physical_id;
                if (unreadMap.containsKey(deviceId)) {
                    item.no_read_num = (Integer) unreadMap.get(deviceId);
                }

                if (groupMembers.containsKey(deviceId)) {
                    item.members = (List) groupMembers.get(deviceId);
                    if (mode == 2 && CommonUtils.isListEmpty(item.members)) {
                        returns.remove(i);
                        i--;
                    }
                }
            }
        }

        // we need to add the hub of passive device, and passive devices in hub to the list
        private void expandItem(DeviceItem item, List returns) {
            // if the item is hub, then add all passive devices
            if (item.passive_device != null && !item.isNvr()) {
                for (AccessItem passiveItem : item.passive_device) {
                    if (TypeChecks.isTargetType(passiveItem.device_type)) {
                        DeviceItem passiveDevice = DeviceItem.newInstance(
                                passiveItem.physical_id, passiveItem.device_type);
                        passiveDevice.device_name = passiveItem.device_name;
                        passiveDevice.device_online = item.device_online;
                        passiveDevice.device_model = passiveItem.device_model;
                        passiveDevice.is_owner = item.is_owner;
                        passiveDevice.create_time = passiveItem.create_time;
                        passiveDevice.hub_id = item.physical_id;
                        passiveDevice.hub_type = item.type();
                        passiveDevice.from_email = item.from_email;
                        passiveDevice.locked = passiveItem.locked;
                        passiveDevice.auto_lock = passiveItem.auto_lock;
                        passiveDevice.lock_duration = passiveItem.lock_duration;
                        NextWaterScheduleBean nextWaterSchedule = passiveItem.next_water_schedule;
                        if (nextWaterSchedule != null) {
                            passiveDevice.next_water_time = nextWaterSchedule.next_water_time;
                        }

                        if ((passiveItem.device_type == 10 || passiveItem.device_type == 21)
                                && passiveDevice.hub_type == 19) {
                            // passive devices of these types are not listed under a type 19 hub
                        } else {
                            returns.add(passiveDevice);
                        }
                    }
                }
            }

            returns.add(item);
        }

        private boolean collectItem(DeviceItem item, Map unreadMap, Map groupMembers) {
            if (item.isGroup()) {
                if (!groupMembers.containsKey(item.physical_id)) {
                    List memberList = new ArrayList();
                    groupMembers.put(item.physical_id, memberList);
                }

                if (mode == 3) {
                    return false;
                }
            } else if (item.isGroupMember()) {
                if (groupMembers.containsKey(item.gid)) {
                    ((List) groupMembers.get(item.gid)).add(item.physical_id);
                } else {
                    List memberList = new ArrayList();
                    memberList.add(item.physical_id);
                    groupMembers.put(item.gid, memberList);
                }

                // collect unread pushes to the hub and the group
                if (unreadMap.containsKey(item.hub_id)) {
                    unreadMap.put(item.hub_id, item.no_read_num + (Integer) unreadMap.get(item.hub_id));
                } else {
                    unreadMap.put(item.hub_id, item.no_read_num);
                }
                if (unreadMap.containsKey(item.gid)) {
                    unreadMap.put(item.gid, item.no_read_num + (Integer) unreadMap.get(item.gid));
                } else {
                    unreadMap.put(item.gid, item.no_read_num);
                }

                if (mode == 1) {
                    return false;
                } else if (mode == 2) {
                    return false;
                }
            } else if (!TextUtils.isEmpty(item.hub_id)) {
                // collect unread pushes to the hub
                if (unreadMap.containsKey(item.hub_id)) {
                    unreadMap.put(item.hub_id, item.no_read_num + (Integer) unreadMap.get(item.hub_id));
                } else {
                    unreadMap.put(item.hub_id, item.no_read_num);
                }
            } else if (!item.isOwned()) {
                if (item.isSharing()) {
                    if (TextUtils.isEmpty(sharingId)) {
                        sharingId = item.physical_id;
                    }
                    return false;
                } else if (item.isCanceled()) {
                    return false;
                }
            }

            return true;
        }

        private void sortByOrder(List returns) {
            Map sortId = DeviceSortCache.getSortIdMap();
            if (CommonUtils.isMapEmpty(sortId)) {
                Collections.sort(returns);
                return;
            }

            Collection values = sortId.values();
            List unordered = new ArrayList();
            List ordered = new ArrayList();
            Map map = new HashMap();

            // collect the ordered devices and others by sorted id list
            for (Object d : returns) {
                DeviceItem item = (DeviceItem) d;

                if (values.contains(item.physical_id)) {
                    map.put(item.physical_id, item);
                } else {
                    unordered.add(d);
                }
            }
            for (String id : (Collection<String>) values) {
                if (map.containsKey(id)) {
                    ordered.add(map.get(id));
                }
            }

            // combine the ordered devices to the list
            returns.clear();
            returns.addAll(unordered);
            returns.addAll(ordered);
        }

        public Object buildList() {
            Logger.logDebugTagged("database", "--DataHandleAsyncTask--1");
            Map groupMembers = new HashMap();
            Map unreadMap = new HashMap();
            List returns = new ArrayList();
            if (CommonUtils.isListEmpty(devices)) {
                return returns;
            }

            for (Object d : devices) {
                DeviceItem item = (DeviceItem) d;
                if (collectItem(item, unreadMap, groupMembers)) {
                    expandItem(item, returns);
                }
            }

            applyCounts(returns, unreadMap, groupMembers);
            sortByOrder(returns);

            Logger.logDebugTagged("database", "--DataHandleAsyncTask--2");

            return returns;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return buildList();
        }

        // the list has been sorted
        @Override
        protected void onPostExecute(Object result) {
            Logger.logDebugTagged("database", "--DataHandleAsyncTask--onPostExecute---1");
            callback.onResult(0, (List) result, sharingId);
            Logger.logDebugTagged("database", "--DataHandleAsyncTask--onPostExecute---2");
        }
    }
}
