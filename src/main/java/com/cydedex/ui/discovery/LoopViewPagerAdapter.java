/*
 * Supplies pages to a ViewPager for a device list and keeps a row of dot indicators in step with
 * it, serving as its own page-change and click listener. Each data update rebuilds mViewPagerViews
 * as n+2 views. Position 0 mirrors the last device, positions 1..n hold the devices and position
 * n+1 mirrors the first, so onPageSelected can jump from an edge copy to its real page without
 * animation and the loop looks endless. Indicator i is enabled only while the pager sits at
 * position i+1. Clicks on a real page call HomeDiscoveryFragment.startPlayActivity.
 */
package com.cydedex.ui.discovery;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LoopViewPagerAdapter extends PagerAdapter implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	private ViewPager mViewPager;
	
	private HomeDiscoveryFragment mFragment;
	
	/**
	 * Device i here is shown at pager position i+1 and by indicator i.
	 */
	private List<PublicDeviceItem> mDeviceDatas = new ArrayList<PublicDeviceItem>();
	
	/**
	 * Holds n+2 views once built and is empty before that; getCount returns its size.
	 */
	private LinkedList<ViewGroup> mViewPagerViews;
	
	private LayoutInflater mInflater;
	
	private ViewGroup mIndicatorContainer;
	
	private List<View> mIndicatorViews;

	private ImageLoader mImageLoader;
	
	/**
	 * LoopViewPagerAdapter构造函数
	 */
	public LoopViewPagerAdapter(HomeDiscoveryFragment fragment, ViewPager viewPager, ViewGroup indicatorContainer, List<PublicDeviceItem> deviceDatas) {
		mFragment = fragment;
		mViewPager = viewPager;
		// Registers this adapter so it receives onPageSelected and onPageScrollStateChanged for
		// the pager.
		mViewPager.addOnPageChangeListener(this);
		mInflater = LayoutInflater.from(fragment.getContext());
		mIndicatorContainer = indicatorContainer;
		
		if (deviceDatas != null) {
			mDeviceDatas.addAll(deviceDatas);
		}
		
		mIndicatorViews = new ArrayList<View>();
		mViewPagerViews = new LinkedList<ViewGroup>();
		mImageLoader = new ImageLoader();
		// With a null device list, both calls build nothing and getCount stays 0.
		updateIndicatorViews();
		updateViews();
	}
	
	/**
	 * 更新数据
	 */
	public synchronized boolean updateData(List<PublicDeviceItem> deviceDatas) {
		boolean bSucceeded = false;
		if (deviceDatas != null) {
			mDeviceDatas.clear();
			mDeviceDatas.addAll(deviceDatas);
			updateIndicatorViews();
			updateViews();
			notifyDataSetChanged();
			bSucceeded = true;
		}
		
		return bSucceeded;
	}
	
	/**
	 * 更新指示器视图
	 */
	private void updateIndicatorViews() {
		// Rebuilt from scratch, so the number of indicators always equals the number of devices.
		mIndicatorViews.clear();
		mIndicatorContainer.removeAllViews();
		for (int i = 0; i < mDeviceDatas.size(); i++) {
			ImageView imageView = new ImageView(mFragment.getContext());
			imageView.setImageResource(R.drawable.indicator);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int left;
			int right;
			// Outer edges get x1 and inner gaps get x2 on each side; a single device takes this
			// first branch.
			if (i == 0) {
				left = mFragment.getResources().getDimensionPixelSize(R.dimen.x1);
				right = mFragment.getResources().getDimensionPixelSize(R.dimen.x2);
			} else if (i == mDeviceDatas.size() - 1) {
				left = mFragment.getResources().getDimensionPixelSize(R.dimen.x2);
				right = mFragment.getResources().getDimensionPixelSize(R.dimen.x1);
			} else {
				left = mFragment.getResources().getDimensionPixelSize(R.dimen.x2);
				right = left;
			}

			lp.setMargins(left, 0, right, 0);
			lp.gravity = Gravity.CENTER;
			imageView.setLayoutParams(lp);
			mIndicatorContainer.addView(imageView, i);
			mIndicatorViews.add(imageView);
		}
		updateIndicator(mViewPager.getCurrentItem());
	}
	
	/**
	 * 更新LoopViewPager的视图
	 */
	private void updateViews() {
		// With no devices, no pages are rebuilt.
		if (mDeviceDatas.size() > 0) {
			if (mViewPagerViews.size() > 0) {
				mViewPagerViews.clear();
			}
			
			ViewGroup vgFirst = (ViewGroup)mInflater.inflate(R.layout.item_discovery_loop_viewpager, null);
			ImageView imageViewFirst = vgFirst.findViewById(R.id.loop_viewpager_image);
			// 数据不超过3条时，首个循环页使用与最后一页相同的默认图片
			if (mDeviceDatas.size() == 1){
				imageViewFirst.setImageResource(R.drawable.bg_discovery_01);
			} else if (mDeviceDatas.size() == 2){
				imageViewFirst.setImageResource(R.drawable.bg_discovery_02);
			} else if (mDeviceDatas.size() == 3){
				imageViewFirst.setImageResource(R.drawable.bg_discovery_03);
			} else if(!TextUtils.isEmpty(mDeviceDatas.get(mDeviceDatas.size() - 1).getImageUrl())) {
				mImageLoader.setViewNetImage(mDeviceDatas.get(mDeviceDatas.size() - 1).getImageUrl(), imageViewFirst);
			}
			mViewPagerViews.add(vgFirst);
			
			for(int i = 0; i < mDeviceDatas.size(); i++) {
				ViewGroup vg = (ViewGroup)mInflater.inflate(R.layout.item_discovery_loop_viewpager, null);
				ImageView imageView = vg.findViewById(R.id.loop_viewpager_image);
				// The first three devices always show bundled drawables; from the fourth on, the
				// device URL is loaded when it is non-empty.
				if (i == 0){
					imageView.setImageResource(R.drawable.bg_discovery_01);
				} else if(i == 1) {
					imageView.setImageResource(R.drawable.bg_discovery_02);
				} else if (i == 2){
					imageView.setImageResource(R.drawable.bg_discovery_03);
				}else {
					if(!TextUtils.isEmpty(mDeviceDatas.get(i).getImageUrl())) {
						mImageLoader.setViewNetImage(mDeviceDatas.get(i).getImageUrl(), imageView);
					}
				}
				mViewPagerViews.add(vg);
			}
			
			ViewGroup vgLast = (ViewGroup)mInflater.inflate(R.layout.item_discovery_loop_viewpager, null);
			ImageView imageViewLast = vgLast.findViewById(R.id.loop_viewpager_image);
			// Mirrors device 0, whose page always shows bg_discovery_01.
			imageViewLast.setImageResource(R.drawable.bg_discovery_01);
			mViewPagerViews.add(vgLast);
			
			// Selects indicator 0, matching pager position 1.
			updateIndicator(1);
		}
	}
	
	@Override
	public int getCount() {
		return mViewPagerViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Stored views are reused rather than inflated here; the tag records the position for
		// onClick.
		View view = mViewPagerViews.get(position);
		view.setTag(position);
		view.setOnClickListener(this);
		container.addView(view);
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Do nothing.
	}

	@Override
	public void onPageSelected(int position) {
		if (mViewPagerViews.size() > 1) {
			// With 3 devices, landing on position 0 jumps to 3 and landing on 4 jumps to 1, both
			// without animation.
			if (position < 1) {
				int lastIndex = mDeviceDatas.size();
				mViewPager.setCurrentItem(lastIndex, false);
			} else if (position > mDeviceDatas.size()) {
				mViewPager.setCurrentItem(1, false);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Called on every scroll-state change, so the indicators follow both swipes and
		// programmatic moves.
		updateIndicator(mViewPager.getCurrentItem());
	}
	
	/**
	 * 更新指示器
	 */
	public void updateIndicator(int currentIndex) {
		// Edge copies give index -1 or n, so no indicator is enabled there.
		int index = currentIndex - 1;
		for (int i = 0; i < mIndicatorViews.size(); i++) {
			mIndicatorViews.get(i).setEnabled(i == index);
		}
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// Position minus 1 gives the device index; the edge copies map to -1 or n and only log.
		int index = ((Integer)tag).intValue() - 1;
		if(index >= 0 && index < mDeviceDatas.size()) {
			mFragment.startPlayActivity(mDeviceDatas.get(index));
		} else {
			Logger.i("cydedex", "LoopViewPagerAdapter -- onClick() -- no data.");
		}
	}
}
