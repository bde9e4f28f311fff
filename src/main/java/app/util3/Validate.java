/*
 * Provides argument checks that throw IllegalArgumentException, each in a fixed-message form and a
 * caller-message form; the array check reuses the single-object check.
 */
package app.util3;

public abstract class Validate {

    public static void notNullOrThrow(Object obj, String msg) {
        if (obj == null) {
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Checks elements in order and throws on the first null. A null array itself fails on
     * objects.length with a NullPointerException instead.
     */
    public static void noNullElementsOrThrow(Object[] objects, String msg) {
        Object[] array = objects;
        int length = objects.length;

        for(int i = 0; i < length; ++i) {
            Object obj = array[i];
            notNullOrThrow(obj, msg);
        }

    }

    /**
     * Rejects both null and ""; a whitespace-only string passes.
     */
    public static void notEmpty(String string) {
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException("String must not be empty");
        }
    }

    public static void isTrue(boolean inp) {
        if (!inp) {
            throw new IllegalArgumentException("Must be true");
        }
    }

    public static void notEmptyOrThrow(String string, String msg) {
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException(msg);
        }
    }

    public static void isTrueOrThrow(boolean inp, String msg) {
        if (!inp) {
            throw new IllegalArgumentException(msg);
        }
    }

    public static void notNull(Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("Object must not be null");
        }
    }

    /**
     * Uses the same check as noNullElementsOrThrow with a fixed message.
     */
    public static void noNullElements(Object[] objects) {
        noNullElementsOrThrow(objects, "Array must not contain any null objects");
    }
}
