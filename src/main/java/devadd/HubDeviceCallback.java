/*
 * Receives the DeviceManager device list for the accessory path. It ignores results once the
 * fragment is gone, and otherwise dismisses the loading dialog. An empty list leads straight to
 * the failure page with ERR_DEV_EMPTY; a non-empty list is converted on a new thread by
 * BuildHubDevInfoTask.
 */
package devadd;

import android.app.Dialog;

import account.DeviceManager;
import com.cydedex.data.device.AddDevInfo;
import devadd.AddDeviceBaseFragment.AddDeviceStatus;
import app.util2.CommonUtils;

import java.util.ArrayList;
import java.util.List;

class HubDeviceCallback implements DeviceManager.DeviceListCallback {

	final AddDeviceFragment fragment;

	final Dialog dialog;

	HubDeviceCallback(AddDeviceFragment fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onResult(List list) {
		// Results that arrive after the fragment is gone are ignored.
		if (!this.fragment.isAlive()) {
			return;
		}

		this.dialog.dismiss();

		AddDeviceStatus status = new AddDeviceStatus(AddDeviceStatus.ADD_TYPE_ACCESSORY);
    	if (CommonUtils.isListEmpty(list)) {
    		// With ADD_TYPE_ACCESSORY and this code, the failure page shows the
    		// no-available-device text and a single OK button.
    		status.errorCode = AddDeviceStatus.ERR_DEV_EMPTY;
    		this.fragment.startFragment(AddDeviceFailedFragment.newInstance(status), true);
		} else {
			ArrayList<AddDevInfo> hubDevList = new ArrayList<>();
			// Each answer starts a new thread; hubDevList is filled there and read later on the UI
			// thread.
			new Thread(new BuildHubDevInfoTask(this, list, hubDevList, status)).start();
		}
	}
}
