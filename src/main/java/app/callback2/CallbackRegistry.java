package app.callback2;

import org.json.JSONObject;

import app.api.DeviceApi;
import app.http.HttpRequestManager;

/**
 * @class CallbackRegistry
 * @brief 回调管理器
 */
public class CallbackRegistry {

    /**
     * Created eagerly when the class loads.
     */
    private static CallbackRegistry instance = new CallbackRegistry();

    public static CallbackRegistry getInstance() {
        return instance;
    }

    /**
     * @brief 获取Alexa状态
     * @param listener 回调对象
     */
    public void requestAlexaStatus(HttpRequestManager.OnHttpResultListener listener) {

        // The listener is not kept.
        DeviceApi.getAlexaStatus(listener);
    }

    /**
     * @brief 解除Alexa账号绑定
     * @param listener 回调对象
     */
    public void unlinkAlexaAccount(HttpRequestManager.OnHttpResultListener listener) {

        DeviceApi.unlinkAlexaAccount(listener);
    }

    /**
     * @brief 获取Url
     * @param callback Callback
     */
    public void requestUrl(UrlCallback callback) {
        DeviceApi.getAlexaAppUrl((result, obj) -> {
            // On any failure (a null obj, missing "data" or "url", or a
            // non-JSONObject) onUrl is called with null.
            String url = null;
            try {
                JSONObject dataObj = (JSONObject) obj.get("data");
                url = dataObj.getString("url");
            } catch (Exception e) {
            }
            callback.onUrl(url);
        });
    }

    /**
     * @brief 获取Url
     * @param callback Callback
     */
    public void requestFallbackUrl(UrlCallback callback) {
        DeviceApi.getAlexaFallbackUrl((result, obj) -> {
            // Same handling as requestUrl: on any error the callback receives null.
            String url = null;
            try {
                JSONObject dataObj = (JSONObject) obj.get("data");
                url = dataObj.getString("url");
            } catch (Exception e) {
            }
            callback.onUrl(url);
        });
    }

    public interface UrlCallback {
        void onUrl(String url);
    }
}
