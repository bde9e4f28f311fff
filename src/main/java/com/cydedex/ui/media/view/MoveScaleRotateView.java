/*
 * Hosts one inflated child view and lets the user move it with one finger on the child, and rotate
 * and resize it with two fingers on the layout itself. Touches on the child go through its own
 * listener, which maps each event into this layout's coordinates with toParentEvent and follows a
 * single drag pointer with its grab offset. Gestures the child does not take reach onTouchEvent,
 * which pairs a first and a second pointer. It turns the change in the angle between them into a
 * rotation added to the one left by earlier gestures, and turns changes in their distance into
 * resizes through scaleView. Both paths record pointer ids at down events and look them up again
 * by index in later events.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cydedex.AppResources;

public class MoveScaleRotateView extends RelativeLayout {
	private Context context;
	private View targetView;

	private int dragPointerId = -1;
	private int dragExtraPointerId = -1;
	private float dragOffsetX = 0f;
	private float dragOffsetY = 0f;
	private MotionEvent lastEvent;  // 主要用来记录拖动的第一个点

	private int firstPointerId = -1;
	private int secondPointerId = -1;
	private float firstStartX = 0f;
	private float secondStartX = 0f;
	private float firstStartY = 0f;
	private float secondStartY = 0f;
	/**
	 * Rotation in degrees at the end of the previous two-finger gesture; each new gesture's angle
	 * is added to it, so turns build on each other.
	 */
	private float baseRotation;
	private float currentRotation;
	/**
	 * Pointer distance at the last applied resize, not at gesture start; because scaleView works
	 * from the current size, each step scales only by the change since then.
	 */
	private float initialSpan = 0f;


	/**
	 * 获取两点间的夹角（圆的角度）
	 */
	private float angleBetween(float startFirstX, float startFirstY, float startSecondX, float startSecondY,
							   float nowFirstX, float nowFirstY, float nowSecondX, float nowSecondY) {
		// Subtracts the direction of the second-to-first vector now from its direction at the
		// start, in degrees, folded into -180..180. Example: start first (100,0) and second (0,0)
		// give 0°; now first (0,100) gives 90°, so angle is -90 and the method returns 90, which
		// setRotation applies as a clockwise quarter turn that matches the fingers' turn in y-down
		// screen coordinates.
		float angle = (float) Math.toDegrees((float) Math.atan2(startFirstY - startSecondY, startFirstX - startSecondX) -
				(float) Math.atan2(nowFirstY - nowSecondY, nowFirstX - nowSecondX)) % 360;
		if (angle < -180.f) {
			angle += 360.0f;
		}
		if (angle > 180.f) {
			angle -= 360.0f;
		}

		return -angle; // 注意先负后正切线是逆时针的
	}

	private void setupView(Context context) {
		this.context = context;

		// Inflated without a parent, so addView supplies default layout params; setX and setY then
		// place the child 100 pixels in from this layout's top-left corner.
		targetView = inflate(context, AppResources.layout.layout_test_rela_view, null);
		addView(targetView);

		targetView.setX(100);
		targetView.setY(100);

		targetView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// The offset is read from this event mapped into this layout's
						// coordinates, so the grab point stays under the finger.
						dragPointerId = event.getPointerId(event.getActionIndex());
						MotionEvent downEvent = toParentEvent(event);
						dragOffsetX = downEvent.getX(downEvent.findPointerIndex(dragPointerId)) - targetView.getX();
						dragOffsetY = downEvent.getY(downEvent.findPointerIndex(dragPointerId)) - targetView.getY();
						// The copy made by MotionEvent.obtain is recycled here, since only the
						// original event is owned by the framework.
						downEvent.recycle();
						break;

					case MotionEvent.ACTION_MOVE:
						{
							// The child follows the drag pointer as seen in this layout's
							// coordinates, minus the grab offset.
							MotionEvent moveEvent = toParentEvent(event);
							float x = moveEvent.getX(moveEvent.findPointerIndex(dragPointerId));
							float y = moveEvent.getY(moveEvent.findPointerIndex(dragPointerId));
							moveEvent.recycle();
							targetView.setX(x - dragOffsetX);
							targetView.setY(y - dragOffsetY);
						}
						break;

					case MotionEvent.ACTION_POINTER_DOWN:
						dragExtraPointerId = event.getPointerId(event.getActionIndex());
						break;

					case MotionEvent.ACTION_POINTER_UP:
						// A lifted drag pointer hands the drag to one still down, with its own grab
						// offset, so the next move reads a live pointer.
						if (event.getPointerId(event.getActionIndex()) == dragPointerId) {
							// Only indexes 0 and 1 are considered: if the lifted pointer is at
							// index 0 the drag passes to the pointer at index 1, otherwise to the
							// one at index 0.
							dragPointerId = event.getPointerId(event.getActionIndex() == 0 ? 1 : 0);
							MotionEvent upEvent = toParentEvent(event);
							dragOffsetX = upEvent.getX(upEvent.findPointerIndex(dragPointerId)) - targetView.getX();
							dragOffsetY = upEvent.getY(upEvent.findPointerIndex(dragPointerId)) - targetView.getY();
							upEvent.recycle();
						}
						dragExtraPointerId = -1;
						break;

					case MotionEvent.ACTION_UP:
						dragPointerId = -1;
						break;

					case MotionEvent.ACTION_CANCEL:
						dragPointerId = -1;
						dragExtraPointerId = -1;
						break;
				}

				return true;
			}
		});
	}

	// Maps an event on the child into this layout's coordinates; the caller recycles the copy.
	private MotionEvent toParentEvent(MotionEvent event) {
		MotionEvent parentEvent = MotionEvent.obtain(event);
		// getMatrix holds the child's translation, rotation and scale, so applying it and then the
		// layout offset turns child-local points into this layout's points; child-local readings
		// would shift as the child moves under the finger.
		parentEvent.transform(targetView.getMatrix());
		parentEvent.offsetLocation(targetView.getLeft(), targetView.getTop());
		return parentEvent;
	}

	// 计算某两个指针之间的距离
	private float pointerDistance(MotionEvent event, int pointerId1, int pointerId2) {
		// Pointers are looked up by id rather than by index, because indexes change as other
		// fingers go up and down.
		float diffX = event.getX(event.findPointerIndex(pointerId1)) - event.getX(event.findPointerIndex(pointerId2));
		float diffY = event.getY(event.findPointerIndex(pointerId1)) - event.getY(event.findPointerIndex(pointerId2));
		return (float) Math.sqrt((diffX * diffX) + (diffY * diffY));
	}

	private void scaleView(float scaleFactor, View imageView) {
		int imageViewWidth = imageView.getWidth();
		int imageViewHeight = imageView.getHeight();
		// The new size comes from the current width and height, so factors compound: a factor of
		// 1.05 on a 400-pixel-wide view gives 420. The cast truncates toward zero.
		int newWidth = (int) (imageViewWidth * scaleFactor);
		int newHeight = (int) (imageViewHeight * scaleFactor);
		// A fresh LayoutParams replaces any rules or margins the child had, while its position is
		// still set through setX and setY.
		LayoutParams layoutParams = new LayoutParams(newWidth, newHeight);
		imageView.setLayoutParams(layoutParams);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		lastEvent = event;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				firstPointerId = event.getPointerId(event.getActionIndex());
				firstStartX = event.getX(event.findPointerIndex(firstPointerId));
				firstStartY = event.getY(event.findPointerIndex(firstPointerId));
				break;

			case MotionEvent.ACTION_MOVE:
				// Only a two-finger gesture rotates or resizes; a single finger on the layout
				// changes nothing.
				if (firstPointerId != -1 && secondPointerId != -1) {
					float nowFirstX = event.getX(event.findPointerIndex(firstPointerId));
					float nowFirstY = event.getY(event.findPointerIndex(firstPointerId));
					float nowSecondX = event.getX(event.findPointerIndex(secondPointerId));
					float nowSecondY = event.getY(event.findPointerIndex(secondPointerId));
					// The angle is measured from the positions stored at POINTER_DOWN, so it is
					// the total turn of this gesture, and baseRotation adds the turns of earlier
					// gestures.
					currentRotation = angleBetween(firstStartX, firstStartY, secondStartX, secondStartY, nowFirstX, nowFirstY, nowSecondX, nowSecondY) + baseRotation;
					targetView.setRotation(currentRotation);

					float currentSpan = pointerDistance(event, firstPointerId, secondPointerId);
					float scaleFactor = currentSpan / initialSpan;
					// Resizes only when the span has moved more than one pixel since the last
					// applied resize, and smaller changes build up because initialSpan is left as
					// it is. Example: initialSpan 200 and currentSpan 210 give factor 1.05, and
					// initialSpan becomes 210.
					if (currentSpan > initialSpan + 1) {
						scaleView(scaleFactor, targetView);
						initialSpan = currentSpan;
					}
					if (currentSpan < initialSpan - 1) {
						scaleView(scaleFactor, targetView);
						initialSpan = currentSpan;
					}

				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// A lifted first pointer hands its role to one still down, so a later second touch
				// pairs with a live pointer.
				if (event.getPointerId(event.getActionIndex()) == firstPointerId) {
					firstPointerId = event.getPointerId(event.getActionIndex() == 0 ? 1 : 0);
				}
				secondPointerId = -1;
				// Keeps the rotation reached, so the next gesture carries on from it instead of
				// snapping back.
				baseRotation = currentRotation;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				secondPointerId = event.getPointerId(event.getActionIndex());
				secondStartX = event.getX(event.findPointerIndex(secondPointerId));
				secondStartY = event.getY(event.findPointerIndex(secondPointerId));
				// The first pointer's start is reset here as well as at ACTION_DOWN, so the angle
				// is measured from where both fingers were when the second one landed.
				firstStartX = event.getX(event.findPointerIndex(firstPointerId));
				firstStartY = event.getY(event.findPointerIndex(firstPointerId));
				initialSpan = pointerDistance(event, firstPointerId, secondPointerId);
				break;

			case MotionEvent.ACTION_UP:
				firstPointerId = -1;
				break;

			case MotionEvent.ACTION_CANCEL:
				firstPointerId = -1;
				secondPointerId = -1;
				break;
		}

		return true;
	}

	public MoveScaleRotateView(Context context) {
		super(context);
		setupView(context);
	}

	public MoveScaleRotateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	public MoveScaleRotateView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupView(context);
	}
}
