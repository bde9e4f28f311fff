package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows which part of a 180-degree panorama is on screen: a half circle with the visible sector filled.
 * setAngle takes the centre of the view (0..180 degrees, left to right) and the width of the visible sector
 * in degrees, as the play view reports them.
 */
public class AngleIndicator extends View {

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mCenter = 90f;
    private float mWidth = 180f;

    public AngleIndicator(Context context) {
        this(context, null);
    }

    public AngleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(2f);
        mArcPaint.setColor(Color.WHITE);
        mSectorPaint.setColor(0xAAFFFFFF);
    }

    public void setAngle(float center, float width) {
        mCenter = Math.max(0f, Math.min(180f, center));
        mWidth = Math.max(0f, Math.min(180f, width));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth() / 2f, getHeight()) - 2f;
        if (r <= 0) {
            return;
        }
        float cx = getWidth() / 2f, cy = getHeight() - 1f;
        mOval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(mOval, 180f, 180f, true, mArcPaint);
        float start = Math.max(0f, mCenter - mWidth / 2f);
        float end = Math.min(180f, mCenter + mWidth / 2f);
        canvas.drawArc(mOval, 180f + start, end - start, true, mSectorPaint);
    }
}
