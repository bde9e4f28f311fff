/*
 * Runs on the background thread started by HubDeviceCallback. It turns each DeviceItem into an
 * AddDevInfo, keeps the non-null ones in hubDevices, and then posts a ReportHubResultTask to the
 * fragment's UI thread. That task reads the same fields.
 */
package devadd;

import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;

import java.util.ArrayList;
import java.util.List;

class BuildHubDevInfoTask implements Runnable {

	final HubDeviceCallback callback;

	final List deviceItems;

	final ArrayList hubDevices;

	final AddDeviceBaseFragment.AddDeviceStatus status;

    BuildHubDevInfoTask(HubDeviceCallback callback, List deviceItems, ArrayList hubDevices, AddDeviceBaseFragment.AddDeviceStatus addDeviceStatus) {
		this.callback = callback;
		this.deviceItems = deviceItems;
		this.hubDevices = hubDevices;
		this.status = addDeviceStatus;
    }

    public void run() {
		List<DeviceItem> list = this.deviceItems;
		for (DeviceItem item : list) {
			// A null conversion is skipped, so hubDevices can stay empty even for a non-empty
			// device list.
			AddDevInfo info = AddDevInfo.createHubDevInfoFromDeviceItem(item);
			if (info != null) {
				this.hubDevices.add(info);
			}
    	}
    	// hubDevices is filled only here, before the post, and read afterwards on the UI thread.
    	this.callback.fragment.runOnUi(new ReportHubResultTask(this));
    }
}
