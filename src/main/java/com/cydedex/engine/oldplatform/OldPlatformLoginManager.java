/*
 * Holds the legacy-platform session as static state: currentLogin, an in-memory LoginInfo mirrored
 * to an encrypted internal file, and pendingLogins, the login requests still waiting on HTTP.
 * Email and phone logins build a form POST, add the saved token when the account key matches, and
 * register a LoginHttpCallback under a key such as "email=..." so that a second call for the same
 * account joins the first instead of sending again. On success the callback parses the response
 * into currentLogin, marks the token valid, saves it and broadcasts legacyLoginSuccessAction; the
 * first caller and then each queued callback receive the same result code. relogin and autoLogin
 * replay a stored email or phone login, and logout deletes the file and clears the token once the
 * server answers.
 */
package com.cydedex.engine.oldplatform;

import android.content.Intent;
import android.text.TextUtils;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.social.SocialUser;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

import app.http.AsyncRequest;
import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.RequestCallback;
import app.http.UrlConfig;

import app.util2.CommonUtils;
import app.util2.FileNameUtil;
import app.util2.StorageUtils;

public abstract class OldPlatformLoginManager {

    /**
     * Keyed by emailKey or phoneKey strings; an entry is added just before the POST and removed
     * when its result arrives.
     */
    private static final HashMap<String, LoginHttpCallback> pendingLogins = new HashMap<String, LoginHttpCallback>();
    /**
     * Stays null until a login succeeds, refreshLoginInfo loads the file, or getLoginInfo reads it
     * lazily.
     */
    private static LoginInfo currentLogin;

    public interface ResultCallback {
        void onResult(int resultCode);
    }

    public interface CompleteCallback {
        void onComplete();
    }

    // Requests for the same account share one callback; later callers are queued here.
    static class LoginHttpCallback implements HttpRequestManager.OnHttpResultListener {
        ResultCallback resultCallback;
        /**
         * Raw list of ResultCallback, created only when a second caller joins the same key.
         */
        ArrayList pendingCallbacks = null;
        final String loginKey;
        final boolean autoLoginFlag;
        final SocialUser socialUser;

        public LoginHttpCallback(String loginKey, boolean autoLogin, ResultCallback callback) {
            this(loginKey, autoLogin, null, callback);
        }

        public LoginHttpCallback(String loginKey, boolean autoLogin, SocialUser socialUser, ResultCallback callback) {
            this.loginKey = loginKey;
            this.autoLoginFlag = autoLogin;
            this.socialUser = socialUser;
            this.resultCallback = callback;
        }

        public void addCallback(ResultCallback callback) {
            if (callback != null) {
                if (pendingCallbacks == null) {
                    pendingCallbacks = new ArrayList();
                }
                pendingCallbacks.add(callback);
            }
        }

        @Override
        public void onHttpResult(int resultCode, JSONObject data) {
            try {
                // Removed first, so a caller reacting to this result can start a new login for the
                // same key instead of being queued on this finished request.
                pendingLogins.remove(loginKey);
                if(ErrorCodes.isSuccess(resultCode)) {
                    try {
                        // socialUser is null for the email and phone logins built in this class.
                        LoginInfo parsedLogin = new LoginInfo(socialUser);
                        parsedLogin.fromJsonObj(data);
                        currentLogin = parsedLogin;
                        // If parsing throws, the exception is only printed: currentLogin keeps its
                        // previous value, and callbacks still receive the success code.
                        currentLogin.mIsTokenValid = true;
                        Logger.logDebugMessage("mOldPlatformLoginInfo userId = " + currentLogin.userId());
                        // Passing null writes the file asynchronously with no completion callback.
                        saveLoginInfo(null);
                        CydedexApp.getInstance().sendBroadcast(new Intent(BrandConfig.legacyLoginSuccessAction));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                // Runs whether parsing worked or not: the original caller first, then joined
                // callers in the order they were added.
                if (resultCallback != null) {
                    resultCallback.onResult(resultCode);
                }
                if (pendingCallbacks != null) {
                    int length = pendingCallbacks.size();
                    for (int i = 0; i < length; i++) {
                        ((ResultCallback) pendingCallbacks.get(i)).onResult(resultCode);
                    }
                }
            }
        }
    }

    /**
     * Uses only the in-memory login. Returns false, and never calls back, when nobody is logged in
     * or the stored user is not a Cydedex user.
     */
    public static boolean relogin(ResultCallback callback) {
        // Uses autoLogin false and never reads the file, unlike autoLogin, which may load it
        // through getLoginInfo.
        if (isLoggedIn()) {
            return loginWithStoredInfo(currentLogin, false, callback);
        }
        return false;
    }

    public static boolean deleteStoredLoginInfo() {
        Logger.logDebug();
        // Same file name that saveLoginInfo writes and readSavedLoginInfo reads.
        return StorageUtils.deleteInternalFile("LOGIN_INFO_OLD_PLATFORM");
    }

    private static String socialKey(SocialUser socialInfo) {
        return "userid=" + socialInfo.getUserId();
    }

    private static String emailKey(String email) {
        return "email=" + email;
    }

    private static String phoneKey(String region, String phone) {
        // For example, region "44" and phone "7000" give "phone=44-7000", which is also how
        // findTokenForKey matches the saved login.
        return "phone=" + region + "-" + phone;
    }

    public static boolean logout(final ResultCallback callback) {
        // The file is deleted before the request, so nothing stays on disk even if logout fails;
        // memory is cleared only when a response arrives.
        deleteStoredLoginInfo();
        if (currentLogin != null) {
            HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_OLD_APP, UrlConfig.userLogoutPath);
            request.addParam("tokenid", currentLogin.mTokenID);
            HttpRequestManager.postRequest(request, new HttpRequestManager.OnHttpResultListener() {
                @Override
                public void onHttpResult(int resultCode, JSONObject data) {
                    // The callback sees the code before the token is cleared, and the state is
                    // cleared whatever the result code.
                    if (callback != null) {
                        callback.onResult(resultCode);
                    }
                    LoginInfo loginInfo = currentLogin;
                    if (loginInfo != null) {
                        loginInfo.mTokenID = "";
                        loginInfo.mIsTokenValid = false;
                        currentLogin.user.password = "";
                        CydedexApp.getInstance().sendBroadcast(new Intent(BrandConfig.legacyLogoutSuccessAction));
                        currentLogin = null;
                    }
                }
            });
        }
        return true;
    }

    public static boolean loginWithPhone(String phoneRegion, String phoneNum, String password, ResultCallback callback) {
        String encodedPassword = FileNameUtil.encodePassword(password);
        return phoneLogin(phoneRegion, phoneNum, encodedPassword, true, callback);
    }

    public static LoginInfo getLoginInfo() {
        // Reads the file only while nothing is in memory; a missing or empty file leaves null and
        // the read is repeated on the next call.
        if (currentLogin == null) {
            currentLogin = readSavedLoginInfo();
        }
        return currentLogin;
    }

    public static boolean refreshLoginInfo(final CompleteCallback callback) {
        // Returns false with no callback when already logged in, so callers must treat false as
        // "nothing to load".
        if (isLoggedIn()) {
            return false;
        }
        AsyncRequest.dispatch(0, null, new RequestCallback<Object, LoginInfo>() {
            @Override
            public LoginInfo onResult(int errorCode, Object params) {
                // The file read runs inside AsyncRequest, and its result is handed to deliver.
                return readSavedLoginInfo();
            }

            @Override
            public void deliver(LoginInfo o) {
                // A null result, such as when no file exists, keeps the current value, and the
                // callback fires either way.
                if (o != null) {
                    currentLogin = o;
                }
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
        return true;
    }

    public static boolean isLoggedIn() {
        // Needs only a non-empty userId, whatever the token state; isTokenValid adds the token
        // checks.
        return currentLogin != null && !TextUtils.isEmpty(currentLogin.userId());
    }

    protected static boolean emailLogin(String pathUrl, String email, String password, boolean autoLogin, ResultCallback callback) {
        // False means no request was sent and no callback will ever come.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return false;
        }
        String pendingKey = emailKey(email);
        // A second call for a pending email returns true and only queues its callback; its pathUrl
        // and password are ignored.
        if (addPendingCallback(pendingKey, callback)) {
            return true;
        }
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_OLD_APP, pathUrl);
        request.addParam("username", email);
        request.addParam("password", password);
        request.addParam("clienttype", "" + 0);
        request.addParam("language", CydedexApp.getLanguageCode());
        request.addParam("platform", BrandConfig.productId);
        // getRawOffset is in milliseconds without daylight saving; UTC+8 gives 28800000 / 1000 =
        // 28800.
        request.addParam("offset_second", TimeZone.getDefault().getRawOffset() / 1000);
        // The gateway fields are added only below Android P and while Wi-Fi is connected.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P && CommonUtils.isWifiConnected(CydedexApp.getContext())) {
            request.addParam("gateway_ip", CommonUtils.getGatewayAddress(CydedexApp.getContext()));
            request.addParam("gateway_mac", CommonUtils.getGatewayMac(CydedexApp.getContext()));
        }
        // Type 0 compares email keys, so the saved token is sent only when the saved login has
        // this same email.
        String existingToken = findTokenForKey(pendingKey, 0);
        if (!TextUtils.isEmpty(existingToken)) {
            request.addParam("tokenid", existingToken);
        }
        request.addParam("app_version", "5.0");
        LoginHttpCallback httpCallback = new LoginHttpCallback(pendingKey, autoLogin, callback);
        // Registered before posting so duplicate calls made during the request join it.
        pendingLogins.put(pendingKey, httpCallback);
        return HttpRequestManager.postRequest(request, httpCallback);
    }

    protected static boolean loginWithEmail(String email, String password, boolean autoLogin, ResultCallback callback) {
        return emailLogin(UrlConfig.usrLoginPath, email, password, autoLogin, callback);
    }

    public static boolean isTokenValid() {
        // Requires a userId, the mIsTokenValid flag and a non-empty token.
        return isLoggedIn() && currentLogin.mIsTokenValid && !TextUtils.isEmpty(currentLogin.mTokenID);
    }

    public static void saveLoginInfo(CompleteCallback callback) {
        // Does nothing, and never calls back, when currentLogin is null.
        saveLoginInfoAsync("LOGIN_INFO_OLD_PLATFORM", currentLogin, callback);
    }

    public static String getTokenId() {
        // Returns null rather than a token that has been marked invalid.
        return isTokenValid() ? currentLogin.mTokenID : null;
    }

    private static boolean phoneLogin(String regionCode, String phoneNumber, String password, boolean autoLogin, ResultCallback callback) {
        // Unlike emailLogin, an empty password does not stop the request here.
        if (TextUtils.isEmpty(regionCode) || TextUtils.isEmpty(phoneNumber)) {
            return false;
        }

        String key = phoneKey(regionCode, phoneNumber);
        if (addPendingCallback(key, callback)) {
            return true;
        }

        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_OLD_APP, UrlConfig.phoneLoginPath);
        request.addParam("phone_region", regionCode);
        request.addParam("phone_num", phoneNumber);
        request.addParam("password", password);
        request.addParam("clienttype", "" + 0);
        request.addParam("language", CydedexApp.getLanguageCode());
        request.addParam("platform", BrandConfig.productId);
        request.addParam("offset_second", TimeZone.getDefault().getRawOffset() / 1000);
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P && CommonUtils.isWifiConnected(CydedexApp.getContext())) {
            request.addParam("gateway_ip", CommonUtils.getGatewayAddress(CydedexApp.getContext()));
            request.addParam("gateway_mac", CommonUtils.getGatewayMac(CydedexApp.getContext()));
        }
        // Type 1 compares phone keys built from the saved region and number.
        String existingToken = findTokenForKey(key, 1);
        if (!TextUtils.isEmpty(existingToken)) {
            request.addParam("tokenid", existingToken);
        }
        request.addParam("app_version", "5.0");
        LoginHttpCallback httpCallback = new LoginHttpCallback(key, autoLogin, callback);
        pendingLogins.put(key, httpCallback);
        return HttpRequestManager.postRequest(request, httpCallback);
    }

    private static void saveLoginInfoAsync(final String cacheFilePath, LoginInfo loginInfo, CompleteCallback callback) {
        if (loginInfo != null) {
            // The LoginInfo is turned into a string now on the caller's thread; encryption and the
            // file write happen later in onResult.
            AsyncRequest.dispatch(0, loginInfo.toString(), new RequestCallback<String, Object>() {
                @Override
                public Object onResult(int errorCode, Object params) {
                    String encryptedContent = FileNameUtil.encrypt((String) params);
                    StorageUtils.writeToFile(cacheFilePath, encryptedContent, false);
                    return null;
                }

                @Override
                public void deliver(Object o) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
        }
    }

    // loginType: 0 = email, 1 = phone, 2 = social account.
    private static String findTokenForKey(String key, int loginType) {
        // May load the saved file, so a login right after start can still reuse the stored token.
        LoginInfo info = getLoginInfo();
        if (info != null) {
            switch (loginType) {
                case 0:
                    if (emailKey(info.email()).equals(key)) {
                        return info.mTokenID;
                    }
                    break;
                case 1:
                    if (phoneKey(info.phoneRegion(), info.phoneNumber()).equals(key)) {
                        return info.mTokenID;
                    }
                    break;
                case 2:
                    SocialUser socialInfo = info.mSocialInfo;
                    if (socialInfo != null && socialKey(socialInfo).equals(key)) {
                        return info.mTokenID;
                    }
                    break;
            }
        }
        return null;
    }

    private static boolean loginWithStoredInfo(LoginInfo loginInfo, boolean autoLogin, ResultCallback callback) {
        // A login that is missing or fails isCydedexUser returns false and never calls back.
        if (loginInfo != null && loginInfo.isCydedexUser()) {
            String email = loginInfo.email();
            // Falls back to userName when email is empty; the phone login is used only when both
            // are empty.
            if(TextUtils.isEmpty(email)) {
                email = loginInfo.userName();
            }
            if (TextUtils.isEmpty(email)) {
                String regionCode = loginInfo.phoneRegion();
                String phoneNumber = loginInfo.phoneNumber();
                String password = loginInfo.password();
                // The stored password is passed through unchanged, not run through encodePassword
                // as loginWithPhone does.
                return phoneLogin(regionCode, phoneNumber, password, autoLogin, callback);
            }
            return loginWithEmail(email, loginInfo.password(), autoLogin, callback);
        }
        return false;
    }

    public static boolean autoLogin(ResultCallback callback) {
        Logger.logDebugMessage("----reqAutoLogin--OldPlatformUserManager--");
        // Any exception thrown while loading or starting the login becomes false, with no
        // callback.
        try {
            LoginInfo loginInfo = getLoginInfo();
            return loginWithStoredInfo(loginInfo, true, callback);
        } catch (Exception e) {
            Logger.logDebugMessage("Auto login old platform error.");
            return false;
        }
    }

    private static boolean addPendingCallback(String loginKey, ResultCallback callback) {
        // Returns true for a pending key even when callback is null, in which case nothing is
        // queued.
        if (pendingLogins.containsKey(loginKey)) {
            pendingLogins.get(loginKey).addCallback(callback);
            return true;
        }
        return false;
    }

    private static LoginInfo readSavedLoginInfo() {
        return parseLoginInfo("LOGIN_INFO_OLD_PLATFORM");
    }

    public static boolean loginWithEmailPlain(String email, String password, ResultCallback callback) {
        String encodedPassword = FileNameUtil.encodePassword(password);
        // Unlike relogin, this path passes autoLogin true.
        return loginWithEmail(email, encodedPassword, true, callback);
    }

    private static LoginInfo parseLoginInfo(String cacheFilePath) {
        String encryptedContent = StorageUtils.readInternalFile(cacheFilePath);
        // An empty or missing file gives null; otherwise the content is decrypted and then parsed.
        if (!TextUtils.isEmpty(encryptedContent)) {
            String decryptedContent = FileNameUtil.decrypt(encryptedContent);
            return LoginInfo.createFromString(decryptedContent);
        }
        return null;
    }
}
