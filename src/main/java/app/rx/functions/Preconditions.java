package app.rx.functions;

import app.rx.interfaces.Handler;

/**
 * Verify logical expressions.
 */
public abstract class Preconditions {
        /**
     * Verifies that the specified object reference is not null and
     * returns it if it's not null.
     * @param <T> the value type
     * @param object the object to test
     * @param message the message to use with the NullPointerException
     * @return {@code object} if it is not null
     * @throws NullPointerException if {@code object} is {@code null}
     */
    public static <T> T requireNonNull(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }

    
    /** A callback that does nothing. */
    static final Handler EMPTY_FUNCTION = new EmptyCallback();
    
    /**
     * Implements Handler without declaring any method.
     */
    static final class EmptyCallback implements Handler {
    }

    /**
     * Zero and negative values are rejected. For example, name "bufferSize" with n 0 gives
     * "bufferSize > 0 required but it was 0".
     */
    public static int checkPositive(int n, String name) {
        if (n <= 0) {
            throw new IllegalArgumentException(name + " > 0 required but it was " + n);
        }
        return n;
    }
    
    /**
     * Returns exactly -1, 0 or 1 by direct comparison, so extreme values cannot overflow as a - b
     * could.
     */
    public static int compareInt(int a, int b) {
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }
        return 0;
    }

    public static int compareLong(long a, long b) {
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }
        return 0;
    }
}
