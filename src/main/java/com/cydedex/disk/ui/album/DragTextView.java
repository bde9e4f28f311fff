/*
 * A TextView the user drags with a finger while it stays on screen. onDraw caches the view size,
 * screen size and a 56dp bottom margin; onTouchEvent shifts the view by the finger's movement
 * since the press; layoutWithinBounds clamps the proposed rectangle into the screen before calling
 * layout. The clamp relies on the sizes cached by an earlier onDraw, so it expects the view to
 * have been drawn before a drag.
 */
package com.cydedex.disk.ui.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cydedex.support.util.Logger;

import app.util2.DisplayUtil;

@SuppressLint("AppCompatCustomView")
public class DragTextView extends TextView {
    private float touchY;
    private float touchX;
    private float downY;
    private int topEdge;
    private int bottomEdge;
    private int deltaY;
    private float downX;
    private int deltaX;
    private int leftEdge;
    private int rightEdge;

    public DragTextView(Context context) {
        this(context, null);
    }

    public DragTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Fixes one violated edge per call and recurses until all pass; e.g. left -10 with width 100
     * becomes (0, top, 100, bottom), keeping the width.
     */
    public void layoutWithinBounds(int left, int top, int right, int bottom) {
        if (left < 0) {
            Logger.logDebugTagged("aaa","---------------- 000");
            layoutWithinBounds(0, top, viewWidth, bottom);
        } else if (top < 0) {
            Logger.logDebugTagged("aaa","---------------- 001");
            layoutWithinBounds(left, 0, right, viewHeight);
        } else if (right > screenWidth) {
            Logger.logDebugTagged("aaa","---------------- 002");
            layoutWithinBounds(screenWidth - viewWidth, top, screenWidth, bottom);
        } else if (bottom > screenHeight - marginPx) {
            Logger.logDebugTagged("aaa","---------------- 003");
            layoutWithinBounds(left, screenHeight - marginPx - viewHeight, right, screenHeight - marginPx);
        } else {
            Logger.logDebugTagged("aaa","---------------- 004");
            layout(left, top, right, bottom);
        }
    }

    int viewWidth;
    int viewHeight;
    int screenWidth;
    int screenHeight;
    int marginPx;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Refreshed on every draw, so layoutWithinBounds always clamps with the latest measured
        // and screen sizes.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        screenWidth = DisplayUtil.getScreenWidth(getContext());
        screenHeight = DisplayUtil.getScreenHeight(getContext());
        marginPx = DisplayUtil.dpToPx(getContext(), 56);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are relative to the view, which moves with the finger, so the offset from
        // the press point is applied on each move.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 获取手指按下时的坐标
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 获取手指当前的坐标
                touchX = event.getX();
                // touchX holds the X coordinate and touchY holds the Y coordinate.
                touchY = event.getY();
                // 获取当前TextView的位置
                leftEdge = getLeft();
                topEdge = getTop();
                rightEdge = getRight();
                bottomEdge = getBottom();
                // 计算移动的距离
                deltaX = (int) (touchX - downX);
                // The cast truncates toward zero, so a move under one pixel gives no shift.
                deltaY = (int) (touchY - downY);
                // 重新设置TextView的位置
                if (deltaX != 0 || deltaY != 0)
                    layoutWithinBounds(leftEdge + deltaX, topEdge + deltaY, rightEdge + deltaX, bottomEdge + deltaY);
                break;
        }
        // Consuming every event keeps the gesture here, so ACTION_MOVE keeps arriving after
        // ACTION_DOWN.
        return true;
    }

}
