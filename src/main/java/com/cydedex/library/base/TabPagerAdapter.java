/*
 * Drives a tab pager from two arrays that a subclass supplies: fragments give the count and pages,
 * and titles give the labels.
 */
package com.cydedex.library.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public abstract class TabPagerAdapter extends FragmentPagerAdapter
{

    public TabPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public int getCount()
    {
        return getFragments().length;
    }

    @Override
    public Fragment getItem(int position)
    {
        return getFragments()[position];
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Titles are indexed like the fragments, so for example three fragments need at least
        // three titles.
        return getTitles()[position];
    }

    public abstract CharSequence[] getTitles();

    public abstract Fragment[] getFragments();
}
