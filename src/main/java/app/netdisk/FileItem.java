/*
 * Row of the file list: a type code, a name that the two-argument constructor leaves empty, and a
 * timestamp that formatDate renders as a yyyy-MM-dd day string.
 */
package app.netdisk;

import app.media.TimeUtils;

public class FileItem {

    public long timestamp;

    public String name;

    int type;

    public FileItem(int type, long timestamp) {
        this.name = "";
        this.type = type;
        this.timestamp = timestamp;
    }

    public FileItem(int type, String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
        this.type = type;
    }

    public String formatDate() {
        // yyyy-MM-dd
        return TimeUtils.formatSeconds(timestamp + "", "yyyy-MM-dd");
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

}
