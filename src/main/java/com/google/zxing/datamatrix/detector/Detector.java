package com.google.zxing.datamatrix.detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds a Data Matrix symbol in a binary image. It takes the four outer corners, picks the two
 * solid "L" edges, works out the grid size from the other two edges, then samples the grid.
 */
public final class Detector {
    private final BitMatrix image;
    private final WhiteRectangleDetector rectangleDetector;

    public Detector(BitMatrix image) throws NotFoundException {
        this.image = image;
        this.rectangleDetector = new WhiteRectangleDetector(image);
    }

    public DetectorResult detect() throws NotFoundException {
        ResultPoint[] cornerPoints = this.rectangleDetector.detect();
        ResultPoint pointA = cornerPoints[0];
        ResultPoint pointB = cornerPoints[1];
        ResultPoint pointC = cornerPoints[2];
        ResultPoint pointD = cornerPoints[3];
        // Only the four edges are measured: A-B, A-C, B-D and C-D. A-D and B-C are treated as
        // diagonals and never walked.
        List<Transition> transitions = new ArrayList<>(4);
        transitions.add(transitionsBetween(pointA, pointB));
        transitions.add(transitionsBetween(pointA, pointC));
        transitions.add(transitionsBetween(pointB, pointD));
        transitions.add(transitionsBetween(pointC, pointD));
        // Sorts edges by ascending transition count, so the two sides with the fewest colour
        // changes come first.
        Collections.sort(transitions, new TransitionsComparator());
        // the two sides with the fewest transitions form the solid "L"
        Transition lSideOne = transitions.get(0);
        Transition lSideTwo = transitions.get(1);
        // Counts how often each corner appears in the two L sides. The shared L vertex appears
        // twice and the two L ends once each. If the two sides do not meet, every count is 1 and
        // bottomLeft stays null.
        Map<ResultPoint, Integer> pointCount = new HashMap<>();
        increment(pointCount, lSideOne.getFrom());
        increment(pointCount, lSideOne.getTo());
        increment(pointCount, lSideTwo.getFrom());
        increment(pointCount, lSideTwo.getTo());
        ResultPoint maybeTopLeft = null;
        ResultPoint bottomLeft = null;
        ResultPoint maybeBottomRight = null;
        for (Map.Entry<ResultPoint, Integer> entry : pointCount.entrySet()) {
            ResultPoint point = entry.getKey();
            Integer value = entry.getValue();
            // Only the corner counted twice becomes bottomLeft. The first single-count corner
            // fills maybeTopLeft and any later one overwrites maybeBottomRight.
            if (value.intValue() == 2) {
                bottomLeft = point;
            } else if (maybeTopLeft == null) {
                maybeTopLeft = point;
            } else {
                maybeBottomRight = point;
            }
        }
        if (maybeTopLeft == null || bottomLeft == null || maybeBottomRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint[] corners = {maybeTopLeft, bottomLeft, maybeBottomRight};
        // Puts the right-angle corner in the middle slot and orders the two ends by orientation,
        // so a mirrored image still gets consistent roles.
        ResultPoint.orderBestPatterns(corners);
        ResultPoint bottomRight = corners[0];
        ResultPoint orderedBottomLeft = corners[1];
        ResultPoint topLeft = corners[2];
        // the corner that is not part of the "L" is the top right one
        ResultPoint topRight;
        // pointCount holds only the three L corners, so the one corner of A..D missing from it is
        // the fourth.
        if (!pointCount.containsKey(pointA)) {
            topRight = pointA;
        } else if (!pointCount.containsKey(pointB)) {
            topRight = pointB;
        } else if (!pointCount.containsKey(pointC)) {
            topRight = pointC;
        } else {
            topRight = pointD;
        }
        // The top and right edges alternate module by module, so their transition counts
        // approximate the module counts.
        int dimensionTop = transitionsBetween(topLeft, topRight).getTransitions();
        int dimensionRight = transitionsBetween(bottomRight, topRight).getTransitions();
        if ((dimensionTop & 1) == 1) {
            dimensionTop++;
        }
        // Odd counts are rounded up to even, then widened by two. For example, 9 transitions
        // become 10 and then 12.
        int paddedDimensionTop = dimensionTop + 2;
        if ((dimensionRight & 1) == 1) {
            dimensionRight++;
        }
        int paddedDimensionRight = dimensionRight + 2;
        BitMatrix bits;
        // Treated as square when each side is less than 7/4 of the other. 12 and 20 pass (48 < 140
        // and 80 < 84); 12 and 22 fail (88 is not below 84).
        if (paddedDimensionTop * 4 < paddedDimensionRight * 7 && paddedDimensionRight * 4 < paddedDimensionTop * 7) {
            // nearly square symbol
            int dimension = Math.min(paddedDimensionRight, paddedDimensionTop);
            // Keeps the detected top-right corner when neither corrected candidate lies inside the
            // image.
            ResultPoint correctedTopRight = correctCornerByDimension(orderedBottomLeft, bottomRight, topLeft, topRight, dimension);
            if (correctedTopRight != null) {
                topRight = correctedTopRight;
            }
            // Re-measures after correction, takes the longer side plus one and rounds up to even.
            // For example, max 11 plus 1 gives 12; max 12 plus 1 gives 13, then 14.
            int dimensionCorrected = Math.max(transitionsBetween(topLeft, topRight).getTransitions(), transitionsBetween(bottomRight, topRight).getTransitions()) + 1;
            if ((dimensionCorrected & 1) == 1) {
                dimensionCorrected++;
            }
            bits = sampleGrid(this.image, topLeft, orderedBottomLeft, bottomRight, topRight, dimensionCorrected, dimensionCorrected);
        } else {
            // rectangular symbol
            ResultPoint correctedTopRight = correctCornerByDimensions(orderedBottomLeft, bottomRight, topLeft, topRight, paddedDimensionTop, paddedDimensionRight);
            if (correctedTopRight != null) {
                topRight = correctedTopRight;
            }
            // In the rectangular case each side is only rounded up to even, with no +1 or +2.
            int correctedDimensionTop = transitionsBetween(topLeft, topRight).getTransitions();
            int correctedDimensionRight = transitionsBetween(bottomRight, topRight).getTransitions();
            if ((correctedDimensionTop & 1) == 1) {
                correctedDimensionTop++;
            }
            if ((correctedDimensionRight & 1) == 1) {
                correctedDimensionRight++;
            }
            bits = sampleGrid(this.image, topLeft, orderedBottomLeft, bottomRight, topRight, correctedDimensionTop, correctedDimensionRight);
        }
        // Corner order in the result is topLeft, bottomLeft, bottomRight, topRight.
        return new DetectorResult(bits, new ResultPoint[]{topLeft, orderedBottomLeft, bottomRight, topRight});
    }

    /**
     * Rejects candidate corners outside the image before their lines are walked pixel by pixel. X
     * may be 0 but y must be above 0.
     */
    private boolean isInImage(ResultPoint point) {
        return point.getX() >= 0.0f && point.getX() < this.image.getWidth() && point.getY() > 0.0f && point.getY() < this.image.getHeight();
    }

    /**
     * Callers pass A = bottom-left, B = bottom-right, C = top-left and D = top-right. It builds
     * two candidates by pushing D one module outward: along C->D using the width step, and along
     * B->D using the height step. If both lie inside the image, it picks the one whose transitions
     * to C and B best match the expected dimensions; a tie goes to the C->D candidate. It returns
     * null when neither lies inside the image.
     */
    private ResultPoint correctCornerByDimensions(ResultPoint pointA, ResultPoint pointB, ResultPoint pointC, ResultPoint pointD, int dimensionA, int dimensionB) {
        float stepX = ((float) distance(pointA, pointB)) / dimensionA;
        float stepY = ((float) distance(pointA, pointC)) / dimensionB;
        ResultPoint cdCandidate = new ResultPoint(pointD.getX() + (pointD.getX() - pointC.getX()) / distance(pointC, pointD) * stepX, pointD.getY() + stepX * ((pointD.getY() - pointC.getY()) / distance(pointC, pointD)));
        ResultPoint bdCandidate = new ResultPoint(pointD.getX() + (pointD.getX() - pointB.getX()) / distance(pointB, pointD) * stepY, pointD.getY() + stepY * ((pointD.getY() - pointB.getY()) / distance(pointB, pointD)));
        if (!isInImage(cdCandidate)) {
            if (!isInImage(bdCandidate)) {
                return null;
            }
            return bdCandidate;
        } else if (!isInImage(bdCandidate)) {
            return cdCandidate;
        } else {
            if (Math.abs(dimensionA - transitionsBetween(pointC, cdCandidate).getTransitions()) + Math.abs(dimensionB - transitionsBetween(pointB, cdCandidate).getTransitions()) <= Math.abs(dimensionA - transitionsBetween(pointC, bdCandidate).getTransitions()) + Math.abs(dimensionB - transitionsBetween(pointB, bdCandidate).getTransitions())) {
                return cdCandidate;
            }
            return bdCandidate;
        }
    }

    /**
     * Square variant: among in-image candidates it picks the one whose two edge counts are closest
     * to each other; a tie goes to the C->D candidate.
     */
    private ResultPoint correctCornerByDimension(ResultPoint pointA, ResultPoint pointB, ResultPoint pointC, ResultPoint pointD, int dimension) {
        float stepX = ((float) distance(pointA, pointB)) / dimension;
        float stepY = ((float) distance(pointA, pointC)) / dimension;
        ResultPoint cdCandidate = new ResultPoint(pointD.getX() + (pointD.getX() - pointC.getX()) / distance(pointC, pointD) * stepX, pointD.getY() + stepX * ((pointD.getY() - pointC.getY()) / distance(pointC, pointD)));
        ResultPoint bdCandidate = new ResultPoint(pointD.getX() + (pointD.getX() - pointB.getX()) / distance(pointB, pointD) * stepY, pointD.getY() + stepY * ((pointD.getY() - pointB.getY()) / distance(pointB, pointD)));
        if (!isInImage(cdCandidate)) {
            if (!isInImage(bdCandidate)) {
                return null;
            }
            return bdCandidate;
        } else if (!isInImage(bdCandidate)) {
            return cdCandidate;
        } else {
            if (Math.abs(transitionsBetween(pointC, cdCandidate).getTransitions() - transitionsBetween(pointB, cdCandidate).getTransitions()) <= Math.abs(transitionsBetween(pointC, bdCandidate).getTransitions() - transitionsBetween(pointB, bdCandidate).getTransitions())) {
                return cdCandidate;
            }
            return bdCandidate;
        }
    }

    /**
     * Rounds to whole pixels, so module steps and unit directions use integer lengths.
     */
    private static int distance(ResultPoint a, ResultPoint b) {
        return MathUtils.round(ResultPoint.distance(a, b));
    }

    /**
     * A key seen for the first time is stored as 1.
     */
    private static void increment(Map<ResultPoint, Integer> table, ResultPoint key) {
        Integer value = table.get(key);
        table.put(key, Integer.valueOf(value == null ? 1 : 1 + value.intValue()));
    }

    /**
     * Counts black/white changes along the line between two points (Bresenham walk).
     */
    private Transition transitionsBetween(ResultPoint from, ResultPoint to) {
        // Coordinates are truncated to whole pixels.
        int fromX = (int) from.getX();
        int fromY = (int) from.getY();
        int toX = (int) to.getX();
        int toY = (int) to.getY();
        // For steep lines x and y are swapped, so the loop always advances one pixel along the
        // longer axis. Every image read swaps them back.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;
            int temp2 = toX;
            toX = toY;
            toY = temp2;
        }
        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        // The error term starts at -dx/2, which centres the line on the pixel grid.
        int error = (-dx) / 2;
        int ystep = fromY < toY ? 1 : -1;
        int xstep = fromX < toX ? 1 : -1;
        int transitions = 0;
        // The colour at the start pixel is the baseline, so starting on black or white does not
        // itself count as a change.
        boolean inBlack = this.image.get(steep ? fromY : fromX, steep ? fromX : fromY);
        int x = fromX;
        int y = fromY;
        // The loop stops on reaching toX, so the end pixel itself is never sampled.
        while (x != toX) {
            boolean isBlack = this.image.get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }
            int nextError = error + dy;
            if (nextError > 0) {
                // Stops early if y would step past its target.
                if (y == toY) {
                    break;
                }
                y += ystep;
                nextError -= dx;
            }
            x += xstep;
            error = nextError;
        }
        return new Transition(from, to, transitions);
    }

    /**
     * Sorts ascending by count. Counts are never negative, so the subtraction cannot overflow.
     */
    private static final class TransitionsComparator implements Serializable, Comparator<Transition> {
        @Override
        public int compare(Transition o1, Transition o2) {
            return o1.getTransitions() - o2.getTransitions();
        }
    }

    /**
     * Maps module centres of a dimensionX by dimensionY grid onto the four image corners. For
     * dimension 12 the centres run from 0.5 to 11.5.
     */
    private static BitMatrix sampleGrid(BitMatrix image, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint bottomRight, ResultPoint topRight, int dimensionX, int dimensionY) throws NotFoundException {
        GridSampler sampler = GridSampler.getInstance();
        float dimXMinusHalf = dimensionX - 0.5f;
        float dimYMinusHalf = dimensionY - 0.5f;
        return sampler.sampleGrid(image, dimensionX, dimensionY, 0.5f, 0.5f, dimXMinusHalf, 0.5f, dimXMinusHalf, dimYMinusHalf, 0.5f, dimYMinusHalf, topLeft.getX(), topLeft.getY(), topRight.getX(), topRight.getY(), bottomRight.getX(), bottomRight.getY(), bottomLeft.getX(), bottomLeft.getY());
    }

    /**
     * One measured edge: its end points and the colour changes found along it.
     */
    private static final class Transition {
        private final ResultPoint from;
        private final ResultPoint to;
        private final int transitions;

        ResultPoint getFrom() {
            return this.from;
        }

        ResultPoint getTo() {
            return this.to;
        }

        @Override
        public String toString() {
            return this.from + "/" + this.to + "/" + this.transitions;
        }

        int getTransitions() {
            return this.transitions;
        }

        private Transition(ResultPoint from, ResultPoint to, int transitions) {
            this.from = from;
            this.to = to;
            this.transitions = transitions;
        }
    }
}
