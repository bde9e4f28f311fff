/*
 * Listener whose start event names a zip and an input file, and whose completion reports a folder
 * id string rather than a File; progress and error events still carry a File.
 */
package file2;

import cydedex.storage.StorageConfig;

import java.io.File;

public interface StringFileListener {
    void onStart(String zipName, File inputFile, StorageConfig.ClearType clearType);
    void onProgress(File file, StorageConfig.ClearType type, int progress);
    void onComplete(String folderId, StorageConfig.ClearType type);
    void onError(File file, StorageConfig.ClearType type);
}
