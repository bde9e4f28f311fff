/*
 * Concrete chart that draws each timestamped value as a 0-100 percentage bar. For every tag in
 * each bean, it parses the TIME entry into a properties key and draws a background block above a
 * gradient bar with its value text, or a no-data text when the value is missing. It then draws the
 * VALUE label at the bottom of the column. getBarTopValue scales percentages between the top and
 * bottom padding, and bar width is half the column width.
 */
package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.cydedex.data.device.DeviceBaseBean;

import java.util.Map;

public class RaceBarView extends RaceBarBaseView {

    public RaceBarView(Context context) {
        super(context, null);
    }

    public RaceBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RaceBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 绘制bar图
     * @param canvas onDraw传递的画布
     */
    @Override
    protected void drawRect(Canvas canvas){
        //根据deviceData的list设置每个柱状图的百分比值，并在其上绘制两层bar
        //根据给定的list设置value的值
        int col = 0;

        // col counts beans; with the single bean the base class keeps, col stays 0 and startCol
        // equals startPoint.
        for (DeviceBaseBean bean : mDataSeries) {
            //get every rect start position
            float startCol = startPoint + (space + barWidth) * col;
            for (int i = 0; i < bean.getTagList().size(); i++) {
                // Each tag is a map whose TIME string is parsed into the Long properties key; a
                // non-numeric TIME throws NumberFormatException.
                Long deviceTime = Long.valueOf((String) ((Map) bean.getTagList().get(i)).get("TIME"));
                // E.g. startPoint 92 and raceWidth 216 place the third bar (i = 2) at x 524.
                float startRow = startCol + raceWidth * i;
                if (bean.getProperties().get(deviceTime) != null) {
                    //设置每天的bar
                    LinearGradient linearGradient = new LinearGradient(startRow + barWidth / 2, 15, startRow + barWidth / 2, viewHeight, barTopColor, barBottomColor, Shader.TileMode.CLAMP);
                    paintDataShader.setShader(linearGradient);
                    int value = (int) bean.getProperties().get(deviceTime);
                    float top = getBarTopValue(value);
                    // The background spans from the top padding line down to the bar top, filling
                    // the unused part of the column.
                    float bottom = defaultTopBottomPadding;
                    float right = startRow + barWidth;
                    float left = startRow;

                    //设置bar背景
                    canvas.drawRect(left, bottom, right, top, paintBarBg);
                    // The fill runs from the bar top to yPoint - padding, the level that
                    // getBarTopValue gives for 0%.
                    canvas.drawRect(left, top, right, yPoint - defaultTopBottomPadding, paintDataShader);
                    //draw value
                    canvas.drawText(value + "%", left + barWidth / 8, top - valueMarginBottom, paintDataValue);
                } else {
                    // Missing values get the no-data text at half the view height, in the axis
                    // text paint.
                    canvas.drawText(tipsNoData, startRow + barWidth / 4 - getTextWidth(paintDataValue, tipsNoData) / 3, viewHeight / 2.0f, paintTimeAxis);
                }
                String day = (String) ((Map) bean.getTagList().get(i)).get("VALUE");
                // The offset is a quarter of the bar width minus a third of the text width, both
                // integer divisions: barWidth 108 and a 40 px label give startRow + 27 - 13.
                float txtStartX = startRow + barWidth / 4 - getTextWidth(paintTimeAxis, day) / 3;
                // The label baseline is layoutHeight, the bottom edge of the view.
                float txtStartY = layoutHeight;
                canvas.drawText(day, txtStartX, txtStartY, paintTimeAxis);
            }
            col ++;
        }
    }

    @Override
    protected float getBarTopValue(double curValue) {
        // -1 is treated as 0. Values above 100 give a negative percent and a top above the padding
        // line.
        float percent = (float) (100.0 - (curValue == -1 ? 0 : curValue));
        // Value 75 with viewHeight 800 and padding 56 gives 25 * 688 / 100 + 56 = 228; 100 gives
        // 56, and 0 gives 744.
        return percent * (viewHeight - defaultTopBottomPadding * 2) / 100.0f + defaultTopBottomPadding;
    }

    @Override
    protected void setBarWidth() {
        // The same half-column width the base constructor sets, recomputed when that constructor
        // calls this method.
        barWidth = raceWidth / 2;
    }
}
