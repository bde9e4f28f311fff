/*
 * Holds a cached file's version, size, modified time, flags, name and File. The constructor sets
 * them, and getters expose four of them. The fields are package-private, so classes in this
 * package can change them directly.
 */
package cydedex.storage;

import java.io.File;

public class CacheEntry {
    int version;
    long size;
    long modified;
    int flags;
    String name;
    File file;

    public CacheEntry(int version, long size, long modified, int flags, String name, File file) {
        this.version = version;
        this.size = size;
        this.modified = modified;
        this.flags = flags;
        this.name = name;
        this.file = file;
    }

    public long getSize() {
        return size;
    }

    public int getVersion() {
        return version;
    }

    public long getModified() {
        return modified;
    }

    public File getFile() {
        return file;
    }

}
