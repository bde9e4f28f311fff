package com.cydedex.library.base;

import androidx.fragment.app.FragmentManager;

/**
 * Another name of TabPagerAdapter: the pages come from getFragments(), their titles from getTitles().
 */
public abstract class BaseViewPagerAdapter extends TabPagerAdapter {

    public BaseViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
