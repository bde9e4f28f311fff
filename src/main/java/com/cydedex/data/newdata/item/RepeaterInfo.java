/*
 * A repeater item that adds only an itemType of TYPE_REPEATER to BaseInfo. It parcels that int
 * after the base fields.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class RepeaterInfo extends BaseInfo {

    public int itemType = TYPE_REPEATER;

    /**
     * The parcel value overrides the initializer's TYPE_REPEATER. It is read last, as
     * writeToParcel appends it.
     */
    protected RepeaterInfo(Parcel in) {
        super(in);
        itemType = in.readInt();
    }

    public RepeaterInfo(String id, String name, int type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_REPEATER;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(itemType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RepeaterInfo> CREATOR = new Parcelable.Creator<RepeaterInfo>() {
        @Override
        public RepeaterInfo createFromParcel(Parcel in) {
            return new RepeaterInfo(in);
        }

        @Override
        public RepeaterInfo[] newArray(int size) {
            return new RepeaterInfo[size];
        }
    };
}
