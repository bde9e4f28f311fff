/*
 * Builds image request URLs on the alert host's file-path endpoint, carrying the session token and
 * the stored URL as parameters; four other public names call the same builder, and toFileUrl makes
 * local file URLs.
 */
package app.util2;

import app.http.HttpRequest;
import app.http.UrlConfig;
import app.prefs.DecodePrefs;
import account.LoginManager;
import com.cydedex.support.util.Logger;

public abstract class ImageUrls {

    public static String buildUrlWithToken(String url) {

        if (url != null) {
            HttpRequest httpParam = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ALERT, UrlConfig.getFilePath);
            httpParam.addParam("token", LoginManager.getToken());
            httpParam.addParam("url", url);
            // For methods other than GET and DELETE the parameters are appended here as a query
            // string; for those two, buildUrl's result is returned as is.
            if (!httpParam.isGet() && !httpParam.isDelete()) {
                if (DecodePrefs.getDecodeBoolean("key_is_open_image_log", false)) {
                    Logger.logDebugMessage("url = " + httpParam.buildUrl() + "?" + httpParam.buildQueryString());
                }
                return httpParam.buildUrl() + "?" + httpParam.buildQueryString();
            }
            if (DecodePrefs.getDecodeBoolean("key_is_open_image_log", false)) {
                Logger.logDebugMessage("httpParam.getUrl() = " + httpParam.buildUrl());
            }
            return httpParam.buildUrl();
        }
        // A null URL yields an empty string rather than a request URL.
        return "";
    }

    public static String toFileUrl(String path) {
        if (path == null) {
            return "";
        }
        return "file://" + path;
    }

    /** The URL of a stored image, under the other names the callers use. */
    public static String formatUrl(String url) {
        return buildUrlWithToken(url);
    }

    public static String getImageUrl(String url) {
        return buildUrlWithToken(url);
    }

    public static String getFullUrl(String url) {
        return buildUrlWithToken(url);
    }

    public static String buildUrl(String url) {
        return buildUrlWithToken(url);
    }
}
