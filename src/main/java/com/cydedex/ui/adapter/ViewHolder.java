package com.cydedex.ui.adapter;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Holder of a list row (kept as the row view's tag by ArrayAdapter): finds the row's views once
 * and remembers the item, position and view type the row shows.
 */
public class ViewHolder {

    private final View mConvertView;
    private final SparseArray<View> mViews = new SparseArray<>();
    private Object mItem;
    private int mPosition;
    private final int mViewType;
    private Object mTag;

    public ViewHolder(View convertView, Object item, int position, int viewType) {
        mConvertView = convertView;
        mItem = item;
        mPosition = position;
        mViewType = viewType;
        convertView.setTag(this);
    }

    public ViewHolder(View convertView, int position, int viewType) {
        this(convertView, null, position, viewType);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View view = mViews.get(id);
        if (view == null) {
            view = mConvertView.findViewById(id);
            mViews.put(id, view);
        }
        return (T) view;
    }

    public View getConvertView() {
        return mConvertView;
    }

    public Object getItem() {
        return mItem;
    }

    public int getPosition() {
        return mPosition;
    }

    public int viewType() {
        return mViewType;
    }

    public void setItemInfo(int position, Object item) {
        mPosition = position;
        mItem = item;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    /** Tags one of the row's views (e.g. with the item its button acts on). */
    public ViewHolder setTag(int id, Object tag) {
        getView(id).setTag(tag);
        return this;
    }

    public ViewHolder setText(int id, CharSequence text) {
        ((TextView) getView(id)).setText(text);
        return this;
    }

    /** Shows the string resource resId in the TextView id. */
    public ViewHolder setText(int id, int resId) {
        ((TextView) getView(id)).setText(resId);
        return this;
    }

    public ViewHolder setTextColor(int id, int color) {
        ((TextView) getView(id)).setTextColor(color);
        return this;
    }

    public ViewHolder setVisibility(int id, int visibility) {
        getView(id).setVisibility(visibility);
        return this;
    }

    public ViewHolder setEnabled(int id, boolean enabled) {
        getView(id).setEnabled(enabled);
        return this;
    }

    public ViewHolder setSelected(int id, boolean selected) {
        getView(id).setSelected(selected);
        return this;
    }

    public ViewHolder setOnClickListener(int id, View.OnClickListener listener) {
        getView(id).setOnClickListener(listener);
        return this;
    }

    public ViewHolder setOnLongClickListener(int id, View.OnLongClickListener listener) {
        getView(id).setOnLongClickListener(listener);
        return this;
    }

    /** A drawable resource; 0 clears the image. */
    public ViewHolder setViewImage(int id, int resId) {
        ((ImageView) getView(id)).setImageResource(resId);
        return this;
    }

    public ViewHolder setViewImage(int id, Bitmap bitmap) {
        ((ImageView) getView(id)).setImageBitmap(bitmap);
        return this;
    }

    /** An image file path or URL, loaded off the UI thread. */
    public ViewHolder setViewImage(int id, String pathOrUrl) {
        ImageView view = getView(id);
        Glide.with(view).load(pathOrUrl).into(view);
        return this;
    }

    @SuppressWarnings("unchecked")
    public ViewHolder setGridViewAdapter(int id, ListAdapter adapter) {
        ((AbsListView) getView(id)).setAdapter(adapter);
        return this;
    }
}
