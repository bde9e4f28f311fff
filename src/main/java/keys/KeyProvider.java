/*
 * Supplies a single key string; ScopeKey is one implementation.
 */
package keys;

public interface KeyProvider {
    String getKey();
}
