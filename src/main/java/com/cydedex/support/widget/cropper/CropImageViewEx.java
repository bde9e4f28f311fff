package com.cydedex.support.widget.cropper;

import android.content.Context;
import android.util.AttributeSet;

/** The four-point detection outline editor: the same view as AreaView, under the name its screen uses. */
public class CropImageViewEx extends AreaView {

    public CropImageViewEx(Context context) {
        super(context);
    }

    public CropImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
