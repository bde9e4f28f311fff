/*
 * Draws a horizontal row of equal circles, one per string in data, with each string centred in its
 * circle, and reports which circle a finger lifts over. onMeasure sizes every circle from the
 * measured width and the number of strings. onDraw paints the circles and rebuilds one hit Region
 * per circle, and onTouchEvent tests the lift point against those regions. A tap only calls the
 * listener; the highlight moves only through setSelect.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;

import java.util.ArrayList;

import app.util2.DisplayUtil;

/**
 * 一排可点击选中的圆形按钮，圆内显示文字
 */
public class CircularView extends View {

    /**
     * 圆形半径
     */
    private float radius;
    /**
     * 圆形Y轴中心
     */
    private float center_Y;
    /**
     * 控件的宽高和选中位置
     */
    private int mWidth, mHeight, select = 0;
    /**
     * 圆背景颜色
     */
    private int bgColor;
    /**
     * 选中后的圆背景颜色
     */
    private int selectBgColor;
    /**
     * 圆内部字体大小和颜色
     */
    private int tvSize, tvColor, selectTvColor;

    /**
     * 圆内部字体显示内容
     */
    private String[] data;
    /**
     * 设置间隔
     */
    private static final float INTERVAL = 50.0f;

    private Paint mPaint, tvPaint;
    private Paint.FontMetricsInt fontMetrics;

    /**
     * One hit area per circle in data order, so a list index is also an index into data.
     */
    private ArrayList<Region> regions = new ArrayList<>();

    private CircularClick circularClick;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        // Clearing first keeps exactly data.length entries however often the view redraws.
        regions.clear();
        float cx;
        for (int i = 0; i < data.length; i++) {
            // Circle i has i+1 gaps before it; e.g. width 1000 and three strings give radius
            // 133.33, so circle 0 is centred at 183.33 and circle 2 ends at 950, leaving the last
            // 50 px gap.
            float v = (i + 1) * INTERVAL;
            cx = i * 2 * radius;
            if (select == i) {
                mPaint.setColor(selectBgColor);
                tvPaint.setColor(selectTvColor);
            } else {
                mPaint.setColor(bgColor);
                tvPaint.setColor(tvColor);
            }
            // Circle and text share the x centre; the baseline below sits (bottom − top)/2 −
            // bottom under center_Y, e.g. top −40 and bottom 10 put it 15 px down, so the glyph
            // box runs from 25 above to 25 below the centre.
            canvas.drawCircle(this.radius + cx + v, center_Y, this.radius, mPaint);
            Rect mBound = new Rect();
            mPaint.getTextBounds(data[i], 0, data[i].length(), mBound);
            //计算baseLine的位置
            canvas.drawText(data[i], this.radius + cx + v, center_Y + (fontMetrics.bottom - fontMetrics.top) / 2.0f - fontMetrics.bottom, tvPaint);

            // The square around circle i, so taps in its corners also count.
            Region r = new Region((int) (cx + v), (int) (center_Y - radius), (int) (cx + v + 2 * radius), (int) (center_Y + radius));
            regions.add(r);
        }
    }

    /**
     * 重写onMeasure,onMeasure通过调用setMeasuredDimension()进一步完成View对于尺寸值得锁定。
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Spec sizes are taken whatever their mode, and data must be set before the first measure
        // because radius divides by its length.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        center_Y = mHeight / 2.0f;
        //计算圆的半径
        radius = ((mWidth - INTERVAL * (data.length + 1)) / data.length) / 2.0f;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            // Only a lift selects, so a press that slides onto another circle reports where it
            // ended; returning true keeps later events coming.
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < regions.size(); i++) {
                    Region r = regions.get(i);
                    if (r.contains((int) event.getX(), (int) event.getY())) {
                        circularClick.click(i);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * 内部文字
     *
     * @param data
     */
    public void setData(String[] data) {
        // Triggers no re-measure or redraw, so a new count shows only after the next layout.
        this.data = data;
    }

    /**
     * 点击按钮监听
     *
     * @param circularClick
     */
    public void setOnCircularClick(CircularClick circularClick) {
        this.circularClick = circularClick;
    }

    /**
     * 设置选中后的效果
     *
     * @param select 选中后在数组中所在的位置
     */
    public void setSelect(int select) {
        this.select = select;
        invalidate();
    }

    public interface CircularClick {
        void click(int position);
    }

    public CircularView(Context context) {
        this(context, null);
    }

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colours fall back to the hex defaults and tvSize to 16; tvSize goes through
        // DisplayUtil.dpToPx before becoming the text size.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.circular_style);
        bgColor = array.getColor(R.styleable.circular_style_circular_bgColor, Color.parseColor("#FFFFFF"));
        selectBgColor = array.getColor(R.styleable.circular_style_circular_selectBgColor, Color.parseColor("#7B68EE"));
        tvColor = array.getColor(R.styleable.circular_style_circular_tvColor, Color.parseColor("#000000"));
        selectTvColor = array.getColor(R.styleable.circular_style_circular_selectTvColor, Color.parseColor("#FFFFFF"));
        tvSize = array.getInt(R.styleable.circular_style_circular_tvSize, 16);
        array.recycle();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tvPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tvPaint.setTextSize(DisplayUtil.dpToPx(context, tvSize));
        //可以设置水平居中
        tvPaint.setTextAlign(Paint.Align.CENTER);
        //TextView文字距离圆的中点Y轴的距离
        fontMetrics = tvPaint.getFontMetricsInt();
    }
}
