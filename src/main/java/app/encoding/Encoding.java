/*
 * Immutable value holding a non-null name, built only through of(); equality and hashing both
 * derive from that name alone, so instances with equal names are equal and hash alike.
 */
package app.encoding;

public final class Encoding {

    private final String name;
    
    private Encoding(String str) {
        // Rejecting null here lets equals, hashCode and toString use name without checks.
        if (str == null) {
            throw new NullPointerException("name is null");
        } else {
            name = str;
            return;
        }
    }

    public static Encoding of(String str) {
        return new Encoding(str);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Encoding)) {
            return false;
        }
        return name.equals(((Encoding) obj).name);
    }

    public String name() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode() ^ 0xf4243;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("Encoding{name=\"").append(name).append("\"}").toString();
    }
}
