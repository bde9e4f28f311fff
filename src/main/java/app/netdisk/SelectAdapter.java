/*
 * Backs a RecyclerView of header rows (view type 0) and media rows (view type 1), all drawn from
 * one flat list of FileItems. Media rows show a Glide thumbnail loaded from the item's name as a
 * file path, plus a duration for video files and a check mark; tapping a row toggles it in
 * selected. Tapping a header adds or removes its day in selectedFolders and selects or deselects
 * every item whose formatted date matches that day. selected holds items, not positions, and
 * setItems does not clear it.
 */
package app.netdisk;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cydedex.AppResources;

import app.media.MediaUtils;
import app.media.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectAdapter extends RecyclerView.Adapter {
    private ArrayList items = new ArrayList();// 此列表存视频和分隔符
    private Context context;
    private ArrayList selected = new ArrayList();// 此列表存选中的视频
    private ArrayList selectedFolders = new ArrayList();// 此列表存选中的文件夹

    public SelectAdapter(Context context) {
        this.context = context;
    }

    public List getSelected() {
        return selected;
    }

    /**
     * Linear search by name, so two items with the same path count as one selection; returns -1
     * when selected is empty or no name matches.
     */
    public int indexOf(FileItem item) {
        if (selected.size() > 0) {
            for (int i = 0; i < selected.size(); i++) {
                if (((FileItem) selected.get(i)).getName().equals(item.getName())) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is used directly as the view type, so it must be 0 or 1 for
        // onCreateViewHolder to build a holder.
        return ((FileItem) items.get(position)).getType();
    }

    boolean updating = false;// 是否正在更新数据,在选择全部按钮点击后刷新时使用（加入选中的列表）

    /**
     * 传入的是时间格式如  2019-02-01
     */
    public void selectByFolder(String folder) {
        // Blocks re-entry while a bulk update runs; the flag is cleared after
        // notifyDataSetChanged.
        if (updating) {
            return;
        }
        updating = true;
        for (Object obj : items) {
            FileItem item = (FileItem) obj;
            // Items with an empty name are skipped, and the indexOf check keeps a file already
            // picked by hand from being added twice; e.g. folder 2019-02-01 adds every named item
            // whose timestamp formats to that day.
            if (!TextUtils.isEmpty(item.name) && item.formatDate().contentEquals(folder) && indexOf(item) < 0) {
                selected.add(item);// 此处只是将视频加入选中的列表中
            }
        }
        notifyDataSetChanged();// 执行刷新
        updating = false;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final FileItem item = (FileItem) items.get(position);

        if (item == null) {
            return;
        }

        if (holder instanceof ItemViewHolder) {

            Uri uri = Uri.parse("file://" + item.getName());
            Glide.with(context)
                    .load(uri)// 为Uri
                    .override(200, 200)// 调整图片大小
                            .into(((ItemViewHolder) holder).photo);// 加载图片的imageview
            final boolean alreadySelected;
            // This is recomputed on every bind because views are recycled, so the mask and check
            // box are reset to match this item.
            alreadySelected = indexOf(item) >= 0;
            ((ItemViewHolder) holder).maskView.setVisibility(alreadySelected ? View.VISIBLE : View.GONE);// 是否显示遮罩的view,选中为可见
            ((ItemViewHolder) holder).checkBox.setChecked(alreadySelected);// 是否选中复选框

            // 点击某个视频时切换选中状态并显示遮罩
            ((ItemViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // index is read before the change, so index >= 0 means the item was just
                    // removed and its mask is hidden; otherwise it was just added and the mask is
                    // shown.
                    int index = indexOf(item);
                    if (index >= 0) {
                        selected.remove(index);
                        Log.e("aaa", "新长度--------------------  " + selected.size());
                    } else {
                        selected.add(item);
                        Log.e("aaa", "新长度--------------------  " + selected.size());
                    }
                    ((ItemViewHolder) holder).maskView.setVisibility(index >= 0 ? View.GONE : View.VISIBLE);
                    ((ItemViewHolder) holder).checkBox.setChecked(index < 0);
                }
            });

            if (MediaUtils.isVideoFile(item.getName())) {// 判断是不是视频文件
                ((ItemViewHolder) holder).timeText.setVisibility(View.VISIBLE);// 显示视频时长的文本
                // Duration is read during the bind; any failure, including a missing duration that
                // makes parseLong throw, hides the time text.
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(uri.getPath());
                    long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever
                            .METADATA_KEY_DURATION));
                    ((ItemViewHolder) holder).timeText.setText(TimeUtils.formatDuration(context, duration));
                } catch (Exception e) {
                    // 读取时长失败时隐藏显示时长的文本
                    ((ItemViewHolder) holder).timeText.setVisibility(View.INVISIBLE);
                } finally {
                    // release has its own try so that an error while freeing the retriever cannot
                    // escape onBindViewHolder.
                    try {
                        mediaMetadataRetriever.release();
                    } catch (Exception ignored) {
                    }
                }

            } else {// 如果不是视频文件的就隐藏显示时长的文本
                ((ItemViewHolder) holder).timeText.setVisibility(View.INVISIBLE);
            }

            // 头部分隔条
        } else if (holder instanceof HeadViewHolder) {
            // The day string is also the header's key in selectedFolders, so headers with the same
            // day share one checked state.
            final String folder = item.formatDate();// 格式化时间2019-01-02
            ((HeadViewHolder) holder).title.setText(item.formatDate());
            ((HeadViewHolder) holder).radioButton.setChecked(selectedFolders.contains(folder));//设置默认的选中状态

            // 单击全部选中的按钮执行
            ((HeadViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectedFolders and the radio button are updated first, then the day's items
                    // are bulk-selected or bulk-deselected, which refreshes the whole list.
                    if (selectedFolders.contains(folder)) {//判断当前日期是否在选择日期列表中
                        selectedFolders.remove(folder);//如果在移除该日期中
                        Log.e("aaa", "移除  " + folder);
                        ((HeadViewHolder) holder).radioButton.setChecked(false);
                        deselectByFolder(folder);// 将该日期下面的全部视频移除不选择
                    } else {
                        selectedFolders.add(folder);//将选中的日期加入选择日期列表中
                        ((HeadViewHolder) holder).radioButton.setChecked(true);
                        Log.e("aaa", "添加  " + folder);
                        selectByFolder(folder);// 选中该日期下面的全部视频,添加到selected中
                    }
                }
            });

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 0 inflates the header layout and type 1 the media layout; any other type yields no
        // holder.
        if (viewType == 0) {
            return new HeadViewHolder(LayoutInflater.from(context)
                    .inflate(AppResources.layout.layout_rv_netdisk_head, null));
        }else if (viewType == 1){
            return new ItemViewHolder(LayoutInflater.from(context)
                    .inflate(AppResources.layout.layout_rv_netdisk_body, null));
        }
        return null;
    }


    /**
     * Holder for a media row; container is the tap target that toggles selection, and maskView is
     * visible while the row is selected.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo;
        private RadioButton checkBox;
        private RelativeLayout container;
        private View root;
        private TextView timeText;// 显示视频时长的文本
        private View maskView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            photo = itemView.findViewById(AppResources.id.iv_photo);
            checkBox = itemView.findViewById(AppResources.id.rb_selected);
            timeText = itemView.findViewById(AppResources.id.tv_time);
            maskView = itemView.findViewById(AppResources.id.mask_view);
            container = itemView.findViewById(AppResources.id.fl_rb);
        }
    }

    /**
     * Holder for a day header; tapping its container toggles selection of the whole day.
     */
    public class HeadViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        private RadioButton radioButton;
        private RelativeLayout container;

        public HeadViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(AppResources.id.tv_title);
            container = itemView.findViewById(AppResources.id.fl_rb);
            radioButton = itemView.findViewById(AppResources.id.rb_selected);
        }
    }

    // 设置列表数据
    public void setItems(ArrayList videos) {
        // A null list is ignored; otherwise the caller's list itself is kept and the whole view is
        // refreshed.
        if (videos != null) {
            this.items = videos;
            notifyDataSetChanged();
        }
    }

    /**
     * 传入的是时间格式如  2019-02-01,移除选中的时间点下面的视频
     */
    public void deselectByFolder(String folder) {
        if (updating) {
            return;
        }
        updating = true;
        for (Object obj : items) {
            FileItem item = (FileItem) obj;
            // selected.remove matches by equals, which FileItem leaves as object identity, so the
            // instances taken from items are the ones that get removed.
            if (item.formatDate().contentEquals(folder)) {
                selected.remove(item);
            }
        }
        notifyDataSetChanged();// 执行刷新
        updating = false;
    }

}
