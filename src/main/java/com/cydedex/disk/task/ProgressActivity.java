/*
 * Shows the upload queue held by UploadAdapter, or an empty view when it has no task keys.
 * Event-bus messages drive updates: 435 refreshes the title and forwards the change to the
 * adapter, and 427 shows a one-time toast about insufficient storage. StorageConfig.initialized is
 * shared state used as the "toast already shown" flag and is reset on each launch.
 */
package com.cydedex.disk.task;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseActivity;

import app.navigation.EventMessage;
import app.netdisk.UploadAdapter;

import cydedex.storage.StorageConfig;

public class ProgressActivity extends BaseActivity {

    private RecyclerView progressList;
    private UploadAdapter adapter = null;
    private View emptyView;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_vault_progress);
        // Cleared so the storage toast below can appear once for this screen.
        StorageConfig.initialized = false;
        progressList = findViewById(AppResources.id.mRcProgress);
        emptyView = findViewById(AppResources.id.mEmptyView);
        // Without tasks the adapter stays null, so later 435 events and the onDestroy cleanup are
        // skipped.
        if (UploadAdapter.taskKeys == null || UploadAdapter.taskKeys.isEmpty()) {
            setTitle("Uploading");
            emptyView.setVisibility(View.VISIBLE);
            progressList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            progressList.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            progressList.setLayoutManager(layoutManager);
            adapter = new UploadAdapter(this);
            progressList.setAdapter(adapter);
            setTitle(adapter.getProgressText());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null)
            adapter.removeFailed();
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(EventMessage msg) {
        if (msg.what == 435 && adapter != null) {
            setTitle(adapter.getProgressText());
            adapter.onTaskChanged(msg);
        }
        // The toast appears only when the configured sizes sum above zero, and setting initialized
        // stops it repeating on later 427 events.
        if (msg.what == 427&&(StorageConfig.maxSize+StorageConfig.minSize)>0) {
            if (!StorageConfig.initialized) {
                Toast.makeText(this, "Upload Failed. The storage space is insufficient.", Toast.LENGTH_LONG).show();
                StorageConfig.initialized = true;
            }
        }
    }
}
