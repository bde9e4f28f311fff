/*
 * Holds one album-sync entry, namely a folder, a file path, a progress value, a numeric status and
 * a count string. Its fields have no setters, and BackupDatabaseHelper reads and writes it against
 * the tablealbum table.
 */
package backup;

public class AlbumTask {
    private String folder;
    private String path;
    private int progress;
    private String count;
    private int status;


    /**
     * The parameter order puts status before count, unlike the order of the fields.
     */
    public AlbumTask(String folder, String path, int progress, int status, String count) {
        this.folder = folder;
        this.path = path;
        this.progress = progress;
        this.status = status;
        this.count = count;
    }

    public int getProgress() {
        return progress;
    }

    public int getStatus() {
        return status;
    }

    public String getCount() {
        return count;
    }

    public String getFolder() {
        return folder;
    }

    @Override
    public String toString() {
        // The output omits progress and count.
        return "Task{" +
                "folder='" + folder + '\'' +
                ", path='" + path + '\'' +
                ", status=" + status +
                '}';
    }

    public String getPath() {
        return path;
    }
}
