/*
 * A window item that adds an open or closed flag and an itemType of TYPE_WINDOW to BaseInfo. The
 * flag is parceled as one byte, followed by itemType as an int.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class WindowInfo extends BaseInfo {
    public boolean isOpen;
    public int itemType = TYPE_WINDOW;

    /**
     * Reads the open flag before itemType, as written. Any nonzero byte means open.
     */
    protected WindowInfo(Parcel in) {
        super(in);
        isOpen = in.readByte() != 0;
        itemType = in.readInt();
    }

    public WindowInfo(String id, String name, int type, String picUrl, boolean isOpen, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_WINDOW;
        // BaseInfoFactory always passes false, so a built window starts closed.
        this.isOpen = isOpen;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (isOpen ? 1 : 0));
        dest.writeInt(itemType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<WindowInfo> CREATOR = new Parcelable.Creator<WindowInfo>() {
        @Override
        public WindowInfo createFromParcel(Parcel in) {
            return new WindowInfo(in);
        }

        @Override
        public WindowInfo[] newArray(int size) {
            return new WindowInfo[size];
        }
    };
}
