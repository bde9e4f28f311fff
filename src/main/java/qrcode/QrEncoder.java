/*
 * Decodes a sampled symbol matrix. MatrixReader yields the version and raw codewords, and
 * DataBlock splits them into blocks. Each block is corrected with Reed-Solomon over
 * GenericGF.DATA_MATRIX_FIELD_256, and the data codewords are interleaved back into one byte array
 * that is passed to StateListener.decode, whose result is returned.
 */
package qrcode;

import com.google.zxing.FormatException;

public final class QrEncoder {

    private final com.google.zxing.common.reedsolomon.ReedSolomonDecoder reedSolomonEncoder;

    public QrEncoder() {
        reedSolomonEncoder = new com.google.zxing.common.reedsolomon.ReedSolomonDecoder(
                com.google.zxing.common.reedsolomon.GenericGF.DATA_MATRIX_FIELD_256);
    }

    /**
     * Converts signed bytes to 0..255 (byte -1 becomes 255). Corrects the block using length minus
     * numDataCodewords error-correction codewords, for example 8 - 3 = 5 for a version 1 block.
     * Only the data codewords are copied back, and an uncorrectable block becomes a
     * ChecksumException.
     */
    private void correctBlock(byte[] codewordBytes, int numDataCodewords) throws com.google.zxing.ChecksumException {
        int size = codewordBytes.length;
        int[] codewordInts = new int[size];
        for (int i = 0; i < size; i++) {
            codewordInts[i] = codewordBytes[i] & 255;
        }
        try {
            reedSolomonEncoder.decode(codewordInts, codewordBytes.length - numDataCodewords);
        } catch (com.google.zxing.common.reedsolomon.ReedSolomonException e) {
            throw com.google.zxing.ChecksumException.getChecksumInstance();
        }
        for (int i = 0; i < numDataCodewords; i++) {
            codewordBytes[i] = (byte) codewordInts[i];
        }
    }

    public com.google.zxing.common.DecoderResult encode(com.google.zxing.common.BitMatrix bits)
            throws com.google.zxing.ChecksumException, FormatException {
        MatrixReader parser = new MatrixReader(bits);
        Version version = parser.readVersion();
        DataBlock[] dataBlocks = DataBlock.getDataBlocks(parser.readCodewords(), version);
        int numData = 0;
        for (DataBlock db : dataBlocks) {
            numData += db.getNumDataCodewords();
        }
        byte[] resultBytes = new byte[numData];
        int numBlocks = dataBlocks.length;
        // Correct each block, then interleave its data codewords into the result
        for (int j = 0; j < numBlocks; j++) {
            DataBlock db = dataBlocks[j];
            byte[] codewordBytes = db.getCodewords();
            int numDataCodewords = db.getNumDataCodewords();
            correctBlock(codewordBytes, numDataCodewords);
            for (int i = 0; i < numDataCodewords; i++) {
                // Data codeword i of block j goes to i * numBlocks + j, so with two blocks, block
                // 0 fills positions 0, 2, 4 and block 1 fills 1, 3, 5.
                resultBytes[(i * numBlocks) + j] = codewordBytes[i];
            }
        }
        return StateListener.decode(resultBytes);
    }

}
