/*
 * Keeps one shared, static copy of the preset position list: load requests it through DeviceApi,
 * parses the JSON with Gson into entries and passes the list to the callback, and the other
 * methods edit that list in place. removeByIds and renameById need a successful load first, since
 * entries is null until then.
 */
package app.cache;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.model.response.PlaceListResponse;

public abstract class PageCache {
    /**
     * -1 while a load is pending, 0 after a failed request, 1 after a successful parse.
     */
    public static int status = -1;
    public static ArrayList<PlaceListResponse.PlaceItem> entries;
    static int count;

    public interface LoadCallback {
        void onLoaded(ArrayList<PlaceListResponse.PlaceItem> items);
    }

    public static void load(String sessionId, LoadCallback callback) {
        status = -1;
        DeviceApi.getPresetPositionList(sessionId, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int nRet, JSONObject jsonData) {
                // On failure the callback receives null instead of a list.
                if (!ErrorCodes.isSuccess(nRet)) {
                    if (callback != null) {
                        callback.onLoaded(null);
                    }
                    Log.e("aaa", "status====================  0");
                    status = 0;
                    return;
                }

                Gson gson = new Gson();
                PlaceListResponse placeResponse = gson.fromJson(jsonData.toString(), PlaceListResponse.class);
                status = 1;
                Log.e("aaa", "status====================  1");
                entries = placeResponse.getData();
                count = entries.size();
                if (callback != null) {
                    callback.onLoaded(entries);
                }
            }
        });
    }

    public static boolean isLoaded() {
        return status == 1;
    }

    /**
     * Raises count without touching entries; the next load or removal resets count to
     * entries.size().
     */
    public static void increment() {
        count++;
    }

    /**
     * An item is removed when any given id contains its pp_id as a substring; matches are gathered
     * first, since removing inside the for-each would throw ConcurrentModificationException.
     */
    public static void removeByIds(ArrayList<String> pp_ids) {
        ArrayList<PlaceListResponse.PlaceItem> toBeDeleted = new ArrayList<>();

        for (PlaceListResponse.PlaceItem item : entries) {
            for (String pid : pp_ids) {
                if (pid.contains(item.pp_id)) {
                    toBeDeleted.add(item);
                }
            }
        }

        entries.removeAll(toBeDeleted);
        count = entries.size();
    }

    public static void renameById(String pp_id, String pp_name) {
        for (PlaceListResponse.PlaceItem item : entries) {
            if (pp_id.contains(item.pp_id)) {
                item.pp_name = pp_name;
            }
        }
    }

    public static int getCount() { return count;}
}
