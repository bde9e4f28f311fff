/*
 * Preset record parsed from JSON, where trigger_id is required and every other key is optional;
 * isUseon and isPreseton treat any non-zero flag as on.
 */
package com.cydedex.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PresetItem extends SerializeItem
{
    private static final long serialVersionUID = 1L;
    
    
    /**
     * The flag checks accept any non-zero value as on, not just STATE_ON.
     */
    public static final int STATE_ON = 0x01;
    public static final int STATE_OFF = 0x00;
    
    public String trigger_id;
    public String hub_id;
    public int device_type;
    public String preset_name;
    public String device_name;
    public String pic_url = null;
    public int use_on = 0;
    /**
     * Defaults to 1, so a preset whose JSON omits preset_on counts as on, while use_on defaults to
     * off.
     */
    public int preset_on = 1;
    
    public boolean isUseon()
    {
        return use_on != 0;
    }
    
    public boolean isPreseton()
    {
        return preset_on != 0;
    }
    
    public static PresetItem createFromJson(JSONObject json)
    {
        return null;
    }
    
    @Override
    public boolean fromJsonObj(JSONObject json)
    {
        try
        {
            // Without trigger_id the method returns false before any optional key is read; an
            // optional key of the wrong type also returns false, after the earlier fields were
            // already set.
            trigger_id = json.getString("trigger_id");
            if(json.has("device_type")){
                device_type = json.getInt("device_type");
            }
            
            if(json.has("hub_id")){
                hub_id = json.getString("hub_id");
            }
            
            if(json.has("device_name")){
                device_name = json.getString("device_name");
            }
            
            if (json.has("preset_name"))
            {
                preset_name = json.getString("preset_name");
            }
            
            if (json.has("pic_url"))
            {
                pic_url = json.getString("pic_url");
            }
            
            if (json.has("use_on"))
            {
                use_on = json.getInt("use_on");
            }
            
            if (json.has("preset_on"))
            {
                preset_on = json.getInt("preset_on");
            }
            
            return true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        return false;
    }
}
