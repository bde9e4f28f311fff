/*
 * Finds the last value of an arithmetic progression running from low toward high, using a modulus
 * whose result is never negative.
 */
package ranges;

/** utils functions for ranges */

/** 在[low, high]范围内返回k * step的最后一个值，也就是high - (high - low) % step */
public abstract class RangeUtils {

    /**
     * Gives a result in [0, b) for positive b, for example -7 % 3 = -1, which becomes 2.
     */
    final static private int mod(int a, int b) {
        int mod = a % b;
        return mod >= 0? mod : mod + b;
    }

    final static private int moduloDifference(int a, int b, int n) {
        return mod(mod(a, n) - mod(b, n), n);
    }

    /**
     * For low 0, high 10, step 3, the difference is 1, so the result is 9. For low 10, high 0,
     * step -3, the difference is 1, so the result is 1.
     */
    public static final int lastProgressionValue(int low, int high, int step) {
        if (step > 0) {
            if (low < high)
                return high - moduloDifference(high, low, step);
        } else if (step < 0) {
            if (low > high)
                return high + moduloDifference(low, high, -step);
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
        // Also the result when the range is empty or is a single point.
        return high;
    }
}
