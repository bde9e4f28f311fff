/*
 * Lets a RecyclerView row slide left to reveal a delete area. A touch down picks the row under the
 * finger and uses the width of its second child as the reveal width. Horizontal moves then scroll
 * that row's content between 0 and that width. On release, a fling or a half-width rule decides
 * whether the row opens or closes, and a Scroller animates the row through computeScroll.
 * menuState follows the row: 0 closed, 2 opening, 3 open, 1 closing.
 */
package com.cydedex.cruise.deletview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import androidx.recyclerview.widget.RecyclerView;

import itemlist.OnItemClickListener;
import app.util2.DisplayUtil;

public class DeleteRecyclerView extends RecyclerView {

    private int lastX;

    private int lastY;

    private Scroller scroller;

    private VelocityTracker velocityTracker;

    private boolean isDragging;

    private boolean isSettling;

    private boolean isMoving;

    private View contentView;

    private int deleteWidth;

    private int menuState = 0;

    private Context context;

    int thresholdPx=0,screenWidth=0,itemWidth;
    int initialWidth;

    public DeleteRecyclerView(Context context) {
        this(context, null);
    }

    public DeleteRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        screenWidth= DisplayUtil.getScreenWidth(context);
        itemWidth=screenWidth+DisplayUtil.dpToPx(context,96);
        initialWidth=screenWidth;
        thresholdPx=DisplayUtil.dpToPx(context,64);
        this.context = context;
        scroller = new Scroller(this.context, new LinearInterpolator());
        velocityTracker = VelocityTracker.obtain();

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
    }

    @Override
    public void computeScroll() {
        // Animates the chosen row's content, not the list, from the scroller's current offset on
        // each frame; when the scroller finishes, a pending settle moves closing (1) to closed (0)
        // and opening (2) to open (3).
        if (scroller.computeScrollOffset()) {
            contentView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        } else if (isSettling) {
            isSettling = false;
            if (menuState == 1) {
                menuState = 0;
            }
            if (menuState == 2) {
                menuState = 3;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The tracker is released on detach and obtained again on reattach.
        velocityTracker.recycle();
        velocityTracker = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        isDragging = state == SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        velocityTracker.addMovement(ev);
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a closed list picks a new row. A touch down while a row is open scrolls it
                // back by its full reveal width and marks it closed at once, skipping the settle
                // step.
                if (menuState == 0) {
                    View childView = findChildViewUnder(x, y);
                    if (childView != null) {
                        // The touched row slides; its second child is the delete area.
                        contentView = childView;
                        deleteWidth = ((ViewGroup) childView).getChildAt(1).getWidth();
                    }
                } else if (menuState == 3) {
                    scroller.startScroll(contentView.getScrollX(), 0, -deleteWidth, 0, 200);
                    invalidate();
                    menuState = 0;
                }
                // The down event returns here without reaching RecyclerView's own handling.
                return false;
            case MotionEvent.ACTION_MOVE:
                // dx is positive when the finger moves left, which raises scrollX and reveals more
                // of the delete area.
                int dx = lastX - x;
                int dy = lastY - y;


                int  currScrollXposition=contentView.getScrollX();

                // Only mostly horizontal moves slide the row, and scrollX stays within
                // 0..deleteWidth: with deleteWidth 200, scrollX 150 and dx 80, the sum 230 passes
                // the limit and the row stops at 200.
                if (Math.abs(dx) > Math.abs(dy)) {
                    isMoving = true;
                    if(currScrollXposition+dx>=deleteWidth){
                        contentView.scrollTo(deleteWidth,0);

                        return true;

                    }
                    if(currScrollXposition+dx<=0){
                        contentView.scrollTo(0,0);
                        return true;

                    }
                    contentView.scrollBy(dx, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                isMoving = false;
                // Velocity is in pixels per second; a horizontal fling of at least 100 decides the
                // direction, with rightward closing the row and leftward opening it.
                velocityTracker.computeCurrentVelocity(1000);
                float xvel = velocityTracker.getXVelocity();
                float yvel = velocityTracker.getYVelocity();
                int distance = 0;
                int scrollX = contentView.getScrollX();
                if (Math.abs(xvel) > Math.abs(yvel) && Math.abs(xvel) >= 100) {
                    if (xvel >= 100) {
                        distance = -scrollX;
                        menuState = 1;
                    } else if (xvel <= -100) {
                        distance = deleteWidth - scrollX;
                        menuState = 2;
                    }
                } else {
                    // Without a fling the row snaps to the nearer end: with deleteWidth 200 and
                    // scrollX 120, 120 >= 100 opens it by scrolling the remaining 80.
                    int threshold = (deleteWidth / 2);
                    if (scrollX >= threshold) {
                        distance = deleteWidth - scrollX;
                        menuState = 2;
                    } else {
                        distance = -scrollX;
                        menuState = 1;
                    }
                }
                scroller.startScroll(scrollX, 0, distance, 0, 200);
                isSettling = true;
                invalidate();
                // Cleared so that the next gesture's velocity comes only from its own movements.
                velocityTracker.clear();
                break;
        }
        // Kept for the next move's delta; the early returns above skip this update.
        lastX = x;
        lastY = y;
        return super.onTouchEvent(ev);
    }

}
