/*
 * Wraps the video-clip endpoints: making a clip from a time range, listing clips by page, reading
 * storage usage, fetching a clip picture, deleting a clip and renaming one. Each request needs a
 * login and sends the session tokenid through HttpRequest.AddTask. An inline
 * HttpRequest.OnHttpResultListener unpacks the JSON reply into plain values for one of the nested
 * listener interfaces. The parsing callbacks start every output at zero or null and fill it only
 * on a success code. They call the listener from finally, so it is notified once per reply even
 * when parsing fails.
 */
package com.cydedex.request;

import com.cydedex.data.VideoClipItem;
import com.cydedex.manager.UserManager;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoClipRequest {

    /**
     * Turns both long timestamps into strings with TimeUtils.formatDate and passes them to the
     * String overload, so both overloads send the same fields.
     */
    public static boolean makeClip(String devId, int channel, long startTime, long endTime,
            String clipName, long timeLen, final OnCommonListener listener) {
        String strStartTime = TimeUtils.formatDate(startTime);
        String strEndTime = TimeUtils.formatDate(endTime);
        return makeClip(devId, channel, strStartTime, strEndTime, clipName, timeLen, listener);
    }

    /**
     * timeLen is sent as time_length next to start and end; it is not computed from them. The
     * reply body is ignored and only the result code reaches the listener.
     */
    public static boolean makeClip(String devId, int channel, String startTime,
            String endTime, String clipName, long timeLen, final OnCommonListener listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.MakeClip);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("physical_id", devId);
            reqParams.AddParams("channel", channel);
            reqParams.AddParams("start_time", startTime);
            reqParams.AddParams("end_time", endTime);
            reqParams.AddParams("clip_name", clipName);
            reqParams.AddParams("time_length", timeLen);
            return HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
                
                @Override
                public void onHttpResult(int result, JSONObject jsonObj) {
                    if (listener != null) {
                        listener.onResult(result);
                    }
                }
            });
        }

        return false;
    }

    /**
     * Holds the listener in mListener. On a success code it reads addition and then the data
     * array, building one VideoClipItem per element in array order.
     */
    static class OnGetClipListObserver implements HttpRequest.OnHttpResultListener {
        OnGetClipListListener mListener = null;

        public OnGetClipListObserver(OnGetClipListListener listener) {
            mListener = listener;
        }

        @Override
        public void onHttpResult(int result, JSONObject jsonObj) {
            int addition = 0;
            List<VideoClipItem> clipList = null;
            try {
                if (NetUtil.IsSuccess(result)) {
                    // addition is read before the list is created, so a missing addition key
                    // leaves the list null. clipList exists before the loop, so if an element
                    // fails midway the listener still gets the items parsed up to that point.
                    addition = jsonObj.getInt("addition");
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    clipList = new ArrayList<VideoClipItem>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemObj = jsonArray.getJSONObject(i);
                        VideoClipItem clip = VideoClipItem.createFromJsonObj(itemObj);
                        clipList.add(clip);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mListener != null) {
                    mListener.onResult(result, addition, clipList);
                }
            }
        }
    }

    /**
     * get the lists of clip videos from remote services.
     * 
     * @param start   the start position of requested items for pagination
     * @param count   the number of requested items for pagination
     * @param listener listener to receive the list of clip videos if any
     * @return returns {@code true} if the request is sent successfully, {@code
     *         false} otherwise.
     * @see com.cydedex.request.VideoClipRequest.OnGetClipListListener
     */
    public static boolean getClipList(int start, int count, OnGetClipListListener listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.GetClipList);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("start", start);
            reqParams.AddParams("count", count);
            // The observer, not this method, delivers the list. A non-success code reaches it as
            // addition 0 and a null list.
            return HttpRequest.AddTask(reqParams, new OnGetClipListObserver(listener));
        }

        return false;
    }

    /**
     * Reads max_size and then current_size. For example, if max_size parses but current_size is
     * missing, the listener gets the real maximum with curSize 0.
     */
    public static boolean getClipStorage(OnGetClipStorageListener listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.GetClipStorage);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            return HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {

                @Override
                public void onHttpResult(int result, JSONObject jsonObj) {
                    int maxSize = 0;
                    int curSize = 0;
                    try {
                        if (NetUtil.IsSuccess(result)) {
                            maxSize = jsonObj.getInt("max_size");
                            curSize = jsonObj.getInt("current_size");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (listener != null) {
                            listener.onResult(result, maxSize, curSize);
                        }
                    }
                }
            });
        }

        return false;
    }

    /**
     * Here data is read as a string, not an array. It is read before addition, so a missing
     * addition still leaves picUrl set while addition stays 0.
     */
    public static boolean getClipPicture(String clipId, OnGetClipPictureListener listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.GetClipPicture);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("clip_id", clipId);
            return HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {

                @Override
                public void onHttpResult(int result, JSONObject jsonObj) {
                    int addition = 0;
                    String picUrl = null;
                    try {
                        if (NetUtil.IsSuccess(result)) {
                            picUrl = jsonObj.getString("data");
                            addition = jsonObj.getInt("addition");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (listener != null) {
                            listener.onResult(result, picUrl, addition);
                        }
                    }
                }
            });
        }
        return false;
    }

    /**
     * delete a clip video from remote server.
     * 
     * @param clipId  the clip id of clip video that needs to be deleted
     * @param listener listener to receive operation result from remote server
     * @return true if the request is sent successfully, false otherwise.
     * @see com.cydedex.request.VideoClipRequest.OnCommonListener
     */
    public static boolean delClip(long clipId, OnCommonListener listener) {
        // Sends clip_id as a long. Only the result code is forwarded, without looking at the reply
        // body.
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.DeleteClip);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("clip_id", clipId);

            return HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {

                @Override
                public void onHttpResult(int result, JSONObject jsonObj) {
                    if (listener != null) {
                        listener.onResult(result);
                    }
                }
            });
        }

        return false;
    }

    public static boolean downloadClip(long clipId) {
        return false;
    }

    /**
     * Sends the new name with the clip id. As with delClip, only the result code reaches the
     * listener.
     */
    public static boolean modifyClipName(long clipId, String clipName, OnCommonListener listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.ModifyClipName);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("clip_id", clipId);
            reqParams.AddParams("clip_name", clipName);

            return HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {

                @Override
                public void onHttpResult(int result, JSONObject jsonObj) {
                    if (listener != null) {
                        listener.onResult(result);
                    }
                }
            });
        }

        return false;
    }

    /**
     * 通用数据接口, 操作返回结果统一封装
     */
    public interface OnCommonListener {

        /**
         * 操作返回结果回调接口
         * 
         * @param result 操作结果
         */
        public abstract void onResult(int result);
    }

    /**
     * picUrl is null and addition is 0 unless getClipPicture saw a success code and the data key
     * parsed.
     */
    public interface OnGetClipPictureListener {

        public abstract void onResult(int result, String picUrl, int addition);
    }

    /**
     * Both sizes are 0 when the reply was not a success. They are passed through as the ints read
     * from the reply, with no conversion.
     */
    public interface OnGetClipStorageListener {

        public abstract void onResult(int result, int maxSize, int curSize);
    }

    /**
     * 获取存储录像列表接口
     * 
     */
    public interface OnGetClipListListener {

        /**
         * 获取存储录像列表回调接口
         * 
         * @param result  操作结果
         * @param addition 扩展数据
         * @param list    云存储回看列表
         * @see com.cydedex.data.VideoClipItem
         */
        public abstract void onResult(int result, int addition, List<VideoClipItem> list);
    }
}
