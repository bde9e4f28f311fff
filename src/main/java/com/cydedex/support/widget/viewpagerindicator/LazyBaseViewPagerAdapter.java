/*
 * Fragment pager adapter that passes each change notification on, after the normal one, to a
 * single optional observer; setDataSetObserver replaces any previous observer and null stops the
 * forwarding.
 */
package com.cydedex.support.widget.viewpagerindicator;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * 展示翻页的基类
 * 能够响应VIewPager的notifyDataChange
 *
 */
public abstract class LazyBaseViewPagerAdapter extends FragmentPagerAdapter {
	
	private DataSetObserver mDataSetObserver;

	public void setDataSetObserver(DataSetObserver observer) {
		mDataSetObserver = observer;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (null != mDataSetObserver) {
			mDataSetObserver.onDataSetChanged();
		}
	}
	
	public LazyBaseViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public interface DataSetObserver{
		void onDataSetChanged();
	}
}
