/*
 * Hosts a full-window landscape player for one public device passed in as a serializable extra.
 * initViewsAndEvents reads the device, inflates a container layout and places the play fragment in
 * it through replaceFragment. replaceFragment remembers the shown fragment, so a back press can be
 * offered to it first. Screen-on flags are added at start and cleared on destroy. Full-screen mode
 * follows the orientation at start and on every configuration change. The device is written to the
 * saved state under the key it was read from.
 */
package com.cydedex.ui.discovery;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.playback2.BasePlayFragment;
import discovery.play.DiscoveryPlayFragment;

import com.cydedex.AppResources;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.base.BaseCompatActivity;

public class DiscoveryPlayActivity extends BaseActivity
{
    /**
     * Stays null when the intent lacks the discovery extra, and the play fragment is then built
     * with null.
     */
    protected PublicDeviceItem      deviceItem = null;
    protected Fragment              currentFragment = null;

    private void showPlayFragment()
    {
        Fragment fragment = DiscoveryPlayFragment.newInstance(deviceItem);
        // The channel is fixed at 0, and the device goes both to newInstance and into the
        // arguments under the discovery key.
        fragment.getArguments().putInt("dev_channel", 0);
        fragment.getArguments().putSerializable("extra_device_item_discovery", deviceItem);
        fragment.getArguments().putInt("play_type", 0);
        replaceFragment(fragment);
    }

    protected void replaceFragment(Fragment fragment)
    {
        // Skips null and the fragment already shown, so no empty or repeated transaction is
        // committed.
        if(null == fragment || currentFragment == fragment)
        {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(AppResources.id.fragment_content, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
        // Set after commit, so getFragment and onBackPressed see the new fragment.
        currentFragment = fragment;
    }

    /**
     * Returns the last fragment passed to replaceFragment, or null before any has been shown.
     */
    public Fragment getFragment()
    {
        if(null != currentFragment)
        {
            return currentFragment;
        }
        return null;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstance)
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        Intent intent = getIntent();
        if(null != intent && intent.hasExtra("extra_device_item_discovery"))
        {
            this.deviceItem = (PublicDeviceItem)intent.getSerializableExtra("extra_device_item_discovery");
        }
        setContentView(AppResources.layout.activity_container);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        showPlayFragment();

        // Reads the configuration as it is now, which may not yet reflect the landscape request
        // made above.
        Configuration conf = getResources().getConfiguration();
        setFullScreen(conf.orientation == Configuration.ORIENTATION_PORTRAIT);
        // The container layout's toolbar is hidden for the player.
        findViewById(AppResources.id.common_toolbar).setVisibility(View.GONE);
    }

    // Portrait leaves full screen, landscape enters it.
    protected void setFullScreen(boolean isPortrait)
    {
        if (isPortrait)
        {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed()
    {
        Fragment fragment = getFragment();
        // The back press is consumed only when the current fragment is a BasePlayFragment whose
        // onBackPressed returns true; otherwise the default back behaviour runs.
        if(fragment == null || !(fragment instanceof BasePlayFragment) || !((BasePlayFragment)fragment).onBackPressed())
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape and portrait leave the full-screen flags unchanged.
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
            {
                setFullScreen(false);
            }
            break;

            case Configuration.ORIENTATION_PORTRAIT:
            {
                setFullScreen(true);
            }
            break;
        }
    }

    @Override
    protected BaseCompatActivity.TransitionMode getOverridePendingTransitionMode()
    {
        return BaseCompatActivity.TransitionMode.FADE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Undoes the screen-on flags added in initViewsAndEvents.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the same key that initViewsAndEvents reads from the intent.
        outState.putSerializable("extra_device_item_discovery", deviceItem);
    }
}
