/*
 * Hosts PresetEditFragment so the user can add or edit one device's preset. It reads the add flag,
 * the device, the preset list and an optional preset item from the launching intent. It hands
 * these to the fragment before placing the fragment in fragment_content. The left bar button
 * closes the screen, and the right one passes the save to the fragment.
 */
package com.cydedex.ui.devset;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.WindowManager;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.PresetItem;
import com.cydedex.library.base.BaseSwipeSaveCancelActivity;
import com.cydedex.manager.DeviceMgr;

import java.util.List;

/**
 * Preset Edit Activity
 */
public class PresetEditActivity extends BaseSwipeSaveCancelActivity {

	public static final String EXTRA_ISADD_TYPE = "is_add_type";
	public static final String EXTRA_PRESET_ITEM = "preset_item";
	public static final String EXTRA_PRESET_LIST = "preset_list";

	protected DeviceItem mDeviceItem;
	protected PresetEditFragment mFragment;

	protected boolean mIsAdd;

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		// Keeps the screen from turning off while this editor is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_container_save_cancel);

		setTitle(R.string.title_devset_pivot_preset_edit);

		// If the extra is missing, the value defaults to true, so the screen runs in add mode.
		mIsAdd = getIntent().getBooleanExtra(EXTRA_ISADD_TYPE, true);
		mDeviceItem = DeviceMgr.getInstanceDevice(getIntentExtraId());

		initFragment();

		startActionMode();
	}

	private void initFragment() {
		mFragment = PresetEditFragment.getInstance(mDeviceItem, mIsAdd);

		@SuppressWarnings("unchecked")
		List<PresetItem> lst = null;
		PresetItem item = null;
		Intent intent = getIntent();
		if (intent.hasExtra(EXTRA_PRESET_LIST)) {
			lst = (List<PresetItem>) intent.getSerializableExtra(EXTRA_PRESET_LIST);
		}
		if (intent.hasExtra(EXTRA_PRESET_ITEM)) {
			item = (PresetItem) intent.getSerializableExtra(EXTRA_PRESET_ITEM);
		}
		// The data is handed over before the transaction commits. Either argument is null when its
		// extra is absent; for example, in add mode the item is null.
		mFragment.setPresetInfo(lst, item);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.fragment_content, mFragment);
		ft.commit();
	}

	@Override
	protected void onClickLeftItem() {
		finish();
	}

	@Override
	protected void onClickRightItem() {
		// If the fragment has not been created, the save press does nothing.
		if (mFragment != null)
			mFragment.onSaveBtnPressed();
	}
}
