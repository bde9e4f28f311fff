/*
 * Sensor device record extending CameraItem with a microwave detection switch and the latest
 * temperature and humidity readings. Reading JSON accepts two shapes, a temperature_humidity_list
 * array of typed entries or flat temperature_value and humidity_value keys. Writing always uses
 * the flat keys, so a written object reads back through the second path.
 */
package com.cydedex.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 温度湿度检测设备
 * 
 */
public class PivotItem extends CameraItem  implements IMicrowave{
    
    public static final int INVALID_VALUE = -1;
    
    public static final int HUMIDITY_TYPE=2;             //湿度类型

    public static final int TEMPERATURE_TYPE=1;          //温度类型
    
    public static final int CHANNEL_ID=0;               //通道号

    public static final int TEMP_UNKNOW = 0;
    
    public static final int TEMP_FAHRENHEIT = 1;        //华氏温度

    public static final int TEMP_DEGREE = 2;            //摄氏温度

    private static final long serialVersionUID = 1L;
    
    public static final int PIVOTDAY=1;
    
    public static final int PIVOTHOUR=2;
    
    public static final int PIVOTORIGINAL=3;
    
    public static final int PIVOTMAXMIN=4;
    
    /**
     * Non-zero means detection on; expandFromJson reads it as a required key.
     */
    public int microwave_switch = 1;
    
    /**温度值*/
    public int temperature_value = 0;
    
    /**湿度值*/
    public int humidity_value = 0;

    public PivotItem(String deviceId)
    {
        super(deviceId, 7);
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
            // Required: if it is missing, the exception skips both readings and bRet stays as the
            // superclass returned it.
            microwave_switch = json.getInt("microwave_switch");
            //获取温湿度值
            if (json.has("temperature_humidity_list"))
             {
                JSONArray list = json.getJSONArray("temperature_humidity_list");
                // Entries are applied in order, so a later entry of the same type overwrites an
                // earlier one; types other than 1 (temperature) and 2 (humidity) are ignored.
                for (int j = 0; j < list.length(); j++)
                 {
                    JSONObject item = (JSONObject) list.get(j);
                    int type=item.getInt("type");
                    switch(type){
                    case TEMPERATURE_TYPE:        
                        // Values are rounded half up to the nearest int: 23.5 becomes 24 and 23.4
                        // becomes 23.
                        temperature_value = (int)Math.round(item.getDouble("value"));
                        break;
                    case HUMIDITY_TYPE:        
                        humidity_value = (int)Math.round(item.getDouble("value"));
                        break;
                    default:
                        break;
                    }
                 }
              }
            else
            {
                // Both flat keys are optional; an absent key keeps the current value.
                if(json.has("temperature_value"))
                    temperature_value = json.getInt("temperature_value");
                
                if(json.has("humidity_value"))
                    humidity_value = json.getInt("humidity_value");
            }
            // Reached only after every read succeeds, and then reports success even if the
            // superclass read returned false.
            bRet = true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e) {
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
            json.put("temperature_value", temperature_value);
            json.put("humidity_value", humidity_value);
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
    
    /**
     * 获取温度值
     */
    public int getTemperature(){
        return temperature_value;
    }
    
    
    public int getHumidity(){
        return humidity_value;
    }
}
