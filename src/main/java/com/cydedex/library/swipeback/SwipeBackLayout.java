/*
 * Wraps an activity's content or a fragment's view in a frame that a ViewDragHelper lets the user
 * drag away from a screen edge. Touches pass from onInterceptTouchEvent and onTouchEvent to the
 * helper. Its DragCallback records the tracked edge, reveals the fragment beneath, updates
 * scrollPercent, and on release settles the view back to 0 or past its width. Once scrollPercent
 * exceeds 1, the fragment is popped or the activity is finished. computeScroll drives the settling
 * and derives shadowAlpha, which drawChild uses for the edge shadow and a dark scrim.
 */
package com.cydedex.library.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cydedex.library.R;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.BaseFragment;

import java.util.Iterator;
import java.util.List;

import androidx.customview.widget.ViewDragHelper;

public class SwipeBackLayout extends FrameLayout
{
    /**
     * Fraction of the drag past which a release with zero horizontal velocity finishes the screen.
     * It is kept strictly between 0 and 1 by setScrollThresHold.
     */
    private float scrollThreshold = 0.4f;
    /**
     * Ratio of the distance dragged to the width plus shadow width, set in onViewPositionChanged;
     * a value above 1 triggers finishing.
     */
    private float scrollPercent;
    /**
     * Set to 1 - scrollPercent in computeScroll, so the shadow and scrim fade as the view leaves.
     */
    private float shadowAlpha;
    private Drawable leftShadow;
    private Drawable rightShadow;
    private ViewDragHelper dragHelper;
    /**
     * Edge of the current drag, 1 for left and 2 for right as in ViewDragHelper's EDGE_LEFT and
     * EDGE_RIGHT. It chooses the shadow, the clamp and the release direction.
     */
    private int trackingEdge;
    private Rect hitRect = new Rect();
    /**
     * Edges allowed to start a drag, as last passed to setEdgeOrientation.
     */
    private int edgeFlags;
    private Activity activity;
    private BaseFragment swipeFragment;
    private View contentView;
    private boolean enableGesture = true;
    /**
     * Fragment found beneath swipeFragment and made visible during a drag so it shows through.
     * hideFragmentView hides it again.
     */
    private Fragment previousFragment;
    private List listeners;

    public SwipeBackLayout(Context context)
    {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void setContentView(View view)
    {
        contentView = view;
    }

    private void init()
    {
        // The left shadow is loaded before setEdgeOrientation, which adds only a right shadow and
        // only for flags 2 or 3, so the default left-edge setup has its drawable.
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        setShadow(R.drawable.shadow_left, 1);
        setEdgeOrientation(1);
    }

    @Override
    public void computeScroll()
    {
        // shadowAlpha follows the latest position, e.g. scrollPercent 0.25 gives 0.75. While the
        // helper is still settling, another frame is posted so the animation keeps running.
        shadowAlpha = 1.0F - scrollPercent;
        if (shadowAlpha >= 0.0F && dragHelper.continueSettling(true))
            ViewCompat.postInvalidateOnAnimation(this);
    }

    private void drawScrim(Canvas canvas, View child) {
        // Black with alpha in the top byte, at most 153 of 255: shadowAlpha 0.5 gives 76, i.e.
        // 0x4C000000.
        int alpha = (int)(153F * shadowAlpha) << 24;
        // Clips to the strip uncovered by the dragged child: left of it for a left-edge drag,
        // right of it for a right-edge drag.
        if ((trackingEdge & 1) != 0)
        {
            canvas.clipRect(0, 0, child.getLeft(), getHeight());
        } else if ((trackingEdge & 2) != 0)
        {
            canvas.clipRect(child.getRight(), 0, getRight(), getHeight());
        }
        canvas.drawColor(alpha);
    }

    private void drawShadow(Canvas canvas, View child) {
        // Reuses the hitRect field instead of allocating a Rect on every frame.
        Rect childRect = hitRect;
        child.getHitRect(childRect);
        if ((trackingEdge & 1) != 0)
        {
            // The shadow sits just outside the child's moving edge and is as wide as the drawable
            // itself.
            leftShadow.setBounds(childRect.left - leftShadow.getIntrinsicWidth(), childRect.top, childRect.left, childRect.bottom);
            leftShadow.setAlpha((int)(255F * shadowAlpha));
            leftShadow.draw(canvas);
        } else if ((trackingEdge & 2) != 0)
        {
            rightShadow.setBounds(childRect.right, childRect.top, rightShadow.getIntrinsicWidth() + childRect.right, childRect.bottom);
            rightShadow.setAlpha((int)(255F * shadowAlpha));
            rightShadow.draw(canvas);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        boolean drawContent = child == contentView;
        try {
            boolean drawText = super.drawChild(canvas, child, drawingTime);
            // Shadow and scrim are drawn only for the content view, and only while the helper is
            // not idle (state 0).
            if (drawContent && shadowAlpha > 0.0F && dragHelper.getViewDragState() != 0)
            {
                drawShadow(canvas, child);
                drawScrim(canvas, child);
            }
            return drawText;
        } catch (Exception e) {
            // A drawing exception is printed, and false is returned for this child.
            e.printStackTrace();
            return false;
        }
    }

    public boolean getEnableValue()
    {
        return enableGesture;
    }

    public void attachToActivity(Activity activity)
    {
        this.activity = activity;
        int backgroundResId;
        // Reads the theme's windowBackground resource id (0 if absent) and gives it to the moved
        // content so the dragged view has that background.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{
            android.R.attr.windowBackground
        });
        backgroundResId = a.getResourceId(0, 0);
        a.recycle();
        ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
        ViewGroup decorChild = (ViewGroup)decorView.getChildAt(0);
        decorChild.setBackgroundResource(backgroundResId);
        // The decor child must leave the decor view before addView, because a view can have only
        // one parent. This layout then takes its place inside the decor view.
        decorView.removeView(decorChild);

        addView(decorChild);
        setContentView(decorChild);
        decorView.addView(this);
    }

    public void attachFragment(BaseFragment fragment, View view)
    {
        try {
            // If addView throws, the exception is swallowed and setFragment is skipped, so
            // contentView stays as it was.
            addView(view);
            setFragment(fragment, view);
        }catch(Exception e){
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // With gestures disabled, touch handling falls back to plain FrameLayout behaviour.
        if (!enableGesture)
        {
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!enableGesture)
        {
            return super.onTouchEvent(event);
        }
        // Returning true keeps the rest of the gesture coming to this layout.
        dragHelper.processTouchEvent(event);
        return true;
    }

    public void setEdgeOrientation(int flag)
    {
        edgeFlags = flag;
        // Flags are ViewDragHelper edge bits: 1 left, 2 right, 3 both.
        dragHelper.setEdgeTrackingEnabled(flag);
        if (flag == 2 || flag == 3)
        {
            setShadow(R.drawable.shadow_right, 2);
        }
    }

    public void setEnableGesture(boolean enabled)
    {
        enableGesture = enabled;
    }

    public void setFragment(BaseFragment father, View view)
    {
        // Used by attachFragment. A non-null fragment also makes getViewHorizontalDragRange allow
        // dragging.
        swipeFragment = father;
        contentView = view;
    }

    public void setScrollThresHold(float threshold)
    {
        // Both ends are excluded: 0.4 is accepted, while 0 and 1.0 throw.
        if (threshold >= 1.0F || threshold <= 0.0F)
        {
            throw new IllegalArgumentException("Threshold value should be between 0 and 1.0");
        } else
        {
            scrollThreshold = threshold;
            return;
        }
    }

    public void setShadow(int resId, int edgeFlag)
    {
        setShadow(getResources().getDrawable(resId), edgeFlag);
    }

    public void setShadow(Drawable shadow, int edgeFlag)
    {
        // Left takes precedence, so a flag of 3 stores the drawable only as the left shadow.
        if ((edgeFlag & 1) != 0)
            leftShadow = shadow;
        else
        if ((edgeFlag & 2) != 0)
            rightShadow = shadow;
        invalidate();
    }

    public void hideFragmentView()
    {
        // Reverses the visibility change tryCaptureView made on the fragment beneath. It does
        // nothing if no such fragment was found or it has no view.
        if (previousFragment != null && previousFragment.getView() != null)
            previousFragment.getView().setVisibility(View.GONE);
    }

    class DragCallback extends ViewDragHelper.Callback

    {

        @Override
        public void onEdgeTouched(int edgeFlags, int pointId)
        {
            super.onEdgeTouched(edgeFlags, pointId);
            // Only edges enabled through setEdgeOrientation update trackingEdge.
            if ((SwipeBackLayout.this.edgeFlags & edgeFlags) != 0)
            {
                trackingEdge = edgeFlags;
            }
        }

        @Override
        public int getViewHorizontalDragRange(View view)
        {
            // A positive range lets the helper capture a horizontal move past touch slop while
            // intercepting, and 0 stops that. An activity gets 1 only if it is a BaseActivity2
            // whose swipeBackPriority returns true.
            if (swipeFragment != null){
                return 1;
            } else {
                if(activity != null && (activity instanceof BaseActivity2) && ((BaseActivity2)activity).swipeBackPriority()){
                    return 1;
                }
                return 0;
            }
        }

        @Override
        public void onViewDragStateChanged(int state)
        {
            super.onViewDragStateChanged(state);
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            Iterator iterator = listeners.iterator();
            if (iterator.hasNext()) {
                java.util.Objects.requireNonNull(iterator.next());
                throw null;
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy)
        {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            // Left edge: width 1080, shadow 20 and left 550 give 550 / 1100 = 0.5. The right edge
            // divides by the content view's width instead, and abs makes its negative offsets
            // positive.
            if ((trackingEdge & 1) != 0)
            {
                scrollPercent = Math.abs((float)left / (float)(getWidth() + leftShadow.getIntrinsicWidth()));
            } else
            if ((trackingEdge & 2) != 0)
            {
                scrollPercent = Math.abs((float)left / (float)(contentView.getWidth() + rightShadow.getIntrinsicWidth()));
            }
            // Redraws so drawChild repaints the shadow and scrim at the new position.
            invalidate();
            if (listeners != null && !listeners.isEmpty() && dragHelper.getViewDragState() == 1 && scrollPercent <= 1.0F && scrollPercent > 0.0F)
            {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    java.util.Objects.requireNonNull(iterator.next());
                    float fractionScreen = scrollPercent;
                    throw null;
                }
            }
            // Dragging is clamped to the child width, so under the finger this ratio stays below 1
            // when a shadow is present. It exceeds 1 only after onViewReleased settles the view
            // further out.
            if (scrollPercent > 1.0F)
            {
                if (swipeFragment != null)
                {
                    // Both fragments are flagged as swipe-finishing only around the pop, then
                    // cleared again.
                    if ((previousFragment instanceof BaseFragment)) {
                        ((BaseFragment)previousFragment).setSwipeFinishing(true);
                    }
                    if (!swipeFragment.isDetached())
                    {
                        swipeFragment.setSwipeFinishing(true);
                        FragmentManager fragmentManager = swipeFragment.getFragmentManager();
                        if (fragmentManager != null) {
                            // popBackStackImmediate runs the pop synchronously, so both flags are
                            // still set while it happens.
                            fragmentManager.popBackStackImmediate();
                        }
                        swipeFragment.setSwipeFinishing(false);
                    }
                    if ((previousFragment instanceof BaseFragment)) {
                        ((BaseFragment)previousFragment).setSwipeFinishing(false);
                    }
                    // The fragment path returns here and never reaches the activity-finishing
                    // code.
                    return;
                }
                // The isFinishing check stops later position callbacks from finishing again.
                // Transition 0,0 skips the exit animation because the view is already off screen.
                if (!activity.isFinishing())
                {
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                    return;
                }
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel)
        {
            boolean isGreaterThanThreshold = false;
            int width = releasedChild.getWidth();
            int left = 0;
            if ((trackingEdge & 1) != 0)
            {
                // A fling toward the open side finishes regardless of distance, and a fling back
                // returns the view to 0. With zero velocity the threshold decides, e.g. 0.5 > 0.4
                // finishes.
                if (xvel > 0.0F || xvel == 0.0F && scrollPercent > scrollThreshold)
                    isGreaterThanThreshold = true;
                // The target is 10px beyond width plus shadow, so settling reaches scrollPercent
                // above 1: (1080 + 20 + 10) / 1100 ≈ 1.009.
                left = isGreaterThanThreshold ? width + leftShadow.getIntrinsicWidth() + 10 : 0;
            } else if ((trackingEdge & 2) != 0)
            {
                if (xvel < 0.0F || xvel == 0.0F && scrollPercent > scrollThreshold)
                    isGreaterThanThreshold = true;
                left = isGreaterThanThreshold ? -(width + rightShadow.getIntrinsicWidth() + 10) : 0;
            }
            // Settling then proceeds frame by frame through computeScroll.
            dragHelper.settleCapturedViewAt(left, 0);
            invalidate();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx)
        {
            // Left drags stay within 0..width and right drags within -width..0. With no tracked
            // edge, the view cannot move.
            if ((trackingEdge & 1) != 0)
                return Math.min(child.getWidth(), Math.max(left, 0));
            if ((trackingEdge & 2) != 0)
                return Math.min(0, Math.max(left, -child.getWidth()));
            return 0;
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId)
        {
            // Captures only when the pointer began on an enabled edge. Left is tested before right
            // when setting trackingEdge.
            boolean dragEnabled = dragHelper.isEdgeTouched(edgeFlags, pointerId);
            if (dragEnabled)
            {
                if (dragHelper.isEdgeTouched(1, pointerId))
                    trackingEdge = 1;
                else
                if (dragHelper.isEdgeTouched(2, pointerId))
                    trackingEdge = 2;
                if (listeners != null && !listeners.isEmpty())
                {
                    Iterator iterator = listeners.iterator();
                    if (iterator.hasNext())
                    {
                        java.util.Objects.requireNonNull(iterator.next());
                        int trackingEdgeFach = trackingEdge;
                        throw null;
                    }
                }
                // The fragment beneath is searched for only while previousFragment is null. On
                // later drags its view is just made visible again.
                if (previousFragment == null)
                {
                    if (swipeFragment != null)
                    {
                        List fragments = swipeFragment.getParentFragmentManager().getFragments();
                        // At least two fragments are needed for one to lie beneath swipeFragment.
                        if (fragments != null && fragments.size() > 1)
                        {
                            // If swipeFragment is not in the list returned by getFragments(), indexOf gives
                            // -1, the start is -2 and the loop does not run.
                            int current = fragments.indexOf(swipeFragment) - 1;
                            // Walks downward from the fragment just below and picks the nearest
                            // one that has a view.
                            for (int i = current; i >= 0; i--)
                            {
                                Fragment fragment = (Fragment)fragments.get(i);
                                if (fragment != null && fragment.getView() != null)
                                {
                                    fragment.getView().setVisibility(View.VISIBLE);
                                    previousFragment = fragment;
                                    break;
                                }
                            }

                        }
                    }
                } else
                {
                    View view = previousFragment.getView();
                    if (view != null && view.getVisibility() != View.VISIBLE)
                        view.setVisibility(View.VISIBLE);
                }
            }
            return dragEnabled;
        }



    }

}
