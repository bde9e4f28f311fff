package com.cydedex.request;

import java.util.HashMap;
import java.util.Map;

import account.LoginManager;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.UrlConfig;

/**
 * Posts a map of parameters, with the signed-in token, to a path of one of the app's hosts and hands
 * the reply on.
 */
public final class RequestHelper {

    public static boolean sendRequest(UrlConfig.HostType hostType, String path, HashMap<String, Object> params,
                                      HttpRequestManager.OnHttpResultListener listener) {
        HttpRequest request = new HttpRequest(hostType, path);
        request.addParam("token", LoginManager.getToken());
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                request.addParam(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return HttpRequestManager.postRequest(request, listener);
    }
}
