/*
 * Stand-in for the scanner overlay view of the ZXing Android sample app (not a served library):
 * it darkens the preview outside a centred square frame and marks the candidate points that the
 * decoder reports, fading them out over the next redraws.
 */
package com.google.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

public final class ViewfinderView extends View {
    private static final int MAX_POINTS = 20;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    private List<ResultPoint> points = new ArrayList<>();
    private List<ResultPoint> lastPoints = new ArrayList<>();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Clears the old candidate points and redraws the overlay. */
    public void drawViewfinder() {
        synchronized (this) {
            lastPoints = new ArrayList<>();
            points = new ArrayList<>();
        }
        invalidate();
    }

    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (this) {
            points.add(point);
            if (points.size() > MAX_POINTS) {
                points.subList(0, points.size() - MAX_POINTS / 2).clear();
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int side = Math.min(w, h) * 5 / 8;
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, w, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, w, h, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(0xFF00C853);
        canvas.drawRect(frame, paint);
        List<ResultPoint> current;
        List<ResultPoint> previous;
        synchronized (this) {
            current = points;
            previous = lastPoints;
            lastPoints = current;
            points = new ArrayList<>();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x80FFEB3B);
        for (ResultPoint p : previous) {
            canvas.drawCircle(p.getX(), p.getY(), 4, paint);
        }
        paint.setColor(0xFFFFEB3B);
        for (ResultPoint p : current) {
            canvas.drawCircle(p.getX(), p.getY(), 6, paint);
        }
        if (!current.isEmpty() || !previous.isEmpty()) {
            postInvalidateDelayed(100);
        }
    }
}
