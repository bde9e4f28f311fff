package com.cydedex.support.widget.lightcolor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: a ring of all hues with a marker at the chosen one. The finger moves the marker round
 * the ring; the listener hears the hue angle (0..360) while it moves (reported false) and once more when
 * the finger lifts (reported true). getColor is the full colour at the chosen hue.
 */
public class ColorPicker extends View {

    public interface OnColorPickerChangedListener {
        void onColorPickerChanged(float angle, boolean reported);
    }

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRingWidth;
    private float mAngle;
    private OnColorPickerChangedListener mListener;

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mRingWidth);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(mRingWidth / 6f);
        mMarkerPaint.setColor(Color.WHITE);
    }

    public void setOnColorPickerChangedListener(OnColorPickerChangedListener listener) {
        mListener = listener;
    }

    /** Hue in degrees; values outside 0..360 wrap. */
    public void setColorAngle(float angle) {
        mAngle = ((angle % 360f) + 360f) % 360f;
        invalidate();
    }

    public float getColorAngle() {
        return mAngle;
    }

    public int getColor() {
        return Color.HSVToColor(new float[]{mAngle, 1f, 1f});
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int[] colors = new int[13];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[]{(i * 30) % 360, 1f, 1f});
        }
        mRingPaint.setShader(new SweepGradient(w / 2f, h / 2f, colors, null));
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - mRingWidth / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        if (r <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, r, mRingPaint);
        double rad = Math.toRadians(mAngle);
        canvas.drawCircle(cx + (float) (r * Math.cos(rad)), cy + (float) (r * Math.sin(rad)), mRingWidth / 2f, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (Math.hypot(dx, dy) < radius() - mRingWidth * 1.5f) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the touched point picks the hue
            case MotionEvent.ACTION_MOVE:
                setColorAngle((float) Math.toDegrees(Math.atan2(dy, dx)));
                if (mListener != null) {
                    mListener.onColorPickerChanged(mAngle, false);
                }
                return true;
            case MotionEvent.ACTION_UP:
                setColorAngle((float) Math.toDegrees(Math.atan2(dy, dx)));
                if (mListener != null) {
                    mListener.onColorPickerChanged(mAngle, true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
