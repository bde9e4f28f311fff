/*
 * A ViewPager that never intercepts touches from its children and reports a tap to mListener when
 * a touch lifts within 50 pixels of where it went down. A move past 50 pixels turns the gesture
 * into a drag and stops the parent from intercepting it. Every other touch event leaves
 * interception allowed.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cydedex.data.DeviceItem;

@SuppressLint("ClickableViewAccessibility")
public class ImagesViewPager extends ViewPager {
	public interface onItemDownListener {
		public void onItemDownChanged();
	}

	public interface onItemHoverMoveListener {
		public void onItemHoverMoveChanged();
	}

	static final private int CLICK = 1;
	static final private int DRAG = 2;
	private float mDownX;
	private int mode = CLICK;
	protected DeviceItem mDeviceItem;
	protected onItemDownListener mListener;
	protected onItemHoverMoveListener mHmListener;

	public ImagesViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImagesViewPager(Context context) {
		super(context);
	}

	public void setOnItemSelListener(DeviceItem deviceItem, onItemDownListener aListener) {
		mDeviceItem = deviceItem;
		mListener = aListener;
	}

	public void setOnItemHoverMoveListener(onItemHoverMoveListener aListener) {
		mHmListener = aListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(false);
			this.mode = CLICK;
			mDownX = x;
			break;

		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			// Both checks matter: mode rules out a gesture that already dragged, and the distance
			// rules out a slide on the final event. For example, down at 100 and up at 140 fires;
			// up at 160 does not.
			if (this.mode == CLICK && (Math.abs(x - mDownX) < 50) && mListener != null) {
				mListener.onItemDownChanged();
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;

		case MotionEvent.ACTION_MOVE:
			if (this.mode == CLICK && (Math.abs(x - mDownX) > 50)) {
				this.mode = DRAG;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * Returning false means paging happens only through touches that reach onTouchEvent, that is,
	 * ones no child consumed.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 不拦截子控件的Touch Event
		return false;
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}

	@Override
	public void setCurrentItem(int item) {
		// The single-argument form always jumps without animation.
		super.setCurrentItem(item, false);
	}

}
