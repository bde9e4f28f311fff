/*
 * Hosts two pages, the alarm log and the gallery, in a view pager with a tab strip bound to it.
 * The page fragments are created in initViewsAndEvents and handed to the pager adapter together
 * with localized titles. Activity results are forwarded to the fragment on the current page. The
 * current page can be read or set by index.
 */
package com.cydedex.ui.event;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.base.BaseViewPagerAdapter;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

public class HomeEventFragment extends BaseFragment {
	private View mRoot;
	private ViewPager mViewPager;
	private PagerSlidingTabStrip tabs;

	/**
	 * These values follow the order of mFragments and of the titles: alarms at 0, gallery at 1.
	 */
	public static final int   FRAGMENT_INDEX_EVENT    = 0;
	public static final int   FRAGMENT_INDEX_GALLERY    = 1;
	private Fragment[] mFragments;
	private int mCurrFragment = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_events, null);
		return mRoot;
	}

	@Override
	protected void initViewsAndEvents() {
		// Array order defines page order, and getTitles must list its titles in the same order.
		mFragments = new Fragment[]{ new AlarmFragment(), new GalleryFragment() };

		tabs = mRoot.findViewById(R.id.tabs);
		mViewPager = mRoot.findViewById(R.id.events_content_viewpager);
		mViewPager.setAdapter( new BaseViewPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment[] getFragments() {
				return mFragments;
			}

			@Override
			public CharSequence[] getTitles() {
				return new CharSequence[]{getResources().getString(R.string.title_events_logs) , getResources().getString(R.string.title_events_gallery)};
			}
		});

		tabs.setViewPager(mViewPager);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The bounds checks cover the -1 used before the pager exists, so nothing is forwarded then.
		mCurrFragment = mViewPager == null ? -1 : mViewPager.getCurrentItem();
		if ( mFragments != null && mCurrFragment >= 0 && mCurrFragment < mFragments.length
				&& mFragments[mCurrFragment] != null ) {
			mFragments[mCurrFragment].onActivityResult(requestCode, resultCode, data);
		}
	}

	public int  getCurrentIndex() {
		// Returns 0, the event page, until the pager exists.
		return mViewPager ==null ? 0 : mViewPager.getCurrentItem();
	}

	public void setCurrentIndex(int index){
		if (mViewPager != null) {
			// Any positive index clamps to 1 and any other to 0, so 5 becomes 1 and -3 becomes 0.
			// The page switches without animation, and nothing happens before the pager is set up.
			index = index > 0 ? 1: 0;
			mViewPager.setCurrentItem(index,false);
		}
	}

}
