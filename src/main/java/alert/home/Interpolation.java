/*
 * Linear interpolation: alpha 0 gives start, 1 gives end, and 0.5 gives the midpoint.
 */
package alert.home;

public abstract class Interpolation {

    public static Float lerp (float alpha, Number startValue, Number endValue) {
        float start = startValue.floatValue();
        return start + alpha * (endValue.floatValue() - start);
    }
}
