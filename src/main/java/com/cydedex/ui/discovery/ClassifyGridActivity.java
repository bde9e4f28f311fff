/*
 * Shows a grid of public devices for one category passed in the intent, loaded in pages of 20
 * through ClassifyManager. Each load request passes a new ClassifyDataCallback, which gives the
 * devices to the adapter, ends the pull-to-refresh gesture and switches between the grid and the
 * empty view. Pull down reloads from row 0, and pull up asks for rows starting at the current item
 * count. openDevicePlay starts the play screen with request code 1, and any data it returns is
 * passed to the adapter.
 */
package com.cydedex.ui.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.ClassifyManager;
import com.cydedex.data.ClassifyItemBean;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshGridView;

import java.util.TreeMap;

public class ClassifyGridActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2 {

    // UI
    private PullToRefreshGridView gridView;
    private ProgressBar progressBar;
    private TextView emptyView;

    // DATA
    private ClassifyGridViewAdapter adapter;
    private ClassifyItemBean classifyItem;
    private ClassifyManager classifyManager;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_discovery_classes);
        bindViews();
        initData();
    }

    private void bindViews() {
        gridView = findViewById(R.id.discovery_classes_gridview);
        progressBar = findViewById(R.id.discovery_classes_progress_bar);
        emptyView = findViewById(R.id.tvimg_no_content);
    }

    private void initData() {
        classifyItem = (ClassifyItemBean) getIntent().getSerializableExtra(
                "public_device_classes");
        // The title is set only when the category and its name are present; otherwise the default
        // title stays.
        if (classifyItem != null && classifyItem.typeName != null) {
            setTitle(classifyItem.typeName);
        }

        classifyManager = ClassifyManager.getInstance();
        adapter = new ClassifyGridViewAdapter(this, gridView, null);
        gridView.setAdapter(adapter);
        gridView.setOnRefreshListener(this);
        // BOTH turns on pull down, which reloads, and pull up, which loads the next page.
        gridView.setMode(PullToRefreshBase.Mode.BOTH);

        showLoading(true);
        loadPage(0);
    }

    private boolean loadPage(int startRow) {
        // classifyItem.type picks the category, so classifyItem must be set here. The manager's
        // boolean result is not used by any caller in this class.
        return classifyManager.loadData(startRow, 20, classifyItem.type, false,
                new ClassifyDataCallback());
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        loadPage(0);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // The current item count is the next start row: with 40 devices shown, the request starts
        // at row 40.
        loadPage(adapter.getCount());
    }

    public void openDevicePlay(PublicDeviceItem deviceItem) {
        Intent intent = new Intent(this, DiscoveryPlayActivity.class);
        intent.putExtra("extra_device_item_discovery", deviceItem);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from openDevicePlay, request code 1, that carry data are passed on.
        if (requestCode == 1 && data != null) {
            adapter.updateData(data);
        }
    }

    private class ClassifyDataCallback implements ClassifyManager.ClassifyCallback {

        @Override
        public void onDataLoaded(int startRow, boolean success,
                                 TreeMap<Integer, ClassifyItemBean> hashMapList) {
            showLoading(false);

            if (success) {
                // Only the entry under key 0 is used. On failure the adapter keeps its previous
                // devices.
                adapter.updateData(hashMapList.get(0).mDevices);
            }
            // This runs whether or not the load succeeded, so the refresh indicator always stops.
            gridView.onRefreshComplete();
            if (adapter.getCount() > 0) {
                gridView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                gridView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showLoading(boolean show) {
        if (gridView == null || progressBar == null) {
            return;
        }

        // A visibility swap happens only when the state must change: the grid is hidden only while
        // shown, and shown again only while hidden.
        if (show && gridView.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else if (!show && gridView.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
    }
}
