/*
 * Fetches a lock's fingerprint list over HTTP, parses the whole JSON reply with Gson into
 * FingerprintResponse, and hands its data list to the caller's callback. One shared instance
 * serves every caller, and it holds no state between calls.
 */
package com.cydedex.smartlock;

import com.google.gson.Gson;
import com.cydedex.data.device.DeviceItem;

import java.util.List;

import org.json.JSONObject;

import app.api.DeviceApi;
import app.fingerprint.FingerprintResponse;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;

public class FingerPrintListLoader {
    private static FingerPrintListLoader instance;

    /**
     * synchronized makes the lazy creation race-free, so every caller gets the same instance.
     */
    public static synchronized FingerPrintListLoader getInstance() {
        if (instance == null) {
            instance = new FingerPrintListLoader();
        }

        return instance;
    }

    /**
     * 加载指纹列表
     */
    public void loadFingerPrints(final DeviceItem deviceItem, final FingerPrintListCallback callback) {
        DeviceApi.getLockFingerList(deviceItem, new HttpRequestManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int operateId, JSONObject jsonObject) {
                        // On success the whole reply is parsed and getData() is passed on as Gson
                        // filled it; on failure the list is null, so callers must check status
                        // first.
                        if (ErrorCodes.isSuccess(operateId)) {
                            FingerprintResponse response = new Gson().fromJson(jsonObject.toString(), FingerprintResponse.class);
                            List<FingerprintResponse.Fingerprint> fingerprints = response.getData();
                            callback.onResult(true, fingerprints);
                        } else {
                            callback.onResult(false, null);
                        }
                    }
                });
    }

    public interface FingerPrintListCallback {
        /**
         * When status is true the list holds FingerprintResponse.Fingerprint elements; when it is
         * false the list is null.
         */
        void onResult(boolean status, List fingerprints);
    }
}
