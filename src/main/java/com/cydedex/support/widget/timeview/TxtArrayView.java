/*
 * Draws a row of strings spaced evenly across the view's padded width, or its padded height when
 * mHorizontal is false, each centred horizontally on its slot and vertically in the view.
 * setStrings stores the list and drops the cached spacing. onDraw then rebuilds that spacing
 * lazily through getPaintCache, which also creates the shared paint on first use. Text size and
 * colour come from XML attributes read in the constructor, before the paint exists, so they take
 * effect.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

import java.util.ArrayList;
import java.util.List;

import app.util2.CommonUtils;

/**
 * 数字或者字符串队列空间
 *
 */
public class TxtArrayView extends View {

	protected boolean mHorizontal = true;
	protected List<String> mStrings = null;
	private Paint mPaint = null;
	private CacheInfo mCache = null;
	
	private int mTextSize = 35;
	private int mTextColor = Color.BLACK;
	
	private Paint getTxtPaint() {
		if (mPaint == null) {
			mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(mTextSize);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setStrokeWidth(1);
		}
		return mPaint;
	}
	
	/**
	 * Computes the spacing once per string set: the widest text bound across all strings, then a
	 * step that puts the first string's left edge at 0 and the last string's right edge near
	 * lenght. For 3 strings, lenght 600 and widest 100, the step is 200 plus (200-100)/2 = 50,
	 * giving 250 and centres at 50, 300 and 550. Returns null for a null or empty list.
	 */
	private CacheInfo getPaintCache(int lenght) {
		
		if (mCache == null) {
			if (CommonUtils.isListEmpty(mStrings)) {
				return mCache;
			}
			mCache = new CacheInfo();
			mCache.distance = lenght / mStrings.size();
			Rect rect = null;
			for (String string : mStrings) {
				rect = new Rect();
				getTxtPaint().getTextBounds(string, 0, string.length(), rect);
				if (mCache.txtSize < rect.width()) {
					mCache.txtSize = rect.width();
				}
			}
			
			// With one string, distance stays equal to lenght; the adjustment divides by size-1,
			// so it needs at least two strings.
			if (2 <= mStrings.size()) {
				mCache.distance += (mCache.distance-mCache.txtSize) / (mStrings.size()-1);
			}
		}
		return mCache;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		int paddLeft = getPaddingLeft();
		int paddTop = getPaddingTop();
		int paddRight = getPaddingRight();
		int paddBottom = getPaddingBottom();

		int width = getWidth() - paddLeft - paddRight;
		int height = getHeight() - paddTop - paddBottom;
		if (mStrings == null || width <= 0 || height <=0) {
			return;
		}
		CacheInfo cache = getPaintCache(mHorizontal?width:height);
		for (int i = 0; i < mStrings.size(); ++i) {
			// x is half the widest text plus i steps; y, the vertical middle of the padded area,
			// is used as the baseline.
			canvas.drawText(mStrings.get(i), (cache.txtSize/2) + (i*cache.distance), height/2+paddTop, mPaint);
		}
	}
	
	/**
	 * 设置文字列表
	 * 
	 * @param list
	 */
	public void setStrings(List<String> list) {
		// Passing the same list instance returns early, so the cache stays as computed even if
		// that list's contents changed.
		if (mStrings == list) {
			return;
		}
		
		this.mStrings = list;
		mCache = null;
		invalidate();
	}


	/**
	 * 设置字符串数组
	 * 
	 * @param array
	 */
	public void setStrings(String[] array) {
		if (CommonUtils.isArrayEmpty(array)) {
			mStrings = null;
			mCache = null;
			invalidate();
		} else {
			// Copying into a fresh list means the identity check in setStrings(List) never
			// matches, so the cache is always reset.
			ArrayList<String> list = new ArrayList<String>();
			for (String string : array) {
				list.add(string);
			}
			setStrings(list);
		}
	}
	
	private class CacheInfo {
		int txtSize = 0;
		int distance = 0;
	}

	public TxtArrayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TxtArrayView(Context context) {
		this(context, null);
	}
	
	public TxtArrayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (null == attrs) {
			return;
		}
		TypedArray types = context.obtainStyledAttributes(attrs,
				R.styleable.cydedex);
		mTextSize = types.getDimensionPixelSize(R.styleable.cydedex_text_size, mTextSize);
		mTextColor = types.getColor(R.styleable.cydedex_text_color, mTextColor);
		types.recycle();
	}
}
