package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.cydedex.data.device.DeviceBaseBean;

import java.util.Map;

/**
 * A day's temperatures as a line: one point per tag entry (its reading), joined to the next reading, with
 * the temperature above the point and the tag's label under the column. Entries with no reading break
 * the line.
 */
public class LineRaceBarView extends RaceBarBaseView {

    public LineRaceBarView(Context context) {
        super(context);
    }

    public LineRaceBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineRaceBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setBarWidth() {
        barWidth = raceWidth / 2;
    }

    /** Y of a temperature: TEMP_DEGREE_MAX at the top padding, TEMP_DEGREE_MIN at the bottom one. */
    @Override
    protected float getBarTopValue(double curValue) {
        double clamped = Math.max(TEMP_DEGREE_MIN, Math.min(TEMP_DEGREE_MAX, curValue));
        float usable = viewHeight - defaultTopBottomPadding * 2;
        return (float) ((TEMP_DEGREE_MAX - clamped) * usable / (TEMP_DEGREE_MAX - TEMP_DEGREE_MIN)) + defaultTopBottomPadding;
    }

    @Override
    protected void drawRect(Canvas canvas) {
        for (DeviceBaseBean bean : mDataSeries) {
            PointF previous = null;
            for (int i = 0; i < bean.getTagList().size(); i++) {
                Map tag = (Map) bean.getTagList().get(i);
                long deviceTime = Long.valueOf((String) tag.get("TIME"));
                float x = startPoint + raceWidth * i + barWidth / 2f;
                previous = drawPoint(canvas, previous, x, getTempValue(bean, deviceTime), false);
                drawLabel(canvas, (String) tag.get("VALUE"), x);
            }
        }
    }

    /**
     * Draws one reading at x joined to the previous point; returns the new point, or null for no reading.
     * Values go above the point, or below it when below is set.
     */
    PointF drawPoint(Canvas canvas, PointF previous, float x, int temp, boolean below) {
        if (temp == NA_TEMP) {
            return null;
        }
        float y = getBarTopValue(temp);
        if (previous != null) {
            canvas.drawLine(previous.x, previous.y, x, y, below ? paintMinDataLine : paintMaxDataLine);
        }
        canvas.drawCircle(x, y, pointRadius, paintCircle);
        String text = getTempStringValue(temp);
        float textY = below ? y + minValueMarginTop : y - valueMarginBottom;
        canvas.drawText(text, x - getTextWidth(paintDataValue, text) / 2f, textY, paintDataValue);
        return new PointF(x, y);
    }

    void drawLabel(Canvas canvas, String label, float x) {
        if (label != null) {
            canvas.drawText(label, x - getTextWidth(paintTimeAxis, label) / 2f, layoutHeight, paintTimeAxis);
        }
    }
}
