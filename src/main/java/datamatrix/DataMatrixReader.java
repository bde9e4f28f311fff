/*
 * Decodes Data Matrix symbols with ZXing. When the PURE_BARCODE hint key is present, decode reads
 * the grid straight from the image using its outermost dark pixels and the module size. Otherwise
 * it locates the symbol with Detector. Either way the sampled bits go to the shared Decoder, and
 * text, raw bytes and points are packed into a Result. Byte segments and error-correction level
 * are added as metadata when the decoder provides them.
 */
package datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.detector.Detector;

import java.util.List;
import java.util.Map;

public final class DataMatrixReader implements Reader {

  /**
   * Shared empty point list for pure-barcode decodes, where no corners are located.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  /**
   * Nothing to clear, since decode keeps no per-call state in this object.
   */
  @Override
  public void reset() {
    // do nothing
  }

  private static BitMatrix extractBitMatrix(BitMatrix image) throws NotFoundException {
    int topLeftX;
    int topLeftY;
    int bottomRightX;
    int bottomRightY;

    int[] topLeftOnBit = image.getTopLeftOnBit();
    int[] bottomRightOnBit = image.getBottomRightOnBit();

    if (topLeftOnBit == null || bottomRightOnBit == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    topLeftX = topLeftOnBit[0];
    topLeftY = topLeftOnBit[1];
    bottomRightX = bottomRightOnBit[0];
    bottomRightY = bottomRightOnBit[1];

    // Module size comes from the run of dark pixels at the top-left corner, and the grid size is
    // the dark bounding box divided by it: a box from (10,10) to (109,109) with size 5 gives 100 /
    // 5 = 20 modules per side.
    int moduleSize = computeModuleSize(topLeftOnBit, image);

    int width = (bottomRightX - topLeftX + 1) / moduleSize;
    int height = (bottomRightY - topLeftY + 1) / moduleSize;
    if (width <= 0 || height <= 0) {
      throw NotFoundException.getNotFoundInstance();
    }

    // Push in the "border" by half the module width so that we start
    // sampling in the middle of the module. Just in case the image is a
    // little off, this will help recover.
    int halfModuleSize = moduleSize / 2;
    topLeftY += halfModuleSize;
    topLeftX += halfModuleSize;

    // Now just read off the bits
    BitMatrix bits = new BitMatrix(width, height);
    // Reads each module at its centre: in the example above, x runs 12, 17, … up to 107.
    for (int y = 0; y < height; y++) {
      int iOffset = topLeftY + y * moduleSize;
      for (int x = 0; x < width; x++) {
        if (image.get(topLeftX + x * moduleSize, iOffset)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

  private static int computeModuleSize(int[] topLeftOnBit, BitMatrix image) throws NotFoundException {
    int width = image.getWidth();
    int x = topLeftOnBit[0];
    int y = topLeftOnBit[1];
    // Walks right along the top-left row while pixels are dark. A run at x 10 through 14 stops at
    // 15, giving size 5. A run that reaches the right edge cannot be measured and is rejected.
    while (x < width && image.get(x, y)) {
      x++;
    }
    if (x == width) {
      throw NotFoundException.getNotFoundInstance();
    }

    int moduleSize = x - topLeftOnBit[0];
    if (moduleSize == 0) {
      throw NotFoundException.getNotFoundInstance();
    }
    return moduleSize;
  }

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map hints)
      throws ChecksumException, FormatException, NotFoundException {

    DecoderResult decoderResult;
    ResultPoint[] points;
    // Only the presence of the key matters; its value is not read.
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      BitMatrix bits = extractBitMatrix(image.getBlackMatrix());
      decoderResult = decoder.decode(bits);
      points = NO_POINTS;
    } else {
      // Without the hint the symbol is located by Detector, whose corner points are reported with
      // the result.
      Detector detector = new Detector(image.getBlackMatrix());
      DetectorResult detectorResult = detector.detect();
      decoderResult = decoder.decode(detectorResult.getBits());
      points = detectorResult.getPoints();
    }
    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points,
        BarcodeFormat.DATA_MATRIX);
    // Optional metadata is attached only when the decoder returned a non-null value.
    List byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

}
