/*
 * Describes a device found on the local network or built from an owned DeviceItem, and moves it
 * between components by Parcel, JSON parsing or cloning. Its raw type code packs a device family
 * into bits 16 to 23, which devType() maps to 0 camera, 1 NVR or 2 DVR, and isIpc, isNvr and isDvr
 * all go through that mapping. Parcel writing and reading must keep the same field order.
 */
package com.cydedex.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cydedex.net.NetDef;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 局域网搜索到的设备信息
 * 
 */
public class LanDevInfo implements Parcelable, Cloneable
{
    private static final long serialVersionUID = 1L;

    public static final int STATUS_UNBIND = 0;
    public static final int STATUS_SELF_BIND = 1;
    public static final int STATUS_OTHER_BIND = 2;
    
    public String devPicUrl;            // 设备图片
    public String devId;
    /**
     * Raw packed type code, not the 0/1/2 family value; read the family through devType().
     */
    public int devType = -1;
    public String devName;
    public String ip;
    public int port;
    public int channel;                 // Nvr设备总通道数
    /**
     * STATUS_OTHER_BIND also makes hasBind return false; only STATUS_SELF_BIND counts.
     */
    public int bindStatus = STATUS_UNBIND;
    public String version = null;

    public LanDevInfo(String devId, int type)
    {
        this.devId = devId;
        this.devType = type;
    }
    public LanDevInfo(){}
    public LanDevInfo(String devId, int type, String pic_url)
    {
        this.devId = devId;
        this.devType = type;
        this.devPicUrl = pic_url;
    }
    

    public boolean hasBind(){
        return bindStatus == STATUS_SELF_BIND;
    }
    
    
    /**
     * Looks up the icon by devName, while createFromDeviceItem looks it up by the item's device
     * model.
     */
    public String iconUrl() {
        return NetDef.Url.GetDeviveIcon(devName);
    }
    
    public boolean isNvr()
    {
        return (devType() == 1);
    }
    
    public boolean isDvr() {
        return (devType() == 2);
    }
    
    public boolean isIpc()
    {
        return (devType() == 0);
    }
    
    /**
     * Returns -1 when the family byte is outside 0 to 7, including the unset default: -1 has all
     * bits set, giving family 0xFF. Example: devType 0x00050000 masks to 0x00050000, shifts to 5
     * and maps to 1, so isNvr is true.
     */
    public int devType()
    {
        int type = -1;
        
        switch ((devType & 0x00FF0000) >> 16)
        {
        case 0:     // 摄像机系列
        case 1:
        case 2:
        case 3:
            type = 0;
            break;
        case 4:     // DVR单机
        case 7:
            type = 2;
            break;
        case 5:     // Nvr系列
        case 6:
            type = 1;
            break;
        }
        
        return type;
    }
    
    public boolean fromJsonObj(JSONObject json)
    {
        try
        {
            // device_id is required and without it the method returns false; every other key is
            // optional and keeps the field's current value when absent.
            devId = json.getString("device_id");
            
            if (json.has("dev_type"))
            {
                devType = json.getInt("dev_type");
            }
            
            if (json.has("dev_name"))
            {
                devName = json.getString("dev_name");
            }
            
            if (json.has("channel_count"))
            {
                channel = json.getInt("channel_count");
            }
            
            if (json.has("ip"))
            {
                ip = json.getString("ip");
            }
            
            if (json.has("port"))
            {
                port = json.getInt("port");
            }
            
            return true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return false;
    }
    
    public static LanDevInfo createFromJson(JSONObject json)
    {
        return createFromJson(LanDevInfo.class, json);
    }
    
    public JSONObject toJsonObj()
    {
        return new JSONObject();
    }

    /**
     * Shallow clone that falls back to returning this same instance if cloning throws.
     */
    public final LanDevInfo copy()
    {
        try
        {
            return (LanDevInfo)clone();
        }
        catch (CloneNotSupportedException e)
        {
        }
        
        return this;
    }
    
    /**
     * Instantiates through the public no-argument constructor; a reflection failure becomes a
     * RuntimeException, while a failed parse or a null json yields null.
     */
    public static LanDevInfo createFromJson(Class<LanDevInfo> cls, JSONObject json)
    {
        LanDevInfo obj = null;
        if (json != null)
        {
            try
            {
                obj = cls.newInstance();
            }
            catch (Exception e)
            {
                throw new RuntimeException(cls.getSimpleName() + "::newInstance() failed.");
            }
            
            if (obj != null)
            {
                if (!obj.fromJsonObj(json))
                {
                    obj = null;
                }
            }
        }
        
        return obj;
    }
    
    /**
     * 由自己拥有且支持局域网功能的设备创建内容
     */
    public static LanDevInfo createFromDeviceItem(DeviceItem item)
    {
        LanDevInfo info = null;
        // Returns null for a missing item, an item not owned, or one that fails the capability
        // check below.
        if(item == null || !item.isOwned())
            return info;
        
        if(item.isCapacityValid(2, 22)){
        	
        	Logger.logDebugMessage("physical_id:"+item.physical_id);
        	Logger.logDebugMessage("device_type:"+item.device_type);
        	Logger.logDebugMessage("device_name:"+item.device_name);
        	Logger.logDebugMessage("version:"+item.version());
        	
            info = new LanDevInfo();
            info.devId = item.physical_id;
            info.devType = item.device_type;
            // Empty or null device names become an empty string, so devName is never null on this
            // path.
            if(!TextUtils.isEmpty(item.device_name))
                info.devName = item.device_name;
            else
                info.devName = "";
            
            info.devPicUrl = NetDef.Url.GetDeviveIcon(item.device_model);
            info.version = item.version();
        }
        return info;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Parcel values carry no names and are read back by position, so this order must match
        // createFromParcel exactly; swapping channel and port here alone would corrupt both.
        out.writeString(devPicUrl);
        out.writeString(devId);
        out.writeInt(devType);  
        out.writeString(devName);
        out.writeString(ip);
        out.writeInt(channel);
        out.writeInt(port);
        out.writeInt(bindStatus);
    }
    
    /**
     * Rebuilds through the no-argument constructor, so fields not in the parcel, such as version,
     * keep their defaults.
     */
    public static final Creator CREATOR = new Creator()
    {
        @Override
        public LanDevInfo createFromParcel(Parcel source)
        {
            LanDevInfo obj = new LanDevInfo();
            obj.devPicUrl = source.readString();
            obj.devId = source.readString();
            obj.devType = source.readInt();
            obj.devName = source.readString();
            obj.ip = source.readString();
            obj.channel = source.readInt();
            obj.port = source.readInt();
            obj.bindStatus = source.readInt();
            
            return obj;
        }

        @Override
        public LanDevInfo[] newArray(int size)
        {
            return new LanDevInfo[size];
        }
    };
}
