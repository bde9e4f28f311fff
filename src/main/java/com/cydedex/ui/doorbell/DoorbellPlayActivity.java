/*
 * Hosts the doorbell playback screen by choosing a live or cloud playback fragment from the
 * launching intent's play_type extra, and lets the user switch between them through the options
 * menu. mFragmentIndex, set by showPlayFragment, is the shared state that onPrepareOptionsMenu
 * reads to label the play-type item and disable the current mode's entry, and that
 * onOptionsItemSelected checks so it does not re-show the current mode. Call-state extras from the
 * launching intent are copied into the live fragment's arguments, while call states from later
 * intents reaching onNewIntent go to the CallingController instead. Orientation changes are passed
 * on to setScreenState.
 */
package com.cydedex.ui.doorbell;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.cydedex.R;
import com.cydedex.data.DbellItem;
import com.cydedex.ui.media.PlayActivity;

public class DoorbellPlayActivity extends PlayActivity {
    /**
     * Starts at -1 so that, until showPlayFragment runs, onPrepareOptionsMenu falls into its cloud
     * branch and every mode entry stays enabled.
     */
    private int mFragmentIndex = -1;
    private CallingController mCallingController;
    public static final String EXTRA_CALL_STATE = "call_state";

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container);
        mCallingController = CallingController.getInstance(this);
        initActionBar(mDeviceItem.device_name);

        // Without a play_type extra the screen opens in mode 0, the live fragment.
        int fragmentType = 0;
        if (getIntent() != null && getIntent().hasExtra("play_type"))
            fragmentType = getIntent().getIntExtra("play_type", 0);

        showPlayFragment(fragmentType);
        // Applies the starting orientation here, because onConfigurationChanged only reports later
        // changes.
        setScreenState(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateCallState(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientations other than landscape and portrait leave the screen state as it was.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setScreenState(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setScreenState(true);
                break;
        }
    }

    protected void initActionBar(String name) {
        setTitle(name);
    }

    public void showPlayFragment(final int type) {
        switch (type) {
            case 0: {
                mFragmentIndex = type;

                // The cast needs mDeviceItem to be a DbellItem, or it throws ClassCastException;
                // the simple flag decides which live fragment class is used.
                DbellItem dbellItem = (DbellItem) mDeviceItem;
                if (dbellItem.isSimpleDbell()) {
                    SimplebellPlayFragment fragment = SimplebellPlayFragment.getInstance(mDeviceItem);
                    // The call state is read from the intent that started the activity, so
                    // returning to live mode through the menu reuses that original value.
                    if (getIntent() != null && getIntent().hasExtra(EXTRA_CALL_STATE)) {
                        fragment.getArguments().putInt(EXTRA_CALL_STATE, getIntent().getIntExtra(EXTRA_CALL_STATE, 0));
                    }

                    startFragment(fragment);
                } else {
                    DoorbellPlayFragment fragment = DoorbellPlayFragment.getInstance(mDeviceItem);
                    if (getIntent() != null && getIntent().hasExtra(EXTRA_CALL_STATE)) {
                        fragment.getArguments().putInt(EXTRA_CALL_STATE, getIntent().getIntExtra(EXTRA_CALL_STATE, 0));
                    }

                    startFragment(fragment);
                }
                break;
            }

            // Mode 1 only records the index and leaves the fragment that is already shown in
            // place.
            case 1: {
                mFragmentIndex = type;
                break;
            }
            case 2: {
                mFragmentIndex = type;
                DoorbellPlayCloudFragment fragment = DoorbellPlayCloudFragment.getInstance(mDeviceItem);
                // play_type 2 is written into the arguments, and start_time is copied only when
                // the intent carries it.
                fragment.getArguments().putInt("play_type", 2);
                if (getIntent() != null && getIntent().hasExtra("start_time")) {
                    fragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0));
                }

                startFragment(fragment);
                break;
            }
        }
        // Makes the menu rebuild, so onPrepareOptionsMenu shows the new mode's icon and title.
        supportInvalidateOptionsMenu();
    }

    private void updateCallState(final Intent intent) {
        if (null != intent) {
            // When the extra is absent, CALL_STATE_NULL is forwarded.
            final int callState = intent.getIntExtra(EXTRA_CALL_STATE, CallingController.CALL_STATE_NULL);
            mCallingController.updateCallState(callState);
        }
    }

    private boolean isSupportSDcardPlay() {
        return false;
    }

    /**
     * Cloud playback needs isCapacityValid(1, 11), a positive cloudPeriod, and either ownership or
     * the "pb" permission.
     */
    private boolean isSupportCloudPlay() {
        return mDeviceItem.isCapacityValid(1, 11) && mDeviceItem.cloudPeriod() > 0 &&
                (mDeviceItem.isOwned() || mDeviceItem.hasPermission("pb"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera_play, menu);

        MenuItem item = menu.findItem(R.id.item_menu_play_type);
        // isSupportSDcardPlay always returns false, so the play-type and live items show only when
        // cloud playback is supported, and the local item stays hidden.
        item.setVisible(isSupportSDcardPlay() || isSupportCloudPlay());

        item = menu.findItem(R.id.menu_item_play_live);
        item.setVisible(isSupportSDcardPlay() || isSupportCloudPlay());

        item = menu.findItem(R.id.menu_item_play_local);
        item.setVisible(isSupportSDcardPlay());

        item = menu.findItem(R.id.menu_item_play_cloud);
        item.setVisible(isSupportCloudPlay());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemType = menu.findItem(R.id.item_menu_play_type);
        MenuItem itemLive = menu.findItem(R.id.menu_item_play_live);
        MenuItem itemLocal = menu.findItem(R.id.menu_item_play_local);
        MenuItem itemCloud = menu.findItem(R.id.menu_item_play_cloud);

        if (mFragmentIndex == 0) {
            itemType.setIcon(R.drawable.menu_icon_camera_play_live);
            itemType.setTitle(R.string.txt_play_live);
        } else if (mFragmentIndex == 1) {
            itemType.setIcon(R.drawable.menu_icon_camera_play_local);
            itemType.setTitle(R.string.txt_play_sdcard);
        } else {
            itemType.setIcon(R.drawable.menu_icon_camera_play_cloud);
            itemType.setTitle(R.string.txt_play_cloud);
        }

        // Disables whichever entry matches the current mode; with index 2, only cloud is disabled.
        itemLive.setEnabled(mFragmentIndex != 0);
        itemLocal.setEnabled(mFragmentIndex != 1);
        itemCloud.setEnabled(mFragmentIndex != 2);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed = true;

        switch (item.getItemId()) {
            case R.id.menu_item_play_live:
                if (mFragmentIndex != 0)
                    showPlayFragment(0);
                break;
            case R.id.menu_item_play_local:
                if (mFragmentIndex != 1)
                    showPlayFragment(1);
                break;
            case R.id.menu_item_play_cloud:
                if (mFragmentIndex != 2)
                    showPlayFragment(2);
                break;
            default:
                // Ids not handled here go to the superclass, and its result is returned.
                isProcessed = super.onOptionsItemSelected(item);
        }

        return isProcessed;
    }
}
