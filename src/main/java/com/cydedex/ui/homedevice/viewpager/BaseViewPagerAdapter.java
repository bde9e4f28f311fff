package com.cydedex.ui.homedevice.viewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * A view pager of one page per item: subclasses build the page of a position (initView) and its
 * title (getTitle).
 */
public abstract class BaseViewPagerAdapter<T> extends PagerAdapter {

    protected Context mContext;

    protected List<T> mDatas;

    public BaseViewPagerAdapter(Context context, List<T> datas) {
        mContext = context;
        mDatas = datas;
    }

    public abstract View initView(int position);

    protected CharSequence getTitle(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = initView(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitle(position);
    }
}
