package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Light card; isLightOn is the switch state shown.
 */
public class LightInfo extends BaseInfo {

    public boolean isLightOn;
    public int itemType = TYPE_LIGHT;

    protected LightInfo(Parcel in) {
        super(in);
        isLightOn = in.readInt() != 0;
        itemType = in.readInt();
    }

    public LightInfo(String id, String name, int type, String picUrl, boolean isLightOn, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_LIGHT;
        this.isLightOn = isLightOn;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(isLightOn ? 1 : 0);
        dest.writeInt(itemType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LightInfo> CREATOR = new Parcelable.Creator<LightInfo>() {
        @Override
        public LightInfo createFromParcel(Parcel in) {
            return new LightInfo(in);
        }

        @Override
        public LightInfo[] newArray(int size) {
            return new LightInfo[size];
        }
    };
}
