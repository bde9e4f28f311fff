/*
 * Response holder with a list of FileItem under data and a result string that has no accessors.
 */
package app.files;

import java.io.Serializable;
import java.util.List;

public class FileListResponse implements Serializable{
    private List<FileItem> data = null;
    private String result;

    public List<FileItem> getData() {
        return data;
    }

    public void setData(List<FileItem> data) {
        this.data = data;
    }
}
