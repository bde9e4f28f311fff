/*
 * Scene modes are kept as one JSON array string in user preferences, and each static helper
 * re-reads and rewrites that whole string. fromJsonObj marks an entry selected when its mode_type
 * equals the stored current mode. Instances also pass between Android components as Parcelables,
 * carrying only type and name.
 */
package com.cydedex.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cydedex.data.base.ParcelableItem;
import com.nine.nson.Nson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.UserPrefs;

public class ModeInfo extends ParcelableItem implements Serializable {

    /**
     * Codes matched against mode_type; AWAY is 0, which is also the default used for the
     * current-mode lookup in fromJsonObj.
     */
    public static final int SCENE_MODE_HOME = 1;
    public static final int SCENE_MODE_AWAY = 0;
    public static final int SCENE_MODE_SLEEP = 2;
    public static final int SCENE_MODE_GETEUP = 127;


    /**
     * Not written to the Parcel, so a ModeInfo rebuilt from one always has isSelect false.
     */
    public boolean isSelect = false;

    public int mode_type;

    public String mode_name;

    public ModeInfo(int mode_type, String mode_name) {
        this.mode_type = mode_type;
        this.mode_name = mode_name;
    }

    public ModeInfo() {
    }

    /**
     * Appends only to an existing non-empty list: with nothing stored yet it returns false and
     * writes nothing. There is no duplicate check, so adding the same mode_type twice yields two
     * entries.
     */
    public static boolean addModeInfo(String mode_name, int mode_type) {
        String strModes = UserPrefs.getUserString("key_scene_mode_list", null);
        if (!TextUtils.isEmpty(strModes)) {
            try {
                JSONArray jsonArray = new JSONArray(strModes);
                JSONObject modeObj = new JSONObject();
                modeObj.put("mode_type", mode_type);
                modeObj.put("mode_name", mode_name);
                jsonArray.put(modeObj);

                UserPrefs.putUserString("key_scene_mode_list", jsonArray.toString());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Removes only the first entry whose mode_type matches, then rewrites the list, and returns
     * true even when nothing matched. Returns false when nothing is stored or the stored string is
     * not valid JSON.
     */
    public static boolean delModeInfo(int mode_type) {
        String strModes = UserPrefs.getUserString("key_scene_mode_list", null);
        if (!TextUtils.isEmpty(strModes)) {
            try {
                JSONArray jsonArray = new JSONArray(strModes);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ModeInfo modeInfo = new ModeInfo();
                    modeInfo.fromJsonObj(jsonArray.getJSONObject(i));
                    if (modeInfo.mode_type == mode_type) {
                        jsonArray.remove(i);
                        break;
                    }
                }
                UserPrefs.putUserString("key_scene_mode_list", jsonArray.toString());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Returns null rather than an empty list when nothing is stored or the array is empty. A
     * malformed entry ends the loop through the caught exception, and the entries parsed before it
     * are still returned.
     */
    public static List<ModeInfo> getModeList() {
        List<ModeInfo> modeInfos = null;
        String strModes = UserPrefs.getUserString("key_scene_mode_list", null);
        if (!TextUtils.isEmpty(strModes)) {
            try {
                JSONArray jsonArray = new JSONArray(strModes);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ModeInfo modeInfo = new ModeInfo();
                    modeInfo.fromJsonObj(jsonArray.getJSONObject(i));
                    if (modeInfos == null) {
                        modeInfos = new ArrayList<>();
                    }
                    modeInfos.add(modeInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return modeInfos;
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.fromJson(this, jsonObj);
            // With no stored current mode, the default 0 makes the SCENE_MODE_AWAY entry the
            // selected one.
            isSelect = (mode_type == UserPrefs.getUserInt("key_current_scene_mode", 0));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public ModeInfo(int mode_type, String mode_name, boolean isSelect) {
        this.mode_type = mode_type;
        this.mode_name = mode_name;
        this.isSelect = isSelect;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in the Parcel constructor: the int first, then the
        // string.
        dest.writeInt(this.mode_type);
        dest.writeString(this.mode_name);
    }

    protected ModeInfo(Parcel in) {
        this.mode_type = in.readInt();
        this.mode_name = in.readString();
    }

    /**
     * Required by the Parcelable contract; it rebuilds instances through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ModeInfo> CREATOR = new Parcelable.Creator<ModeInfo>() {
        @Override
        public ModeInfo createFromParcel(Parcel source) {
            return new ModeInfo(source);
        }

        @Override
        public ModeInfo[] newArray(int size) {
            return new ModeInfo[size];
        }
    };
}
