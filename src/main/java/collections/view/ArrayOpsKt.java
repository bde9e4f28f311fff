/*
 * Static array helpers: nulling one slot or a range, allocating a null-filled array, and copying
 * into a new length.
 */
package collections.view;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public abstract class ArrayOpsKt {
    public static final void resetRange(Object[] array, int fromIndex, int toIndex) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        // The range is half-open: (a, 2, 5) clears indices 2, 3 and 4, and fromIndex >= toIndex
        // clears nothing.
        for (int index = fromIndex; index < toIndex; index++) {
            resetElement(array, index);
        }
    }

    public static final Object[] arrayOfNulls(int capacity) {
        // A negative capacity raises IllegalArgumentException before the array allocation is
        // reached.
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity must be non-negative.");
        } else {
            return new Object[capacity];
        }
    }

    public static final Object[] copyOfArray(Object[] array, int newSize) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        // Arrays.copyOf truncates or pads with nulls, so copying a 3-element array to size 5 adds
        // two trailing nulls.
        Object[] copy = Arrays.copyOf(array, newSize);
        Intrinsics.checkNotNullExpressionValue(copy, "copyOf(...)");
        return copy;
    }

    public static final void resetElement(Object[] array, int index) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        array[index] = null;
    }
}
