/*
 * Plays one device out of a device group and lets the user switch between live, SD-card and cloud
 * playback from the options menu. The starting channel and mode come from the intent.
 * showDetailFragment builds the matching group fragment and passes play_type and dev_channel to
 * it, and mFragmentIndex records the mode that the menu reflects. onSelectDevice tracks which
 * group member is selected, and that member decides which menu entries appear. A DeviceMgr
 * observer, registered in initViewsAndEvents and removed in onDestroy, swaps in updated data for
 * that member.
 */
package com.cydedex.ui.media;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.cydedex.R;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.manager.DeviceMgr;

public class GroupPlayActivity extends PlayActivity {

	public static final String	EXTRA_DEV_CHANNEL	= "device_channel";

	public static final int		STATE_CLOSING		= -0xf001;

	public static final int		STATE_OPENNING		= -0xf002;

	private DeviceMgr			mDeviceMgr;

	/**
	 * Stays -1 until the first fragment is shown; 0 is live, 1 is SD card and 2 is cloud.
	 */
	private int mFragmentIndex = -1;
	
	protected DeviceItem mSelectItem = null;
	
	private int	mCurrentSelectedIndex 	= 0;
	
	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_container);
		mDeviceMgr = DeviceMgr.getCurrInstance();
		mDeviceMgr.addObserver(mOnDeviceChangeObserver);
		Intent intent = getIntent();
		if (null != intent && intent.hasExtra(EXTRA_DEV_CHANNEL)) {
			mCurrentSelectedIndex = intent.getIntExtra(EXTRA_DEV_CHANNEL, 0);
		}
		int to = 0;
		if (null != getIntent() && getIntent().hasExtra("play_type")) {
			to = getIntent().getIntExtra("play_type", 0);
		}
		showDetailFragment(to);
		int orientation = getResources().getConfiguration().orientation;
		// Sets the initial layout state; later rotations are handled in onConfigurationChanged.
		setScreenState(orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onDestroy() {
		if (null != mDeviceMgr) {
			mDeviceMgr.removeObserver(mOnDeviceChangeObserver);
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			setScreenState(false);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			setScreenState(true);
			break;
		}
	}

	/**
	 * Any value other than 0, 1 or 2 keeps whatever getFragment() returns and leaves
	 * mFragmentIndex unchanged, yet that fragment is still restarted with the current channel.
	 * Cloud mode also forwards start_time from the intent when it is present.
	 */
	private void showDetailFragment(int to) {
		DevicePlayFragment fragment = (DevicePlayFragment) getFragment();
		switch (to) {
		case 0:
			mFragmentIndex = to;
			fragment = GroupPlayFragment.getInstance((DeviceGroup) mDeviceItem);
			fragment.getArguments().putInt("play_type", 0);
			break;
		case 1:
			mFragmentIndex = to;
			fragment = GroupSDcardPlayBackFragment.getInstance((DeviceGroup) mDeviceItem);
			fragment.getArguments().putInt("play_type", 1);
			break;
		case 2:
			mFragmentIndex = to;
			fragment = GroupPlayCloudFragment.getInstance((DeviceGroup) mDeviceItem);
			fragment.getArguments().putInt("play_type", 2);
			if (null != getIntent() && getIntent().hasExtra("start_time")) {
				fragment.getArguments().putLong("start_time",
						getIntent().getLongExtra("start_time", 0));
			}
			break;
		}
		if (null != fragment) {
			// Every mode starts on the member channel selected last, so switching modes keeps the
			// same device.
			fragment.getArguments().putInt("dev_channel", mCurrentSelectedIndex);
		}
		startFragment(fragment);
		supportInvalidateOptionsMenu();
	}

	public void onSelectDevice(int channel) {
		// Only channels from 0 to channelCount()-1 are accepted. Choosing the item already
		// selected is a no-op because the items are compared by reference.
		if (channel >= 0 && channel < mDeviceItem.channelCount()) {
			DeviceGroup group = (DeviceGroup) mDeviceItem;
			DeviceItem item = group.getDevice(channel);
			if (item != null && mSelectItem != item) {
				mSelectItem = item;
				mCurrentSelectedIndex = channel;
				setTitle(mSelectItem.device_name);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Device types 1 and 2 always qualify; other types depend on extend flag 17.
	 */
	private boolean isSupportSDcardPlay() {
		boolean result = false;
		switch (mSelectItem.type()) {
		case 1:
		case 2:
			result = true;
			break;
		default:
			result = mSelectItem.isExtendValid(17);
			break;
		}
		return result;
	}
	
	/**
	 * Cloud playback needs capacity (1, 11) and a positive cloud period. A device the user does
	 * not own also needs the "pb" permission.
	 */
	private boolean isSupportCloudPlay() {
		boolean result = true;
		if (!mSelectItem.isCapacityValid(1, 11)
				|| mSelectItem.cloudPeriod() <= 0) {
			result = false;
		} else if (!mSelectItem.isOwned()) {
			result = mSelectItem.hasPermission("pb");
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_group_play, menu);
		MenuItem playType = menu.findItem(R.id.item_menu_play_type);
		// The mode picker and the live entry only make sense when at least one alternative to live
		// playback is available.
		playType.setVisible(isSupportSDcardPlay() || isSupportCloudPlay());
		MenuItem live = menu.findItem(R.id.menu_item_play_live);
		live.setVisible(isSupportSDcardPlay() || isSupportCloudPlay());
		MenuItem local = menu.findItem(R.id.menu_item_play_local);
		local.setVisible(isSupportSDcardPlay());
		MenuItem cloud = menu.findItem(R.id.menu_item_play_cloud);
		cloud.setVisible(isSupportCloudPlay());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem playType = menu.findItem(R.id.item_menu_play_type);
		MenuItem live = menu.findItem(R.id.menu_item_play_live);
		MenuItem local = menu.findItem(R.id.menu_item_play_local);
		MenuItem cloud = menu.findItem(R.id.menu_item_play_cloud);
		// Any index other than 0 or 1, including the initial -1, shows the cloud icon and title.
		// The entry for the current mode is disabled.
		if (mFragmentIndex == 0) {
			playType.setIcon(R.drawable.menu_icon_camera_play_live);
			playType.setTitle(R.string.txt_play_live);
		} else if (mFragmentIndex == 1) {
			playType.setIcon(R.drawable.menu_icon_camera_play_local);
			playType.setTitle(R.string.txt_play_sdcard);
		} else {
			playType.setIcon(R.drawable.menu_icon_camera_play_cloud);
			playType.setTitle(R.string.txt_play_cloud);
		}
		live.setEnabled(mFragmentIndex != 0);
		local.setEnabled(mFragmentIndex != 1);
		cloud.setEnabled(mFragmentIndex != 2);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A mode is rebuilt only when it differs from the current one, so selecting the active mode
	 * does nothing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_play_live) {
			if (mFragmentIndex != 0) {
				showDetailFragment(0);
			}
		} else if (item.getItemId() == R.id.menu_item_play_local) {
			if (mFragmentIndex != 1) {
				showDetailFragment(1);
			}
		} else if (item.getItemId() == R.id.menu_item_play_cloud) {
			if (mFragmentIndex != 2) {
				showDetailFragment(2);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Acts only when the changed id matches the selected member's physical_id, compared without
	 * regard to case. The new item is written into the group slot at mCurrentSelectedIndex and
	 * becomes the selection. An empty id or no selection is ignored.
	 */
	DeviceMgr.OnDeviceChangedObserver mOnDeviceChangeObserver = new DeviceMgr.OnDeviceChangedObserver() {
		@Override
		public void onChanged(String id, int type, DeviceItem device) {
			if (!TextUtils.isEmpty(id) && mSelectItem != null
					&& id.equalsIgnoreCase(mSelectItem.physical_id)) {
				DeviceGroup group = (DeviceGroup) mDeviceItem;
				group.setDevice(mCurrentSelectedIndex, device);
				mSelectItem = device;
			}
		}
	};
}
