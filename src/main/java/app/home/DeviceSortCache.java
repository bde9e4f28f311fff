package app.home;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.cydedex.data.SortDeviceItem;

import app.prefs.DecodePrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备列表排序相关工具
 *
 */
public abstract class DeviceSortCache {

    private static ArrayMap cache;

    /**
     * Reads the saved order and returns it as a map from sort index to physical id.
     */
    public static ArrayMap getSortIdMap() {
        // Each call fills a fresh map, so maps returned to earlier callers are not changed.
        ArrayMap map = cache != null ? new ArrayMap() : null;

        String jsonStr = DecodePrefs.getDecodeString("key_device_sort_list", "");
        // Returns null when nothing was saved and no map exists yet, or an empty map once one
        // does.
        if (TextUtils.isEmpty(jsonStr)) return map;

        try {
            JSONArray jsonArray = new JSONArray(jsonStr);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                SortDeviceItem sortItem = SortDeviceItem.createFromJson(jsonObj);
                if (sortItem != null) {
                    // Entries that fail to parse are skipped. A later entry with the same index
                    // replaces the earlier one.
                    if (map == null) map = new ArrayMap();
                    map.put(sortItem.index, sortItem.physical_id);
                }
            }

        }  catch (JSONException e) {
            // Entries read before a parse error stay in the map.
            e.printStackTrace();
        }

        if (map != null) cache = map;
        return map;
    }
}
