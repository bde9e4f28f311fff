/*
 * Feeds a sticky-header grid from one list: getView and getHeaderView both take the item at a
 * position and hand a ViewHolder to the subclass's convert or convertHeader. Holders come from the
 * shared static getViewHolder, which inflates on a null convertView and otherwise reuses the
 * holder stored as the view's tag. None of the list mutators notify observers, so callers refresh
 * the grid after changing data.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.gridheaderview.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonGridHeaderAdapter<T> extends BaseAdapter implements
        StickyGridHeadersSimpleAdapter {
	protected Context mContext;
    protected LayoutInflater mInflater;
    protected List<T> mDatas;
    protected final int mItemHeaderLayoutId;
    protected final int mItemLayoutId;

    public CommonGridHeaderAdapter(Context context, List<T> datas,
            int headerLayoutId, int itemLayoutId) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDatas = datas;
        mItemHeaderLayoutId = headerLayoutId;
        mItemLayoutId = itemLayoutId;
    }

    public List<T> getList() {
    	return mDatas;
    }
    
	@Override
	public boolean isEmpty() {
		if (mDatas == null || mDatas.size() <= 0) {
			return true;
		}
	
		return false;
	}
	
	public void setList(List<T> datas) {
        if (datas == null) {
            mDatas = null;
        } else if (mDatas != datas) {
            mDatas = datas;
        }
    }
	
	/**
	 * Creates the list on first use and appends each element; a null or empty input leaves the
	 * contents unchanged.
	 */
	public void addList(List<T> datas) {
		if (mDatas == null) {
			mDatas = new ArrayList<T>();
		}
		
		if (!Utils.isEmpty(datas)) {
			for (T item : datas) {
				mDatas.add(item);
			}
		}
    }
	
	public void addData(T data) {	
		if (mDatas == null) {
			mDatas = new ArrayList<T>();
		}
		
		mDatas.add(data);
	}
	
    /**
     * Returns false for null data or a null list; only the first equal element is removed.
     */
    public boolean delData(T data) {
        boolean ret = false;
        if (mDatas != null && data != null)
        {
            if (mDatas.contains(data))
            {
                mDatas.remove(data);
                ret = true;
            }
        }
        
        return ret;
    }
    
    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int i) {
        return mDatas == null ? null : mDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = getViewHolder(position, convertView, parent);
        T item = getItem(position);
        // isBind is true when the holder last showed a different item, as for a new or recycled
        // view, and false when the same item is redrawn, letting convert skip work such as async
        // requests.
        if (holder.getTag() != item) {
            convert(holder, item, true);
        } else {
            convert(holder, item, false);
        }
        // Tagging the holder with its item is what the next getView compares against.
        holder.setTag(item);
        return holder.getConvertView();
    }
    
    @Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder = getViewHeaderHolder(position, convertView, parent);
    	// Headers are drawn from the item at the given position, not from a separate header list.
    	T item = getItem(position);
    	
    	convertHeader(holder, item);
        
    	holder.setTag(item);
        return holder.getConvertView();
	}

    protected ViewHolder getViewHolder(int position, View convertView,
			ViewGroup parent) {
		return getViewHolder(mInflater, convertView, parent,
				mItemLayoutId, position);
	}
    
    protected ViewHolder getViewHeaderHolder(int position, View convertView, ViewGroup parent) {
		return getViewHolder(mInflater, convertView, parent,
				mItemHeaderLayoutId, position);
	}

    public static ViewHolder getViewHolder(LayoutInflater inflater,
			View convertView, ViewGroup parent, final int layoutId,
			final int position) {
		if (convertView == null) {
			View itemView = inflater.inflate(layoutId, parent, false);
			return new ViewHolder(itemView, position, 0);
		} else {
			// Reuse relies on recycled views carrying their ViewHolder as tag; the position is
			// updated and null is passed for the item.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.setItemInfo(position, null);
			return holder;
		}
	}
	
    public abstract void convert(ViewHolder holder, T bean, boolean isBind);
	
    public abstract void convertHeader(ViewHolder holder, T bean);
}
