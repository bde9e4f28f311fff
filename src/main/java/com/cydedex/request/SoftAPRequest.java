/*
 * Sends an ssid, password, user id and client count, or four scan and timeout settings, straight
 * to the fixed URLs held in the two constants. It also asks the backend for the devices being
 * added and sends a device count for a physical id. The two direct calls skip the shared
 * HttpRequest queue. HttpTaskImplSoftAp opens an HttpURLConnection on a new thread, writes
 * form-encoded parameters through writeParams, and turns failures into error JSON with
 * AsyncRequest.resultOfError before calling the listener. The backend calls follow the usual
 * pattern: they need a login, send the tokenid, and parse the reply as a list.
 */
package com.cydedex.request;

import android.text.TextUtils;

import com.cydedex.data.JsonItem;
import com.cydedex.data.SerializeItem;
import com.cydedex.manager.UserManager;
import com.cydedex.net.AsyncRequest;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending HttpResult lets the nested OnPartListListener and OnCommonListCallback types be used
 * here without qualification.
 */
public class SoftAPRequest extends HttpResult {
    /**
     * Both are absolute URLs on the same host with different ports. Requests to them check no
     * login and send no tokenid.
     */
    public static final String SoftAP_URL        = "http://192.168.10.1:8087/cgi-bin/output.cgi";
    public static final String ZinkSetting_URL   = "http://192.168.10.1:8086/cgi-bin/output.cgi";
    
    /**
     * Sends ssid as Username along with the current user id. When password is null or empty, a
     * fixed default password is sent instead, so the Password field is always present. Nothing is
     * returned; the outcome reaches only the listener, on a background thread.
     */
    public static void sendtoSoftAP(String ssid, String password, int ipcCount,
                                    final HttpRequest.OnHttpResultListener listener) {
        HttpParam params = new HttpParam(SoftAP_URL);
        params.AddParams("Username", ssid);
        if (!TextUtils.isEmpty(password)) {
            params.AddParams("Password", password);
        } else {
            params.AddParams("Password", "Z12M34D56");
        }
        params.AddParams("Userid", UserManager.userId());
        params.AddParams("Client_count", ipcCount);
        HttpTaskImplSoftAp.httpRequest(params, listener);
    }
    
    /**
     * Passes the four int settings through unchanged as form fields, over the same thread-based
     * path as sendtoSoftAP.
     */
    public static void sendSettingToSoftAP(int Scan_times,int Rescan_times,int AP1_timeout, int AP2_timeout,
                                           final HttpRequest.OnHttpResultListener listener) {
        HttpParam params = new HttpParam(ZinkSetting_URL);
        params.AddParams("Scan_times", Scan_times);
        params.AddParams("Rescan_times", Rescan_times);
        params.AddParams("AP1_timeout", AP1_timeout);
        params.AddParams("AP2_timeout", AP2_timeout);
        HttpTaskImplSoftAp.httpRequest(params, listener);
    }

	/**
	 * Each field is set only when its key is present, so absent keys leave device_type at 0 and
	 * the strings null. A key holding the wrong type throws, which is caught and makes the method
	 * return false.
	 */
	public static class GetAddingDevicesBean extends SerializeItem {
	    private static final long serialVersionUID = 1L;
	    public int device_type;
	    public String physical_id;
	    public String pic_url;
	    
        @Override
        public boolean fromJsonObj(JSONObject jsonObj) {
            try {
                if (jsonObj.has("physical_id")) {
                    physical_id = jsonObj.getString("physical_id");
                }
                
                if (jsonObj.has("device_type")) {
                    device_type = jsonObj.getInt("device_type");
                }
                
                if (jsonObj.has("pic_url")) {
                    pic_url = jsonObj.getString("pic_url");
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
	}

    /**
     * Returns false without a login. Otherwise the reply is parsed as a list of
     * GetAddingDevicesBean.
     */
    public static boolean getAddingDevices(OnPartListListener<GetAddingDevicesBean> listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam params = new HttpParam(NetDef.Url.GetAddingDevs);
            params.AddParams("tokenid", UserManager.tokenID());
            return HttpRequest.AddTask(params, new OnCommonListCallback<GetAddingDevicesBean>(GetAddingDevicesBean.class,
                    listener));
        }
        return false;
    }

    /**
     * Sends device_count and physical_id to DeviceApmode. The reply is parsed as a list of plain
     * JsonItem.
     */
    public static boolean sendCountToRepeater(int device_count, String physical_id,
                                              final OnPartListListener<JsonItem> listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam params = new HttpParam(NetDef.Url.DeviceApmode);
            params.AddParams("tokenid", UserManager.tokenID());
            params.AddParams("physical_id",physical_id);
            params.AddParams("device_count", device_count);
            return HttpRequest.AddTask(params, new HttpResult.OnCommonListCallback<JsonItem>(JsonItem.class, listener));
        }
        
        return false;
    }

    private static class HttpTaskImplSoftAp {
        
        /**
         * Starts a new Thread for every call and uses no pool. The listener runs on that worker
         * thread, not on the main thread.
         */
        public static void httpRequest(final HttpParam param, final HttpRequest.OnHttpResultListener listener) {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String strResult = readInBackground(param);
                        // readInBackground returns either the reply body or the error text built
                        // by resultOfError. A JSONException here therefore points at a body that
                        // was not valid JSON, and it is reported with code -3.
                        final JSONObject jsonObj = new JSONObject(strResult);
                        if (listener != null) {
                            final int result = NetUtil.parseResult(jsonObj);
                            listener.onHttpResult(result, jsonObj);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        if (listener != null) {
                            try {
                                JSONObject errObj = new JSONObject(AsyncRequest.resultOfError(-3));
                                listener.onHttpResult(NetUtil.parseResult(errObj), errObj);
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            
            thread.start();
        }

        /**
         * Configures the connection from the param's Method (input, output, caches, verb) and its
         * two timeouts. It reads the body only on HTTP 200. Any other status closes the error
         * stream and returns resultOfError with that status code. A socket timeout gives -2 and
         * any other exception gives -3. The input stream and the connection are released in
         * finally on every path.
         */
        private static String readInBackground(HttpParam  params) {
            InputStream         inStream   = null;
            String              result     = null;
            HttpURLConnection   httpConn    = null;
            try {
                HttpParam.Method  method  = params.getMethod();
                URL     url     = new URL(params.getUrl());
                httpConn    = (HttpURLConnection) url.openConnection();
                httpConn.setDoInput(method.doInput);
                httpConn.setDoOutput(method.doOutput);
                httpConn.setUseCaches(method.useCaches);
                httpConn.setRequestMethod(method.name);
                httpConn.setReadTimeout(params.readTimeout());
                httpConn.setConnectTimeout(params.connectTimeout());

                // The body has to be written before connect and getResponseCode, because
                // HttpURLConnection sends the request when the response is first read.
                if (method.doOutput) {
                    writeParams(httpConn, params);
                }

                httpConn.connect();
                
                int responseCode = httpConn.getResponseCode();
               
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inStream = httpConn.getInputStream();
                    result = AsyncRequest.inStreamToString(inStream);
                } else {
                    AsyncRequest.closeSafely(httpConn.getErrorStream());
                    result = AsyncRequest.resultOfError(responseCode);
                }
               
            } catch (SocketTimeoutException ex) {
                ex.printStackTrace();
                result = AsyncRequest.resultOfError(-2);
            } catch (Exception e) {
                e.printStackTrace();
                result = AsyncRequest.resultOfError(-3);
            } finally {
                AsyncRequest.closeSafely(inStream);
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
            return result;
        }
    }

    /**
     * Encodes the params as a UTF-8 form body and sets Content-Length from the byte count, not the
     * character count. For example, a value such as é1 is 2 characters but 3 bytes. An empty param
     * string writes no body. Write errors are only printed, so the caller still goes on to connect
     * and read a response.
     */
    static final void writeParams(HttpURLConnection httpConn, HttpParam params) {
        String urlParams = params.paramToString();
        if (!Utils.isEmpty(urlParams)) {
            OutputStream outStream = null;
            try {
                byte[] data = urlParams.getBytes("UTF-8");
                // Both headers are set before getOutputStream, since HttpURLConnection refuses to
                // change request properties once output has started.
                httpConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
                httpConn.setRequestProperty("Content-Length", String.valueOf(data.length));
                outStream = httpConn.getOutputStream();
                outStream.write(data);
                outStream.flush();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                AsyncRequest.closeSafely(outStream);
            }

        }
    }
}
