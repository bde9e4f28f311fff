/*
 * Lamp device record extending CameraItem with switch states, RGB colour, colour template and
 * sunrise/sunset fields. Each field is mirrored to a JSON key of the same name after the
 * superclass has read or written its own keys.
 */
package com.cydedex.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 灯设备数据
 * 
 */
public class LampItem extends CameraItem {

    private static final long serialVersionUID = 1L;
    
    public static final int SWITCH_STATE_ON = 1;
    public static final int SWITCH_STATE_OFF = 2;
    public static final int SWITCH_STATE_AUTO = 3;
    

    /**
     * Starts at 0, which matches none of the SWITCH_STATE constants until JSON supplies a value.
     */
    public int light_switch = 0;
    
    public int white_switch = 1;    // 白光开关
    public int breathe_switch = 1;  // 呼吸灯开关
    
    public String rgb = null;   // 灯的rgb信息值
    
    public int color_template_id = 1;   // 当前使用的彩灯模板id
    public String color_template_list = null; //json, 用来存储所有模板值
    /**
     * Six-slot array that neither JSON read nor JSON write in this class touches.
     */
    public int color_templates[] = new int[6];
    public String sunrise = null;
    public String sunset = null;

    public LampItem(String deviceId, int type)
    {
        super(deviceId, type);
    }
    
    @Override
    public boolean expandFromJson(JSONObject json)
    {
        boolean bRet = super.expandFromJson(json);
        try
        {
            // The four integer keys share one try: if one is missing or not a number, the keys
            // after it keep their previous values, and the string keys below are still read.
            try
            {
                light_switch = json.getInt("light_switch");
                white_switch = json.getInt("white_switch");
                breathe_switch = json.getInt("breathe_switch");
                color_template_id = json.getInt("color_template_id");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // rgb and color_template_list are required here; a missing key throws, the
            // JSONException handler catches it, sunrise and sunset are not read, and the method
            // returns false even if the superclass read succeeded.
            rgb = json.getString("rgb");
            color_template_list = json.getString("color_template_list");
            if(json.has("sunrise"))
                sunrise = json.getString("sunrise");
            if(json.has("sunset"))
                sunset = json.getString("sunset");
            return bRet;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
            return bRet;
        }
        
        return false;
    }
    
    @Override
    public JSONObject expandToJson(JSONObject json)
    {
        json = super.expandToJson(json);
        try
        {
            json.put("light_switch", light_switch);
            
            json.put("white_switch", white_switch);
            json.put("breathe_switch", breathe_switch);
            
            json.put("color_template_id", color_template_id);
            json.put("rgb", rgb);
            json.put("color_template_list", color_template_list);
            json.put("sunrise", sunrise);
            json.put("sunset", sunset);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return json;
    }
    
    public int getLightSwitch(){
        return light_switch;
    }
    
    public String getSunrise(){
        return sunrise;
    }
    
    public void setSunrise(String sunrise){
        this.sunrise = sunrise;
    }
    
    public String getSunset(){
        return sunset;
    }
    
    public void setSunset(String sunset){
        this.sunset = sunset;
    }
}
