/*
 * Pairs the bit matrix that a search ran on with the corner-point arrays found in it, as returned
 * by FinderPatternLocator.detect.
 */
package qrcode.detector;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import java.util.List;

public final class FinderResult {

    private final BitMatrix bits;
    private final List<ResultPoint[]> points;

    public FinderResult(BitMatrix bits, List<ResultPoint[]> points) {
        this.bits = bits;
        this.points = points;
    }

    public BitMatrix getBits() {
        return bits;
    }

    public List<ResultPoint[]> getPoints() {
        return points;
    }

}
