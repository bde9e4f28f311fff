package com.cydedex.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.cydedex.data.ContactPhoneInfo;

import java.util.List;

/**
 * List adapter over the phone contacts of the share-by-phone picker; subclasses build the rows.
 */
public abstract class PhoneAdapter extends BaseAdapter {
    protected Context mContext;
    protected List<ContactPhoneInfo> mDatas;

    public PhoneAdapter(Context context, List<ContactPhoneInfo> datas) {
        mContext = context;
        mDatas = datas;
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
}
