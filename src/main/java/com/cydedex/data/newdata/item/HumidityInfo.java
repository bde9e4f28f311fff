/*
 * A humidity item carrying an integer humidity value and an itemType of TYPE_HUMIDITY on top of
 * BaseInfo. BaseInfoFactory fills the humidity from PivotItem.humidity_value. Both extra ints are
 * parceled after the base fields.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class HumidityInfo extends BaseInfo {

    public int humidity;
    public int itemType = TYPE_HUMIDITY;

    /**
     * Reads humidity and then itemType, matching writeToParcel. Both are ints, so a swap would not
     * fail but would silently exchange the values.
     */
    protected HumidityInfo(Parcel in) {
        super(in);
        humidity = in.readInt();
        itemType = in.readInt();
    }

    public HumidityInfo(String id, String name, int type, String picUrl, int humidity, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_HUMIDITY;
        this.humidity = humidity;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(humidity);
        dest.writeInt(itemType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HumidityInfo> CREATOR = new Parcelable.Creator<HumidityInfo>() {
        @Override
        public HumidityInfo createFromParcel(Parcel in) {
            return new HumidityInfo(in);
        }

        @Override
        public HumidityInfo[] newArray(int size) {
            return new HumidityInfo[size];
        }
    };
}
