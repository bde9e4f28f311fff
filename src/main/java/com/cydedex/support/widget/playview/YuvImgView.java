/*
 * Image view that keeps a width-to-height ratio, 16:9 by default, taken from ViewPlay XML
 * attributes or setters. onMeasure derives one side from the other based on the measure-spec
 * modes, uses the display size (halved in multi-screen) when fullscreen, and falls back to FIT_X
 * height-from-width. CENTER_CROP then fills the measured box, cropping any overflow.
 */
package com.cydedex.support.widget.playview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import com.cydedex.R;

public class YuvImgView extends AppCompatImageView {
	
	private float mViewRatio = 1.7777777777777777777f;
	private AbsPlayView.ScaleType scaleType = AbsPlayView.ScaleType.FIT_XY;
	private boolean mIsFullScreen = false;

	private boolean isInMultiScreen = false;
	
	public YuvImgView(Context context) {
		super(context);

		Init(context, null);
	}

	public YuvImgView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Init(context, attrs);
	}

	private void Init(Context context, AttributeSet attrs){

		initAttrs(attrs);
		// CENTER_CROP scales the image to cover the whole measured box and cuts off what
		// overflows, so the ratio-based size never shows empty bands.
		setScaleType(ScaleType.CENTER_CROP);
	}

	private void initAttrs(AttributeSet attrs){
		if (null == attrs){
			return;
		}

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPlay);
		try {
			for (int i  = 0; i < a.getIndexCount(); i++){
				int attr = a.getIndex(i);
				if (attr == R.styleable.ViewPlay_videoRatio){
					mViewRatio = a.getFloat(R.styleable.ViewPlay_videoRatio, mViewRatio);
				}else if (attr == R.styleable.ViewPlay_scaleType){
					// The attribute int is an ordinal of AbsPlayView.ScaleType and must be 0 to 2,
					// or values()[index] throws ArrayIndexOutOfBoundsException.
					int index = a.getInt(R.styleable.ViewPlay_scaleType, scaleType.ordinal());
					scaleType = AbsPlayView.ScaleType.values()[index];
				}
			}
		}finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Fullscreen ignores the parent's specs and takes the display pixels, or half of each side
		// when isInMultiScreen is set.
		if (mIsFullScreen) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			if (isInMultiScreen) {
				wSize = dm.widthPixels / 2;
				hSize = dm.heightPixels / 2;
			} else {
				wSize = dm.widthPixels;
				hSize = dm.heightPixels;
			}
		} else if (wMode == MeasureSpec.EXACTLY // 
				&& (hMode == MeasureSpec.AT_MOST || hMode == MeasureSpec.UNSPECIFIED)) {
			// Width fixed, height from ratio: 1920 at 1.7778 gives 1080. By precedence an
			// UNSPECIFIED height always takes h, and AT_MOST takes it only when it is below the
			// limit; a ratio of 0 or less keeps the offered height.
			int h = 0 < mViewRatio ? (int) (wSize / mViewRatio) : hSize;
			if (h < hSize && hMode == MeasureSpec.AT_MOST || hMode == MeasureSpec.UNSPECIFIED) {
				hSize = h;
			}
		} else if ((wMode == MeasureSpec.AT_MOST || wMode == MeasureSpec.UNSPECIFIED) // 
				&& hMode == MeasureSpec.EXACTLY) {
			// Height fixed, width from ratio; an UNSPECIFIED width adopts it only when the offered
			// width is 0 or less.
			int w = 0 < mViewRatio ? (int) (hSize * mViewRatio) : wSize;
			if (w < wSize && wMode == MeasureSpec.AT_MOST || wSize <= 0 && wMode == MeasureSpec.UNSPECIFIED) {
				wSize = w;
			}
		} else if (wMode == MeasureSpec.AT_MOST &&  hMode == MeasureSpec.AT_MOST) {
			// Both sides bounded: shrink the height if the ratio allows, otherwise shrink the
			// width, so 800x400 at 1.7778 gives h=450, over 400, so the width becomes 711.
			if (0 < mViewRatio) {
				int h = (int) (wSize / mViewRatio);
				if (h < hSize) {
					hSize = h;
				} else {
					wSize = (int) (hSize * mViewRatio);
				}
			}
		}else if (scaleType == AbsPlayView.ScaleType.FIT_X) {//保持比例往下裁剪
			// Last fallback, for example both specs EXACTLY: FIT_X keeps the width and derives the
			// height when the ratio is positive.
			hSize = 0 < mViewRatio ? (int) (wSize / mViewRatio) : hSize;
		}
		
		setMeasuredDimension(wSize, hSize);
		setBackgroundResource(R.drawable.bg_yuv_image);
	}
	
	/**
	 * Relayouts only on a real change; isInMultiScreen must be set before this call, since its own
	 * setter does not request layout.
	 */
	public void setFullscreen(boolean isFullScreen) {
		if (mIsFullScreen != isFullScreen) {
			mIsFullScreen = isFullScreen;
			requestLayout();
		}
	}

	public void setIsInMultiScreen(boolean isInMultiScreen) {
		this.isInMultiScreen = isInMultiScreen;
	}

	/**
	 * A ratio of 0 or less turns off ratio sizing in onMeasure, and the offered sizes are used.
	 */
	public void setViewRatio(float viewRatio) {
		mViewRatio = viewRatio;
		requestLayout();
	}
	
	/**
	 * Read only by onMeasure's FIT_X fallback, and no relayout is requested here.
	 */
	public void setYuvScaleType(AbsPlayView.ScaleType scaleType){
		this.scaleType = scaleType;
	};

}
