package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Alert card (motion, smoke, gas, buzzer) of a device.
 */
public class AlertInfo extends BaseInfo {

    public boolean isAlertOn;
    public int itemType = TYPE_MOTION;

    protected AlertInfo(Parcel in) {
        super(in);
        isAlertOn = in.readInt() != 0;
        itemType = in.readInt();
    }

    public AlertInfo(String id, String name, int type, String picUrl, boolean isAlertOn, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_MOTION;
        this.isAlertOn = isAlertOn;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(isAlertOn ? 1 : 0);
        dest.writeInt(itemType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AlertInfo> CREATOR = new Parcelable.Creator<AlertInfo>() {
        @Override
        public AlertInfo createFromParcel(Parcel in) {
            return new AlertInfo(in);
        }

        @Override
        public AlertInfo[] newArray(int size) {
            return new AlertInfo[size];
        }
    };
}
