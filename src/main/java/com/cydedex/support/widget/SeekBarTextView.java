/*
 * Draws a horizontal slider with a rounded track, the filled part of the track up to the thumb, a
 * two-circle thumb, and the current value with a percent sign printed under the thumb. The thumb's
 * x position in mPositionX is the only stored state for the value. Touch-down and drag inside the
 * allowed bounds move it, setValue maps a value to it, and getValue turns it back into an integer
 * on each call. onMeasure derives the track length from the parent's width, reruns updateRange,
 * and puts the thumb back at mLastNum. The listener is told about the value on finger-up.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;

public class SeekBarTextView extends View
{
    /**
     * Radius of the round end caps; the track is twice this thick.
     */
    private float mShapeCircleRadius = 5f;
    private float mLength = 0;
    private int mMin = 0;
    private int mMax = 100;
    /**
     * Last value given to setValue or reported to the listener; onMeasure restores the thumb from
     * it and the finger-up check compares against it.
     */
    private int mLastNum = 0;
    private int mBarColorMain = 0xffdddddd;
    private int mBarColorSub = 0xff00a8e2;
    private int mCircleColorMain = 0xffffffff;
    private int mCircleColorSub = 0xff00a8e2;

    private float mCircleRadiusMain = 40f;
    private float mCircleRadiusSub = 35f;
    /**
     * Thumb centre x in view pixels; getValue derives the current value from it each time it is
     * called.
     */
    private float mPositionX = 150f;
    /**
     * Index 0 and 1 hold the lowest and highest x a touch may move the thumb to; updateRange sets
     * them from mCircleRadiusMain and mLength.
     */
    private float[] mRangeX = new float[3];
    private Paint mBarPaintMain, mBarPaintSub;
    private Paint mCirclePaintMain, mCirclePaintSub;
    private GestureDetector gestureDetector;

    /**
     * Left inset of the value scale, equal to mCircleRadiusMain, so the thumb at mMin sits fully
     * inside the view.
     */
    private float offsetX;


    private Paint mProgressPaint;
    private int mProgressTextSize = 40;
    private int mProgressTextMargin = 20;

    public interface OnValueChangedListener
    {
        public void onValueChanged(int value);
    }

    private OnValueChangedListener mOnValueChangedListener;

    public SeekBarTextView(Context context) {
        this(context, null);
    }

    public SeekBarTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Paints get the default colours here, but onDraw rebuilds them every frame, so colours that
     * initData reads afterwards still reach the drawing.
     */
    public SeekBarTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
        initData(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e)
            {

            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {

                // A drag point outside [mRangeX[0], mRangeX[1]] leaves the thumb where it was
                // instead of clamping it to the nearer end.
                if (!(e2.getX() < mRangeX[0] || e2.getX() > mRangeX[1])) {
                    mPositionX = e2.getX();
                }

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e)
            {
                // The same bounds check on the first touch lets a tap inside the range jump the
                // thumb straight to the finger.
                if (!(e.getX() < mRangeX[0] || e.getX() > mRangeX[1])) {
                    mPositionX = e.getX();
                }

                return true;
            }

        });
    }


    private void initData(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Reads the SeekBarView styleable; each attribute falls back to the field's current
            // default when it is absent.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SeekBarView);
            mCircleColorMain = typedArray.getColor(R.styleable.SeekBarView_CircleColorMain, mCircleColorMain);
            mCircleColorSub = typedArray.getColor(R.styleable.SeekBarView_CircleColorSub, mCircleColorSub);
            mCircleRadiusMain = typedArray.getDimension(R.styleable.SeekBarView_CircleRadiusMain, mCircleRadiusMain);
            mCircleRadiusSub = typedArray.getDimension(R.styleable.SeekBarView_CircleRadiusSub, mCircleRadiusSub);
            mBarColorMain = typedArray.getColor(R.styleable.SeekBarView_BarColorMain, mBarColorMain);
            mBarColorSub = typedArray.getColor(R.styleable.SeekBarView_BarColorSub, mBarColorSub);
            mShapeCircleRadius = typedArray.getDimension(R.styleable.SeekBarView_SeekbarViewShapeCircleRadius, mShapeCircleRadius);
            // onMeasure replaces this with a length from the measured width, so it only holds until
            // the first measure.
            mLength =  typedArray.getDimension(R.styleable.SeekBarView_SeekbarViewlength, mLength);
            typedArray.recycle();

        }
        // Runs even without attributes, so the drag range and offset match the default radius and
        // length.
        updateRange();

    }

    /**
     * 绘制进度条
     * 用两个矩形绘制进度条：整条底色和已选中部分，两端为圆形
     *
     * @param canvas
     */
    private void drawBar(Canvas canvas) {
        // The track's vertical centre lies in the space above the value text. The text height is
        // taken off the canvas height before halving, so a 160-pixel canvas with 47-pixel text
        // gives 56.5.
        float centerY = (canvas.getHeight() - getTextHeight()) / 2f;
        //绘制起点的圆，使用选中部分的颜色
        canvas.drawCircle(mShapeCircleRadius + offsetX, centerY, mShapeCircleRadius, mBarPaintSub);
        //绘制终点的圆，使用未选中部分的颜色
        canvas.drawCircle(mShapeCircleRadius + mLength + offsetX, centerY, mShapeCircleRadius, mBarPaintMain);
        //绘制未选中部分矩形
        canvas.drawRect(mShapeCircleRadius + offsetX, centerY - mShapeCircleRadius, mShapeCircleRadius
                + mLength + offsetX, centerY + mShapeCircleRadius, mBarPaintMain);
        //绘制选中部分矩形
        canvas.drawRect(mShapeCircleRadius + offsetX, centerY - mShapeCircleRadius, mPositionX, centerY
                + mShapeCircleRadius, mBarPaintSub);

    }

    /**
     * 绘制圆心
     *
     * @param canvas
     */

    private void drawPointer(Canvas canvas) {
        float centerY = (canvas.getHeight() - getTextHeight()) / 2f;
        // Outline first, then a fill in the main circle colour of the same radius over its inner
        // half, then the smaller coloured circle. The paint is mutated, so style and colour are
        // set on every call.
        mCirclePaintMain.setStyle(Paint.Style.STROKE);
        mCirclePaintMain.setColor(mBarColorMain);
        canvas.drawCircle(mPositionX, centerY, mCircleRadiusMain, mCirclePaintMain);
        mCirclePaintMain.setStyle(Paint.Style.FILL);
        mCirclePaintMain.setColor(mCircleColorMain);
        canvas.drawCircle(mPositionX, centerY, mCircleRadiusMain, mCirclePaintMain);
        canvas.drawCircle(mPositionX, centerY, mCircleRadiusSub, mCirclePaintSub);
    }


    /**
     * 绘制进度比例
     * @param canvas
     */
    private void drawProgress(Canvas canvas){
        float centerY = (canvas.getHeight() - getTextHeight()) / 2f;

        mProgressPaint.setColor(mBarColorMain);
        mProgressPaint.setTextSize(mProgressTextSize);
        mProgressPaint.setStyle(Paint.Style.FILL);

        // The label is the integer from getValue followed by a percent sign, whatever mMin and
        // mMax are.
        String str = getValue() + "%";
        float width = mProgressPaint.measureText(str);

        // The text is centred on the thumb. Its baseline sits one thumb radius plus
        // mProgressTextMargin below the track centre, plus half the text height.
        canvas.drawText( str, mPositionX  - width / 2, centerY  +  mCircleRadiusMain + mProgressTextMargin + getTextHeight()/2f, mProgressPaint);
    }


    /**
     * The height comes from the paint's font metrics (bottom minus top); before mProgressPaint
     * exists it falls back to the text size in pixels.
     */
    private float getTextHeight(){
        float textHeight = mProgressTextSize;

        if(null != mProgressPaint){

            Paint.FontMetrics f = mProgressPaint.getFontMetrics();
            textHeight = f.bottom - f.top;
        }

        return textHeight;
    }

    /**
     * Creates new anti-aliased paints from the colour fields, so colour fields changed later take
     * effect on the next draw.
     */
    private void initPaint() {
        mBarPaintMain = new Paint();
        mBarPaintSub = new Paint();
        mCirclePaintMain = new Paint();
        mCirclePaintSub = new Paint();

        mProgressPaint = new Paint();

        mBarPaintMain.setAntiAlias(true);
        mBarPaintSub.setAntiAlias(true);
        mCirclePaintMain.setAntiAlias(true);
        mCirclePaintSub.setAntiAlias(true);

        mProgressPaint.setAntiAlias(true);

        mBarPaintMain.setColor(mBarColorMain);
        mBarPaintSub.setColor(mBarColorSub);
        mCirclePaintMain.setStyle(Paint.Style.STROKE);
        mCirclePaintMain.setColor(mCircleColorMain);
        mCirclePaintSub.setColor(mCircleColorSub);


        mProgressPaint.setColor(mBarColorMain);
        mProgressPaint.setTextSize(mProgressTextSize);
        mProgressPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 根据Mode来设置View宽高
     *
     * @param measureSpec
     * @return
     */
    private int measureSpec(int measureSpec) {
        // EXACTLY and AT_MOST both yield the spec size; UNSPECIFIED yields 0, which onMeasure
        // turns into a zero-length track.
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST) {
            result = size;

        }

        return result;
    }

    /**
     * Must run whenever mLength or mCircleRadiusMain changes, since the touch bounds, getValue and
     * setValue all read offsetX and mRangeX.
     */
    private void updateRange() {
        offsetX = (mCircleRadiusMain);
        mRangeX[0] = mCircleRadiusMain;
        mRangeX[1] = mLength + (mCircleRadiusMain);

    }

    /**
     * 获取当前的进度
     *
     * @return
     */
    public int getValue() {

        // Fraction of the track covered by the thumb. With mLength 600, offsetX 40 and the thumb
        // at 340 it is 300/600 = 0.5, which gives 50 on a 0..100 range.
        float nowvalue = (mPositionX - offsetX) / mLength;
        // Fractions within 0.01 of the end snap to 1, so a thumb at 637 (0.995) reports mMax
        // rather than 99.
        if (1 - nowvalue < 0.01f) {
            nowvalue = 1f;
        }
        // The int cast truncates toward zero, so positive results round down.
        int value = (int) (((mMax - mMin) * nowvalue) + mMin);

       return value;

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Rebuilding the paints undoes the style and colour changes that drawPointer makes to
        // mCirclePaintMain.
        initPaint();
        drawBar(canvas);
        drawPointer(canvas);
        drawProgress(canvas);
        // The touch handlers only change mPositionX without requesting a redraw, so this request
        // for another frame is what makes a drag appear on screen.
        invalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For an exact width of 800 with radii 5 and 40, the track length is 800 - 10 - 80 = 710.
        int width = measureSpec(widthMeasureSpec);
        // The parent's width less both end caps and the thumb diameter becomes the bar length; the
        // range is then redone and the thumb put back at the last value on the new scale.
        mLength = Math.max(0, width - mShapeCircleRadius * 2 - mCircleRadiusMain * 2);
        updateRange();
        setValue(mLastNum);

        // The width is rebuilt from the clamped length, so an UNSPECIFIED spec yields 90 pixels
        // with the default radii rather than 0.
        width = (int) (mLength + mShapeCircleRadius * 2 + mCircleRadiusMain * 2);

        // Room for the thumb diameter, the text height, and a margin above and below the text.
        int height = (int) (mCircleRadiusMain * 2  + getTextHeight() + mProgressTextMargin * 2);
        setMeasuredDimension(width, height);
    }




    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Every event except the finger lift goes to the gesture detector; the lift only settles
        // the value.
        if (action != MotionEvent.ACTION_UP) {
            gestureDetector.onTouchEvent(event);
        } else if (mOnValueChangedListener != null && getValue() != mLastNum) {
            mOnValueChangedListener.onValueChanged(getValue());
            mLastNum = getValue();
        }
        return true;

    }

    /**
     * Only stores the bound and leaves the thumb in place, so getValue reads the same position on
     * the new scale.
     */
    public void setMaxValue(int max) {
        mMax = max;
    }

    public void setMinValue(int min) {
        mMin = min;
    }

    public void setOnValueChangedListener(
            OnValueChangedListener onValueChangedListener) {
        // Only the first non-null listener is kept; later calls are ignored once one is set.
        if (mOnValueChangedListener == null) {
            mOnValueChangedListener = onValueChangedListener;
        }
    }

    public void setValue(int value) {
        // Out-of-range values pin the thumb to an end of the drag range. The division is reached
        // only for mMin < value < mMax, so mMax - mMin is at least 2 and never zero.
        if (value >= mMax)
            mPositionX = mRangeX[1];
        else if (value <= mMin)
            mPositionX = mRangeX[0];
        else {
            // With mLength 600, a 0..100 range and value 25, this gives 150 + 40 = 190.
            mPositionX = ((mLength * (value - mMin)) / (mMax - mMin))
                    + offsetX;

        }

        // The unclamped value is stored, and onMeasure later passes it back through this same
        // clamping.
        mLastNum = value;
    }

}
