package com.cydedex.ui.homedevice.infos;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.data.newdata.item.BaseInfo;

import java.util.List;

/**
 * List adapter of one kind of room item (mItemType): each row is built by the subclass in initView.
 */
public abstract class BaseRoomInfosAdapter extends BaseAdapter {

    protected Context mContext;
    protected List<BaseInfo> mDatas;
    protected int mItemType;

    public BaseRoomInfosAdapter(Context context, List<BaseInfo> datas, int itemType) {
        mContext = context;
        mDatas = datas;
        mItemType = itemType;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    public abstract View initView(int position, View convertView, ViewGroup parent);
}
