/*
 * Finds PDF417 symbols with FinderPatternLocator, then decodes each located symbol with
 * PDF417ScanningDecoder. The decoder gets the symbol's last four points and a codeword width range
 * estimated from the point pairs. Each decoded symbol becomes a Result carrying its
 * error-correction level and, when present, the decoder's PDF417 metadata. decode returns the
 * first result.
 */
package pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qrcode.detector.FinderPatternLocator;
import qrcode.detector.FinderResult;

/**
 * This implementation can detect and decode PDF417 codes in an image.
 */
public final class PDF417Reader implements Reader {

    /**
     * Takes the horizontal distances of four point pairs and scales two of them by 17/18 with
     * integer division, then keeps the smallest. Distances 34, 36, 35 and 37 give 34, 36*17/18 =
     * 34, 35 and 37*17/18 = 34, so the result is 34. A pair missing a point counts as
     * Integer.MAX_VALUE, so it does not pull the minimum down.
     */
    private static int minCodewordWidth(ResultPoint[] p) {
        return Math.min(Math.min(distanceOrMax(p[0], p[4]),
                distanceOrMax(p[6], p[2]) * 17 / 18),
                Math.min(distanceOrMax(p[1], p[5]),
                        distanceOrMax(p[7], p[3]) * 17 / 18));
    }

    private static int distanceOrMax(ResultPoint a, ResultPoint b) {
        if (a == null || b == null) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.abs(a.getX() - b.getX());
    }

    /**
     * Mirrors minCodewordWidth with the largest value instead. A missing point counts as 0, so it
     * cannot raise the maximum.
     */
    private static int maxCodewordWidth(ResultPoint[] p) {
        return Math.max(Math.max(distanceOrZero(p[0], p[4]),
                distanceOrZero(p[6], p[2]) * 17 / 18),
                Math.max(distanceOrZero(p[1], p[5]),
                        distanceOrZero(p[7], p[3]) * 17 / 18));
    }

    private static int distanceOrZero(ResultPoint a, ResultPoint b) {
        if (a == null || b == null) {
            return 0;
        }
        return (int) Math.abs(a.getX() - b.getX());
    }

    @Override
    public void reset() {
        // do nothing
    }

    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        // Passing null hints means no decoding hints apply.
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map hints)
            throws ChecksumException, FormatException, NotFoundException {
        // multiple is false here, so the caller asks the detector for a single pass. Any result
        // after the first is discarded.
        Result[] result = detectAndDecodeAll(image, hints, false);
        if (result == null || result.length == 0 || result[0] == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        return result[0];
    }

    private static Result[] detectAndDecodeAll(BinaryBitmap image, Map hints, boolean multiple)
            throws ChecksumException, FormatException, NotFoundException {
        List<Result> results = new ArrayList<Result>();
        // A detection failure is thrown straight out of this method; the loop does not run.
        FinderResult detectorResult = FinderPatternLocator.detect(image, hints, multiple);
        for (ResultPoint[] points : detectorResult.getPoints()) {
            // An exception from the decoder ends the loop, so one bad symbol fails the whole call
            // even if others decoded.
            DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(),
                    points[4], points[5], points[6], points[7], minCodewordWidth(points), PDF417Reader.maxCodewordWidth(points));
            Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
            // getOther() is the decoder's PDF417ResultMetadata or null; when it is null, the extra
            // metadata is left off.
            com.google.zxing.pdf417.PDF417ResultMetadata pdf417ResultMetadata =
                    (com.google.zxing.pdf417.PDF417ResultMetadata) decoderResult.getOther();
            if (pdf417ResultMetadata != null) {
                result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
            }
            results.add(result);
        }
        // Results keep the order of the detector's point sets.
        return results.toArray(new Result[results.size()]);
    }

}
