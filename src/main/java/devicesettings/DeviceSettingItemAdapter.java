/*
 * Builds each grid cell around a DeviceSettingItemView and leaves filling it to bindItem in
 * subclasses. The layout is inflated only when no recycled view is passed in, and the found item
 * view is cached in the tag so reuse skips findViewById.
 */
package devicesettings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.ui.devset.DeviceSettingItemView;

public abstract class DeviceSettingItemAdapter extends GridSettingAdapter {

    public DeviceSettingItemAdapter(Context context, long itemFlags, int itemCount) {
        super(context, itemFlags, itemCount);
    }

    @Override
    public View createItemView(int position, View convertView, ViewGroup parent) {
        DeviceSettingItemView settingItem = null;
        if (convertView == null) {
            convertView = View.inflate(context, AppResources.layout.item_setting_item, null);
            settingItem = convertView.findViewById(AppResources.id.item_setting);
            convertView.setTag(settingItem);
        } else {
            // The cast holds only for views this adapter created and tagged in the branch above.
            settingItem = (DeviceSettingItemView) convertView.getTag();
        }

        // The padding in GridSettingAdapter.getCount can pass positions past itemCount here, and
        // getItemIndex maps those to getEmptyIndex().
        bindItem(position, settingItem);
        return convertView;
    }

    public abstract void bindItem(int position, DeviceSettingItemView itemView);
}
