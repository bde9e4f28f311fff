package com.cydedex.support.widget.calendar;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * An endless pager adapter over a few views: page n shows views[n % length], so three cards serve every
 * month while the pager starts in the middle (page 1000) and moves both ways.
 */
public class CalendarViewAdapter<V extends View> extends PagerAdapter {

    private final V[] views;

    public CalendarViewAdapter(V[] views) {
        this.views = views;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        V view = views[position % views.length];
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public V[] getAllItems() {
        return views;
    }
}
