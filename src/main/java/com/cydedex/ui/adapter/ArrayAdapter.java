/*
 * Backs an Android list widget with a mutable List and separates view creation from binding.
 * getView picks a view type per item and asks the subclass's newView to inflate only when there is
 * no recycled view or the recycled holder has another type. It then always calls bindView with the
 * new item and, for a reused view, the item that view showed before. The list is shared with the
 * caller by reference and created lazily on the first add. Mutators refresh attached views only
 * after setNotifyOnChange(true).
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ArrayAdapter<T> extends BaseAdapter {

    /**
     * Off by default, so changes made through this class do not refresh attached views unless the
     * caller calls notifyDataSetChanged.
     */
    private boolean mNotifyOnChange = false;
    protected final Context mContext;

    protected List<T> mObjects;

    public ArrayAdapter(Context context, List<T> objects) {
        mContext = context;
        mObjects = objects;
    }

    public ArrayAdapter(Context context) {
        this(context, null);
    }

    public List<T> getList() {
        return mObjects;
    }

    /**
     * Keeps the caller's list by reference and does not notify; later add, remove or sort calls
     * change that same list object.
     */
    public void setList(List<T> objects) {
        if (objects == null) {
            mObjects = null;
        } else if (mObjects != objects) {
            mObjects = objects;
        }
    }

    public void add(T object) {
        ensureListValid();
        mObjects.add(object);
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void addAll(T... items) {
        ensureListValid();
        Collections.addAll(mObjects, items);
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> collection) {
        ensureListValid();
        mObjects.addAll(collection);
        if (mNotifyOnChange) notifyDataSetChanged();
    }
    
    public void addAll(int pos, Collection<? extends T> collection) {
    	ensureListValid();
    	mObjects.addAll(pos, collection);
    	if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void insert(int index ,T object) {
        ensureListValid();
        mObjects.add(index, object);
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public T replace(int index ,T object) {
        ensureListValid();
        T old = mObjects.set(index, object);
        if (mNotifyOnChange) notifyDataSetChanged();
        return old;
    }

    /**
     * Works on a null list by returning false, and notifies only when an element was actually
     * removed.
     */
    public boolean remove(T object) {
        boolean changed = false;
        if(mObjects != null) {
            changed = mObjects.remove(object);
        }
        if (mNotifyOnChange && changed) notifyDataSetChanged();
        
        return changed;
    }

    public void clear() {
        if(!Utils.isEmpty(mObjects)) {
            mObjects.clear();
            if (mNotifyOnChange) notifyDataSetChanged();
        }
    }

    public void sort(Comparator<? super T> comparator) {
        if(mObjects != null) {
            Collections.sort(mObjects, comparator);
        }
        
        // Notifies whenever enabled, even if the list was null and nothing was sorted.
        if(mNotifyOnChange) notifyDataSetChanged();
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mObjects == null ? 0 : mObjects.size();
    }

    @Override
    public T getItem(int position) {
        // Returns null for a null or empty list; a position outside a non-empty list makes
        // List.get throw IndexOutOfBoundsException.
        return (mObjects == null || mObjects.isEmpty()) ? null : mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Resolves the type from the item itself, so subclasses override the item overload; by
        // default every row is type 0.
        return getItemViewType(getItem(position));
    }

    public int getItemViewType(T item) {
        return 0;
    }

    public int getPosition(T item) {
        return mObjects == null ? -1 : mObjects.indexOf(item);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        // Stays null for freshly inflated views and is passed to bindView as oldItem.
        T oldItem = null;

        int viewType = getItemViewType(item);

        ViewHolder holder;
        if (convertView == null) {
            convertView = newView(viewType, item, parent);
            holder = new ViewHolder(convertView, item, position, viewType);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled view whose holder was built for another type is dropped and a new one
            // inflated; the cast relies on each recycled view's tag being its ViewHolder.
            if (holder.viewType() != viewType) {
                convertView = newView(viewType, item, parent);
                holder = new ViewHolder(convertView, item, position, viewType);
            } else {
                // Read before setItemInfo replaces it, so bindView receives the item this view
                // displayed last.
                oldItem = (T) holder.getItem();
                holder.setItemInfo(position, item);
            }
        }

        bindView(holder, item, oldItem);

        holder.setItemInfo(position, item);

        return convertView;
    }

    /**
     * Lazily creates the backing list, so add, insert and replace also work after construction
     * with null or after setList(null).
     */
    protected void ensureListValid() {
        if (mObjects == null) {
            mObjects = new ArrayList<T>();
        }
    }

    protected abstract void bindView(ViewHolder holder, T item, T oldItem);

    protected abstract View newView(int viewType, T item, ViewGroup parent);
}
