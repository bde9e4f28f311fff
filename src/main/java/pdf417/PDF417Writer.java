/*
 * Encodes a string as a PDF417 BitMatrix. encode checks the format and copies the hints into the
 * PDF417 encoder, with margin 30 and error-correction level 2 as defaults. encodeMatrix then
 * builds the symbol, rotates it when its orientation does not match the requested width and
 * height, and picks the largest whole scale that fits. buildBitMatrix copies the result into a
 * BitMatrix with the margin around it.
 */
package pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * 用于二维码进行编码
 */
public final class PDF417Writer implements Writer {

    /**
     * Rotates 90 degrees clockwise: in[y][x] goes to out[x][in.length-1-y]. For a 2-row, 3-column
     * input, the output has 3 rows and 2 columns, and in[0][2] lands at out[2][1].
     */
    private static byte[][] rotateMatrix(byte[][] in) {
        byte[][] out = new byte[in[0].length][in.length];
        for (int y = 0; y < in.length; y++) {
            int yOut = out[0].length - y - 1;
            for (int x = 0; x < in[0].length; x++) {
                out[x][yOut] = in[y][x];
            }
        }
        return out;
    }

    /**
     * Each side gets the margin, so 10 rows with margin 30 give height 70. Rows are written
     * bottom-up: row 0 goes to y = 39 and row 9 to y = 30. Only cells equal to 1 set a pixel.
     */
    private static BitMatrix buildBitMatrix(byte[][] matrix, int margin) {
        int matrixWidth = matrix[0].length;
        int matrixHeight = matrix.length;
        int width = matrixWidth + (margin << 1);
        int height = matrixHeight + (margin << 1);
        BitMatrix output = new BitMatrix(width, height);
        output.clear();
        for (int i = 0, y = output.getHeight() - margin - 1; i < matrixHeight; i++, y--) {
            byte[] matrixY = matrix[i];
            for (int j = 0; j < matrixWidth; j++) {
                if (matrixY[j] == 1) {
                    output.set(j + margin, y);
                }
            }
        }
        return output;
    }

    private static BitMatrix encodeMatrix(PDF417 encoder, String content, int errorCorrectionLevel, int width, int height, int margin)
            throws WriterException {

        encoder.generateBarcodeLogic(content, errorCorrectionLevel);
        // Modules are one pixel wide and four high at this base scale.
        byte[][] originalScale = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
        boolean rotated = false;

        // Rotation happens when the requested shape and the symbol differ in which way is longer.
        // Width 100 and height 300 against a symbol 200 wide and 40 high gives true != false, so
        // the symbol is rotated.
        if ((height > width) != (originalScale[0].length < originalScale.length)) {
            originalScale = rotateMatrix(originalScale);
            rotated = true;
        }

        // Integer division leaves the margin out of the fit. A target of 400x100 against a 150x60
        // symbol gives scaleX 2 and scaleY 1, so scale 1. Scale 0 or 1 falls through to the base
        // matrix.
        int scaleX = width / originalScale[0].length;
        int scaleY = height / originalScale.length;
        int scale = scaleX < scaleY ? scaleX : scaleY;

        if (scale > 1) {
            // The matrix is rebuilt at the chosen scale rather than enlarged, and it comes back
            // unrotated, so it is rotated again to match.
            byte[][] scaledMatrix =
                    encoder.getBarcodeMatrix().getScaledMatrix(scale, scale * 4);
            if (rotated) {
                scaledMatrix = rotateMatrix(scaledMatrix);
            }
            return buildBitMatrix(scaledMatrix, margin);
        }
        return buildBitMatrix(originalScale, margin);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height)
            throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents,
                                   BarcodeFormat format,
                                   int width,
                                   int height,
                                   Map<EncodeHintType, ?> hints) throws WriterException {

        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }
        PDF417 encoder = new PDF417();
        int errorCorrectionLevel = 2;
        int margin = 30;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                // Values are read through toString, so a Boolean or the string "true" both work.
                encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                // The value must spell a Compaction constant name, or valueOf throws
                // IllegalArgumentException.
                encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                // The hint must be a Dimensions object, or the cast throws ClassCastException.
                Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                // A non-numeric value throws NumberFormatException, for both MARGIN and
                // ERROR_CORRECTION.
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                // An unknown charset name makes Charset.forName throw before anything is encoded.
                Charset encoding = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
                encoder.setEncoding(encoding);
            }
        }
        return encodeMatrix(encoder, contents, errorCorrectionLevel, width, height, margin);
    }
}
