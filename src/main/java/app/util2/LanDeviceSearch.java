/*
 * Finds devices on the local network and reports them through listener interfaces. Each search
 * resets the scan counter and hands a ServerSearchCallback, set up with filter bits, to the
 * ServerEngine singleton. The callback checks the scan result against a DeviceManager lookup and
 * copies it into the shared devices list. When bit 0x10 is set, queryBindStatus then asks
 * DeviceApi for each device's bind status and writes it back before the listener runs. The
 * searching and refreshing flags let only the first response to a pending request act, and reset()
 * clears both. startLanSetting separately drives a DeviceLanSetEngine and relays one JSON result.
 */
package app.util2;

import account.DeviceManager;
import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.LanDevInfo;
import com.cydedex.engine.DeviceLanSetEngine;
import com.cydedex.engine.ServerEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LAN device discovery helper.
 */
public class LanDeviceSearch {

    // ── Interfaces ──

    public interface DeviceListListener {
        /**
         * Receives the shared devices field itself. After an empty scan, that field holds the
         * engine's own result list, passed back unchanged.
         */
        void onResult(List devices);
    }

    public interface StatusListener {
        /**
         * checkDeviceInList always passes requestId 0, and passes success true only when the
         * device id was found.
         */
        void onStatusChanged(int requestId, boolean success);
    }

    public interface JsonResultListener {
        /**
         * responseCode is 0 when the engine reported success and -1 otherwise; data is null when
         * the body did not parse as JSON.
         */
        void onJsonResponse(int responseCode, JSONObject data);
    }

    // ── Fields ──

    private int          searchCount   = 0;
    /**
     * Set by startSearch and cleared on the first scan result, so later results for the same scan
     * are ignored; reset() also clears it.
     */
    private boolean      searching     = false;
    /**
     * True while a bind-status request is pending; only the first response, and only if reset()
     * was not called first, updates devices and notifies.
     */
    private boolean      refreshing    = false;
    /**
     * Shared by the scan callback, queryBindStatus and updateBindStatus; rebuilt as a new list for
     * every non-empty scan.
     */
    protected List       devices       = null;

    /**
     * Replaced, together with lanSetCallback, on every startLanSetting call.
     */
    private DeviceLanSetEngine  lanSetEngine   = null;
    private LanSetCallback      lanSetCallback = null;

    // ── Public API ──

    /**
     * Scans the LAN, drops devices already known locally and then queries
     * their bind status (flags 0x40 | 0x10).
     */
    public void searchNewDevicesWithBindStatus(DeviceListListener listener) {
        // Resetting searchCount gives this request its full allowance of scans before an empty
        // result is delivered.
        searchCount = 0;
        ServerSearchCallback callback = new ServerSearchCallback(listener);
        // 80 is 0x40 | 0x10: drop devices whose id matches a local device, then query bind status.
        // Bit 1 is clear, so an empty scan is delivered at once.
        callback.setFilterFlags(80);
        startSearch(callback);
    }

    public void searchNewIpcs(DeviceListListener listener) {
        searchCount = 0;
        ServerSearchCallback callback = new ServerSearchCallback(listener);
        // 67 is 0x40 | 2 | 1: rescan while empty, keep only IPC devices and drop those already
        // known locally; no bind-status query follows.
        callback.setFilterFlags(67);
        startSearch(callback);
    }

    /**
     * Scans the LAN for NVR devices, rescanning when nothing is found, and then
     * queries their bind status (flags 1 | 4 | 0x10).
     */
    public void searchNvrsWithBindStatus(DeviceListListener listener) {
        searchCount = 0;
        ServerSearchCallback callback = new ServerSearchCallback(listener);
        callback.setFilterFlags(21);
        startSearch(callback);
    }

    /**
     * Runs the LAN setting engine for the given device and reports its JSON result.
     */
    public void startLanSetting(String deviceId, JsonResultListener callback) {
        lanSetEngine = new DeviceLanSetEngine(deviceId);
        lanSetCallback = new LanSetCallback();
        lanSetEngine.setResultCallback(lanSetCallback);
        lanSetCallback.setCallback(callback);
        // Pairing starts only after the listener is attached to LanSetCallback, so a result has
        // somewhere to go.
        lanSetEngine.startBluetoothPairing();
    }

    /**
     * Queries the server for the bind status of all currently-scanned devices.
     */
    public void queryBindStatus(DeviceListListener listener) {
        // Reads the devices field, so this must follow a search that filled that list.
        JSONArray ids = new JSONArray();
        for (Object obj : devices) {
            AddDevInfo info = (AddDevInfo) obj;
            ids.put(info.device_id);
        }

        // Set before the request so the response handler can tell a live request from one
        // cancelled by reset().
        refreshing = true;
        DeviceApi.getDeviceListByIds(ids.toString(), new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int errorCode, JSONObject data) {
                // A response after reset(), or a second response, is dropped without notifying the
                // listener.
                if (!refreshing) {
                    return;
                }
                refreshing = false;
                try {
                    // On a non-success code devices keep their previous bind status, but the
                    // listener is still called from the finally block.
                    if (ErrorCodes.isSuccess(errorCode)) {
                        JSONArray dataArray = data.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); ++i) {
                            JSONObject item = dataArray.getJSONObject(i);
                            // Server entries are matched by physical_id against each device's
                            // device_id, ignoring case.
                            updateBindStatus(item.getString("physical_id"),
                                           item.getInt("bind_status"));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry stops the loop; entries before it keep their updated
                    // status.
                    e.printStackTrace();
                } finally {
                    if (listener != null) {
                        listener.onResult(devices);
                    }
                }
            }
        });
    }

    /**
     * Checks whether a specific device appears in the LAN search results.
     * Flag 1 rescans (up to three times) while nothing is found.
     */
    public void checkDeviceInList(String deviceId, StatusListener listener) {
        searchCount = 0;
        // Uses flag 1 only, so no type or local-list filtering and no bind query: the listener
        // sees every device the scan returned.
        ServerSearchCallback callback = new ServerSearchCallback(new DeviceListListener() {
            @Override
            public void onResult(List devices) {
                boolean found = false;
                if (devices != null) {
                    for (Object obj : devices) {
                        LanDevInfo dev = (AddDevInfo) obj;
                        // deviceId must not be null here, since equalsIgnoreCase is called on it.
                        if (deviceId.equalsIgnoreCase(dev.device_id)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (listener != null) {
                    // Reports found as false both when the scan stayed empty after its rescans and
                    // when the id was absent.
                    listener.onStatusChanged(0, found);
                }
            }
        });
        callback.setFilterFlags(1);
        startSearch(callback);
    }

    // ── Internal ──

    public void startSearch(ServerEngine.ScanCallback callback) {
        // Counts every scan, including rescans started from onScanResult, which stops rescanning
        // at 3. The first scan makes the count 1, so an empty request scans at most three times.
        ++searchCount;
        searching = true;
        ServerEngine.getInstance().scanLanDevices(callback);
    }

    /**
     * Turns pending scan and bind responses into no-ops; it does not stop the engine or clear
     * devices.
     */
    public void reset() {
        refreshing = false;
        searching = false;
    }

    /**
     * Only the first device with a matching id, ignoring case, is updated; unknown or null ids
     * change nothing.
     */
    protected void updateBindStatus(String deviceId, int bindStatus) {
        if (CommonUtils.isListEmpty(devices)) {
            return;
        }
        if (deviceId == null) {
            return;
        }
        for (Object obj : devices) {
            AddDevInfo info = (AddDevInfo) obj;
            if (deviceId.equalsIgnoreCase(info.device_id)) {
                info.bindStatus = bindStatus;
                break;
            }
        }
    }

    // ── Inner: ServerSearchCallback ──

    class ServerSearchCallback implements ServerEngine.ScanCallback {

        /**
         * Told once per request: with the filtered or empty list, or through queryBindStatus.
         */
        private DeviceListListener resultListener;
        /**
         * 1 rescan while empty, 2 IPC only, 4 NVR only, 8 DVR only, 0x10 query bind status,
         * 0x20 require a local lookup result, 0x40 drop devices already known locally.
         */
        private int filterFlags       = 0;
        /**
         * Looked up on first use in filterAndDeliver and reused by later scans of the same
         * callback.
         */
        private DeviceManager dataStore;

        public ServerSearchCallback(DeviceListListener listener) {
            resultListener = listener;
        }

        public void setFilterFlags(int flags) {
            filterFlags = flags;
        }

        /**
         * LAN scan completed.
         * Found devices are cross-referenced with the local device list before delivery.
         */
        @Override
        public void onScanResult(List result, String originalDeviceId) {
            // Ignores results when no scan is pending, for example after reset().
            if (!searching) {
                return;
            }
            searching = false;

            // An empty result is stored in devices as-is before any rescan.
            if (CommonUtils.isListEmpty(result)) {
                // No devices found — rescan if requested, otherwise deliver the empty result
                devices = result;
                // Example: with flag 1 and searchCount 2, a third scan starts; at 3 the empty list
                // is delivered.
                if ((filterFlags & 1) != 0 && searchCount < 3) {
                    startSearch(this);
                    return;
                }
                if (resultListener != null) {
                    resultListener.onResult(devices);
                }
            } else {
                // Devices found — filter them against the local device list
                searchCount = 0;
                // A fresh list is filled by filterAndDeliver, so devices from earlier searches do
                // not carry over.
                devices = new ArrayList();
                filterAndDeliver(result);
            }
        }

        /**
         * Filters the LAN result against the local device list,
         * then delivers the filtered list to resultListener.
         */
        private void filterAndDeliver(List result) {
            // Collects every scanned device_id for one batch lookup in DeviceManager.
            List ids = null;
            for (int i = 0; i < result.size(); ++i) {
                if (ids == null) {
                    ids = new ArrayList();
                }
                AddDevInfo info = (AddDevInfo) result.get(i);
                ids.add(info.device_id);
            }

            if (dataStore == null) {
                dataStore = DeviceManager.getInstance();
            }
            if (dataStore != null) {
                // Filtering runs inside the lookup callback, so the listener is notified only
                // after the local lookup answers.
                dataStore.queryDevicesByIds(ids, new DeviceManager.DeviceListCallback() {
                    @Override
                    public void onResult(List localDevices) {
                        // Type bits are checked first. If several type bits are set, a device is
                        // kept only when it passes every check.
                        for (Object obj : result) {
                            LanDevInfo dev = (AddDevInfo) obj;

                            // Skip devices of a type that was not asked for
                            if ((filterFlags & 2) != 0 && !dev.isIpc()) continue;
                            if ((filterFlags & 4) != 0 && !dev.isNvr()) continue;
                            if ((filterFlags & 8) != 0 && !dev.isDvr()) continue;

                            // Skip devices according to the local device list
                            if ((filterFlags & 0x20) != 0 || (filterFlags & 0x40) != 0) {
                                // With 0x40, a device is skipped when some local entry's
                                // physical_id equals its device_id, ignoring case. With 0x20, it
                                // is skipped when the lookup returned null or holds a null entry.
                                if (localDevices != null) {
                                    boolean isLocal = false;
                                    for (int j = 0; j < localDevices.size(); ++j) {
                                        DeviceItem local = (DeviceItem) localDevices.get(j);
                                        if (((filterFlags & 0x20) != 0 && local == null)
                                                || ((filterFlags & 0x40) != 0 && local != null
                                                && dev.device_id.equalsIgnoreCase(local.physical_id))) {
                                            isLocal = true;
                                            break;
                                        }
                                    }
                                    if (isLocal) continue;
                                } else if ((filterFlags & 0x20) != 0) {
                                    continue;
                                }
                            }

                            // Added to the shared devices list, which the listener or
                            // queryBindStatus then reads.
                            devices.add(dev);
                        }

                        // Bind status is queried only when something survived filtering; otherwise
                        // the empty list goes straight to the listener.
                        if ((filterFlags & 0x10) != 0) {
                            if (!CommonUtils.isListEmpty(devices)) {
                                getOuter().queryBindStatus(resultListener);
                            } else if (resultListener != null) {
                                resultListener.onResult(devices);
                            }
                        } else if (resultListener != null) {
                            resultListener.onResult(devices);
                        }
                    }
                });
            }
        }

        /**
         * Gives the inner callback the outer search object so it can run queryBindStatus on the
         * same devices list.
         */
        final LanDeviceSearch getOuter() {
            return LanDeviceSearch.this;
        }
    }

    // ── LAN setting result callback ──

    static class LanSetCallback implements DeviceLanSetEngine.LanSetResultCallback {

        /**
         * Cleared after the first forwarded result, so each startLanSetting call yields at most
         * one response.
         */
        private JsonResultListener callback = null;

        public void setCallback(JsonResultListener cb) {
            callback = cb;
        }

        /**
         * Handles results of type 24: parses the body and forwards it once,
         * with 0 on success and -1 otherwise.
         */
        @Override
        public void onLanSetResult(int type, boolean success, String body) {
            // Other result types are ignored, and so is any type-24 result after the first.
            if (type != 24 || callback == null) {
                return;
            }
            // The listener is detached before parsing, so a second type-24 result is ignored even
            // if this one fails to parse.
            JsonResultListener cb = callback;
            callback = null;
            JSONObject json = null;
            try {
                json = new JSONObject(body);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the listener hears back even when body is not valid JSON, in
                // that case with null data.
                cb.onJsonResponse(success ? 0 : -1, json);
            }
        }
    }
}
