/*
 * Binds each LocalMedia to a grid cell. It loads the file as a thumbnail, shows a duration label
 * only for videos, and marks the cell selected when its position is in the selection map. Clicks
 * on the thumbnail go to the listener set by setOnItemClick, which the activity uses to toggle
 * selection.
 */
package com.cydedex.support.widget.photo;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.support.widget.recycle.BaseRecyclerView;
import com.cydedex.support.widget.recycle.RecyclerViewHolder;

import java.util.HashMap;
import java.util.List;

import app.util2.DateUtils;
import app.util2.DisplayUtil;

public class PhotoAdapter extends BaseRecyclerView{

    private HashMap<Integer, Boolean> selectMap = new HashMap<>();
    private View.OnClickListener onItemClick;
    private int screenWidth;

    public PhotoAdapter(Context context, List datas, int layoutId) {
        super(context, datas, layoutId);
        // A third of the screen width, matching the three-column grid, used as both the decode
        // width and height.
        screenWidth = DisplayUtil.getScreenWidth(context)/3;

    }

    /**
     * Keeps a reference to the caller's map, so later edits by the caller show up on the next
     * bind.
     */
    public void setHashMap(HashMap<Integer, Boolean> selectMap){
        this.selectMap = selectMap;
    }

    @Override
    public void bindData(RecyclerViewHolder holder, Object entity, int position) {
        LocalMedia localMedia = (LocalMedia) entity;
        SimpleDraweeView simple = (SimpleDraweeView) holder.getView(AppResources.id.ph_ad_img);
        ImageLoader.loadFile(simple,localMedia.getPath(),screenWidth,screenWidth);
        TextView ph_ad_tv = (TextView) holder.getView(AppResources.id.ph_ad_tv);

        // pictureType is a MIME type matched by prefix; a type with neither prefix leaves the
        // label as the recycled cell had it.
        if (localMedia.getPictureType().startsWith(PhotoModel.TYPE_IMAGE)) {
            ph_ad_tv.setVisibility(View.GONE);
        }

        if (localMedia.getPictureType().startsWith(PhotoModel.TYPE_VIDEO)) {
            ph_ad_tv.setVisibility(View.VISIBLE);
            ph_ad_tv.setText(DateUtils.formatDuration(localMedia.getDuration()));
        }

        View select = holder.getView(AppResources.id.img_select);
        select.setSelected(selectMap.get(position) != null);
    }

    @Override
    public void bindAction(RecyclerViewHolder holder, Object entity, int position) {
        holder.setOnClickListener(AppResources.id.ph_ad_img, entity, onItemClick, position);
    }

    public void setOnItemClick(View.OnClickListener onItemClick) {
        this.onItemClick = onItemClick;
    }
}
