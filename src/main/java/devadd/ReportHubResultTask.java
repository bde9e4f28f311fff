/*
 * Runs on the UI thread after BuildHubDevInfoTask. It opens device selection with the converted
 * hub list, or the failure page when no device converted.
 */
package devadd;

class ReportHubResultTask implements Runnable {

	final BuildHubDevInfoTask task;

	ReportHubResultTask(BuildHubDevInfoTask task) {
		this.task = task;
	}

	public void run() {
		if (this.task.hubDevices.size() > 0) {
			this.task.callback.fragment.startFragment(SelectDeviceFragment.newInstance(this.task.status, this.task.hubDevices), true);
		} else {
			// The code is set on the status the callback created, so the failure page shows the
			// no-available-device text.
			task.status.errorCode = AddDeviceBaseFragment.AddDeviceStatus.ERR_DEV_EMPTY;
			this.task.callback.fragment.startFragment(AddDeviceFailedFragment.newInstance(this.task.status), true);
		}
	}
}
