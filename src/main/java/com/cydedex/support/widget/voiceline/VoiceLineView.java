/*
 * Draws a fixed-size strip of vertical time-axis lines with a zigzag volume trace over them. All
 * sizes are computed once in the constructor from the screen dimensions. Each setVolume call
 * appends a sample and invalidates, and onDraw then redraws every stored sample from the start of
 * the list, one pointSpace-wide slot per sample.
 */
package com.cydedex.support.widget.voiceline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class VoiceLineView extends View {

    private Paint paintVoicLine;
    private int voiceLineColor = Color.BLACK;
    private int timeAxisSpace = 100;
    private int pointSpace = 10;
    private List<LineData> dataList;
    private int viewWidth = 0;
    private int viewHeight = 0;

    public VoiceLineView(Context context) {
        this(context, null);
    }

    public VoiceLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The color is read by index 0 of the voiceView styleable, so whichever attribute sits at
        // index 0 supplies it; black is the fallback.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.voiceView);

        voiceLineColor = a.getColor(0,
                Color.BLACK);
        a.recycle();

        if (paintVoicLine == null) {
            paintVoicLine = new Paint();
            paintVoicLine.setColor(voiceLineColor);
            paintVoicLine.setAntiAlias(true);
            paintVoicLine.setStyle(Paint.Style.FILL);
            paintVoicLine.setStrokeWidth(2);
        }

        if (dataList == null)
            dataList = new ArrayList<LineData>();

        // For a 1080-pixel-wide screen this gives axis lines every 180 px, sample slots of 9 px
        // and a 5400 px wide view, so the 30 axis lines drawn in onDraw end exactly at the right
        // edge.
        int screenWidth =ScreenUtil.getScreenWidth(context);

        timeAxisSpace = screenWidth / 6;
        pointSpace = screenWidth / 120;
        viewWidth = screenWidth * 5;
        viewHeight = ScreenUtil.getScreenHeight(context) / 4;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's measure specs are overridden; the view always reports the size computed in
        // the constructor.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        /*画时间轴*/
        for (int i = 1; i <= 30; i++)
            canvas.drawLine(timeAxisSpace * i, 0, timeAxisSpace * i, viewHeight, paintVoicLine);

        /*画音量线*/
        for (int i = 0; i < dataList.size(); i++) {

            LineData lineData = dataList.get(i);
            // The first sample has no predecessor, so its trace starts on the midline; later
            // samples start from the previous sample's low point a quarter slot to the left, which
            // joins the zigzag.
            if (i == 0 || dataList.get(i - 1) == null) {
                canvas.drawLine(pointSpace * i, viewHeight / 2, pointSpace * i + pointSpace / 4, viewHeight / 2 - getVolumeHeight(lineData.volume), paintVoicLine);
                // Each sample is a peak a quarter slot in, above the midline, and a trough three
                // quarters in, below it; with 9 px slots these fall at x offsets 2 and 6.
                canvas.drawLine(pointSpace * i + pointSpace / 4, viewHeight / 2 - getVolumeHeight(lineData.volume), pointSpace * i + pointSpace * 3 / 4, viewHeight / 2 + getVolumeHeight(lineData.volume), paintVoicLine);

            } else {
                canvas.drawLine(pointSpace * i - pointSpace / 4, viewHeight / 2 + getVolumeHeight(dataList.get(i - 1).volume), pointSpace * i + pointSpace / 4, viewHeight / 2 - getVolumeHeight(lineData.volume), paintVoicLine);
                canvas.drawLine(pointSpace * i + pointSpace / 4, viewHeight / 2 - getVolumeHeight(lineData.volume), pointSpace * i + pointSpace * 3 / 4, viewHeight / 2 + getVolumeHeight(lineData.volume), paintVoicLine);
            }

            canvas.save();
        }
    }

    public void setVolume(int v, int milliseconds) {
        LineData lineData = new LineData(v, milliseconds);
        dataList.add(lineData);
        // invalidate schedules a full redraw, so each call costs a pass over every stored sample.
        invalidate();
    }

    private class LineData {
        LineData(int volume, int milliseconds) {
            this.volume = volume;
            this.milliseconds = milliseconds;
        }

        int volume;
        int milliseconds;
    }

    private int getVolumeHeight(double v) {
        // Maps volume linearly: 30 gives zero, 60 a quarter of the view height and 90 half; for a
        // 480 px view, 60 yields 120 px. Values below 30 give negative heights, which swap peak
        // and trough.
        return (int) (((v - 30) / 60) * viewHeight / 2);
    }
}
