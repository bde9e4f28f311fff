/*
 * Null-tolerant CharSequence helpers: contentEquals treats two nulls as equal and a null against a
 * non-null as different, and otherwise compares lengths and then characters.
 */
package app.io;

public abstract class StringUtils {
    public static boolean contentEquals( final CharSequence cs1,  final CharSequence cs2) {
        if (cs1 == cs2) {
            return true;
        }
        if (cs1 == null || cs2 == null) {
            return false;
        }
        final int length = cs1.length();
        if (length != cs2.length()) {
            return false;
        }
        // Two Strings use String.equals; any other mix is compared character by character.
        if (cs1 instanceof String && cs2 instanceof String) {
            return cs1.equals(cs2);
        }
        // Step-wise comparison
        for (int i = 0; i < length; i++) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                return false;
            }
        }
        return true;
    }


    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}
