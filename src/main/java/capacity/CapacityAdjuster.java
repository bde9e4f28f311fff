/*
 * Turns a device's extended-attribute flags, type, brand and a few state fields into bits on three
 * long masks: capacity_setting_item, capacity_setting_switch and capacity_setting_switch_status,
 * where a switch bit offers a toggle and the matching status bit holds its state. Blocks mostly OR
 * bits in and nothing resets the masks first, so bits accumulate on the item; only the pilot,
 * motion and siren status bits are also cleared to mirror current values. Type 1 draws some bits
 * from its passive devices instead of its own flags.
 */
package capacity;

import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.BrandConfig;

/**
 * 设备能力扩展处理类
 */
public abstract class CapacityAdjuster {
    /**
     * 设备能力微调
     */
    public static boolean applyCapacityFlags(DeviceItem item) {
        // The status bit is only ORed in here, so a status bit already set on the item stays set
        // when mute is off; the night vision, flip and night light blocks behave the same way.
        if (item.isExtendValid(16, false)) {
            item.capacity_setting_switch |= 2L;
            if (item.isMuteon()) {
                item.capacity_setting_switch_status |= 2L;
            }
        }

        if (item.isExtendValid(17, false)) {
            item.capacity_setting_item |= 0x20000L;
        }
        //夜视
        if (item.isExtendValid(19, false)) {
            // The night vision toggle is offered only when extended flag 2 (defaulting to true) is
            // not valid and the type is not 36.
            if (!item.isExtendValid(2, true) && item.type() != 36) {
                item.capacity_setting_switch |= 0x10L;
                if (item.nightvision == 1) {
                    item.capacity_setting_switch_status |= 0x10L;
                }
            }
        }
        //镜头翻转
        if (item.isExtendValid(20, false)) {
            item.capacity_setting_switch |= 4L;
            if (item.imageflip == 3) {
                item.capacity_setting_switch_status |= 4L;
            }
        }
        if (item.isExtendValid(25, false)) {
            item.capacity_setting_item |= 4L;
        }
        //夜灯
        if (item.isExtendValid(28, false)) {
            item.capacity_setting_item |= 0x20L;
            item.capacity_setting_switch |= 1L;
            if (item.isNightLightOn()) {
                item.capacity_setting_switch_status |= 1L;
            }
        }
        if (item.type() == 1) {
            applyPassiveCapacities(item);

        } else {
            // The else-if keeps at most one of 0x2000 and 0x1000 from the device's own flags, with
            // flag 17 winning; the passive path can set both.
            if (item.isExtendValid(17, true)) {
                item.capacity_setting_item |= 0x2000L;
            } else if (item.isExtendValid(1, true)) {
                item.capacity_setting_item |= 0x1000L;
            }

            if (item.isExtendValid(2, true)) {
                item.capacity_setting_item |= 0x8000L;
            }
        }

        // Type 36 also passes through the else branch above, so 0x8000 ends up set when either
        // flag 2 or flag 19 is valid. Pilot status is set or cleared so that it matches
        // device_pilot exactly.
        if (item.type() == 36) {
            if (item.isExtendValid(19, true)) {
                item.capacity_setting_item |= 0x8000L;
            }
            item.capacity_setting_item |= 0x800000L;

            item.capacity_setting_item |= 0x800000000L;
            item.capacity_setting_switch |= 0x40L;
            if (item.device_pilot == 1) {
                item.capacity_setting_switch_status |= 0x40L;
            } else {
                item.capacity_setting_switch_status &= ~0x40L;
            }
        }

        // For this brand, types 35 and 37 get 0x1000000000 whatever their flags, which makes the
        // flag 31 check below redundant for them.
        if (BrandConfig.isSecurityBrand()) {
            if (item.type() == 35) {
                item.capacity_setting_item |= 0x1000000000L;
            }
            if (item.type() == 37) {
                item.capacity_setting_item |= 0x1000000000L;
            }
        }

        if (item.type() == 37) {
            if (item.isExtendValid(31, true)) {
                item.capacity_setting_item |= 0x1000000000L;
            }
            item.capacity_setting_item |= 0x2000000000L;

            // The pilot status below is updated even when the 55 capability is absent and the
            // switch bit is not offered.
            if (item.device_capacities.contains("55")) {
                item.capacity_setting_switch |= 0x40L;
            }
            if (item.device_pilot == 1) {
                item.capacity_setting_switch_status |= 0x40L;
            } else {
                item.capacity_setting_switch_status &= ~0x40L;
            }

        }

        if (item.if_cvr != 0) {
            item.capacity_setting_switch |= 0x100L;

            if (item.package_motion == 1) {
                item.capacity_setting_switch_status |= 0x100L;
            } else {
                item.capacity_setting_switch_status &= ~0x100L;
            }
        }

        // This applies to every type, so for type 37 the 55 check repeats the one above with the
        // same result.
        if (BrandConfig.isSecurityBrand()) {
            if (item.device_capacities.contains("58")) {
                item.capacity_setting_item |= 0x4000000000L;
            }

            if (item.device_capacities.contains("55")) {
                item.capacity_setting_switch |= 0x40L;
                if (item.device_pilot == 1) {
                    item.capacity_setting_switch_status |= 0x40L;
                } else {
                    item.capacity_setting_switch_status &= ~0x40L;
                }
            }
            if (item.device_capacities.contains("59")) {
                item.capacity_setting_switch |= 0x80L;
                if (item.siren_switch == 1) {
                    item.capacity_setting_switch_status |= 0x80L;
                } else {
                    item.capacity_setting_switch_status &= ~0x80L;
                }
            }

        }


        return true;
    }

    /**
     * Each guard flag lets its OR run once, but the result equals ORing for any matching passive
     * device; a null or empty list adds nothing.
     */
    private static void applyPassiveCapacities(DeviceItem item) {
        if (item.passive_device != null && item.passive_device.size() > 0) {
            boolean hasShareFlag = false;
            boolean hasCloudFlag = false;
            boolean hasStorageFlag = false;
            for (int i = 0; i < item.passive_device.size(); i++) {
                AccessItem accessItem = item.passive_device.get(i);
                if (!hasShareFlag && accessItem.isExtendValid(1, true)) {
                    item.capacity_setting_item |= 0x1000L;
                    hasShareFlag = true;
                }
                if (!hasCloudFlag && accessItem.isExtendValid(2, true)) {
                    item.capacity_setting_item |= 0x8000L;
                    hasCloudFlag = true;
                }
                if (!hasStorageFlag && accessItem.isExtendValid(17, true)) {
                    item.capacity_setting_item |= 0x2000L;
                    hasStorageFlag = true;
                }
            }
        }
    }
}
