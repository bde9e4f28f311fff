/*
 * Generic JSON-backed record that copies each top-level key of a JSONObject into a private map,
 * turning nested objects into child JsonItem instances, and writes them back out on top of the
 * superclass's JSON. The typed getters read from that map and pass the raw value to the JSON
 * utility for conversion, so a missing key reaches the converter as null.
 */
package com.cydedex.data;

import com.cydedex.support.util.JSON;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 具有通用Json解析能力的数据类
 *
 */
public class JsonItem extends SerializeItem
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Holds only strings, numbers, booleans and nested JsonItem values; any other value type found
     * in the source JSON is skipped.
     */
    private final HashMap<String, Object> keyValues = new HashMap<String, Object>();

    public boolean has(String key)
    {
        return keyValues.containsKey(key);
    }
    
    public Object get(String key)
    {
        return keyValues.get(key);
    }
    
    public Boolean getBoolean(String key)
    {
        Object obj = get(key);
        return JSON.toBoolean(obj);
    }
    
    public Double getDouble(String key)
    {
        Object obj = get(key);
        return JSON.toDouble(obj);
    }
    
    public Integer getInt(String key)
    {
        Object obj = get(key);
        return JSON.toInteger(obj);
    }
    
    public Long getLong(String key)
    {
        Object obj = get(key);
        return JSON.toLong(obj);
    }
    
    public String getString(String key)
    {
        Object obj = get(key);
        return JSON.toString(obj);
    }
    
    public JsonItem getJsonItem(String key)
    {
        Object obj = get(key);
        // Returns null both for a missing key and for a value that is not a nested object.
        return obj instanceof JsonItem ? (JsonItem)obj : null;
    }
    
    /**
     * 从Json对象来创建对象
     */
    public static JsonItem createFromJson(JSONObject json)
    {
        return createFromJson(JsonItem.class, json);
    }
    
    @Override
    public boolean fromJsonObj(JSONObject json)
    {
        try
        {
            @SuppressWarnings("unchecked")
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                Object val = json.get(key);
                
                if (val instanceof String)
                {
                    keyValues.put(key, (String)val);
                }
                else if (val instanceof Number)
                {
                    keyValues.put(key, (Number)val);
                }
                else if (val instanceof Boolean)
                {
                    keyValues.put(key, (Boolean)val);
                }
                else if (val instanceof JSONObject)
                {
                    // Recursion: a nested object becomes its own JsonItem, so {"a":{"b":1}} stores
                    // key a mapped to a JsonItem that holds b=1.
                    JsonItem item = createFromJson((JSONObject)val);
                    keyValues.put(key, item);
                }
            }
            
            return true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // Reached only when reading a key throws; entries stored before the failure stay in the
        // map.
        return false;
    }
    
    @Override
    public JSONObject toJsonObj()
    {
        JSONObject json = super.toJsonObj();
        
        try
        {
            for (Map.Entry<String, Object> entry : keyValues.entrySet())
            {
                // Nested items are turned back into JSONObject recursively and other values are
                // put as they are, overwriting any same-named key from the superclass output.
                json.put(entry.getKey(), entry.getValue() instanceof JsonItem ? ((JsonItem)entry.getValue()).toJsonObj() : entry.getValue());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return json;
    }
}
