/*
 * Turns the JSON reply of an HTTP request into typed results for the caller's listener. Each
 * nested callback implements HttpRequest.OnHttpResultListener: on a reply it checks the error code
 * with NetUtil.IsSuccess, then reads one of three things: a value under a key, a single model
 * under "data", or a list under "data". Models are built through itemFromJson and listFromJson.
 * Parsing errors are printed and swallowed, and a finally block still calls the listener, passing
 * null or -1 for whatever could not be read. Request classes extend this class to reach the
 * protected callbacks.
 */
package com.cydedex.request;

import com.cydedex.data.ParcelableItem;
import com.cydedex.data.SerializeItem;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.JsonModel;

public class HttpResult {

	/**
	 * Builds one model from JSON. The models of this layer have one of four bases, each reading
	 * itself with fromJsonObj: SerializeItem, JsonModel and the two ParcelableItem classes. Null
	 * when the JSON is null or the model rejects it.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static <T> T itemFromJson(Class<T> cls, JSONObject json) {
		// The checks run in order, so the first base that cls extends picks the factory. The raw
		// Class casts let each factory's own type bound accept cls.
		if (SerializeItem.class.isAssignableFrom(cls)) {
			return (T) SerializeItem.createFromJson((Class) cls, json);
		}
		if (JsonModel.class.isAssignableFrom(cls)) {
			return (T) JsonModel.createFromJson((Class) cls, json);
		}
		if (ParcelableItem.class.isAssignableFrom(cls)) {
			return (T) ParcelableItem.createFromJson((Class) cls, json);
		}
		// A class that matches none of the three checks is handed to the ParcelableItem in the
		// base package without checking, which is a different class from the imported
		// ParcelableItem tested just above.
		return (T) com.cydedex.data.base.ParcelableItem.createFromJson((Class) cls, json);
	}

	/**
	 * The models of the array under key, skipping those that reject their JSON; null when there is
	 * no such array. A malformed element ends the list there.
	 */
	public static <T> List<T> listFromJson(JSONObject json, String key, Class<T> cls) {
		// optJSONArray gives null both for a missing key and for a non-array value. Callers
		// therefore get null here, but an empty list for an empty array.
		JSONArray data = json.optJSONArray(key);
		if (data == null) {
			return null;
		}
		List<T> list = new ArrayList<T>();
		// The try wraps the whole loop, so a non-object element stops it and keeps what came
		// before. For example, [{..}, {..}, 5, {..}] yields at most two models, and the last
		// object is never read.
		try {
			for (int i = 0; i < data.length(); i++) {
				T item = itemFromJson(cls, data.getJSONObject(i));
				if (item != null) {
					list.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Reports only the error code; the reply body is ignored.
	 */
	protected static class OnCommonCallback implements HttpRequest.OnHttpResultListener {
		
		OnCommonListener  mListener;
		public OnCommonCallback(OnCommonListener l) {
			mListener  = l;
		}

		@Override
		public void onHttpResult(int errCode, JSONObject jsonObj) {
			if(mListener != null) 
				mListener.onResult(errCode);
		}
	}
	
	public interface OnCommonListener {
		public void onResult(int errCode);
	}
	
	protected static class OnIntResultCallback implements HttpRequest.OnHttpResultListener {
		
		final String 	  mKey;
		OnIntResultListener  mListener;
		public OnIntResultCallback(String key, OnIntResultListener l) {
			mKey      = key;
			mListener = l;
		}

		@Override
		public void onHttpResult(int errCode, JSONObject jsonObj) {
			// -1 is reported on a failed request and when the key is absent or not an int. The
			// listener must check errCode to tell this default apart from a real -1.
			int value = -1;
			
			try {
				
				// getInt throws when the key is missing or not numeric. The catch leaves value at
				// -1, and a null reply on success lands in the same catch.
				if(NetUtil.IsSuccess(errCode))
					value  = jsonObj.getInt(mKey);
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				
				if(mListener != null) 
					mListener.onResult(errCode, value);
			}
		}
	}
	
	public interface OnIntResultListener {
		public void onResult(int errCode, int value);
	}
	
	protected static class OnStringResultCallback implements HttpRequest.OnHttpResultListener {
		
		final String 	  mKey;
		OnStringResultListener  mListener;
		public OnStringResultCallback(String key, OnStringResultListener l) {
			mKey      = key;
			mListener = l;
		}

		@Override
		public void onHttpResult(int errCode, JSONObject jsonObj) {
			// null is reported on failure and when getString throws for a missing key.
			String value = null;
			
			try {
				
				if(NetUtil.IsSuccess(errCode))
					value  = jsonObj.getString(mKey);
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				
				if(mListener != null) 
					mListener.onResult(errCode, value);
			}
		}
	}
	
	public interface OnStringResultListener {
		public void onResult(int errCode, String value);
	}
	
	/**
	 * Reads the object under "data" and builds it through itemFromJson, so any of the four model
	 * bases works here, not only SerializeItem.
	 */
	protected static class OnSerializeItemCallback<T> implements HttpRequest.OnHttpResultListener {
		
        private final Class<T> mFactory; 
        private final OnSerializeItemListener<T> mListener;
        
		public OnSerializeItemCallback(Class<T> cls, OnSerializeItemListener<T> l) {
	        mFactory = cls;
			mListener = l;
		}

		@Override
		public void onHttpResult(int errCode, JSONObject jsonObj) {
			T item = null;
		
			try {
				if(NetUtil.IsSuccess(errCode)) {
					// getJSONObject throws when "data" is missing or is not an object, and item
					// then stays null.
					JSONObject dataObj = jsonObj.getJSONObject("data");		
					item = itemFromJson(mFactory, dataObj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(mListener != null) 
					mListener.onResult(errCode, item);
			}
		}
	}
	
	public interface OnSerializeItemListener<T> {
		public void onResult(int errCode, T item);
	}

	/**
	 * SerializeItem 网络接口处理基类
	 *         {
	 *         	<BR>"data": Array[
	 *         <li>		Object.toJson()
	 *         ]
	 * }
	 */
	protected static class OnCommonListCallback<T> implements HttpRequest.OnHttpResultListener {
		
		/**
		 * Each constructor sets exactly one of the three listeners and leaves the others null.
		 * That one listener decides whether "addition" is read as an int, as a string, or not at
		 * all.
		 */
		private final Class<T> mClazz; 
		private final OnCommonListListener<T>  mListener;
		private final OnPartListListener<T>  mPartListener;
		private final OnPartListListener2<T>  mPartTextListener;
		
		public OnCommonListCallback(Class<T> cls, OnCommonListListener<T> l) {
			mClazz    = cls;
			mListener = l;
			mPartListener = null;
			mPartTextListener = null;
		}

		public OnCommonListCallback(Class<T> cls, OnPartListListener<T> l) {
			mClazz     = cls;
			mListener  = null;
			mPartListener = l;
			mPartTextListener = null;
		}
		
		public OnCommonListCallback(Class<T> cls, OnPartListListener2<T> l) {
			mClazz     = cls;
			mListener  = null;
			mPartListener = null;
			mPartTextListener = l;
		}
		
		@Override
		public void onHttpResult(int errCode, JSONObject jsonObj) {
			List<T> list = null;
			// These are the defaults sent when the request fails or the reply has no "addition":
			// -1 for OnPartListListener and "0" for OnPartListListener2.
			int addition = -1;
			// This runs outside the try, so a null jsonObj throws here before the finally exists
			// and no listener is called.
			Logger.d("jsonObjjsonObjjsonObj="+jsonObj.toString());
			String additionText = "0";
			try {
				if(NetUtil.IsSuccess(errCode)) {
					// The list is null when "data" is absent, and a partial list when an element
					// is malformed.
					list      = listFromJson(jsonObj, "data", mClazz);
					// The has() guard keeps a missing "addition" from throwing. A non-numeric one
					// makes getInt throw after list is already set, so the listener gets the list
					// with addition -1.
					if(mPartListener != null && jsonObj.has("addition")) {
						addition = jsonObj.getInt("addition");
					}
					if(mPartTextListener != null && jsonObj.has("addition")) {
						additionText= jsonObj.getString("addition");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

					if(mListener  != null) mListener.onResult(errCode, list);
					if(mPartListener != null) mPartListener.onResult(errCode, list, addition);
					if(mPartTextListener != null) mPartTextListener.onResult(errCode, list, additionText);
			}
		}
	}

	public interface OnCommonListListener<T> {
		public void onResult(int errCode, List<T> list);
	}
	public interface OnPartListListener<T> {
		public void onResult(int errCode, List<T> list, int totalCnt);
	}
	public interface OnPartListListener2<T> {
		public void onResult(int errCode, List<T> list, String logtime);
	}
	
	/**
	 * Works like OnCommonListCallback without the text variant or the logging. Here a null reply
	 * on success fails inside the try, so the listener still gets a null list.
	 */
	public static class OnCommonParcelableListCallback<T> implements HttpRequest.OnHttpResultListener {
		
		private final Class<T> mClazz; 
		private final OnCommonParcelableListListener<T>  mListener;
		private final OnPartParcelableListListener<T>  mPartListener;
		
		public OnCommonParcelableListCallback(Class<T> cls, OnCommonParcelableListListener<T> l) {
			mClazz    = cls;
			mListener = l;
			mPartListener = null;
		}

		public OnCommonParcelableListCallback(Class<T> cls, OnPartParcelableListListener<T> l) {
			mClazz     = cls;
			mListener  = null;
			mPartListener = l;
		}
		
		@Override
		public void onHttpResult(int errCode, JSONObject jsonObj) {
			
			List<T> list = null;
			int addition = -1;  
			try {
				
				if(NetUtil.IsSuccess(errCode)) {
					list      = listFromJson(jsonObj, "data", mClazz);
					if(mPartListener != null && jsonObj.has("addition")) {
						addition = jsonObj.getInt("addition");
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				
				if(mListener != null) mListener.onResult(errCode, list);
				if(mPartListener != null) mPartListener.onResult(errCode, list, addition);
			}
		}
	}
	
	public interface OnCommonParcelableListListener<T> {
		public void onResult(int errCode, List<T> list);
	}
	
	public interface OnPartParcelableListListener<T> {
		public void onResult(int errCode, List<T> list, int totalCnt);
	}
	
	public interface OnParcelableItemListener<T> {
		public void onResult(int result, T item);
	}
	
	
}
