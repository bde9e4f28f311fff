/*
 * Lets each row of a vertical list be dragged left to reveal a trailing panel, then snapped fully
 * open or shut. onInterceptTouchEvent picks the touched row on a down event and claims the gesture
 * once the move is clearly sideways. onTouchEvent then scrolls that row's content and, on release,
 * starts a Scroller animation that computeScroll plays frame by frame. The gesture fields are
 * shared across these calls and reset after each release, and a down event on another row first
 * closes the previous one.
 */
package com.cydedex.cruise.sortview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SlideRecyclerView extends RecyclerView {
    /**
     * Width of the touched row's second child, or -1 when the row does not have exactly two
     * children; -1 stops any sliding until the next down event.
     */
    private int maxScrollWidth;
    private int touchSlop;
    private Scroller scroller;

    private boolean isSliding;
    private float downX;
    private float downY;
    private float lastX;

    private int slidingPosition;

    /**
     * Kept after release so the snap animation, the next down event and closeOpenedItem can still
     * reach the row.
     */
    private ViewGroup slidingItemView;

    private VelocityTracker velocityTracker;

    private Rect hitRect;

    public SlideRecyclerView(Context context) {
        this(context, null);
    }

    public SlideRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    private void addVelocityTrackerEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Scrolls the row's content, not the list, to the animation's current x and requests another
     * frame until the animation ends.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            slidingItemView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    /**
     * Maps a touch point to an adapter position as the first visible position plus the child
     * index, scanning from the last child so the one drawn on top wins. With position 5 first
     * visible and the point in child 2, the result is 7; -1 means no visible child contains the
     * point.
     */
    public int findItemPosition(int nx, int ny) {
        int n = ((LinearLayoutManager)getLayoutManager()).findFirstVisibleItemPosition();
        Rect rect = hitRect;

        if (rect == null) {
            rect  = new Rect();
            hitRect = rect;
        }

        for(int i = getChildCount() - 1; i >= 0; --i) {
            View view = getChildAt(i);

            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }

            view.getHitRect(rect);

            if (rect.contains(nx, ny)) {
                return n + i;
            }
        }

        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();

        // Every event is recorded so the move case has a velocity to read.
        addVelocityTrackerEvent(event);

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch stops a running snap where it is.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                downX = lastX = x;
                downY = y;

                slidingPosition = findItemPosition(x, y);

                if (slidingPosition != -1) {
                    ViewGroup tmpView = slidingItemView;

                    // Undoes findItemPosition's sum to get the child index back.
                    slidingItemView = (ViewGroup)getChildAt(slidingPosition - ((LinearLayoutManager)getLayoutManager()).findFirstVisibleItemPosition());

                    if (tmpView != null && slidingItemView != tmpView && tmpView.getScrollX() != 0) {
                        tmpView.scrollTo(0, 0);
                    }

                    if (slidingItemView.getChildCount() == 2) {
                        maxScrollWidth = slidingItemView.getChildAt(1).getWidth();
                    } else {
                        maxScrollWidth = -1;
                    }
                }
            } break;
            case MotionEvent.ACTION_MOVE: {
                velocityTracker.computeCurrentVelocity(1000);

                float xVelocity = velocityTracker.getXVelocity();
                float yVelocity = velocityTracker.getYVelocity();

                // A fling claims the gesture: x at -800 px/s against y at 200 px/s is over 600 and
                // mostly sideways, so later events go to onTouchEvent.
                if (Math.abs(xVelocity) > 600 && Math.abs(xVelocity) > Math.abs(yVelocity)) {
                    isSliding = true;
                    return true;
                }

                // A slower drag claims it after moving at least the touch slop sideways and more
                // sideways than vertically; with a slop of 24, dx 30 and dy 10 qualifies, but dy
                // 40 would not.
                if (Math.abs(x-downX) >= (float)touchSlop && Math.abs(x-downX) > Math.abs(y-downY)) {
                    isSliding = true;
                    return true;
                }
            } break;
            case MotionEvent.ACTION_UP: {
                recycleVelocityTracker();
            } break;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isSliding && slidingPosition != -1) {
            float x = event.getX();
            addVelocityTrackerEvent(event);
            switch(event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    if (maxScrollWidth == -1) {
                        break;
                    }

                    float distance = lastX - x;

                    // A step applies only if the offset stays above 0 and at most maxScrollWidth,
                    // and a step that would overshoot is dropped whole: with 200 allowed and
                    // scrollX 190, a step of 15 is skipped.
                    if (slidingItemView.getScrollX() + distance <= maxScrollWidth && slidingItemView.getScrollX() + distance > 0)
                        slidingItemView.scrollBy((int)distance, 0);

                    // Updated even after a skipped step, so skipped distance is never carried
                    // over.
                    lastX = x;
                } break;
                case MotionEvent.ACTION_UP: {
                    if (maxScrollWidth == -1) {
                        isSliding = false;
                        slidingPosition = -1;
                        recycleVelocityTracker();
                        break;
                    }

                    int scrollOffset = slidingItemView.getScrollX();

                    velocityTracker.computeCurrentVelocity(1000);

                    // A leftward fling past 600 px/s opens fully and a rightward one closes; each
                    // animation lasts as many milliseconds as pixels it travels.
                    if (velocityTracker.getXVelocity() < -600) {
                        scroller.startScroll(scrollOffset, 0, maxScrollWidth - scrollOffset, 0, Math.abs(maxScrollWidth - scrollOffset));
                    } else if (velocityTracker.getXVelocity() >= 600) {
                        scroller.startScroll(scrollOffset, 0, 0 - scrollOffset, 0, Math.abs(scrollOffset));
                    } else {
                        // Slow releases settle on the nearer side: with 200 allowed, offset 120
                        // opens by 80 px over 80 ms, while offset 90 closes over 90 ms.
                        if (scrollOffset >= maxScrollWidth / 2) {
                            scroller.startScroll(scrollOffset, 0, maxScrollWidth - scrollOffset, 0, Math.abs(maxScrollWidth - scrollOffset));
                        } else {
                            scroller.startScroll(scrollOffset, 0, 0 - scrollOffset, 0, Math.abs(scrollOffset));
                        }
                    }

                    invalidate();
                    maxScrollWidth = -1;
                    isSliding = false;
                    slidingPosition = -1;
                    recycleVelocityTracker();
                } break;
            }
        } else {
            // Any event outside a slide snaps the open row shut at once.
            closeOpenedItem();
            recycleVelocityTracker();
        }
        return super.onTouchEvent(event);
    }

    public void closeOpenedItem() {
        if (slidingItemView != null && slidingItemView.getScrollX() != 0) {
            slidingItemView.scrollTo(0, 0);
        }
    }
}
