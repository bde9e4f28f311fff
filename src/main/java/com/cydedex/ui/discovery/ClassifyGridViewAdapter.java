/*
 * Grid adapter for PublicDeviceItem cells in a pull-to-refresh grid, showing each item's name,
 * image, like count and click count. The constructor registers the adapter as the grid's item
 * click listener, and taps go back to the activity through openDevicePlay. updateData(ArrayList)
 * only appends items not yet present. updateData(Intent) patches the counts of one existing item
 * from a returned intent, identified by physical_id.
 */
package com.cydedex.ui.discovery;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.DiscoveryImageView;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshGridView;

import java.util.ArrayList;

public class ClassifyGridViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private ClassifyGridActivity mActivity;
    private LayoutInflater mInflater;
    /**
     * Owned by the adapter: the constructor and updateData copy elements into this list and never
     * keep the caller's list itself.
     */
    public ArrayList<PublicDeviceItem> mDataArrays = new ArrayList<PublicDeviceItem>();
    private ImageLoader mImageLoader;
    private PullToRefreshGridView mGridView;

    public ClassifyGridViewAdapter(ClassifyGridActivity activity, PullToRefreshGridView gridView, ArrayList<PublicDeviceItem> data){
        this.mActivity = activity;
        mGridView = gridView;
        if(data!=null && data.size()>0){
            mDataArrays.addAll(data);
        }

        this.mInflater = activity.getLayoutInflater();
        mImageLoader = new ImageLoader();
        // The adapter registers itself as the click listener, so the activity needs no separate
        // wiring for taps.
        mGridView.setOnItemClickListener(this);
    }

    /**
     * Appends only items that equals() does not find in mDataArrays. Because the check runs
     * against the growing list, duplicates within data are added once. For example, with [A, B]
     * held and [B, C, C] passed in, only C is added and the method returns true. The view is
     * redrawn only when something was added.
     */
    public boolean updateData(ArrayList<PublicDeviceItem> data){
        boolean bNeedRenew = false;
        if(data != null && data.size() > 0){
            for(int i=0;i<data.size();i++){
                if(!mDataArrays.contains(data.get(i))){
                    mDataArrays.add(data.get(i));
                    bNeedRenew = true;
                }
            }
        }
        if(bNeedRenew){
            notifyDataSetChanged();
        }
        return bNeedRenew;
    }


    /**
     * 更新点赞数和点击数
     */
    public boolean updateData(Intent data){
        // Only the first item whose physical_id matches the physicalId extra is changed. A missing
        // clickCount or likeCount extra leaves that count as it was. A result of false means no
        // item matched and nothing was redrawn.
        String physicalId = data.getStringExtra("physicalId");
        for(PublicDeviceItem item : mDataArrays){
            if(item.physical_id.equals(physicalId)){
                item.click = data.getIntExtra("clickCount", item.click);
                item.like=data.getIntExtra("likeCount", item.like);
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return mDataArrays.size();
    }

    @Override
    public PublicDeviceItem getItem(int position) {
        return mDataArrays.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.item_discovery_gridview, null);
            viewHolder = new ViewHolder();
            viewHolder.mTvTitle = convertView.findViewById(R.id.discovery_tv_title);
            viewHolder.gridImageView = convertView.findViewById(R.id.discovery_iv_image);
            viewHolder.mLikeCount = convertView.findViewById(R.id.discovery_tv_like_count);
            viewHolder.mClickCount = convertView.findViewById(R.id.discovery_tv_click_count);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        PublicDeviceItem itemBean = getItem(position);
        viewHolder.mTvTitle.setText(itemBean.device_name);
        viewHolder.mLikeCount.setText(Utils.unitConversion(itemBean.like));
        viewHolder.mClickCount.setText(Utils.unitConversion(itemBean.click));

        // The network image is loaded into the inner ImageView of the DiscoveryImageView cell, not
        // into the cell itself.
        ImageView imgView=viewHolder.gridImageView.getImageView();
        mImageLoader.setViewNetImage(itemBean.getImageUrl(), imgView);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The grid position indexes mDataArrays directly, and the chosen item is handed to the
        // activity's openDevicePlay.
        mActivity.openDevicePlay(getItem(i));
    }


    private class ViewHolder{
        TextView mTvTitle;
        DiscoveryImageView gridImageView;
        TextView mLikeCount;
        TextView mClickCount;
    }

}
