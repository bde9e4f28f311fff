/*
 * Uploads a list of local files one at a time, keeping the list, target directory id and listener
 * in a single shared instance. start stores these and calls uploadNext. uploadNext takes the head
 * of the list. Files that are neither image nor video are only recorded in the backup database,
 * and media files go to ChunkUploader. Each file's completion calls uploadNext again, so the chain
 * moves on only after the current file reports back. It stops silently while StorageConfig.active,
 * cancelled or paused is set, and reports onClear once the list is empty.
 */
package app.upload;

import file2.FileOperationListener;
import file2.FileTaskCallback;

import android.util.Log;

import app.media.MediaUtils;
import app.util2.FileNameUtil;
import backup.BackupDatabaseHelper;
import backup.BackupItem;
import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;
import cydedex.storage.StorageConfig;

import java.io.File;
import java.util.ArrayList;

public class BigFileUploader {
    private static BigFileUploader INSTANCE = new BigFileUploader();
    private FileOperationListener listener;
    private ArrayList pendingFiles;
    /**
     * Created once at class load with the application context and shared by every upload run.
     */
    private static BackupDatabaseHelper recordDb = new BackupDatabaseHelper(CydedexApp.getAppContext());
    private String dirId;
    public static BigFileUploader getInstance() {
        return INSTANCE;
    }

    /**
     * pendingFiles is kept by reference and consumed from the front, so the caller's list shrinks
     * as files are processed.
     */
    public void start(ArrayList pendingFiles, String dirId, FileOperationListener listener) {
        this.dirId = dirId;
        this.pendingFiles = pendingFiles;
        this.listener = listener;
        if (pendingFiles == null || pendingFiles.isEmpty()) {
            this.listener.onClear(StorageConfig.ClearType.Bulk);
            return;
        }
        uploadNext();
    }

    // 下一个
    public void uploadNext() {
        if(StorageConfig.active){
            return;
        }
        //登陆退出后取消上传操作
        if (StorageConfig.cancelled) {
            Log.e("aaa", "已经退出登陆 后台停止b");
            return;
        }

        if (pendingFiles.isEmpty()) {
            listener.onClear(StorageConfig.ClearType.Bulk);
            return;
        }
        //判断是否暂停
        if (StorageConfig.paused) {
            // Pausing empties the queue, so uploadNext can only report onClear after this until
            // start supplies a new list.
            pendingFiles.clear();
            return;
        }

        // 非图片和视频文件直接记录，不上传
        final File nextFile = (File) pendingFiles.remove(0);
        if (!MediaUtils.isImageFile(nextFile.getName()) && !MediaUtils.isVideoFile(nextFile.getName())) {
            recordDb.insertBackup(new BackupItem(FileNameUtil.buildId(nextFile.getAbsolutePath()), nextFile.getAbsolutePath(), "0", "0", "0"));
            listener.onComplete(nextFile, StorageConfig.ClearType.Bulk);
            uploadNext();
            return;
        }
        ChunkUploader.getInstance().startUpload(nextFile, dirId, new FileTaskCallback() {
            @Override
            public void onStart(StorageConfig.ClearType type, int notification) {
                // 已经上传过,将记录存入
                if(notification == 3 || notification == 6){
                    BackupItem record = recordDb.queryBackup(FileNameUtil.buildId(nextFile.getPath()));
                    if(record==null){
                        recordDb.insertBackup(new BackupItem(FileNameUtil.buildId(nextFile.getAbsolutePath()), nextFile.getAbsolutePath(), "0", "0", "0"));
                    }
                }
                Log.e("aaa", "上传大文件   " + notification);
                listener.onComplete(nextFile, StorageConfig.ClearType.Bulk);
                uploadNext();
            }

            @Override
            public void onProgress(File file, StorageConfig.ClearType type, int progress) {
                // Progress is reported against nextFile rather than the callback's file argument,
                // and always tagged Bulk.
                listener.onProgress(nextFile, StorageConfig.ClearType.Bulk, progress);
            }

            @Override
            public void onComplete(File file, StorageConfig.ClearType type) {
                Logger.logDebugTagged("aaa", "上传单个分片成功   ######   第三层");
                listener.onComplete(file, StorageConfig.ClearType.Bulk);
            }

            @Override
            public void onError(File file, StorageConfig.ClearType type) {
                Logger.logDebugTagged("aaa", "上传单个分片失败   ######   第三层");
                listener.onError(file, StorageConfig.ClearType.Bulk);
            }
        });
    }
}
