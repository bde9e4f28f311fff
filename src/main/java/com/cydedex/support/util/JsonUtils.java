/*
 * Parses JSON text into plain values, and converts JSON arrays to and from lists of SerializeItem
 * or ParcelableItem objects. The three parse methods read the text with a JSONTokener and cast its
 * first value to a JSONObject. They swallow any failure and return a default instead. The two list
 * getters build one item per array element through the item type's createFromJson, and toJsonArray
 * goes the other way through toJsonObj.
 */
package com.cydedex.support.util;

import com.cydedex.data.ParcelableItem;
import com.cydedex.data.SerializeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {
    /**
     * Keys are copied in array order. A missing key throws and stops the loop, so the map keeps
     * only the entries read before it. Text whose top-level value is not an object gives an empty
     * map.
     */
    public static HashMap<String, String> parseJson(String strResult, String[] str) {
        HashMap<String, String> map = new HashMap<String, String>();

        try {
            JSONTokener jsonParser = new JSONTokener(strResult);
            JSONObject jsonObj = (JSONObject) jsonParser.nextValue();

            for (int i = 0; i < str.length; i++) {
                map.put(str[i], jsonObj.getString(str[i]));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Returns the empty string when the text does not parse, is not an object or lacks the key.
     */
    public static String parseKeyValue(String aJsonStr, String aKey) {
        String nResult = "";
        try {
            JSONTokener jsonParser = new JSONTokener(aJsonStr);
            JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
            nResult = jsonObj.getString(aKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nResult;
    }

    /**
     * Returns -1 on any failure, so a stored value of -1 cannot be told apart from an error.
     */
    public static int parseKeyInt(String json, String key) {
        int ret = -1;
        try {
            JSONTokener jsonParser = new JSONTokener(json);
            JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
            ret = jsonObj.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * get serial list
     */
    @SuppressWarnings("unchecked")
    public static <T extends SerializeItem> ArrayList<T> getSerialList(JSONObject json, String arrKey, Class<T> cls) {
        // Stays null when the key is missing or is not an array, because the list is created only
        // after getJSONArray succeeds.
        ArrayList<T> list = null;

        try {
            JSONArray data = json.getJSONArray(arrKey);
            list = new ArrayList<T>();
            // If an element fails part way through, the items already added stay in the returned
            // list.
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                SerializeItem newItem = SerializeItem.createFromJson(cls, obj);

                if (newItem != null) {
                    // The unchecked cast assumes createFromJson builds an instance of cls; null
                    // results are skipped.
                    list.add((T) newItem);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * get parcelable list
     */
    @SuppressWarnings("unchecked")
    public static <T extends ParcelableItem> ArrayList<T> getParcelableList(JSONObject json, String arrKey, Class<T> cls) {
        // Works like getSerialList: null when the array key is absent, and a partial list if a
        // later element fails.
        ArrayList<T> list = null;

        try {
            JSONArray data = json.getJSONArray(arrKey);
            list = new ArrayList<T>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                ParcelableItem newItem = ParcelableItem.createFromJson(cls, obj);

                if (newItem != null) {
                    list.add((T) newItem);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    public static <T extends SerializeItem> JSONArray toJsonArray(List<T> list) {
        JSONArray array = null;

        // A null list yields null rather than an empty array, and items whose toJsonObj returns
        // null are left out.
        if (list != null) {
            array = new JSONArray();
            for (SerializeItem it : list) {
                JSONObject obj = it.toJsonObj();
                if (obj != null) {
                    array.put(obj);
                }
            }
        }

        return array;
    }
}
