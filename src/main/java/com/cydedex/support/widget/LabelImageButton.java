package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * Image button whose art is a placeholder shape: it stretches its image over its bounds and
 * writes its word (android:text, also its content description) on it, so that the control shows its word. It is an ImageView
 * (and an ImageButton) for the code that binds it as one; the word hides and shows with the view.
 */
public class LabelImageButton extends ImageButton
{
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int padding;

    public LabelImageButton(Context context, AttributeSet attrs)
    {
        // No default image-button style: the placeholder is the whole look.
        super(context, attrs, 0);
        // Not focusable, as the ImageView it stands for, so list rows holding one keep their clicks.
        setFocusable(false);
        setScaleType(ScaleType.FIT_XY);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        float density = getResources().getDisplayMetrics().density;
        // A white halo keeps the black word readable on any placeholder colour.
        paint.setShadowLayer(2 * density, 0, 0, Color.WHITE);
        padding = Math.round(8 * density);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        setContentDescription(a.getText(0));
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        CharSequence word = getContentDescription();
        if (word == null)
            return;
        int width = (int) Math.ceil(paint.measureText(word, 0, word.length())) + 2 * padding;
        int height = (int) Math.ceil(paint.descent() - paint.ascent()) + 2 * padding;
        setMeasuredDimension(resolveSize(Math.max(width, getMeasuredWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getMeasuredHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word != null)
            canvas.drawText(word, 0, word.length(), getWidth() / 2f,
                    getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
