package com.cydedex.support.widget.cropper;

/** Told when a finger goes down on a cropping view and when it lifts. */
public interface CropTouchStatus {
    void onTouchDown();

    void onTouchUp();
}
