package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose picture turns light grey while it is pressed, as touch feedback in a list row. */
public class LightGrayImageView extends ImageView {

    private static final int LIGHT_GRAY = Color.argb(0x80, 0xDD, 0xDD, 0xDD);

    public LightGrayImageView(Context context) {
        super(context);
    }

    public LightGrayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            setColorFilter(LIGHT_GRAY, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
