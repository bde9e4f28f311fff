/*
 * Pairs a File with a name in two public, mutable fields.
 */
package cydedex.storage;

import java.io.File;

public class NamedFile {
    public File file;
    public String name;

    public NamedFile(File file, String name) {
        this.file = file;
        this.name = name;
    }
}
