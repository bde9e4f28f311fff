/*
 * Loads the saved scene-mode order, a JSON array of SortModeItem objects stored under
 * key_mode_sort_list, into one shared static map from index to mode_type.
 */
package app.scenemode;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import app.prefs.DecodePrefs;

import com.cydedex.data.SortModeItem;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class SortModeCache
{
    private static ArrayMap sortCache;

    /**
     * 获取排序后情景模式类型列表
     */
    public static ArrayMap loadSortModes()
    {
        // Old entries are cleared before each reload. The map is created only when an item first
        // parses, so it stays null until then. A later load that finds nothing returns it empty. A
        // parse error keeps the entries read before it, and a repeated index keeps the last
        // mode_type.
        if ( sortCache != null )
            sortCache.clear();
        String sortJson = DecodePrefs.getDecodeString("key_mode_sort_list", "");
        if (!TextUtils.isEmpty(sortJson))
        {
            try
            {
                JSONArray sortJsonArr = new JSONArray(sortJson);
                for (int i = 0; i < sortJsonArr.length(); i++)
                {
                    SortModeItem item = SortModeItem.createFromJson(sortJsonArr.getJSONObject(i));
                    if (item != null)
                    {
                        if (sortCache == null)
                            sortCache = new ArrayMap();
                        sortCache.put(item.index, item.mode_type);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return sortCache;
    }
}
