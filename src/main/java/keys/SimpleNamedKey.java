package keys;

/**
 * The NamedKey that NamedKey.of builds: two strings, equal when both parts are equal.
 */
final class SimpleNamedKey extends NamedKey {
    private final String first;
    private final String second;

    SimpleNamedKey(String first, String second) {
        if (first == null || second == null) {
            throw new NullPointerException("Null key part");
        }
        this.first = first;
        this.second = second;
    }

    @Override
    public String getFirst() {
        return first;
    }

    @Override
    public String getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NamedKey)) {
            return false;
        }
        NamedKey k = (NamedKey) o;
        return first.equals(k.getFirst()) && second.equals(k.getSecond());
    }

    @Override
    public int hashCode() {
        return first.hashCode() * 1000003 ^ second.hashCode();
    }
}
