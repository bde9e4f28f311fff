package com.cydedex.support.widget.actionsheet;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.cydedex.data.DeviceItem;

/**
 * The sheet for choosing the background of a room, device or control page. Items by index: 0 the default
 * picture (the device's own picture when a device is given), 1 no picture, 2 a picture from the album,
 * 3 a new photo.
 */
public class ModeBgActionSheet extends ActionSheetFragment {

    public interface ModeBgActionSheetListener {
        void onDismiss(ModeBgActionSheet actionSheet, boolean isCancel);

        void onItemClick(ModeBgActionSheet actionSheet, int index);
    }

    private ModeBgActionSheetListener mListener;

    @Override
    void onButtonClick(int index) {
        if (mListener != null) {
            mListener.onItemClick(this, index);
        }
    }

    @Override
    void onSheetDismiss(boolean isCancel) {
        if (mListener != null) {
            mListener.onDismiss(this, isCancel);
        }
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    public static class Builder {
        private final FragmentManager mFragmentManager;
        private final ModeBgActionSheet mSheet = new ModeBgActionSheet();
        private int mDisplayMode;
        private DeviceItem mDeviceItem;

        public Builder(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
            mSheet.cancelTitle = "Cancel";
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mSheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        /** 0 room, 1 device, 2 control page. */
        public Builder setDisplayMode(int displayMode) {
            mDisplayMode = displayMode;
            return this;
        }

        public Builder setDeviceItem(DeviceItem deviceItem) {
            mDeviceItem = deviceItem;
            return this;
        }

        public Builder setListener(ModeBgActionSheetListener listener) {
            mSheet.mListener = listener;
            return this;
        }

        public ModeBgActionSheet show() {
            String first = mDisplayMode == 1 && mDeviceItem != null ? "Device picture" : "Default picture";
            mSheet.otherTitles = new String[]{first, "No picture", "Choose from album", "Take a photo"};
            mSheet.showIn(mFragmentManager);
            return mSheet;
        }
    }
}
