/*
 * Callback that reports either a finished File or an error that carries no details.
 */
package file2;

import java.io.File;

public interface FileCompletionCallback {
    void onComplete(File file);
    void onError();
}
