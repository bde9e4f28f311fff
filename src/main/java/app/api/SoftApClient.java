/*
 * Talks to a device's own hotspot web server during setup, through CGI paths on DEVICE_HOST, and
 * does not go through HttpRequestManager. Some calls send plain form fields and parse the JSON
 * reply directly. Others build a "Random=...&..." plaintext, encrypt it with PKCS7 under a key,
 * Base64-encode it into one "secret" parameter and decrypt the reply with the same key. getAesKey
 * fetches a key synchronously under a fixed literal key, while the other encrypted calls take
 * their key as an argument. Every exchange runs through HttpTask.doHttpCall, and the async helpers
 * start a new thread per call, so listeners for sent requests run on that thread.
 */
package app.api;

import android.text.TextUtils;
import android.util.Base64;

import com.cydedex.support.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.AsyncRequest;
import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequest.HttpMethod;
import app.http.HttpRequestManager.OnHttpResultListener;
import app.http.UrlConfig.HostType;
import app.util2.CommonUtils;
import app.util2.FileNameUtil;
import devadd.AddDeviceBaseFragment;

public abstract class SoftApClient extends MomentCallbacks {
    /** The web server of the device's own hotspot; the system property "softap.host" points it elsewhere. */
    static final String DEVICE_HOST = System.getProperty("softap.host", "http://192.168.10.1:8087");

    /**
     * Sends the credentials plus the adding token and the wireless device count from the status
     * object as plain form fields, unencrypted.
     */
    public static void sendClientCount(final String username, final String password, final AddDeviceBaseFragment.AddDeviceStatus status, final OnHttpResultListener listener) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_NULL,
                DEVICE_HOST + "/cgi-bin/output.cgi");
        request.addParam("Username", username);
        request.addParam("Password", password);
        request.addParam("Userid", status.adding_token);
        request.addParam("Client_count", status.wirelessDeviceCount);
        HttpTask.requestAsync(request, listener);
    }

    public static void sendSoftApRequest(final String username, final String password, final String userId, final int client_count, String secretKey, final OnHttpResultListener listener) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_NULL, DEVICE_HOST + "/cgi-bin/output.cgi");
        StringBuilder sb = new StringBuilder();
        // The 32-character random prefix makes each plaintext, and so each ciphertext, differ even
        // for identical settings.
        String string = FileNameUtil.randomString(32, 0);
        sb.append("Random=").append(string);
        // For user "u", password "p", user id "42" and count 2 the plaintext is "Random=<32
        // chars>&Username=u&Password=p&Userid=42&Client_count=2". Values are appended raw, without
        // URL encoding.
        sb.append("&Username=").append(username);
        sb.append("&Password=");
        if (!TextUtils.isEmpty(password)) {
            sb.append(password);
        } else {
            // An empty or null password is replaced by a fixed literal, so the Password field is
            // never blank.
            sb.append("DEFAULT_PASSWORD_PLACEHOLDER");
        }
        sb.append("&Userid=").append(userId);
        sb.append("&Client_count=").append(client_count);

        byte[] sbBytes = sb.toString().getBytes();
        // An empty or null key reports -1 synchronously on the caller's thread, and nothing is
        // sent.
        if (TextUtils.isEmpty(secretKey)) {
            if (null != listener) {
                listener.onHttpResult(-1, null);
            }
            return;
        }
        byte[] encryptResult = FileNameUtil.encryptPkcs7(sbBytes, secretKey.getBytes());
        // Base64.DEFAULT wraps long output with line breaks, and the whole string becomes the
        // single "secret" form parameter.
        String enString = Base64.encodeToString(encryptResult, Base64.DEFAULT);
        Logger.logDebugTagged("SoftAPRequest", "enString :" + enString);

        request.addParam("secret", enString);
        HttpTask.requestAsyncWithKey(secretKey, request, listener);
    }

    public static void getWlanInfo(String secretKey, final OnHttpResultListener listener) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_NULL,
                DEVICE_HOST + "/cgi-bin/wlaninfo.cgi");
        StringBuilder sb = new StringBuilder();
        String string = FileNameUtil.randomString(32, 0);
        sb.append("Random=").append(string);
        sb.append("&cmd=GetWlanInfo");
        Logger.logDebugTagged("SoftAPRequest", "sb :" + sb.toString());
        byte[] sbBytes = sb.toString().getBytes();
        // Only null is checked here: a null key returns without ever calling the listener, and an
        // empty key goes on to encryption.
        if (null == secretKey) {
            return;
        }
        byte[] encryptResult = FileNameUtil.encryptPkcs7(sbBytes, secretKey.getBytes());
        String enString = Base64.encodeToString(encryptResult, Base64.DEFAULT);
        Logger.logDebugTagged("SoftAPRequest", "enString :" + enString);
        request.addParam("secret", enString);
        HttpTask.requestAsyncWithKey(secretKey, request, listener);
    }

    /**
     * Sends the same fields as sendSoftApRequest as plain form parameters and uses the same
     * fallback for an empty password.
     */
    public static void setWlanConfig(final String username, final String password, final String userId, final int client_count, final OnHttpResultListener listener) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_NULL,
                DEVICE_HOST + "/cgi-bin/output.cgi");
        request.addParam("Username", username);
        if (!TextUtils.isEmpty(password)) {
            request.addParam("Password", password);
        } else {
            request.addParam("Password", "DEFAULT_PASSWORD_PLACEHOLDER");
        }
        request.addParam("Userid", userId);
        request.addParam("Client_count", client_count);
        HttpTask.requestAsync(request, listener);
    }

    /**
     * An unencrypted query of the same wlaninfo.cgi path; the reply is parsed as plain JSON.
     */
    public static void requestWlanInfo(final OnHttpResultListener listener) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_NULL,
                DEVICE_HOST + "/cgi-bin/wlaninfo.cgi");
        HttpTask.requestAsync(request, listener);
    }

    /**
     * Writes the request's query string as a form-encoded body. It must run before connect() and
     * before the response is read, because HttpURLConnection takes no body after that.
     */
    static void writeRequestBody(HttpURLConnection conn, HttpRequest request) {
        String params = request.buildQueryString();
        // With an empty query, no body is written and no content headers are set.
        if (CommonUtils.isNullOrEmpty(params)) {
            return;
        }

        OutputStream out = null;
        try {
            byte[] queryBytes = params.getBytes("UTF-8");
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length counts UTF-8 bytes, not characters: "a=é" has 3 characters but 4 bytes.
            conn.setRequestProperty("Content-Length", String.valueOf(queryBytes.length));

            out = conn.getOutputStream();
            out.write(queryBytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so a failed write still releases the stream; errors are only logged,
            // and the caller goes on to connect.
            AsyncRequest.closeQuietly(out);
        }
    }

    /**
     * Blocks the calling thread for the whole exchange with init.cgi. Both the request and the
     * reply use the same fixed literal key. Returns null if the exchange, decryption or parsing
     * fails.
     */
    public static JSONObject getAesKey() {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_NULL,
                DEVICE_HOST + "/cgi-bin/init.cgi");
        StringBuilder sb = new StringBuilder();
        String string = FileNameUtil.randomString(32, 0);
        sb.append("Random=").append(string);
        sb.append("&cmd=GetAesKey");
        Logger.logDebugTagged("SoftAPRequest", "sb :" + sb.toString());
        byte[] sbBytes = sb.toString().getBytes();
        byte[] encryptResult = FileNameUtil.encryptPkcs7(sbBytes, "SOFTAP_AES_KEY_PLACEHOLDER".getBytes());
        if (encryptResult == null) {
            return null; // not encrypted: the key request fails, as requestSync's failures do
        }
        String enString = Base64.encodeToString(encryptResult, Base64.DEFAULT);
        Logger.logDebugTagged("SoftAPRequest", "enString :" + enString);
        request.addParam("secret", enString);
        return HttpTask.requestSync("SOFTAP_AES_KEY_PLACEHOLDER", request);
    }

    /**
     * doHttpCall performs the connection work; the three helpers around it differ in threading and
     * in whether the reply is decrypted.
     */
    private abstract static class HttpTask {
        /**
         * Decrypts the Base64 reply with key and parses it. Every exception is caught, so a
         * failure shows only as a null return.
         */
        public static JSONObject requestSync(String key, HttpRequest request) {
            JSONObject jsonObject = null;
            try {
                String strResult = doHttpCall(request);
                Logger.logDebugTagged("SoftAPRequest", "strResult:" + strResult);
                String decStr = FileNameUtil.decryptPkcs7(Base64.decode(strResult, Base64.NO_WRAP), key.getBytes());
                jsonObject = new JSONObject(decStr);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Performs one blocking exchange and folds the outcome into a string: the body on HTTP
         * 200, otherwise a marker from AsyncRequest.toJsonResult carrying the status code, -2 for
         * a timeout or -3 for any other exception. Callers can tell these cases apart only by
         * comparing against those markers.
         */
        private static String doHttpCall(final HttpRequest request) {
            String strResult = null;
            InputStream in = null;
            try {
                HttpMethod method = request.getMethod();
                URL url = new URL(request.buildUrl());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(method.supportsParams);
                conn.setDoOutput(method.hasBody);
                conn.setUseCaches(method.cacheable);
                conn.setRequestMethod(method.name);
                // The timeouts come from the request's getSampleCount and getChunkSize values,
                // which HttpURLConnection reads as milliseconds.
                conn.setReadTimeout(request.getSampleCount());
                conn.setConnectTimeout(request.getChunkSize());

                // The body has to go out before connect() and getResponseCode(); methods without a
                // body skip this step.
                if (method.hasBody) {
                    writeRequestBody(conn, request);
                }
                conn.connect();

                int code = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == code) {
                    in = conn.getInputStream();
                    strResult = AsyncRequest.readStream(in);
                } else {
                    strResult = AsyncRequest.toJsonResult(code);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                strResult = AsyncRequest.toJsonResult(-2);
            } catch (Exception e) {
                e.printStackTrace();
                strResult = AsyncRequest.toJsonResult(-3);
            } finally {
                AsyncRequest.closeQuietly(in);
            }
            Logger.logDebugMessage("==================================================");
            Logger.logDebugMessage("url = " + request.buildUrl());
            Logger.logDebugMessage("result = " + strResult);
            return strResult;
        }

        /**
         * Runs the exchange on a new thread, decrypts the Base64 reply with key and parses it. The
         * listener gets the code from ErrorCodes.parseResultCode, or -1 on any exception.
         */
        public static void requestAsyncWithKey(final String key, final HttpRequest request, final OnHttpResultListener listener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String strResult = doHttpCall(request);
                        Logger.logDebugTagged("SoftAPRequest", "strResult:" + strResult);
                        // A 404 marker is plain text, not ciphertext, so it becomes -1 before
                        // decryption. Other non-200 markers are not matched here and reach the
                        // decryption step.
                        if (strResult.equals(AsyncRequest.toJsonResult(HttpURLConnection.HTTP_NOT_FOUND))) {
                            if (null != listener) {
                                listener.onHttpResult(-1, null);
                            }
                            return;
                        }
                        String decStr = FileNameUtil.decryptPkcs7(Base64.decode(strResult, Base64.NO_WRAP), key.getBytes());
                        Logger.logDebugTagged("SoftAPRequest", "decStr:" + decStr);
                        Logger.logDebugTagged("SoftAPRequest", "decStr new :" + decStr);
                        JSONObject resultObject = new JSONObject(decStr);
                        if (null != listener) {
                            int resultCodeEnum = ErrorCodes.parseResultCode(resultObject);
                            listener.onHttpResult(resultCodeEnum, resultObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (null != listener) {
                            listener.onHttpResult(-1, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (null != listener) {
                            listener.onHttpResult(-1, null);
                        }
                    }
                }
            }).start();
        }

        /**
         * Uses the same threading as requestAsyncWithKey but without decryption. The reply string
         * is parsed directly, so a marker from doHttpCall is parsed like any other reply.
         */
        public static void requestAsync(final HttpRequest request, final OnHttpResultListener listener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String strResult = doHttpCall(request);
                        JSONObject resultObject = new JSONObject(strResult);
                        if (null != listener) {
                            int resultCodeEnum = ErrorCodes.parseResultCode(resultObject);
                            listener.onHttpResult(resultCodeEnum, resultObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (null != listener) {
                            listener.onHttpResult(-1, null);
                        }
                    } catch (Exception e) {
                        // Exceptions other than JSONException are only logged, and the listener is
                        // not called for them.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
