/*
 * Sends one operation record (device, type, time and result) to the access host's report path,
 * together with the app version, OS level, phone model and brand identifiers. A stored preference
 * flag can switch reporting off, and a missing valid token also stops it; in both cases the method
 * returns false without sending. The record is wrapped in a one-element JSON array and sent as a
 * single string parameter.
 */
package app.api;

import android.os.Build;
import android.text.TextUtils;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.HttpRequestManager.OnHttpResultListener;
import app.http.UrlConfig;
import app.http.UrlConfig.HostType;
import app.prefs.DecodePrefs;

abstract public class OpReporter extends MomentCallbacks {
    public static boolean reportOperation(String did, int opType, long opTime, String result,
            OnHttpResultListener listener) {
        // Defaults to 1, so reporting stays on until the preference is stored as 0.
        int decodeInt = DecodePrefs.getDecodeInt("key_op_report_flag", 1);
        if (0 == decodeInt) {
            return false;
        }
        if (LoginManager.hasValidToken()) {
            HttpRequest httpRequest = new HttpRequest(HostType.HOST_TYPE_ACCESS, UrlConfig.opReportPath);
            if (!TextUtils.isEmpty(LoginManager.getToken())) {
                httpRequest.addParam("token", LoginManager.getToken());
            }
            httpRequest.addParam("APPVer", CydedexApp.getVersionName());
            httpRequest.addParam("OSVer", Build.VERSION.SDK_INT);
            httpRequest.addParam("Phone", Build.MODEL);
            httpRequest.addParam("cid", BrandConfig.variantCode);
            httpRequest.addParam("platform", BrandConfig.productId);
            httpRequest.addParam("client", 0);

            try {
                JSONArray contentContainerJsonArray;
                contentContainerJsonArray = new JSONArray();
                JSONObject contentJsonObject = new JSONObject();
                // An empty device id leaves the "did" key out of the record instead of sending an
                // empty string.
                if (!did.isEmpty()) {
                    contentJsonObject.put("did", did);
                }
                contentJsonObject.put("op_type", opType);
                contentJsonObject.put("op_time", opTime);
                contentJsonObject.put("result", result);
                contentContainerJsonArray.put(contentJsonObject);

                Logger.logDebugTagged("op_report", "content:" + contentContainerJsonArray.toString());
                httpRequest.addParam("content", contentContainerJsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returns postRequest's own result; the server reply goes to the listener.
            return HttpRequestManager.postRequest(httpRequest, listener);
        }
        return false;
    }
}
