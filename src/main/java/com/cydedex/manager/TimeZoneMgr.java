/*
 * Resolves time zones for the app. It picks a list entry for a device TimeZone, fetches per-zone
 * offsets from the server through an in-process cache, and loads the zone list from either the
 * local TimeZoneTable or the server. getList chooses between the table and the server with
 * isNeedUpdate, which compares the version UserManager reports with the one saved in Profile after
 * a successful download.
 */
package com.cydedex.manager;

import android.text.TextUtils;

import com.cydedex.data.TimeZoneItem;
import com.cydedex.request.HttpResult;
import com.cydedex.database.TimeZoneTable;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.util.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeZoneMgr {
    /**
     * Bounds, in seconds, on how far an entry's offset may exceed the zone's raw offset and still
     * match in getTimeZone.
     */
    public static final int STARTINTERVAL = 0;
    public static final int ENDINTERVAL = 30;
    /**
     * Offsets in milliseconds keyed by zone name; the map is static and shared by all callers.
     * Only successful replies are stored, so a failed zone is requested again on the next call.
     */
    private static Map<String, Long> sTimeOffset = new HashMap<String, Long>();

    /**
     * get user phone timeZone
     * 
     * @param timeList
     * @param timeZone
     * @return the item with the same id, else the first one whose offset is
     *         0 to 30 seconds above the raw offset, else null
     */
    public static TimeZoneItem getTimeZone(List<TimeZoneItem> timeList, TimeZone timeZone){
        String time_zone_id = null;
        if (timeZone != null){
            time_zone_id = timeZone.getID();
        }
        TimeZoneItem timeItem = null;

        if (timeZone == null || TextUtils.isEmpty(time_zone_id)) {
            return timeItem;
        }

        // IDs are compared ignoring case, and the first match wins; an empty list leads to a null
        // result.
        for (TimeZoneItem bean : timeList) {
            if (time_zone_id.equalsIgnoreCase(bean.getTimezone())) {
                timeItem = bean;
                break;
            }

        }
        if (timeItem == null) {
            // getRawOffset leaves out daylight saving. For example, a raw offset of 19800000 ms
            // gives 19800 s, so an entry of 19800 to 19830 seconds matches while one of 19770 does
            // not.
            int offset_seconds = timeZone.getRawOffset() / 1000;
            for (TimeZoneItem bean : timeList) {
                int subtract = bean.getOffsetSeconds() - offset_seconds;
                if (subtract >= STARTINTERVAL && subtract <= ENDINTERVAL) {
                    timeItem = bean;
                    break;
                }

            }
        }

        return timeItem;
    }


    public static interface OnGetOffsetListener {
        public void onResult(int result, long offset);
    }

    /**
     * A cached zone is answered synchronously with result 0. Otherwise the server is asked, and
     * the listener receives the result code and the offset, or -1 when the request fails or the
     * reply lacks offset_seconds.
     */
    public static void getTimeOffset(final String time_zone, final OnGetOffsetListener l) {
        if (sTimeOffset.containsKey(time_zone)) {
            if (null != l) {
                l.onResult(0, sTimeOffset.get(time_zone));
            }
            return;
        }

        HttpParam reqParams = new HttpParam(NetDef.Url.TimeZoneOffset);
        reqParams.AddParams("tokenid", UserManager.tokenID());
        reqParams.AddParams("time_zone", time_zone);

        HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObj) {
                long mills = -1;
                try {
                    if (NetUtil.IsSuccess(result)) {
                        // Scales seconds to milliseconds, for example 28800 to 28800000. The
                        // product is computed as an int and then widened to long.
                        mills = jsonObj.getInt("offset_seconds") * 1000;

                        sTimeOffset.put(time_zone, mills);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (null != l) {
                        l.onResult(result, mills);
                    }
                }
            }
        });
    }

    public static interface OnGetListListener {
        public void onResult(int result,  List<TimeZoneItem> list);
    }

    /**
     * Returns false when not logged in; otherwise returns whatever starting the table query or the
     * request returns.
     */
    public static boolean getList(final OnGetListListener l) {
        if (!UserManager.IsLoginSuccess()) return false;

        final String version = UserManager.timeZoneVersion();
        final TimeZoneTable table = TimeZoneTable.getInstance();

        if (!isNeedUpdate(version)) {
            return table.startQuery(new TimeZoneTable.OnQueryListener() {
                @Override
                public void onResult(boolean ok, List<TimeZoneItem> list) {
                    // Falls back to the server when the table has no list, and also when the
                    // listener is null.
                    if (null != l && null != list) {
                        l.onResult(0, list);
                    } else {
                        HttpParam reqParams = new HttpParam(NetDef.Url.TimeZoneList);
                        reqParams.AddParams("tokenid", UserManager.tokenID());
                        HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
                            @Override
                            public void onHttpResult(int result, JSONObject jsonObj) {
                                List<TimeZoneItem> list = null;

                                if (NetUtil.IsSuccess(result)) {
                                    list = HttpResult.listFromJson(jsonObj, "data", TimeZoneItem.class);
                                    // The fetched list replaces the table contents and the version
                                    // is saved, the same as in the branch below.
                                    table.updateTimeZone(list, null);
                                    Profile.writeString("timezone_version", version);
                                }

                                if (null != l) {
                                    l.onResult(result, list);
                                }
                            }
                        });
                    }

                }

            });
        } else {
            HttpParam reqParams = new HttpParam(NetDef.Url.TimeZoneList);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            return HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
                @Override
                public void onHttpResult(int result, JSONObject jsonObj) {
                    List<TimeZoneItem> list = null;

                    if (NetUtil.IsSuccess(result)) {
                        list = HttpResult.listFromJson(jsonObj, "data", TimeZoneItem.class);
                        table.updateTimeZone(list, null);
                        // Saving the version only after a successful download means isNeedUpdate
                        // keeps returning true until a download succeeds.
                        Profile.writeString("timezone_version", version);
                    }

                    if (null != l) {
                        l.onResult(result, list);
                    }
                }
            });
        }
    }

    /**
     * Compare old timezone version with new timezone version.
     * 
     * @param version : new timezone version
     * @return true if update, otherwise false
     */
    public static boolean isNeedUpdate(String version) {
        // An empty version never forces an update. A missing stored version reads as the text
        // null, so any other non-empty version counts as new.
        if (!TextUtils.isEmpty(version)) {
            String oldVersion = Profile.readString("timezone_version", "null");
            if (oldVersion.equals(version)) {
                return false;
            }

            return true;
        }

        return false;
    }
}
