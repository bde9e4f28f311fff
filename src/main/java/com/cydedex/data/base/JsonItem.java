/*
 * Keeps a JSON object as a map from keys to plain Java values, with child objects held as further
 * instances of this class. fromJsonObj fills the map, the typed getters read it back, and
 * toJsonObj rebuilds a JSONObject from it.
 */
package com.cydedex.data.base;

import app.model2.JsonModel;
import com.cydedex.support.util.JSON;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonItem extends JsonModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds only String, Number, Boolean or nested JsonItem values; keys whose values are arrays
	 * or JSONObject.NULL are dropped while parsing, so has() returns false for them.
	 */
	private final HashMap<String, Object> keyValues = new HashMap<String, Object>();
	
	public static JsonItem createFromJson(JSONObject jsonObj) {
		return createFromJson(JsonItem.class, jsonObj);
	}

	@Override
	public boolean fromJsonObj(JSONObject jObj) {
		try {
			JSONObject jobj = jObj;
			Iterator<String> it = jobj.keys();

			while (it.hasNext()) {
				String key = it.next();
				Object val = jobj.get(key);
				if (val instanceof String) {
					keyValues.put(key, val);
				} else if (val instanceof Number) {
					keyValues.put(key, val);
				} else if (val instanceof Boolean) {
					keyValues.put(key, val);
				} else if (val instanceof JSONObject) {
					JsonItem inst = createFromJson((JSONObject) val);
					keyValues.put(key, inst);
				}
			}

			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public JSONObject toJsonObj() {
		JSONObject jObj = super.toJsonObj();
		try {
			for(Map.Entry<String, Object> map : keyValues.entrySet()){
				// Nested items are rebuilt recursively, so {"a":{"b":1}} comes back as a nested
				// object; these entries overwrite same-named keys from super.toJsonObj().
				jObj.put(map.getKey(), map.getValue() instanceof JsonItem ? ((JsonItem) map.getValue()).toJsonObj() : map.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}
	
	public Object get(String key) {
		return keyValues.get(key);
		
	}
	public Boolean getBoolean(String key) {
		return JSON.toBoolean(get(key));
	}

	public Double getDouble(String key) {
		return JSON.toDouble(get(key));
	}

	public Integer getInt(String key) {
		return JSON.toInteger(get(key));
	}

	public JsonItem getJsonItem(String key) {
		final Object obj = this.get(key);
		return (obj instanceof JsonItem) ? (JsonItem) obj : null;
	}

	public Long getLong(String key) {
		return JSON.toLong(get(key));
	}

	public String getString(String key) {
		return JSON.toString(get(key));
	}

	public boolean has(String key) {
		return keyValues.containsKey(key);
	}
}
