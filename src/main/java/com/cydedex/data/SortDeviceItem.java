/*
 * Holds one device id with its sort position, filled from a JSON object by Nson. @ParserAnnotation
 * names the static createFromJson factory, which hands this class to JsonModel.createFromJson.
 */
package com.cydedex.data;

import com.nine.nson.Nson;
import com.nine.nson.annotation.ParserAnnotation;

import app.model2.JsonModel;

import org.json.JSONObject;

@ParserAnnotation(method="createFromJson")
public class SortDeviceItem extends JsonModel {
    /**
     * 设备ID
     */
    public String physical_id = "";
    /**
     * 排序索引
     */
    public int index;

    public static SortDeviceItem createFromJson( JSONObject dataObj ){
        return JsonModel.createFromJson(SortDeviceItem.class, dataObj);
    }

    @Override
    public boolean fromJsonObj( JSONObject jsonObject ) {
        try {
            Nson.fromJson(this, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
}
