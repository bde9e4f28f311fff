/*
 * Package-private pair of strings; of creates a SimpleNamedKey from the two strings.
 */
package keys;

abstract class NamedKey {

    public abstract String getFirst();

    public abstract String getSecond();

    static NamedKey of(String first, String second) {
        return new SimpleNamedKey(first, second);

    }
}
