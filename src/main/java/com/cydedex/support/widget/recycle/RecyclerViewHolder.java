package com.cydedex.support.widget.recycle;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppResources;
import com.facebook.fresco.helper.ImageLoader;

/** A row holder that finds its views by id once and keeps them. */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public RecyclerViewHolder setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    public RecyclerViewHolder setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /** Loads the image at url (a Fresco image view or a plain ImageView). */
    public RecyclerViewHolder setImageUrl(int viewId, String url) {
        ImageLoader.setViewImage((ImageView) getView(viewId), url);
        return this;
    }

    /**
     * Sets the click listener of a view in the row; the view carries the row's position as its tag
     * under R.string.recyclerview_position (the listener reads it back) and the row's item as its tag.
     */
    public RecyclerViewHolder setOnClickListener(int viewId, Object item, View.OnClickListener listener, int position) {
        View view = getView(viewId);
        view.setTag(item);
        view.setTag(AppResources.string.recyclerview_position, position);
        view.setOnClickListener(listener);
        return this;
    }
}
