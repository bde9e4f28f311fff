/*
 * Holds a mode type with its sort position, filled from a JSON object by Nson through the static
 * createFromJson factory named in @ParserAnnotation; mode_type starts at -1 instead of 0.
 */
package com.cydedex.data;

import com.nine.nson.Nson;
import com.nine.nson.annotation.ParserAnnotation;

import app.model2.JsonModel;

import org.json.JSONObject;

@ParserAnnotation(method = "createFromJson")
public class SortModeItem extends JsonModel {
    /**
     * 模式类型
     */
    public int mode_type = -1;
    /**
     * 排序索引
     */
    public int index;

    public static SortModeItem createFromJson(JSONObject dataObj) {
        return JsonModel.createFromJson(SortModeItem.class, dataObj);
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObject) {
        try {
            Nson.fromJson(this, jsonObject);
        } catch (Exception e) {
            // Any parse failure is printed and reported as false.
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
