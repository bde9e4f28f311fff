/*
 * Draws text with a colored outline by keeping a second, private TextView built from the same
 * attributes, styling its paint as fill-and-stroke and drawing it beneath this view's own text.
 * Layout, measurement, layout params and text are mirrored onto the copy so both render the same
 * content in the same place.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class StrokeTextView extends TextView {
    // Outlined copy of the text, drawn behind the normal text
    private TextView strokeText = null;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Built from the same attributes and style as this view, so the copy starts with matching
        // text size and font.
        strokeText = new TextView(context, attrs, defStyle);
    }

    /**
     * Fill plus a 2 px stroke makes each glyph of the copy wider than the normal text, so its edge
     * shows around the text in the fixed color. Gravity is copied on every call so alignment
     * changes follow.
     */
    public void applyStrokeStyle() {
        Paint tp = strokeText.getPaint();
        tp.setStrokeWidth(2.0f);
        tp.setStyle(Paint.Style.FILL_AND_STROKE);
        strokeText.setTextColor(Color.parseColor("#1E90FF"));
        strokeText.setGravity(getGravity());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        applyStrokeStyle();
        strokeText.draw(canvas);
        // Drawing the copy first puts the outline behind the normal text.
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        strokeText.layout(left, top, right, bottom);
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence tt = strokeText.getText();
        // Text changes reach the copy here, before measuring, and in onTextChanged; the redraw
        // makes the outline follow the new text.
        if (tt == null || !tt.equals(getText())) {
            strokeText.setText(getText());
            postInvalidate();
        }
        strokeText.measure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        strokeText.setLayoutParams(params);
        super.setLayoutParams(params);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from the super constructor before the copy exists.
        if (strokeText != null) {
            strokeText.setText(getText());
        }
    }
}
