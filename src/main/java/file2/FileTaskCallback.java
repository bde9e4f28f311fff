/*
 * Callback for file work keyed by ClearType, with a start event that carries a size, plus per-file
 * progress, completion and error events.
 */
package file2;

import cydedex.storage.StorageConfig;

import java.io.File;

public interface FileTaskCallback {
    void onStart(StorageConfig.ClearType type, int size);
    void onProgress(File file, StorageConfig.ClearType type, int progress);
    void onComplete(File file, StorageConfig.ClearType type);
    void onError(File file, StorageConfig.ClearType type);
}
