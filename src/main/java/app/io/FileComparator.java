/*
 * Comparator over java.io.File values; compare casts both arguments to File and delegates to
 * compareFiles.
 */
package app.io;

import java.io.File;
import java.util.Comparator;

/**
 * Orders directories before files, then by name ignoring case.
 */
public class FileComparator implements Comparator {
    /*
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(Object o1, Object o2) {
        File file1 = (File) o1;
        File file2 = (File) o2;
        return compareFiles(file1, file2);
    }

    public int compareFiles(File file1, File file2) {
        if (file1 == file2)
            return 0;

        // Kind decides only when one entry is a directory and the other a file. Two directories,
        // two files or missing paths fall through to a case-insensitive name comparison, so two
        // files "b" and "A.txt" give a positive result.
        if (file1.isDirectory() && file2.isFile())
            return -1;
        else if (file1.isFile() && file2.isDirectory())
            return 1;

        String name1 = file1.getName();
        String name2 = file2.getName();

        return name1.compareToIgnoreCase(name2);
    }
}
