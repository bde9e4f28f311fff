package com.cydedex.support.widget.recycle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list, every row inflated from one layout: subclasses fill a row in
 * bindData and set its listeners in bindAction.
 */
public abstract class BaseRecyclerView<T> extends RecyclerView.Adapter<RecyclerViewHolder> {

    protected final Context context;
    protected List<T> datas;
    private final int layoutId;

    public BaseRecyclerView(Context context, List<T> datas, int layoutId) {
        this.context = context;
        this.datas = datas == null ? new ArrayList<T>() : datas;
        this.layoutId = layoutId;
    }

    public abstract void bindData(RecyclerViewHolder holder, T item, int position);

    public abstract void bindAction(RecyclerViewHolder holder, T item, int position);

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        T item = datas.get(position);
        bindData(holder, item, position);
        bindAction(holder, item, position);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /** Shows a new list in place of the old one. */
    public void setListAnimator(List<T> list) {
        datas = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }
}
