/*
 * Player screen for lamp devices, which picks its fragment by whether the device reports a wide
 * screen. Wide-screen lamps unlock rotation and play through the camera fragment on channel 0 with
 * play type 0. The activity's screen state then follows the current orientation and every later
 * portrait or landscape change. Other lamps get the lamp fragment with only the device id, and
 * this activity does not change their orientation.
 */
package com.cydedex.ui.media;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.data.DLampItem;

public class DlampPlayActivity extends PlayActivity {

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		if (isWideScreen()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} 

		setContentView(R.layout.activity_container);
		setTitle(mDeviceItem.device_name);
		if (isWideScreen()) {
			showFragment(true);
			int orientation = getResources().getConfiguration().orientation;
			// Sets the initial state here because onConfigurationChanged fires only on later
			// rotations.
			setScreenState(orientation == Configuration.ORIENTATION_PORTRAIT);
		} else {
			showFragment(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait maps to true and landscape to false; any other orientation value leaves the
		// state unchanged.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			setScreenState(false);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			setScreenState(true);
			break;
		}
	}

	private void showFragment(boolean isWideScreen) {
		if (isWideScreen) {
			CameraPlayFragment fragment = CameraPlayFragment.getInstance(mDeviceItem);
			fragment.getArguments().putString("device_id", mDeviceItem.physical_id);
			fragment.getArguments().putInt("dev_channel", 0);
			fragment.getArguments().putSerializable("device_item", mDeviceItem);
			fragment.getArguments().putInt("play_type", 0);
			startFragment(fragment);
		} else {
			DlampPlayFragment fragment = DlampPlayFragment.getInstance(mDeviceItem);
			fragment.getArguments().putString("device_id", mDeviceItem.physical_id);
			startFragment(fragment);
		}
	}

	/**
	 * Casts the shared device item to DLampItem; a null item counts as not wide-screen.
	 */
	private boolean isWideScreen() {
		DLampItem device = (DLampItem) this.mDeviceItem;
		return device != null ? device.isWideScreen() : false;
	}
}
