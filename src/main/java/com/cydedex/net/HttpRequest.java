/*
 * Runs HTTP requests described by HttpParam on worker threads and reports each parsed JSON reply
 * to an OnHttpResultListener. A lazily created singleton with the default two-thread pool takes
 * tasks at the tail (AddTask) or at the head (AddTaskFirst) of its least loaded thread.
 * AddTaskToTimerThread uses the shared AsyncRequest instance instead. Each task is an
 * HttpTaskImpl: onRun performs the request and parses the reply, and onCallback receives that
 * JSONObject and passes the parsed code on. stopAllTask detaches the singleton and stops its
 * threads, and the next add creates a fresh one.
 */
package com.cydedex.net;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.cydedex.CydedexApp;
import com.cydedex.support.util.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * http请求
 * */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class HttpRequest extends AsyncRequest  {

	
	// Being static synchronized, this locks HttpRequest.class, the same lock stopAllTask takes, so
	// an add never interleaves with detaching the instance.
	public static synchronized boolean AddTask(HttpParam params ,OnHttpResultListener l) {
		return getInstance().addHttpTask(params, l);
	}
	
	public static synchronized boolean AddTaskFirst(HttpParam params ,OnHttpResultListener l) {
		return getInstance().addHttpTaskFirst(params, l);
	}
	
	public static boolean AddTaskToTimerThread(HttpParam params ,OnHttpResultListener l) {
		TaskHandle th = null;
		if( params != null ){
			th = getWorkThread().addLast(0, params, new HttpTaskImpl(l));
		}
		// Returns false when params is null, since nothing is queued.
		return th != null;
	}
	
	protected static volatile HttpRequest sInstance;
	
	protected static HttpRequest getInstance() {
		if( sInstance == null ){
			synchronized (HttpRequest.class) {
				if( sInstance == null ){
					sInstance = new HttpRequest();
				}
			}
		}
		return sInstance;
	}
	
    static public void stopAllTask(){
    	HttpRequest old;
    	// The instance is swapped out under the lock but stopped outside it, so new tasks go to a
    	// fresh instance while the old threads shut down.
    	synchronized (HttpRequest.class) {
    		old = sInstance;
    		sInstance = null;
    	}
    	if( old != null ){
    		old.stopWorkThread();
    	}
    }

	// //////////////!!!!/////////////////////////	

    private HttpRequest() {
    	super();
	}
    
    static class HttpTaskImpl implements AsyncTask {

    	OnHttpResultListener mListener;
    	
		public HttpTaskImpl(OnHttpResultListener l) {
			this.mListener = l;
		}

		@Override
		public Object  onRun(int w, Object args ) {
			JSONObject jsonObj = null;
			
			HttpParam param = (HttpParam) args;
			
			try {
				
				// readInBackground reports non-200 statuses as their status code, timeouts as -2
				// and other exceptions as -3, each as JSON text. A reply that fails to parse
				// leaves jsonObj null for onCallback.
				String strResult = readInBackground(param);
				jsonObj = new JSONObject(strResult);
				
				if (NetUtil.isTokenInvalid(jsonObj)) {
					// token失效时发送广播通知
					CydedexApp.getInstance().sendBroadcast(new Intent("com.evdavel.receiver.TOKENID_INVALID.ACTION"));
				}
				
			} catch ( JSONException jex ) {
				jex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonObj;
		}
		
		@Override
		public void  onCallback( Object args ){
			try {
				if (mListener != null) {
					JSONObject jsonObj = (JSONObject) args;
					mListener.onHttpResult(NetUtil.parseResult(jsonObj), jsonObj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		private String readInBackground(HttpParam params) {
			InputStream inStream = null;
			String strResult = null;// 返回字符串
			HttpURLConnection httpConn = null;
			try {
				HttpParam.Method method = params.getMethod();
				URL url = new URL(params.getUrl());

				httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setDoInput(method.doInput);
				httpConn.setDoOutput(method.doOutput);
				httpConn.setUseCaches(method.useCaches);
				
				httpConn.setRequestMethod(method.name); // 设置提交方式
				httpConn.setReadTimeout(params.readTimeout);
				httpConn.setConnectTimeout(params.connectTimeout);

				// Only POST and PUT set doOutput, so only they send a body.
				if (method.doOutput ) {
					writeParams(httpConn, params);
				}
				httpConn.connect();

				int responseCode = httpConn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					inStream = httpConn.getInputStream();
					strResult = AsyncRequest.inStreamToString(inStream);
				} else {
					// The error stream is taken only so that the finally block closes it; the
					// reply itself is built from the HTTP status code.
					inStream = httpConn.getErrorStream();
					strResult = resultOfError(responseCode);
				}
			} catch (SocketTimeoutException ex) {
				ex.printStackTrace();
				strResult = AsyncRequest.resultOfError(-2);
			} catch (Exception e) {
				e.printStackTrace();
				strResult = AsyncRequest.resultOfError(-3);
			} finally {
				AsyncRequest.closeSafely(inStream);
				if (httpConn != null) {
					httpConn.disconnect();
				}
			}
			
			return strResult;
		}
	}
	
	protected boolean addHttpTask(HttpParam aParams, OnHttpResultListener l) {
		TaskHandle th = null;
		if( aParams != null ){
			th = optimalThread().addLast(0, aParams, new HttpTaskImpl(l));
		}
		return th != null;
	}

	public boolean addHttpTaskFirst(HttpParam aParams,  OnHttpResultListener l) {
		TaskHandle th = null;
		if( aParams != null ){
			th = optimalThread().addFirst(0, aParams, new HttpTaskImpl(l));
		}
		return th != null;
	}
	
	public static interface OnHttpResultListener {
		public void  onHttpResult( int ret, JSONObject jResult );
	}
	
	// Returns early, setting no headers and writing no body, when there is nothing to send.
	// Failures are only logged, so the request still proceeds.
	static final void writeParams(HttpURLConnection httpConn, HttpParam params) {
		
		String paramStr = params.paramToString();
		if ( Utils.isEmpty(paramStr) ){
			return;
		}
		
		byte[] data;
		OutputStream os = null;
		try {
			data = paramStr.getBytes(AsyncRequest.ENCODIND);
			// Set header
			httpConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Content-Length is the UTF-8 byte count, which is larger than the character count for
			// non-ASCII text.
			httpConn.setRequestProperty("Content-Length", String.valueOf(data.length));
			
			// Headers are set before this call because getOutputStream connects, and request
			// properties cannot be changed once connected.
			os = httpConn.getOutputStream();
			os.write(data);
			os.flush();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AsyncRequest.closeSafely(os);
		}
	}
	
}
