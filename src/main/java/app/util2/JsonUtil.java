/*
 * Reads values out of JSON text, raw resources and already parsed objects, turning most failures
 * into a default: a partly filled map, -1, "" or null. The list readers build each array element
 * through a model factory taken from the given class, and the short methods at the end only
 * forward to these.
 */
package app.util2;

import android.content.Context;

import app.model2.JsonModel;

import com.cydedex.data.base.ParcelableItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON格式解析工具类
 */
public abstract class JsonUtil {
    public static HashMap parseMap(String jsonStr , String[] stringKeys)
    {
        HashMap map = new HashMap();
        try {
            JSONTokener jsonTokener = new JSONTokener(jsonStr);
            // The text must hold a JSON object at its top; an array or bare value fails the cast
            // and leaves the map empty.
            JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
            for (int i = 0; i < stringKeys.length; i ++){
                // Keys are read in order and the first missing one ends the loop, so the map keeps
                // only the keys before it; non-string values are coerced to text. A null key array
                // throws, as only JSON and cast errors are caught.
                String value = jsonObject.getString(stringKeys[i]);
                map.put(stringKeys[i], value);
            }
            return map;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 从指定json格式字串中得到int数值
     */
    public static int parseInt(final String jsonStr , final String key)
    {
        try {
            final JSONTokener jsonTokener = new JSONTokener(jsonStr);
            final JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
            // Numeric strings are coerced. -1 is returned on failure, which cannot be told apart
            // from a stored -1.
            return jsonObject.getInt(key);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 从JSONObject取数组参数
     * @param clazz 子类
     */
    public static ArrayList parseParcelableList(final JSONObject jsonObject , final String key ,
                                                Class clazz) {
        ArrayList list = null;
        try {
            // A missing or non-array key throws before the list exists and gives null. A bad
            // element later returns the elements read so far, and null results from the factory
            // are skipped.
            final JSONArray jsonArray = jsonObject.getJSONArray(key);
            list = new ArrayList();
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject item = jsonArray.getJSONObject(i);
                final ParcelableItem child = ParcelableItem.createFromJson(clazz, item);
                if (null != child)
                    list.add(child);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 从JSON字串获取指定字串
     */
    public static String parseString(final String jsonStr , final String key)
    {
        try {
            final JSONTokener jsonTokener = new JSONTokener(jsonStr);
            final JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
            // Any failure, including a missing key, gives an empty string rather than null.
            return jsonObject.getString(key);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static JSONObject readJsonResource(final Context context , final int id)
    {
        InputStream inputStream = null;
        JSONObject jsonObject = null;
        try {
            inputStream = context.getResources().openRawResource(id);
            // The resource is read as text with the default charset and parsed whole; a parse
            // failure returns null, and the stream is closed in every case.
            final String rst = readStream(inputStream);
            if (null == rst)
                return null;

            jsonObject = new JSONObject(rst);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    private static String readStream(final InputStream inputStream) throws IOException
    {
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        final BufferedReader reader = new BufferedReader(inputStreamReader);
        final StringBuffer sb = new StringBuffer("");
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
            // Each line gets a newline back, since readLine strips line endings, so a final line
            // without one still gains one.
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * 从JSONObject取数组参数
     * @param clazz 子类
     */
    public static ArrayList parseItemList(final JSONObject jsonObject , final String key ,
                                          Class clazz) {
        ArrayList list = null;
        try {
            final JSONArray jsonArray = jsonObject.getJSONArray(key);
            list = new ArrayList();
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject item = jsonArray.getJSONObject(i);
                // Same contract as parseParcelableList, with elements made by JsonModel instead.
                final JsonModel child = JsonModel.createFromJson(clazz, item);
                if (null != child)
                    list.add(child);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    // The same readers under the other names the callers use.

    public static String getString(String jsonStr, String key) {
        return parseString(jsonStr, key);
    }

    public static String getStringValue(String jsonStr, String key) {
        return parseString(jsonStr, key);
    }

    public static int getInt(String jsonStr, String key) {
        return parseInt(jsonStr, key);
    }

    public static JSONObject readRawJson(final Context context, final int id) {
        return readJsonResource(context, id);
    }

    public static JSONObject readRawResource(final Context context, final int id) {
        return readJsonResource(context, id);
    }

    public static String getStringField(String jsonStr, String key) {
        return parseString(jsonStr, key);
    }

    public static HashMap toMap(String jsonStr, String[] stringKeys) {
        return parseMap(jsonStr, stringKeys);
    }

    public static HashMap toStringMap(String jsonStr, String[] stringKeys) {
        return parseMap(jsonStr, stringKeys);
    }
}
