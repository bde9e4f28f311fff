/*
 * Immutable HTTP/2 header: a name/value pair held as bytes, with the standard pseudo-header names
 * and a cached size for header-table accounting. Equality and hashing depend only on the byte
 * content of name and value.
 */
package app.http.header;

import java.util.Locale;
import okio.ByteString;

public final class Header {

    public final ByteString name;
    public final ByteString value;

    public static final ByteString PSEUDO_PREFIX = ByteString.encodeUtf8(":");
    public static final ByteString RESPONSE_STATUS = ByteString.encodeUtf8(":status");
    public static final ByteString REQUEST_METHOD = ByteString.encodeUtf8(":method");
    public static final ByteString REQUEST_PATH = ByteString.encodeUtf8(":path");
    public static final ByteString REQUEST_SCHEME = ByteString.encodeUtf8(":scheme");
    public static final ByteString REQUEST_AUTHORITY = ByteString.encodeUtf8(":authority");
    /**
     * Entry size is name bytes plus value bytes plus a fixed 32-byte overhead, the HTTP/2
     * header-table rule. For example, ":path" with "/" gives 5 + 32 + 1 = 38.
     */
    final int size;

    public Header(String name, String value) {
        this(ByteString.encodeUtf8(name), ByteString.encodeUtf8(value));
    }

    public Header(ByteString name, String value) {
        this(name, ByteString.encodeUtf8(value));
    }

    public Header(ByteString name, ByteString value) {
        this.name = name;
        this.value = value;
        this.size = name.size() + 32 + value.size();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Header) {
            Header header = (Header) other;
            return this.name.equals(header.name) && this.value.equals(header.value);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // 527 is 17 * 31, so this is the usual 17/31 combination over name and then value; size
        // needs no part in it because it follows from both.
        return (527 + this.name.hashCode()) * 31 + this.value.hashCode();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s: %s", this.name.utf8(), this.value.utf8());
    }
}
