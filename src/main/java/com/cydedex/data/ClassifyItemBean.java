/*
 * Represents one device category parsed from JSON: fromJsonObj reads class_value and class_name,
 * then builds a PublicDeviceItem from each entry of the "list" array and tags it with the
 * category.
 */
package com.cydedex.data;

import com.cydedex.data.device.PublicDeviceItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.JsonModel;

public class ClassifyItemBean extends JsonModel {

    public int type;
    public String typeName = "";
    public ArrayList<PublicDeviceItem> mDevices = new ArrayList<PublicDeviceItem>();
    public int orderIndex;

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            type = jsonObj.getInt("class_value");
            typeName = jsonObj.getString("class_name");
            JSONArray infoLinkDevs = jsonObj.getJSONArray("list");
            // Devices are appended without clearing, and a JSON error part way keeps those added
            // before it.
            for (int j = 0; j < infoLinkDevs.length(); j++) {
                PublicDeviceItem deviceItem = PublicDeviceItem.createFromJson(infoLinkDevs.getJSONObject(j));
                deviceItem.setTypeValue(type, typeName);
                mDevices.add(deviceItem);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    public void setOrderIndex(int index){
        orderIndex = index;
    }
}
