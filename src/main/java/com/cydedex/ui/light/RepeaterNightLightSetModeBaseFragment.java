/*
 * Base for the timer and auto mode fragments. It provides the argument key for the device item, a
 * listener for reporting the item after a successful mode change, and a helper for reading a
 * Serializable argument.
 */
package com.cydedex.ui.light;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.cydedex.data.RepeaterItem;

import java.io.Serializable;

/**设置定时或感应模式的fragment基类
 * */
public class RepeaterNightLightSetModeBaseFragment extends Fragment{
	
	public static final String EXTRA_DEVICE_ITEM = "device_item";
	
	public interface OnModeChangeListener{
		
		public void OnModeChangeResult(RepeaterItem newDeviceItem);
	}
	
	protected OnModeChangeListener mOnModeChangeListener = null;

	public void setOnModeChangeListener(OnModeChangeListener listener) {
		mOnModeChangeListener = listener;
	}
	
	@SuppressWarnings("unchecked")
	protected <T extends Serializable> T serializeFromArguments(String key) {
		Bundle arg = getArguments();
		if (arg != null && arg.containsKey(key)) {
			return (T) arg.getSerializable(key);
		}
		return null;
	}
}
