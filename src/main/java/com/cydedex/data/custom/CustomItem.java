/*
 * Groups the tab-page, home-action, device-add and device-setting flag sets into one JSON-backed
 * object. Static helpers turn a single flag into a yes/no answer or an Android view visibility.
 */
package com.cydedex.data.custom;

import android.view.View;

import app.model2.JsonModel;

import com.nine.nson.Nson;

import org.json.JSONObject;

public class CustomItem extends JsonModel {
    public CustomTabPageItem main_tab_page = new CustomTabPageItem();
    public CustomActionItem home_action = new CustomActionItem();
    public CustomDevAddItem dev_add = new CustomDevAddItem();
    /**
     * Unlike the three groups above, this one has no initial instance and may stay null after
     * parsing.
     */
    public CustomDevSettingItem dev_setting;

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public JSONObject toJsonObj() {
        return Nson.toJson(this);
    }

    @Override
    public String toString() {
        return toJsonObj().toString();
    }

    public static boolean isNeeded(int value) {
        // Only exactly 1 counts, so 0, 2 or -1 all return false.
        return value == 1;
    }

    public static int getVisibility(int value) {
        // For example, 1 gives View.VISIBLE and 0 gives View.GONE, so a hidden entry takes no
        // layout space.
        return isNeeded(value) ? View.VISIBLE : View.GONE;
    }
}   // EOC
