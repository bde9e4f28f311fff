/*
 * Draws the chart background: a set number of horizontal dashed lines across the screen width,
 * spaced evenly between a top and a bottom padding. Its size is fixed at construction from the
 * screen: full screen width and the same fraction of screen height that RaceBarBaseView uses. It
 * reads the dash color, count, length, width and padding from the same RaceBar styleable as the
 * bar views.
 */
package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

import app.util2.DisplayUtil;

public class RaceBarBgView extends View
{

    private int screenWidth = 0;            //屏幕宽
    private int screenHeight = 0;           //屏幕高
    private int viewWidth = 0;              //view 宽
    private int viewHeight = 0;             //view 高
    /**
     * 0 draws nothing, and 1 throws ArithmeticException, because onDraw divides by dashLineNumber
     * - 1 in int arithmetic; spacing only works from 2 upward.
     */
    private int dashLineNumber = 2;         //虚线条数
    private int dashLineHeight = 20;        //虚线高度
    private int dashLineWidth  = 2;         //虚线宽度
    private int defaultTopBottomPadding = 56;
    private int dashLineColor;

    private Paint paintDashLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RaceBarBgView(Context context) {
        this(context, null);
    }

    public RaceBarBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RaceBarBgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.RaceBar);
        // Falls back to Color.GRAY when the attribute is absent, since this field has no
        // initializer.
        dashLineColor = array.getColor(R.styleable.RaceBar_color_dash_line, Color.GRAY);
        dashLineNumber = array.getInteger(R.styleable.RaceBar_number_dash_line, dashLineNumber);
        dashLineHeight = array.getDimensionPixelOffset(R.styleable.RaceBar_dash_line_height, dashLineHeight);
        dashLineWidth = array.getDimensionPixelOffset(R.styleable.RaceBar_dash_line_width, dashLineWidth);
        defaultTopBottomPadding = array.getDimensionPixelOffset(R.styleable.RaceBar_default_top_bottom_padding, defaultTopBottomPadding);

        //get screen width
        screenWidth = DisplayUtil.getScreenWidth(getContext());
        screenHeight = DisplayUtil.getScreenHeight(getContext());
        viewWidth = screenWidth;
        // The same literal as RaceBarBaseView.HEIGHT_RADIO, so this view and the bar views get
        // equal heights for the same screen.
        viewHeight = (int) (screenHeight * 0.38461538461538464);

        paintDashLine.setStyle(Paint.Style.STROKE);
        paintDashLine.setColor(dashLineColor);
        paintDashLine.setStrokeWidth(dashLineWidth);
        // Dash and gap are each dashLineHeight px long, matching the dash paint in the bar views.
        PathEffect effects = new DashPathEffect(new float[] { dashLineHeight, dashLineHeight }, 1);
        paintDashLine.setPathEffect(effects);
        array.recycle();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 绘制该view
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw dash line
        Path path = new Path();
        for (int i = 0; i < dashLineNumber; i++) {
            // Lines run evenly from the padding down to viewHeight - padding in int arithmetic:
            // with viewHeight 800 and padding 56, two lines fall at 56 and 744, and three at 56,
            // 400 and 744.
            float startY = (viewHeight - 2 * defaultTopBottomPadding) * i / (dashLineNumber - 1) + defaultTopBottomPadding;
            float startX = 0;
            path.moveTo(startX, startY);
            float stopY = startY;
            // Ends at screenWidth, which equals viewWidth here.
            float stopX = screenWidth;
            path.lineTo(stopX, stopY);
            canvas.drawPath(path, paintDashLine);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's measure specs and always reports the size taken from the screen at
        // construction.
        setMeasuredDimension(viewWidth, viewHeight);
    }
}
