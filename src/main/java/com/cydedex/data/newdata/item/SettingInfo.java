/*
 * A settings item with an itemType of TYPE_SETTING, used for both devices and rooms through
 * BaseInfoFactory. It is also the base of CloudInfo. It parcels itemType after the base fields,
 * and CloudInfo relies on that to keep its own kind.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class SettingInfo extends BaseInfo {

    public int itemType = TYPE_SETTING;

    /**
     * Reads itemType last, matching writeToParcel. A subclass that changed itemType gets its value
     * restored here.
     */
    protected SettingInfo(Parcel in) {
        super(in);
        itemType = in.readInt();
    }

    public SettingInfo(String physical_id, String device_name, int type, String imageUrl, int room_id, boolean online, boolean hasCloudService) {
        super(physical_id, device_name, type, imageUrl, room_id, online, hasCloudService);
        itemType = TYPE_SETTING;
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

    public static final Parcelable.Creator<SettingInfo> CREATOR = new Parcelable.Creator<SettingInfo>() {
        @Override
        public SettingInfo createFromParcel(Parcel in) {
            return new SettingInfo(in);
        }

        @Override
        public SettingInfo[] newArray(int size) {
            return new SettingInfo[size];
        }
    };
}
