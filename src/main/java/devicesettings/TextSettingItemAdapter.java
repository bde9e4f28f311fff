/*
 * Builds each list row around a TextTextItemView and leaves filling it to bindItem in subclasses.
 * The layout is inflated only when no recycled view is passed in, and the found item view is kept
 * in the tag for reuse.
 */
package devicesettings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.support.widget.itemview.TextTextItemView;

public abstract class TextSettingItemAdapter extends BaseSettingAdapter {

    public TextSettingItemAdapter(Context context, long itemFlags, int itemCount) {
        super(context, itemFlags, itemCount);
    }

    @Override
    public View createItemView(int position, View convertView, ViewGroup parent) {
        TextTextItemView settingItem = null;
        if (convertView == null) {
            convertView = View.inflate(context, AppResources.layout.item_setting_item_new, null);
            settingItem = convertView.findViewById(AppResources.id.item_setting);
            convertView.setTag(settingItem);
        } else {
            // The cast holds only for views this adapter created and tagged above.
            settingItem = (TextTextItemView) convertView.getTag();
        }

        // Runs for fresh and recycled views alike, so bindItem must set every field a row shows.
        bindItem(position, settingItem);
        return convertView;
    }

    public abstract void bindItem(int position, TextTextItemView itemView);
}
