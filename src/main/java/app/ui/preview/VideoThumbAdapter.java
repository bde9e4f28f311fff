/*
 * Shows video clip thumbnails, each with a caption taken from a parallel titles list at the same
 * position. Clips are appended one at a time with addClip or cut out in ranges with removeRange.
 * Glide loads each thumbnail from the clip's path, center-cropped to the width given at
 * construction.
 */
package app.ui.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;

import app.media.VideoClip;

public class VideoThumbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Pixel width applied to every thumbnail when its holder is made.
     */
    private int thumbWidth = 0;
    private List clips = new ArrayList();
    /**
     * Captions are indexed like clips. This list must hold at least as many entries as clips, or
     * binding that position throws.
     */
    private List titles = new ArrayList();

    private final class ThumbViewHolder extends RecyclerView.ViewHolder {
        public TextView timeView;
        public ImageView thumb;

        ThumbViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(AppResources.id.tv_time);
            thumb = itemView.findViewById(AppResources.id.thumb);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) thumb.getLayoutParams();
            // Only the width is overridden; the height comes from the layout.
            layoutParams.width = thumbWidth;
            thumb.setLayoutParams(layoutParams);
        }
    }

    private LayoutInflater inflater;

    public VideoThumbAdapter(Context context, int width) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        thumbWidth = width;
    }

    public void addTitles(List titles) {
        // Appends without notifying the adapter, so new captions appear only on the next bind.
        this.titles.addAll(titles);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThumbViewHolder(inflater.inflate(AppResources.layout.video_thumb_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ThumbViewHolder thumbViewHolder = (ThumbViewHolder) holder;
        if (titles != null) {
            thumbViewHolder.timeView.setText((CharSequence)titles.get(position));
        }
        String url = ((VideoClip)clips.get(position)).path;
        Logger.logDebugTagged("VideoEditActivity", "url:" + url);
        Glide.with(context).load(url).centerCrop().
                into(thumbViewHolder.thumb);
    }

    @Override
    public int getItemCount() {
        return clips.size();
    }

    public void addClip(VideoClip clip) {
        clips.add(clip);
        // Only the new last row is announced, so existing rows are not rebound.
        notifyItemInserted(clips.size() - 1);
    }

    /** Removes the clips from start to end, both inclusive. */
    public void removeRange(int start, int end) {
        // subList takes an exclusive end, hence end + 1. For example, start 1 and end 2 removes
        // indices 1 and 2. Requires 0 <= start <= end + 1 <= size.
        clips.subList(start, end + 1).clear();
        notifyDataSetChanged();
    }
}
