/*
 * Lets a user pan an image with one finger and pinch-zoom it with two by rewriting the view's
 * image matrix on each touch event. A finger going down, or a pinch starting, copies the current
 * image matrix into savedMatrix. Each move then rebuilds currentMatrix from that copy plus the
 * whole translation or scale since then, so changes do not pile up from one move to the next.
 * touchMode picks the transform a move applies, and lifting any finger ends the gesture until the
 * next down.
 */
package com.cydedex.ui.media.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class BaseDragZoomImageView extends ImageView implements View.OnTouchListener {

    /**
     * Gesture states: NONE ignores moves, DRAG translates and ZOOM scales.
     */
    private static final int NONE = 0, DRAG = 1, ZOOM = 2;
    private int touchMode = NONE;
    private PointF lastTouchPoint = new PointF();
    private Matrix currentMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private PointF pinchMidPoint;
    private float pinchStartDistance;

    public BaseDragZoomImageView(Context context) {
        this(context, null);
        setOnTouchListener(this);
    }

    public BaseDragZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        setOnTouchListener(this);
    }

    public BaseDragZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
    }


    /**
     * Returning true consumes every event, so this view gets the whole gesture, including its
     * moves and ups.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = DRAG;
                savedMatrix.set(getImageMatrix());
                lastTouchPoint.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pinchStartDistance = spacing(event);
                // Fingers closer than 10 px start no pinch, so the gesture stays as it was.
                if (pinchStartDistance > 10f) {
                    touchMode = ZOOM;
                    pinchMidPoint = midPoint(event);
                    savedMatrix.set(getImageMatrix());
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_UP:
                touchMode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    // Offsets are measured from the down point, not from the previous move: down
                    // at (50, 50) and a move to (80, 60) give a translation of (30, 10) on top of
                    // savedMatrix.
                    float delX = event.getX() - lastTouchPoint.x;
                    float delY = event.getY() - lastTouchPoint.y;
                    currentMatrix.set(savedMatrix);
                    currentMatrix.postTranslate(delX, delY);
                } else if (touchMode == ZOOM) {
                    float currentDistance = spacing(event);
                    if (currentDistance > 10f) {
                        // Scale is relative to the pinch start: fingers that started 100 px apart
                        // and are now 150 px apart give 1.5, applied about the midpoint taken at
                        // the pinch start.
                        float scale = currentDistance / pinchStartDistance;
                        currentMatrix.set(savedMatrix);
                        currentMatrix.postScale(scale, scale, pinchMidPoint.x, pinchMidPoint.y);
                    }
                }
                break;
        }
        // Runs after every action, including down and up, where currentMatrix still holds the last
        // gesture's result.
        setImageMatrix(currentMatrix);
        return true;
    }

    /**
     * Pixel distance between pointers 0 and 1; the event must carry at least two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    private PointF midPoint(MotionEvent event) {
        float x = (event.getX(1) + event.getX(0)) / 2;
        float y = (event.getY(1) + event.getY(0)) / 2;
        return new PointF(x, y);
    }


}
