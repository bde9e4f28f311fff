/*
 * Passes a successful upgrade reply on to the stored devices. When loadAllDevices returns a
 * non-empty list, it starts a new thread running UpgradeInfoTask, and it keeps the collector, the
 * reply and the return code for that task.
 */
package account;

import java.util.List;

import org.json.JSONObject;

import app.util2.CommonUtils;

class UpgradeInfoListener implements DeviceManager.DeviceListCallback {
    final DeviceManager.ResultCollector collector;
    final JSONObject object;
    final int code;

    UpgradeInfoListener(DeviceManager.ResultCollector collector, JSONObject object, int code) {
        this.collector = collector;
        this.object = object;
        this.code = code;
    }

    @Override
    public void onResult(List records) {
        if (!CommonUtils.isListEmpty(records)) {
            new Thread(new UpgradeInfoTask(this, records)).start();
        }
    }
}
