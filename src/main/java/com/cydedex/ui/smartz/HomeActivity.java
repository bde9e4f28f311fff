/*
 * Builds the tabbed home screen: a greeting, a one-time tip overlay, and a ViewPager of three
 * fragments linked to a TabLayout. Everything is driven from initViewsAndEvents, so initFragments
 * and initTabTitles must run before the adapter and the tab loop read fragmentList, tabTitles and
 * tabTitleList. The tip's shown flag is stored in UserPrefs under a key built from username. The
 * greeting step fills in username, so it must run before that flag is read or written. Two buttons
 * act outside the pager: one opens MainActivity and the other asks the home fragment to open its
 * add-device flow.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cydedex.AppResources;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import account.LoginManager;

import app.prefs.UserPrefs;

import homefrag.BlankFragment;
import homefrag.HomeFragment;
import homefrag.PlaceholderFragment;

public  class HomeActivity extends BaseActivity2 {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String[] tabTitles = null;
    private List tabTitleList = new ArrayList();
    private List fragmentList = new ArrayList();
    private HomePagerAdapter pagerAdapter;
    private HomeFragment homeTab;
    private BlankFragment devicesTab;
    private PlaceholderFragment propertiesTab;
    private int startPage = 0;
    private TextView nameView;

    /**
     * Serves fragments and titles from the two lists it is handed, reading both by position. Both
     * lists must keep the same length and order; for example, position 1 yields the devices
     * fragment together with the devices title.
     */
    public  class HomePagerAdapter extends FragmentPagerAdapter {

        private List fragments;
        private List titles;

        public HomePagerAdapter(FragmentManager fm, List lists, List titles) {
            super(fm);
            this.fragments = lists;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) titles.get(position);
        }
    }

    private void initFragments() {
        // Clearing first keeps a repeated call from appending a second set. Each call also creates
        // fresh fragment instances.
        fragmentList.clear();
        homeTab = HomeFragment.newInstance();
        devicesTab = BlankFragment.newInstance();
        propertiesTab = PlaceholderFragment.newInstance();
        fragmentList.add(homeTab);
        fragmentList.add(devicesTab);
        fragmentList.add(propertiesTab);
    }

    private void initTabTitles() {
        tabTitles = new String[]{getResources().getString(AppResources.string.txt_activity_tab_my_home), getResources().getString(AppResources.string.txt_activity_tab_devices),
                getResources().getString(AppResources.string.txt_activity_tab_properites)};
        tabTitleList.clear();
        for (int i = 0; i < tabTitles.length; i++) {
            tabTitleList.add(tabTitles[i]);
        }
    }


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_h);
        initFragments();
        initTabTitles();
        tipLayout = findViewById(AppResources.id.mLL_tip);
        nameView = findViewById(AppResources.id.mTv_name);
        String name = getResources().getString(AppResources.string.txt_activity_welcome_user);
        UserInfo info = LoginManager.getLoginInfo().user;
        // The greeting name from resources is replaced only by a non-empty username, and only then
        // is username set. Otherwise username stays "" and the tip key gets no suffix.
        if (info != null && !TextUtils.isEmpty(info.username)) {
            name =  info.username;
            username = name;
        }
        if (TextUtils.isEmpty(name)) {
            nameView.setText(getResources().getString(AppResources.string.txt_activity_welcome));
        } else {
            // For a username u the label reads "<welcome text>, u". With an empty name it shows
            // the welcome text alone.
            nameView.setText(getResources().getString(AppResources.string.txt_activity_welcome) + ", " + name);
        }

        // The tip is shown until the user dismisses it once
        boolean frist = UserPrefs.userPrefs().getUserBoolean("key_user_frist" + username, true);
        // The default of true means any key never written, such as for a new username, shows the
        // tip.
        if (frist) {
            tipLayout.setVisibility(View.VISIBLE);

        } else {
            tipLayout.setVisibility(View.GONE);
        }
        tipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tipLayout.setVisibility(View.GONE);
                UserPrefs.userPrefs().putUserBoolean("key_user_frist" + username, false);
            }
        });
        tabLayout = findViewById(AppResources.id.tab);
        viewPager = findViewById(AppResources.id.vp);
        // With three pages, a limit of 3 keeps all of them attached, so switching tabs does not
        // rebuild them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.requestDisallowInterceptTouchEvent(true);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        for (int i = 0; i < tabTitles.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText((CharSequence) tabTitleList.get(i)));
        }
        pagerAdapter = new HomePagerAdapter(
                getSupportFragmentManager(), fragmentList, tabTitleList);
        viewPager.setAdapter(pagerAdapter);
        // startPage is 0, so the pager opens on the home tab.
        viewPager.setCurrentItem(startPage);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        findViewById(AppResources.id.mBtn_devlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, MainActivity.class));
            }
        });
        findViewById(AppResources.id.mTv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                homeTab.openAddDevice();
                // Opening add-device also dismisses the tip and saves the same false flag that
                // tapping the tip does.
                findViewById(AppResources.id.mLL_tip).setVisibility(View.GONE);
                UserPrefs.userPrefs().putUserBoolean("key_user_frist" + username, false);
            }
        });
    }

    View tipLayout;
    /**
     * Stays empty unless a username was found. In that case the pref key becomes "key_user_frist"
     * followed by that name.
     */
    String username = "";

}
