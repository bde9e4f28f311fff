/*
 * Shows the first-run introduction as a swipeable pager of fragments, with one dot indicator per
 * page. initViewsAndEvents attaches an empty adapter and then calls setupPages. setupPages picks
 * the page count from the brand, fills the items map that the adapter reads, builds the dots, and
 * then refreshes the adapter. Page changes reach onPageSelected, which moves the selected dot. The
 * back key is swallowed, so the user cannot leave this screen that way.
 */
package com.cydedex.ui.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.IntroduceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import introduce.IntroduceFragment;

import app.util2.ToastUtils;

public class IntroduceActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Stays at 4 when none of the brand checks in setupPages match. It sets both the number of
     * pages and the number of dots.
     */
    private int        pageCount          = 4;
    private ViewPager  viewPager;

    /**
     * Maps each page index, from 0 to pageCount - 1, to its IntroduceItem. The adapter reads this
     * map for both the page count and the page content.
     */
    private HashMap            items;
    private LinearLayout       indicatorContainer;
    /**
     * Stays null when there is one page or none, and updateIndicator relies on that null check.
     */
    private ArrayList          indicatorViews;
    private IntroducePagerAdapter pagerAdapter;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_introduce);
        mImmersionBar.statusBarDarkFont(true, 0.2F).init();

        viewPager = findViewById(AppResources.id.view_pager);

        indicatorContainer = findViewById(AppResources.id.ll_indicator_container);
        // When the adapter is attached here, items is still null, so getCount returns 0. The
        // notifyDataSetChanged call at the end of setupPages is what makes the pages appear.
        pagerAdapter = new IntroducePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        setupPages();

        // Lite brands still get their dot views built, but the whole row of dots is hidden.
        if (BrandConfig.isLiteBrand()) {
            indicatorContainer.setVisibility(View.GONE);
        }
    }

    private void setupPages() {
        items = new HashMap();

        // The first brand check that matches decides the count, so the order of these checks
        // matters if more than one could be true at once.
        if (BrandConfig.isDefaultBrand()) {
            pageCount = 4;
        }
        else if (BrandConfig.isVendorBrand()) {
            pageCount = 3;
        }
        else if (BrandConfig.isPartnerBrand()) {
            pageCount = 4;
        }
        else if (BrandConfig.isResellerBrand()) {
            pageCount = 4;
        }
        else if (BrandConfig.isRetailBrand()) {
            pageCount = 3;
        }
        else if (BrandConfig.isRegionalBrand()) {
            pageCount = 3;
        }

        for (int i = 0; i < pageCount; i++) {
            // Resource names are built from the index. For example, page 2 looks up
            // introduce_2_title and introduce_2_desc and is tagged "introduce_2".
            IntroduceItem item = new IntroduceItem(i,
                    ToastUtils.getStringRes(ToastUtils.getStringId("introduce_" + i + "_title")),
                    ToastUtils.getStringRes(ToastUtils.getStringId("introduce_" + i + "_desc")),
                    0,
                    "introduce_" + i);
            items.put(i, item);
        }

        // A single page gets no dots, which leaves indicatorViews null.
        if (pageCount > 1) {

            for (int i = 0; i < pageCount; i++) {
                ImageView indicatorView = new ImageView(this);
                indicatorView.setImageResource(AppResources.drawable.introduce_indicator_accent);
                indicatorView.setPadding(getResources().getDimensionPixelOffset(AppResources.dimen.x6), 0, getResources().getDimensionPixelOffset(AppResources.dimen.x6), 0);
                // Adding each dot at index i keeps its position in the row the same as its page
                // index.
                indicatorContainer.addView(indicatorView, i);
                if (indicatorViews == null) {
                    indicatorViews = new ArrayList();
                }
                indicatorViews.add(indicatorView);
            }
        }

        pagerAdapter.notifyDataSetChanged();
        // Marks the first dot as selected, to match the pager's starting page.
        updateIndicator(0);
    }

    @Override
    protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseAppCompatActivity.TransitionMode.FADE;
    }

    /**
     * The body is empty and super is not called, so pressing back does not finish this activity.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int i) {
        updateIndicator(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        Logger.logDebugMessage("state = " + i);
    }

    /**
     * Clears every dot and then selects the one at position. The position must be below the number
     * of dots.
     */
    private void updateIndicator(int position) {
        if(indicatorViews != null) {
            for (int i = 0; i < indicatorViews.size(); i++) {
                ((ImageView) indicatorViews.get(i)).setSelected(false);
            }
            ((ImageView) indicatorViews.get(position)).setSelected(true);
        }
    }

    private class IntroducePagerAdapter extends FragmentStatePagerAdapter {

        public IntroducePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Fragment getItem(int i) {
            // The second argument is true only for the last page. With 3 pages, only index 2 gets
            // true.
            return items != null ? IntroduceFragment.newInstance((IntroduceItem) items.get(i), i == items.size() - 1) : null;
        }
    }
}
