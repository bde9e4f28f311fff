package app.decode;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;

import java.util.Map;

import reedsolomon.GenericGF;
import reedsolomon.ReedSolomonDecoder;
import reedsolomon.ReedSolomonException;

/**
 * <p>MaxiCode decoder.</p>
 *
 */
public final class MaxiCodeDecoder {

  /**
   * One decoder over the MaxiCode field serves every block this instance corrects.
   */
  private final ReedSolomonDecoder rsDecoder;

  public MaxiCodeDecoder() {
    rsDecoder = new ReedSolomonDecoder(GenericGF.maxicodeField);
  }

  /**
   * <p>Convenience method that can decode a MaxiCode from an existing {@link common.BitMatrix}.</p>
   *
   * @param bits {@link common.BitMatrix} to decode
   * @param hints decoding hints; not used
   * @return the {@link common.DecoderResult} encoding the original data
   * @throws ChecksumException if error correction fails
   * @throws FormatException if the mode is not supported
   */
  public common.DecoderResult decode(common.BitMatrix bits, Map hints)
    throws ChecksumException, FormatException {

    // Parses the symbol into raw codewords. The primary message is 10 data plus 10
    // error-correction codewords at 0..19, and the secondary message starts at 20.
    BitMatrixParser parser = new BitMatrixParser(bits);
    byte[] codewords = parser.readCodewords();

    // The primary block must be corrected before the mode is read, because the mode nibble sits in
    // its first codeword.
    correctInterleaved(codewords, 0, 10, 10, 0);

    // The mode is the low four bits of the first codeword. Only modes 2 to 5 carry a secondary
    // layout handled below.
    int mode = codewords[0] & 0x0F;

    int ncwe = 0;
    byte[] datawords;
    switch (mode) {
      case 2:
      case 3:
      case 4:
        // The secondary 124 codewords are two interleaved blocks, even and odd positions, each 62
        // long with 20 error-correction codewords.
        correctInterleaved(codewords, 20, 84, 40, 1);
        correctInterleaved(codewords, 20, 84, 40, 2);
        // 94 is 10 primary data plus 84 secondary data codewords.
        ncwe = 94;
        datawords  = new byte[ncwe];
        break;
      case 5:
        // Same 124 codewords split 68 data to 56 correction, so each half has 28 error-correction
        // codewords.
        correctInterleaved(codewords, 20, 68, 56, 1);
        correctInterleaved(codewords, 20, 68, 56, 2);
        // 78 is 10 primary data plus 68 secondary data codewords.
        ncwe = 78;
        datawords  = new byte[ncwe];
        break;
      default:
        throw FormatException.getFormatInstance();
    }

    // Joins primary data with secondary data, skipping the primary correction codewords at 10..19.
    System.arraycopy(codewords, 0, datawords, 0, 10);
    System.arraycopy(codewords, 20, datawords, 10, datawords.length - 10);

    return BitStreamDecoder.decode(datawords, mode);
  }

  /**
   * Error correction for interleaved blocks.
   *
   * @param codewords codewords
   * @param start byte offset into codewords
   * @param datawords number of datawords
   * @param ecwords number of error-correcting codewords
   * @param mode 0 for all codewords, 1 for even and 2 for odd positions
   * @throws ChecksumException if error correction fails
   */
  private void correctInterleaved(byte[] codewords,
                                  int start,
                                  int datawords,
                                  int ecwords,
                                  int mode) throws ChecksumException {
    // Interleaved halves hold half the codewords. For example, mode 1 with 84+40 gives 62 ints.
    int codewordsInts = (datawords + ecwords) / ((mode == 0) ? 1 : 2);

    int[] ints = new int[codewordsInts];
    for (int i = 0; i < (datawords + ecwords); i++) {
      // Mode 1 takes even offsets and mode 2 odd ones. Offset 6 in mode 1 lands in ints[3].
      if ((mode == 0) || (i % 2 == (mode - 1))) {
        ints[i / ((mode == 0) ? 1 : 2)] = codewords[i + start] & 0xFF;
      }
    }

    try {
      rsDecoder.decode(ints, ecwords / ((mode == 0) ? 1 : 2));
    } catch (ReedSolomonException rse) {
      // Any uncorrectable block fails the whole decode.
      throw ChecksumException.getChecksumInstance();
    }

    // Only data positions are written back. Correction codewords stay uncorrected in the array.
    for (int i = 0; i < datawords; i++) {
      if ((mode == 0) || (i % 2 == (mode - 1))) {
        codewords[i + start] = (byte) ints[i / ((mode == 0) ? 1 : 2)];
      }
    }
  }

}
