package app.upload;

import file2.FileOperationListener;
import file2.FileTransferListener;
import file2.SortedListCallback;
import file2.StringFileListener;

import android.util.Log;

import app.media.MediaUtils;

import cydedex.storage.StorageConfig;

import java.io.File;
import java.util.ArrayList;

/**
 * Singleton that scans media and sends small files through FileUploader2 and large ones through
 * BigFileUploader. It forwards per-file events to one listener.
 */
public class BackupUploader {
    private static BackupUploader instance = new BackupUploader();
    private StringFileListener uploadCallback;
    boolean stopped;
    boolean smallDone = false;
    boolean largeDone = false;

    public static BackupUploader getInstance() {
        return instance;
    }

    public void startBackup(boolean isStop, String folderId,
                            StringFileListener callback) {
        // State is reset on every call, and a second call replaces the listener that callbacks
        // still running will use.
        stopped = isStop;
        uploadCallback = callback;
        smallDone = false;
        largeDone = false;

        // When video is not allowed, paused is set to true and no scan starts.
        if (!MediaUtils.isVideoAllowed()) {
            Log.e("aaa", "------------------------  005  " +
                    StorageConfig.debugEnabled + "   " + StorageConfig.trimming);
            StorageConfig.paused = true;
            return;
        }

        Log.e("aaa", "------------------------  006  " + StorageConfig.debugEnabled + "   " + StorageConfig.trimming);
        updateStopState(isStop, folderId);
    }

    public void uploadLarge(String folderId, ArrayList files) {
        Log.e("aaa", "上传大文件   " + files.size());
        BigFileUploader.getInstance().start(files, folderId, new FileOperationListener() {
            @Override
            public void onProgress(File file, StorageConfig.ClearType type, int current) {
                uploadCallback.onProgress(file, StorageConfig.ClearType.Bulk, current);
            }

            @Override
            public void onComplete(File file, StorageConfig.ClearType type) {
                Log.e("aaa", "上传单个大文件   #####   第四层");
                uploadCallback.onStart(folderId, file, StorageConfig.ClearType.Bulk);

            }

            @Override
            public void onError(File file, StorageConfig.ClearType type) {
                Log.e("aaa", "上传单个大文件   #######   第四层");
                uploadCallback.onError(file, StorageConfig.ClearType.Bulk);
            }

            // This handler sets neither flag. It sends All only if both flags were already set.
            @Override
            public void onClear(StorageConfig.ClearType type) {
                Log.e("aaa", "上传全部大文件   #######   第四层");
                if (smallDone && largeDone) {
                    uploadCallback.onComplete(folderId, StorageConfig.ClearType.All);
                }
            }
        });
    }

    public void uploadSmall(String folderId, ArrayList files) {
        Log.e("aaa", "上传小文件   " + files.size());
        FileUploader2 uploader = FileUploader2.withFiles(files);
        uploader.start(folderId, new FileTransferListener() {
            @Override
            public void onStart(File file, StorageConfig.ClearType type) {
                uploadCallback.onStart(folderId, file, StorageConfig.ClearType.Common);
            }

            @Override
            public void onProgress(File file, StorageConfig.ClearType type, int current) {
                uploadCallback.onProgress(file, StorageConfig.ClearType.Common, current);
            }

            // Both per-file events are forwarded as onFileSuccess.
            @Override
            public void onComplete(File file, StorageConfig.ClearType type) {
                uploadCallback.onStart(folderId, file, StorageConfig.ClearType.Common);
            }

            @Override
            public void onCancel(StorageConfig.ClearType type) {
                Log.e("aaa", "上传普通文件完成   ######   第二层");

                // Common completion is reported whatever type arrives, and All follows once both
                // flags are true.
                switch (type) {
                    case Common:
                        smallDone = true;
                        break;
                    case Bulk:
                        largeDone = true;
                        break;
                }
                uploadCallback.onComplete(folderId, StorageConfig.ClearType.Common);

                if (smallDone && largeDone) {
                    uploadCallback.onComplete(folderId, StorageConfig.ClearType.All);
                }
            }
        });
    }

    public void updateStopState(boolean isStop, String folderId) {
        // paused is the inverse of isStop, so isStop true means not paused.
        StorageConfig.paused = !isStop;
        Log.e("aaa", "------------------------  007  isStop  " + StorageConfig.paused);
        MediaScanner scanner = MediaScanner.getInstance();
        scanner.scanMedia(new SortedListCallback() {
            @Override
            public void onResult(int count,
                                 ArrayList smallFiles, ArrayList largeFiles) {
                Log.e("aaa", "------------------------  009");
                // An empty scan returns without any onAllFinished call.
                if ((smallFiles.size() + largeFiles.size()) == 0) {
                    Log.e("aaa", "所有文件上传完成了===============");
                    return;
                }
                uploadSmall(folderId, smallFiles);
                uploadLarge(folderId, largeFiles);
            }
        });
    }
}
