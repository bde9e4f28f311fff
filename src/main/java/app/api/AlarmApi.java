/*
 * Builds the alarm-message requests for the alert host: searching on the message search path,
 * deleting on the delete path and setting the read state on the update path. Each method checks
 * LoginManager.hasValidToken first and returns false without sending if the check fails. Otherwise
 * it adds the token, maps its arguments to form parameters and returns the result of
 * HttpRequestManager.postRequest. Search replies go to a ListWithExtraCallback built from
 * AlarmItem.class and the caller's listener. Delete and read-state replies go to a SimpleCallback.
 * The device searches share the same rules for device ids, main id or type, the time window and
 * the platform parameter.
 */
package app.api;

import android.text.TextUtils;

import account.LoginManager;

import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.UrlConfig;

import com.cydedex.BrandConfig;
import com.cydedex.data.AlarmItem;

import org.json.JSONObject;

public abstract class AlarmApi extends MomentCallbacks
{
    /**
     * Searches alarms for one device with optional type, time and object filters, and returns
     * false before building anything when there is no valid token.
     */
    public static boolean queryAlarmItems(String physicalId, String passiveId, String mainId, String newType,
                                          int mainType, long defaultMaxTime, int limit, long minTime,
                                          long maxTime, String objectName, final ListIntListener listener) {
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ALERT, UrlConfig.messageSearchPath, true);
        request.addParam("token", LoginManager.getToken());
        // A non-empty passiveId sends physical_id too, even when physicalId is empty. With
        // physicalId "p" and passiveId "q", both are sent. With "p" and an empty passiveId, only
        // physical_id is sent. When both are empty, neither is sent.
        if (!TextUtils.isEmpty(passiveId)) {
            request.addParam("physical_id", physicalId);
            request.addParam("passive_id", passiveId);
        } else if (!TextUtils.isEmpty(physicalId)) {
            request.addParam("physical_id", physicalId);
        }
        request.addParam("count", limit);
        // main_id takes precedence over main_type, and mainType 0 means no type filter.
        if (!TextUtils.isEmpty(mainId)) {
            request.addParam("main_id", mainId);
        } else if (mainType != 0) {
            request.addParam("main_type", mainType);
        }
        // minTime 0 sends no lower bound. A non-zero maxTime replaces defaultMaxTime as the
        // upper bound: maxTime 0 with defaultMaxTime 500 sends max_time=500, while maxTime 300
        // sends max_time=300.
        if (0L != minTime) request.addParam("min_time", minTime);
        if (0L != maxTime) {
            request.addParam("max_time", maxTime);
        } else {
            request.addParam("max_time", defaultMaxTime);
        }
        // platform is sent only when there is no lower time bound. A minTime of 100 never sends
        // it, whatever the brand.
        if (0L == minTime && BrandConfig.isCydedexBrand()) {
            request.addParam("platform", BrandConfig.productId);
        }
        // When both newType and objectName are non-empty, they are packed into one JSON string
        // under or_filter, for example {"new_type":"a","moving_object":"b"}, and neither is sent
        // on its own. When only one of them is non-empty, it goes under its own key.
        if (!TextUtils.isEmpty(newType) && !TextUtils.isEmpty(objectName)) {
            try {
                JSONObject json = new JSONObject();
                json.put("new_type", newType);
                json.put("moving_object", objectName);
                request.addParam("or_filter", json.toString());
            } catch (Exception e) {}
        } else {
            if (!TextUtils.isEmpty(newType)) {
                request.addParam("new_type", newType);
            }
            if (!TextUtils.isEmpty(objectName)) {
                request.addParam("moving_object", objectName);
            }
        }
        // Returns whatever postRequest returns, so true here means only that the request was
        // handed over, not that the search succeeded.
        return HttpRequestManager.postRequest(request,
                new ListWithExtraCallback(AlarmItem.class, listener));
    }

    /**
     * Searches by group id rather than by device. max_time is sent exactly as given, even 0,
     * because there is no defaultMaxTime fallback. platform depends only on the brand, not on any
     * time bound.
     */
    public static boolean queryAlarmsByGroup(String groupId, String faceId, long maxTime, int count,
                                             String newType, final ListIntListener listener) {
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ALERT, UrlConfig.messageSearchPath, true);
        request.addParam("token", LoginManager.getToken());
        request.addParam("gid", groupId);
        request.addParam("max_time", maxTime);
        request.addParam("count", count);
        // newType and faceId are independent filters, and each is added only when non-empty.
        if (!TextUtils.isEmpty(newType)) {
            request.addParam("new_type", newType);
        }
        if (!TextUtils.isEmpty(faceId)) {
            request.addParam("face_id", faceId);
        }
        if (BrandConfig.isCydedexBrand()) {
            request.addParam("platform", BrandConfig.productId);
        }
        return HttpRequestManager.postRequest(request,
                new ListWithExtraCallback(AlarmItem.class, listener));
    }

    /**
     * Also returns false without sending when alarmId is null or empty, so the server never
     * receives an empty id.
     */
    public static boolean deleteAlarm(String alarmId, final ResultListener listener) {
        if (!LoginManager.hasValidToken() || TextUtils.isEmpty(alarmId)) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ALERT, UrlConfig.messageDeletePath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("id", alarmId);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    /**
     * pageSize is sent under count.
     */
    public static boolean queryAlarmsByGid(String gid, String newType, long maxTime,
                                           int pageSize, String objectName, final ListIntListener listener) {
        // Same group search as queryAlarmsByGroup, but it takes objectName instead of faceId and
        // follows the or_filter rule of queryAlarmItems.
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ALERT, UrlConfig.messageSearchPath, true);
        request.addParam("token", LoginManager.getToken());
        request.addParam("gid", gid);
        request.addParam("max_time", maxTime);
        request.addParam("count", pageSize);
        if (BrandConfig.isCydedexBrand()) {
            request.addParam("platform", BrandConfig.productId);
        }
        // Both values non-empty gives a single or_filter JSON string. Otherwise each non-empty
        // value is sent under its own key.
        if (!TextUtils.isEmpty(newType) && !TextUtils.isEmpty(objectName)) {
            try {
                JSONObject json = new JSONObject();
                json.put("new_type", newType);
                json.put("moving_object", objectName);
                request.addParam("or_filter", json.toString());
            } catch (Exception e) {}
        } else {
            if (!TextUtils.isEmpty(newType)) {
                request.addParam("new_type", newType);
            }
            if (!TextUtils.isEmpty(objectName)) {
                request.addParam("moving_object", objectName);
            }
        }
        return HttpRequestManager.postRequest(request,
                new ListWithExtraCallback(AlarmItem.class, listener));
    }

    /**
     * Differs from queryAlarmsByFace only in sending msgType as msg_type instead of main_type and
     * in also accepting objectName. faceId is sent as face_id and newType as new_type, with no
     * or_filter.
     */
    public static boolean queryAlarmsByMsgType(String physicalId, String passiveId, String mainId,
                                               String faceId, int msgType, long defaultMaxTime,
                                               int limit, long minTime, long maxTime,
                                               String newType, String objectName,
                                               final ListIntListener listener) {
        // Device, time and platform rules match queryAlarmItems. Only the type key and the face
        // filter differ.
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ALERT, UrlConfig.messageSearchPath, true);
        request.addParam("token", LoginManager.getToken());
        if (!TextUtils.isEmpty(passiveId)) {
            request.addParam("physical_id", physicalId);
            request.addParam("passive_id", passiveId);
        } else if (!TextUtils.isEmpty(physicalId)) {
            request.addParam("physical_id", physicalId);
        }
        request.addParam("count", limit);
        if (!TextUtils.isEmpty(newType)) {
            request.addParam("new_type", newType);
        }
        if (!TextUtils.isEmpty(objectName)) {
            request.addParam("moving_object", objectName);
        }
        // mainId wins over msgType, and a msgType of 0 adds no type filter. For example, mainId
        // "m" with msgType 3 sends only main_id=m.
        if (!TextUtils.isEmpty(mainId)) {
            request.addParam("main_id", mainId);
        } else if (msgType != 0) {
            request.addParam("msg_type", msgType);
        }
        if (!TextUtils.isEmpty(faceId)) {
            request.addParam("face_id", faceId);
        }
        if (0L != minTime) request.addParam("min_time", minTime);
        if (0L != maxTime) {
            request.addParam("max_time", maxTime);
        } else {
            request.addParam("max_time", defaultMaxTime);
        }
        if (0L == minTime && BrandConfig.isCydedexBrand()) {
            request.addParam("platform", BrandConfig.productId);
        }
        return HttpRequestManager.postRequest(request,
                new ListWithExtraCallback(AlarmItem.class, listener));
    }

    /**
     * readState is sent unchanged under read. An empty alarmId returns false before the token is
     * read.
     */
    public static boolean markAlarmRead(String alarmId, int readState, final ResultListener listener) {
        if (!LoginManager.hasValidToken() || TextUtils.isEmpty(alarmId)) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ALERT, UrlConfig.messageUpdatePath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("id", alarmId);
        request.addParam("read", readState);
        return HttpRequestManager.postRequest(request, new SimpleCallback(listener));
    }

    /**
     * faceId is sent as face_id, and newType supplies new_type.
     */
    public static boolean queryAlarmsByFace(String physicalId, String passiveId, String mainId,
                                            String faceId, int mainType, long defaultMaxTime,
                                            int limit, long minTime, long maxTime,
                                            String newType, final ListIntListener listener) {
        // Follows queryAlarmItems for device ids, main_id over main_type, the time window and
        // platform. It adds face_id when faceId is non-empty, and it sends new_type on its own
        // with no or_filter.
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ALERT, UrlConfig.messageSearchPath, true);
        request.addParam("token", LoginManager.getToken());
        if (!TextUtils.isEmpty(passiveId)) {
            request.addParam("physical_id", physicalId);
            request.addParam("passive_id", passiveId);
        } else if (!TextUtils.isEmpty(physicalId)) {
            request.addParam("physical_id", physicalId);
        }
        request.addParam("count", limit);
        if (!TextUtils.isEmpty(newType)) {
            request.addParam("new_type", newType);
        }
        if (!TextUtils.isEmpty(mainId)) {
            request.addParam("main_id", mainId);
        } else if (mainType != 0) {
            request.addParam("main_type", mainType);
        }
        if (!TextUtils.isEmpty(faceId)) {
            request.addParam("face_id", faceId);
        }
        if (0L != minTime) request.addParam("min_time", minTime);
        if (0L != maxTime) {
            request.addParam("max_time", maxTime);
        } else {
            request.addParam("max_time", defaultMaxTime);
        }
        if (0L == minTime && BrandConfig.isCydedexBrand()) {
            request.addParam("platform", BrandConfig.productId);
        }
        return HttpRequestManager.postRequest(request,
                new ListWithExtraCallback(AlarmItem.class, listener));
    }
}
