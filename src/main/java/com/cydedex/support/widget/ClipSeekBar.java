/*
 * A horizontal slider whose integer value runs from mStartProgress to mMaxProgress, drawn as a
 * rounded track, a filled part up to the thumb and an optional bitmap thumb. Touches map x to a
 * value in judgePosition, and every change goes through setSelectProgress, which clamps it, may
 * notify the listener and requests a redraw. onDraw rebuilds all geometry in initValues from the
 * size saved by onSizeChanged. The bitmap height sets the vertical layout, and mViewWidth, which
 * touch mapping reads, is only filled during a draw.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;

import java.math.BigDecimal;

/**
 * @Description 自定义拖动进度条。
 */
public class ClipSeekBar extends View {
    private static final String TAG = "ClipSeekBar";

    private static final int DEFAULT_MAX_VALUE = 10;

    private Paint mProgressPaint;
    private Paint mTickBarPaint;

    private RectF mCircleRecf;
    private RectF mTickBarRecf;
    private RectF mProgressRecf;

    /**
     * Optional thumb; its width and height (0 when absent) set the track's end insets and the
     * vertical extent.
     */
    private Bitmap mBitmap;

    /**
     * Copied from mWidth on each draw; judgePosition reads it, so it stays 0 until the first draw.
     */
    private int mViewWidth;

    private int mViewHeight;

    private int mSelectProgress;

    private int mMaxProgress = DEFAULT_MAX_VALUE;

    private int mTickBarColor;

    private int mProgressColor;

    private int mBitmapWidth;

    private int mBitmapHeight;

    /**
     * Thumb centre x in pixels, recomputed on every draw.
     */
    private float mCirclePotionX;

    private float mProgressHeight;

    private int mStartProgress;

    private OnProgressChangeListener mOnProgressChangeListener;

    /**
     * Size from onSizeChanged, the input to each initValues call.
     */
    private int mWidth;

    private int mHeight;

    public ClipSeekBar(Context context) {
        this(context, null);
    }

    public ClipSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * 仅在EXACTLY模式且测量值不小于默认值时使用测量值，否则使用默认值
     */
    private int getMySize(int measureSpec, int size) {
        int measureMode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);

        if (measureMode != View.MeasureSpec.EXACTLY || measureSize < size) {
            return size;
        }
        return measureSize;
    }

    private void getSelectProgressValue(int selectProgress) {
        this.mSelectProgress = selectProgress;
        // E.g. start 2 and max 10: 12 becomes 10, 1 and 2 both become 2, 7 stays.
        if (selectProgress > mMaxProgress) {
            this.mSelectProgress = mMaxProgress;
        } else if (selectProgress <= mStartProgress) {
            this.mSelectProgress = mStartProgress;
        }
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ClipSeekBar);
        mTickBarColor = array.getColor(R.styleable.ClipSeekBar_csb_tickBarColor, getResources().getColor(R.color.orange));
        mProgressHeight = array.getDimensionPixelOffset(R.styleable.ClipSeekBar_csb_progressHeight, 0);
        //默认为白色
        mProgressColor = array.getColor(R.styleable.ClipSeekBar_csb_progressColor, getResources().getColor(R.color.white));
        mSelectProgress = array.getInt(R.styleable.ClipSeekBar_csb_selectProgress, 0);
        mStartProgress = array.getInt(R.styleable.ClipSeekBar_csb_startProgress, 0);
        mMaxProgress = array.getInt(R.styleable.ClipSeekBar_csb_maxProgress, DEFAULT_MAX_VALUE);
        Drawable drawable = array.getDrawable(R.styleable.ClipSeekBar_csb_circleButtonBg);
        if (drawable != null) {
            // The cast requires a BitmapDrawable; any other drawable type throws
            // ClassCastException here.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            mBitmap = bitmapDrawable.getBitmap();
            mBitmapWidth = mBitmap.getWidth();
            mBitmapHeight = mBitmap.getHeight();
        }
        // The paints take their colours now, so the colour attributes must be read before this
        // call.
        initView();
        array.recycle();
    }

    /**
     * 初始化
     */
    private void initValues(int w, int h) {
        mViewWidth = w;
        // Vertical geometry follows the bitmap height, not the view height.
        mViewHeight = mBitmapHeight;
        // Example: w 640, a 40×40 bitmap, progress height 8, range 0–10, value 5 give x 320, track
        // 20..620 by 16..24, fill 20..320, thumb box 300..340 by 0..40; after the widening below,
        // the track spans 0..640 and the fill 0..340.
        mCirclePotionX = ((mSelectProgress - mStartProgress) / (float) (mMaxProgress - mStartProgress)) * w;
        mTickBarRecf.set(mBitmapWidth / 2, (mViewHeight - mProgressHeight) / 2, w - mBitmapWidth / 2, mViewHeight / 2 + mProgressHeight / 2);

        if (mCirclePotionX < mTickBarRecf.left) {//如果进度条滑动到最左边
            mCirclePotionX = mTickBarRecf.left;
        } else if (mCirclePotionX > mTickBarRecf.right) {//如果进度条滑动到最右边
            mCirclePotionX = mTickBarRecf.right;
        }

        mProgressRecf.set(mBitmapWidth / 2, (mViewHeight - mProgressHeight) / 2, mCirclePotionX, mViewHeight / 2 + mProgressHeight / 2);
        mCircleRecf.set(mCirclePotionX - mBitmapWidth / 2, 0, mCirclePotionX + mBitmapWidth / 2, mBitmapHeight);

        // Applied after the thumb is placed, so it stretches the bars without moving the thumb;
        // set() rebuilds both rectangles each call, so these shifts do not pile up across draws.
        mTickBarRecf.left -= 20;
        mTickBarRecf.right += 20;
        mProgressRecf.left -= 20;
        mProgressRecf.right += 20;
    }

    /**
     * 初始创建画笔
     */
    private void initView() {
        mProgressPaint = new Paint();
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setStyle(Paint.Style.FILL);
        mProgressPaint.setAntiAlias(true);

        mTickBarPaint = new Paint();
        mTickBarPaint.setColor(mTickBarColor);
        mTickBarPaint.setStyle(Paint.Style.FILL);
        mTickBarPaint.setAntiAlias(true);

        mTickBarRecf = new RectF();
        mProgressRecf = new RectF();
        mCircleRecf = new RectF();
    }

    private void judgePosition(float potionX) {
        int selectProgress = mSelectProgress;
        // Same half-bitmap inset as the track, measured from the padded edges.
        float minDisaiance = getPaddingLeft() + mBitmapWidth / 2;
        float maxdisatance = mViewWidth - getPaddingRight() - mBitmapWidth / 2;
        if (potionX < minDisaiance) {
            // Gives 0, not the start value; setSelectProgress then clamps it up to mStartProgress.
            selectProgress = 0;
        } else if (potionX > maxdisatance) {
            selectProgress = mMaxProgress;
        } else if (potionX >= minDisaiance && potionX <= maxdisatance) {
            // Maps touch x linearly from this span onto mStartProgress..mMaxProgress, rounding half
            // up. With a span of 20 to 620, start 0, max 10 and x 350, this gives 5.5, rounded to 6.
            double result = mStartProgress + ((potionX - minDisaiance) / (maxdisatance - minDisaiance)) * (mMaxProgress - mStartProgress);
            selectProgress = new BigDecimal(result).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        }

        // Only a changed value calls setSelectProgress, so a drag notifies once per step, not once
        // per move event.
        if (selectProgress != mSelectProgress)
            setSelectProgress(selectProgress, true);
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    public int getSelectProgress() {
        return mSelectProgress;
    }

    public int getStartProgress() {
        return mStartProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initValues(mWidth, mHeight);
        canvas.drawRoundRect(mTickBarRecf, mProgressHeight / 2, mProgressHeight / 2, mTickBarPaint);
        // At or below the start value no fill is drawn.
        if (mSelectProgress > mStartProgress) {
            // The layer is bounded by the fill rectangle, so only the part of the rounded track
            // inside it survives; SRC_ATOP then paints the rectangle only where the track already
            // drew, keeping its rounded left end.
            int count = canvas.saveLayer(mProgressRecf, mProgressPaint, Canvas.ALL_SAVE_FLAG);
            canvas.drawRoundRect(mTickBarRecf, mProgressHeight / 2, mProgressHeight / 2, mProgressPaint);
            mProgressPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(mProgressRecf, mProgressPaint);
            // Reset before the thumb is drawn with this same paint, otherwise the bitmap would
            // also be composited in SRC_ATOP mode.
            mProgressPaint.setXfermode(null);
            canvas.restoreToCount(count);
        }
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap, mCircleRecf.centerX() - mBitmapWidth / 2, mCircleRecf.centerY() - mBitmapHeight / 2, mProgressPaint);
    }

    /**
     * 重写onMeasure方法并直接调用setMeasuredDimension()设置view的宽高
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A default of 0 means any exact width is used and wrap_content width gives 0; height
        // under wrap_content or below the bitmap height falls back to the bitmap height.
        int width = getMySize(widthMeasureSpec, 0);
        int height = getMySize(heightMeasureSpec, mBitmapHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // Stops a scrolling parent from taking over the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);

        float potionX = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                judgePosition(potionX);
                return true;
            case MotionEvent.ACTION_MOVE:
                judgePosition(potionX);
                return true;
            case MotionEvent.ACTION_UP:
                // Reports the current value even if unchanged, so a drag ends with one final
                // callback after any per-step ones.
                if (mOnProgressChangeListener != null) {
                    mOnProgressChangeListener.onChange(mSelectProgress);
                }
                return true;
        }
        // Other actions, such as CANCEL, go to the default View handling.
        return super.onTouchEvent(event);
    }

    public void setMaxProgress(int mMaxProgressValue) {
        // Stores only; the current value is not re-clamped until the next setSelectProgress.
        this.mMaxProgress = mMaxProgressValue;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener onProgressChangeListener) {
        this.mOnProgressChangeListener = onProgressChangeListener;
    }

    public void setProgress(int selectProgress, int maxProgress) {
        // Max is set first so the clamp uses the new upper bound.
        this.mMaxProgress = maxProgress;
        setSelectProgress(selectProgress);
    }

    public void setSelectProgress(int selectProgress) {
        setSelectProgress(selectProgress, true);
    }

    /**
     * 设置进度条的进度值，并且选择是否将进度变换话数值回调获取设置外部监听接口
     *
     * @param selectProgress 被选值进度条值，并重绘进度条
     * @param isAction       是否回调
     */
    public void setSelectProgress(int selectProgress, boolean isAction) {

        // Clamped first so the listener and the next draw both see the bounded value.
        getSelectProgressValue(selectProgress);

        if (this.mOnProgressChangeListener != null && isAction) {
            mOnProgressChangeListener.onChange(mSelectProgress);
        }
        invalidate();
    }

    /**
     * @Description 进度条数据改变事件
     */
    public interface OnProgressChangeListener {

        /**
         * 当进度变化后调用
         *
         * @param currentSelectProgress 当前进度值
         */
        void onChange(int currentSelectProgress);
    }
}
