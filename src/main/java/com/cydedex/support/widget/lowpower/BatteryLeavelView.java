/*
 * Draws a horizontal battery icon scaled to the view's size. It has a stroked outline over the
 * left 80% of the width, a small solid terminal to its right, and a fill bar whose length follows
 * the charge level. setProgress stores the level as a 0–1 fraction and invalidates, and onDraw
 * reads the current size on every pass before painting.
 */
package com.cydedex.support.widget.lowpower;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BatteryLeavelView extends View {


    int width = 0;
    int height = 0;

    int linesize  = 3;
    int margin = 4;

    /**
     * Charge as a fraction from 0 to 1; at or below 0.2 the fill is drawn red.
     */
    float progress = 0.20f;

    float part0 = 0.8f;;
    float part1 = 0.2f;;

    public BatteryLeavelView(Context context) {
        this(context, null);
    }

    public BatteryLeavelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryLeavelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init() {
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        init();

        // draw envelope
        Paint envelopePaint = new Paint();
        envelopePaint.setColor(Color.WHITE);
        envelopePaint.setStyle(Paint.Style.STROKE);
        envelopePaint.setStrokeWidth(linesize);
        canvas.drawRect(0, 0, width * part0, height, envelopePaint);

        // draw battery terminal
        Paint terminalPaint = new Paint();
        terminalPaint.setColor(Color.WHITE);
        canvas.drawRect(width * part0 + 4, height / 3 - 1, width * part0 + 8, height / 3 * 2 + 1, terminalPaint);

        // draw progress
        Paint progressPaint = new Paint();
        progressPaint.setColor(progress > 0.2f ? Color.WHITE : Color.RED);
        // End x of the fill, clamped inside the outline. With width 100: 0.5 gives 40, 1.0 gives
        // 80 cut to 76, and 0 gives 0 raised to 6.
        float p = progress * part0 * width;
        p = p > width * part0 - margin ? width * part0 - margin : p;
        p = p < margin ? margin + 2 : p;
        canvas.drawRect(margin, margin, p, height - margin, progressPaint);
    }

    public void setProgress(int progress) {
        if (progress < 0 || progress > 100) {
            return;
        }
        this.progress = progress / 100f;
        invalidate();
    }
}
