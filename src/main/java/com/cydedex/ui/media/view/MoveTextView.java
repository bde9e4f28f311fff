/*
 * Lets the user drag the text view with one finger. Each move shifts its layout bounds by the
 * change in raw screen position since the last event, and keeps them inside a 720 by 1280 pixel
 * area measured from the parent's top-left corner.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class MoveTextView extends TextView {
	private int lastX = 0;
	private int lastY = 0;

	public MoveTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates are used because getX is relative to this view, which
				// moves with each step.
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				int offsetX = (int) event.getRawX() - lastX;
				int offsetY = (int) event.getRawY() - lastY;

				int left = getLeft() + offsetX;
				int top = getTop() + offsetY;
				int right = getRight() + offsetX;
				int bottom = getBottom() + offsetY;
				//限制移动的范围为视频宽高
				if (left < 0) {
					left = 0;
					right = getWidth();
				}
				if (right > 720) {
					right = 720;
					left = right - getWidth();
				}
				if (top < 0) {
					top = 0;
					bottom = getHeight();
				}
				if (bottom > 1280) {
					bottom = 1280;
					top = bottom - getHeight();
				}
				layout(left, top, right, bottom);

				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				break;
		}
		return true;
	}
}
