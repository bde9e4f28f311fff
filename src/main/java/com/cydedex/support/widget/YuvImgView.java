/*
 * An ImageView that center-crops its image and sizes itself to a width-to-height ratio. The ratio
 * is 16:9 by default and can be changed by the ratio attribute of ViewPlay or by setViewRatio. In
 * fullscreen mode it takes the display size instead. Otherwise onMeasure works out the loose
 * dimension from the fixed one, or fits the ratio inside two upper bounds.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.cydedex.R;

public class YuvImgView extends ImageView {

	private float                   		mViewRatio		= 16 / (float)9;
	boolean                                 mIsFullScreen   = false;

	public YuvImgView(Context context) {
		super(context);
		Init(context, null);
	}

	public YuvImgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context, attrs);
	}

	private void Init(Context context, AttributeSet attrs) {
		initAttrs(attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	private void initAttrs(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPlay);
			try {

				// Only the attributes actually set in XML are visited, and index 0 of ViewPlay is
				// the ratio.
				for (int i = 0; i < a.getIndexCount(); i++) {
					int attr = a.getIndex(i);
					switch (attr) {
					case 0: // ratio attribute of ViewPlay
						mViewRatio = a.getFloat(0, mViewRatio);
						break;

					default:
						break;
					}
				}
			} finally {
				// Recycled in finally, so the TypedArray is returned even if reading fails.
				a.recycle();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int resultWidth = widthSize;
		int resultHeight = heightSize;

		// Fullscreen mode ignores both measure specs.
		if (mIsFullScreen) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

			resultWidth = displayMetrics.widthPixels;
			resultHeight = displayMetrics.heightPixels;
		}
		else {
			// Width fixed, height derived: 1080 wide at 16:9 gives 607. AT_MOST only shrinks;
			// UNSPECIFIED always uses it.
			if (widthMode == MeasureSpec.EXACTLY && (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED)) {
				int h = resultHeight;
				// A ratio of zero or less disables derivation, so h stays at the offered height.
				if (0 < mViewRatio) {
					h = (int) (resultWidth / mViewRatio);
				}
				if (h < resultHeight && heightMode == MeasureSpec.AT_MOST) {
					resultHeight = h;
				}
				else if (heightMode == MeasureSpec.UNSPECIFIED) {
					resultHeight = h;
				}
			}
			else if ((widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED)
					&& heightMode == MeasureSpec.EXACTLY) {
				int w = resultWidth;
				if (0 < mViewRatio) {
					// Height fixed, width derived: 900 tall at 16:9 gives 1600.
					w = (int) (resultHeight * mViewRatio);
				}
				if (w < resultWidth && widthMode == MeasureSpec.AT_MOST) {
					resultWidth = w;
				}
				else if (resultWidth <= 0 && widthMode == MeasureSpec.UNSPECIFIED) {
					resultWidth = w;
				}
			}
			else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
				// fit the view ratio inside both bounds
				if (0 < mViewRatio) {
					// Keeps whichever side fits. Bounds of 1080x1920 give h=607 and shrink the
					// height. Bounds of 1920x600 give h=1080, which does not fit, so the width
					// becomes 1066.
					int h = (int) (resultWidth / mViewRatio);
					if (h < resultHeight) {
						resultHeight = h;
					}
					else {
						resultWidth = (int) (resultHeight * mViewRatio);
					}
				}
			}
		}

		setMeasuredDimension(resultWidth, resultHeight);
		// The background is reapplied on every measure pass.
		setBackgroundResource(R.drawable.bg_yuv_image);
	}

	public void setFullscreen(boolean b) {
		// Requests layout only when the mode actually changes.
		if (mIsFullScreen != b) {
			mIsFullScreen = b;
			requestLayout();
		}
	}

	public void setViewRatio(float viewRatio) {
		this.mViewRatio = viewRatio;
		// Always requests a new layout. A ratio of zero or less turns off ratio sizing in
		// onMeasure.
		requestLayout();
	}
}
