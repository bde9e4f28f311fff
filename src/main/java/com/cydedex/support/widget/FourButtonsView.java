/*
 * A four-stop horizontal selector: onDraw paints a gray track with four gray dots, then a
 * three-ring knob, then four labels under the dots. onTouchEvent keeps the finger x in mStartX.
 * While a press that started inside the track is held, the knob follows mStartX. On release or
 * cancel, handleActionUp snaps the knob to one of four stops using midpoints, stores the index in
 * mClickPosition and reports it to the listener. drawBackground rebuilds the label points and hit
 * rectangles on every draw, so checkRects finds nothing before the first draw, and setPosition
 * only redraws without notifying anyone.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;


import com.cydedex.AppResources;

import java.util.ArrayList;

public class FourButtonsView extends View {

    /**
     * @Fields mBgPaint : 背景画笔
     */
    private Paint mBgPaint;
    /**
     * @Fields mFgPaint : 前景画笔
     */
    private Paint mFgPaint;
    /**
     * @Fields mTextPaint : text画笔
     */
    private Paint mTextPaint;
    /**
     * @Fields mSelectPaint : 选中画笔
     */
    private Paint mSelectPaint;

    /**
     * @Fields mBgDiameter : 背景画圆直径
     */
    private int mBgDiameter;
    /**
     * @Fields mSelectDiameter1 : 采用空心圆效果
     * <p>
     * 最外层圆直径
     */
    private int mSelectDiameter1;
    /**
     * @Fields mSelectDiameter2 : 采用空心圆效果
     * <p>
     * 中间层圆直径
     */
    private int mSelectDiameter2;
    /**
     * @Fields mSelectDiameter3 : 采用空心圆效果
     * <p>
     * 最里面层圆直径
     */
    private int mSelectDiameter3;
    /**
     * @Fields mBarWidth : 连接线宽度
     */
    private int mBarWidth;
    /**
     * @Fields mBgCircleRadius : 背景圆半径
     */
    private float mBgCircleRadius;
    /**
     * @Fields mSelectRadius1 : 最外层圆半径
     */
    private float mSelectRadius1;
    /**
     * @Fields mSelectRadius2 : 中间层圆半径
     */
    private float mSelectRadius2;
    /**
     * @Fields mSelectRadius3 : 最里面层圆半径
     */
    private float mSelectRadius3;
    /**
     * @Fields mHalfBarWidth : 连接条半宽度
     */
    private float mHalfBarWidth;
    /**
     * @Fields mSelectCenterX : 当前选中的圆心X值
     */
    private float mSelectCenterX;
    /**
     * @Fields mSelectCenterY : 当前选中的圆心Y值
     */
    private float mSelectCenterY;
    /**
     * @Fields mLeftCirleCenterX : 左端圆心X值
     */
    private float mLeftCirleCenterX;
    /**
     * @Fields mLeftCirleCenterY : 左端圆心Y值
     */
    private float mLeftCirleCenterY;
    /**
     * @Fields mTexts : 底端文字内容(4个)
     */
    private String[] mTexts;
    /**
     * @Fields mHorizontalPadding : 左右空余padding
     */
    private float mHorizontalPadding;
    /**
     * @Fields mStartX : 手指当前按住的x坐标
     */
    private float mStartX;
    /**
     * @Fields mClickPosition : 当前点击位置
     */
    private int mClickPosition;

    //底端文字所在坐标
    private PointF[] mTextPositionPoints = new PointF[4];

    /**
     * One square per stop, each of side twice the outer knob radius, rebuilt by
     * calculateClickedBounds on every draw; it stays null until the first draw.
     */
    private ArrayList<RectF> mClickRectFs;

    /**
     * @Fields mTouchSlop : 滑动处理阈值
     */
    private int mTouchSlop;

    /**
     * Receives the stop index 0 to 3: from handleActionUp on every valid release, and from
     * checkRects only when the stop changes.
     */
    private OnButtonClickListener mOnButtonClickListener;


    /**
     * @Fields mIsDragging : 是否拖动了选择
     */
    private boolean mIsDragging = false;
    /**
     * @Fields mIsValidTouch : 触点是否有效
     */
    private boolean mIsValidTouch = false;

    public interface OnButtonClickListener {
        void onClick(int position);
    }


    public FourButtonsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FourButtonsView(Context context) {
        this(context, null);
    }

    /**
     * Only the first three labels come from XML; the fourth is a literal. The left stop is inset
     * by the padding plus the outer knob radius, and the track row sits one outer radius below the
     * top, so the full knob fits. For example, a 66 px outer diameter and 40 px padding put the
     * left stop at (73, 33).
     */
    public FourButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getString yields null for an attribute that is not set, and drawText later turns such
        // entries into an empty string.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, AppResources.styleable.ThreeButtonsView);
        mTexts = new String[]{
                mTypedArray.getString(AppResources.styleable.ThreeButtonsView_text_button_one),
                mTypedArray.getString(AppResources.styleable.ThreeButtonsView_text_button_two),
                mTypedArray.getString(AppResources.styleable.ThreeButtonsView_text_button_three),
                "10Min"
        };
        // Recycled only after all three strings are read; reading after recycle is not allowed.
        mTypedArray.recycle();

        Resources res = getResources();
        mBgDiameter = res.getDimensionPixelSize(AppResources.dimen.x16);
        mSelectDiameter1 = res.getDimensionPixelSize(AppResources.dimen.x33);
        mSelectDiameter2 = res.getDimensionPixelSize(AppResources.dimen.x32);
        mSelectDiameter3 = res.getDimensionPixelSize(AppResources.dimen.x28);
        mBarWidth = res.getDimensionPixelSize(AppResources.dimen.x6);
        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgPaint.setColor(res.getColor(AppResources.color.gray_11));
        mFgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFgPaint.setColor(res.getColor(AppResources.color.white));
        mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectPaint.setColor(res.getColor(AppResources.color.color_accent));
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(res.getColor(AppResources.color.black));
        mTextPaint.setTextSize(res.getDimension(AppResources.dimen.text_size_26));
        mHorizontalPadding = res.getDimension(AppResources.dimen.x20);

        mSelectRadius1 = mSelectDiameter1 * 1.0f / 2;
        mSelectRadius2 = mSelectDiameter2 * 1.0f / 2;
        mSelectRadius3 = mSelectDiameter3 * 1.0f / 2;
        mLeftCirleCenterX = mHorizontalPadding + mSelectRadius1;
        mLeftCirleCenterY = mSelectRadius1;

        mBgCircleRadius = mBgDiameter * 1.0f / 2;
        mHalfBarWidth = mBarWidth * 1.0f / 2;
        // The knob starts on the left stop, which matches mClickPosition's default of 0.
        mSelectCenterX = mLeftCirleCenterX;
        mSelectCenterY = mLeftCirleCenterY;
        // Used in ACTION_MOVE: a drag starts only once the finger moves farther than this from the
        // press point.
        mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    /**
     * The two inner dots sit one background radius inside the thirds of the width. With a width of
     * 900 and a radius of 8 they land at 308 and 592, while the inner labels are centered on 300
     * and 600.
     */
    private void drawBackground(Canvas canvas) {
        //绘制左端圆
        canvas.drawCircle(mLeftCirleCenterX, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);
        //绘制中间圆
        canvas.drawCircle(getWidth() * 1.0f / 3 + mBgCircleRadius, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);
        canvas.drawCircle(getWidth() * 1.0f / 3 * 2 - mBgCircleRadius, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);
        //绘制右端圆
        canvas.drawCircle(getWidth() - mLeftCirleCenterX, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);
        //绘制连接线
        canvas.drawRect(mLeftCirleCenterX, mLeftCirleCenterY - mHalfBarWidth, getWidth() - mLeftCirleCenterX, mLeftCirleCenterY + mHalfBarWidth, mBgPaint);
        /******初始化底端文字位置*********/
        mTextPositionPoints[0] = new PointF(mLeftCirleCenterX, getHeight());
        mTextPositionPoints[1] = new PointF(getWidth() * 1.0f / 3, getHeight());
        mTextPositionPoints[2] = new PointF(getWidth() * 1.0f / 3 * 2, getHeight());
        mTextPositionPoints[3] = new PointF(getWidth() - mLeftCirleCenterX, getHeight());

        // Recomputed on every draw, so the hit areas follow size changes without an onSizeChanged
        // hook.
        calculateClickedBounds(mTextPositionPoints);
    }

    /**
     * The three rings are drawn largest first, so each smaller disc covers the middle of the one
     * before it: a gray rim, a white ring and an accent core.
     */
    private void drawSelectedCircle(Canvas canvas) {
        if (mIsDragging || mIsValidTouch) {
            // The clamp writes back into mStartX itself, so a release past either end is snapped
            // from the end stop's x.
            if (mStartX < mLeftCirleCenterX)
                mStartX = mLeftCirleCenterX;
            if (mStartX > getWidth() - mLeftCirleCenterX)
                mStartX = getWidth() - mLeftCirleCenterX;

            //如果按钮被按住
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius1, mBgPaint);
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius2, mFgPaint);
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius3, mSelectPaint);

        } else {
            // Values outside 0 to 3 fall to default and leave mSelectCenterX where it was, so
            // setPosition(7) shows the previous stop.
            switch (mClickPosition) {
                case 0:
                    mSelectCenterX = mLeftCirleCenterX;
                    break;
                case 1:
                    mSelectCenterX = getWidth() * 1.0f / 3 + mSelectRadius3;
                    break;
                case 2:
                    mSelectCenterX = getWidth() * 1.0f / 3 * 2 - mSelectRadius3;
                    break;
                case 3:
                    mSelectCenterX = getWidth() - mLeftCirleCenterX;
                    break;
                default:
                    break;
            }

            //如果按钮释放，则选中按钮移动到对应位置
            canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius1, mBgPaint);
            canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius2, mFgPaint);
            canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius3, mSelectPaint);

        }
    }

    /**
     * Boundaries are each stop plus half of (width − 2·innerRadius)/3. With a width of 900, an
     * inner radius of 14 and a left stop at 73, the half-segment is 145.3. That gives boundaries
     * of 218.3, 459.3 and 731.3, so a release at x = 500 selects stop 2.
     */
    private void handleActionUp() {
        float pos1 = mLeftCirleCenterX;
        float pos2 = getWidth() * 1.0f / 3 + mSelectRadius3;
        float pos3 = getWidth() * 1.0f / 3 * 2 - mSelectRadius3;
        float middleValue1 = pos1 + (getWidth() - mSelectRadius3 * 2) / 3 / 2;
        float middleValue2 = pos2 + (getWidth() - mSelectRadius3 * 2) / 3 / 2;
        float middleValue3 = pos3 + (getWidth() - mSelectRadius3 * 2) / 3 / 2;

        mClickPosition = 0;

        //根据当前x值判定所在方位
        if (mStartX < middleValue1) {
            mClickPosition = 0;
        } else if (mStartX < middleValue2) {
            mClickPosition = 1;
        } else if (mStartX < middleValue3) {
            mClickPosition = 2;
        } else
            mClickPosition = 3;

        // Fires on every valid release, even when the stop is unchanged.
        if (mOnButtonClickListener != null)
            mOnButtonClickListener.onClick(mClickPosition);
    }

    /**
     * 计算底端文字部分的点击区域
     */
    public void calculateClickedBounds(PointF[] pointFs) {
        mClickRectFs = new ArrayList<RectF>();
        for (int i = 0; i < pointFs.length; i++) {
            PointF pointF = pointFs[i];
            RectF rectF = new RectF(pointF.x - mSelectRadius1, mLeftCirleCenterY - mSelectRadius1, pointF.x + mSelectRadius1, mLeftCirleCenterY + mSelectRadius1);
            mClickRectFs.add(rectF);
        }
    }

    /**
     * 判断按下的点是否位于按钮区域中
     */
    public boolean checkRects(MotionEvent event) {
        if (mClickRectFs != null && mClickRectFs.size() > 0) {
            for (int i = 0; i < mClickRectFs.size(); i++) {
                RectF rectF = mClickRectFs.get(i);
                if (rectF.contains(event.getX() + 0.5f, event.getY() + 0.5f)
                        && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    if (mClickPosition != i) {
                        setPosition(i);
                        if (mOnButtonClickListener != null)
                            mOnButtonClickListener.onClick(i);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * ascent is negative, so textHeight is usually negative and the baseline sits above the bottom
     * edge. For example, ascent −24 and descent 6 give −18, a baseline 6 px above the bottom. Each
     * label is centered on its point by subtracting half its measured width.
     */
    public void drawText(Canvas canvas) {
        for (int i = 0; i < mTexts.length; i++) {

            if (mTexts[i] == null) mTexts[i] = "";

            float textWidth = mTextPaint.measureText(mTexts[i]);
            float textHeight = mTextPaint.descent() + mTextPaint.ascent();

            canvas.drawText(mTexts[i], mTextPositionPoints[i].x - textWidth / 2, mTextPositionPoints[i].y + textHeight / 3, mTextPaint);
        }
    }

    public int getPosition() {
        return mClickPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawSelectedCircle(canvas);
        drawText(canvas);
    }

    /**
     * Width is the offered size for AT_MOST or EXACTLY and 0 when UNSPECIFIED. Height is capped at
     * the x54 dimension even under EXACTLY, and falls back to that dimension when unspecified.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int wrapHeight = getResources().getDimensionPixelOffset(AppResources.dimen.x54);
        int mWidth = widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY ? widthSize : 0;
        int mHeight = heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY ? Math.min(heightSize, getResources().getDimensionPixelOffset(AppResources.dimen.x54)) : wrapHeight;

        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Every event asks the parent not to intercept, so a scrolling container cannot take a
     * horizontal drag away from the slider.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //告诉父控件不要拦截子控件的逻辑
        getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getX();
                mIsDragging = false;
                //判定触点有效性
                mIsValidTouch = (mStartX > mLeftCirleCenterX - mSelectRadius1
                        && mStartX < getWidth() - mLeftCirleCenterX + mSelectRadius1);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = event.getX();
                // Until dragging starts, mStartX still holds the press x, so the slop test
                // measures the total distance from the press. After that, mStartX follows the
                // finger.
                float deltaX = mStartX - currentX;

                if (!mIsDragging && mIsValidTouch) {
                    if (Math.abs(deltaX) > mTouchSlop)
                        mIsDragging = true;
                }
                if (mIsDragging) {
                    mStartX = currentX;
                    invalidate();
                }
                break;
            // Cancel falls through into the release code on purpose, so a cancelled gesture still
            // snaps the knob and notifies the listener.
            case MotionEvent.ACTION_CANCEL:
                //直接修改标识，并调用UP中的代码，为了顺序执行
            case MotionEvent.ACTION_UP:
                // The flag is cleared before handleActionUp and the redraw, so drawSelectedCircle
                // takes the snapped-stop branch rather than drawing at the finger.
                boolean wasValidTouch = mIsValidTouch;
                mIsValidTouch = false;
                if (mIsDragging) {
                    mIsDragging = false;
                }
                if (wasValidTouch)
                    handleActionUp();
                invalidate();
                break;
            // Other actions, such as extra pointers, are consumed without changing state.
            default:
                return true;
        }
        return true;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.mOnButtonClickListener = onButtonClickListener;
    }

    /**
     * No range check; see the default case in drawSelectedCircle for values outside 0 to 3.
     */
    public void setPosition(int position) {
        mClickPosition = position;
        invalidate();
    }
}
