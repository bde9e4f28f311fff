/*
 * Shows one image, named by an id string, inside a single-page ViewPager. The id comes from the
 * launching intent, or from saved state when there is no intent, and is saved again on state save.
 * With no id the activity finishes before building the pager.
 */
package com.cydedex.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.ui.fragment.ImageFragment;

public class ImageBrowserActivity extends BaseActivity2 {

    private ViewPager viewPager;
    /** image id */
    private String imageId = null;

    @Override
    protected void initViewsAndEvents(Bundle state) {
        setContentView(AppResources.layout.activity_image_browser);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Intent intent = getIntent();
        // The intent is checked first, so saved state is read only when getIntent() returns null.
        if (intent != null) {
            imageId = intent.getStringExtra("image_id");
        } else if (state != null) {
            imageId = state.getString("image_id");
        }

        // A null or empty id ends the activity here, so initView never runs and the pager is never
        // set up.
        if (TextUtils.isEmpty(imageId)) {
            finish();
            return;
        }

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        viewPager = findViewById(AppResources.id.vp_image_pager);
        viewPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same "image_id" key that onCreate reads back.
        outState.putString("image_id", imageId);
    }

    class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The pager has exactly one page, built as an ImageFragment for the current id.
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            return ImageFragment.newInstance(imageId);
        }
    }

    @Override
    protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
        // Opens and closes with the fade transition mode.
        return BaseAppCompatActivity.TransitionMode.FADE;
    }
}
