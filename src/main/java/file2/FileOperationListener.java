/*
 * Listener for file work tagged with a StorageConfig.ClearType, with a clear notice and per-file
 * progress, completion and error events.
 */
package file2;

import cydedex.storage.StorageConfig;

import java.io.File;

public interface FileOperationListener {
    void onClear(StorageConfig.ClearType type);

    void onProgress(File file, StorageConfig.ClearType type, int progress);

    void onComplete(File file, StorageConfig.ClearType type);

    void onError(File file, StorageConfig.ClearType type);
}
