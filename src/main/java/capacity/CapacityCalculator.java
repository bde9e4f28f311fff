/*
 * Computes base capability bits for a device: a switch on its type seeds device_capacity_func and
 * capacity_setting_item, then extended-attribute flags, ownership and cloud-recording fields add
 * more bits, and type 1 devices take linkage bits from their passive devices. Every update is an
 * OR into the item's fields, except the final pass, which for one brand clears
 * capacity_setting_item bits whose feature the customization marks as not needed. That pass runs
 * last so no later OR can undo its clearing.
 */
package capacity;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.custom.CustomItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;

/**
 * 设备能力计算类
 */
public abstract class CapacityCalculator {
    /**
     * Always returns true; types missing from the switch get no base bits, and type 19 adds
     * setting bits without any device_capacity_func bit.
     */
    public static boolean updateCapacities(DeviceItem item) {
        switch (item.type()) {
            case 0:
                item.device_capacity_func |= 1L;
                item.capacity_setting_item |= 1L;
                break;
            case 1:
                item.device_capacity_func |= 1L;
                item.capacity_setting_item |= 1L;
                break;
            case 2:
                item.device_capacity_func |= 1L;
                break;
            case 3:
                item.device_capacity_func |= 1L;
                // 0xc01 is bits 0, 10 and 11, the bits filterByCustomization ties to share_mgr,
                // ring_alert and voice_msg.
                item.capacity_setting_item |= 0xc01L;
                item.capacity_setting_switch |= 8L;
                if (item.isChimeon()) {
                    item.capacity_setting_switch_status |= 8L;
                }
                break;
            case 6:
                item.device_capacity_func |= 1L;
                item.capacity_setting_item |= 0x440201L;
                break;
            case 7:
                item.device_capacity_func |= 1L;
                // 0x180001 is bits 0, 19 and 20, which the filter ties to share_mgr, temperature
                // and humidity.
                item.capacity_setting_item |= 0x180001L;
                break;
            case 8:
                item.device_capacity_func |= 1L;
                item.capacity_setting_item |= 0xc01L;
                item.capacity_setting_switch |= 8L;
                if (item.isChimeon()) {
                    item.capacity_setting_switch_status |= 8L;
                }
                if (item.hasBindDLampDevice()) {
                    // 0x440200 is bits 9, 18 and 22, so a type 8 with a bound lamp gets the same
                    // bits as type 6 (0x440201) on top of its own.
                    item.capacity_setting_item |= 0x440200L;
                }
                break;
            case 14:
                item.device_capacity_func |= 1L;
                // 0x50201 is bits 0, 9, 16 and 18.
                item.capacity_setting_item |= 0x50201L;
                break;
            case 15:
                item.device_capacity_func |= 2L;
                item.capacity_setting_item |= 0x111L;
                break;
            case 16:
                item.device_capacity_func |= 2L;
                item.capacity_setting_item |= 0x111L;
                // A type 16 gets 0x40 only without flag 15; with flag 15 the later check adds 0x80
                // instead.
                if (!item.isExtendValid(15, true)) {
                    item.capacity_setting_item |= 0x40L;
                }
                break;
            case 19:
                // 0x7c000001 is bit 0 plus bits 26 through 30.
                item.capacity_setting_item |= 0x7c000001L;
                break;
            case 22:
            case 23:
                item.device_capacity_func |= 1L;
                item.capacity_setting_item |= 1L;
                break;
            case 30:
                // 3 sets func bits 0 and 1; bit 31 of 0x80000001 has no check in
                // filterByCustomization, so it is never cleared there.
                item.device_capacity_func |= 3L;
                item.capacity_setting_item |= 0x80000001L;
                break;
            case 31:
                item.device_capacity_func |= 1L;
                item.capacity_setting_item |= 0x18000L;
                break;
            case 35:
                item.device_capacity_func |= 1L;
                item.capacity_setting_item |= 1L;
                break;
            case 36:
                // 拥有者才显示分享设置
                if (item.isOwned()) {
                    item.capacity_setting_item |= 1L;
                }
                break;
            case 37:
                // Same owner rule as type 36; with no break it falls into default, which only
                // breaks, so nothing else happens.
                if (item.isOwned()) {
                    item.capacity_setting_item |= 1L;
                }
            default:
                break;
        }

        // Func bit 4 needs both support_cvr and if_cvr equal to 1; other nonzero values do not
        // count.
        if (item.support_cvr == 1 && item.if_cvr == 1) {
            item.device_capacity_func |= 4L;
        }

        // A microwave_switch of -1 keeps the switch hidden even when the flag is valid; the status
        // follows isDetecton and is only ORed, never cleared.
        if (item.isExtendValid(22, false) && item.microwave_switch != -1) {//拓展属性微波雷达开关
            item.capacity_setting_switch |= 0x20L;
            if (item.isDetecton()) {
                item.capacity_setting_switch_status |= 0x20L;
            }
        }

        // This check reads the device_type field for 30 but type() for 1 and 2.
        if (item.isExtendValid(23, false) && item.device_type != 30 && item.type() != 1 &&
                item.type() != 2) {
            item.capacity_setting_item |= 2L;
        }

        if (item.isExtendValid(26, false)) {
            item.capacity_setting_item |= 0x200000L;
        }

        // Applies to every type; for type 16 it covers the case opposite to the 0x40 set in the
        // switch.
        if (item.isExtendValid(15, true)) {
            item.capacity_setting_item |= 0x80L;
        }

        if (item.isExtendValid(16, true)) {
            item.capacity_setting_item |= 8L;
        }

        // Type 1 reads its linkage bits from passive devices; other types read the same bits from
        // their own flags below, with the same flag numbers and defaults.
        if (item.type() == 1) {
            applyPassiveLinkage(item);
        } else {
            // Both flag 2 and flag 11 must be valid, each defaulting to false.
            if (item.isExtendValid(2, false)) {
                if (item.isExtendValid(11, false)) {
                    item.capacity_setting_item |= 0x4000L;
                }
            }

            if (item.isExtendValid(7, true)) {
                // Type 30 never gets 0x800000 from its own flags.
                if( item.type() != 30 ) {
                    item.capacity_setting_item |= 0x800000L;
                }
            }

            if (item.isExtendValid(14, true)) {
                item.capacity_setting_item |= 0x1000000L;
            }
        }

        // Bit 16 needs ownership and support_cvr, unlike func bit 4, which ignores ownership but
        // needs if_cvr.
        if (item.isOwned() && item.support_cvr == 1) {
            item.capacity_setting_item |= 0x10000L;
        }

        // Must stay after every OR above; if it ran earlier, a later step could set again a bit
        // the customization removed.
        filterByCustomization(item);

        return true;
    }

    /**
     * Mirrors the non-type-1 branch for each passive device; the guard flags stop repeat ORs, but
     * the outcome is the same as ORing for any match. A null or empty list leaves the bits as they
     * are.
     */
    private static void applyPassiveLinkage(DeviceItem item) {
        if (item.passive_device != null && item.passive_device.size() > 0) {
            boolean hasVoiceFlag = false;
            boolean hasUsageFlag = false;
            boolean hasRingFlag = false;
            for (int i = 0; i < item.passive_device.size(); i++) {
                AccessItem accessItem = item.passive_device.get(i);

                if (!hasVoiceFlag && accessItem.isExtendValid(2, false)) {
                    if (accessItem.isExtendValid(11, false)) {
                        item.capacity_setting_item |= 0x4000L;
                        hasVoiceFlag = true;
                    }
                }

                if (!hasUsageFlag && accessItem.isExtendValid(14, true)) {
                    item.capacity_setting_item |= 0x1000000L;
                    hasUsageFlag = true;
                }

                if (!hasRingFlag && accessItem.isExtendValid(7, true)) {
                    item.capacity_setting_item |= 0x800000L;
                    hasRingFlag = true;
                }
            }
        }
    }

    /**
     * Builds a mask of all ones except the chosen bit and ANDs it in, leaving every other bit
     * alone. For digit 2: bit is 0x4, mask is ~0x4, so 0x7 becomes 0x3. The shift is on a long, so
     * digits 0 to 63 each pick a distinct bit; Java uses only the low six bits of the shift
     * distance, so 64 acts as 0.
     */
    private static long clearBit(long older, int digit) {
        long bit = 1;
        bit = bit << digit;
        long mask = 0;
        mask = ~ mask;
        mask = mask ^ bit;

        older = older & mask;

        return older;
    }

    // 按定制配置清除不需要的能力位
    private static void filterByCustomization(DeviceItem item) {
        // Only this brand filters; any other brand keeps every bit. Each setting in
        // CydedexApp.customItem.dev_setting maps to one bit index, and that bit is cleared when
        // CustomItem.isNeeded returns false for it.
        if (BrandConfig.isSuperBrand()) {
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.share_mgr)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 0);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.smart_access)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 1);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.preset_setting)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 2);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.motion_trace)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 3);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.signal_strength)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 4);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.night_light_setting)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 5);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.buzzer_setting)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 6);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.door_chime)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 7);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.network_state)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 8);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.light_schedule)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 9);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.ring_alert)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 10);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.voice_msg)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 11);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.detection_area)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 12);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.detection_setting)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 13);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.sound_detection)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 14);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.night_vision)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 15);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.cloud_service)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 16);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.storage_mgr)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 17);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.light_control)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 18);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.temperature)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 19);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.humidity)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 20);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.blue_tooth)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 21);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.night_vision_schedule)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 22);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.device_volume)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 23);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.frame_rate)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 24);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.motion_clip_length)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 25);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.thermostat_schedule)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 26);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.z_smart)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 27);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.temp_protect)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 28);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.usage_data)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 29);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.back_light_adjust)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 30);
            }
            // Indexes run from 0 to 30 and then skip to 32, so bit 31 and every bit above 32 pass
            // through unfiltered.
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.power_management)) {
                item.capacity_setting_item = clearBit(item.capacity_setting_item, 32);
            }
        }
    }
}
