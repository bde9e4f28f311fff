/*
 * Serializable record for one transfer task, used for both uploads and downloads.
 * CloudFileFragment builds it from local files, Gson turns lists of it into the JSON the page
 * reads, and FileTaskDao stores it through the annotated database mapping. Each field has a plain
 * getter and setter with no checks. Every string field except downloadUrl starts empty rather than
 * null.
 */
package app.files;

import com.evdavel.ndao.annotation.DBFieldAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileItem implements Serializable{
    /**
     * A fixed version id, so adding or removing fields does not change the serialized form's id.
     */
    private static final long serialVersionUID = 1L;

    private long createTime = 0;
    private String downloadUrl;
    private long duration = 0;
    private boolean exists = false;
    private long handleTime = 0;

    /**
     * Marked unique in the database mapping, so id is the key a stored record is found by.
     * buildFileItems leaves it empty; the records syncTasks returns supply it for uploads.
     */
    @DBFieldAnnotation(isUnique = true)
    private String id = "";
    private boolean isDownload = false;
    private boolean isUpload = false;
    private int limit = 0;
    /**
     * Starts as an empty list, so getLimitData returns null only after setLimitData(null).
     */
    private List<Object> limitData = new ArrayList<>();
    private long limitSize = 0;

    /**
     * Mapped to the database; checkAndUpload matches stored and new records on this value, which
     * buildFileItems stores upper-cased.
     */
    @DBFieldAnnotation
    private String hash = "";
    private String mime = "";
    /**
     * Held as int, unlike the long createTime.
     */
    private int modifyTime = 0;
    private String name = "";
    private String path = "";
    private String server = "";
    private long size = 0;
    private int speed = 0;
    /**
     * Task state code. buildFileItems starts it at 0, and the fragment reports 3 after a
     * successful upload and 8 after a failed one.
     */
    private int state = 0;
    private String thume = "";
    /**
     * Passed with duration to startUpload when an upload starts.
     */
    private long trans = 0;

    public long getCreateTime() {
        return createTime;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public long getDuration() {
        return duration;
    }

    public boolean getExists() {
        return exists;
    }

    public long getHandleTime() {
        return handleTime;
    }

    public String getHash() {
        return hash;
    }

    public String getId() {
        return id;
    }

    public int getLimit() {
        return limit;
    }

    public List<Object> getLimitData() {
        return limitData;
    }

    public long getLimitSize() {
        return limitSize;
    }

    public String getMime() {
        return mime;
    }

    public int getModifyTime() {
        return modifyTime;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getServer() {
        return server;
    }

    public long getSize() {
        return size;
    }

    public int getSpeed() {
        return speed;
    }

    public int getState() {
        return state;
    }

    public String getThume() {
        return thume;
    }

    public long getTrans() {
        return trans;
    }

    public boolean isIsDownload() {
        return isDownload;
    }

    public boolean isIsUpload() {
        return isUpload;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void setHandleTime(long handleTime) {
        this.handleTime = handleTime;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public void setIsUpload(boolean isUpload) {
        this.isUpload = isUpload;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setLimitData(List<Object> limitData) {
        this.limitData = limitData;
    }

    public void setLimitSize(long limitSize) {
        this.limitSize = limitSize;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public void setModifyTime(int modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setThume(String thume) {
        this.thume = thume;
    }

    public void setTrans(long trans) {
        this.trans = trans;
    }
}
