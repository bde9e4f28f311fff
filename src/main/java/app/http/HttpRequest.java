/*
 * Describes one HTTP request and renders it as a URL, query string or form body. A request holds a
 * host type and path, a method code, an ordered list of name/value parameters, and chunk and
 * sample sizes. buildUrl appends the parameters only for GET and DELETE, while buildFormBody
 * produces the same encoding for use as a body. The method code indexes the shared METHODS table,
 * whose entries record the method name and whether it has a body, takes parameters and may be
 * cached.
 */
package app.http;

import android.text.TextUtils;
import android.util.SparseArray;

import app.http.UrlConfig.HostType;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HttpRequest {

    // Request methods indexed by method code
    static final SparseArray METHODS = new SparseArray();
    static {
        METHODS.put(0, new HttpMethod("POST", true, true, false));
        METHODS.put(1, new HttpMethod("GET", false, true, true));
        METHODS.put(2, new HttpMethod("PUT", true, true, false));
        METHODS.put(3, new HttpMethod("DELETE", false, true, false));
    }

	public static class NameValue {
		public String name;
		public String value;
		public NameValue(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	final String path;

	/**
	 * Kept in insertion order; duplicate names are allowed and all of them appear in the output.
	 */
	final ArrayList params = new ArrayList();

	/**
	 * Derived from chunkSize in the constructor unless setSampleCount overrides it.
	 */
	int sampleCount;
	int chunkSize;
	/**
	 * 0 is POST, 1 GET, 2 PUT and 3 DELETE, matching the keys in METHODS.
	 */
	final int methodCode;
    public boolean legacyHost = false;

    private HostType hostType;
    /**
     * When non-empty, this replaces UrlConfig.hostUrl(hostType) as the URL prefix.
     */
    private String baseUrl;

	public HttpRequest(HostType hostType, String path) {
		this(hostType, path, 48000, 0);
	}
	

	public HttpRequest(HostType hostType, String path, int chunkSize) {
		this(hostType, path, chunkSize, 0);
	}

	/**
	 * true selects GET (code 1), false selects POST (code 0).
	 */
	public HttpRequest(HostType hostType, String path, boolean bGet) {
		this(hostType, path, 48000, bGet ? 1 : 0);
	}

	/**
	 * The given chunk size is divided by 6, and sampleCount is set to five of those parts. With
	 * 48000, chunkSize becomes 8000 and sampleCount 40000. Integer division drops remainders, so
	 * 100 gives 16 and 80.
	 */
	protected HttpRequest(HostType hostType, String path, int chunkSize, int method) {
		this.hostType = hostType;
		this.path = path;
		this.chunkSize = chunkSize / 6;
		this.sampleCount = this.chunkSize * 5;
		this.methodCode = method;
        if (hostType == HostType.HOST_TYPE_OLD_APP
                || hostType == HostType.HOST_TYPE_OLD_MISC
                || hostType == HostType.HOST_TYPE_OLD_UPGRADE) {
            legacyHost = true;
        }
	}
	
	public List getParams() {
		return params;
	}
	
	/**
	 * Removes every parameter whose name matches ignoring case; entries with a null name are
	 * always kept.
	 */
	public void removeParam(String name) {
		if (params.size() > 0) {
			Iterator ite = params.iterator();
			while (ite.hasNext()) {
				NameValue nv = (NameValue) ite.next();
				if (nv.name != null && nv.name.equalsIgnoreCase(name)) {
					ite.remove();
				}
			}
		}
	}
	
	/**
	 * For GET or DELETE with at least one parameter, the query follows a ?, so path /a with x=1
	 * and y set to "a b" yields prefix + /a?x=1&y=a+b. Every other case returns prefix + path with
	 * no query.
	 */
	public String buildUrl() {
		if (methodCode == 1 || methodCode == 3) {
			String query = buildQueryString();
			if (query != null) {
				if (!TextUtils.isEmpty(baseUrl)) {
					return baseUrl + path + "?" + query;
				}
				return UrlConfig.hostUrl(hostType) + path + "?" + query;
			}
		}
		if (!TextUtils.isEmpty(baseUrl)) {
			return baseUrl + path;
		}
		return UrlConfig.hostUrl(hostType) + path;
	}

    public boolean isDelete() {
        if(methodCode==3){
            return true;
        }else{
            return false;
        }
    }

    public boolean isGet() {
        if(methodCode == 1){
            return true;
        }else{
            return false;
        }
    }


    public int getChunkSize() {
		return chunkSize;
	}
	
	/**
	 * Names are written as given and values are URL-encoded as UTF-8 form data, so a space becomes
	 * +. If encoding throws, the raw value is used, which makes a null value appear as the text
	 * null. Returns null when there are no parameters, which buildUrl uses to leave out the ?.
	 */
	public String buildQueryString() {
		if(params==null||params.isEmpty()){
			return null;
		}
		StringBuilder buf = new StringBuilder();
		Iterator ite = params.iterator();
		// The empty check above guarantees that next() has an element on the first pass.
		while(true) {
			NameValue nv = (NameValue) ite.next();
			String encodedValue = null;
			try {
				encodedValue = URLEncoder.encode(nv.value, "UTF-8");
			} catch (Exception e) {
				encodedValue = nv.value;
			}
			buf.append(nv.name+"="+encodedValue);
			if(ite.hasNext()){
				buf.append("&");
			} else {
				break;
			}
		}
		return buf.toString();
	}
	
	public void addParam(String name, int value) {
		addParam(name, ""+value);
	}

    public HostType getHostType() {
        return hostType;
    }

    public void setBaseUrl(String url) {
		baseUrl = url;
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public void addParam(String name, long value) {
		addParam(name, ""+value);
	}
	
	/**
	 * Same encoding and null result as buildQueryString, for sending the parameters as a request
	 * body.
	 */
	public String buildFormBody() {
		if (params == null || params.isEmpty()) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		Iterator ite = params.iterator();
		while (true) {
			NameValue nv = (NameValue) ite.next();
			String encodedValue = null;
			try {
				encodedValue = URLEncoder.encode(nv.value, "UTF-8");
			} catch (Exception e) {
				encodedValue = nv.value;
			}
			buf.append(nv.name + "=" + encodedValue);
			if (ite.hasNext()) {
				buf.append("&");
			} else {
				break;
			}
		}
		return buf.toString();
	}
	
	/**
	 * Returns null for a method code that has no METHODS entry.
	 */
	public HttpMethod getMethod() {
		return (HttpMethod) METHODS.get(methodCode);
	}

	public int getSampleCount() {
		return sampleCount;
	}
	
	public void addParam(String name, String value) {
		params.add(new NameValue(name, value));
	}
	
	/**
	 * Stores the value as given, without the division by 6 that the constructor applies.
	 */
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}


    public static class HttpMethod {

        public final boolean cacheable;
		public final boolean hasBody;
		public final boolean supportsParams;
		public final String name;

        public HttpMethod(String name, boolean hasBody, boolean supportsParams, boolean cacheable) {
            this.name = name;
			this.hasBody = hasBody;
            this.supportsParams = supportsParams;
			this.cacheable = cacheable;
        }
    }
}
