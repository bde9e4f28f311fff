/*
 * Runs on a worker thread and merges an upgrade reply into the stored devices. The reply's data
 * object is keyed by physical_id. For each device that has an entry, the fields of the parsed
 * DeviceUpgradeItem are copied onto the device. The device is then added to the collector's
 * results and posted to its handler as message 100002, so it is cached on the handler's thread. A
 * final 100001 message carries the return code and tells the handler to deliver results.
 */
package account;

import android.os.Message;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.DeviceUpgradeItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class UpgradeInfoTask implements Runnable {
    final List devices;
    final UpgradeInfoListener listener;

    UpgradeInfoTask(final UpgradeInfoListener upgradeInfoListener, final List list) {
        this.listener = upgradeInfoListener;
        this.devices = list;
    }

    @Override
    public void run() {
        try {
            JSONObject data = this.listener.object.getJSONObject("data");
            if (data != null) {
                // The unchecked cast relies on the list that loadAllDevices returned holding
                // DeviceItem objects.
                for (DeviceItem dbItem : (List<DeviceItem>) this.devices) {
                    // Devices without an entry in data are neither collected nor saved again.
                    if (data.has(dbItem.physical_id)) {
                        try {
                            JSONObject upgradeObj = data.getJSONObject(dbItem.physical_id);
                            if (upgradeObj != null) {
                                DeviceUpgradeItem upgradeItem = DeviceUpgradeItem.createFromJson(upgradeObj);
                                dbItem.last_version = upgradeItem.last_version;
                                dbItem.update_url = upgradeItem.url;
                                dbItem.update_urls = upgradeItem.urls;
                                dbItem.force_upgrade = upgradeItem.force;
                                dbItem.silence_upgrade = upgradeItem.silence;
                                dbItem.update_description = upgradeItem.desc;
                                dbItem.update_state = upgradeItem.state;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Each device is collected and saved on the handler thread, parsed or not.
                            this.listener.collector.results.add(dbItem);
                            Message msg = Message.obtain();
                            msg.what = 100002;
                            msg.arg1 = this.listener.code;
                            msg.obj = dbItem;
                            this.listener.collector.handler.sendMessage(msg);
                        }
                    }
                }
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // Sent even when data is missing or unreadable, so the listener is still called, possibly
        // with an empty list.
        Message reportMsg = Message.obtain();
        reportMsg.what = 100001;
        reportMsg.arg1 = this.listener.code;
        this.listener.collector.handler.sendMessage(reportMsg);
    }
}
