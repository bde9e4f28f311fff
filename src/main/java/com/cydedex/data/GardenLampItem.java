/*
 * Lamp record that adds a microwave detection switch to LampItem's fields, reading and writing it
 * as the microwave_switch JSON key after the superclass has handled its own keys.
 */
package com.cydedex.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小区灯
 * 
 */
public class GardenLampItem extends LampItem implements IMicrowave {

    private static final long serialVersionUID = 1L;
    
    /**
     * Any non-zero value counts as detection on; the default of 1 means JSON without this key
     * leaves detection on.
     */
    public int microwave_switch = 1;

    public GardenLampItem(String deviceId)
    {
        super(deviceId, 14);
    }
    
    @Override
    public boolean isDetecton()
    {
        return microwave_switch != 0;
    }

    @Override
    public void setDetect(int enable)
    {
        microwave_switch = enable;
    }
    
    @Override
    public boolean expandFromJson(JSONObject json)
    {
        boolean bRet = super.expandFromJson(json);
        try
        {
            // The key is optional and the current value is kept when it is absent; the superclass
            // result is returned regardless of this step.
            if (json.has("microwave_switch"))
            {
                microwave_switch = json.getInt("microwave_switch");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return bRet;
    }
    
    @Override
    public JSONObject expandToJson(JSONObject json)
    {
        json = super.expandToJson(json);
        try
        {
            json.put("microwave_switch", microwave_switch);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return json;
    }
}
