/*
 * Lists media for a target folder in a grid and uploads the selected items there. Loading runs
 * through MediaScanner, whose result is handed to the adapter on the UI thread. Pressing upload
 * records an AlbumTask per file in the backup database, queues the files in UploadManager, then
 * replaces this screen with ProgressActivity. StorageConfig flags are reset before each upload,
 * shared with the progress screen.
 */
package com.cydedex.disk.ui.album;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cydedex.storage.NamedFile;
import cydedex.storage.StorageConfig;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.disk.task.ProgressActivity;
import com.cydedex.library.base.BaseActivity;

import app.upload.MediaScanner;
import app.upload.UploadManager;

import app.netdisk.DividerItemDecoration;
import app.netdisk.FileItem;
import app.netdisk.SelectAdapter;

import backup.AlbumTask;
import backup.BackupDatabaseHelper;

import file2.StringFileListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private TextView progressText;
    private TextView folderText;
    private String folderName;
    private String folderId;
    private SelectAdapter adapter;
    /**
     * Static, so one helper built on the app context is shared by every instance of this screen.
     */
    private static BackupDatabaseHelper uploadManager = new BackupDatabaseHelper(CydedexApp.getAppContext());
    /**
     * Set false when an upload starts and not reset here; since the activity then finishes, each
     * instance starts at most one upload.
     */
    private boolean idle = true;
    private int spanCount = 1;

    public void uploadAlbum() {
        if (!idle) {
            Log.e("aaa", "还有未上传完的文件   uploadAlbum");
            return;
        }
        List<FileItem> checks = adapter.getSelected();
        // The toast text reads as if all files were uploaded, but it fires whenever nothing is
        // selected.
        if (checks.isEmpty()) {
            Toast.makeText(CydedexApp.getAppContext(), "All File has uploaded", Toast.LENGTH_SHORT).show();
            return;
        }
        // Clears shared upload state so ProgressActivity starts with its storage-warning flag
        // unset.
        StorageConfig.active = false;
        StorageConfig.cancelled = false;
        StorageConfig.initialized = false;
        idle = false;
        ArrayList<NamedFile> files = new ArrayList<>();
        List<AlbumTask> tasks = new ArrayList<>();
        for (FileItem item : checks) {
            // Items with empty names are skipped, so they get neither a queued file nor a database
            // record.
            if (TextUtils.isEmpty(item.getName())) {
                continue;
            }
            File file = new File(item.getName());
            files.add(new NamedFile(file, folderId));
            // Recorded before enqueueing, so the database holds a row for every file handed to
            // UploadManager.
            AlbumTask task = new AlbumTask(folderId, item.getName(), 0, 0, "");
            uploadManager.insertAlbumTask(task);
            tasks.add(task);
        }
        // Every callback is empty; progress is shown by ProgressActivity instead.
        StringFileListener listener = new StringFileListener() {
            @Override
            public void onStart(String folderId, File file, StorageConfig.ClearType type) {}

            @Override
            public void onProgress(File file, StorageConfig.ClearType type, int progress) {}

            @Override
            public void onComplete(String folderId, StorageConfig.ClearType type) {}

            @Override
            public void onError(File file, StorageConfig.ClearType type) {}
        };
        UploadManager.getInstance().enqueue(files, folderId, listener);
        Intent intent = new Intent(mContext, ProgressActivity.class);
        startActivity(intent);
        // Finishing removes this screen, so back from the progress screen does not return here.
        finish();
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_netdisk_file_select);
        progressText = findViewById(AppResources.id.tv_progress);
        folderText = findViewById(AppResources.id.tv_folder);
        folderId = getIntent().getStringExtra("folder_id");
        folderName = getIntent().getStringExtra("folder_name");
        // Without a folder name the folder row is made invisible but still keeps its space.
        if (!TextUtils.isEmpty(folderName)) {
            folderText.setText(folderName);
        } else {
            findViewById(AppResources.id.mLLFolder).setVisibility(View.INVISIBLE);
        }
        recyclerView = findViewById(AppResources.id.recyclerView);
        adapter = new SelectAdapter(this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 0 takes the whole row of 3 spans, acting as a header; every other item
                // takes 1 span, three per row.
                int itemViewType = adapter.getItemViewType(position);
                if (itemViewType == 0) {
                    return gridLayoutManager.getSpanCount();
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, adapter));
        recyclerView.setAdapter(adapter);
        MediaScanner.getInstance().loadMediaItems(
                folderId, uploadManager, mediaItems -> runOnUiThread(() -> adapter.setItems(mediaItems)));
        findViewById(AppResources.id.btn_upload).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        uploadAlbum();
    }
}
