package com.cydedex.support.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;

import com.cydedex.support.widget.CircleImgView;

/** A person's or device's photo, shown in a circle. */
public class PhotoView extends CircleImgView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
