/*
 * Describes one HTTP request: the target URL, a method code, connect and read timeouts, and an
 * ordered list of key-value parameters. The static METHOD_LIST maps each method code to its verb
 * and to the connection flags that HttpRequest applies. For GET and DELETE, getUrl puts the
 * encoded parameters in the query string. For POST and PUT the URL stays bare, and
 * HttpRequest.writeParams sends the same string as the body.
 */
package com.cydedex.net;

import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HttpParam {

	public static final int METHOD_POST = 0;
	public static final int METHOD_GET = 1;
	public static final int METHOD_PUT = 2;
	public static final int METHOD_DEL = 3;

	static final SparseArray<Method> METHOD_LIST = new SparseArray<HttpParam.Method>();
	
	static {
		METHOD_LIST.put(METHOD_POST, new Method("POST", true, true, false));
		METHOD_LIST.put(METHOD_GET, new Method("GET", false, true, true));
		METHOD_LIST.put(METHOD_PUT, new Method("PUT", true, true, false));
		METHOD_LIST.put(METHOD_DEL, new Method("DELETE", false, true, false));
	}
	
	static public class Method {
		public final String name;
		public final boolean doOutput;
		public final boolean doInput;
		public final boolean useCaches;
		
		public Method(String name, boolean out, boolean in, boolean caches) {
			this.name = name;
			doOutput = out;
			doInput = in;
			useCaches = caches;
		}
	}
	
	static public class Param {
		public String key;
		public String value;
		
		public Param(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	final int connectTimeout;
	final int readTimeout;
	final String url;
	final int mothed;
	final ArrayList<Param> params = new ArrayList<Param>();

	protected HttpParam(String url, int timeout, int m) {
		this.url = url;
		// The total timeout is split one sixth for connecting and five sixths for reading: 48000
		// gives 8000 and 40000. Integer division can lose a few milliseconds, so 1000 gives 166
		// and 830.
		connectTimeout = timeout/6;
		readTimeout = connectTimeout*5;
		mothed = m;
	}

	public HttpParam(String url) {
		this(url, 48000, METHOD_POST);
	}

	public HttpParam(String url, int timeout) {
		this(url, timeout, METHOD_POST);
	}

	public HttpParam(String url, boolean isGet) {
		this(url, 48000, isGet ? METHOD_GET : METHOD_POST);
	}
	
	public void AddParams( String key, String value ){
		params.add( new Param(key, value) );
	}
	
	public void AddParams( String key, int value ){
		AddParams(key, ""+value);
	}
	
	public void AddParams( String key, long value ){
		AddParams(key, ""+value);
	}
	
	public boolean isGetMethod() {
		return mothed == METHOD_GET;
	}
	
	public int connectTimeout() {
		return connectTimeout;
	}
	
	public int readTimeout() {
		return readTimeout;
	}

	public int getTimeout() {
		return connectTimeout + readTimeout;
	}
	
	public List<Param> getParams() {
		return params;
	}
	
	public Method getMethod() {
		// SparseArray.get returns null for a code with no entry.
		return METHOD_LIST.get(mothed);
	}
	
	public String getUrl() {
		switch( mothed ){
		case METHOD_GET:
		case METHOD_DEL:{
			String param = paramToString();
			// With no parameters, paramToString returns null and the case falls through to return
			// the bare URL.
			if( param != null ){
				return url + "?" + param;
			}
		}
		case METHOD_POST:
		case METHOD_PUT:
		default:{
			return url;
		}
		}
	}
	
	/**
	 * Only values are URL-encoded; keys are used as given. Duplicate keys are kept in insertion
	 * order, and the result is null when there are no parameters.
	 */
	public String paramToString() {
		
		if( params == null || params.isEmpty() ) return null;
		
		StringBuilder sb = new StringBuilder();
		for (Iterator<Param> iterator = params.iterator(); iterator.hasNext();) {
			Param data = iterator.next();
			
			String value;
			try {
				value = URLEncoder.encode(data.value, AsyncRequest.ENCODIND);
			} catch (UnsupportedEncodingException e) {
				value = data.value;
			}
			
			sb.append(data.key+"="+value );
			
			if( iterator.hasNext() ){
				sb.append("&");
			}
		} //for 
		return sb.toString();
	}
	
}
