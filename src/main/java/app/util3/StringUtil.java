/*
 * Provides string helpers: joining values with a separator, collapsing whitespace, blank and digit
 * checks, and space padding with a small cache. join passes the collection's iterator to
 * joinIterator.
 */
package app.util3;

import java.util.Collection;
import java.util.Iterator;

public abstract class StringUtil {

    /**
     * An empty iterator gives "", and a single element gives its toString() with no builder.
     * Otherwise the separator goes between elements, so a, b, c joined with "," gives "a,b,c".
     */
    public static String joinIterator(Iterator iterator, String separator) {
        if (!iterator.hasNext()) {
            return "";
        } else {
            String first = iterator.next().toString();
            if (!iterator.hasNext()) {
                return first;
            } else {
                StringBuilder sb = new StringBuilder(64);
                sb.append(first);

                while(iterator.hasNext()) {
                    sb.append(separator);
                    sb.append(iterator.next());
                }

                return sb.toString();
            }
        }
    }

    /**
     * Walks by code point and collapses every whitespace run into one space, keeping leading and
     * trailing runs as a single space. For example, "a\t\tb" becomes "a b". mod records any
     * change; when there is none, the original instance is returned.
     */
    public static String normalizeSpace(String string) {
        StringBuilder sb = new StringBuilder(string.length());
        boolean mod = false;
        boolean lastWasWhite = false;

        for(int i = 0; i < string.length(); i += Character.charCount(string.codePointAt(i))) {
            int c = string.codePointAt(i);
            if (Character.isWhitespace(c)) {
                if (lastWasWhite) {
                    mod = true;
                } else {
                    if (c != 32) {
                        mod = true;
                    }

                    sb.append(' ');
                    lastWasWhite = true;
                }
            } else {
                sb.appendCodePoint(c);
                lastWasWhite = false;
            }
        }

        if (mod) {
            return sb.toString();
        } else {
            return string;
        }
    }

    /**
     * Null and empty both count as blank. Otherwise the result is true only if every character is
     * whitespace.
     */
    public static boolean isBlank(String string) {
        if (string != null && string.length() != 0) {
            for(int i = 0; i < string.length(); i++) {
                if (!Character.isWhitespace(string.codePointAt(i))) {
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Cached padding for widths 0 through 10, indexed by width.
     */
    private static final String[] spaces =
            new String[]{"", " ", "  ", "   ", "    ", "     ", "      ", "       ", "        ", "         ", "          "};


    /**
     * Negative widths throw. A width of 3 comes from the cache, while 15 builds a new array of
     * spaces.
     */
    public static String spacesOf(int width) {
        if (width < 0) {
            throw new IllegalArgumentException("width must be > 0");
        }
        if (width < spaces.length) {
            return spaces[width];
        }
        char[] padding = new char[width];
        for (int i = 0; i < padding.length; i++) {
            padding[i] = ' ';
        }
        return String.valueOf(padding);
    }


    /**
     * Null or empty gives false. Character.isDigit accepts any Unicode digit but no sign or point,
     * so "-1" and "1.5" give false.
     */
    public static boolean isNumeric(String string) {
        if (string != null && string.length() != 0) {
            for(int i = 0; i < string.length(); ++i) {
                if (!Character.isDigit(string.codePointAt(i))) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public static String join(Collection collection, String separator) {
        return joinIterator(collection.iterator(), separator);
    }
}
