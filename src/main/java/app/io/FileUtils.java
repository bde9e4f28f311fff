/*
 * Static helpers for file listings. listVisibleSorted lists a directory through an optional
 * filter, drops hidden entries and sorts with FileComparator. listFilesBySize builds on it and
 * drops files outside a size bound while keeping directories. formatSize renders byte counts with
 * 1024-based units.
 */
package app.io;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class FileUtils {

    /**
     * The unit index is the base-1024 logarithm rounded down. For 1536 the logarithm is about
     * 1.06, so i is 1; 1536/1024 is 1.5, and the "#" pattern rounds it half-even to "2 KB".
     */
    public static String formatSize(long size) {
        if (size <= 0) return "0";

        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        double quotient = size;
        int i = (int) (Math.log10(quotient) / Math.log10(1024));
        return new DecimalFormat("#").format(quotient / Math.pow(1024, i)) + " " + units[i];
    }

    public static boolean isValidFile(File file) {
        return (file != null) && file.exists() && file.isFile();
    }

    public static long fileLength(File file) {
        return isValidFile(file) ? file.length() : -1;
    }

    public static List listFilesBySize(String path, FileFilter filter, boolean largeThan, long fileSize) {
        List<File> fileItems = listVisibleSorted(path, filter);
        Iterator<File> iterator = fileItems.iterator();
        while (iterator.hasNext()) {
            File lFile = iterator.next();
            // Directories are left in the list untouched.
            if (!lFile.isFile() || lFile.isHidden())
                continue;

            long size = fileLength(lFile);
            if (largeThan) {// large than
                // Bounds are inclusive: a file exactly fileSize bytes long is kept in either mode.
                if (size < fileSize) {
                    iterator.remove();
                }
            } else {// small than
                if (size > fileSize) {
                    iterator.remove();
                }
            }
        }
        return fileItems;
    }

    public static List listVisibleSorted(String path, FileFilter filter) {
        File dirFile = new File(path);
        File fileItems[] = dirFile.listFiles(filter);
        List items = new ArrayList();

        // listFiles returns null when the path is not a directory or cannot be read, so an empty
        // list is returned instead.
        if (fileItems == null) {
            return new ArrayList();
        }

        for (int i = 0; i < fileItems.length; ++i) {
            if (!fileItems[i].isHidden()) {
                items.add(fileItems[i]);
            }
        }

        Collections.sort(items, new FileComparator());
        return items;
    }

}
