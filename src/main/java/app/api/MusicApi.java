/*
 * Builds authenticated POST requests for a music list and for a device video clip, and hands them
 * to HttpRequestManager. Both entry points return false without sending anything when LoginManager
 * reports no valid token. The list reply passes through MusicListCallback, which turns its "data"
 * array into MusicItem objects before calling the caller's ResultListener. The clip request passes
 * its listener straight through, so that caller receives the raw JSON.
 */
package app.api;

import com.cydedex.data.MusicItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;
import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.HttpRequestManager.OnHttpResultListener;
import app.http.UrlConfig;
import app.http.UrlConfig.HostType;

public abstract class MusicApi {
    public interface ResultListener {
        void onResult(int resultCode, List<MusicItem> dataList);
    }

    /**
     * Adapts the raw HTTP callback to ResultListener and holds nothing but that listener.
     */
    static class MusicListCallback implements OnHttpResultListener {
        ResultListener listener;

        public MusicListCallback(ResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int resultCode, JSONObject result) {
            // Stays null on a failure code, so a listener must treat a null list as "no result"
            // and not as an empty one.
            List<MusicItem> dataList = null;
            try {
                if (ErrorCodes.isSuccess(resultCode)) {
                    JSONArray dataJsonArray = result.getJSONArray("data");
                    dataList = new ArrayList<MusicItem>();
                    for (int i = 0; i < dataJsonArray.length(); i++) {
                        JSONObject data = dataJsonArray.getJSONObject(i);
                        dataList.add(MusicItem.createFromJsonObj(data));
                    }
                }
            } catch (JSONException e) {
                // A parse error partway through keeps the items already added: if item 3 of 5 is
                // malformed, the listener still gets the success code with a two-item list. A
                // missing "data" key leaves the list null.
                e.printStackTrace();
            } finally {
                // Runs in finally so the listener is called once per response, whether parsing
                // succeeded or threw.
                if (null != listener) {
                    listener.onResult(resultCode, dataList);
                }
            }
        }
    }


    public static boolean getMusicList(String type, ResultListener resultListener) {
        if (LoginManager.hasValidToken()) {
            HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_ACCESS,
                    UrlConfig.clipResourcesPath);
            httpRequest.addParam("tokenid", LoginManager.getToken());
            httpRequest.addParam("type", type);
            // Returns postRequest's own result about sending; the server's answer arrives later
            // through the callback.
            return HttpRequestManager.postRequest(httpRequest, new MusicListCallback(resultListener));
        }
        return false;
    }

    public static boolean requestClip(String deviceId, long fromTS, String musicId, long clipSize, boolean isContainTimestamp, OnHttpResultListener httpListener) {
        if (LoginManager.hasValidToken()) {
            HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.videoClipPath);
            httpRequest.addParam("token", LoginManager.getToken());
            httpRequest.addParam("physical_id", deviceId);
            httpRequest.addParam("start_time", fromTS);
            httpRequest.addParam("clip_name", musicId);
            httpRequest.addParam("time_length", clipSize);
            // The server takes an integer flag, so true becomes 1 and false becomes 0.
            httpRequest.addParam("attach_osd", isContainTimestamp ? 1 : 0);
            return HttpRequestManager.postRequest(httpRequest, httpListener);
        }
        return false;
    }
}
