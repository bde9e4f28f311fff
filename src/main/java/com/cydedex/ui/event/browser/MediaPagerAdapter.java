/*
 * Builds one page fragment per media item for a ViewPager, choosing BrowseVideoFragment for videos
 * and BrowsePictureFragment for everything else. A position-to-fragment map is filled as getItem
 * creates fragments and emptied as destroyItem drops them, and the owner can clear it.
 * getFragmentAt reads the map, and getItemPosition uses it to decide which fragments survive a
 * data change. instantiateItem and destroyItem report each page to an optional
 * PageFragmentListener.
 */
package com.cydedex.ui.event.browser;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cydedex.data.MediaItem;
import com.cydedex.library.base.BaseFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import ui.picture.BrowsePictureFragment;

public class MediaPagerAdapter extends FragmentStatePagerAdapter {

    private PageFragmentListener fragmentListener = null;

    /**
     * Keys are boxed Integer positions. An entry exists only for a fragment made by getItem and
     * not yet removed by destroyItem or clearCache.
     */
    private Map fragmentCache = new HashMap();

    private List mediaList = null;

    public MediaPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Keeps the caller's list itself, so the caller's removals change getCount, and
     * notifyDataSetChanged must follow them.
     */
    public void setMediaList(List list) {
        mediaList = list;
    }

    private void notifyFragmentShown(Fragment currentFragment, int pos) {
        if (fragmentListener != null) {
            fragmentListener.onFragmentShown(currentFragment, pos);
        }
    }

    private void notifyFragmentHidden(Fragment currentFragment, int pos) {
        if (fragmentListener != null) {
            fragmentListener.onFragmentHidden(currentFragment, pos);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragmentCache.remove(position);
        notifyFragmentHidden((Fragment) object, position);
    }

    public interface PageFragmentListener {
        public void onFragmentShown(Fragment fragment, int pos);

        public void onFragmentHidden(Fragment fragment, int pos);
    }

    public void setFragmentListener(PageFragmentListener list) {
        this.fragmentListener = list;
    }

    @Override
    public int getCount() {
        return mediaList != null ? mediaList.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {

        BaseFragment fragment = null;
        if (mediaList != null && position < mediaList.size()) {
            MediaItem item = (MediaItem) mediaList.get(position);
            if (item != null && item.isVideo()) {
                fragment = BrowseVideoFragment.newInstance(item);
            }
            else {
                fragment = BrowsePictureFragment.newInstance(item);
            }
        }
        fragmentCache.put(position, fragment);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        Fragment frag = (Fragment) object;
        // A fragment found in the cache keeps its position. Any other fragment, including every
        // one after clearCache, gets POSITION_NONE and is destroyed and recreated.
        for (Iterator iterator = fragmentCache.entrySet().iterator(); iterator.hasNext();) {
            Entry<Integer, Fragment> entry = (Entry) iterator.next();
            if (entry.getValue() == frag) {
                return entry.getKey();
            }
        }
        return FragmentStatePagerAdapter.POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns the fragment the base adapter already holds for this position, or a new
        // one from getItem; listeners are told about either.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        notifyFragmentShown(fragment, position);
        return fragment;
    }

    public void clearCache() {
        if (fragmentCache != null) {
            fragmentCache.clear();
        }
    }

    public Fragment getFragmentAt(int index) {
        // Returns null for a page that has not been created yet or has already been destroyed.
        if (fragmentCache.containsKey(index)) {
            return (Fragment) fragmentCache.get(index);
        }
        return null;
    }
}
