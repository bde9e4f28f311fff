/*
 * Lists home-function settings as text rows with a right arrow. For each row, bindItem maps the
 * position through getItemIndex to a bit among the lowest 39 of itemFlags and sets that bit's
 * label and icon. If no bit is found, the row is blanked and disabled. The row's place in the list
 * then picks the background drawable: single, top, middle or bottom.
 */
package devicesettings;

import android.content.Context;
import android.view.View;

import com.cydedex.AppResources;
import com.cydedex.support.widget.itemview.TextTextItemView;

import app.util2.CommonUtils;

/**
 * Shows one row per set bit of itemFlags, labelled by that bit's number. motionDetectionEnabled
 * only changes the label for bit 35.
 */
public class HomeFunctionAdapter extends TextSettingItemAdapter {

    public int selectedPosition;
    public boolean showAdvanced = false;
    public boolean motionDetectionEnabled = false;

    public HomeFunctionAdapter(Context context, long itemFlags, int itemCount) {
        super(context, itemFlags, itemCount);
    }

    @Override
    protected int getSettingCount() {
        // Only bits 0 to 38 are scanned, so a set bit at 39 or above never yields a row.
        return 39;
    }

    @Override
    public void bindItem(int position, TextTextItemView itemView) {
        // index is a bit number of itemFlags, not a row number. 0xFF comes back when no set bit
        // matches this row.
        int index = getItemIndex(position);
        // 0xFF (255) is above every bit number getItemIndex can return here (38 at most), so it
        // cannot be mistaken for a real setting.
        if (index != 0xFF) {
            // Case order has no effect on matching. Bits 25 and 26 have no case and reach default,
            // which sets neither text nor icon.
            switch (index) {
                case 5:
                    itemView.setKeyText(AppResources.string.txt_setting_item_night_light_settings);
                    itemView.setIcon(AppResources.drawable.devset_night_light_settings);
                    break;
                case 0:
                    itemView.setKeyText(AppResources.string.txt_setting_item_sharing_mgr);
                    itemView.setIcon(AppResources.drawable.icon_sharing);
                    break;
                case 1:
                    itemView.setKeyText(AppResources.string.txt_setting_item_accessories);
                    itemView.setIcon(AppResources.drawable.devset_access_normal_new);
                    break;
                case 2:
                    itemView.setKeyText(AppResources.string.txt_setting_item_preset);
                    itemView.setIcon(AppResources.drawable.devset_preset_normal_new);
                    break;
                case 3:
                    itemView.setKeyText(AppResources.string.txt_setting_item_motion_tracking);
                    itemView.setIcon(AppResources.drawable.devset_motion_tracking_new);
                    break;
                case 4:
                    itemView.setKeyText(AppResources.string.txt_setting_item_repeater_signal_strength_settings);
                    itemView.setIcon(AppResources.drawable.devset_repeater_signal_strength_settings);
                    break;
                case 8:
                    itemView.setKeyText(AppResources.string.txt_setting_item_repeater);
                    itemView.setIcon(AppResources.drawable.devset_repeater_new);
                    break;
                case 6:
                    itemView.setKeyText(AppResources.string.txt_setting_item_buzzer_setting_settings);
                    itemView.setIcon(AppResources.drawable.devset_buzzer_setting);
                    break;
                case 7:
                    itemView.setKeyText(AppResources.string.txt_setting_item_door_chime);
                    itemView.setIcon(AppResources.drawable.devset_chime_new);
                    break;
                case 9:
                    itemView.setKeyText(AppResources.string.txt_setting_item_light_schedule);
                    itemView.setIcon(AppResources.drawable.devset_lighting_new);
                    break;
                case 10:
                    itemView.setKeyText(AppResources.string.txt_setting_item_answer);
                    itemView.setIcon(AppResources.drawable.doorbell_answer);
                    break;
                case 33:
                    itemView.setKeyText(AppResources.string.txt_setting_item_clip_len);
                    itemView.setIcon(AppResources.drawable.play_clip_normal_new);
                    break;
                case 11:
                    itemView.setKeyText(AppResources.string.txt_setting_item_voice);
                    itemView.setIcon(AppResources.drawable.devset_voice_new);
                    break;
                case 12:
                    itemView.setKeyText(AppResources.string.txt_setting_item_zone_detection);
                    itemView.setIcon(AppResources.drawable.devset_zone_detection_new);
                    break;
                // Bits 12 and 13 share one icon, as do 15 and 22, and 9 and 18; only the label
                // tells those rows apart.
                case 13:
                    itemView.setKeyText(AppResources.string.txt_setting_item_zone_detection_setting);
                    itemView.setIcon(AppResources.drawable.devset_zone_detection_new);
                    break;
                case 35:
                    // 动设侦测设置
                    itemView.setKeyText(AppResources.string.txt_lowpower_title_setting);
                    // The low-power title is set first, so it stays whenever
                    // motionDetectionEnabled is false.
                    itemView.setIcon(AppResources.drawable.devset_detect_lowpower);
                    if(motionDetectionEnabled){
                        // Only in an English locale does the label change, to a literal string.
                        // Any other locale sets the same resource again, so the label there is
                        // unchanged.
                        if(CommonUtils.isEnglishLocale()){
                            itemView.setKeyText("Motion Detection Settings");
                        }else{
                            itemView.setKeyText(AppResources.string.txt_lowpower_title_setting);
                        }
                    }
                    break;
                case 14:
                    itemView.setKeyText(AppResources.string.txt_setting_item_sound_detection);
                    itemView.setIcon(AppResources.drawable.devset_sound_detection_new);
                    break;
                case 15:
                    itemView.setKeyText(AppResources.string.txt_setting_item_night_vision);
                    itemView.setIcon(AppResources.drawable.devset_night_light_new);
                    break;
                case 22:
                    itemView.setKeyText(AppResources.string.txt_setting_item_night_vision_schedule);
                    itemView.setIcon(AppResources.drawable.devset_night_light_new);
                    break;
                case 16:
                    itemView.setKeyText(AppResources.string.txt_setting_item_cloud_service);
                    itemView.setIcon(AppResources.drawable.devset_cloud_service_new);
                    break;
                case 17:
                    itemView.setKeyText(AppResources.string.txt_setting_item_storage_mgr);
                    itemView.setIcon(AppResources.drawable.devset_storage_new);
                    break;
                case 18:
                    itemView.setKeyText(AppResources.string.txt_setting_item_light_ctrl);
                    itemView.setIcon(AppResources.drawable.devset_lighting_new);
                    break;
                case 19:
                    itemView.setKeyText(AppResources.string.txt_setting_item_temper);
                    itemView.setIcon(AppResources.drawable.devset_temper_new);
                    break;
                case 20:
                    itemView.setKeyText(AppResources.string.txt_setting_item_humidity);
                    itemView.setIcon(AppResources.drawable.devset_humidity_new);
                    break;
                case 21:
                    itemView.setKeyText(AppResources.string.txt_setting_item_bluetooth);
                    itemView.setIcon(AppResources.drawable.devset_bluetooth_new);
                    break;
                case 23:
                    itemView.setKeyText(AppResources.string.dev_setting_volume_upper);
                    itemView.setIcon(AppResources.drawable.devset_volume_setting_new);
                    break;
                // default sits mid-switch, but Java still takes it only when no case matches, here
                // bits 25 and 26.
                default:
                    break;
                case 24:
                    itemView.setKeyText(AppResources.string.txt_setting_item_frame_rate);
                    itemView.setIcon(AppResources.drawable.devset_frame_rate_new);
                    break;
                case 27:
                    itemView.setKeyText(AppResources.string.txt_setting_item_z_smart);
                    itemView.setIcon(AppResources.drawable.devset_z_smart);
                    break;
                case 28:
                    itemView.setKeyText(AppResources.string.txt_setting_item_temperature_protection);
                    itemView.setIcon(AppResources.drawable.devset_temperature_protection);
                    break;
                case 29:
                    itemView.setKeyText(AppResources.string.txt_setting_item_thermostat_usage_data);
                    itemView.setIcon(AppResources.drawable.devset_usage_data);
                    break;
                case 30:
                    itemView.setKeyText(AppResources.string.txt_setting_item_back_light_adjust);
                    itemView.setIcon(AppResources.drawable.devset_backlight_adjustment_new);
                    break;
                case 32:
                    itemView.setKeyText(AppResources.string.txt_setting_item_power_management);
                    itemView.setIcon(AppResources.drawable.devset_power_management_new);
                    break;
                case 31:
                    itemView.setKeyText(AppResources.string.txt_setting_item_connected_devices);
                    itemView.setIcon(AppResources.drawable.icon_connected_devices);
                    break;
                case 34:
                    itemView.setIcon(AppResources.drawable.devset_notification);
                    itemView.setKeyText(AppResources.string.txt_lowpower_title_notification);
                    break;
                case 36:
                    itemView.setIcon(AppResources.drawable.icon_time_interval);
                    itemView.setKeyText(AppResources.string.title_schedule_notify);
                    break;
                case 37:
                    itemView.setIcon(AppResources.drawable.icon_auto_cruise);
                    itemView.setKeyText(AppResources.string.txt_title_cruise_auto);
                    break;
                case 38:
                    itemView.setIcon(AppResources.drawable.icon_24h_onvif);
                    itemView.setKeyText(AppResources.string.txt_dev_setting_onvif);
                    break;
            }
        } else {
            // The sentinel comes back only when itemFlags has fewer set bits in 0 to 38 than
            // itemCount. Such rows get empty text, icon resource 0 and are disabled.
            itemView.setEnabled(false);
            itemView.setKeyText("");
            itemView.setIcon(0);
        }

        // Background follows the row's place. With itemCount 3, rows 0, 1 and 2 get the up, lr and
        // down drawables. With itemCount 1, row 0 takes the first branch, so the bottom branch is
        // never reached.
        if (position == 0) {
            if (itemCount == 1) {
                itemView.setBgResColor(AppResources.drawable.bg_home_function_mode_new);
            } else if (itemCount > 1) {
                itemView.setBgResColor(AppResources.drawable.bg_home_function_mode_up2);
            }
        } else if (position == itemCount - 1) {
            itemView.setBgResColor(AppResources.drawable.bg_home_function_mode_down2);
            // Every row but the first shows the second top line.
            itemView.setTopLine2Visibility(true);
        } else {
            itemView.setBgResColor(AppResources.drawable.bg_home_function_mode_lr);
            itemView.setTopLine2Visibility(true);
        }
        // These run for every row, filled or empty. Making the view non-clickable keeps it from
        // consuming touches, so they reach the list row.
        itemView.setRightArrowVisibility(true);
        itemView.getLoadingSwitchView().setVisibility(View.GONE);
        itemView.setClickable(false);
    }

    @Override
    protected int getEmptyIndex() {
        // Returned by getItemIndex when a position has no matching bit; bindItem checks for this
        // value.
        return 0xFF;
    }

    @Override
    public Object getItem(int position) {
        // Rows are resolved through getItemIndex, not through an item object.
        return null;
    }
}
