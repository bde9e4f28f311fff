/*
 * Holds a door chime setting: an on flag plus the id and type of the triggering device. It loads
 * from JSON by Nson field names and passes between Android components as a Parcelable through
 * CREATOR.
 */
package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydedex.data.base.ParcelableItem;
import com.nine.nson.Nson;

import org.json.JSONObject;

public class DoorChimeInfo extends ParcelableItem{
    public int trigger_on;
    public String trigger_device_id;
    public int trigger_device_type;

    public DoorChimeInfo() {
    }

    public static final Parcelable.Creator<DoorChimeInfo> CREATOR = new Parcelable.Creator<DoorChimeInfo>() {
        @Override
        public DoorChimeInfo createFromParcel(Parcel source) {
            return new DoorChimeInfo(source);
        }

        @Override
        public DoorChimeInfo[] newArray(int size) {
            return new DoorChimeInfo[size];
        }
    };

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try{
            Nson.fromJson(this,json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are printed and reported as false instead of being thrown.
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is id, type, on. The Parcel constructor must read in exactly this order,
        // because Parcel values carry no names.
        dest.writeString(this.trigger_device_id);
        dest.writeInt(this.trigger_device_type);
        dest.writeInt(this.trigger_on);
    }

    /**
     * Protected, so outside subclasses and this package the class is rebuilt from a Parcel only
     * through CREATOR.
     */
    protected DoorChimeInfo(Parcel in) {
        this.trigger_device_id = in.readString();
        this.trigger_device_type = in.readInt();
        this.trigger_on = in.readInt();
    }
}
