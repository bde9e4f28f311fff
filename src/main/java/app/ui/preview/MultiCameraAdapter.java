/*
 * Feeds a RecyclerView with one thumbnail tile per channel of a DeviceItem. setDevice fixes the
 * tile count from channelCount. For NVR devices it also builds a map from channel_id to the name
 * of each passive device. bindChannel then sizes each tile, asks ImageCache for the channel's
 * picture and labels it, adding a sub-device name for groups or a mapped name for NVRs. Taps on
 * the image go to the listener set with setItemClickListener, together with the tile's current
 * position.
 */
package app.ui.preview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import account.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;

import app.util2.DisplayUtil;

public class MultiCameraAdapter extends RecyclerView.Adapter {
    private Context context;
    private DeviceItem device;
    private LayoutInflater inflater;
    private ItemClickListener clickListener;
    private ImageCache imageLoader;
    /**
     * Keys are channel_id values from the device's passive list; bindChannel looks them up by the
     * zero-based position.
     */
    private HashMap passiveNames = new HashMap();
    /**
     * Tile count, copied from channelCount when setDevice runs and not updated anywhere else.
     */
    int itemCount;

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private SimpleDraweeView image;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(AppResources.id.textview);
            image = itemView.findViewById(AppResources.id.image);
        }
    }

    public MultiCameraAdapter(Context context, DeviceItem item) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setDevice(item);
    }

    public void bindChannel(final MultiCameraAdapter.ChannelViewHolder holder, int position) {
        // New layout params are made on every bind, so tiles take the size for the orientation
        // current at bind time.
        holder.image.setLayoutParams(createItemLayoutParams());
        // The ImageCache instance is fetched on the first bind and reused after that.
        if (imageLoader == null) {
            imageLoader = ImageCache.getInstance();
        }
        imageLoader.setViewImage(holder.image, device, position);
        if (device.isGroup()) {
            // Labels are 1-based and padded to two digits up to 9: position 0 gives CH01, position
            // 8 gives CH09, and position 9 gives CH10.
            StringBuilder b = new StringBuilder(position < 9 ? "CH0" : "CH").append(String.valueOf(position + 1));
            DeviceItem caseDevice = device.getDevice(position);
            if (caseDevice != null && !TextUtils.isEmpty(caseDevice.getDeviceName())) {
                b.append("(").append(caseDevice.getDeviceName()).append(")");
            }
            holder.label.setText(b.toString());
        } else if (device.isNvr()) {
            StringBuilder b = new StringBuilder(position < 9 ? "CH0" : "CH").append(String.valueOf(position + 1));
            if (passiveNames != null) {
                // A name shows only where a passive device's channel_id equals this zero-based
                // position.
                if (passiveNames.containsKey(position)) {
                    b.append("(").append((String) passiveNames.get(position)).append(")");
                }
            }
            holder.label.setText(b.toString());
        } else {
            StringBuilder b = new StringBuilder(position < 9 ? "CH0" : "CH").append(String.valueOf(position + 1));
            holder.label.setText(b.toString());
        }
        holder.image.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the position at click time instead of the bound one, so it stays
                        // correct after items move. clickListener must be set before the first
                        // tap.
                        int pos = holder.getLayoutPosition();
                        clickListener.onItemClick(view, pos);
                    }
                });
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(AppResources.layout.item_recycler_multi_camera, parent, false);
        return new ChannelViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public void setDevice(DeviceItem item) {
        // item must not be null. This does not notify the adapter, so callers refresh the list
        // after switching devices.
        this.itemCount = item.channelCount();
        device = item;
        if (passiveNames != null) {
            passiveNames.clear();
        }
        if (device.isNvr()) {
            ArrayList<AccessItem> passives = device.passive_device;
            if (passives != null && passives.size() > 0) {
                // The map is cleared for each device set, and a later
                // entry with the same channel_id overwrites the earlier one.
                if (passiveNames == null) {
                    passiveNames = new HashMap();
                }
                for (int i = 0; i < passives.size(); i++) {
                    AccessItem passive = passives.get(i);
                    if (passive != null && !TextUtils.isEmpty(passive.device_name)) {
                        Logger.logDebugMessage("channel_id = " + passive.channel_id + " -- name = " + passive.device_name);
                        passiveNames.put(passive.channel_id, passive.device_name);
                    }
                }
            }
        }
    }

    /**
     * Each tile gets half the reference size in both directions. In portrait the reference is a
     * 16:9 frame at full width: a 1080-pixel width gives 1080*9/16 = 607, so the tile is 540 by
     * 303. In landscape the tile is half the screen width by half the screen height.
     */
    public LinearLayout.LayoutParams createItemLayoutParams() {
        int itemWidth;
        int itemHeight;
        if (isPortrait()) {
            itemWidth = DisplayUtil.getScreenWidth(context);
            itemHeight = (DisplayUtil.getScreenWidth(context) * 9) / 16;
        } else {
            itemWidth = DisplayUtil.getScreenWidth(context);
            itemHeight = DisplayUtil.getScreenHeight(context);
        }
        return new LinearLayout.LayoutParams(itemWidth / 2, itemHeight / 2);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChannel((ChannelViewHolder) holder, position);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    public boolean isPortrait() {
        return DisplayUtil.isPortrait(context);
    }
}
