package com.cydedex.support.widget.photopicker;

/**
 * Asked before a photo's tick is toggled: isCheck is whether it is ticked now, selectedItemCount how many
 * are ticked now. Returning false leaves it as it is.
 */
public interface OnItemCheckListener {
    boolean OnItemCheck(int position, Photo photo, boolean isCheck, int selectedItemCount);
}
