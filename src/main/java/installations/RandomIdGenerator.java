/*
 * Builds a random 22-character URL-safe Base64 id from a random UUID. The UUID's 16 bytes plus a
 * copy of its first byte are encoded, and the first byte has its high four bits forced to 0111.
 */
package installations;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

public class RandomIdGenerator {

    private static final byte versionBits = Byte.parseByte("01110000", 2);
    private static final byte versionMask = Byte.parseByte("00001111", 2);

    private static String encodeBase64Id(byte[] buffer) {
        // 17 bytes encode to 23 characters, and the cut to 22 keeps the first 132 bits.
        String base64Id = new String(Base64.encode(buffer, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), Charset.defaultCharset());
        return ((base64Id).substring(0, 22));
    }

    /**
     * `ByteBuffer` writes big-endian, high half then low half, filling bytes 0 to 15. Byte 16 is
     * left for `generateId`.
     */
    private static byte[] writeUuid(UUID id, byte[] buffer) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.putLong(id.getMostSignificantBits());
        byteBuffer.putLong(id.getLeastSignificantBits());
        return byteBuffer.array();
    }

    public String generateId() {
        UUID uuid = UUID.randomUUID();
        byte[] buffer = new byte[17];

        writeUuid(uuid, buffer);
        final byte firstByte = buffer[0];
        // The first byte is copied to the end before it is overwritten. The 22-character cut keeps
        // only the high four bits of byte 16, which are the original high nibble that
        // `versionBits` replaces at the front.
        buffer[16] = firstByte;
        buffer[0] = (byte) ((firstByte & versionMask) | versionBits);

        return encodeBase64Id(buffer);
    }
}
