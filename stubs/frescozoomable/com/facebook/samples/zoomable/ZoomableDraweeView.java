/*
 * Stand-in for the ZoomableDraweeView of Fresco's "zoomable" sample (not published on any registry):
 * a SimpleDraweeView (Fresco 2.6, served) whose picture two fingers zoom (1x to 4x) and one finger moves
 * while zoomed; taps go to a GestureDetector listener. Only the members the project calls are here.
 */
package com.facebook.samples.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.view.SimpleDraweeView;

public class ZoomableDraweeView extends SimpleDraweeView {

    static final float MAX_SCALE = 4f;

    private final Matrix mTransform = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private GestureDetector.SimpleOnGestureListener mTapListener;
    private boolean mAllowTouchInterceptionWhileZoomed = true;
    private float mLastX, mLastY;

    public ZoomableDraweeView(Context context) {
        this(context, null);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mTapListener != null && mTapListener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return mTapListener != null && mTapListener.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mTapListener != null) {
                    mTapListener.onLongPress(e);
                }
            }
        });
    }

    public void setTapListener(GestureDetector.SimpleOnGestureListener tapListener) {
        mTapListener = tapListener;
    }

    public void setIsLongpressEnabled(boolean enabled) {
        mGestureDetector.setIsLongpressEnabled(enabled);
    }

    /** With false, a zoomed picture keeps the touch from the parent (a pager does not page). */
    public void setAllowTouchInterceptionWhileZoomed(boolean allow) {
        mAllowTouchInterceptionWhileZoomed = allow;
    }

    public float getScaleFactor() {
        float[] v = new float[9];
        mTransform.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    /** Zooms to scale (1 to 4) keeping the point (x, y) of the view in place. */
    public void zoomTo(float scale, float x, float y) {
        zoomBy(scale / getScaleFactor(), x, y);
    }

    private void zoomBy(float factor, float x, float y) {
        float target = Math.max(1f, Math.min(MAX_SCALE, getScaleFactor() * factor));
        factor = target / getScaleFactor();
        mTransform.postScale(factor, factor, x, y);
        limitTranslation();
        invalidate();
    }

    /** Keeps the zoomed picture covering the view. */
    private void limitTranslation() {
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        mTransform.mapRect(r);
        float dx = 0, dy = 0;
        if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }
        if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }
        mTransform.postTranslate(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saved = canvas.save();
        canvas.concat(mTransform);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && getScaleFactor() > 1f) {
                    mTransform.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    limitTranslation();
                    invalidate();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        if (getParent() != null && !mAllowTouchInterceptionWhileZoomed && getScaleFactor() > 1f) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }
}
