package com.cydedex.request;

import account.LoginManager;
import app.http.HttpRequestManager;

/**
 * Requests of the push service: binds the device's push token to the signed-in account through
 * the same request as the rest of the app (LoginManager.registerDeviceToken).
 */
public final class ApiRequest {

    /** False when nobody is signed in, so nothing was sent. */
    public static boolean bindPushToken(String token, HttpRequestManager.OnHttpResultListener listener) {
        return LoginManager.registerDeviceToken(token, listener);
    }
}
