/*
 * Binds nine fixed device setting rows to DeviceSettingItemView by index, giving each its label
 * and icon, and uses 0xFF as the index of a blank filler row.
 */
package app.devset;

import android.content.Context;

import com.cydedex.R;
import com.cydedex.ui.devset.DeviceSettingItemView;

import devicesettings.DeviceSettingItemAdapter;

/**
 * Adapter of device setting items.
 *
 */
public class DeviceSettingAdapter extends DeviceSettingItemAdapter {
	
	public DeviceSettingAdapter(Context context, int itemFlags, int itemCount) {
		super(context, itemFlags, itemCount);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	protected int getSettingCount() {
		return 9;
	}

	@Override
	protected int getEmptyIndex() {
		// Must match the 0xFF case in bindItem, which draws the blank row with empty text and no
		// icon.
		return 0xFF;
	}
	
	@Override
	public void bindItem(int position, DeviceSettingItemView driver) {
		int nIndex = getItemIndex(position);
		// Every bind first hides the turn marker and disables the row, so indices 0 to 3 and the
		// blank row stay disabled and only 4 to 8 are enabled below.
		driver.setShowTurn(false);
		driver.setEnabled(false);
		// An index other than 0 to 8 or 0xFF matches no case, so no text or icon is set and the
		// view keeps whatever it held before.
		switch (nIndex) {
		case 0xFF:
			driver.setNameText("");
			driver.setIconDrawable(0);
			break;
		case 0:
			driver.setNameText(R.string.txt_setting_item_livevideo);
			driver.setIconDrawable(R.drawable.devset_camera);
			break;
		case 1:
			driver.setNameText(R.string.txt_setting_item_rotation);
			driver.setIconDrawable(R.drawable.devset_rotation);
			break;
		case 2:
			driver.setNameText(R.string.txt_setting_item_playback);
			driver.setIconDrawable(R.drawable.devset_playback);
			break;
		case 3:
			driver.setNameText(R.string.txt_setting_item_video_download);
			driver.setIconDrawable(R.drawable.devset_video_download);
			break;
		case 4:
			driver.setNameText(R.string.txt_setting_item_answer);
			driver.setIconDrawable(R.drawable.devset_answer);
			driver.setEnabled(true);
			break;
		case 5:
			driver.setNameText(R.string.txt_setting_item_light_ctrl);
			driver.setIconDrawable(R.drawable.devset_lighting);
			driver.setEnabled(true);
			break;
		case 6:
			driver.setNameText(R.string.txt_setting_item_temper);
			driver.setIconDrawable(R.drawable.devset_temper);
			driver.setEnabled(true);
			break;
		case 7:
			driver.setNameText(R.string.txt_setting_item_humidity);
			driver.setIconDrawable(R.drawable.devset_humidity);
			driver.setEnabled(true);
			break;
			
		case 8:
			driver.setNameText(R.string.txt_setting_item_bluetooth);
			driver.setIconDrawable(R.drawable.devset_bluetooth);
			driver.setEnabled(true);
			break;
		}
	}
}
