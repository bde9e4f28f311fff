/*
 * Hosts a playback screen for one device. It resolves the device record from saved state, from a
 * discovery item or from a device extra, and shows one fragment at a time in the content
 * container. It also switches the window, action bar and status bar between normal and fullscreen
 * layouts. Back presses and the forced-offline flow go to the current fragment when it is a
 * PlayFragment, so it can handle the press or release playback before the activity moves on.
 * Subclasses supply fragments through startFragment, and mFragment is the one shared record of
 * which fragment is showing.
 */
package com.cydedex.ui.media;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.WindowManager;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.PublicDeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.widget.statusbar.StatusBarHelper;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.ui.doorbell.CallingController;
import com.cydedex.ui.login.StartActivity;

/**
 * abstract functions:
 * provide abstract logic and framework of playback.
 */
public abstract class PlayActivity extends BaseActivity {
    public static final int INDEX_LIVE = 0;
    public static final int INDEX_SDCARD = 1;
    public static final int INDEX_CLOUD = 2;

    public static final String EXTRA_PLAY_TYPE      = "play_type";
    public static final String EXTRA_START_TIME 	= "start_time";

    /**
     * This key is shared by the launching intent and the saved instance state. The discovery key
     * instead carries a PublicDeviceItem, which onCreate converts into a DeviceItem.
     */
    public static final String EXTRA_DEVICE_ITEM    = "device_item";
    public static final String EXTRA_DISCOVERY_ITEM    = "discovery_item";

    /**
     * Set in onCreate and written back in onSaveInstanceState, so a recreated activity keeps the
     * same device.
     */
    protected DeviceItem mDeviceItem = null;
    /**
     * Fragment last committed by startFragment, or null before the first one. getFragment, back
     * handling and onGiveupLogin all read it.
     */
    protected Fragment mFragment = null;

    @Override
    protected void getBundleExtras(Bundle extras) {
        super.getBundleExtras(extras);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags and mDeviceItem are both set before super.onCreate runs, so they are
        // already in place during the base class's creation.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Saved state takes precedence over the intent, so a recreated activity reuses the device
        // it saved instead of rereading the launch extras.
        if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_DEVICE_ITEM)){
            mDeviceItem = (DeviceItem)savedInstanceState.getSerializable(EXTRA_DEVICE_ITEM);
        }else{
            Intent intent = getIntent();
            if(intent != null && intent.hasExtra(EXTRA_DISCOVERY_ITEM)){
                PublicDeviceItem publicItem = (PublicDeviceItem)intent.getSerializableExtra(EXTRA_DISCOVERY_ITEM);
                // A public discovery item is turned into a DeviceItem built from its physical id.
                // Its name, time zone and image URL are then copied over, and every other field
                // keeps newInstance's defaults.
                mDeviceItem = DeviceItem.newInstance(publicItem.physicalId, 0);
                mDeviceItem.device_name = publicItem.deviceName;
                mDeviceItem.time_zone = publicItem.timeZone;
                mDeviceItem.image_url = publicItem.getImageUrl();
            }else{
                mDeviceItem = (DeviceItem)getSerializeFromExtra(EXTRA_DEVICE_ITEM);
            }
        }

        super.onCreate(savedInstanceState);
        // The tint is applied only after the base class's onCreate has finished.
        onTintStatusBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_DEVICE_ITEM, mDeviceItem);
    }

    @Override
    public void onBackPressed() {
        // A PlayFragment returning true from onBackPressed has consumed the press, so the default
        // back handling is skipped. Any other fragment type, or no fragment, falls through to the
        // default.
        boolean callNext = true;
        Fragment fragment = getFragment();
        if (fragment != null && fragment instanceof PlayFragment) {
            PlayFragment callBack = (PlayFragment)fragment;
            callNext = !callBack.onBackPressed();
        }

        if (callNext) {
            super.onBackPressed();
        }
    }

    protected void startFragment(Fragment fragment) {
        // Null and the fragment already showing are ignored, so repeating a call with the same
        // instance does not replay the fade transition.
        if (fragment != null && mFragment != fragment) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_content, fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // commitAllowingStateLoss lets the swap go ahead even after the activity state has
            // been saved, where a plain commit would throw. In that case the change may be lost on
            // restore.
            fragmentTransaction.commitAllowingStateLoss();
            mFragment = fragment;
        }
    }

    /**
     * The cast is unchecked and the caller picks T, so asking for the wrong fragment type fails
     * with ClassCastException at the call site.
     */
    public <T extends Fragment> T getFragment() {
        return (mFragment != null) ? (T)mFragment : null;
    }

    /**
     * With isNormal false the window always goes fullscreen and the action bar and status bar are
     * hidden. With isNormal true the normal layout returns, except when CallingController reports
     * call state 1 or 2. In that case the window stays fullscreen, the status bar is shown and the
     * root layout stops fitting system windows.
     */
    public void setScreenState(boolean isNormal) {
        if (isNormal) {
            CallingController controller = CallingController.getInstance(this);
            if (controller.getCallState() == 1
                    || controller.getCallState() == 2) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mStatusBarHelper.showOrHideStatusbarInV19(true);
                mStatusBarHelper.setActivityRootLayoutFitSystemWindows(false);
            } else {
                getSupportActionBar().show();
                // setFlags changes only the bits inside the mask, and FLAG_FORCE_NOT_FULLSCREEN
                // lies outside FLAG_FULLSCREEN. The net effect is just clearing the fullscreen
                // bit.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mStatusBarHelper.showOrHideStatusbarInV19(true);
            }
        }else{
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mStatusBarHelper.showOrHideStatusbarInV19(false);
            
        }
    }
    
    protected void onTintStatusBar() {
        // The helper is created lazily, so a later call reuses the same instance and only
        // reapplies the primary color.
        if (mStatusBarHelper == null) {
            mStatusBarHelper = new StatusBarHelper(this, 1, 2);
        }
        mStatusBarHelper.setActivityRootLayoutFitSystemWindows(false);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.color_primary));
        mStatusBarHelper.setColor(getResources().getColor(R.color.color_primary));
    };
    
    public StatusBarHelper getStatusBarHelper(){
        return mStatusBarHelper;
    }

    public void onLoginOffline() {
        // The stored token is cleared before the dialog appears, so whichever button is pressed,
        // the session has already been dropped.
        UserManager.clearInvalidToken(this);
        DlgHelper.show(this, R.string.title_dlg_force_offline, R.string.txt_logout, R.string.txt_login_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The positive button tries to log in again; any other button gives up.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    tryReloginWeb();
                }else{
                    onGiveupLogin();
                }

            }
        });
    }

    protected void onGiveupLogin() {
        // The order is: release playback resources, stop the background service through an action
        // intent restricted to this package, then open the start screen in a new task.
        if (mFragment instanceof PlayFragment) {
            ((PlayFragment)mFragment).unInitialize();
        }
        Intent intent = new Intent("com.evdavel.service.CYDEDEX_SERVICE.ACTION");
        intent.setPackage(getPackageName());
        stopService(intent);
        // 返回到登录界面
        intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    protected void tryReloginWeb() {
        // A non-success code gives up the login, as the dialog's other button does.
        UserManager.tryRelogin(new UserManager.OnUserListener() {
            @Override
            public void onResult(int retCode) {
                if (!NetUtil.IsSuccess(retCode)) {
                    onGiveupLogin();
                }
            }
        });
    }
}
