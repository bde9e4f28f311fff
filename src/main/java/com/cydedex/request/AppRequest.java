/*
 * Queues HTTP tasks for the app upgrade check and for diagnostic reports. The upgrade check sends
 * the caller's version code, and its observer copies any offered version into the static fields of
 * AppVersionInfo before calling back. All the report overloads funnel into the six-argument
 * reportAppErrorInfo, which sends a JSON string built by createAppErrorReq from phone, app, user
 * and result data. Neither path checks login first.
 */
package com.cydedex.request;

import android.os.Build;

import com.cydedex.AppVersionInfo;
import com.cydedex.CydedexApp;
import com.cydedex.manager.UserManager;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * app版本相关
 */
public class AppRequest {
    public static final String TAG = "AppVersionRequest";


    /**********                          app version upgrade                      *************/
    //App版本更新服务器
    public interface OnAppVersionListener {
        /**
         * availableUpgrade is true only when the request succeeded and the server returned a data
         * object with a nonzero addition. versionName is read from AppVersionInfo whatever the
         * outcome, so it can still hold a name stored by an earlier check.
         */
        void onResult(int result, boolean availableUpgrade, String versionName);
    }

    /**
     * Returns whatever HttpRequest.AddTask returns, so true means the task was queued, not that an
     * upgrade exists. No tokenid is sent.
     */
    public static boolean getAppUpgradeInfo(int verionCode, OnAppVersionListener l) {
        HttpParam reqParams = new HttpParam(NetDef.Url.UpgradeInfo);
        reqParams.AddParams("app_type", 2);
        reqParams.AddParams("app_version_code", verionCode);
        return HttpRequest.AddTask(reqParams, new OnGetAppUpgradeInfoObserver(l));
    }

    static class OnGetAppUpgradeInfoObserver implements HttpRequest.OnHttpResultListener {

        private OnAppVersionListener mListener = null;
        public OnGetAppUpgradeInfoObserver(OnAppVersionListener l) {
            mListener = l;
        }

        @Override
        public void onHttpResult(int result, JSONObject jsonObj) {
            // Starts false so that a failed request or a parse exception reports no upgrade.
            boolean avialableUpgrade = false;

            try {
                if (NetUtil.IsSuccess(result)) {
                    JSONObject jsonDataObj = jsonObj.getJSONObject("data");
                    // An addition of 0 means no upgrade is on offer, and the AppVersionInfo fields
                    // are left unchanged.
                    int addition = jsonObj.getInt("addition");
                    if (jsonDataObj != null && addition != 0) {
                        // These are shared static fields, overwritten on each successful check
                        // that offers an upgrade.
                        AppVersionInfo.mOnlineVersionCode = jsonDataObj.getInt("version_code");
                        AppVersionInfo.mOnlineVersionName = jsonDataObj.getString("version_name");
                        AppVersionInfo.mOnlineDownloadUrl = jsonDataObj.getString("url");
                        AppVersionInfo.mOnlineDesc = jsonDataObj.getString("desc");

                        avialableUpgrade = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the listener is called once even when parsing throws.
                mListener.onResult(result, avialableUpgrade, AppVersionInfo.mOnlineVersionName);
            }

        }
    }

    /**
     * A null device id is sent as an empty string and a null code as "ok". The request goes out
     * with a null listener, so the server's answer is never delivered to the caller.
     */
    public static boolean reportAppErrorInfo(String strReportMark, String strDevId, String code, JSONArray arrReportResult, String szPwd, boolean isManual) {
        HttpParam reqParams = new HttpParam(NetDef.Url.ErrorReport);
        reqParams.AddParams("tokenid", UserManager.tokenID());
        reqParams.AddParams("mark", strReportMark);
        reqParams.AddParams("physical_id", strDevId == null ? "" : strDevId);
        reqParams.AddParams("client_type", "0");
        reqParams.AddParams("code", code == null ? "ok" : code);
        reqParams.AddParams("req", createAppErrorReq(strReportMark, arrReportResult, szPwd, isManual));

        return HttpRequest.AddTask(reqParams, null);
    }

    /**
     * Maps a result of 0 to the code "200" and passes any other value through as text, so -3
     * becomes "-3".
     */
    public static boolean reportAppErrorInfo(String strReportMark, String strDevId, int nResult, JSONArray arrReportResult, String szPwd, boolean isManual) {
        String code = String.valueOf(nResult == 0 ? 200 : nResult);
        return reportAppErrorInfo(strReportMark, strDevId, code, arrReportResult, szPwd, isManual);
    }

    public static boolean reportAppErrorInfo(String strReportMark, String strDevId, int nResult, JSONArray arrReportResult) {
        String code = String.valueOf(nResult == 0 ? 200 : nResult);
        return reportAppErrorInfo(strReportMark, strDevId, code, arrReportResult);
    }

    /**
     * Sends no source value and marks the report as not manual.
     */
    public static boolean reportAppErrorInfo(String strReportMark, String strDevId, String code, JSONArray arrReportResult) {

        return reportAppErrorInfo(strReportMark, strDevId, code, arrReportResult, null, false);
    }

    public static boolean reportAddDevTimeInfo(String strReportMark, String strDevId, int nResult, JSONArray arrReportResult) {
        String code = String.valueOf(nResult == 0 ? 200 : nResult);
        return reportAddDevTimeInfo(strReportMark, strDevId, code, arrReportResult);
    }

    /**
     * Uses the same endpoint and payload as the error report, so only strReportMark tells the two
     * apart on the server.
     */
    public static boolean reportAddDevTimeInfo(String strReportMark, String strDevId, String code, JSONArray arrReportResult) {

        return reportAppErrorInfo(strReportMark, strDevId, code, arrReportResult, null, false);
    }


    /**
     * Returns the JSON as text. If a put throws, the fields already added are still returned.
     */
    private static  String  createAppErrorReq(String strReportMark, JSONArray arrReportResult,String szPwd, boolean isManual){

        JSONObject jsonObj = new JSONObject();
        try{
            jsonObj.put("APPVer", "V"+ CydedexApp.getVersionName());                           // app版本
            jsonObj.put("OSVer", Build.VERSION.RELEASE);                             // Android OS version
            jsonObj.put("Phone", Build.BRAND  + " "+ Build.MODEL);         // Android 型号
            jsonObj.put("UID", UserManager.userId());
            jsonObj.put("UN", UserManager.getUserAccount());
            jsonObj.put("Result", arrReportResult);

            // The extra fields are added only for these two marks, and the marks are compared
            // without regard to case.
            if(strReportMark.equalsIgnoreCase("ADD_DEV_FAILED")
                    || strReportMark.equalsIgnoreCase("BIND_DEV_FAILED")){
                // putOpt adds nothing when szPwd is null, so Source is then absent.
                jsonObj.putOpt("Source", szPwd);
                if(strReportMark.equalsIgnoreCase("BIND_DEV_FAILED")){
                    // Mode is "Passive" when isManual is true and "Active" otherwise.
                    jsonObj.put("Mode", isManual ? "Passive":"Active");
                }

                JSONObject jsonobj = new JSONObject();
                // The Router object is attached only when the network is up and the connection is
                // Wi-Fi.
                if(Utils.isNetworkOk(CydedexApp.getAppContext()) && Utils.isWiFi(CydedexApp.getAppContext())) {
                    jsonobj.put("ip", Utils.getWiFiIpAddress(CydedexApp.getAppContext()));
                    jsonobj.put("gateway", Utils.getWiFiGateway(CydedexApp.getAppContext()));
                    jsonobj.put("mac", Utils.getWiFiGatewayMac(CydedexApp.getAppContext()));
                    jsonObj.put("Router", jsonobj);
                }

            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

}; // end AppRequest
