/*
 * Holds a device's id, display name, type code and creation time. It is filled either from a
 * DeviceItem or from an id plus an optional AccessItem, and showName prefers the AccessItem's
 * device name whenever one is attached.
 */
package com.cydedex.data;

import java.io.Serializable;

/**
 * 设备基本信息
 * 扩展带协议内容的设备信息
 * 
 */
public class DeviceInfo implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public static final int TYPE_Invalid = -1;
    
    public static final int TYPE_CameraIpc = 0;
    public static final int TYPE_CameraNvr = 1;
    public static final int TYPE_CameraDvr = 2;
    public static final int TYPE_Doorbell = 3;
    public static final int TYPE_Thermostat = 4;
    
    
    public String Id = "";
    public String Name = "";
    public int Type = TYPE_Invalid;
    public long CreateTime = 0;
    
    /**
     * Set only by the id-based constructors; when non-null, showName reads the name from it
     * instead of Name.
     */
    public AccessItem accessItem = null;

    public DeviceInfo()
    {
    }

    public DeviceInfo(DeviceItem item)
    {
        this.Id = item.physical_id;
        this.Name = item.device_name;
        
        this.Type = item.type();
        this.CreateTime = item.create_time;
    }
    
    public DeviceInfo(String deviceId, AccessItem accessItem)
    {
        this.Id = deviceId;
        this.accessItem = accessItem;
    }
    
    /**
     * Delegates with a null AccessItem, so showName falls back to Name, which stays empty unless
     * set later.
     */
    public DeviceInfo(String deviceId)
    {
        this(deviceId, null);
    }
    
    public String showName()
    {
        return accessItem != null ? accessItem.device_name : Name;
    }
    
    public boolean isDoorbell()
    {
        return Type == TYPE_Doorbell;
    }
}
