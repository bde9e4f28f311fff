/*
 * Holds one backup record as strings, an id, a path, a time, a length and a point, matching a row
 * of tablebackup, where time is kept in the status column.
 */
package backup;

public class BackupItem {
    private String id;
    private String path;
    private String time;
    private String len;
    private String point;

    /**
     * Argument order matches BackupDatabaseHelper.queryBackup, which passes id, path, status, len
     * and point.
     */
    public BackupItem(String id, String path, String time, String len, String point) {
        this.id = id;
        this.path = path;
        this.time = time;
        this.len = len;
        this.point = point;
    }

    public String getPoint() {
        return point;
    }

    public String getTime() {
        return time;
    }

    public String getId() {
        return id;
    }

    public String getLen() {
        return len;
    }

    @Override
    public String toString() {
        // Prints all five fields, unlike AlbumTask.toString.
        return "Bean{" +
                "id='" + id + '\'' +
                ", path='" + path + '\'' +
                ", time='" + time + '\'' +
                ", len='" + len + '\'' +
                ", point='" + point + '\'' +
                '}';
    }

    public String getPath() {
        return path;
    }
}
