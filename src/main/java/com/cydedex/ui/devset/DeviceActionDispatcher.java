/*
 * Routes a tap on a device settings row to its result. dispatchAction turns most action codes into
 * a screen: either an Activity started with the device's physical_id or the whole DeviceItem as
 * extras, or a fragment pushed with fragment.startFragment. dispatchSwitchAction handles toggle
 * rows by showing a loading dialog and sending the new value through DeviceManager; on success it
 * writes the value into the same DeviceItem and refreshes the row when the caller is a
 * DeviceSettingFragment. Both methods first send a detail request for an offline device_type 36
 * device. The static actionInProgress flag persists across calls and is used by the mute toggle
 * alone.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.cydedex.AppResources;
import com.cydedex.cruise.AlarmIntervalFragment;
import com.cydedex.cruise.CruiseSettingActivity;
import com.cydedex.cruise.OnvifActivity;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.thermostat.usage.TemperatureUsageDataActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.schedule.ScheduleActivity;
import com.cydedex.ui.devset.shared.ShareMgrActivity;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;
import com.cydedex.ui.fragment.WebLauncher;
import com.cydedex.ui.light.LightControlActivity;
import com.cydedex.ui.light.LightNightVisionScheduleActivity;
import com.cydedex.ui.light.LightScheduleActivity;
import com.cydedex.ui.media.doorbell.DoorbellVoiceMessageFragment;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

import app.device.access.AccessListFragment;
import account.DeviceManager;
import adddevice2.AddedDeviceFragment;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import bluetooth.ui.BluetoothPivotFragment;
import bluetooth.ui.BluetoothSettingFragment;
import app.http.ErrorCodes;
import app.light.fragment.NightLightSettingsFragment;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.device.preset.PresetFragment;
import app.schedule2.ScheduleManager;
import app.ui.settings.MotionDetectionSettingsFragment;
import app.ui.settings.PowerManagementFragment;
import app.trigger.BuzzerSettingFragment;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.PermissionHelper;

/**
 * 设备设置入口跳转统一分发器。
 * 通过 dispatchAction 处理不同设备设置项的跳转逻辑。
 */
public abstract class DeviceActionDispatcher {

    // Set while a mute request is pending, so a second one is not sent
    private static boolean actionInProgress = false;

    /**
     * Opens the settings screen for actionCode; deviceItem must be non-null. Codes without a case,
     * such as 25 to 28, 30 or above 38, open nothing, but the offline detail request below still goes
     * out for them.
     */
    public static void dispatchAction(BaseFragment fragment, Context context, int actionCode, DeviceItem deviceItem) {
        // An offline type-36 device gets a detail request first; its result is ignored
        if (deviceItem.device_type == 36 && !deviceItem.isOnline()) {
            // The empty callback means the reply changes nothing here, and the switch below runs
            // without waiting for it.
            DeviceApi.getDeviceDetail(deviceItem.physical_id, (statusCode, jsonObject) -> {
            });
        }
        switch (actionCode) {
            case 0:
                // Activity screens get the device either as its physical_id under extra_device_id
                // or as the whole DeviceItem under device_item; fragment screens get it through
                // their newInstance.
                Intent shareIntent = new Intent(context, ShareMgrActivity.class);
                shareIntent.putExtra("extra_device_id", deviceItem.physical_id);
                context.startActivity(shareIntent);
                break;

            case 1:
                fragment.startFragment(AccessListFragment.newInstance(deviceItem));
                break;

            case 2:
                fragment.startFragment(PresetFragment.newInstance(deviceItem));
                break;

            case 3:
                // Motion tracking gets only the physical_id, not the whole item.
                fragment.startFragment(MotionTrackingFragment.newInstance(deviceItem.physical_id));
                break;

            case 4:
                Intent intent = new Intent(context, RepeaterSignalStrengthActivity.class);
                intent.putExtra("device_item", deviceItem);
                // Started through the fragment rather than the context, unlike the neighbouring
                // Activity cases.
                fragment.startActivity(intent);
                break;

            case 5:
                fragment.startFragment(NightLightSettingsFragment.newInstance(deviceItem));
                break;

            case 6:
                fragment.startFragment(BuzzerSettingFragment.newInstance(deviceItem));
                break;

            case 7:
                fragment.startFragment(DoorChimeFragment.newInstance(deviceItem));
                break;

            case 8:
                fragment.startFragment(RepeaterSettingFragment.newInstance(deviceItem));
                break;

            case 9:
                String lightId = deviceItem.physical_id;
                // For a type-8 device with a bound lamp, the schedule opens for the bound device's
                // id instead of the device's own; otherwise its own physical_id is used.
                if (deviceItem.type() == 8 &&
                    deviceItem.hasBindDLampDevice()) {
                    lightId = deviceItem.getBindDeviceId();
                }
                Intent lightIntent = new Intent(context, LightScheduleActivity.class);
                lightIntent.putExtra("extra_device_id", lightId);
                context.startActivity(lightIntent);
                break;

            case 10:
                Intent doorbellIntent = new Intent(context, ScheduleActivity.class);
                doorbellIntent.putExtra("extra_device_id", deviceItem.physical_id);
                // Opens the shared schedule screen, selected by schedule_type 8.
                doorbellIntent.putExtra("schedule_type", 8);
                context.startActivity(doorbellIntent);
                break;

            case 11:
                fragment.startFragment(DoorbellVoiceMessageFragment.newInstance(deviceItem));
                break;

            case 12:
                // Cases 12 to 15, 23 and 24 send type-1 devices to one StandardActivity that hosts
                // DeviceSubSettingFragment, told apart only by extra_fragment_type: 12 and 13 pass
                // 1, 14 passes 2, 15 passes 0, 23 passes 3 and 24 passes 4.
                if (deviceItem.type() == 1) {
                    Intent deckIntent = new Intent(context, StandardActivity.class);
                    deckIntent.putExtra("extra_fragment", DeviceSubSettingFragment.class);
                    deckIntent.putExtra("device_item", deviceItem);
                    deckIntent.putExtra("extra_fragment_type", 1);
                    context.startActivity(deckIntent);
                } else {
                    // Other types open the zone detection player instead of a settings fragment.
                    ZoneDecPlayActivity.launch(context, deviceItem);
                }
                break;

            case 13:
                if (deviceItem.type() == 1) {
                    Intent deckIntent = new Intent(context, StandardActivity.class);
                    deckIntent.putExtra("extra_fragment", DeviceSubSettingFragment.class);
                    deckIntent.putExtra("device_item", deviceItem);
                    deckIntent.putExtra("extra_fragment_type", 1);
                    context.startActivity(deckIntent);
                } else {
                    fragment.startFragment(MotionDetectionSettingsFragment.newInstance(deviceItem.physical_id, deviceItem.device_type, deviceItem.channel_id));
                }
                break;

            case 14:
                if (deviceItem.type() == 1) {
                    Intent deckIntent = new Intent(context, StandardActivity.class);
                    deckIntent.putExtra("extra_fragment", DeviceSubSettingFragment.class);
                    deckIntent.putExtra("device_item", deviceItem);
                    deckIntent.putExtra("extra_fragment_type", 2);
                    context.startActivity(deckIntent);
                } else {
                    // Passes type() where case 13 passes device_type.
                    fragment.startFragment(SoundDetectionFragment.newInstance(deviceItem.physical_id, deviceItem.type()));
                }
                break;

            case 15:
                if (deviceItem.type() == 1) {
                    Intent deckIntent = new Intent(context, StandardActivity.class);
                    deckIntent.putExtra("extra_fragment", DeviceSubSettingFragment.class);
                    deckIntent.putExtra("device_item", deviceItem);
                    deckIntent.putExtra("extra_fragment_type", 0);
                    context.startActivity(deckIntent);
                } else if (deviceItem.type() == 36 && deviceItem.device_capacities.contains("56")) {
                    fragment.startFragment(NightVisionFragment2.newInstance(deviceItem.physical_id, deviceItem.type(), deviceItem.channel_id));
                } else if (deviceItem.type() == 31) {
                    // Type 31 addresses its hub, passing hub_id and hub_type instead of the
                    // device's own id and type, together with the device's channel_id.
                    fragment.startFragment(NightVisionFragment.newInstance(deviceItem.hub_id, deviceItem.hub_type, deviceItem.channel_id));
                } else {
                    fragment.startFragment(NightVisionFragment.newInstance(deviceItem.physical_id, deviceItem.type(), deviceItem.channel_id));
                }
                break;

            case 16:
                WebLauncher.openPrefixedUrl(context, deviceItem.physical_id);
                break;

            case 17:
                if (deviceItem.type() == 36) {
                    // The low power wait starts with an ignored callback, and the SD card screen
                    // opens straight away without waiting for it.
                    ScheduleManager.getInstance().waitForLowPowerMode(deviceItem.physical_id, errorCode -> {
                    });
                    fragment.startFragment(SdCardStorageFragment.newInstance(deviceItem));
                } else {
                    fragment.startFragment(DeviceStorageFragment.newInstance(deviceItem));
                }
                break;

            case 18:
                // Cases 18 and 22 target the bound lamp of a type-8 device. If there is no bound
                // device, or it is not type 6, the method returns and nothing opens; other types
                // use their own physical_id.
                String bindId = deviceItem.physical_id;
                if (deviceItem.type() == 8) {
                    DeviceItem dLampItem = deviceItem.getBindDevice();
                    if (dLampItem == null || dLampItem.type() != 6) {
                        return;
                    }
                    bindId = dLampItem.physical_id;
                }
                Intent lightControlIntent = new Intent(context, LightControlActivity.class);
                lightControlIntent.putExtra("extra_device_id", bindId);
                context.startActivity(lightControlIntent);
                break;

            case 19:
                Intent temperatureIntent = new Intent(context, TemperatureActivity.class);
                temperatureIntent.putExtra("extra_device_id", deviceItem.physical_id);
                context.startActivity(temperatureIntent);
                break;

            case 20:
                Intent humidIntent = new Intent(context, HumidActivity.class);
                humidIntent.putExtra("extra_device_id", deviceItem.physical_id);
                context.startActivity(humidIntent);
                break;

            case 21:
                if (deviceItem.type() == 7) {
                    // Type 7 devices get the Bluetooth pivot screen, and all other types get the
                    // plain Bluetooth settings.
                    fragment.startFragment(BluetoothPivotFragment.newInstance(deviceItem));
                } else {
                    fragment.startFragment(BluetoothSettingFragment.newInstance(deviceItem));
                }
                break;

            case 22:
                String nvDeviceId = deviceItem.physical_id;
                if (deviceItem.type() == 8) {
                    DeviceItem dLampItem = deviceItem.getBindDevice();
                    if (dLampItem == null || dLampItem.type() != 6) {
                        return;
                    }
                    nvDeviceId = dLampItem.physical_id;
                }
                Intent nvIntent = new Intent(context, LightNightVisionScheduleActivity.class);
                nvIntent.putExtra("extra_device_id", nvDeviceId);
                context.startActivity(nvIntent);
                break;

            case 23:
                // These settings need a reachable device: offline devices get a toast, except
                // device_type 36, which is let through while offline as well.
                if ((deviceItem.isOnline() || deviceItem.device_type == 36)) {
                    if (deviceItem.type() == 1) {
                        Intent deckIntent = new Intent(context, StandardActivity.class);
                        deckIntent.putExtra("extra_fragment", DeviceSubSettingFragment.class);
                        deckIntent.putExtra("device_item", deviceItem);
                        deckIntent.putExtra("extra_fragment_type", 3);
                        context.startActivity(deckIntent);
                    } else {
                        fragment.startFragment(DeviceVolumeFragment.newInstance(deviceItem));
                    }
                } else {
                    AppUtils.showShortToastRes(AppResources.string.device_is_offline);
                }
                break;

            case 24:
                if ((deviceItem.isOnline() || deviceItem.device_type == 36)) {
                    if (deviceItem.type() == 1) {
                        Intent deckIntent = new Intent(context, StandardActivity.class);
                        deckIntent.putExtra("extra_fragment", DeviceSubSettingFragment.class);
                        deckIntent.putExtra("device_item", deviceItem);
                        deckIntent.putExtra("extra_fragment_type", 4);
                        context.startActivity(deckIntent);
                    } else {
                        fragment.startFragment(FrameRateSettingFragment.newInstance(deviceItem));
                    }
                } else {
                    AppUtils.showShortToastRes(AppResources.string.device_is_offline);
                }
                break;

            case 29:
                Intent usageIntent = new Intent(context, TemperatureUsageDataActivity.class);
                usageIntent.putExtra("device_item", deviceItem);
                context.startActivity(usageIntent);
                break;

            case 31:
                Intent deviceItemIntent = new Intent(context, StandardActivity2.class);
                // StandardActivity2 hosts AddedDeviceFragment, with the item passed under
                // device_item.
                deviceItemIntent.putExtra("extra_fragment", AddedDeviceFragment.class);
                deviceItemIntent.putExtra("device_item", deviceItem);
                context.startActivity(deviceItemIntent);
                break;

            case 32:
                fragment.startFragment(PowerManagementFragment.newInstance(deviceItem));
                break;

            case 33:
                fragment.startFragment(MotionClipLengthFragment.newInstance(deviceItem));
                break;

            case 34:
                Intent cameraPowIntent = new Intent(context, LowPowerSettingActivity.class);
                cameraPowIntent.putExtra("extra_device_id", deviceItem.physical_id);
                context.startActivity(cameraPowIntent);
                break;

            case 35:
                fragment.startFragment(LowPowerSettingFragment.newInstance(deviceItem.physical_id));
                break;

            case 36:
                Intent freqIntent = new Intent(context, StandardActivity.class);
                freqIntent.putExtra("extra_fragment", AlarmIntervalFragment.class);
                freqIntent.putExtra("extra_device_id", deviceItem.physical_id);
                // Cases 36 to 38 share one extras layout: physical_id, device_type under "type"
                // and channel_id under EXTRA_CHANNEL_ID.
                freqIntent.putExtra("type", deviceItem.device_type);
                freqIntent.putExtra("EXTRA_CHANNEL_ID", deviceItem.channel_id);
                context.startActivity(freqIntent);
                break;

            case 37:
                Intent cruiseIntent = new Intent(context, CruiseSettingActivity.class);
                cruiseIntent.putExtra("extra_device_id", deviceItem.physical_id);
                cruiseIntent.putExtra("type", deviceItem.device_type);
                cruiseIntent.putExtra("EXTRA_CHANNEL_ID", deviceItem.channel_id);
                context.startActivity(cruiseIntent);
                break;

            case 38:
                Intent onvifIntent = new Intent(context, OnvifActivity.class);
                onvifIntent.putExtra("extra_device_id", deviceItem.physical_id);
                onvifIntent.putExtra("type", deviceItem.device_type);
                onvifIntent.putExtra("EXTRA_CHANNEL_ID", deviceItem.channel_id);
                context.startActivity(onvifIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Applies a switch row change: action picks the setting, state is the new switch value, and
     * position is the row to refresh in a DeviceSettingFragment. Most actions show a loading
     * dialog, send the value through DeviceManager and write it into deviceItem only on success.
     * Action values other than 0 to 8 do nothing beyond the detail request.
     */
    public static void dispatchSwitchAction(BaseFragment fragment, Context context, int position, int action, DeviceItem deviceItem, int state) {
        // An offline type-36 device gets a detail request first; its result is ignored
        if (deviceItem.device_type == 36 && !deviceItem.isOnline()) {
            DeviceApi.getDeviceDetail(deviceItem.physical_id, (statusCode, jsonObject) -> {});
        }

        switch (action) {
            case 0:
                // Light switch: offline devices other than device_type 36 get a toast. Online
                // devices whose type() is neither 15 nor 16 get nothing at all, no dialog and no
                // request.
                if (deviceItem.isOnline() || deviceItem.device_type == 36) {
                    if (deviceItem.type() == 15 || deviceItem.type() == 16) {
                        Dialog sound_dlg = DialogUtils.showLoadingDialogRes(context, AppResources.string.txt_wait_loading);
                        // Any nonzero state maps to 1; for example, state 2 sends light_switch 1.
                        int light_switch = state == 0 ? 0 : 1;
                        DeviceManager.getInstance().updateDeviceSetting(deviceItem, "light_switch", light_switch, new MomentCallbacks.ResultListener() {
                            @Override
                            public void onResult(final int error) {
                                sound_dlg.dismiss();
                                if (ErrorCodes.isSuccess(error)) {
                                    deviceItem.light_switch = light_switch;
                                    if (fragment instanceof DeviceSettingFragment)
                                        ((DeviceSettingFragment) fragment).updateSwitchChecked(position);
                                    // After a successful change, an EventMessage with code 8 and
                                    // the updated item goes to NavigationHelper.openPlayer; cases
                                    // 6, 7 and 8 do the same.
                                    NavigationHelper.openPlayer(new EventMessage(8, deviceItem));
                                } else {
                                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(error));
                                }
                            }
                        });
                    }
                } else {
                    AppUtils.showShortToastRes(AppResources.string.device_is_offline);
                }
                break;

            case 1:
                // A tap while a mute request is pending is dropped with no message. The flag is
                // cleared only in the callback, so the next mute request can go out once a reply
                // arrives.
                if (actionInProgress) {
                    break;
                }
                actionInProgress = true;
                Dialog mute_dlg = DialogUtils.showLoadingDialogRes(context, AppResources.string.txt_wait_loading);
                // Uses state > 0 where the other cases test state != 0, so a negative state
                // unmutes: state -1 gives mute 0 here but chime 1 in case 3.
                int mute = state > 0 ? 1 : 0;
                // Turning mute on asks for the permissions PermissionHelper lists under 16 when
                // they are missing, but setMute is sent in the same call without waiting for the
                // user's answer.
                if (mute == 1 && !PermissionHelper.hasPermissions(context, 16)) {
                    PermissionHelper.requestMissingPermissionsFromFragment(fragment, 16, 0);
                }
                DeviceManager.getInstance().setMute(deviceItem, mute, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(final int error) {
                        mute_dlg.dismiss();
                        // Failure leaves deviceItem.mute and the switch unchanged and, unlike the
                        // other cases, shows no toast.
                        if (ErrorCodes.isSuccess(error)) {
                            deviceItem.mute = mute;
                            if (fragment instanceof DeviceSettingFragment)
                                ((DeviceSettingFragment) fragment).updateSwitchChecked(position);
                        }
                        // Cleared on success and failure alike.
                        actionInProgress = false;
                    }
                });
                break;

            case 3:
                Dialog chime_dlg = DialogUtils.showLoadingDialogRes(context, AppResources.string.txt_wait_loading);
                int chime = state == 0 ? 0 : 1;
                DeviceManager.getInstance().setChime(deviceItem, chime, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(final int error) {
                        chime_dlg.dismiss();
                        if (ErrorCodes.isSuccess(error)) {
                            deviceItem.chime = chime;
                            if (fragment instanceof DeviceSettingFragment)
                                ((DeviceSettingFragment) fragment).updateSwitchChecked(position);
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(error));
                        }
                    }
                });
                break;

            case 4:
                Dialog night_dlg = DialogUtils.showLoadingDialogRes(context, AppResources.string.txt_wait_loading);
                // Ignores state and toggles from the current value: nightvision 1 sends 3, and any
                // other value, such as 3 or 0, sends 1.
                int night_vision = (deviceItem.nightvision == 1) ? 3 : 1;
                // Goes through updateSetting, while the other switches use updateDeviceSetting or
                // a dedicated setter.
                DeviceManager.getInstance().updateSetting(deviceItem, "nightvision", night_vision, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(final int error) {
                        night_dlg.dismiss();
                        if (ErrorCodes.isSuccess(error)) {
                            deviceItem.nightvision = night_vision;
                            if (fragment instanceof DeviceSettingFragment)
                                ((DeviceSettingFragment) fragment).updateSwitchChecked(position);
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(error));
                        }
                    }
                });
                break;

            case 5:
                // A microwave_switch of -1 skips the action entirely, before any dialog is shown.
                if (deviceItem.microwave_switch == -1)
                    break;

                Dialog radar_dlg = DialogUtils.showLoadingDialogRes(context, AppResources.string.txt_wait_loading);
                int radar;
                if(state == 0)
                    radar = 0;
                else
                    radar = 1;
                DeviceManager.getInstance().updateDeviceSetting(deviceItem, "microwave_switch", radar, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(final int error) {
                        radar_dlg.dismiss();
                        if (ErrorCodes.isSuccess(error)) {
                            // Success stores the value through setDetect instead of assigning
                            // microwave_switch directly.
                            deviceItem.setDetect(radar);
                            if (fragment instanceof DeviceSettingFragment) {
                                ((DeviceSettingFragment) fragment).updateSwitchChecked(position);
                            }
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(error));
                        }
                    }
                });
                break;

            case 2:
                Dialog img_dlg = DialogUtils.showLoadingDialogRes(context, AppResources.string.txt_wait_loading);
                // Flip on is sent as 3, not 1: state 1 sends imageflip 3 and state 0 sends 0, and
                // the same value is stored in deviceItem on success.
                int img = state == 0 ? 0 : 3;
                DeviceManager.getInstance().updateDeviceSetting(deviceItem, "imageflip", img, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(final int error) {
                        img_dlg.dismiss();
                        if (ErrorCodes.isSuccess(error)) {
                            deviceItem.imageflip = img;
                            if (fragment instanceof DeviceSettingFragment) {
                                ((DeviceSettingFragment) fragment).updateSwitchChecked(position);
                            }
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(error));
                        }
                    }
                });
                break;

            case 6:
                final Dialog pilot_dlg = DialogUtils.showLoadingDialogRes(context, AppResources.string.txt_wait_loading);
                int pilot = state == 0 ? 0 : 1;
                DeviceManager.getInstance().updateDeviceSetting(deviceItem, "device_pilot", pilot, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(final int error) {
                        pilot_dlg.dismiss();
                        if (ErrorCodes.isSuccess(error)){
                            deviceItem.device_pilot = pilot;
                            if (fragment instanceof DeviceSettingFragment) {
                                ((DeviceSettingFragment) fragment).updateSwitchChecked(position);
                            }
                            NavigationHelper.openPlayer(new EventMessage(8, deviceItem));
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(error));
                        }
                    }
                });
                break;
            case 7:
                final Dialog siren_switch_dlg = DialogUtils.showLoadingDialogRes(context, AppResources.string.txt_wait_loading);
                final int siren_switch = state != 0 ? 1 : 0;
                DeviceManager.getInstance().updateDeviceSetting(deviceItem, "siren_switch", siren_switch, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(final int error) {
                        siren_switch_dlg.dismiss();
                        if (ErrorCodes.isSuccess(error)) {
                            // Bit 0x80 of capacity_setting_switch_status is kept in step with
                            // siren_switch: with status 0x05, turning the siren on gives 0x85, and
                            // turning it off gives 0x05 again.
                            if(siren_switch > 0)
                                deviceItem.capacity_setting_switch_status |= 0x80L;
                            else
                                deviceItem.capacity_setting_switch_status &= ~0x80L;

                            deviceItem.siren_switch = siren_switch;
                            if (fragment instanceof DeviceSettingFragment) {
                                ((DeviceSettingFragment) fragment).updateSwitchChecked(position);
                            }
                            NavigationHelper.openPlayer(new EventMessage(8, deviceItem));
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(error));
                        }
                    }
                });
                break;
            case 8:
                final Dialog package_motion_dlg = DialogUtils.showLoadingDialogRes(context, AppResources.string.txt_wait_loading);
                final int package_motion = state != 0 ? 1 : 0;
                DeviceManager.getInstance().updateDeviceSetting(deviceItem, "package_motion", package_motion, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(final int error) {
                        package_motion_dlg.dismiss();

                        if (ErrorCodes.isSuccess(error)) {
                            // Same pattern for package motion with bit 0x100: status 0x185 becomes
                            // 0x085 when the switch is turned off.
                            if (package_motion > 0)
                                deviceItem.capacity_setting_switch_status  |= 0x100L;
                            else
                                deviceItem.capacity_setting_switch_status  &= ~0x100L;
                            deviceItem.package_motion = package_motion;
                            if (fragment instanceof DeviceSettingFragment) {
                                ((DeviceSettingFragment) fragment).updateSwitchChecked(position);
                            }
                            NavigationHelper.openPlayer(new EventMessage(8, deviceItem));
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(error));
                        }
                    }
                });
                break;
        }
    }
}
