/*
 * Serializable holder for an upload list and a download list of FileItem; both stay null until
 * their setters run, and the fixed serialVersionUID keeps serialized forms compatible.
 */
package app.download;

import app.files.FileItem;

import java.io.Serializable;
import java.util.List;

public class TransferLists implements Serializable {
    private static final long serialVersionUID = 8648579914315976271L;
    private List<FileItem>   upload = null;
    
    
    private List<FileItem>   download  = null;
    

    public List<FileItem> getDownload() {
        return download;
    }
    
    public List<FileItem> getUpload() {
        return upload;
    }

    public void setDownload(List<FileItem> download) {
        this.download = download;
    }

    public void setUpload(List<FileItem> upload) {
        this.upload = upload;
    }
}
