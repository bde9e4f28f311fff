/*
 * Process-wide singleton holding a set of NamedKey entries, which ScopeKey reads when it builds
 * its key string. getInstance uses double-checked locking on a volatile field, so threads racing
 * on first use still share one instance. getComponents returns a read-only view that still
 * reflects later changes to the underlying set.
 */
package keys;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ComponentRegistry {
    private static volatile ComponentRegistry instance;
    private final Set<NamedKey> components = new HashSet<>();

    ComponentRegistry() {
    }

    public static ComponentRegistry getInstance() {
        // Copying the field into a local means the volatile field is read only once on the common,
        // already-initialized path.
        ComponentRegistry result = instance;
        if (result == null) {
            synchronized (ComponentRegistry.class) {
                result = instance;
                if (result == null) {
                    instance = result = new ComponentRegistry();
                }
            }
        }
        return result;
    }

    Set<NamedKey> getComponents() {
        synchronized (components) {
            return Collections.unmodifiableSet(components);
        }
    }


}
