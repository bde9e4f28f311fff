/*
 * Shows one switch for a device's motion-tracking setting and sends each toggle to the server.
 * onCreate looks the device up by the id passed to newInstance, and initViews sets the switch from
 * the device's motion_trace value. MotionCheckedListener sends changes through DeviceManager and
 * writes the new value back to the device only on success.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import account.DeviceManager;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class MotionTrackingFragment extends BaseFragment {

	private DeviceItem device;
	private TextTextItemView motionItem;
	private LoadingSwitch motionSwitch;

	private MotionCheckedListener listener;

	public static MotionTrackingFragment newInstance(String deviceID) {
		MotionTrackingFragment fragment = new MotionTrackingFragment();
		Bundle arg = new Bundle();
		arg.putSerializable("extra_device_id", deviceID);
		fragment.setArguments(arg);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String deviceId = stringFromArguments("extra_device_id");

		// initViews reads motion_trace from this item, so the lookup has to find the device.
		device = DeviceManager.getInstance().getDevice(deviceId);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

	}

	@Override
	protected void initViews() {
		setTitle(AppResources.string.txt_setting_item_motion_tracking);

		motionItem = (TextTextItemView) findView(AppResources.id.item_motion_tracking);
		motionSwitch = motionItem.getLoadingSwitchView();
		listener = new MotionCheckedListener();
		motionItem.setOnCheckedChangedListener(listener);
		// Only a stored value of 1 shows on; any other value shows off.
		motionSwitch.setSwitchState(device.motion_trace == 1 ? 1 : 0);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(AppResources.layout.fragment_motion_tracking, container, false);
	}

	private class MotionCheckedListener implements LoadingSwitch.OnCheckedChangedListener {

		@Override
		public void onCheckedChanged(final View v, final int checked) {
			// The switch stays in its loading state until the result arrives. On success, loading
			// ends and motion_trace takes the new checked value; on failure, the switch's cancel
			// is called and the local value stays as it was.
			motionSwitch.setLoading(true);
			DeviceManager.getInstance().updateDeviceSetting(device, "motion_trace", checked, new MomentCallbacks.ResultListener() {
				@Override
				public void onResult(int result) {
					if (ErrorCodes.isSuccess(result)) {
						motionSwitch.setLoading(false);
						device.motion_trace = checked;
					} else {
						motionSwitch.cancel();
					}
				}
			});
		}
	}
}
