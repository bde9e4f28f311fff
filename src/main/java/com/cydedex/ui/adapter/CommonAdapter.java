/*
 * Fixes newView to inflate one layout resource for every row, whatever the view type, so
 * subclasses only implement bindView.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class CommonAdapter<T> extends ArrayAdapter<T> {
    final LayoutInflater mInflater;
    final int mResource;

    public CommonAdapter(Context context, int resource) {
        this(context, null, resource);
    }

    public CommonAdapter(Context context, List<T> objects, int resource) {
        super(context, objects);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
    }

    @Override
    public View newView(int viewType, T item, ViewGroup parent) {
        // attachToRoot is false so the parent's layout params apply while the list itself adds the
        // view.
        return mInflater.inflate(mResource, parent, false);
    }
}
