/*
 * Lets the user drag the second child of this layout vertically over the first one.
 * onFinishInflate takes the first two children, both of which must be ViewGroups, and
 * onSizeChanged sizes the drag range from the first child's measured height. ViewDragHelper gets
 * every touch event, captures only the second child, and clamps its top to 0..mDragRange. On
 * release the view settles open or closed through smoothSlideViewTo, and computeScroll keeps
 * advancing the settle frame by frame.
 */
package com.cydedex.support.widget.irrigation;

import android.content.Context;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cydedex.support.util.Logger;

public class DragLayout extends LinearLayout
{
	private ViewDragHelper mHelper;
	/**
	 * Lowest top the dragged child may reach: 70% of the first child's height, for example 280 for
	 * a height of 400.
	 */
	private int mDragRange;
	private ViewGroup mTopContent;
	private ViewGroup mBotuContent;
	private int mWidth;
	private int mHeight;
	/**
	 * The horizontal clamp is not overridden, so ViewDragHelper's default keeps the captured child
	 * at left 0.
	 */
	private ViewDragHelper.Callback mCb = new ViewDragHelper.Callback()
	{
		/*
		 * {@inheritDoc}
		 */
		@Override
		public boolean tryCaptureView(View child, int pointerId)
		{
			return child == mBotuContent;
		}

		/*
		 * {@inheritDoc}
		 */
		@Override
		public int clampViewPositionVertical(View child, int top, int dy)
		{
			return child == mBotuContent ? fixTop(top) : top;
		}

		/*
		 * {@inheritDoc}
		 */
		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel)
		{
			Logger.logDebugTagged("view","================================   打开速度  "+yvel);
			if (releasedChild == mBotuContent) {
				// Upward velocity closes. With no velocity, the position decides: a top of 100
				// against a range of 280 is below the half-way mark of 140, so it closes. Any
				// downward velocity, or a stop at the half-way mark or lower, opens.
				if (yvel < 0) {
					close();
					Logger.logDebugTagged("view","===============================1关闭");
				} else if (yvel == 0
						&& mBotuContent.getTop() < mDragRange * 0.5f) {
					close();
					Logger.logDebugTagged("view","===============================2关闭");
				} else {
					open();
					Logger.logDebugTagged("view","===============================打开");
				}
			}
		}
	};




	/*
	 * {@inheritDoc}
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		mHelper.processTouchEvent(ev);
		// Returning true keeps this view receiving the rest of the gesture so the helper can track
		// moves and the release.
		return true;
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return mHelper.shouldInterceptTouchEvent(ev);
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		mTopContent = (ViewGroup) getChildAt(0);
		mBotuContent = (ViewGroup) getChildAt(1);
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = mTopContent.getMeasuredWidth();
		mHeight = mTopContent.getMeasuredHeight();
		// Set here and not at construction, because the child's measured height is known only
		// after layout.
		mDragRange = (int) (mHeight * 0.7f);
	}

	public DragLayout(Context context)
	{
		this(context, null);
	}

	public DragLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public DragLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		mHelper = ViewDragHelper.create(this,mCb);
	}

	private int fixTop(int top)
	{
		if (top < 0)
			return 0;
		return top > mDragRange ? mDragRange : top;
	}

	protected void close()
	{
		close(true);
	}

	public void close(boolean isSmooth)
	{
		int finalTop = 0;
		if (isSmooth) {
			mHelper.smoothSlideViewTo(mBotuContent, 0, finalTop);
			// The invalidate call starts computeScroll, which drives the settle animation.
			invalidate();
		} else {
			// Without animation the child is laid out at once, using the first child's width and
			// height as its size.
			mBotuContent.layout(0, finalTop, mWidth, finalTop + mHeight);
		}
	}

	public void open(boolean isSmooth)
	{
		int finalTop = mDragRange;
		if (isSmooth) {
			mHelper.smoothSlideViewTo(mBotuContent, 0, finalTop);
			invalidate();
		} else {
			mBotuContent.layout(0, finalTop, mWidth, finalTop + mHeight);
		}
	}

	protected void open()
	{
		open(true);
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public void computeScroll()
	{
		super.computeScroll();
		// continueSettling returns true while the slide is still moving, so frames keep being
		// posted until the view reaches its target top.
		if (mHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
}
