/*
 * Parses a newly added device's physical id, type and optional picture URL from JSON. physical_id
 * and device_type are required, and if either is missing fromJsonObj returns false.
 */
package com.cydedex.data;

import org.json.JSONObject;

/**
 * 新接入设备的信息
 *
 */
public class NewAccessInfo extends SerializeItem {

    public String physical_id = null;
    public int dev_type = -1;
    public String pic_url = null;

    @Override
    public boolean fromJsonObj(JSONObject json)
    {
        try
        {
            physical_id = json.getString("physical_id");
            dev_type = json.getInt("device_type");
            if(json.has("pic_url"))
                pic_url = json.getString("pic_url");
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
