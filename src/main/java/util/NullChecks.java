/*
 * requireNull throws ClassCastException for any non-null argument and returns normally only for
 * null.
 */
package util;

public abstract class NullChecks {

    public static void requireNull(Object o) {
        if (o != null) {
            throw new ClassCastException();
        }
    }
}
