/*
 * Forces the pager to a fixed size: full screen width, and two thirds of that in height, so 1080
 * pixels wide gives 720 high whatever the parent allows.
 */
package com.cydedex.support.widget.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import app.util2.DisplayUtil;

public class ImageViewPager extends ViewPager {
	
	public ImageViewPager(Context context) {
		super(context);
	}

	public int[] getPicSize(){
		int[] picSize = new int[2];
		picSize[0] = DisplayUtil.getScreenWidth(getContext());
		picSize[1] = (int) ((picSize[0]) * (2.0/3.0));
		return picSize;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			int[] picSize = getPicSize();
			int width = MeasureSpec.makeMeasureSpec(picSize[0], MeasureSpec.EXACTLY);
			int height = MeasureSpec.makeMeasureSpec(picSize[1], MeasureSpec.EXACTLY);
			super.onMeasure(width, height);

			// After every measure pass the adapter is told its data changed; any exception in this
			// method is printed and swallowed.
			if(getAdapter() != null){
				getAdapter().notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
