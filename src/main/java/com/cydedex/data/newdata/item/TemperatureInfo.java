package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Temperature card. The value comes from the device's temperature reading.
 */
public class TemperatureInfo extends BaseInfo {

    public int temperature;
    public int itemType = TYPE_TEMPERATURE;

    protected TemperatureInfo(Parcel in) {
        super(in);
        temperature = in.readInt();
        itemType = in.readInt();
    }

    public TemperatureInfo(String id, String name, int type, String picUrl, int temperature, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_TEMPERATURE;
        this.temperature = temperature;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(temperature);
        dest.writeInt(itemType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TemperatureInfo> CREATOR = new Parcelable.Creator<TemperatureInfo>() {
        @Override
        public TemperatureInfo createFromParcel(Parcel in) {
            return new TemperatureInfo(in);
        }

        @Override
        public TemperatureInfo[] newArray(int size) {
            return new TemperatureInfo[size];
        }
    };
}
