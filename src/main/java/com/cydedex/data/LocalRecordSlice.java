/*
 * Describes one recorded time span of a device, with a file type marking a normal recording or a
 * main or sub stream alert. Nson fills the fields in fromJsonObj, or the constructors do; the
 * constructor without a type leaves file_type at TYPE_RECORD.
 */
package com.cydedex.data;

import app.model2.JsonModel;

import com.nine.nson.Nson;

import org.json.JSONObject;

public class LocalRecordSlice extends JsonModel
{
    private static final long   serialVersionUID = 1L;

    // 文件类型
    // 0：普通录制文件
    // 1：主码流告警文件
    // 2: 辅码流告警文件
    public static final int TYPE_RECORD = 0;
    public static final int TYPE_MAIN_ALERT = 1;
    public static final int TYPE_SUB_ALERT = 2;

    public int 					file_type = TYPE_RECORD;
    public int                  level = 0;
    public String               physical_id;
    public long                 start_time;
    public long                 end_time;

    public LocalRecordSlice()
    {

    }

    public LocalRecordSlice(String devId, long time, long endTime)
    {
        physical_id = devId;
        start_time = time;
        end_time = endTime;
    }

    public LocalRecordSlice(String devId, long time, long endTime, int fileType)
    {
        physical_id = devId;
        start_time = time;
        end_time = endTime;
        file_type = fileType;
    }

    public static LocalRecordSlice createFromJson(JSONObject json)
    {
        return createFromJson(LocalRecordSlice.class, json);
    }
    
	// parse my all attribute, except the expand json
	public boolean fromJsonObj(JSONObject json)
	{
        try	{
        	Nson.fromJson(this, json);
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
	}

    /**
     * 获取RecordSlice的开始时间
     *
     * @return long
     */
    public long getStartTime() {
        // start_time is stored as given and multiplied by 1000 on read, so 1500 comes back as
        // 1500000. setStartTime takes the unscaled value, not what this getter returns.
        return start_time * 1000;
    }

    public void setStartTime(long start_time) {
        this.start_time = start_time;
    }

    /**
     * 获取RecordSlice的结束时间
     *
     * @return long
     */
    public long getEndTime() {
        return end_time * 1000;
    }

    /**
     * Same rule as setStartTime: pass the unscaled value.
     */
    public void setEndTime(long end_time) {
        this.end_time = end_time;
    }

    /**
     * recordSlice是不是普通录制文件类型
     *
     * @return boolean
     */
    public boolean isTypeRecord() {
        return file_type == TYPE_RECORD;
    }

    /**
     * recordSlice是录制相关
     *
     * @return boolean
     */
    public boolean isRecord() {
        // True only for the three known types 0, 1 and 2. Any other file_type, for example from
        // JSON, gives false, while isTypeRecord accepts only 0.
        return file_type == TYPE_RECORD || file_type == TYPE_MAIN_ALERT || file_type == TYPE_SUB_ALERT;
    }
}
