/*
 * Fills a circle of fixed radius, taken from a dimension resource, at the centre of the view, and
 * overlays a centred arrow drawable while selected. setCircleColor keeps the colour it is given
 * but paints one whose saturation is at least 0.1. setSelected toggles the overlay; both setters
 * trigger a redraw.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

public class CustomCircleView extends View {
    private int mXCenter;
    private int mYCenter;
    /**
     * In pixels and independent of the view size, so a view smaller than the circle clips it.
     */
    private float mRadius;
    private Paint mCirclePaint;//内部圆形画笔
    private Paint mRingPaint;//外圈圆环画笔
    private Paint mInPaint;//内圈圆环画笔
    private int mCircleColor;//圈内圆颜色
    private int mRingColor;//外圈圆环颜色
    private float mStrokeWidth;//圆环宽度
    private float mInStrokeWidth;//内圈圆环宽度
    private int mFlag = 0;
    private float mRingRadius;//圆环半径
    private float mInRingRadius;//内圈圆环半径
    private boolean mSelected = false;

    public CustomCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TasksCompletedView, 0, 0).recycle();
        mRadius = getContext().getResources().getDimension(R.dimen.x16);//半径
        mStrokeWidth = 2.0f;
        mInStrokeWidth = 2.0f;
        mCircleColor = getContext().getResources().getColor(R.color.color_accent);
        mRingColor = getContext().getResources().getColor(R.color.white);
        mRingRadius = mRadius + mStrokeWidth / 2;
        mInRingRadius = mRadius - mStrokeWidth / 2;
    }

    private void initVariable() {
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        mInPaint = new Paint();
        mInPaint.setAntiAlias(true);
        mInPaint.setColor(mRingColor);
        mInPaint.setStyle(Paint.Style.STROKE);
        mInPaint.setStrokeWidth(mInStrokeWidth * 2);
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputed on each draw, so the circle follows any size change.
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;
        canvas.drawCircle(mXCenter, mYCenter, mRadius, mCirclePaint);
        if (mSelected) {
            Drawable drawableArrow = getResources().getDrawable(R.drawable.arrow_custom_circle_view_selected);
            int drawableWidth = drawableArrow.getIntrinsicWidth();
            int drawableHeight = drawableArrow.getIntrinsicHeight();
            int drawableLeft = mXCenter - drawableWidth / 2;
            int drawableTop = mYCenter - drawableHeight / 2;
            // Bounds start at 0,0 and the canvas is moved instead; translating back leaves the
            // canvas as it was for later drawing.
            drawableArrow.setBounds(0, 0, drawableWidth, drawableHeight);
            canvas.translate(drawableLeft, drawableTop);
            drawableArrow.draw(canvas);
            canvas.translate(-drawableLeft, -drawableTop);
        }
    }

    public void setCircleColor(int mCircleColor, int flag) {
        this.mFlag = flag;
        // The field keeps the colour exactly as passed, which getCircleColor returns; the
        // parameter shadows the field, so the adjusted value below reaches only the paint.
        this.mCircleColor = mCircleColor;
        float[] hsv = new float[3];
        Color.colorToHSV(mCircleColor, hsv);
        // Lifts near-grey colours to a faint tint; white, with saturation 0 and hue 0, becomes a
        // pale tint of hue 0.
        if (hsv[1] < 0.1f) {
            hsv[1] = 0.1f;
            mCircleColor = Color.HSVToColor(hsv);
            mCirclePaint.setColor(mCircleColor);
        } else {
            mCirclePaint.setColor(this.mCircleColor);
        }
        // postInvalidate may be called from any thread, while setSelected uses invalidate and
        // needs the UI thread.
        postInvalidate();
    }

    @Override
    public void setSelected(boolean isSelected) {
        // super.setSelected is not called, so View's own selected state does not follow this flag.
        mSelected = isSelected;
        invalidate();
    }
}
