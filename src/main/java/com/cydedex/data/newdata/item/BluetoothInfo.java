/*
 * A Bluetooth home-list item that adds only an itemType of TYPE_BLUETOOTH to BaseInfo's fields. It
 * parcels that value after BaseInfo's own layout.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothInfo extends BaseInfo {

    public int itemType = TYPE_BLUETOOTH;

    /**
     * The initializer first sets TYPE_BLUETOOTH; the value read here then replaces it. It must be
     * read last, because writeToParcel appends it after the base fields.
     */
    protected BluetoothInfo(Parcel in) {
        super(in);
        itemType = in.readInt();
    }

    public BluetoothInfo(String id, String name, int type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_BLUETOOTH;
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

    public static final Parcelable.Creator<BluetoothInfo> CREATOR = new Parcelable.Creator<BluetoothInfo>() {
        @Override
        public BluetoothInfo createFromParcel(Parcel in) {
            return new BluetoothInfo(in);
        }

        @Override
        public BluetoothInfo[] newArray(int size) {
            return new BluetoothInfo[size];
        }
    };
}
