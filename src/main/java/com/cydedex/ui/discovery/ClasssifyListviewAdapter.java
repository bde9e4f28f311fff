/*
 * List adapter in which each row is one ClassifyItemBean category. A row shows the category title
 * and its first two devices side by side. updateData(TreeMap) rebuilds the rows from a map ordered
 * by key, and updateData(Intent) patches one device's click and like counts. Tapping a row calls
 * the fragment's startClassifyActivity for that category. Tapping a device image calls
 * startPlayActivity with the device stored in that image's tag. Both update methods are
 * synchronized on the adapter.
 */
package com.cydedex.ui.discovery;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ClassifyItemBean;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.DiscoveryImageView;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.TreeMap;

public class ClasssifyListviewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
    private LayoutInflater mInflater;
    private HomeDiscoveryFragment mFragment;
    private PullToRefreshListView mListView;
    /**
     * Holds one entry per row and is rebuilt in full by updateData(TreeMap).
     */
    private ArrayList<ClassifyItemBean> mDatas;
    private ImageLoader mImageLoader;
    public ClasssifyListviewAdapter(HomeDiscoveryFragment fragment, PullToRefreshListView listView){
        mFragment = fragment;
        this.mListView = listView;
        listView.setOnItemClickListener(this);
        this.mInflater = LayoutInflater.from(fragment.getContext());
        mDatas = new ArrayList<ClassifyItemBean>();
        mImageLoader = new ImageLoader();
    }

    /**
     * Copies the map's values in ascending key order, after first dropping key 0. For example,
     * keys {0, 3, 5} produce rows [bean3, bean5]. An empty map clears every row and still returns
     * true. A null map leaves the rows unchanged and returns false.
     */
    public synchronized boolean updateData(TreeMap<Integer, ClassifyItemBean> datas){
        boolean isModifyData=false;
        if(datas!=null && datas.containsKey(0)){
            // Key 0 is removed from the caller's map itself, not from a copy, so the caller no
            // longer has it after this call.
            datas.remove(0);
        }
        if(datas!=null){
            mDatas.clear();
            for(Integer key:datas.keySet()){
                mDatas.add(datas.get(key));
            }
            notifyDataSetChanged();
            isModifyData=true;
        }
        return isModifyData;
    }

    /**
     * Searches every category's devices in turn and stops at the first physical_id match. A
     * missing count extra keeps the old value, and a result of false means nothing changed.
     */
    public synchronized boolean updateData(Intent data){
        String physicalId = data.getStringExtra("physicalId");
        for(ClassifyItemBean itemBean : mDatas){
            for(PublicDeviceItem item : itemBean.mDevices){
                if(item.physical_id.equals(physicalId)){
                    item.click = data.getIntExtra("clickCount", item.click);
                    item.like=data.getIntExtra("likeCount", item.like);
                    notifyDataSetChanged();
                    return true;

                }
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public ClassifyItemBean getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.item_discovery_classify_listview, null);
            viewHolder = new ViewHolder();
            viewHolder.mTvClassifyTitle = convertView.findViewById(R.id.classify_tv_title);

            viewHolder.mLeftImage = convertView.findViewById(R.id.classify_iv_image_left);
            viewHolder.mLeftTitle = convertView.findViewById(R.id.classify_tv_title_left);
            viewHolder.mLeftLikeCount = convertView.findViewById(R.id.classify_tv_like_count_left);
            viewHolder.mLeftClickCount = convertView.findViewById(R.id.classify_tv_click_count_left);

            viewHolder.mRightImage = convertView.findViewById(R.id.classify_iv_image_right);
            viewHolder.mRightTitle =  convertView.findViewById(R.id.classify_tv_title_right);
            viewHolder.mRightLikeCount = convertView.findViewById(R.id.classify_tv_like_count_right);
            viewHolder.mRightClickCount = convertView.findViewById(R.id.classify_tv_click_count_right);

            viewHolder.divider = convertView.findViewById(R.id.classify_view_divider);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // The divider is hidden only for the first row, so it separates categories but never
        // appears above the first one.
        viewHolder.divider.setVisibility(position == 0?View.GONE : View.VISIBLE);

        ClassifyItemBean itemData = getItem(position);
        if(itemData!=null){
            //标题
            viewHolder.mTvClassifyTitle.setText(itemData.typeName);

            //左边
            if(itemData.mDevices.size()>0){
                // Device 0 fills the left cell and device 1 the right cell; devices after the
                // second are not shown in this row.
                PublicDeviceItem beanLeft=itemData.mDevices.get(0);
                if(beanLeft!=null){
                    viewHolder.mLeftTitle.setText(beanLeft.device_name);
                    // The device is stored in the image's tag so that onClick can recover which
                    // device was tapped.
                    viewHolder.mLeftImage.setTag(beanLeft);
                    viewHolder.mLeftImage.setOnClickListener(this);
                    DiscoveryImageView imageView = viewHolder.mLeftImage;
                    mImageLoader.setViewNetImage(beanLeft.getImageUrl(),imageView.getImageView());
                    viewHolder.mLeftLikeCount.setText(Utils.unitConversion(beanLeft.like));
                    viewHolder.mLeftClickCount.setText(Utils.unitConversion(beanLeft.click));
                }
            }

            //右边
            if(itemData.mDevices.size()>1){
                viewHolder.mRightImage.setVisibility(View.VISIBLE);
                PublicDeviceItem beanRight=itemData.mDevices.get(1);
                if(beanRight!=null){
                    viewHolder.mRightTitle.setText(beanRight.device_name);
                    viewHolder.mRightImage.setTag(beanRight);
                    viewHolder.mRightImage.setOnClickListener(this);
                    DiscoveryImageView imageView = viewHolder.mRightImage;
                    mImageLoader.setViewNetImage(beanRight.getImageUrl(),imageView.getImageView());
                    viewHolder.mRightLikeCount.setText(Utils.unitConversion(beanRight.like));
                    viewHolder.mRightClickCount.setText(Utils.unitConversion(beanRight.click));
                }
            }else{
                // With fewer than two devices, the right cell is made INVISIBLE, which keeps its
                // space in the layout. Its tag and texts are also cleared, so a recycled row does
                // not keep the previous row's right-hand device.
                viewHolder.mRightImage.setVisibility(View.INVISIBLE);
                viewHolder.mRightImage.setTag(null);
                viewHolder.mRightTitle.setText("");
                viewHolder.mRightLikeCount.setText("");
                viewHolder.mRightClickCount.setText("");
            }

        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position reported by the list is reduced by 2 before indexing mDatas, so list
        // position 2 opens entry 0.
        mFragment.startClassifyActivity(mDatas.get(i-2));
    }

    @Override
    public void onClick(View view) {
        // The tag is the PublicDeviceItem that getView attached to the tapped image.
        mFragment.startPlayActivity((PublicDeviceItem)view.getTag());
    }

    private class ViewHolder{
        TextView mTvClassifyTitle;

        DiscoveryImageView mLeftImage;
        TextView  mLeftTitle;
        TextView  mLeftLikeCount;
        TextView  mLeftClickCount;

        DiscoveryImageView mRightImage;
        TextView  mRightTitle;
        TextView  mRightLikeCount;
        TextView  mRightClickCount;
        View divider;
    }

}
