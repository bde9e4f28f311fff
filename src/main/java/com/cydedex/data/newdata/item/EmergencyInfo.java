/*
 * An emergency-button item that adds a new-message flag and an itemType of TYPE_EMERGENCY_BUTTON
 * to BaseInfo. Its parcel layout is the base fields, then the flag as one byte, then itemType.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class EmergencyInfo extends BaseInfo {

    public boolean hasNewMessage = false;
    public int itemType = TYPE_EMERGENCY_BUTTON;

    /**
     * Must read in writeToParcel's order, the flag byte before itemType. Swapping them would
     * misread both.
     */
    protected EmergencyInfo(Parcel in) {
        super(in);
        hasNewMessage = in.readByte() != 0;
        itemType = in.readInt();
    }

    public EmergencyInfo(String id, String name, int type, String picUrl, boolean hasNewMessage, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_EMERGENCY_BUTTON;
        // Assigned after super, so it replaces the field's initial false.
        this.hasNewMessage = hasNewMessage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (hasNewMessage ? 1 : 0));
        dest.writeInt(itemType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EmergencyInfo> CREATOR = new Parcelable.Creator<EmergencyInfo>() {
        @Override
        public EmergencyInfo createFromParcel(Parcel in) {
            return new EmergencyInfo(in);
        }

        @Override
        public EmergencyInfo[] newArray(int size) {
            return new EmergencyInfo[size];
        }
    };
}
