/*
 * Holds one copied block of audio bytes, at most 320, with its length.
 */
package audio;

public class AudioChunk {
    public byte[] data = new byte[320];
    public int length = 0;

    public AudioChunk(byte[] input, int nsize) {
        // nsize must be between 0 and 320, or arraycopy throws IndexOutOfBoundsException; bytes
        // past nsize stay zero.
        System.arraycopy(input, 0, data, 0, nsize);
        length = nsize;
    }
}
