/*
 * Draws a horizontal slider with a rounded track, the filled part up to the thumb, and a
 * two-circle thumb, with no value label. The thumb's x position in mPositionX holds the value
 * state. Touches inside the drag bounds move it, setValue maps a value to it, and getValue derives
 * the integer from it on each call. The view's size comes only from the track length and radii,
 * set from attributes or defaults, never from the parent's measure spec. The listener is told
 * about a changed value on finger-up.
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

public class SeekBarView extends View
{
    private float mShapeCircleRadius = 5f;
    /**
     * Track length used when no attributes are given; with attributes it comes from the length
     * attribute or else from the x250 dimension resource.
     */
    private float mLength = 700f;
    private int mMin = 0;
    private int mMax = 100;
    private int mLastNum = 0;
    private int mBarColorMain = 0xffdddddd;
    private int mBarColorSub = 0xff00a8e2;
    private int mCircleColorMain = 0xffffffff;
    private int mCircleColorSub = 0xff00a8e2;
    private float mCircleRadiusMain = 40f;
    private float mCircleRadiusSub = 35f;
    /**
     * Thumb centre x in view pixels; getValue derives the value from it each call.
     */
    private float mPositionX = 150f;
    /**
     * Index 0 and 1 hold the drag bounds for the thumb centre.
     */
    private float[] mRangeX = new float[3];
    private Paint mBarPaintMain, mBarPaintSub;
    private Paint mCirclePaintMain, mCirclePaintSub;
    private GestureDetector gestureDetector;

    private float offsetX;

    public interface OnValueChangedListener
    {
        public void onValueChanged(int value);
    }

    private OnValueChangedListener mOnValueChangedListener;

    public SeekBarView(Context context) {
        this(context, null);
    }

    public SeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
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
                if (!(e.getX() < mRangeX[0] || e.getX() > mRangeX[1])) {
                    mPositionX = e.getX();
                }

                return true;
            }

        });
    }

    private void initData(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SeekBarView);
            mCircleColorMain = typedArray.getColor(R.styleable.SeekBarView_CircleColorMain, mCircleColorMain);
            mCircleColorSub = typedArray.getColor(R.styleable.SeekBarView_CircleColorSub, mCircleColorSub);
            mCircleRadiusMain = typedArray.getDimension(R.styleable.SeekBarView_CircleRadiusMain, mCircleRadiusMain);
            mCircleRadiusSub = typedArray.getDimension(R.styleable.SeekBarView_CircleRadiusSub, mCircleRadiusSub);
            mBarColorMain = typedArray.getColor(R.styleable.SeekBarView_BarColorMain, mBarColorMain);
            mBarColorSub = typedArray.getColor(R.styleable.SeekBarView_BarColorSub, mBarColorSub);
            mShapeCircleRadius = typedArray.getDimension(R.styleable.SeekBarView_SeekbarViewShapeCircleRadius, mShapeCircleRadius);
            mLength =  typedArray.getDimension(R.styleable.SeekBarView_SeekbarViewlength, getResources().getDimensionPixelOffset(R.dimen.x250));
            typedArray.recycle();

        }
        // The offset and bounds are computed after the attributes are read, so they use the final
        // radius and length.
        offsetX = (mCircleRadiusMain);
        mRangeX[0] = mCircleRadiusMain;
        mRangeX[1] = mLength + (mCircleRadiusMain);

    }

    private void drawBar(Canvas canvas) {

        // The track is centred on half the canvas height. The start cap uses the selected colour
        // and the end cap the unselected one, so each matches the rectangle beside it.
        canvas.drawCircle(mShapeCircleRadius + offsetX, canvas.getHeight() / 2, mShapeCircleRadius, mBarPaintSub);
        canvas.drawCircle(mShapeCircleRadius + mLength + offsetX, canvas.getHeight() / 2, mShapeCircleRadius, mBarPaintMain);
        canvas.drawRect(mShapeCircleRadius + offsetX, canvas.getHeight() / 2 - mShapeCircleRadius, mShapeCircleRadius
                + mLength + offsetX, canvas.getHeight() / 2 + mShapeCircleRadius, mBarPaintMain);
        // The selected rectangle is drawn over the full track and ends at the thumb centre.
        canvas.drawRect(mShapeCircleRadius + offsetX, canvas.getHeight() / 2 - mShapeCircleRadius, mPositionX, canvas
                .getHeight() / 2 + mShapeCircleRadius, mBarPaintSub);

    }

    private void drawPointer(Canvas canvas) {
        // Outline, then a fill of the same radius in the main circle colour, then the inner
        // coloured circle. The paint is mutated, so style and colour are reset on each call.
        mCirclePaintMain.setStyle(Paint.Style.STROKE);
        mCirclePaintMain.setColor(mBarColorMain);
        canvas.drawCircle(mPositionX, canvas.getHeight() / 2, mCircleRadiusMain, mCirclePaintMain);
        mCirclePaintMain.setStyle(Paint.Style.FILL);
        mCirclePaintMain.setColor(mCircleColorMain);
        canvas.drawCircle(mPositionX, canvas.getHeight() / 2, mCircleRadiusMain, mCirclePaintMain);
        canvas.drawCircle(mPositionX, canvas.getHeight() / 2, mCircleRadiusSub, mCirclePaintSub);
    }

    /**
     * Builds new paints from the colour fields; because onDraw calls it each frame, it also resets
     * what drawPointer changes.
     */
    private void initPaint() {
        mBarPaintMain = new Paint();
        mBarPaintSub = new Paint();
        mCirclePaintMain = new Paint();
        mCirclePaintSub = new Paint();
        mBarPaintMain.setAntiAlias(true);
        mBarPaintSub.setAntiAlias(true);
        mCirclePaintMain.setAntiAlias(true);
        mCirclePaintSub.setAntiAlias(true);
        mBarPaintMain.setColor(mBarColorMain);
        mBarPaintSub.setColor(mBarColorSub);
        mCirclePaintMain.setStyle(Paint.Style.STROKE);
        mCirclePaintMain.setColor(mCircleColorMain);
        mCirclePaintSub.setColor(mCircleColorSub);

    }

    public int getValue() {

        // Fraction of the track covered by the thumb: with mLength 700, offsetX 40 and the thumb
        // at 390, it is 0.5, which gives 50 on a 0..100 range.
        float nowvalue = (mPositionX - offsetX) / mLength;
        // Fractions within 0.01 of the end snap to 1, so mMax can be reached despite float error.
        if (1 - nowvalue < 0.01f) {
            nowvalue = 1f;
        }
        int value = (int) (((mMax - mMin) * nowvalue) + mMin);

       return value;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        initPaint();
        drawBar(canvas);
        drawPointer(canvas);
        // The touch handlers do not request a redraw themselves, so this request for another frame
        // is what shows the thumb moving.
        invalidate();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are ignored; with the defaults the view is 700 + 10 + 80 = 790 wide
        // and 80 high.
        int width = (int) (mLength + mShapeCircleRadius * 2 + mCircleRadiusMain * 2);
        int height = (int) (mCircleRadiusMain * 2);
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

    public void setMaxValue(int max) {
        mMax = max;
    }

    public void setMinValue(int min) {
        mMin = min;
    }

    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        // Only the first non-null listener is kept; later calls are ignored.
        if (mOnValueChangedListener == null) {
            mOnValueChangedListener = onValueChangedListener;
        }
    }

    public void setValue(int value) {
        // Values outside the range pin the thumb to an end. The division runs only for mMin <
        // value < mMax, so the divisor is never zero.
        if (value >= mMax)
            mPositionX = mRangeX[1];
        else if (value <= mMin)
            mPositionX = mRangeX[0];
        else {
            mPositionX = ((mLength * (value - mMin)) / (mMax - mMin))
                    + offsetX;

        }

        // The raw value is stored, so the next finger-up compares against it even when it was
        // clamped.
        mLastNum = value;
    }

}
