package pdf417;

/**
 * PDF417-specific metadata
 */
public final class PDF417ResultMetadata {


    /**
     * Every setter stores its argument as given, with no checks.
     */
    private int segmentIndex;
    private String fileId;


    /**
     * 对方id
     */
    private String addressee;

    /**
     * 发件人id
     */
    private String sender;

    /**
     * 文件名数据。
     */
    private String fileName;

    public void setSegmentIndex(int sIndex) {
        this.segmentIndex = sIndex;
    }

    public void setFileId(String str) {
        this.fileId = str;
    }

    /**
     * The array itself is kept, so later changes by the caller show up here.
     */
    public void setOptionalData(int[] array) {
        this.optionalData = array;
    }

    private int[] optionalData;

    /**
     * lastSegment starts false, so a segment counts as not last until this is called with true.
     */
    public void setLastSegment(boolean last) {
        this.lastSegment = last;
    }

    public void setSegmentCount(int sCount) {
        this.segmentCount = sCount;
    }

    public void setChecksum(int s) {
        this.checksum = s;
    }

    /**
     * -1 marks a value that was never set; checksum and timestamp follow the same rule.
     */
    private long fileSize = -1L;

    public void setFileSize(long fSize) {
        this.fileSize = fSize;
    }

    private int checksum = -1;

    private long timestamp = -1L;

    /**
     * number of segments, -1 if not set
     */
    private int segmentCount = -1;

    /**
     * Is the Macro segment the last?
     */
    private boolean lastSegment;

    /**
     * Sets the sender of this barcode.
     *
     * @param sender name identifying the sender
     */
    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * Sets the addressee of this barcode.
     *
     * @param addressee name identifying the addressee
     */
    public void setAddressee(String addressee) {
        this.addressee = addressee;
    }


    /**
     * @param fileName filename
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return true if this is the last segment
     */
    public boolean isLastSegment() {
        return this.lastSegment;
    }

}
