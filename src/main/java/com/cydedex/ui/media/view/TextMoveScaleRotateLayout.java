package com.cydedex.ui.media.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The text editor's box: a MoveScaleRotateView, dragged with one finger and turned and sized
 * with two.
 */
public class TextMoveScaleRotateLayout extends MoveScaleRotateView {

    public TextMoveScaleRotateLayout(Context context) {
        super(context);
    }

    public TextMoveScaleRotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextMoveScaleRotateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
