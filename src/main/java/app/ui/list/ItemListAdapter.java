/*
 * Backs a RecyclerView list of place items, each row showing a name and an image with edit and
 * delete actions. Rows are inflated from one layout in onCreateViewHolder and filled in
 * onBindViewHolder from the shared items list. Clicks are forwarded to an OnItemActionListener
 * with the row's position at click time. moveItem and removeItem change that list in place and
 * then notify the adapter. moveItem also sends the new id order for deviceId to the server.
 */
package app.ui.list;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import app.api.DeviceApi;
import app.http.HttpRequestManager;
import app.model.response.PlaceListResponse;
import app.util2.ImageUrls;

public class ItemListAdapter extends RecyclerView.Adapter {

    /**
     * This is the caller's list, not a copy, so changes made here are seen by the caller. Each
     * element is cast to PlaceListResponse.PlaceItem when bound or reordered, so the list must
     * hold only that type.
     */
    private final List items; // 数据集合
    private String deviceId;
    private final int viewType;
    private final Context context;
    private OnItemActionListener listener; // 回调接口

    /**
     * deviceId is sent with every reorder request made by moveItem.
     */
    public ItemListAdapter(Context context, String deviceId,List items) {
        this.viewType = 0;
        this.items = items;
        this.deviceId = deviceId;
        this.context = context;
    }
    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one type, matching the single layout inflated in onCreateViewHolder.
        return 0;
    }

    /**
     * 交换指定位置的元素
     *
     * @param fromPosition 起始位置
     * @param toPosition   目标位置
     */
    public void moveItem(int fromPosition, int toPosition) {
        // 交换集合中的元素
        Collections.swap(items, fromPosition, toPosition);
        // Joins the ids in their new order with "-". For example, items with pp_id 5, 2 and 9
        // build "5-2-9-".
        StringBuffer stringBuffer = new StringBuffer();
        for (PlaceListResponse.PlaceItem placeItem : (List<PlaceListResponse.PlaceItem>) items) {
            stringBuffer.append(placeItem.pp_id).append("-");
        }
        String ids = stringBuffer.toString();
        // Drops the trailing separator, so "5-2-9-" becomes "5-2-9". The swap above already needs
        // valid positions, so the list is not empty and a "-" is present.
        ids = ids.substring(0, ids.lastIndexOf("-"));
        Log.e("aaa", "排序后的ids   " + ids);
        // A request is sent on every move and its reply is only logged, so the local order stays
        // swapped whatever the server answers.
        DeviceApi.reorderPresetPositions(deviceId, ids, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int rc, JSONObject result) {
                Log.e("aaa", "排序返回   " + result.toString());
            }
        });
        // 通知适配器数据已移动
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The click handlers read the holder's current adapter position. The listener is called without a null
     * check, so it must be set before any click.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates ItemViewHolder instances.
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // 绑定数据到视图
        holder.nameText.setText(((PlaceListResponse.PlaceItem) items.get(position)).pp_name);
        // The stored pp_img_url goes through ImageUrls.getFullUrl before the image is loaded.
        ImageLoader.setViewImage(holder.imageView, ImageUrls.getFullUrl(((PlaceListResponse.PlaceItem) items.get(position)).pp_img_url));
        // 编辑按钮点击事件
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reading the position at click time, rather than using the bound position,
                // reports where a row is now after moves or removals. NO_POSITION, for a row no
                // longer in the adapter, is ignored.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) listener.onEditClick(current);
            }
        });

        // 删除按钮点击事件
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) listener.onDeleteClick(current);
            }
        });

        // 整体点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int current = holder.getAdapterPosition();
                // Tapping the row itself reports an edit, the same as the edit button.
                if (current != RecyclerView.NO_POSITION) listener.onEditClick(current);
            }
        });
    }

    /**
     * The row is inflated against the parent with attachToRoot false, so its layout params apply
     * and RecyclerView attaches it itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建 ViewHolder 实例
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_rv_new, parent, false));
    }


    /**
     * 移除指定位置的元素
     *
     * @param position 要移除的元素位置
     */
    public void removeItem(int position) {
        // 从集合中移除指定位置的元素
        items.remove(position);
        // 通知适配器数据已移除
        notifyItemRemoved(position);
    }

    // 定义 ViewHolder 类
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText; // 用于显示项目名称
        private final View editButton; // 编辑按钮
        private final View deleteButton; // 删除按钮
        private ImageView imageView;

        /**
         * Views are looked up once per holder, so each later bind only sets their content.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_iv);
            nameText = itemView.findViewById(R.id.tv_item); // 初始化项目名称文本视图
            editButton = itemView.findViewById(R.id.item_edit); // 初始化编辑按钮
            deleteButton = itemView.findViewById(R.id.item_delete); // 初始化删除按钮
        }
    }

    /**
     * Positions are the current adapter positions of the clicked rows.
     */
    public interface OnItemActionListener {
        void onEditClick(int position);

        /**
         * A delete click only notifies the listener; the row stays until removeItem is called.
         */
        void onDeleteClick(int position);
    }
}
