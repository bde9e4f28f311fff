/*
 * Raw temperature and humidity sample with minimum and maximum that can be cloned or passed
 * through a Parcel; the CREATOR reads fields back in exactly the order writeToParcel writes them.
 */
package com.cydedex.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 温湿度原始数据项
 *
 */
public class PivotDataItem implements Cloneable,Parcelable{
    
    public int id;
    public String physical_id;
    public int channel_id;
    public int value;
    public int type;
    public int time;
    public int max_value;
    public int min_value;
    
    /**
     * Widens clone to public so callers can copy an item; the copy is shallow, and the fields are
     * only ints and one String.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Order is id, physical_id, channel_id, value, type, time, max, min; createFromParcel must
        // read the same sequence, since Parcel values carry no names.
        dest.writeInt(id);
        dest.writeString(physical_id);
        dest.writeInt(channel_id);
        dest.writeInt(value);
        dest.writeInt(type);
        dest.writeInt(time);
        dest.writeInt(max_value);
        dest.writeInt(min_value);
    }
    
    public static final Parcelable.Creator<PivotDataItem> CREATOR = new Parcelable.Creator<PivotDataItem>() {  
        
        public PivotDataItem createFromParcel(Parcel in) {  
            
            PivotDataItem item = new PivotDataItem();  
            item.id             = in.readInt();
            item.physical_id    = in.readString();
            item.channel_id     = in.readInt();
            item.value          = in.readInt();  
            item.type           = in.readInt();  
            item.time           = in.readInt();  
            item.max_value      = in.readInt(); 
            item.min_value      = in.readInt(); 
            
            return item; 
        }  
        public PivotDataItem[] newArray(int size) {  
            return new PivotDataItem[size];
        }
    };

}
