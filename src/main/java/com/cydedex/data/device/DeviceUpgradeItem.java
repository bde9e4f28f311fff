/*
 * Holds firmware upgrade details together with local progress state. fromJsonObj maps the JSON by
 * field name, then derives last_version from newver when newver is present. state takes one of the
 * STATR_ constants and starts at STATR_Success.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import app.model2.JsonModel;

import com.nine.nson.Nson;

import org.json.JSONObject;

/**
 * 包含的升级信息
 */
public class DeviceUpgradeItem extends JsonModel{
    private static final long serialVersionUID = 1L;
    public static final int STATR_Success = 0;
    public static final int STATR_Updating = 1;
    public static final int STATR_Failed = 2;
    public static final int STATR_Available = 3;

    public String last_version = "";        // 新版本
    public String url = "";                 // 下载地址
    public String urls = "";                // 备份下载地址
    public int force = 0;                   // 是否强制升级
    public int silence = 0;                 // 是否静默升级
    public String desc = "";                // 版本说明

    public int state = STATR_Success;
    public int progress = 0;                // 下载进度
    public String newver;                   // 固件版本号


    public static DeviceUpgradeItem createFromJson(JSONObject json) {
        DeviceUpgradeItem upgradeItem = new DeviceUpgradeItem();
        // The boolean result is ignored, so a parse failure still returns a non-null item.
        upgradeItem.fromJsonObj(json);
        return upgradeItem;
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            // newver may hold several versions separated by ';', the last one is taken
            if (!TextUtils.isEmpty(newver)) {
                // Newlines are removed first so that none ends up in the chosen version. Example:
                // "1.0;1.1\n" becomes "1.0;1.1", and last_version becomes "1.1".
                if (newver.contains("\n")) {
                    newver = newver.replace("\n", "");
                }
                String[] vers = newver.split(";");
                // split drops trailing empty strings, so "1.2;" gives ["1.2"] and ";;" gives
                // length 0. In the second case last_version keeps its mapped value.
                if (vers != null && vers.length > 0)
                    last_version = vers[vers.length - 1];
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
