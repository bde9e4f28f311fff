/*
 * Issues cloud-storage requests: the list of devices that have cloud storage, turning a storage
 * plan on or off, the recorded slices for one day, and a playback address. The record-list and
 * playback requests follow server redirects. When the response is marked as a redirect, the same
 * request is sent again to https on the returned ip and port, using the returned token. This
 * repeats until a non-redirect response arrives, which parseRecordList or parsePlaybackInfo turns
 * into a listener callback.
 */
package com.cydedex.request;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.cydedex.common.RecordSlice;
import com.cydedex.common.SimpleDate;
import com.cydedex.data.CloudDeviceItem;
import com.cydedex.manager.UserManager;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云存储相关请求
 */
@SuppressLint("DefaultLocale")
public class CloudRequest {

    public interface OnDevStorageListener {
        /**
         * items is null when the request failed and otherwise holds only the entries whose
         * support_cvr is 1. message is the server's message on failure and "" otherwise.
         */
        void onResult(int result, List<CloudDeviceItem> items, String message);
    }

    public interface OnDevStartStorageListener {
        void onResult(int result, JSONObject jsonObj);
    }

    public interface OnDevRecordListener {
        /**
         * The slice times are epoch milliseconds that already include offsetTime, which is given
         * in seconds. offsetTime is 0 and slices is null on failure.
         */
        void onResult(int result, List<RecordSlice> slices, int offsetTime);
    }

    /************                 时移查询功能              **************/
    public interface OnPlaybackListener {
        /**
         * url is an rtmp address, or null when the request or parsing failed.
         */
        void onResult(int result, String url);
    }

    /**
     * 查询所有的云存储列表
     * @param l
     * @return
     */
    public static boolean getStroageList(String devId, final OnDevStorageListener l) {
        // No login check is made here. The physical_id filter is added only when devId is
        // non-empty.
        HttpParam reqParams = new HttpParam(NetDef.Url.StorageServiceList);
        reqParams.AddParams("tokenid", UserManager.tokenID());
        if(!TextUtils.isEmpty(devId))
            reqParams.AddParams("physical_id", devId);
        return HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObj) {

                // Left null unless the request succeeds, so the listener can tell a failure from
                // an empty list.
                List<CloudDeviceItem> data = null;
                String errorMsg = "";
                try {
                    if (NetUtil.IsSuccess(result)) {
                        JSONObject jsonObject = null;
                        CloudDeviceItem cloudDeviceItem = null;
                        data = new ArrayList<CloudDeviceItem>();
                        JSONArray list = jsonObj.getJSONArray("data");
                        for (int i = 0; i < list.length(); i++) {
                            jsonObject = list.getJSONObject(i);
                            cloudDeviceItem = CloudDeviceItem.createFromJson(jsonObject);
                            // Entries that fail to parse, or whose support_cvr is not 1, are
                            // dropped silently.
                            if (cloudDeviceItem != null && cloudDeviceItem.support_cvr == 1)
                                data.add(cloudDeviceItem);
                        }
                    } else {
                        // If the failure response has no message, the JSONException leaves
                        // errorMsg as "".
                        errorMsg = jsonObj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Placed in finally so the callback runs even after a parse exception, as long
                    // as a listener was given.
                    if (l != null)
                        l.onResult(result, data, errorMsg);
                }
            }
        });
    }

    /**
     * 关闭和开启云存储回放通道
     *
     * @param l
     * @return
     */
    public static boolean startStoragePlan(final String devId, int channel, int peroid, int pay_type, int operation, final OnDevStartStorageListener l) {

        HttpParam reqParams = new HttpParam(NetDef.Url.StorageServicePlan);
        reqParams.AddParams("tokenid", UserManager.tokenID());
        reqParams.AddParams("physical_id", devId);
        reqParams.AddParams("channel_id", channel);
        reqParams.AddParams("period", peroid);
        reqParams.AddParams("pay_type", pay_type);
        reqParams.AddParams("operation", operation);
        // The raw result and response object are handed to l unparsed, and interpreting them is
        // left to the caller.
        return HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObj) {
                l.onResult(result, jsonObj);
            }
        });
    }

    /**
     * 获取录像信息
     *
     * @param strDevId
     * @param channelId
     * @param startTime
     * @param l
     * @return
     */
    public static boolean getRecordList(final String strDevId, final int channelId, final SimpleDate startTime, OnDevRecordListener l) {
        // Returns false without sending anything when the id is empty or the user is not logged
        // in.
        if (!TextUtils.isEmpty(strDevId) && UserManager.IsLoginSuccess())
            return innerRecordList(NetDef.Url.RecordList, UserManager.tokenID(), strDevId, channelId, startTime, l);
        return false;
    }

    /**
     * The url and token are parameters so that a redirect can reissue the same query against
     * another host with the token that host returned.
     */
    private static boolean innerRecordList(String url, String token, final String strDevId, final int channelId, final SimpleDate startTime, final OnDevRecordListener l) {
        HttpParam reqParams = new HttpParam(url);
        reqParams.AddParams("tokenid", token);
        reqParams.AddParams("physical_id", strDevId);
        reqParams.AddParams("channel_id", channelId);
        reqParams.AddParams("record_cloud", 1);
        if (startTime != null) {
            // Only the calendar date of startTime's begin time is sent. With no startTime,
            // record_date is omitted.
            String strStartTime = TimeUtils.formatTime("yyyy-MM-dd", startTime.getBeginMillis());
            reqParams.AddParams("record_date", strStartTime);
        }

        return HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObj) {
                try {
                    if (NetUtil.isRedirect(jsonObj)) {
                        String retToken = jsonObj.getString("token");
                        String retUrl = String.format("https://%s:%d/device/recordlist", jsonObj.getString("ip"), jsonObj.getInt("port"));
                        // The boolean returned by the nested call is dropped, because the caller
                        // already got its return value from the first AddTask.
                        innerRecordList(retUrl, retToken, strDevId, channelId, startTime, l);
                    } else {
                        parseRecordList(jsonObj, l);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取时移地址
     *
     * @param strDevId 设备的ID
     * @param channelId 设备的ChannelID
     * @param l 回调对象
     * @return
     */
    public static boolean getPlaybackInfo(final String strDevId, int channelId, OnPlaybackListener l) {
        // Same guard as getRecordList: empty id or no login returns false without a request.
        if (!TextUtils.isEmpty(strDevId) && UserManager.IsLoginSuccess())
            return innerPlaybackInfo(NetDef.Url.PlayBack, UserManager.tokenID(), strDevId, channelId, l);
        return false;
    }


    private static boolean innerPlaybackInfo(String url, String token, final String strDevId, final int channelId, final OnPlaybackListener l) {
        HttpParam reqParams = new HttpParam(url);
        reqParams.AddParams("tokenid", token);
        reqParams.AddParams("physical_id", strDevId);
        reqParams.AddParams("channel_id", channelId);
        reqParams.AddParams("record_cloud", 1);

        return HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObj) {
                try {
                    if (NetUtil.isRedirect(jsonObj)) {
                        String retToken = jsonObj.getString("token");
                        // Same redirect handling as innerRecordList, but the path is
                        // /device/playback.
                        String retUrl = String.format("https://%s:%d/device/playback", jsonObj.getString("ip"), jsonObj.getInt("port"));
                        innerPlaybackInfo(retUrl, retToken, strDevId, channelId, l);
                    } else {
                        parsePlaybackInfo(jsonObj, l);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    protected static void parseRecordList(JSONObject jsonObj, OnDevRecordListener l) {

        // The result is taken from the JSON body through NetUtil.parseResult, not from the HTTP
        // result code.
        int result = NetUtil.parseResult(jsonObj);
        int offset_time = 0;
        ArrayList<RecordSlice> arrRet = null;
        try {
            if (NetUtil.IsSuccess(result)) {
                offset_time = jsonObj.getInt("offset_seconds");
                // Each slice is shifted by the server's offset. For example, offset_seconds of
                // 3600 adds 3,600,000 ms to both ends of every slice.
                int offset_millis = offset_time * 1000;
                arrRet = new ArrayList<RecordSlice>();
                JSONArray devList = jsonObj.getJSONArray("data");
                JSONObject dataObj = null;
                for (int i = 0; i < devList.length(); i++) {
                    dataObj = devList.getJSONObject(i);
                    if (dataObj != null) {
                        String starttime = dataObj.getString("start_time");
                        String endtime = dataObj.getString("end_time");
                        // record_type arrives as a string and is converted to an int, so a
                        // non-numeric value throws and is caught below.
                        int recordType = Integer.valueOf(dataObj.getString("record_type"));
                        long startMillis = TimeUtils.parseDate(starttime).getTime() + offset_millis;
                        long endMillis = TimeUtils.parseDate(endtime).getTime() + offset_millis;
                        arrRet.add(new RecordSlice(startMillis, endMillis, recordType));
                    }
                }
            }
        } catch (Exception e) {
            // Every exception is caught here. Slices parsed before the failure stay in arrRet and
            // are still delivered with the success result.
            e.printStackTrace();
        }

        if (l != null)
            l.onResult(result, arrRet, offset_time);
    }

    protected static void parsePlaybackInfo(JSONObject jsonObj, OnPlaybackListener l) {
        int result = NetUtil.parseResult(jsonObj);
        String url = null;
        try {
            if (NetUtil.IsSuccess(result)) {
                String ip = jsonObj.getString("ip");
                int port = jsonObj.getInt("port");
                String stream_id = jsonObj.getString("stream_id");
                String code = jsonObj.getString("code");
                url = String.format("rtmp://%s:%d/playback/%s?code=%s", ip, port, stream_id, code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (l != null)
            l.onResult(result, url);
    }

}; // end CloudRequest
