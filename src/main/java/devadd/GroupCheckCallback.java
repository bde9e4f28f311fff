/*
 * Decides, once the full device list has loaded, whether a default group is created for newly
 * added cameras. An existing NVR or group in that list, or no obtainable DeviceManager, ends the
 * flow at once with the CVR notice. Otherwise a group is created from the collected physical ids,
 * and AddFinishCallback ends the flow when that returns.
 */
package devadd;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;

import account.DeviceManager;
import app.util2.CommonUtils;

import java.util.List;

import org.json.JSONArray;

class GroupCheckCallback implements DeviceManager.DeviceListCallback {

    final NameDevicesFragment fragment;

    final List devices;
    final JSONArray physicalIds;

    GroupCheckCallback(NameDevicesFragment fragment, List addedDevs, JSONArray guids) {
        this.fragment = fragment;
        devices = addedDevs;
        physicalIds = guids;
    }

    @Override
    public void onResult(List list) {
        if (!CommonUtils.isListEmpty(list)) {
            for (DeviceItem device : (List<DeviceItem>) list) {
                if (device.isNvr() || device.isGroup()) {
                    // 已存在NVR或分组
                    fragment.finishWithCvrNotice(devices);
                    return;
                }
            }
        }

        // Fills the fragment's shared deviceManager field, so the fragment and this callback reuse
        // the same instance afterwards.
        if (fragment.deviceManager == null) {
            fragment.deviceManager = DeviceManager.getInstance();
        }

        if (fragment.deviceManager == null) {
            fragment.finishWithCvrNotice(devices);
            return;
        }

        String groupName = fragment.getString(AppResources.string.txt_default_group_name);
        // physicalIds serializes to a JSON array of objects each holding one physical_id, as built
        // in the fragment's returnAddedDevices.
        fragment.deviceManager.createGroup(fragment.statusInfo.is_new_platform_dev, groupName, physicalIds.toString(), new AddFinishCallback(this));
    }
}
