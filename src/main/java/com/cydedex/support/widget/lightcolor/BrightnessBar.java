package com.cydedex.support.widget.lightcolor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal brightness slider shaded from dark to the light's colour. The value runs 0..1; the listener
 * hears it while the finger moves (reported false) and once more when it lifts (reported true).
 */
public class BrightnessBar extends View {

    public interface OnBrightnessChangedListener {
        void onBrightnessChanged(float value, boolean reported);
    }

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    private int mColor = Color.WHITE;
    private float mBrightness = 1f;
    private OnBrightnessChangedListener mListener;

    public BrightnessBar(Context context) {
        this(context, null);
    }

    public BrightnessBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        mThumbPaint.setColor(Color.WHITE);
        mThumbPaint.setShadowLayer(4f, 0f, 1f, Color.GRAY);
    }

    public void setOnBrightnessChangedListener(OnBrightnessChangedListener listener) {
        mListener = listener;
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setBrightness(float brightness) {
        mBrightness = Math.max(0f, Math.min(1f, brightness));
        invalidate();
    }

    public float getBrightness() {
        return mBrightness;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = resolveSize((int) (mThumbRadius * 2 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = mThumbRadius, right = getWidth() - mThumbRadius, cy = getHeight() / 2f;
        if (right <= left) {
            return;
        }
        mBarPaint.setShader(new LinearGradient(left, 0, right, 0, Color.BLACK, mColor, Shader.TileMode.CLAMP));
        float half = mThumbRadius / 3f;
        canvas.drawRoundRect(new RectF(left, cy - half, right, cy + half), half, half, mBarPaint);
        canvas.drawCircle(left + (right - left) * mBrightness, cy, mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float left = mThumbRadius, right = getWidth() - mThumbRadius;
        if (right <= left) {
            return false;
        }
        float value = Math.max(0f, Math.min(1f, (event.getX() - left) / (right - left)));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                setBrightness(value);
                if (mListener != null) {
                    mListener.onBrightnessChanged(mBrightness, false);
                }
                return true;
            case MotionEvent.ACTION_UP:
                setBrightness(value);
                if (mListener != null) {
                    mListener.onBrightnessChanged(mBrightness, true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
