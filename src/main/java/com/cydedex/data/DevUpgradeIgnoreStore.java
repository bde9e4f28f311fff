/*
 * Keeps a persisted list of ignored ids behind one lazily created shared instance. The list is
 * stored in preferences under a single key as a JSON array of strings. Each public call reloads it
 * with load first, and addIgnored then writes the whole list back with save, so nothing is cached
 * between calls.
 */
package com.cydedex.data;

import android.text.TextUtils;

import app.prefs.DecodePrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DevUpgradeIgnoreStore {
    private static DevUpgradeIgnoreStore instance = null;
    private List ignoredList = new ArrayList();
    
    private static final String KEY_DEV_UPGRADE_IGNORE = "key_dev_upgrade_ignore"; 
    
    public static DevUpgradeIgnoreStore getInstance() {
        
        // The outer check skips locking once the instance exists, and the inner one stops two
        // threads that both passed it from creating two instances.
        if(instance == null) {
            synchronized (DevUpgradeIgnoreStore.class) {
                if(instance == null) {
                    instance = new DevUpgradeIgnoreStore();
                }
            }
        }
        
        return instance;
    }
    
    private void load() {
        String jsonStr = DecodePrefs.getDecodeString(KEY_DEV_UPGRADE_IGNORE, "");
        // Clearing first means a missing, empty or unparseable stored value leaves the list empty
        // instead of holding entries from an earlier call.
        ignoredList.clear();
        
        if(TextUtils.isEmpty(jsonStr)) {
            return;
        }
        
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            
            if(jsonArray.length() == 0) {
                return; 
            }
            
            for(int i=0; i < jsonArray.length(); i++) {
                String id = (String)jsonArray.get(i);
                ignoredList.add(id);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        
    }
    
    private void save() {
        
        JSONArray jsonArray = new JSONArray();
        
        for(Iterator it = ignoredList.iterator(); it.hasNext();){
            String id = (String) it.next();
            jsonArray.put(id);
        }
        
        DecodePrefs.putDecodeString(KEY_DEV_UPGRADE_IGNORE, jsonArray.toString());
    }
    
    public void addIgnored(String id) {
        load();
        if(ignoredList != null) {
            // An id already present is appended again, so the stored array can hold duplicates;
            // isIgnored still answers true for it.
            ignoredList.add(id);
            save();
        }
    }
    
    public boolean isIgnored(String id) {
        load();
        if(ignoredList != null) {
            return ignoredList.contains(id);
        }
        return false;
    }

}
