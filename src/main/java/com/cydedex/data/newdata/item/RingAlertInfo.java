/*
 * A ring-alert item with no fields beyond BaseInfo. Every override simply defers to the base
 * class, so its parcel layout is exactly BaseInfo's.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class RingAlertInfo extends BaseInfo {
    /**
     * No itemType is assigned here, so the inherited BaseInfo field keeps its default of 0.
     */
    public RingAlertInfo(String id, String name, int type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
    }

    protected RingAlertInfo(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RingAlertInfo> CREATOR = new Parcelable.Creator<RingAlertInfo>() {
        @Override
        public RingAlertInfo createFromParcel(Parcel in) {
            return new RingAlertInfo(in);
        }

        @Override
        public RingAlertInfo[] newArray(int size) {
            return new RingAlertInfo[size];
        }
    };
}
