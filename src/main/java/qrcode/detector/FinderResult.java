package qrcode.detector;

import java.util.List;

/**
 * Holds the searched matrix together with the list of eight-point corner arrays found in it.
 */
public final class FinderResult {

    private final n1.b_2 bits;
    private final List points;

    public FinderResult(n1.b_2 bits, List points) {
        this.bits = bits;
        this.points = points;
    }

    public n1.b_2 getBits() {
        return bits;
    }

    public List getPoints() {
        return points;
    }

}
