/*
 * Sends order and charge requests for devices to the device-manager host and reports the outcome
 * through listeners. Each public method adds the login token only when one is present, then its
 * own order or device parameters, and posts with HttpRequestManager. The two device queries pick
 * their path by whether the device list contains "vdr_". Several other operations come as two
 * methods that build the same parameters and differ only in path. Replies to the link, cancel and
 * detail calls are decoded by OrderDetailCallback into an order id and status, and failure reports
 * go through OrderCodeCallback.
 */
package app.api;

import android.text.TextUtils;

import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;
import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.HttpRequestManager.OnHttpResultListener;
import app.http.UrlConfig;

public abstract class OrderApi {

    /**
     * Query order for VDR devices.
     * @return true if query is sent
     */
    public static boolean fetchVdrDevices(String deviceList, OnHttpResultListener listener) {
        // A list counts as VDR when any part of it contains "vdr_". For example, "vdr_1,abc" is
        // sent here and refused by fetchNonVdrDevices, while "abc" is refused here.
        if (!deviceList.contains("vdr_")) {
            return false;
        }

        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.vdrGpaConfirmPath);
        // Unlike FriendApi, a missing token does not stop the request; it is sent without the
        // token parameter.
        String token = LoginManager.getToken();
        if (!TextUtils.isEmpty(token)) {
            request.addParam("token", token);
        }
        request.addParam("list", deviceList);

        // The caller's listener receives the raw result and JSON; no parsing happens here.
        return HttpRequestManager.postRequest(request, listener);
    }

    public static interface OrderCodeListener {
        /**
         * @param paypalUrl empty on success, otherwise the error text returned by the server
         */
        abstract void onOrderCode(int result, String paypalUrl);
    }

    static class OrderCodeCallback implements OnHttpResultListener {
        private OrderCodeListener callback;

        public OrderCodeCallback(OrderCodeListener callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject data) {
            // On success the listener gets the HTTP result code and an empty string.
            if (ErrorCodes.isSuccess(result)) {
                callback.onOrderCode(result, "");
                return;
            }

            if (data != null) {
                try {
                    String resultVal = "";
                    // On failure the reply's own result field, held as a string, is parsed to an
                    // int and sent with the error text. Example: {"result":"12","error":"x"} gives
                    // onOrderCode(12, "x").
                    if (data.has("result")) {
                        resultVal = data.getString("result");
                    }

                    String errorVal = "";
                    if (data.has("error")) {
                        errorVal = data.getString("error");
                    }
                    callback.onOrderCode(Integer.valueOf(resultVal), errorVal);
                } catch (Exception e) {

                }
            }
        }
    }

    public static interface OrderDetailListener {
        /**
         * Callback for order requests.
         * @param order order id or error string
         */
        abstract void onOrderDetail(int result, int order_status, String order);
    }

    static class OrderDetailCallback implements OnHttpResultListener {
        private OrderDetailListener listener;

        public OrderDetailCallback(OrderDetailListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int result, JSONObject data) {
            Logger.logDebugTagged("httpreq", "result:" + result + "  data:" + data);
            // On failure the status passed on is always 0, and the order argument carries the
            // error text, empty if the reply has none.
            if (!ErrorCodes.isSuccess(result)) {
                try {
                    String error = "";
                    if (data != null && data.has("error")) {
                        error = data.getString("error");
                    }
                    listener.onOrderDetail(result, 0 , error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }

            try {
                if (data.has("data")) {
                    // The inner data object replaces the reply for the rest of parsing. A missing
                    // order_id or status keeps its default, "" or 0.
                    data = data.getJSONObject("data");
                    String order_id = "";
                    int order_status = 0;
                    if (data.has("order_id")) {
                        order_id = data.getString("order_id");
                    }

                    if (data.has("status")) {
                        order_status = data.getInt("status");
                    }
                    listener.onOrderDetail(result, order_status, order_id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Link VDR order with order id.
     *
     * @param listener receives the order id and status
     * @return true if linking is sent
     */
    public static boolean linkOrderDevice(String orderId, int linkMode, String linkToken, OrderDetailListener listener) {
        // Same parameters as linkOrderToken, but posted to the VDR charge path; the reply is
        // decoded by OrderDetailCallback.
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.vdrGpaChargePath);
        String token = LoginManager.getToken();
        if (!TextUtils.isEmpty(token)) {
            request.addParam("token", token);
        }
        request.addParam("order_id", orderId);
        // linkMode and linkToken are passed through unchanged as mode and linked_token.
        request.addParam("mode", linkMode);
        request.addParam("linked_token", linkToken);

        return HttpRequestManager.postRequest(request, new OrderDetailCallback(listener));
    }

    /**
     * Query order for devices.
     * @return true if query is sent
     */
    public static boolean fetchNonVdrDevices(String deviceList, OnHttpResultListener listener) {
        // This is the exact inverse of the check in fetchVdrDevices, so each list is accepted by
        // exactly one of the two methods.
        if (deviceList.contains("vdr_")) {
            return false;
        }

        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.gpaConfirmPath);
        String token = LoginManager.getToken();
        if (!TextUtils.isEmpty(token)) {
            request.addParam("token", token);
        }
        request.addParam("list", deviceList);

        return HttpRequestManager.postRequest(request, listener);
    }

    /**
     * Link order with order id.
     *
     * @return true if linking is sent
     */
    public static boolean linkOrderToken(String orderId, int linkMode, String linkToken, OrderDetailListener listener) {
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.gpaChargePath);
        String token = LoginManager.getToken();
        if (!TextUtils.isEmpty(token)) {
            request.addParam("token", token);
        }
        request.addParam("order_id", orderId);
        request.addParam("mode", linkMode);
        request.addParam("linked_token", linkToken);

        return HttpRequestManager.postRequest(request, new OrderDetailCallback(listener));
    }


    /**
     * Report to server that order or link failed.<br>
     *
     * @param orderId original order id
     * @param reason error code
     * @return if report is sent, true, otherwise false
     */
    public static boolean reportOrderFailure(String orderId, int reason, OrderCodeListener callback) {
        // Builds the same request as reportOrderError except for the path. The reply goes through
        // OrderCodeCallback, so the listener sees the server's result field on failure.
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.gpaOrderFailPath);
        String token = LoginManager.getToken();
        if (!TextUtils.isEmpty(token)) {
            request.addParam("token", token);
        }
        request.addParam("order_id", orderId);
        request.addParam("failure_reason", reason);
        return HttpRequestManager.postRequest(request, new OrderCodeCallback(callback));
    }

    /**
     * Report to server that order or link failed.<br>
     * @param orderId original order id
     * @param reason error code
     * @return if report is sent, true, otherwise false
     */
    public static boolean reportOrderError(String orderId, int reason, OrderCodeListener callback) {
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.vdrGpaOrderFailPath);
        String token = LoginManager.getToken();
        if (!TextUtils.isEmpty(token)) {
            request.addParam("token", token);
        }
        request.addParam("order_id", orderId);
        request.addParam("failure_reason", reason);
        return HttpRequestManager.postRequest(request, new OrderCodeCallback(callback));
    }

    /**
     * Cancel order
     * @param listener return operation order id
     * @return true if cancel is sent
     */
    public static boolean cancelOrder(String orderId, OrderDetailListener listener) {
        // Sends only the token and order_id to the same path that linkOrderToken uses, without
        // mode or linked_token.
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.gpaChargePath);
        String token = LoginManager.getToken();
        if (!TextUtils.isEmpty(token)) {
            request.addParam("token", token);
        }
        request.addParam("order_id", orderId);
        return HttpRequestManager.postRequest(request, new OrderDetailCallback(listener));
    }


    /**
     * Get Order detail
     * @param listener return operation order id
     * @return true if get order is sent
     */
    public static boolean getOrderDetail(String orderId, OrderDetailListener listener) {
        // Sends only the token and order_id to the path that linkOrderDevice uses; the reply is
        // decoded the same way as for linking.
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.vdrGpaChargePath);
        String token = LoginManager.getToken();
        if (!TextUtils.isEmpty(token)) {
            request.addParam("token", token);
        }
        request.addParam("order_id", orderId);
        return HttpRequestManager.postRequest(request, new OrderDetailCallback(listener));
    }

}
