/*
 * Image view whose height follows its drawable's aspect ratio at whatever width the layout gives
 * it.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView
{
    public ResizableImageView(Context context)
    {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Drawable d = getDrawable();
        
        if(d != null)
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Scales the given width by the drawable's height-to-width ratio, rounded up: width
            // 1080 with a 400x300 drawable gives height 810. Without a drawable, normal measuring
            // applies.
            int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
