package com.cydedex.ui.media.multichannel;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppResources;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;

import app.multicamera.MultiCameraPlayFragment;
import app.playback2.BaseDeviceActivity;
import app.ui.preview.MultiCameraAdapter;
import app.util2.AppUtils;

/**
 * Live view of an NVR or a group, four channels a page (MultiCameraPlayFragment). The title opens
 * a channel grid; picking a channel turns to its page. SingleCameraPlayActivity, started from a
 * page for result, answers with the channel it showed last.
 */
public class MultiCameraPlayActivity extends BaseDeviceActivity {
    private LazyViewPager viewPager;
    private VisibilityListenerFrameLayout gridContainer;
    private int currentChannel = 0;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_multi_camera_play);
        setTitle(deviceItem.getDeviceName());
        currentChannel = getIntent().getIntExtra("device_channel", 0);
        final int pages = (deviceItem.channelCount() + 3) / 4;
        viewPager = findViewById(AppResources.id.vp_player);
        viewPager.setAdapter(new LazyBaseViewPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return Math.max(pages, 1);
            }

            @Override
            public Fragment getItem(int position) {
                return MultiCameraPlayFragment.newInstance(deviceItem, position, position == currentChannel / 4 ? currentChannel % 4 : 0);
            }
        });
        viewPager.setCurrentItem(currentChannel / 4);

        gridContainer = findViewById(AppResources.id.fl_scroll_grid_view_multi_row);
        RecyclerView channelList = findViewById(AppResources.id.scroll_grid_view_multi_row);
        MultiCameraAdapter channelAdapter = new MultiCameraAdapter(this, deviceItem);
        channelAdapter.setItemClickListener(new MultiCameraAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showChannel(position);
                gridContainer.setVisibility(View.GONE);
            }
        });
        channelList.setAdapter(channelAdapter);
        channelList.setLayoutManager(new GridLayoutManager(this, 2));
        gridContainer.setVisibility(View.GONE);
        setFullScreen(AppUtils.isLandscape());
    }

    private void showChannel(int channel) {
        currentChannel = channel;
        viewPager.setCurrentItem(channel / 4, false);
    }

    public boolean isGridVisible() {
        if (gridContainer != null && gridContainer.getVisibility() == View.VISIBLE) {
            gridContainer.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public void toggleChannelGrid() {
        if (gridContainer != null) {
            gridContainer.setVisibility(gridContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 3 && data != null) {
            showChannel(data.getIntExtra("extra_result_index", currentChannel));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
