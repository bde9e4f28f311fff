/*
 * Sends HttpRequest objects on workers and hands the parsed JSON reply to a listener. Each
 * submission becomes a RequestTask. Its onResult makes the HTTP call, retrying on another host
 * when a new-platform host fails, and parses the reply; deliver then passes the result to the
 * listener. A result that ErrorCodes.isResultMatch flags from a new-platform host is queued
 * without its token, and a broadcast is sent. resumePending later attaches the current token and
 * resends the queue, while clearPending drops it. One lazily created shared instance owns the
 * queue.
 */
package app.http;

import android.content.Intent;

import account.LoginManager;
import app.util2.CommonUtils;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class HttpRequestManager extends AsyncRequest {

    protected static volatile HttpRequestManager sharedManager = null;
    /**
     * Requests set aside after a matching result, oldest first. Each entry keeps its listener so
     * the resent result reaches the original caller.
     */
    private final LinkedBlockingDeque pendingRequests = new LinkedBlockingDeque();

    private class PendingRequest {
        public HttpRequest request;
        public OnHttpResultListener callback;

        public PendingRequest(HttpRequest request, OnHttpResultListener callback) {
            this.request = request;
            this.callback = callback;
        }
    }

    public interface OnHttpResultListener {
        void onHttpResult(int retCode, JSONObject retObject);
    }

    public static boolean postRequest(HttpRequest request, OnHttpResultListener callback) {
        return getSharedManager().sendRequest(request, callback);
    }

    public static boolean postRequestNow(HttpRequest request, OnHttpResultListener callback) {
        return getSharedManager().executeRequest(request, callback);
    }

    protected static HttpRequestManager getSharedManager() {
        HttpRequestManager local = sharedManager;
        if (local == null) {
            synchronized (HttpRequestManager.class) {
                local = sharedManager;
                if (local == null) {
                    local = new HttpRequestManager();
                    sharedManager = local;
                }
            }
        }
        return local;
    }

    public static void resumePending() {
        HttpRequestManager instance = HttpRequestManager.sharedManager;
        if (instance != null) {
            instance.resendPending();
        }
    }

    /**
     * Stops the workers and drops the shared instance together with its pending queue, so the next
     * getSharedManager call starts with an empty queue.
     */
    public static void shutdown() {
        AsyncRequest instance = HttpRequestManager.sharedManager;
        if (instance != null) {
            instance.stopWorkers();
            HttpRequestManager.sharedManager = null;
        }
    }

    static void writeBody(HttpURLConnection connection, HttpRequest request) {
        // The body is the query string in UTF-8. Content-Length counts bytes, not characters, so
        // "a=é" (3 characters) sends 4. An empty string writes no body, and write errors are only
        // printed, leaving doRequest to read whatever response follows.
        String params = request.buildQueryString();
        if (CommonUtils.isNullOrEmpty(params))
            return;

        OutputStream os = null;
        try {
            byte[] data = params.getBytes("UTF-8");
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));

            os = connection.getOutputStream();
            os.write(data);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(os);
        }
    }

    public static void clearPending() {
        HttpRequestManager instance = HttpRequestManager.sharedManager;
        if (instance != null) {
            instance.clearQueue();
        }
    }

    /**
     * Returns false for a null request or when execute gives no handle, true otherwise; unlike
     * sendRequest it dispatches through getConnection rather than getIdleConnection.
     */
    public boolean executeRequest(HttpRequest request, OnHttpResultListener callback) {
        return (request != null ? getConnection().execute(0, request, new RequestTask(request, callback)) : null) != null;
    }

    protected boolean sendRequest(HttpRequest request, OnHttpResultListener callback) {
        return (request != null ? getIdleConnection().execute(0, request, new RequestTask(request, callback)) : null) != null;
    }

    protected void clearQueue() {
        if (pendingRequests != null) {
            pendingRequests.clear();
        }
    }

    protected void resendPending() {
        if (pendingRequests != null) {
            try {
                // A zero-wait poll never blocks; null means the queue emptied between the size
                // check and the poll, which ends the loop.
                while (pendingRequests.size() > 0) {
                    PendingRequest pending = (PendingRequest) pendingRequests.poll(0, TimeUnit.MILLISECONDS);
                    if (pending == null) {
                        break;
                    }
                    // enqueue stripped the old token, so each resent request carries the token
                    // current at resume time.
                    pending.request.addParam("token", LoginManager.getToken());
                    sendRequest(pending.request, pending.callback);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void enqueue(HttpRequest request, OnHttpResultListener callback) {
        if (pendingRequests != null) {
            // Removing the token here lets resendPending attach a fresh one instead of repeating
            // the rejected value.
            request.removeParam("token");
            PendingRequest pending = new PendingRequest(request, callback);
            pendingRequests.add(pending);
        }
    }

    private static final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Passes every check to the platform default verifier captured when the class loads.
     */
    public static final HostnameVerifier ALLOW_ALL_HOSTNAMES = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return defaultHostnameVerifier.verify(hostname, session);
        }
    };

    /**
     * One task is created per submitted request. onResult runs on a worker, and its return value
     * is handed to deliver.
     */
    private class RequestTask implements RequestCallback {
        /**
         * Set by handleErrorCode during doRequest and read by the retry loop in onResult;
         * doRequest clears it first, so each attempt decides afresh.
         */
        private boolean needRequestAgain = false;
        private int maxRetries = 1;
        private OnHttpResultListener callback;
        private HttpRequest request;

        public RequestTask(HttpRequest request, OnHttpResultListener callback) {
            this.request = request;
            this.callback = callback;
        }

        @Override
        public Object onResult(int priority, Object object) {
            JSONObject result = null;
            HttpRequest request = (HttpRequest) object;
            Logger.logDebugMessage(String.format("start web request: is old platform = %b, url = %s", request.legacyHost, request.buildUrl()));

            try {
                // One attempt per configured host for the request's host type. For example, with
                // three hosts where the first returns 500, handleErrorCode switches host and a
                // second attempt runs; a success then ends the loop. If every attempt fails, the
                // last result string is parsed.
                maxRetries = UrlConfig.hostCountOrDefault(request.getHostType());
                String resultString = null;
                int count = 0;
                for (; count < this.maxRetries; count++) {
                    resultString = doRequest(request);
                    Logger.logDebugMessage(String.format("requestAgainTimes =  %d -- needRequestAgain = %b", this.maxRetries, this.needRequestAgain));
                    if(!needRequestAgain){
                        break;
                    }
                }
                // A string that isn't valid JSON throws here, and the catch leaves result null,
                // which is then what deliver receives.
                result = new JSONObject(resultString);

                // With no listener, a matching result is returned without being queued or
                // broadcast.
                if (ErrorCodes.isResultMatch(result) && callback != null) {
                    if (!request.legacyHost) {
                        String url = request.buildUrl();
                        // Requests to the logout path, or with no URL, skip the queue and the
                        // broadcast and go straight to deliver.
                        if (CommonUtils.isNullOrEmpty(url) || url.contains(UrlConfig.userLogoutPath)) {
                            return result;
                        }

                        // keep the request for resending and tell the app the token is invalid
                        enqueue(request, callback);
                        Intent intent = new Intent(BrandConfig.tokenInvalidAction);
                        CydedexApp.getInstance().sendBroadcast(intent);
                    }
                    else {
                        // Legacy-host requests are not queued, so resendPending never resends
                        // them; they only trigger the legacy broadcast.
                        Logger.logDebugTagged("dev", "old token invalid");
                        Intent intent = new Intent(BrandConfig.legacyTokenInvalidAction);
                        CydedexApp.getInstance().sendBroadcast(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void deliver(Object data) {
            try {
                if (callback != null) {
                    JSONObject result = (JSONObject) data;

                    // A matching result reaches the listener here only for the logout path. Other
                    // matching results are withheld, and queued new-platform requests reach their
                    // listener when resendPending sends them again.
                    if (ErrorCodes.isResultMatch(result)) {
                        if(request !=null && request.buildUrl() !=null && request.buildUrl().contains(UrlConfig.userLogoutPath)){
                            callback.onHttpResult(ErrorCodes.parseResultCode(result), result);
                        }
                    }else {
                        callback.onHttpResult(ErrorCodes.parseResultCode(result), result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // on failure of a new-platform host, switch host and ask for a retry
        private void handleErrorCode(UrlConfig.HostType type, int code) {
            // The three OLD types and HOST_TYPE_NULL force the flag to false. For the other host
            // types, codes 0 to 399 leave the flag as doRequest set it, while negative codes and
            // 400 or higher switch host.
            if (type != UrlConfig.HostType.HOST_TYPE_OLD_MISC && type != UrlConfig.HostType.HOST_TYPE_OLD_APP
            && type != UrlConfig.HostType.HOST_TYPE_OLD_UPGRADE && type != UrlConfig.HostType.HOST_TYPE_NULL) {
                // For example, 304 returns here with no retry, while a 404 or the -3 from an
                // exception switches host and requests another attempt.
                if(code >=0 && code < HttpURLConnection.HTTP_BAD_REQUEST){
                    return;
                }
                UrlConfig.updateHost(type);
                needRequestAgain = true;
            }else {
                needRequestAgain = false;
            }
        }

        private String doRequest(HttpRequest request){
            needRequestAgain = false;
            long dtStart = System.currentTimeMillis();
            String resultString = null;
            if (CommonUtils.isNetworkAvailable(CydedexApp.getContext())) {
                InputStream is = null;
                try {
                    HttpRequest.HttpMethod method = request.getMethod();
                    URL url = new URL(request.buildUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Input, output and caching follow the method's flags; the read and connect
                    // timeouts, in milliseconds, come from the request's sampleCount and
                    // chunkSize.
                    connection.setDoInput(method.supportsParams);
                    connection.setDoOutput(method.hasBody);
                    connection.setUseCaches(method.cacheable);
                    connection.setRequestMethod(method.name);
                    connection.setReadTimeout(request.sampleCount);
                    connection.setConnectTimeout(request.chunkSize);

                    if(url.getProtocol().equalsIgnoreCase("https")){
                        Logger.logDebugMessage("----version name--length:"+CydedexApp.getVersionName().length());
                        // configureTls runs with the host list for the request's host type only
                        // when the version name is shorter than 10 characters and the brand isn't
                        // custom.
                        if(CydedexApp.getVersionName().length()<10 && !BrandConfig.isCustomBrand() ){
                            configureTls((HttpsURLConnection) connection, (ArrayList) UrlConfig.hostMap.get(request.getHostType()));
                        }
                    }

                    // The body has to be written before connect and getResponseCode, because the
                    // output stream can't be opened once the response has been read.
                    if (method.hasBody) {
                        writeBody(connection, request);
                    }
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    // Non-200 statuses, and exceptions (-2 timeout, -3 any other), are turned into
                    // a result string by toJsonResult, and handleErrorCode decides whether to
                    // retry.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        is = connection.getInputStream();
                        resultString = readStream(is);
                    } else {
                        handleErrorCode(request.getHostType(), responseCode);
                        resultString = toJsonResult(responseCode);
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    resultString = toJsonResult(-2);
                    handleErrorCode(request.getHostType(), -2);
                } catch (Exception e) {
                    e.printStackTrace();
                    resultString = toJsonResult(-3);
                    handleErrorCode(request.getHostType(), -3);
                } finally {
                    closeQuietly(is);
                }
            } else {
                // With no network, no connection is attempted and handleErrorCode isn't called, so
                // the flag stays false and onResult makes no further attempt.
                resultString = toJsonResult(-6);
            }

            // Logging only, and it runs only when Logger.enabled is set.
            if (Logger.enabled) {
                if(request.isGet()) {
                    Logger.logDebugMessage(String.format("url = %s", request.buildUrl()));
                }else {
                    Logger.logDebugMessage(String.format("url = %s", request.buildUrl()) + "?" + request.buildQueryString());
                    Logger.logDebugMessage(String.format("url = %s", request.buildUrl()) + "?" + request.buildFormBody());
                }
                Logger.logDebugMessage(String.format("params = %s", request.buildFormBody()));
                System.out.print(String.format("params = %s", request.buildQueryString()));
                Logger.logDebugMessage(String.format("request time = %s ms", System.currentTimeMillis() - dtStart));
                Logger.logDebugMessage(String.format("result = %s", resultString));
            }
            return resultString;
        }
    }
}
