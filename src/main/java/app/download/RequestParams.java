package app.download;

/**
 * The file a cloud-memory web page asks to download, read with Gson from the page's JSON:
 * its name, its size in bytes (sent as text) and its content hash.
 */
public class RequestParams {
    private String name;
    private String size;
    private String hash;

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getHash() {
        return hash;
    }
}
