/*
 * Wraps the device-manager HTTP endpoints for cloud storage: changing a storage plan, listing
 * cloud-capable devices, reading plan reminders, and fetching a day's cloud recordings. Every call
 * builds an HttpRequest with the login token, posts it through HttpRequestManager, and parses the
 * JSON reply inside the response lambda before handing results to one of the nested callback
 * interfaces. Device listing is filtered by a stored CVR service flag. Recording fetches may hop
 * to another server when the reply signals a redirect. The request methods return what the request
 * manager reports when queuing the request, and results arrive later through the callback.
 */
package app.api;

import android.text.TextUtils;

import com.cydedex.common.CalendarDate;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.CloudStatus;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;
import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.prefs.DecodePrefs;
import app.util2.DateUtils;

/**
 * Cloud storage service operations.
 */
public abstract class CloudApi {

    /**
     * Receives the raw result code and reply JSON of a plan operation, unparsed.
     */
    public interface CloudResponseCallback {
        void onResponse(int result, JSONObject json);
    }

    /**
     * Receives the filtered device list, which is null when the result is not a success, plus the
     * server's message on failure.
     */
    public interface DeviceListCallback {
        void onDeviceList(int result, List<CloudDeviceItem> list, String message);
    }

    /**
     * Like DeviceListCallback, and also carries the reminder parsed from "cloudRemind", or null
     * when the reply has none.
     */
    public interface CloudStatusCallback {
        void onCloudStatus(int result, List<CloudDeviceItem> list, CloudStatus status,
                String message);
    }

    /**
     * Receives the recording slices and the server's "offset_seconds" value, which stays 0 unless
     * the reply is a success.
     */
    public interface RecordListCallback {
        void onRecordList(int result, List<RecordSlice> list, int timezoneOffset);
    }

    // ------------------------------------------------------------------
    // Cloud service operations
    // ------------------------------------------------------------------

    /** Perform an operation on a device's cloud storage plan. */
    public static boolean operateCloudService(String physicalId, int channelId, int period,
            int payType, int operation, CloudResponseCallback callback) {
        // The token is sent as "tokenid" here, while the other requests in this class use "token".
        HttpRequest req = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR,
                UrlConfig.storagePlanPath);
        req.addParam("tokenid", LoginManager.getToken());
        req.addParam("physical_id", physicalId);
        req.addParam("channel_id", channelId);
        req.addParam("period", period);
        req.addParam("pay_type", payType);
        req.addParam("operation", operation);
        // The callback is called without a null check, so callers must pass one.
        return HttpRequestManager.postRequest(req, (result, json) -> callback.onResponse(result, json));
    }

    /** Fetch cloud recordings for a device by date. */
    public static boolean getRecordsByDate(String physicalId, int channelId, CalendarDate date,
            RecordListCallback callback) {
        // Returns false without sending anything when there is no device id or no valid login, and
        // the callback is then never called.
        if (TextUtils.isEmpty(physicalId) || !LoginManager.hasValidToken()) {
            return false;
        }
        return fetchRecordList(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR,
                UrlConfig.recordListPath, LoginManager.getToken(),
                physicalId, channelId, date, callback);
    }

    /** List all cloud storage devices (optionally filtered by physical_id). */
    public static boolean getCloudDevices(String physicalId, DeviceListCallback callback) {
        // Uses the same endpoint and parameters as getCloudStatus, but ignores any "cloudRemind"
        // data in the reply.
        HttpRequest req = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR,
                UrlConfig.storageListPath);
        req.addParam("token", LoginManager.getToken());
        // Without a physical_id the server is asked for every cloud device on the account.
        if (!TextUtils.isEmpty(physicalId)) {
            req.addParam("physical_id", physicalId);
        }
        return HttpRequestManager.postRequest(req, (result, json) -> {
            // Stays null on failure, so callers can tell a failed request from an empty list.
            List<CloudDeviceItem> devices = null;
            String message = "";
            try {
                if (ErrorCodes.isSuccess(result)) {
                    devices = new ArrayList<>();
                    JSONArray arr = json.getJSONArray("data");
                    for (int i = 0; i < arr.length(); i++) {
                        CloudDeviceItem item = CloudDeviceItem.createFromJson(arr.getJSONObject(i));
                        // With the CVR service flag set, every device is listed; otherwise only CVR-capable ones
                        int cvrStatus = DecodePrefs.getDecodeInt("key_cvr_service_status", 0);
                        if (cvrStatus == 1) {
                            if (item != null) {
                                devices.add(item);
                            }
                        } else if (item != null && item.support_cvr == 1) {
                            devices.add(item);
                        }
                    }
                } else {
                    // Only failures carry a message, and a success leaves it as the empty string.
                    message = json.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Reporting from finally means the callback still fires after a JSONException,
                // possibly with a partly filled list and an empty message.
                if (callback != null) {
                    callback.onDeviceList(result, devices, message);
                }
            }
        });
    }

    // ------------------------------------------------------------------
    // Cloud status
    // ------------------------------------------------------------------

    public static boolean getCloudStatus(String physicalId, CloudStatusCallback callback) {
        // Sends the same request as getCloudDevices, so both apply the same device filtering.
        HttpRequest req = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR,
                UrlConfig.storageListPath);
        req.addParam("token", LoginManager.getToken());
        if (!TextUtils.isEmpty(physicalId)) {
            req.addParam("physical_id", physicalId);
        }
        return HttpRequestManager.postRequest(req, (result, json) -> {
            String message = "";
            List<CloudDeviceItem> devices = null;
            CloudStatus status = null;
            try {
                if (ErrorCodes.isSuccess(result)) {
                    devices = new ArrayList<>();
                    JSONArray arr = json.getJSONArray("data");
                    for (int i = 0; i < arr.length(); i++) {
                        CloudDeviceItem item = CloudDeviceItem.createFromJson(arr.getJSONObject(i));
                        // Same filter as in getCloudDevices: a flag value of 1 keeps every parsed
                        // item, and any other value keeps only items with support_cvr == 1.
                        int cvrStatus = DecodePrefs.getDecodeInt("key_cvr_service_status", 0);
                        if (cvrStatus == 1) {
                            if (item != null) {
                                devices.add(item);
                            }
                        } else if (item != null && item.support_cvr == 1) {
                            devices.add(item);
                        }
                    }
                    // The reminder is read only on success and only when the key is present, so
                    // status stays null otherwise.
                    if (json.has("cloudRemind")) {
                        status = parseCloudRemind(json);
                    }
                } else {
                    message = json.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Fires whether or not parsing threw, with whatever lists and status were built
                // before the exception.
                if (callback != null) {
                    callback.onCloudStatus(result, devices, status, message);
                }
            }
        });
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** Build the RTMP URL for cloud playback. */
    public static String buildPlaybackUrl(String server, String physicalId, int channelId) {
        // A null server yields a null URL rather than a malformed one.
        if (server == null) {
            return null;
        }
        return String.format("rtmp://%s/playback/%s_%d?code=%s",
                server, physicalId, channelId, LoginManager.getToken());
    }

    /** Recursively fetch a record list, following a redirect to another server if one is returned. */
    private static boolean fetchRecordList(UrlConfig.HostType hostType, String fullPath,
            String token, String physicalId, int channelId, CalendarDate date,
            RecordListCallback callback) {
        // The host type and path vary because a redirected call passes HOST_TYPE_NULL with a full
        // https URL in place of a configured path.
        HttpRequest req = new HttpRequest(hostType, fullPath);
        req.addParam("token", token);
        req.addParam("physical_id", physicalId);
        req.addParam("channel_id", channelId);
        req.addParam("record_cloud", 1);

        // With a null date no record_date is sent, so the date range is left to the server.
        if (date != null) {
            // 86400000 ms is 24 hours. The value sent is three GMT yyyy-MM-dd dates joined by
            // underscores: the day before the date's start, the day itself, and the day after.
            long dayMs = 86400000L;
            String pattern = "yyyy-MM-dd";
            String value = DateUtils.formatInGmt(pattern, date.getBeginMillis() - dayMs)
                    + "_"
                    + DateUtils.formatInGmt(pattern, date.getBeginMillis())
                    + "_"
                    + DateUtils.formatInGmt(pattern, date.getBeginMillis() + dayMs);
            req.addParam("record_date", value);
        }
        return HttpRequestManager.postRequest(req, (result, json) -> {
            try {
                // On a redirect the reply supplies a new token, ip and port. The same request is
                // re-issued against that server with the original callback, and this repeats for
                // as long as replies keep redirecting.
                if (ErrorCodes.isRedirect(json)) {
                    String newToken = json.getString("token");
                    String url = String.format("https://%s:%d/device/recordlist",
                            json.getString("ip"), json.getInt("port"));
                    // The nested call's boolean return is dropped, and its reply is handled by
                    // this same lambda logic.
                    fetchRecordList(UrlConfig.HostType.HOST_TYPE_NULL, url, newToken,
                            physicalId, channelId, date, callback);
                } else {
                    // Every non-redirect reply, including failures, goes to the parser, which
                    // reports its own result code.
                    parseRecordSlices(physicalId, json, callback);
                }
            } catch (JSONException e) {
                // A missing field in a redirect reply ends the flow here without calling the
                // callback.
                e.printStackTrace();
            }
        });
    }

    /** Parse the "data" JSON array into a RecordSlice list. */
    protected static void parseRecordSlices(String devId, JSONObject json,
            RecordListCallback callback) {
        // The result code is taken from the JSON body rather than from the transport result passed
        // to the lambda.
        int status = ErrorCodes.parseResultCode(json);
        ArrayList<RecordSlice> slices = null;
        int tzOffset = 0;
        try {
            if (ErrorCodes.isSuccess(status)) {
                // offset_seconds is read before the slices, so a reply without it leaves slices
                // null and the offset 0.
                tzOffset = json.getInt("offset_seconds");
                slices = new ArrayList<>();
                JSONArray arr = json.getJSONArray("data");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject slice = arr.getJSONObject(i);
                    // Entries come from getJSONObject, so a null check alone does not skip
                    // malformed slices. A missing start, end or type throws instead, and the
                    // slices parsed before it are still delivered.
                    if (slice != null) {
                        slices.add(new RecordSlice(devId,
                                slice.getLong("start"),
                                slice.getLong("end"),
                                slice.getInt("type")));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called after the try block, so the callback fires even when parsing failed part way.
        if (callback != null) {
            callback.onRecordList(status, slices, tzOffset);
        }
    }

    /** Parse the cloudRemind JSON object into a CloudStatus. */
    private static CloudStatus parseCloudRemind(JSONObject json) {
        // Stays null when neither the "free" nor the "cloud" branch matches, or when a
        // JSONException is thrown before an object is created.
        CloudStatus status = null;
        try {
            JSONObject remind = json.getJSONObject("cloudRemind");
            Logger.logDebugTagged("CloudRequest", "----cloudRemind----:" + remind.toString());
            // "free" takes precedence over "cloud", and in each branch "end" is checked before
            // "surplus". Type 0 marks an "end" reminder and type 1 a "surplus" reminder, and both
            // read day, template and the pid array.
            if (remind.has("free")) {
                JSONObject free = remind.getJSONObject("free");
                if (free.has("end")) {
                    JSONObject item = free.getJSONObject("end");
                    JSONArray pids = item.getJSONArray("pid");
                    // Created before day and template are read, so a missing field returns a
                    // partly filled status instead of null.
                    status = new CloudStatus();
                    status.type = 0;
                    status.day = item.getInt("day");
                    status.template = item.getString("template");
                    for (int i = 0; i < pids.length(); i++) {
                        status.pid.add((String) pids.get(i));
                    }
                    Logger.logDebugTagged("CloudRequest", "--free--csEnd----:" + status.toString());
                } else if (free.has("surplus")) {
                    JSONObject item = free.getJSONObject("surplus");
                    JSONArray pids = item.getJSONArray("pid");
                    status = new CloudStatus();
                    status.type = 1;
                    status.day = item.getInt("day");
                    status.template = item.getString("template");
                    for (int i = 0; i < pids.length(); i++) {
                        status.pid.add((String) pids.get(i));
                    }
                    Logger.logDebugTagged("CloudRequest", "--free--csSur----:" + status.toString());
                }
            } else if (remind.has("cloud")) {
                JSONObject cloud = remind.getJSONObject("cloud");
                // Only the "braintree" entry under "cloud" is read, and other entries there
                // produce no status.
                if (cloud.has("braintree")) {
                    JSONObject bt = cloud.getJSONObject("braintree");
                    if (bt.has("end")) {
                        JSONObject item = bt.getJSONObject("end");
                        JSONArray pids = item.getJSONArray("pid");
                        status = new CloudStatus();
                        status.type = 0;
                        status.day = item.getInt("day");
                        status.template = item.getString("template");
                        for (int i = 0; i < pids.length(); i++) {
                            status.pid.add((String) pids.get(i));
                        }
                        Logger.logDebugTagged("CloudRequest", "--cloud--csEnd----:" + status.toString());
                    } else if (bt.has("surplus")) {
                        JSONObject item = bt.getJSONObject("surplus");
                        JSONArray pids = item.getJSONArray("pid");
                        status = new CloudStatus();
                        status.type = 1;
                        status.day = item.getInt("day");
                        status.template = item.getString("template");
                        for (int i = 0; i < pids.length(); i++) {
                            status.pid.add((String) pids.get(i));
                        }
                        Logger.logDebugTagged("CloudRequest", "--cloud--csSur----:" + status.pid
                                + "  " + status.type + "  " + status.day + "   " + status.template);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }
}
