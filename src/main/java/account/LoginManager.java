/*
 * Manages the signed-in account for the app through static methods and one shared in-memory
 * LoginInfo session. The session is loaded from the DecodePrefs entry "mLoginInfo", replaced when
 * a login response arrives, and read by the getters. Login helpers key each in-flight request in
 * pendingLogins, so a second login for the same account joins the running request instead of
 * sending another. Each LoginResponseHandler stores the result, updates preferences and
 * broadcasts, or tears down the session on a credential error. The remaining methods build
 * HttpRequests for registration, verification codes, profile, scene modes and schedules, many of
 * them gated on hasValidToken, and hand them to HttpRequestManager.postRequest.
 */
package account;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cydedex.BrandConfig;
import com.cydedex.InstallationId;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.UserInfo;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformLoginManager;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.social.SocialUser;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.login.StartActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.MomentCallbacks;
import app.http.AsyncRequest;
import app.http.ErrorCodes;
import app.http.FileDownloader;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.HttpRequestManager.OnHttpResultListener;
import app.http.RequestCallback;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.notify.AlarmNotifier;
import app.prefs.DecodePrefs;
import app.prefs.UserPrefs;
import cydedex.storage.StorageConfig;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.FileNameUtil;
import app.util2.StorageUtils;

/**
 * Declared abstract and made only of static members and nested types, so it is used through the
 * class name and never needs an instance.
 */
public abstract class LoginManager {
    /** Result of a timed sign-in: the result code and the server's reply. */
    public interface TimerCallback {
        void onResult(int result, JSONObject object);
    }


    private static final HashMap pendingLogins = new HashMap();
    /**
     * Last cloud_status value parsed by requestCloudStatus; it starts at 1 and keeps its previous
     * value when a response cannot be parsed.
     */
    static int cloudStatus = 1;
    /**
     * The shared session. It stays null until refreshLoginInfo, getLoginInfo or a successful login
     * fills it, and the logoutRemote response sets it back to null; isLoggedIn and hasValidToken
     * both read it.
     */
    private static LoginInfo loginInfo;
    /**
     * Last password handed to a login helper, which the public entry points have already passed
     * through the md5 helper; getSavedPassword prefers this in-memory copy over the stored one.
     */
    private static String password = "";

    /**
     * Forgets every in-flight login, so the next login for the same key sends a new request. The
     * forgotten handlers still hold their callbacks and will still report when their responses
     * arrive.
     */
    public static void clearPendingLogins() {
        if (null != pendingLogins) {
            pendingLogins.clear();
        }
    }

    /**
     * Returns false and does nothing when a session with a user id is already present. Otherwise
     * it returns true once the load is dispatched, which says nothing about whether stored info
     * was found.
     */
    public static boolean refreshLoginInfo(CompleteCallback callback) {
        // Read the stored login info on a background thread
        if (isLoggedIn()) {
            return false;
        }
        AsyncRequest.dispatch(0, null, new RequestCallback() {
            @Override
            public LoginInfo onResult(int i, Object obj) {
                // Parses whatever loadStoredLoginInfo finds in "mLoginInfo"; it yields null when
                // that entry is empty.
                return loadStoredLoginInfo();
            }

            @Override
            public void deliver(Object obj) {
                LoginInfo logininfo = (LoginInfo) obj;
                // A null result leaves the current session untouched, and the callback below still
                // runs, so callers must check isLoggedIn themselves afterwards.
                if (logininfo != null) {
                    LoginManager.loginInfo = logininfo;
                }
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
        return true;
    }

    /**
     * Serialises the current session through toString and writes it asynchronously. With no
     * session nothing is written and the callback is not called.
     */
    public static void saveLoginInfo(CompleteCallback callback) {
        if (null != loginInfo) {
            saveLoginInfoRemote("LOGIN_INFO2", loginInfo.toString(), callback);
        }
    }

    /**
     * 通过邮箱/手机验证码修改联系邮箱验证
     */
    public static boolean requestContactEmailVerify(String contact_email, final VerifyCallback callback) {
        // An empty address returns false without sending anything. Otherwise the method returns
        // postRequest's result, and the outcome arrives through the callback.
        if (TextUtils.isEmpty(contact_email)) {
            return false;
        }

        // Uses the same modify-email endpoint as requestSecurityEmailVerify; the two differ only
        // in the parameter name, contact_email here and security_email there.
        HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.modifyEmailPath);
        httprequest.addParam("contact_email", contact_email);
        // getToken yields null when there is no valid token, and this method does not check for
        // one before sending.
        httprequest.addParam("token", getToken());
        return HttpRequestManager.postRequest(httprequest, new OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject jsonobject) {
                String verify_id = "";

                if (ErrorCodes.isSuccess(code)) {
                    try {
                        // This endpoint nests the id as data.verify_id. The callback gets "" when
                        // the code is not a success, when either key is missing or when parsing
                        // throws.
                        if (jsonobject.has("data")) {
                            JSONObject jsonObj = jsonobject.getJSONObject("data");
                            if (jsonObj.has("verify_id")) {
                                verify_id = jsonObj.getString("verify_id");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The callback runs for any result code, so a caller must test the code and not
                // just whether verify_id is empty.
                if (null != callback) {
                    callback.onVerifyResult(code, verify_id);
                }
            }
        });
    }

    /**
     * 通过邮箱验证码注册。
     */
    public static boolean requestEmailVerify(String email, final VerifyCallback callback) {
        // An empty address returns false without a request; no token is sent, so this works before
        // any session exists.
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.sendVerificationPath);
        httprequest.addParam("email", email);
        // Product id, language and variant code go with the address so the server can pick the
        // verification message to send.
        httprequest.addParam("platform", BrandConfig.productId);
        httprequest.addParam("language", CydedexApp.getLanguageCode());
        httprequest.addParam("cid", BrandConfig.variantCode);
        return HttpRequestManager.postRequest(httprequest, new OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject jsonobject) {
                String verify_id = "";

                if (ErrorCodes.isSuccess(code)) {
                    try {
                        // Unlike the modify-email responses, this endpoint puts verify_id at the
                        // top level of the reply, not under "data".
                        if (jsonobject.has("verify_id")) {
                            verify_id = jsonobject.getString("verify_id");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (null != callback) {
                    callback.onVerifyResult(code, verify_id);
                }
            }
        });
    }

    /**
     * Sends the request with no checks on its inputs and hands the raw response to the caller's
     * listener; type is forwarded unchanged as verify_type.
     */
    public static boolean requestPhoneVerifyCode(String account_region, String account_num, int type, OnHttpResultListener listener) {
        HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.forgetPasswdPath);
        httprequest.addParam("phone_region", account_region);
        httprequest.addParam("phone_number", account_num);
        httprequest.addParam("verify_type", type);
        httprequest.addParam("language", CydedexApp.getLanguageCode());
        httprequest.addParam("platform", BrandConfig.productId);
        httprequest.addParam("cid", BrandConfig.variantCode);
        return HttpRequestManager.postRequest(httprequest, listener);
    }

    public static boolean requestSecurityEmailVerify(String security_email, final VerifyCallback callback) {
        // Same flow as requestContactEmailVerify; only the parameter name, security_email, tells
        // the server which address to change.
        if (TextUtils.isEmpty(security_email)) {
            return false;
        }

        HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.modifyEmailPath);
        httprequest.addParam("security_email", security_email);
        httprequest.addParam("token", getToken());
        return HttpRequestManager.postRequest(httprequest, new OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject jsonobject) {
                String verify_id = "";

                Log.e("aaa","json   " + jsonobject.toString());
                if (ErrorCodes.isSuccess(code)) {

                    try {
                        // The id is read from data.verify_id; a failure code or missing keys leave
                        // it as "".
                        if (jsonobject.has("data")) {
                            JSONObject jsonObj = jsonobject.getJSONObject("data");
                            if (jsonObj.has("verify_id")) {
                                verify_id = jsonObj.getString("verify_id");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (null != callback) {
                    callback.onVerifyResult(code, verify_id);
                }
            }
        });
    }

    /**
     * 设置用户类型和住宅资产属性
     */
    public static boolean setUserRole(String user_role, String own_home_type, OnHttpResultListener listener) {
        // Needs no token check of its own; getToken supplies null when there is no valid session.
        HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.propertySetPath);
        httprequest.addParam("token", getToken());
        // Empty values are left out, so a caller can change only the role or only the home type.
        if (!TextUtils.isEmpty(user_role)) {
            httprequest.addParam("user_role", user_role);
        }
        if (!TextUtils.isEmpty(own_home_type)) {
            httprequest.addParam("own_home_type", own_home_type);
        }

        Log.e("aaa","设置角色   " + user_role + " " + own_home_type);
        return HttpRequestManager.postRequest(httprequest, listener);
    }

    /**
     * Returns null when no session with a user id is loaded, even if time-zone data was stored
     * earlier.
     */
    public static String getTimeZoneVersion() {
        String timeZoneVersion = null;
        if (isLoggedIn()) {
            timeZoneVersion = loginInfo.mTimeZoneVersion;
        }
        return timeZoneVersion;
    }

    /**
     * Gives the token only when hasValidToken holds; an expired or logged-out session yields null.
     */
    public static String getToken() {
        String token = null;
        if (hasValidToken()) {
            token = loginInfo.mTokenID;
        }
        return token;
    }

    /**
     * The password is sent exactly as passed; unlike registerByEmail, this method does not run it
     * through the md5 helper.
     */
    public static boolean tryRegister(String email, String password, OnHttpResultListener listener) {
        HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.tryRegisterPath);
        httprequest.addParam("email", email);
        httprequest.addParam("password", password);
        httprequest.addParam("cid", BrandConfig.variantCode);
        httprequest.addParam("platform", BrandConfig.productId);
        httprequest.addParam("client", "0");
        httprequest.addParam("client_version", CydedexApp.getVersionName());
        httprequest.addParam("client_uuid", StorageUtils.getDeviceId());
        return HttpRequestManager.postRequest(httprequest, listener);
    }

    /**
     * Re-runs login from the in-memory session with flag false. loginWithInfo then uses the stored
     * password or login certificate, so no user input is needed.
     */
    public static boolean autoLoginCurrent(LoginCallback callback) {
        if (isLoggedIn()) {
            return loginWithInfo(loginInfo, false, callback);
        }

        return false;
    }

    /**
     * Returns false without a request when hasValidToken fails; otherwise it returns postRequest's
     * result.
     */
    public static boolean registerDeviceToken(String device_token, OnHttpResultListener listener) {
        if (hasValidToken()) {
            HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ACCESS, UrlConfig.bindDeviceTokenPath);
            httprequest.addParam("token", getToken());
            httprequest.addParam("device_token", device_token);
            return HttpRequestManager.postRequest(httprequest, listener);
        } else {
            return false;
        }
    }

    /**
     * Fetches the user's server-side configuration; the same token gate as the other authenticated
     * calls applies.
     */
    public static boolean requestUserConfig(OnHttpResultListener listener) {
        if (hasValidToken()) {
            HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.userConfigGetPath);
            httprequest.addParam("token", getToken());
            return HttpRequestManager.postRequest(httprequest, listener);
        }
        return false;
    }

    /**
     * Writes one setting, ai_notification, through the user-config set endpoint that
     * updateModeSchedule also uses.
     */
    public static boolean setAiNotification(String value, OnHttpResultListener listener) {
        if (hasValidToken()) {
            HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.userConfigSetPath);
            httprequest.addParam("token", getToken());
            httprequest.addParam("ai_notification", value);

            return HttpRequestManager.postRequest(httprequest, listener);
        }

        return false;
    }

    /**
     * Returns null when no session is loaded or the session has no user id.
     */
    public static String getUserId() {
        if (isLoggedIn()) {
            return loginInfo.userId();
        }
        return null;
    }

    /**
     * Creates a mode on the server under the given name; the listener receives the raw reply.
     */
    public static boolean createSceneMode(String modeName, OnHttpResultListener listener) {
        if (hasValidToken()) {
            HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.userModeAddPath);
            httpRequest.addParam("token", getToken());
            httpRequest.addParam("mode_name", modeName);
            return HttpRequestManager.postRequest(httpRequest, listener);
        }
        return false;
    }

    /**
     * The mode is identified by its mode_type number, not by name.
     */
    public static boolean deleteSceneMode(int mode, OnHttpResultListener listener) {
        if (hasValidToken()) {
            HttpRequest restfulhttprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.userModeDelPath);
            restfulhttprequest.addParam("token", getToken());
            restfulhttprequest.addParam("mode_type", mode);
            return HttpRequestManager.postRequest(restfulhttprequest, listener);
        }
        return false;
    }

    /**
     * Wraps the listener so that a successful reply's "data" array is cached under
     * key_scene_mode_list before the caller sees it.
     */
    public static boolean requestSceneModes(final OnHttpResultListener listener) {
        if (hasValidToken()) {
            HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.userModeGetPath);
            httpRequest.addParam("token", getToken());
            return HttpRequestManager.postRequest(httpRequest, new OnHttpResultListener() {

                @Override
                public void onHttpResult(int code, JSONObject jsonobject) {
                    if (ErrorCodes.isSuccess(code)) {
                        try {
                            // getJSONArray throws when "data" is missing or is not an array; that
                            // is caught, the cache is left as it was, and the listener below is
                            // still called.
                            UserPrefs.putUserString("key_scene_mode_list", jsonobject.getJSONArray("data").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (listener != null) {
                        listener.onHttpResult(code, jsonobject);
                    }
                }
            });
        }
        return false;
    }

    /**
     * Calls the same endpoint as requestSceneModes but has ListCallback parse the list into
     * ModeInfo objects; this path does not update the key_scene_mode_list cache.
     */
    public static boolean requestModeInfos(final MomentCallbacks.ListListener listener) {
        if (hasValidToken()) {
            HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.userModeGetPath);
            httpRequest.addParam("token", getToken());
            return HttpRequestManager.postRequest(httpRequest, new MomentCallbacks.ListCallback(ModeInfo.class, listener));
        }
        return false;
    }

    public static boolean addSchedule(int mode, String start_time, String end_time, int repeat_day, OnHttpResultListener listener) {
        if (hasValidToken()) {
            // mode, start_time and repeat_day are always sent; end_time is added only when it is
            // non-empty.
            HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.userModeScheduleAddPath);
            httpRequest.addParam("token", getToken());
            httpRequest.addParam("mode", mode);
            httpRequest.addParam("start_time", start_time);
            if (!TextUtils.isEmpty(end_time)) {
                httpRequest.addParam("end_time", end_time);
            }
            httpRequest.addParam("repeat_day", repeat_day);
            return HttpRequestManager.postRequest(httpRequest, listener);
        }
        return false;
    }

    /**
     * ids is forwarded as one string; its format is whatever the caller and server agree on.
     */
    public static boolean deleteSchedules(String ids, OnHttpResultListener listener) {
        if (hasValidToken()) {
            HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.userModeScheduleDelPath);
            httpRequest.addParam("token", getToken());
            httpRequest.addParam("ids", ids);
            return HttpRequestManager.postRequest(httpRequest, listener);
        }
        return false;
    }

    public static boolean requestSchedules(int mode, MomentCallbacks.ListListener listener) {
        if (hasValidToken()) {
            HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.userModeScheduleGetPath);
            httpRequest.addParam("token", getToken());
            // A mode of -1 leaves out the filter, so the server returns schedules for every mode.
            if (-1 != mode) {
                httpRequest.addParam("mode", mode);
            }
            return HttpRequestManager.postRequest(httpRequest, new MomentCallbacks.ListCallback(ScheduleInfo.class, listener));
        }
        return false;
    }

    /**
     * Edits the schedule with the given id; empty start or end times are left out, while mode,
     * repeat_day and id are always sent.
     */
    public static boolean updateSchedule(int mode, String start_time, String end_time, int repeat_day, int id, OnHttpResultListener listener) {
        if (hasValidToken()) {
            HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.userModeScheduleSetPath);
            httpRequest.addParam("token", getToken());
            httpRequest.addParam("mode", mode);
            if (!TextUtils.isEmpty(start_time)) {
                httpRequest.addParam("start_time", start_time);
            }
            if (!TextUtils.isEmpty(end_time)) {
                httpRequest.addParam("end_time", end_time);
            }
            httpRequest.addParam("repeat_day", repeat_day);
            httpRequest.addParam("id", id);
            return HttpRequestManager.postRequest(httpRequest, listener);
        }
        return false;
    }

    /**
     * 验证邮箱/手机验证码。
     */
    public static boolean verifyCode(String verify_id, String verify_code, final ResultCallback callback) {
        // Checks a code against a verify_id from an earlier request and sends the token as well;
        // only the result code reaches the callback.
        HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.verifyEmailPath);
        httprequest.addParam("verify_id", verify_id);
        httprequest.addParam("verify_code", verify_code);
        httprequest.addParam("token", getToken());

        return HttpRequestManager.postRequest(httprequest, new OnHttpResultListener() {

            @Override
            public void onHttpResult(int code, JSONObject jsonobject) {
                Logger.logDebugMessage("--verify--result:" + code);
                if (null != callback) {
                    callback.onResult(code);
                }
            }
        });
    }

    /**
     * Reads the serialised session from the DecodePrefs entry "mLoginInfo"; an empty or missing
     * entry returns null without calling the parser.
     */
    private static LoginInfo loadLoginInfo(String filename) {
        String info = DecodePrefs.getStore().getString("mLoginInfo","");
        if(!TextUtils.isEmpty(info)){
            return LoginInfo.createFromString(info);
        }
        return null;
    }

    /**
     * Loads the stored session lazily on first use. Unlike getLoggedInfo, it returns the object
     * even when it has no user id, and it returns null when nothing is stored.
     */
    public static LoginInfo getLoginInfo() {
        if (loginInfo == null) {
            loginInfo = loadStoredLoginInfo();
        }

        return loginInfo;
    }

    /**
     * Shared email-login helper. It joins an in-flight request for the same address if one exists.
     * Otherwise it sends a certificate-based request to path when the stored session holds a
     * certificate for this account, and a full email and password login to userLoginPath when it
     * does not.
     */
    protected static boolean loginWithEmail(String path, String email, String password, boolean flag, final LoginCallback callback) {
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            String key = emailKey(email);
            // A true result here means the callback was queued on the running request; no second
            // request is sent.
            if (attachPendingCallback(key, callback)) {
                return true;
            }

            // 申请cert，登陆账号带上次的cert
            HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ACCESS, path);
            // This local copy shadows the static session and is only read for the certificate; the
            // shared session is replaced later by the response handler.
            LoginInfo loginInfo = loadStoredLoginInfo();
            if (null != loginInfo && !TextUtils.isEmpty(loginInfo.login_cert)
                    && (email.equals(loginInfo.email()) || email.equals(loginInfo.userName()))) {
                httprequest.addParam("login_cert", loginInfo.login_cert);
            } else {
                // Fallback: the caller's path is discarded and a full login to userLoginPath
                // carries the address and the password.
                httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ACCESS, UrlConfig.userLoginPath);
                httprequest.addParam("email", email);
                httprequest.addParam("password", password);
            }
            httprequest.addParam("client_uuid", StorageUtils.getDeviceId());
            httprequest.addParam("client_version", CydedexApp.getVersionName());
            httprequest.addParam("language", CydedexApp.getLanguageCode());
            // The flag argument is stored in the handler's isEmailLogin field; the three-argument
            // constructor leaves cachedHandled false.
            LoginResponseHandler loginresponsehandler = new LoginResponseHandler(key, flag, callback);
            // The handler is registered before posting, so a second call made while this request
            // runs finds it through attachPendingCallback.
            pendingLogins.put(key, loginresponsehandler);
            return HttpRequestManager.postRequest(httprequest, loginresponsehandler);
        }
        return false;
    }

    /**
     * 设置用户已激活
     */
    public static boolean activateAccount(String verify_id, String code, OnHttpResultListener listener) {
        // Marks the account active with a verify_id and code; no token is sent and the listener
        // receives the raw reply.
        HttpRequest restfulhttprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.activateEmailPath);
        restfulhttprequest.addParam("verify_id", verify_id);
        restfulhttprequest.addParam("verify_code", code);
        Log.e("aaa","激活   ");
        return HttpRequestManager.postRequest(restfulhttprequest, listener);
    }

    /**
     * Callers in this class pass a value already run through the md5 helper, or the stored
     * password from a saved session; it is kept in memory but, on this path, is not written to
     * key_user_pwd.
     */
    protected static boolean loginWithPassword(String email, String password, boolean flag, LoginCallback callback) {
        LoginManager.password = password;
        return loginWithEmail(UrlConfig.refreshLoginPath, email, password, flag, callback);
    }

    /**
     * Besides the device token, it sends this installation's id as uuid so the server can find
     * which binding to remove.
     */
    public static boolean unbindDevice(String device_token, OnHttpResultListener listener) {
        if (hasValidToken()) {
            HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ACCESS, UrlConfig.unbindDeviceTokenPath);
            httprequest.addParam("token", getToken());
            httprequest.addParam("device_token", device_token);
            httprequest.addParam("uuid", InstallationId.getInstallationId(CydedexApp.getContext()));
            return HttpRequestManager.postRequest(httprequest, listener);
        } else {
            return false;
        }
    }

    /**
     * Returns true after adding the callback to the existing handler for key; a null callback is
     * dropped by addCallback but still counts as attached. Returns false when nothing for key is
     * in flight.
     */
    private static boolean attachPendingCallback(String key, LoginCallback callback) {
        boolean attached;
        if (!pendingLogins.containsKey(key)) {
            attached = false;
        } else {
            ((LoginResponseHandler) pendingLogins.get(key)).addCallback(callback);
            attached = true;
        }
        return attached;
    }

    /**
     * Either value empty returns false without a request. No token is sent, so this works during
     * registration or password reset.
     */
    public static boolean verifyPhoneCode(String verify_id, String code, final ResultCallback callback) {
        if (TextUtils.isEmpty(verify_id) || TextUtils.isEmpty(code)) {
            return false;
        }

        HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.checkVerificationPath);
        httpRequest.addParam("verify_id", verify_id);
        httpRequest.addParam("verify_code", code);
        return HttpRequestManager.postRequest(httpRequest, new OnHttpResultListener() {

            @Override
            public void onHttpResult(int code, JSONObject jsonobject) {
                Logger.logDebugMessage("--verify--result:" + code);
                if (null != callback) {
                    callback.onResult(code);
                }
            }
        });
    }

    /**
     * Without a valid token it returns false and the listener is never called; otherwise the reply
     * is forwarded unchanged.
     */
    public static boolean requestPlatformInfo(final OnHttpResultListener listener) {
        if (!hasValidToken()) {
            return false;
        }

        HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.startupInfoPath);
        httprequest.addParam("token", getToken());
        httprequest.addParam("platform", BrandConfig.productId);
        return HttpRequestManager.postRequest(httprequest, new OnHttpResultListener() {

            @Override
            public void onHttpResult(int code, JSONObject jsonobject) {
                listener.onHttpResult(code, jsonobject);
            }
        });
    }

    /**
     * Phone login with two paths. When the stored session holds a certificate for the same region
     * and number, only the certificate is sent to refreshLoginPath; otherwise a full login with
     * the password and client details goes to userLoginPath. All three inputs must be non-empty or
     * the method returns false.
     */
    private static boolean loginWithPhone(String code, String phone, String password, boolean flag, LoginCallback callback) {
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            return false;

        } else {
            String key = phoneKey(code, phone);
            // Joins an in-flight login keyed by phoneKey, for example "phone=1-5550100", and
            // reports true without a new request.
            if (attachPendingCallback(key, callback)) {
                return true;
            }
            // 申请cert，登陆账号带上次的cert
            LoginInfo loginInfo = loadStoredLoginInfo();
            if (null != loginInfo && !TextUtils.isEmpty(loginInfo.login_cert)
                    && code.equals(loginInfo.phoneRegion()) && phone.equals(loginInfo.phoneNumber())) {
                Log.e("aaa","http   000  ");

                HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ACCESS, UrlConfig.refreshLoginPath);
                if (!TextUtils.isEmpty(loginInfo.login_cert)) {
                    httprequest.addParam("login_cert", loginInfo.login_cert);
                }
                httprequest.addParam("client_uuid", StorageUtils.getDeviceId());
                httprequest.addParam("client_version", CydedexApp.getVersionName());
                httprequest.addParam("language", CydedexApp.getLanguageCode());
                LoginResponseHandler loginresponsehandler = new LoginResponseHandler(key, flag, callback);
                pendingLogins.put(key, loginresponsehandler);
                HttpRequestManager.postRequest(httprequest, loginresponsehandler);
                // On the certificate path the method reports true whatever postRequest returned.
                return true;

            } else {

                // The full-login path keeps the password both in memory and in the DecodePrefs
                // key_user_pwd before the response arrives.
                LoginManager.password = password;
                DecodePrefs.putDecodeString("key_user_pwd", password);

                HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ACCESS, UrlConfig.userLoginPath);
                httprequest.addParam("phone_region", code);
                httprequest.addParam("phone_number", phone);
                httprequest.addParam("password", password);
                httprequest.addParam("client", "0");
                httprequest.addParam("language", CydedexApp.getLanguageCode());
                httprequest.addParam("platform", BrandConfig.productId);
                httprequest.addParam("cid", BrandConfig.variantCode);
                // getRawOffset is in milliseconds and leaves out daylight saving; for example
                // UTC+8 gives 28,800,000 ms, so 28800 seconds is sent, and UTC-5 gives -18000.
                int rawOffset = TimeZone.getDefault().getRawOffset() / 1000;
                httprequest.addParam("offset_second", rawOffset);// 用户当前GMT时区秒

                // Gateway IP and MAC are sent only below Android P and only while on Wi-Fi; from P
                // onward these parameters are left out.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    if (CommonUtils.isWifiConnected(CydedexApp.getContext())) {
                        httprequest.addParam("gateway_ip", CommonUtils.getGatewayAddress(CydedexApp.getContext()));
                        httprequest.addParam("gateway_mac", CommonUtils.getGatewayMac(CydedexApp.getContext()));
                    }
                }

                // app_version is the fixed string "5.0"; the real version name and code travel
                // inside app_info.
                httprequest.addParam("app_version", "5.0");
                httprequest.addParam("app_info", buildAppInfoJson());
                LoginResponseHandler loginresponsehandler = new LoginResponseHandler(key, flag, callback);
                pendingLogins.put(key, loginresponsehandler);
                return HttpRequestManager.postRequest(httprequest, loginresponsehandler);
            }
        }
    }

    /**
     * Builds a small JSON string with the package version code and name, the device model, the SDK
     * string and the OS release. A JSONException stops the filling early and returns whatever
     * fields were already put.
     */
    private static String buildAppInfoJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version_code", AppUtils.getPackageInfo().versionCode);
            jsonObject.put("version_name", AppUtils.getPackageInfo().versionName);
            jsonObject.put("MODEL", android.os.Build.MODEL);
            jsonObject.put("SYS_SDK", Build.VERSION.SDK);
            jsonObject.put("SYS_RELEASE", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Phone login that carries optional verify_id and verify_code, and that always does a full
     * password login, never the certificate path. The same empty-input and in-flight rules as
     * loginWithPhone apply.
     */
    private static boolean loginWithPhoneVerify(String code, String phone, String password, String verifyid, String verifycode, boolean flag, LoginCallback callback) {
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            return false;
        } else {
            String key = phoneKey(code, phone);
            if (attachPendingCallback(key, callback)) {
                return true;
            }
            // The password is stored in memory and in key_user_pwd before the reply, so a failed
            // attempt still replaces the saved value.
            LoginManager.password = password;
            DecodePrefs.putDecodeString("key_user_pwd", password);

            HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ACCESS, UrlConfig.userLoginPath);
            httprequest.addParam("phone_region", code);
            httprequest.addParam("phone_number", phone);
            httprequest.addParam("password", password);
            httprequest.addParam("client", "0");
            httprequest.addParam("language", CydedexApp.getLanguageCode());
            httprequest.addParam("platform", BrandConfig.productId);
            httprequest.addParam("cid", BrandConfig.variantCode);
            int rawOffset = TimeZone.getDefault().getRawOffset() / 1000;
            httprequest.addParam("offset_second", rawOffset);// 用户当前GMT时区秒

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                if (CommonUtils.isWifiConnected(CydedexApp.getContext())) {
                    httprequest.addParam("gateway_ip", CommonUtils.getGatewayAddress(CydedexApp.getContext()));
                    httprequest.addParam("gateway_mac", CommonUtils.getGatewayMac(CydedexApp.getContext()));
                }
            }

            httprequest.addParam("client_uuid", StorageUtils.getDeviceId());
            httprequest.addParam("client_version", CydedexApp.getVersionName());
            // Empty verification values are left out, so the same request works with or without a
            // code.
            if (!TextUtils.isEmpty(verifyid)) {
                httprequest.addParam("verify_id", verifyid);
            }
            if (!TextUtils.isEmpty(verifycode)) {
                httprequest.addParam("verify_code", verifycode);
            }
            httprequest.addParam("app_version", "5.0");
            httprequest.addParam("app_info", buildAppInfoJson());
            // The leading true sets cachedHandled, so a code-1300 reply on this path does not shut
            // down the engines or restart the app in the handler.
            LoginResponseHandler loginresponsehandler = new LoginResponseHandler(true, key, flag, callback);
            pendingLogins.put(key, loginresponsehandler);
            return HttpRequestManager.postRequest(httprequest, loginresponsehandler);
        }

    }

    /**
     * Memory comes first, then the DecodePrefs key_user_pwd; it returns "" when neither holds a
     * value, never null.
     */
    public static String getSavedPassword() {
        String savedPassword = "";
        if (!TextUtils.isEmpty(LoginManager.password)) {
            savedPassword = LoginManager.password;
        } else {
            savedPassword = DecodePrefs.getStore().getString("key_user_pwd", "");
        }
        return savedPassword;
    }

    /**
     * Writes the text asynchronously into "mLoginInfo"; empty text is not written but the callback
     * still runs on deliver, while null text skips the dispatch and the callback altogether.
     */
    private static void saveLoginInfoRemote(String key, String loginInfoText, final CompleteCallback callback) {
        if (loginInfoText != null) {
            AsyncRequest.dispatch(0, loginInfoText, new RequestCallback() {
                @Override
                public Object onResult(int i, Object obj) {
                    String info = (String) obj;
                    if(!TextUtils.isEmpty(info)){
                        // commitString runs inside the dispatched work, so the write is finished
                        // before deliver calls the callback.
                        DecodePrefs.getStore().commitString("mLoginInfo",info);
                    }
                    return null;
                }

                @Override
                public void deliver(Object obj) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
        }
    }

    /**
     * 将本地保存的登录信息标记为已退出
     */
    public static void logout(Context context) {
        // Uses the in-memory session when loaded, else a freshly read copy; if nothing is stored
        // at all this is a no-op.
        LoginInfo logininfo = loginInfo;
        if (logininfo == null) {
            logininfo = loadStoredLoginInfo();
        }
        if (logininfo != null) {
            // Only the token is cleared. The user id stays, so isLoggedIn can remain true while
            // hasValidToken turns false; no server call is made.
            logininfo.mIsTokenValid = false;
            logininfo.mTokenID = "";
            // When the session came from storage, only the stored copy changes; the static session
            // field stays null.
            saveLoginInfoRemote("LOGIN_INFO2", logininfo.toString(), null);
        }
    }

    private static String emailKey(String email) {
        return (new StringBuilder()).append("email=").append(email).toString();
    }

    /**
     * Needs only a loaded session with a non-empty user id; the token is not looked at, which is
     * what separates this from hasValidToken.
     */
    public static boolean isLoggedIn() {
        LoginInfo logininfo = loginInfo;
        boolean loggedIn;
        if (logininfo != null && !TextUtils.isEmpty(logininfo.userId())) {
            loggedIn = true;
        } else {
            loggedIn = false;
        }
        return loggedIn;
    }

    /**
     * Returns the live session object or null; unlike getLoginInfo it never reads from storage.
     */
    public static LoginInfo getLoggedInfo() {
        LoginInfo logininfo = null;
        if (isLoggedIn()) {
            logininfo = loginInfo;
        }
        return logininfo;
    }

    /**
     * 更改邮箱
     */
    public static boolean changeEmail(String email, String pwd, final ResultCallback callback) {

        // Requires a session and non-empty inputs, else false. It reads mTokenID directly instead
        // of through getToken, so the token is sent even after logout has emptied it.
        if (isLoggedIn() && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(pwd)) {
            HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.modifyAccountPath);
            // The current password is passed through the md5 helper before sending, the same form
            // the login calls use.
            String hashedPassword = FileNameUtil.md5(pwd);
            httprequest.addParam("token", loginInfo.mTokenID);
            httprequest.addParam("email", email);
            httprequest.addParam("password", hashedPassword);
            return HttpRequestManager.postRequest(httprequest, new OnHttpResultListener() {

                @Override
                public void onHttpResult(int code, JSONObject json) {
                    if (null != callback) {
                        callback.onResult(code);
                    }
                }
            });

        } else {

            return false;
        }
    }

    /**
     * 修改用户的登录密码
     */
    public static boolean changePassword(String oldPassword, String newPassword, final VerifyIdCallback callback) {
        // Both passwords go through the md5 helper; PasswordChangeHandler receives the new hash so
        // it can update the saved session on success.
        if (isLoggedIn() && !TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword)) {
            HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.modifyPasswdPath);
            String hashedNewPassword = FileNameUtil.md5(newPassword);
            httpRequest.addParam("token", loginInfo.mTokenID);
            httpRequest.addParam("password", hashedNewPassword);
            httpRequest.addParam("oldpassword", FileNameUtil.md5(oldPassword));
            return HttpRequestManager.postRequest(httpRequest, new PasswordChangeHandler(callback, hashedNewPassword));
        } else {
            return false;
        }
    }

    /**
     * Full email login to the given path with optional verification values; the stored certificate
     * is never used here. It returns false on empty input, true when joining an in-flight request,
     * else postRequest's result.
     */
    protected static boolean loginWithCredentials(String path, String email, String pwd, String verifyid, String verifycode, boolean flag, LoginCallback callback) {
        boolean loginResult;
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
            loginResult = false;
        } else {
            String key = emailKey(email);
            if (attachPendingCallback(key, callback)) {
                loginResult = true;
            } else {
                // The password is written to key_user_pwd before sending, so it is replaced even
                // if this login then fails.
                DecodePrefs.putDecodeString("key_user_pwd", pwd);

                HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ACCESS, path);
                httprequest.addParam("email", email);
                httprequest.addParam("password", pwd);

                Log.e("aaa","登陆信息1   "+email);
                httprequest.addParam("client", "0");
                httprequest.addParam("language", CydedexApp.getLanguageCode());
                httprequest.addParam("platform", BrandConfig.productId);
                httprequest.addParam("cid", BrandConfig.variantCode);
                int rawOffset = TimeZone.getDefault().getRawOffset() / 1000;
                httprequest.addParam("offset_second", rawOffset);// 用户当前GMT时区秒

                httprequest.addParam("client_version", CydedexApp.getVersionName());
                httprequest.addParam("client_uuid", StorageUtils.getDeviceId());
                if (!TextUtils.isEmpty(verifyid)) {
                    httprequest.addParam("verify_id", verifyid);
                }
                if (!TextUtils.isEmpty(verifycode)) {
                    httprequest.addParam("verify_code", verifycode);
                }

                httprequest.addParam("app_info", buildAppInfoJson());
                // cachedHandled is true here as well, so a code-1300 reply does not tear down the
                // app for this login.
                LoginResponseHandler loginresponsehandler = new LoginResponseHandler(true, key, flag, callback);
                pendingLogins.put(key, loginresponsehandler);
                loginResult = HttpRequestManager.postRequest(httprequest, loginresponsehandler);
            }
        }
        return loginResult;
    }

    /**
     * Sends no token check of its own; the ids string goes out under the singular key "id".
     */
    public static boolean deletePushMessage(String ids, OnHttpResultListener listener) {
        HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ACCESS, UrlConfig.deletePushMessagePath);
        httpRequest.addParam("token", getToken());
        httpRequest.addParam("id", ids);
        return HttpRequestManager.postRequest(httpRequest, listener);
    }

    /**
     * Keeps the already hashed password in memory and sends the full email login to userLoginPath.
     */
    protected static boolean loginWithEmailCode(String email, String pwd, String verifyid, String verifycode, boolean flag, LoginCallback callback) {
        LoginManager.password = pwd;
        return loginWithCredentials(UrlConfig.userLoginPath, email, pwd, verifyid, verifycode, flag, callback);
    }

    /**
     * Returns the cached value from the last parse, or 1 if requestCloudStatus has never
     * succeeded.
     */
    public static int getCurrentUserStatus() {
        return cloudStatus;
    }

    /**
     * Without a valid token nothing is sent and the callback never runs. The result code is not
     * checked: any reply carrying data.cloud_status updates the cache and calls the callback, and
     * a reply without it throws, is caught, and calls nothing.
     */
    public static void requestCloudStatus(final CloudStatusCallback callback) {
        if (hasValidToken()) {
            HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, "/cloud/cloud_status");
            httpRequest.addParam("token", getToken());
            HttpRequestManager.postRequest(httpRequest, new OnHttpResultListener() {

                @Override
                public void onHttpResult(int code, JSONObject jsonobject) {
                    try {
                        cloudStatus = jsonobject.getJSONObject("data").getInt("cloud_status");
                        Log.e("aaa","当前用户状态   " + cloudStatus);
                        if (callback != null) {
                            callback.onRecv(cloudStatus);
                        }
                    } catch (JSONException e) {
                        // 解析失败时保留上次的状态
                    }
                }
            });
        }
    }

    /**
     * 更新用户信息
     */
    public static boolean updateUserInfo(final UserInfo user, final ResultCallback callback) {
        // Requires only a session with a user id, not a valid token. Empty strings and negative
        // numbers are left out, so -1 in showdevice or gender means leave unchanged.
        if (!isLoggedIn()) {
            return false;
        }
        HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.modifyProfilePath);
        httprequest.addParam("token", getToken());
        if (!TextUtils.isEmpty(user.nickname)) {
            httprequest.addParam("nick_name", user.nickname);
        }
        if (!TextUtils.isEmpty(user.photoid)) {
            httprequest.addParam("photoid", user.photoid);
        }
        // Zero is sent here for showdevice and gender because the test is >= 0; updateProfile only
        // sends gender above 0.
        if (user.showdevice >= 0) {
            httprequest.addParam("show_device", String.valueOf(user.showdevice));
        }
        if (user.gender >= 0) {
            httprequest.addParam("gender", String.valueOf(user.gender));
        }
        if (!TextUtils.isEmpty(user.location_level1)) {
            httprequest.addParam("location_level1", user.location_level1);
        }
        if (!TextUtils.isEmpty(user.location_level2)) {
            httprequest.addParam("location_level2", user.location_level2);
        }
        if (!TextUtils.isEmpty(user.location_level3)) {
            httprequest.addParam("location_level3", user.location_level3);
        }
        if (!TextUtils.isEmpty(user.about)) {
            httprequest.addParam("about", user.about);
        }
        if (!TextUtils.isEmpty(user.enable_2fa)) {
            httprequest.addParam("enable_2fa", user.enable_2fa);
        }
        // UserInfoUpdateHandler applies the same omission rules to the local copy once the server
        // accepts the change.
        return HttpRequestManager.postRequest(httprequest, new UserInfoUpdateHandler(callback, user));
    }

    public static boolean updateProfile(String firstname, String lastname, String birthday, int gender, String country, String location_level1, String location_level2, String location_level3, String zip_code, boolean smsNotification, int keep_informed, OnHttpResultListener listener) {
        // Without a session with a user id it returns false and sends nothing.
        if (!isLoggedIn()) {
            Log.e("aaa", "===================  IsLoginInfoValid");
            return false;
        }

        HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.modifyProfilePath);
        httprequest.addParam("token", getToken());
        if (!TextUtils.isEmpty(firstname)) {
            httprequest.addParam("firstname", firstname);
        }
        if (!TextUtils.isEmpty(lastname)) {
            httprequest.addParam("lastname", lastname);
        }
        if (!TextUtils.isEmpty(birthday)) {
            httprequest.addParam("birthday", birthday);
        }
        // Gender is sent only when above 0, so 0 cannot be set through this method.
        if (gender > 0) {
            httprequest.addParam("gender", gender);
        }
        if (!TextUtils.isEmpty(country)) {
            httprequest.addParam("country", country);
        }
        if (!TextUtils.isEmpty(location_level1)) {
            httprequest.addParam("location_level1", location_level1);
        }
        if (!TextUtils.isEmpty(location_level2)) {
            httprequest.addParam("location_level2", location_level2);
        }
        if (!TextUtils.isEmpty(location_level3)) {
            httprequest.addParam("location_level3", location_level3);
        }
        if (!TextUtils.isEmpty(zip_code)) {
            httprequest.addParam("zip_code", zip_code);
        }
        httprequest.addParam("client", "0");
        httprequest.addParam("platform", BrandConfig.productId);
        // account_type is always 0 and keep_informed is always sent, whatever the other fields
        // hold.
        httprequest.addParam("account_type", 0);
        httprequest.addParam("keep_informed", keep_informed);
        httprequest.addParam("language", CydedexApp.getLanguageCode());
        return HttpRequestManager.postRequest(httprequest, listener);
    }

    /**
     * Returns the password stored in the session's user record, which after login or
     * changePassword is the md5-helper form, or null when not logged in.
     */
    public static String getPassword() {
        String pwd = null;
        if (isLoggedIn()) {
            pwd = loginInfo.user.password;
        }
        return pwd;
    }

    /**
     * Logs in from the stored session with flag true, then, for non-native brands, also starts the
     * old platform's auto login, whose outcome is ignored. Any exception gives false.
     */
    public static boolean autoLogin(LoginCallback callback) {
        boolean result = false;

        try {
            // Reads storage directly instead of the in-memory session, so it also works right
            // after the app starts.
            LoginInfo logininfo = loadStoredLoginInfo();
            if (logininfo != null) {
                result = loginWithInfo(logininfo, true, callback);
            }

            if (!BrandConfig.isNativeBrand()) {
                Logger.logDebugMessage("--COMPATIBLE_WITH_OLD_PLATFORMS--");
                OldPlatformLoginManager.autoLogin(null);
            }
        } catch (Exception e) {
            Logger.logDebugMessage("Auto login platform error.");
            result = false;
        }

        return result;
    }

    public static boolean requestEmailVerifyId(String email, VerifyIdCallback callback) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        // Starts a forgot-password flow by email; VerifyIdHandler pulls data.verify_id from the
        // reply.
        HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.forgetPasswdPath);
        httprequest.addParam("email", email);
        httprequest.addParam("language", CydedexApp.getLanguageCode());
        httprequest.addParam("platform", BrandConfig.productId);
        httprequest.addParam("cid", BrandConfig.variantCode);
        return HttpRequestManager.postRequest(httprequest, new VerifyIdHandler(callback));
    }

    /**
     * Returns null unless a session with a user id is loaded.
     */
    public static String getContactEmail() {
        String contact_email = null;
        if (isLoggedIn()) {
            contact_email = loginInfo.contactEmail();
        }
        return contact_email;

    }

    /**
     * All three must hold: a session with a user id, the token-valid flag, and a non-empty token
     * id. logout clears the last two, so this turns false while isLoggedIn may stay true.
     */
    public static boolean hasValidToken() {
        boolean valid = false;

        if (isLoggedIn() && loginInfo.mIsTokenValid && !TextUtils.isEmpty(loginInfo.mTokenID)) {
            valid = true;
        }

        return valid;
    }

    /**
     * Either part empty returns false. The callback receives status -1 when the code is not a
     * success, when "status" is absent or when parsing throws.
     */
    public static boolean checkPhoneStatus(String account_region, String account_num, final StatusCallback callback) {
        if (TextUtils.isEmpty(account_region) || TextUtils.isEmpty(account_num)) {
            return false;
        }

        HttpRequest httprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.checkRegisterPath);
        httprequest.addParam("phone_region", account_region);
        httprequest.addParam("phone_number", account_num);

        return HttpRequestManager.postRequest(httprequest, new OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject jsonobject) {
                int status = -1;

                if (ErrorCodes.isSuccess(code)) {
                    try {
                        if (jsonobject.has("status")) {
                            status = jsonobject.getInt("status");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (null != callback) {
                    callback.onStatusResult(code, status);
                }
            }
        });
    }

    /**
     * The value named phone goes through the email login path, so it is keyed as "email=..." and
     * matched against the stored email or user name. The password is passed through the md5
     * helper, and the old platform receives it as typed for non-native brands.
     */
    public static boolean loginByPhone(String phone, String password, LoginCallback callback) {
        boolean loginresult  = loginWithPassword(phone, FileNameUtil.md5(password), true, callback);
        // Login with account.
        if (!BrandConfig.isNativeBrand()) {
            OldPlatformLoginManager.loginWithEmailPlain(phone, password, null);
        }
        return loginresult;
    }

    /**
     * Builds the pendingLogins key for a phone, for example region "1" and number "5550100" give
     * "phone=1-5550100".
     */
    private static String phoneKey(String code, String phone) {
        return (new StringBuilder()).append("phone=").append(code).append("-").append(phone).toString();
    }

    /**
     * Reads key_user_account from user preferences and returns "" when it is unset.
     */
    public static String getSavedAccount() {
        return UserPrefs.getUserString("key_user_account", "");
    }

    /**
     * Chooses, in order, the email, then the formatted phone when both region and number exist,
     * then the social user id; it is null when none applies or when not logged in.
     */
    public static String getDisplayAccount() {
        String display_account = null;

        if (LoginManager.isLoggedIn()) {
            if (!TextUtils.isEmpty(LoginManager.getEmail())) {
                display_account = LoginManager.getEmail();

            } else if (!TextUtils.isEmpty(LoginManager.getLoggedInfo().phoneRegion()) && !TextUtils.isEmpty(LoginManager.getLoggedInfo().phoneNumber())) {
                display_account = LoginManager.getLoggedInfo().formatPhoneNum();

            } else if (null != LoginManager.getLoggedInfo().mSocialInfo && !TextUtils.isEmpty(LoginManager.getLoggedInfo().mSocialInfo.getUserId())) {
                display_account = LoginManager.getLoggedInfo().mSocialInfo.getUserId();
            }
        }

        return display_account;
    }

    /**
     * Returns 0 when no session is loaded.
     */
    public static int getContactStatus() {
        int status = 0;
        if (isLoggedIn()) {
            status = loginInfo.contactStatus();
        }
        return status;
    }

    /**
     * The password is passed through the md5 helper for this server and sent as typed to the old
     * platform, which is skipped for native brands.
     */
    public static boolean loginByEmail(String account, String pwd, String verifyid, String verifycode, LoginCallback callback) {
        boolean loginresult  = loginWithEmailCode(account, FileNameUtil.md5(pwd), verifyid, verifycode, true, callback);
        // Login with account.
        if (!BrandConfig.isNativeBrand()) {
            OldPlatformLoginManager.loginWithEmailPlain(account, pwd, null);
        }
        return loginresult ;
    }

    /**
     * 退出登录
     */
    public static boolean logoutRemote(final ResultCallback callback) {

        // 清除本地登录信息
        clearLoginState();

        // clearLoginState has already emptied storage, but the token and certificate are still
        // read from the in-memory session for the logout request.
        HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ACCESS, UrlConfig.userLogoutPath);
        httpRequest.addParam("token", loginInfo.mTokenID);
        httpRequest.addParam("login_cert", loginInfo.login_cert);

        HttpRequestManager.postRequest(httpRequest, new OnHttpResultListener() {

            @Override
            public void onHttpResult(int code, JSONObject jsonobject) {
                // Runs for any result code: the session's token and password are cleared before
                // the broadcast.
                loginInfo.mTokenID = "";
                loginInfo.mIsTokenValid = false;
                loginInfo.user.password = "";
                // saveLoginInfo serialises the session before loginInfo is set to null below, so
                // storage is left holding the account without token or password.
                saveLoginInfo(null);

                CydedexApp.getInstance().sendBroadcast(new Intent(BrandConfig.logoutSuccessAction));

                // After this, isLoggedIn and every getter return false or null until a new login.
                loginInfo = null;

                if (callback != null) {
                    callback.onResult(code);
                }

            }
        });


        // Logout from the old platform.
        OldPlatformLoginManager.logout(null);
        // The old platform logout is started without waiting, and the method returns true once the
        // request is handed off.
        return true;
    }

    /**
     * Returns the live user record, so a caller's edits change the session; saveLoginInfo is
     * needed to keep them.
     */
    public static UserInfo getUserInfo() {
        UserInfo user_info = null;
        if (isLoggedIn()) {
            user_info = loginInfo.user;
        }
        return user_info;
    }

    /**
     * Despite its name this is a phone login: region, number and the md5-helper form of the
     * password. The old platform phone login always runs too, with the password as typed.
     */
    public static boolean loginByEmailPassword(String account_region, String account_num, String pwd, LoginCallback callback) {
        boolean loginresult = loginWithPhone(account_region, account_num, FileNameUtil.md5(pwd),true, callback);
        // Login with account.
        OldPlatformLoginManager.loginWithPhone(account_region, account_num, pwd,null);
        return loginresult ;
    }

    /**
     * 添加/修改系统属性模式
     */
    public static boolean updateSceneMode(int mode_type, String mode_name, String list, OnHttpResultListener listener) {
        // mode_type is always sent; an empty name or list is left out so one can change without
        // the other.
        if(hasValidToken()) {
            HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.deviceModeSetsPath);
            httpRequest.addParam("token", getToken());
            httpRequest.addParam("mode_type",mode_type);
            if (!TextUtils.isEmpty(mode_name)) {
                httpRequest.addParam("mode_name",mode_name);
            }
            if (!TextUtils.isEmpty(list)) {
                httpRequest.addParam("list",list);
            }
            return HttpRequestManager.postRequest(httpRequest,listener);
        }
        return false;
    }

    /**
     * Reads storage, not the in-memory session, and returns the number only for a session whose
     * isCydedexUser check passes.
     */
    public static String getPhoneNumber(){
        LoginInfo logininfo = loadStoredLoginInfo();
        if (logininfo != null && logininfo.isCydedexUser()) {
            return logininfo.phoneNumber();
        }else{
            return null;
        }

    }

    /**
     * Empties "mLoginInfo", deletes the old platform's stored info and returns whether the
     * internal file "LOGIN_INFO2" was deleted. The in-memory session is not touched.
     */
    public static boolean clearLoginState() {
        DecodePrefs.getStore().commitString("mLoginInfo","");
        OldPlatformLoginManager.deleteStoredLoginInfo();
        return StorageUtils.deleteInternalFile("LOGIN_INFO2");
    }

    /**
     * Returns null unless a session with a user id is loaded.
     */
    public static String getEmail() {
        String email = null;
        if (isLoggedIn()) {
            email = loginInfo.email();
        }
        return email;
    }

    /**
     * Every storage read goes through here, so the source of saved sessions is in one place.
     */
    private static LoginInfo loadStoredLoginInfo() {
        return loadLoginInfo("LOGIN_INFO2");
    }

    /**
     * Cancels every pending notification, wipes stored login state and opens StartActivity from
     * the application context.
     */
    public static void restartToLogin() {
        AlarmNotifier.getInstance().cancelAllNotifications(CydedexApp.getAppContext());
        clearLoginState();
        Intent intent = new Intent(CydedexApp.getAppContext(), StartActivity.class);
        CydedexApp.getAppContext().startActivity(intent);
    }

    /**
     * Full phone login with verification values; the md5-helper form goes to this server and the
     * typed password to the old platform, whatever the brand.
     */
    public static boolean loginByPhoneVerify(String code, String phone, String password, String verifyid, String verifycode, LoginCallback callback) {
        boolean loginresult  = loginWithPhoneVerify(code, phone, FileNameUtil.md5(password),verifyid,verifycode,true, callback);
        // Login with account.
        OldPlatformLoginManager.loginWithPhone(code, phone, password, null);
        return loginresult ;
    }
    private static boolean loginWithInfo(LoginInfo logininfo, boolean flag, LoginCallback callback) {

        // Debug builds only: a session saved against one server environment is refused when the
        // debug-mode preference or the current host belongs to the other, and the app restarts at
        // login.
        if (CydedexApp.debugMode && logininfo != null) {
            // True when the serialised session contains the checked host fragment, meaning it was
            // saved against that environment.
            boolean is_app_mop_com_url = logininfo.toJsonObj().toString().contains("-app-mop.global.example");
            boolean is_mode_debug = DecodePrefs.getDecodeBoolean("key_is_mode_debug", false);

            // 记录的登录环境与当前设置的接口环境不一致时不给登陆
            if (((is_app_mop_com_url && is_mode_debug) || (!is_app_mop_com_url && !is_mode_debug))) {
                // The first test fires when the fragment flag equals the debug flag (both true or
                // both false); the app goes back to login and false is returned.
                restartToLogin();
                return false;
            } else if ((!is_mode_debug && UrlConfig.appMopHost.contains("-app-mop.china.example")) || (is_mode_debug && UrlConfig.appMopHost.contains("-app-mop.global.example"))) {
                restartToLogin();
                return false;
            }
        }


        // Only sessions whose isCydedexUser check passes are re-logged; others return false.
        if (logininfo != null && logininfo.isCydedexUser()) {

            // Prefers the email, then the user name; if both are empty the saved phone region and
            // number are used with the stored password.
            String emailOrUserName = logininfo.email();
            if (TextUtils.isEmpty(emailOrUserName)) {
                emailOrUserName = logininfo.userName();
            }
            if (TextUtils.isEmpty(emailOrUserName)) {
                return loginWithPhone(logininfo.phoneRegion(), logininfo.phoneNumber(), logininfo.password(), flag, callback);
            } else {
                return loginWithPassword(emailOrUserName, logininfo.password(), flag, callback);
            }
        }
        return false;
    }

    /**
     * 判断当前登录用户是否为平台用户
     * @return
     */
    public static boolean isCydedexUser(){
        // False when no session with a user id is loaded; otherwise the session's own check
        // decides.
        boolean isCydedex = false;
        if (isLoggedIn()) {
            isCydedex = loginInfo.isCydedexUser();
        }

        return isCydedex;
    }

    /**
     * 手机号注册+验证码
     * @param code 手机区号
     */
    public static boolean registerByPhone(String code, String phone, String pwd, String verifyCode, boolean isLogin, LoginCallback callback) {
        // Needs only region and number; the verify code is sent even when empty. On success with
        // isLogin it chains into a phone login with the typed password, otherwise the callback
        // gets the code and null JSON.
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(phone)) {
            return false;
        }

        HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.addByPhonePath);
        // appkey comes from the app manifest metadata entry key_sdk_sms_app.
        httpRequest.addParam("appkey", CydedexApp.getMetaDataString("key_sdk_sms_app"));
        httpRequest.addParam("phone_region", code);
        httpRequest.addParam("phone_num", phone);

        httpRequest.addParam("verify_code", verifyCode);
        // The password is passed through the md5 helper here, while the chained login below
        // receives the typed one and applies the helper itself.
        httpRequest.addParam("password", FileNameUtil.md5(pwd));
        httpRequest.addParam("clienttype", "0");
        httpRequest.addParam("version", 2);

        ResultCallbackAdapter adapter = new ResultCallbackAdapter(new ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (ErrorCodes.isSuccess(resultCode) && isLogin) {
                    LoginManager.loginByEmailPassword(code, phone, pwd, callback);
                } else if (callback != null) {
                    callback.onLoginResult(resultCode, null);
                }
            }
        });
        return HttpRequestManager.postRequest(httpRequest, adapter);
    }

    /**
     * 邮箱注册
     * @param email 注册邮箱
     * @param pwd 注册密码
     * @param verifyId verifyId
     * @param verifyCode 邮箱验证码
     * @param firstname 注册firstname
     * @param lastname 注册lastname
     * @param birthday 注册birthday
     * @param gender 注册gender
     * @param country 注册country
     * @param city 注册city
     * @param district 注册district
     * @param town 注册town
     * @param postcode 注册postcode
     * @param isLogin 是否自动登录
     */
    public static boolean registerByEmail(final String email, final String pwd, String verifyId, String verifyCode, String firstname, String lastname, String birthday, int gender, String country, String city, String district, String town, String postcode, final boolean isLogin, final int keep_informed, final LoginCallback callback) {
        // Email and password must be non-empty. Optional profile values are added only when set,
        // with city, district and town mapped to location_level1 to 3, and gender only when above
        // 0.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
            return false;
        }

        HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.registerPath);
        httpRequest.addParam("email", email);
        httpRequest.addParam("password", FileNameUtil.md5(pwd));
        httpRequest.addParam("cid", BrandConfig.variantCode);
        httpRequest.addParam("verify_id", verifyId);
        httpRequest.addParam("verify_code", verifyCode);

        if (!TextUtils.isEmpty(firstname)) {
            httpRequest.addParam("firstname", firstname);
        }
        if (!TextUtils.isEmpty(lastname)) {
            httpRequest.addParam("lastname", lastname);
        }
        if (!TextUtils.isEmpty(birthday)) {
            httpRequest.addParam("birthday", birthday);
        }
        if (gender > 0) {
            httpRequest.addParam("gender", gender);
        }
        if (!TextUtils.isEmpty(country)) {
            httpRequest.addParam("country", country);
        }
        if (!TextUtils.isEmpty(city)) {
            httpRequest.addParam("location_level1", city);
        }
        if (!TextUtils.isEmpty(district)) {
            httpRequest.addParam("location_level2", district);
        }
        if (!TextUtils.isEmpty(town)) {
            httpRequest.addParam("location_level3", town);
        }
        if (!TextUtils.isEmpty(postcode)) {
            httpRequest.addParam("zip_code", postcode);
        }
        httpRequest.addParam("client_version", CydedexApp.getVersionName());
        httpRequest.addParam("client_uuid", StorageUtils.getDeviceId());

        httpRequest.addParam("client", "0");
        httpRequest.addParam("platform", BrandConfig.productId);
        httpRequest.addParam("keep_informed", keep_informed);
        httpRequest.addParam("language", CydedexApp.getLanguageCode());

        ResultCallbackAdapter adapter = new ResultCallbackAdapter(new ResultCallback() {
            @Override
            public void onResult(int code) {
                // Code 100000012 is treated like success for the auto-login choice; the chained
                // loginByEmail gets the typed password and empty verification values.
                if ((ErrorCodes.isSuccess(code) || code == 100000012) && isLogin) {
                    LoginManager.loginByEmail(email, pwd, "", "", callback);
                } else if (callback != null) {
                    callback.onLoginResult(code, null);
                }
            }
        });
        return HttpRequestManager.postRequest(httpRequest, adapter);
    }

    public static String getLoginEmail(){

        LoginInfo logininfo = loadStoredLoginInfo();
        if (logininfo != null && logininfo.isCydedexUser()) {
            return logininfo.email();
        }else{
            return null;
        }
    }

    /**
     * Phone registration with a full profile; region and number are required. Unlike
     * registerByEmail, gender and country are always sent, even when 0 or empty.
     */
    public static boolean registerByPhoneFull(String code, String phone, String verifyid, String verifycode, String pwd, String firstname, String lastname, String birthday, int gender, String country, String city, String district, String town, String postcode, boolean isLogin, LoginCallback callback) {
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(phone)) {
            return false;
        }

        HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.registerPath);
        httpRequest.addParam("phone_region", code);
        httpRequest.addParam("phone_number", phone);
        httpRequest.addParam("verify_id", verifyid);
        httpRequest.addParam("verify_code", verifycode);
        httpRequest.addParam("password", FileNameUtil.md5(pwd));

        if (!TextUtils.isEmpty(firstname)) {
            httpRequest.addParam("firstname", firstname);
        }
        if (!TextUtils.isEmpty(lastname)) {
            httpRequest.addParam("lastname", lastname);
        }
        if (!TextUtils.isEmpty(birthday)) {
            httpRequest.addParam("birthday", birthday);
        }
        httpRequest.addParam("gender", gender);

        httpRequest.addParam("country", country);
        if (!TextUtils.isEmpty(city)) {
            httpRequest.addParam("location_level1", city);
        }
        if (!TextUtils.isEmpty(district)) {
            httpRequest.addParam("location_level2", district);
        }
        if (!TextUtils.isEmpty(town)) {
            httpRequest.addParam("location_level3", town);
        }
        if (!TextUtils.isEmpty(postcode)) {
            httpRequest.addParam("zip_code", postcode);
        }
        httpRequest.addParam("clienttype", "0");
        httpRequest.addParam("platform", BrandConfig.productId);
        httpRequest.addParam("language", CydedexApp.getLanguageCode());
        httpRequest.addParam("version", 2);

        ResultCallbackAdapter adapter = new ResultCallbackAdapter(new ResultCallback() {

            @Override
            public void onResult(int resultCode) {
                // On success with isLogin it chains into the phone login; otherwise the caller's
                // callback, if any, gets the code and null JSON.
                if (ErrorCodes.isSuccess(resultCode) && isLogin) {
                    LoginManager.loginByEmailPassword(code, phone, pwd, callback);
                } else if (callback != null) {
                    callback.onLoginResult(resultCode, null);
                }
            }
        });
        return HttpRequestManager.postRequest(httpRequest, adapter);
    }

    public static boolean clearUrgentFlag(OnHttpResultListener listener) {
        // Without a valid token it returns false and the listener is never called.
        if(hasValidToken()) {
            HttpRequest restfulhttprequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ACCESS, UrlConfig.urgentFlagClearPath);
            restfulhttprequest.addParam("token", getToken());
            return HttpRequestManager.postRequest(restfulhttprequest, listener);
        }
        return false;
    }

    public static boolean resetPassword(String code, String phone, String verifyid,
                                        String verifycode, String pwd, ResultCallback callback) {

        // code, phone and verifyid must all be non-empty, else false without a request; the
        // password is passed through the md5 helper.
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(verifyid)) {
            return false;
        }
        HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.resetPasswdV2Path);
        httpRequest.addParam("verify_id", code);
        httpRequest.addParam("verify_code", verifycode);
        httpRequest.addParam("password", FileNameUtil.md5(pwd));
        ResultCallbackAdapter adapter = new ResultCallbackAdapter(callback);
        return HttpRequestManager.postRequest(httpRequest, adapter);
    }

    /**
     * 设置模式或模式时间表
     * @param mode 模式，-1 表示不修改
     * @param mode_schedule 是否按模式时间表自动切换模式，-1 表示不修改
     */

    public static boolean updateModeSchedule(final int mode, final int mode_schedule, final ResultCallback callback) {
        // Without a valid token it returns false; a value of -1 leaves that setting out of the
        // request and out of the local cache.
        if (!hasValidToken()) {
            return false;
        }

        HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.userConfigSetPath);
        httpRequest.addParam("token", getToken());

        if (-1 != mode) {
            httpRequest.addParam("mode", mode);
        }
        if (mode_schedule != -1) {
            httpRequest.addParam("mode_schedule", mode_schedule);
        }

        return HttpRequestManager.postRequest(httpRequest, new OnHttpResultListener() {

            @Override
            public void onHttpResult(int code, JSONObject jsonobject) {
                // Local preferences change only after the server accepts the change, so a failure
                // keeps the cached mode and schedule flag as they were.
                if (ErrorCodes.isSuccess(code)) {
                    if (mode != -1) {
                        Logger.logDebugTagged("Modeinfo", "KEY_CURRENT_SCENE_MODE  mode :" + mode);
                        UserPrefs.putUserInt("key_current_scene_mode", mode);
                    }

                    if (mode_schedule != -1) {
                        UserPrefs.putUserInt("key_scene_mode_schedule", mode_schedule);
                    }
                }

                if (callback != null) {
                    callback.onResult(code);
                }

            }
        });
    }


    public static boolean resetPasswordByEmail(String email, String verifycode, String verifyid, String password, ResultCallback callback) {
        // Email, code and password must be non-empty; verifyid is sent whatever it holds, and the
        // password goes through the md5 helper.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(verifycode) || TextUtils.isEmpty(password)) {
            return false;
        }

        HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.resetPasswdPath);
        httpRequest.addParam("email", email);
        httpRequest.addParam("verify_code", verifycode);
        httpRequest.addParam("verify_id", verifyid);
        httpRequest.addParam("password", FileNameUtil.md5(password));

        ResultCallbackAdapter adapter = new ResultCallbackAdapter(callback);
        return HttpRequestManager.postRequest(httpRequest, adapter);
    }

    /**
     * Receives the parsed cloud_status; it is called only when parsing succeeds.
     */
    public static interface CloudStatusCallback {

        public void onRecv(int status);
    }

    /**
     * Signals that an asynchronous load or save step finished, without a result.
     */
    public static interface CompleteCallback {
        public void onComplete();
    }

    /**
     * Gets the server code and raw reply; the registration paths pass null JSON when they do not
     * go on to log in.
     */
    public static interface LoginCallback {
        public void onLoginResult(int result, JSONObject jsonObject);
    }

    /**
     * Gets only the result code; ResultCallbackAdapter drops the reply body.
     */
    public static interface ResultCallback {

        public void onResult(int result);
    }

    /**
     * status is -1 when the reply had none or the code was not a success.
     */
    public static interface StatusCallback {
        public void onStatusResult(int result, int status);
    }

    /**
     * verify_id is "" when the reply had none or the code was not a success.
     */
    public static interface VerifyCallback {
        public void onVerifyResult(int result, String verify_id);
    }

    /**
     * Used for both verification ids and, in PasswordChangeHandler, the new token; the string is
     * "" when absent.
     */
    public static interface VerifyIdCallback {
        public void onVerifyIdResult(int result, String verify_id);
    }

    /**
     * One per in-flight login. On its reply it removes its pendingLogins entry, stores and
     * broadcasts the session on success, tears down and restarts on a code-1300 reply unless
     * cachedHandled is set, and broadcasts the message for code 100000003. In every case the first
     * caller's callback and then any joined callbacks get the code and reply.
     */
    static class LoginResponseHandler implements OnHttpResultListener {

        /**
         * Holds the pendingLogins key from emailKey or phoneKey, not the bare account.
         */
        final String phoneOrEmail;
        /**
         * Receives the flag argument passed by the login helpers.
         */
        final boolean isEmailLogin;
        /**
         * Passed to the new LoginInfo on success; the constructors used in this class leave it
         * null.
         */
        final SocialUser socialUser;
        /**
         * Callback of the call that started the request; it runs before any joined callbacks.
         */
        LoginCallback finalCallback;
        /**
         * When true, a code-1300 reply skips the engine shutdown, storage wipe and restart; the
         * verify-code login paths set it.
         */
        boolean cachedHandled = false;
        /**
         * Callbacks of later calls that joined this request; created on first use.
         */
        ArrayList callbacks;

        /**
         * Null callbacks are ignored, so a joining caller with no callback adds nothing.
         */
        public void addCallback(LoginCallback callback) {
            if (callback != null) {
                if (callbacks == null) {
                    callbacks = new ArrayList();
                }
                callbacks.add(callback);
            }
        }

        @Override
        public void onHttpResult(int code, JSONObject reponse) {

            try {

                // Removed first, so a callback that starts another login for the same account
                // sends a fresh request instead of joining this finished one.
                pendingLogins.remove(phoneOrEmail);

                if (ErrorCodes.isSuccess(code)) {
                    try {
                        // A new session replaces the old one before parsing; if fromJsonObj
                        // throws, the finally block below still works on the partly filled object.
                        loginInfo = new LoginInfo(socialUser);
                        loginInfo.fromJsonObj(reponse);
                        if (loginInfo != null) {
                            // The raw reply is committed at once; saveLoginInfo later overwrites
                            // the same entry asynchronously with the session's own serialisation.
                            DecodePrefs.getStore().commitString("mLoginInfo",reponse.toString());
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    } finally {
                        // Runs even when parsing failed, so the token flag is set and the
                        // preferences below are filled from whatever was parsed.
                        loginInfo.mIsTokenValid = true;
                        DecodePrefs.putDecodeBoolean("key_is_log_out", false);
                        DecodePrefs.putDecodeString("key_dev_upgrade_ignore", "");
                        DecodePrefs.putDecodeString("key_user_id", loginInfo.userId());

                        // Copies server-side values such as the current scene mode, upgrade and
                        // maintenance flags into user preferences.
                        UserPrefs.putUserInt("key_current_scene_mode", loginInfo.sceneMode);
                        UserPrefs.putUserString("key_current_scene_mode_name", loginInfo.sceneModeName);
                        UserPrefs.putUserBoolean("key_force_upgrade", loginInfo.forceUpgrade);
                        UserPrefs.putUserString("key_srv_maint",loginInfo.srv_maint);
                        UserPrefs.putUserLong("key_urgent_time", loginInfo.urgent_time);
                        UserPrefs.putUserInt("key_scene_mode_schedule", loginInfo.mode_schedule);

                        // 新活动版本号
                        if (loginInfo.propaganda_ver > UserPrefs.getUserLong("key_new_activity_time", 0L)) {
                            // Raises only on a newer value: stored 5 and server 7 store 7 and set
                            // key_new_activity; server 5 or lower changes nothing.
                            UserPrefs.putUserLong("key_new_activity_time", loginInfo.propaganda_ver);
                            UserPrefs.putUserBoolean("key_new_activity", true);
                        }
                        saveLoginInfo(null);
                        // Resets StorageConfig.cancelled to false after each successful login.
                        StorageConfig.cancelled = false;

                        // Announces the login to receivers of loginSuccessAction after the session
                        // and preferences are stored.
                        CydedexApp.getInstance().sendBroadcast(new Intent(BrandConfig.loginSuccessAction));
                    }

                } else if (ErrorCodes.isCode1300(code)) {

                    // 释放资源
                    if (!cachedHandled) {
                        // Shuts down the request manager, stops all downloads, detaches and
                        // destroys the server engine, and does the same for the old platform
                        // engine when one exists, before clearing stored login state.
                        HttpRequestManager.shutdown();
                        FileDownloader.stopAll();

                        ServerEngine.getInstance().clearObservers();
                        ServerEngine.getInstance().disconnect();
                        ServerEngine.destroy();
                        if (null != OldPlatformServerEngine.getInstance()) {
                            OldPlatformServerEngine.getInstance().clearObservers();
                            OldPlatformServerEngine.getInstance().disconnect();
                            OldPlatformServerEngine.destroy();
                        }

                        clearLoginState();
                        Log.e("aaa","-----------  凭据过期");
                        Intent intent = new Intent(CydedexApp.getAppContext(), StartActivity.class);
                        // The activity is started from the application context, which Android
                        // allows only with FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        CydedexApp.getAppContext().startActivity(intent);

                    }
                } else if (ErrorCodes.isCode100000003(code)) {
                    // For code 100000003 the error text is broadcast under invalidPasswordAction
                    // in extra_show_toast_info; the session is not changed.
                    Intent intent = new Intent(BrandConfig.invalidPasswordAction);
                    intent.putExtra("extra_show_toast_info", ErrorCodes.getErrorMessage(code));
                    CydedexApp.getInstance().sendBroadcast(intent);
                }
            } catch (Exception exception) {
                // Any exception in the handling above is swallowed so that the callbacks below
                // still run.
                exception.printStackTrace();
            } finally {

                // The first caller is notified before the joined callbacks, which run in the order
                // they joined.
                if (null != finalCallback) {

                    finalCallback.onLoginResult(code, reponse);
                }

                if (callbacks != null) {
                    for (Object object : callbacks) {
                        ((LoginCallback) object).onLoginResult(code, reponse);
                    }
                }
            }

        }

        /**
         * Used by the certificate and plain login paths; cachedHandled stays false, so a code-1300
         * reply triggers the full teardown.
         */
        public LoginResponseHandler(String phoneOrEmail, boolean isEmailLogin, LoginCallback callback) {
            this(phoneOrEmail, isEmailLogin, null, callback);
        }

        /**
         * The only constructor that sets every field; the others delegate here.
         */
        public LoginResponseHandler(String phone_or_email, boolean isemaillogin, SocialUser socialuser, LoginCallback logincallback) {
            phoneOrEmail = phone_or_email;
            isEmailLogin = isemaillogin;
            socialUser = socialuser;
            finalCallback = logincallback;
        }

        /**
         * Used by the verify-code login paths to set cachedHandled.
         */
        public LoginResponseHandler(boolean cachedHandled, String phoneOrEmail, boolean isEmailLogin, LoginCallback callback) {
            this(phoneOrEmail, isEmailLogin, null, callback);
            this.cachedHandled = cachedHandled;
        }
    }

    /**
     * Adapts a ResultCallback to a listener, passing only the code and dropping the reply body.
     */
    static class ResultCallbackAdapter implements OnHttpResultListener {

        ResultCallback callback;

        @Override
        public void onHttpResult(int code, JSONObject jsonobject) {
            if (null != callback) {
                callback.onResult(code);
            }
        }

        public ResultCallbackAdapter(ResultCallback callback) {
            this.callback = callback;
        }
    }

    /**
     * On success it writes the new hashed password into the session and saves it, so later
     * automatic logins send the changed password; it then passes the reply's top-level new_token
     * to the callback.
     */
    static class PasswordChangeHandler implements OnHttpResultListener {

        VerifyIdCallback callback;
        String newPassword;

        public PasswordChangeHandler(VerifyIdCallback callback, String newPassword) {
            this.callback = callback;
            this.newPassword = newPassword;

        }

        @Override
        public void onHttpResult(int code, JSONObject jsonobject) {

            try {
                // Skipped when the code fails or no hash was given; an exception here is caught
                // and the callback still runs.
                if (ErrorCodes.isSuccess(code) && !TextUtils.isEmpty(newPassword)) {
                    loginInfo.user.password = newPassword;
                    LoginManager.saveLoginInfo(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != callback) {
                    // new_token is read from the top level of the reply and is "" when absent; the
                    // session's own token is not replaced here.
                    String new_token = "";
                    if (jsonobject.has("new_token")) {
                        try {
                            new_token = jsonobject.getString("new_token");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    callback.onVerifyIdResult(code, new_token);
                }
            }

        }
    }

    /**
     * After the server accepts an updateUserInfo change, it copies the sent fields into the
     * session's user record, saves it and posts an EventMessage with the user; the callback gets
     * the code in every case.
     */
    static class UserInfoUpdateHandler implements OnHttpResultListener {

        ResultCallback callback;
        UserInfo userInfo;

        @Override
        public void onHttpResult(int code, JSONObject jsonobject) {

            try {
                if (ErrorCodes.isSuccess(code) && null != userInfo) {
                    // Same omission rules as the request: empty strings and negative numbers leave
                    // the local value unchanged, so the local copy matches what was sent.
                    if (!TextUtils.isEmpty(userInfo.nickname)) {
                        loginInfo.user.nickname = userInfo.nickname;
                    }
                    if (!TextUtils.isEmpty(userInfo.photoid)) {
                        loginInfo.user.photoid = userInfo.photoid;
                    }
                    if (userInfo.showdevice >= 0) {
                        loginInfo.user.showdevice = userInfo.showdevice;
                    }
                    if (userInfo.gender >= 0) {
                        loginInfo.user.gender = userInfo.gender;
                    }
                    if (!TextUtils.isEmpty(userInfo.location_level1)) {
                        loginInfo.user.location_level1 = userInfo.location_level1;
                    }
                    if (!TextUtils.isEmpty(userInfo.location_level2)) {
                        loginInfo.user.location_level2 = userInfo.location_level2;
                    }
                    if (!TextUtils.isEmpty(userInfo.location_level3)) {
                        loginInfo.user.location_level3 = userInfo.location_level3;
                    }
                    if (!TextUtils.isEmpty(userInfo.about)) {
                        loginInfo.user.about = userInfo.about;
                    }
                    LoginManager.saveLoginInfo(null);
                    // NavigationHelper.openPlayer receives an EventMessage of type 5 carrying the
                    // updated user record.
                    NavigationHelper.openPlayer(new EventMessage(5, loginInfo.user));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (callback != null) {
                    callback.onResult(code);
                }
            }
        }

        public UserInfoUpdateHandler(ResultCallback callback, UserInfo user) {
            this.callback = callback;
            this.userInfo = user;
        }
    }

    /**
     * Pulls data.verify_id from the reply for the forgot-password flow, passing "" when absent;
     * with no callback the reply is not read at all.
     */
    static class VerifyIdHandler implements OnHttpResultListener {

        VerifyIdCallback callback;

        @Override
        public void onHttpResult(int code, JSONObject jsonobject) {
            String verify_id = "";
            if (null != callback) {

                Logger.logDebugTagged("", "jsonObj:" + jsonobject.toString());
                // The id is nested under "data"; a missing key or a parse error leaves it as "".
                if (jsonobject.has("data")) {
                    try {
                        JSONObject jsonObj = jsonobject.getJSONObject("data");
                        Logger.logDebugTagged("", "jsonObj:" + jsonObj.toString());
                        if (jsonObj.has("verify_id")) {
                            verify_id = jsonObj.getString("verify_id");
                            Logger.logDebugTagged("", "jsonObj:" + verify_id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callback.onVerifyIdResult(code, verify_id);
            }
        }

        public VerifyIdHandler(VerifyIdCallback callback) {
            this.callback = callback;
        }
    }

}
