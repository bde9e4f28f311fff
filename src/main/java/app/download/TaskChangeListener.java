/*
 * Notified with a FileItem whenever a download task reports a change.
 */
package app.download;

import app.files.FileItem;

public interface TaskChangeListener {
    public void onTaskChanged(FileItem fileItem);
}
