package com.cydedex.cruise;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseActivity;

import java.util.ArrayList;

import app.cache.PageCache;
import app.model.response.PlaceListResponse;

/**
 * The camera's favourite (preset) points, from the device manager's preset list, kept in
 * PageCache for the cruise screens. Extra "physical_id" names the camera.
 */
public class CruiseFavouriteActivity extends BaseActivity {
    protected String physicalId;
    protected final ArrayList<PlaceListResponse.PlaceItem> items = new ArrayList<>();
    protected RecyclerView listView;
    protected TextView emptyView;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_cruise_favourite);
        setTitle(AppResources.string.label_cruise_favorite_positions);
        physicalId = getIntent().getStringExtra("physical_id");
        listView = findViewById(AppResources.id.rv_cruise_points);
        emptyView = findViewById(AppResources.id.tv_empty);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(new PointAdapter());
        loadPoints();
    }

    protected void loadPoints() {
        PageCache.load(physicalId, new PageCache.LoadCallback() {
            @Override
            public void onLoaded(ArrayList<PlaceListResponse.PlaceItem> list) {
                items.clear();
                if (list != null) {
                    items.addAll(list);
                }
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                listView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /** Whether the rows carry a check box for choosing points. */
    protected boolean isSelectable() {
        return false;
    }

    protected class PointAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(AppResources.layout.item_cruise_point, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PlaceListResponse.PlaceItem item = items.get(position);
            ((TextView) holder.itemView.findViewById(AppResources.id.tv_name)).setText(item.pp_name);
            final CheckBox check = holder.itemView.findViewById(AppResources.id.cb_select);
            check.setVisibility(isSelectable() ? View.VISIBLE : View.GONE);
            check.setOnCheckedChangeListener(null);
            check.setChecked(item.isSelect);
            check.setOnCheckedChangeListener((button, checked) -> item.isSelect = checked);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
