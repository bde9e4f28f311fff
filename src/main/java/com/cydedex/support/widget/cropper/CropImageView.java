package com.cydedex.support.widget.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView with a rectangle over its picture that the finger moves (inside) or resizes (near a corner).
 * The rectangle is kept as fractions of the picture; getCroppedImageScale gives it in picture pixels of
 * getPicSize (the view's size in full screen, where the picture fills the view), getCroppedImage cuts it
 * out of the bitmap shown.
 */
public class CropImageView extends ImageView {

    private static final float MIN_SIZE = 0.1f;

    private final RectF mCrop = new RectF(0.25f, 0.25f, 0.75f, 0.75f);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint();
    private final float mCornerSlop;
    private boolean mFullScreen;
    private CropTouchStatus mTouchStatus;
    private int mDragCorner = -1;
    private boolean mMoving;
    private float mLastX, mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCornerSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        mBorderPaint.setColor(Color.WHITE);
        mShadePaint.setColor(Color.argb(0x80, 0, 0, 0));
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
        setScaleType(fullScreen ? ScaleType.FIT_XY : ScaleType.FIT_CENTER);
    }

    public void setTouchStatus(CropTouchStatus touchStatus) {
        mTouchStatus = touchStatus;
    }

    /** The rectangle as fractions (0..1) of the picture. */
    public void setDetectionAera(float x, float y, float width, float height) {
        mCrop.set(x, y, Math.min(1f, x + width), Math.min(1f, y + height));
        invalidate();
    }

    /** The picture's rectangle on the view. */
    private RectF pictureRect() {
        Drawable d = getDrawable();
        if (mFullScreen || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return new RectF(0, 0, getWidth(), getHeight());
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    public int[] getPicSize() {
        RectF r = pictureRect();
        return new int[]{Math.round(r.width()), Math.round(r.height())};
    }

    /** x, y, width, height of the rectangle in pixels of getPicSize, or null before the view has a size. */
    public float[] getCroppedImageScale() {
        int[] size = getPicSize();
        if (size[0] <= 0 || size[1] <= 0) {
            return null;
        }
        return new float[]{mCrop.left * size[0], mCrop.top * size[1], mCrop.width() * size[0], mCrop.height() * size[1]};
    }

    /** The part of the shown bitmap under the rectangle, or null when no bitmap is shown. */
    public Bitmap getCroppedImage() {
        Drawable d = getDrawable();
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
            return null;
        }
        Bitmap src = ((BitmapDrawable) d).getBitmap();
        Rect r = new Rect(Math.round(mCrop.left * src.getWidth()), Math.round(mCrop.top * src.getHeight()),
                Math.round(mCrop.right * src.getWidth()), Math.round(mCrop.bottom * src.getHeight()));
        r.intersect(0, 0, src.getWidth(), src.getHeight());
        if (r.width() <= 0 || r.height() <= 0) {
            return null;
        }
        return Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF p = pictureRect();
        RectF c = new RectF(p.left + mCrop.left * p.width(), p.top + mCrop.top * p.height(),
                p.left + mCrop.right * p.width(), p.top + mCrop.bottom * p.height());
        canvas.drawRect(p.left, p.top, p.right, c.top, mShadePaint);
        canvas.drawRect(p.left, c.bottom, p.right, p.bottom, mShadePaint);
        canvas.drawRect(p.left, c.top, c.left, c.bottom, mShadePaint);
        canvas.drawRect(c.right, c.top, p.right, c.bottom, mShadePaint);
        canvas.drawRect(c, mBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF p = pictureRect();
        if (p.width() <= 0 || p.height() <= 0) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                mDragCorner = cornerAt(p, x, y);
                mMoving = mDragCorner < 0 && x >= p.left + mCrop.left * p.width() && x <= p.left + mCrop.right * p.width()
                        && y >= p.top + mCrop.top * p.height() && y <= p.top + mCrop.bottom * p.height();
                mLastX = x;
                mLastY = y;
                if (mTouchStatus != null) {
                    mTouchStatus.onTouchDown();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = (x - mLastX) / p.width(), dy = (y - mLastY) / p.height();
                mLastX = x;
                mLastY = y;
                if (mDragCorner >= 0) {
                    resizeCorner(dx, dy);
                } else if (mMoving) {
                    dx = Math.max(-mCrop.left, Math.min(1f - mCrop.right, dx));
                    dy = Math.max(-mCrop.top, Math.min(1f - mCrop.bottom, dy));
                    mCrop.offset(dx, dy);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                mDragCorner = -1;
                mMoving = false;
                if (mTouchStatus != null) {
                    mTouchStatus.onTouchUp();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, or -1. */
    private int cornerAt(RectF p, float x, float y) {
        float l = p.left + mCrop.left * p.width(), r = p.left + mCrop.right * p.width();
        float t = p.top + mCrop.top * p.height(), b = p.top + mCrop.bottom * p.height();
        float[][] corners = {{l, t}, {r, t}, {r, b}, {l, b}};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[i][0]) <= mCornerSlop && Math.abs(y - corners[i][1]) <= mCornerSlop) {
                return i;
            }
        }
        return -1;
    }

    private void resizeCorner(float dx, float dy) {
        if (mDragCorner == 0 || mDragCorner == 3) {
            mCrop.left = Math.max(0f, Math.min(mCrop.right - MIN_SIZE, mCrop.left + dx));
        } else {
            mCrop.right = Math.min(1f, Math.max(mCrop.left + MIN_SIZE, mCrop.right + dx));
        }
        if (mDragCorner == 0 || mDragCorner == 1) {
            mCrop.top = Math.max(0f, Math.min(mCrop.bottom - MIN_SIZE, mCrop.top + dy));
        } else {
            mCrop.bottom = Math.min(1f, Math.max(mCrop.top + MIN_SIZE, mCrop.bottom + dy));
        }
    }
}
