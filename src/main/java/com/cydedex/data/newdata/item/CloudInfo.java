/*
 * A cloud-service item built on SettingInfo. It changes only the item kind to TYPE_CLOUD and
 * reuses SettingInfo's parcel layout unchanged.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudInfo extends SettingInfo {
    public CloudInfo(String id, String name, int type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        // Runs after SettingInfo's constructor has set TYPE_SETTING, so this overwrites it with
        // TYPE_CLOUD.
        itemType = TYPE_CLOUD;
    }

    /**
     * SettingInfo's constructor reads the stored itemType, so TYPE_CLOUD survives the round trip.
     */
    protected CloudInfo(Parcel in) {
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

    public static final Parcelable.Creator<CloudInfo> CREATOR = new Parcelable.Creator<CloudInfo>() {
        @Override
        public CloudInfo createFromParcel(Parcel in) {
            return new CloudInfo(in);
        }

        @Override
        public CloudInfo[] newArray(int size) {
            return new CloudInfo[size];
        }
    };
}
