package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.cydedex.data.device.DeviceBaseBean;

import java.util.Map;

/**
 * A month's temperatures as two lines: each day's highest reading (the bean's attributes) with its value
 * above, and its lowest (the bean's extras) with its value below, the day's label under the column.
 */
public class LineRaceMonthBarView extends LineRaceBarView {

    public LineRaceMonthBarView(Context context) {
        super(context);
    }

    public LineRaceMonthBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineRaceMonthBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawRect(Canvas canvas) {
        for (DeviceBaseBean bean : mDataSeries) {
            PointF previousMax = null;
            PointF previousMin = null;
            for (int i = 0; i < bean.getTagList().size(); i++) {
                Map tag = (Map) bean.getTagList().get(i);
                long deviceTime = Long.valueOf((String) tag.get("TIME"));
                float x = startPoint + raceWidth * i + barWidth / 2f;
                previousMax = drawPoint(canvas, previousMax, x, getTempMaxValue(bean, deviceTime), false);
                previousMin = drawPoint(canvas, previousMin, x, getTempMinValue(bean, deviceTime), true);
                drawLabel(canvas, (String) tag.get("VALUE"), x);
            }
        }
    }
}
