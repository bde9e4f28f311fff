package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

/**
 * Reads MaxiCode only from pure images, sampling the module grid directly from the image bounds
 * rather than locating the code.
 */
public final class MaxiCodeReader implements Reader {

    private static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];
    private final Decoder decoder = new Decoder();

    /**
     * Decodes a MaxiCode from a pure image; only works when the PURE_BARCODE hint is given.
     *
     * @throws NotFoundException if the hint is missing or no code is found
     */
    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map hints)
            throws ChecksumException, FormatException, NotFoundException {
        // Only the presence of the PURE_BARCODE key is checked, not its value; without it no
        // decode is attempted.
        if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            throw NotFoundException.getNotFoundInstance();
        }
        BitMatrix bits = extractBits(image.getBlackMatrix());
        DecoderResult decoderResult = decoder.decode(bits, hints);
        // No result points are reported, because the grid is sampled from the bounds and no finder
        // points are located.
        Result decodeResult = new Result(decoderResult.getText(),
                decoderResult.getRawBytes(), EMPTY_POINTS, BarcodeFormat.MAXICODE);
        String ecLevel = decoderResult.getECLevel();
        // Error correction level metadata is attached only when the decoder supplies one.
        if (ecLevel != null) {
            decodeResult.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return decodeResult;
    }

    @Override
    public void reset() {
        // do nothing
    }

    /**
     * Samples the 30 x 33 module grid of a code from a "pure" image -- that is, a pure
     * monochrome image which contains only an unrotated, unskewed image of a code, with
     * some white border around it.
     */
    private static BitMatrix extractBits(BitMatrix image) throws NotFoundException {
        int[] enclosingRectangle = image.getEnclosingRectangle();
        // A null rectangle means no code area was found, so this is reported as not found.
        if (enclosingRectangle == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        int left = enclosingRectangle[0];
        int top = enclosingRectangle[1];
        int width = enclosingRectangle[2];
        int height = enclosingRectangle[3];

        BitMatrix bits = new BitMatrix(30, 33);
        for (int y = 0; y < 33; y++) {
            // Samples each row at its module centre; e.g. height 66, y 0 gives top + 1 and y 32
            // gives top + (2112 + 33) / 33 = top + 65.
            int iy = top + (y * height + height / 2) / 33;
            // For width 60 and x 0, an even row samples left + 1 and an odd row samples left + (0
            // + 30 + 30) / 30 = left + 2.
            for (int x = 0; x < 30; x++) {
                // odd rows are shifted right by half a module
                int ix = left + (x * width + width / 2 + (y & 0x01) * width / 2) / 30;
                if (image.get(ix, iy)) {
                    bits.set(x, y);
                }
            }
        }
        return bits;
    }
}
