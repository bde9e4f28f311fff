/*
 * Scans a binarized image row by row for runs of alternating colour whose widths fit a reference
 * ratio, and reports each matching vertical band by its corner points. scanPattern matches one
 * row, and findFinderPatterns grows a hit up and down into a band with four corners. findCorners
 * runs two such searches with different ratios and merges them into eight points, and
 * collectCandidates repeats this down the image, continuing after each hit in multi mode. detect
 * runs the whole search and, if nothing is found, repeats it on a copy rotated by 180 degrees.
 */
package qrcode.detector;

import com.google.zxing.ResultPoint;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class FinderPatternLocator {

    /**
     * Upper limit on the average error per pixel that patternVariance may return for a row to
     * count as a match.
     */
    private static final float MAX_MODULE_COUNT_VARIANCE = 0.42f;

    /**
     * Slots in the eight-point corner array that receive the first search's top-left, top-right,
     * bottom-left and bottom-right points; bottomOrder does the same for the second search.
     */
    private static final int[] topOrder = {0, 4, 1, 5};

    private static final int[] bottomOrder = {6, 2, 7, 3};

    /**
     * Relative run widths for the first search (eight runs) and the second (nine runs). Only their
     * ratios matter, since patternVariance scales them to the measured width.
     */
    private static final int[] firstRunSizes = {8, 1, 1, 1, 1, 1, 1, 3};

    private static final int[] fullRunSizes = {7, 1, 1, 3, 1, 1, 1, 2, 1};

    /**
     * Scales the reference to the measured total and returns infinity if there are fewer pixels
     * than reference units or any run is off by more than maxIndividualVariance units. Otherwise
     * it returns the mean absolute error per pixel. For example, {16,2,2,2,2,2,2,6} against
     * firstRunSizes gives totals 34 and 17, unit 2, every difference 0, and result 0.
     */
    private static float patternVariance(int[] pattern, int[] refPattern, float maxIndividualVariance) {
        int count = pattern.length;
        int total = 0;
        int total2 = 0;
        for (int x = 0; x < count; x++) {
            total += pattern[x];
            total2 += refPattern[x];
        }
        if (total < total2) {
            return Float.POSITIVE_INFINITY;
        }
        float unitBarWidth = total / (float)total2;
        float scaledMaxIndividualVariance = maxIndividualVariance * unitBarWidth;
        float totalVariance = 0.0F;
        for (int i = 0; i < count; i++) {
            int counted = pattern[i];
            float scaledRef = refPattern[i] * unitBarWidth;
            float diff = counted > scaledRef ? counted - scaledRef : scaledRef - counted;
            if (diff > scaledMaxIndividualVariance) {
                return Float.POSITIVE_INFINITY;
            }
            totalVariance += diff;
        }
        return totalVariance / total;
    }

    /**
     * Looks for the ref pattern in row y from about startx to maxx and returns the start and end
     * x, or null. counters is caller-owned scratch space and is overwritten.
     */
    private static int[] scanPattern(BitMatrix bitMatrix, int startx, int y, int maxx, boolean first, int[] ref, int[] counters) {
        Arrays.fill(counters, 0, counters.length, 0);
        int tries = 0;
        int offsetx = startx;
        // Steps back at most three set pixels, so a match can begin at a run that starts just left
        // of startx.
        while(bitMatrix.get(offsetx, y) && offsetx >  0 && tries++ < 3) {
            offsetx--;
        }
        int counterPos = 0;
        int refCount = ref.length;
        for (int x = offsetx; x < maxx; x++) {
            // A pixel of the colour opposite to first lengthens the current run; a pixel equal to
            // first closes the run and flips first, so the runs alternate in colour.
            if (bitMatrix.get(x, y) != first) {
                counters[counterPos]++;
            } else {
                // When the window is full it is tested; if it fails, it slides by two runs and
                // offsetx advances by their widths. Sliding by two keeps the first run's colour.
                if (counterPos == refCount - 1) {
                    if (patternVariance(counters, ref, 0.8f) < MAX_MODULE_COUNT_VARIANCE) {
                        return new int[] {offsetx, x};
                    }
                    offsetx += counters[0] + counters[1];
                    System.arraycopy(counters, 2, counters, 0, counterPos - 1);
                    counters[counterPos - 1] = 0;
                    counters[counterPos] = 0;
                    counterPos--;
                } else {
                    counterPos++;
                }
                counters[counterPos] = 1;
                first = !first;
            }
        }
        // The last run can end at the right edge with no closing transition, so it is tested once
        // more there.
        if (counterPos == refCount - 1 && patternVariance(counters, ref, 0.8f) < MAX_MODULE_COUNT_VARIANCE) {
            return new int[] {offsetx, maxx - 1};
        }
        return null;
    }

    /**
     * Returns the top-left, top-right, bottom-left and bottom-right points of a band of
     * consecutive matching rows, or four nulls.
     */
    private static ResultPoint[] findFinderPatterns(BitMatrix bitMatrix, int maxy, int maxx, int starty, int startx, int[] ref) {

        ResultPoint[] ret = new ResultPoint[4];
        boolean found = false;
        int[] counters = new int[ref.length];
        int y;
        // Rows are probed every fifth line. At the first hit the scan walks up one row at a time
        // while the row above still matches, to find the band's top.
        for (y = starty; y < maxy; y += 5) {
            int[] pos = scanPattern(bitMatrix, startx, y, maxx, false, ref, counters);
            if (pos != null) {
                int[] topPos;
                do {
                    topPos = pos;
                    if (y <= 0) break;
                    pos = scanPattern(bitMatrix, startx, y - 1, maxx, false, ref, counters);
                    if (pos != null) y--;
                } while (pos != null);
                ret[0] = new ResultPoint(topPos[0], y);
                ret[1] = new ResultPoint(topPos[1], y);
                found = true;
                break;
            }
        }
        int borderGap = 25;
        int topY = y;
        y = y + 1;
        if (found) {
            int count = 0;
            int[] last = new int[] {(int) ret[0].getX(), (int) ret[1].getX()};
            // Follows the band downward, starting each row at the last left edge. A row extends
            // the band only if both of its ends lie within 5 pixels of the previous match.
            for (; y < maxy; y++) {
                int pos[] = scanPattern(bitMatrix, last[0], y, maxx, false, ref, counters);
                if (pos != null && (Math.abs(last[0] - pos[0]) < 5 && Math.abs(last[1] - pos[1]) < 5)) {
                    last = pos;
                    count = 0;
                    continue;
                }
                if (count > borderGap) break;
                count++;
            }
            // The loop stops on the 27th miss in a row, or at maxy. For example, last match 100,
            // misses 101 to 126 (count 26), break at 127, and 127 - 27 = 100, the last matching
            // row.
            y -= count + 1;
            ret[2] = new ResultPoint(last[0], y);
            ret[3] = new ResultPoint(last[1], y);
        }
        // Bands under 10 rows tall are dropped. When nothing matched, y is one past topY, so this
        // keeps all four points null.
        if (y - topY < 10) {
            Arrays.fill(ret, null);
        }
        return ret;
    }

    private static void copyPoints(ResultPoint[] dest, ResultPoint[] otherPoints, int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            dest[indices[i]] = otherPoints[i];
        }
    }

    /**
     * The first search fills slots 0, 4, 1 and 5. The second search starts from the first band's
     * top-right point when there is one, and fills slots 6, 2, 7 and 3.
     */
    private static ResultPoint[] findCorners(BitMatrix bitMatrix, int starty, int startx){
        int maxy = bitMatrix.getHeight();
        int maxx = bitMatrix.getWidth();

        ResultPoint[] dest = new ResultPoint[8];

        ResultPoint[] ret = findFinderPatterns(bitMatrix, maxy, maxx, starty, startx, firstRunSizes);
        copyPoints(dest, ret, topOrder);

        if (dest[4] != null) {
            startx = (int) dest[4].getX();
            starty = (int) dest[4].getY();
        }
        ret = findFinderPatterns(bitMatrix, maxy, maxx, starty, startx, fullRunSizes);
        copyPoints(dest, ret, bottomOrder);
        return dest;
    }

    private static List collectCandidates(boolean multi, BitMatrix bitMatrix) {
        List result = new ArrayList();
        boolean found = false;
        int x = 0;
        int y = 0;
        while (y < bitMatrix.getHeight()) {
            ResultPoint[] corners = findCorners(bitMatrix, y, x);
            // Each search sets all four of its points or none. So if slot 3 is set, slot 2 is set
            // too; otherwise slot 0 is set and so is slot 4. The next start point is therefore
            // never null.
            if (corners[0] != null || corners[3] != null) {
                result.add(corners);
                if (!multi) {
                    break;
                }
                if (corners[2] != null) {
                    x = (int) corners[2].getX();
                    y = (int) corners[2].getY();
                } else {
                    x = (int) corners[4].getX();
                    y = (int) corners[4].getY();
                }
                found = true;
            } else {
                // A miss with no hit since the last restart ends the search; after a hit, the
                // search restarts once below it.
                if (!found) {
                    break;
                }
                found = false;
                // continue below the lowest candidate collected so far
                int maxy = y;
                int ilen = result.size();
                for (int i = 0; i < ilen; i++) {
                    ResultPoint point = ((ResultPoint[]) result.get(i))[1];
                    if (point != null) {
                        maxy = (int) Math.max(maxy, point.getY());
                    }
                    point = ((ResultPoint[]) result.get(i))[3];
                    if (point != null) {
                        maxy = Math.max(maxy, (int) point.getY());
                    }
                }
                x = 0;
                y = maxy + 5;
            }
        }
        return result;
    }

    /**
     * The returned matrix is either the original black matrix or the rotated copy, and the points
     * are in that matrix's coordinates.
     */
    public static FinderResult detect(BinaryBitmap image, Map hints, boolean multi) throws NotFoundException {
        BitMatrix bitMatrix = image.getBlackMatrix();
        List ret = collectCandidates(multi, bitMatrix);
        if (ret.isEmpty()) {
            // nothing found: retry on a modified copy of the matrix
            bitMatrix = bitMatrix.clone();
            bitMatrix.rotate180();
            ret = collectCandidates(multi, bitMatrix);
        }
        return new FinderResult(bitMatrix, ret);
    }

}
