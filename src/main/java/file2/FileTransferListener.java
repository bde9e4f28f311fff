/*
 * Listener for per-file start, progress and completion events tagged with a ClearType; a
 * cancellation reports only the type, with no file.
 */
package file2;

import cydedex.storage.StorageConfig;

import java.io.File;

public interface FileTransferListener {
    // 文件传输回调方法
    void onStart(File file, StorageConfig.ClearType type);
    void onProgress(File file, StorageConfig.ClearType type, int progress);
    void onComplete(File file, StorageConfig.ClearType type);
    void onCancel(StorageConfig.ClearType type);
}
