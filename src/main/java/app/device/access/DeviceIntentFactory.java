package app.device.access;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.GeneralSettingFragment;

import account.DeviceManager;
import app.util2.ToastUtils;

/**
 * The settings pages of an accessory (AccessItem) of a hub (DeviceItem): its settings hub
 * (DeviceSettingFragment of the accessory's own id), as a page or as an intent for StandardActivity2,
 * and its general settings (GeneralSettingFragment of the accessory as a passive device of the hub).
 */
public final class DeviceIntentFactory {

    private DeviceIntentFactory() {
    }

    public static Fragment createFragment(DeviceItem hub, AccessItem access) {
        return createAccessFragment(hub, access);
    }

    public static Fragment createAccessFragment(DeviceItem hub, AccessItem access) {
        DeviceManager.getInstance().cacheDevice(accessDevice(hub, access), null); // the page looks it up by id; the list has it in its hub
        return DeviceSettingFragment.newInstance(access.physical_id, true, false, true);
    }

    public static Fragment newGeneralSettings(DeviceItem hub, AccessItem access) {
        return GeneralSettingFragment.newInstance(accessDevice(hub, access), true, hub.type());
    }

    public static Intent createDeviceIntent(DeviceItem hub, AccessItem access) {
        DeviceManager.getInstance().cacheDevice(accessDevice(hub, access), null);
        Intent intent = new Intent(ToastUtils.getAppContext(), StandardActivity2.class);
        intent.putExtra("extra_fragment", DeviceSettingFragment.class);
        intent.putExtra("extra_physical_id", access.physical_id);
        return intent;
    }

    /** The accessory as a device: the cached one, or one made from the access entry and its hub. */
    private static DeviceItem accessDevice(DeviceItem hub, AccessItem access) {
        DeviceItem device = DeviceManager.getInstance().getDevice(access.physical_id);
        if (device == null) {
            device = new DeviceItem(access.physical_id, access.device_type);
            device.device_name = access.device_name;
            device.hub_id = hub.physical_id;
            device.hub_type = hub.type();
        }
        return device;
    }
}
