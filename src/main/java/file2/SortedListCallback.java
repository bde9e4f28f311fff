/*
 * Receives a total together with two raw lists, smallFiles and largeFiles.
 */
package file2;

import java.util.ArrayList;

public interface SortedListCallback {
    void onResult(int total, ArrayList smallFiles, ArrayList largeFiles);
}
