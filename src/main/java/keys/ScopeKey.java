/*
 * Provides a KeyProvider whose key lists every NamedKey contributed to the component container as
 * first/second pairs separated by spaces. provider declares a dependency on the set of NamedKey
 * and builds the ScopeKey from that set and the shared ComponentRegistry. getKey appends the
 * registry's entries, formatted the same way, whenever the registry is not empty.
 */
package keys;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class ScopeKey implements KeyProvider {

    private final String key;
    private final ComponentRegistry components;


    ScopeKey(Set<NamedKey> keys, ComponentRegistry components) {
        this.key = joinKeys(keys);
        this.components = components;
    }

    /**
     * Example: the pairs (a, 1) and (b, 2) join to "a/1 b/2", with a space only between entries
     * and ordered by the set's iteration; an empty set gives an empty string.
     */
    private static String joinKeys(Set<NamedKey> keys) {
        StringBuilder sb = new StringBuilder();

        for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
            NamedKey namedKey = (NamedKey) iterator.next();
            sb.append(namedKey.getFirst());
            sb.append('/');
            sb.append(namedKey.getSecond());


            if (iterator.hasNext()) {
                sb.append(' ');
            }
        }

        return sb.toString();

    }


   public static Component<KeyProvider> provider() {
        return Component.builder(KeyProvider.class)
                .add(Dependency.setOf(NamedKey.class))
                .factory(container -> new ScopeKey(container.setOf(NamedKey.class), ComponentRegistry.getInstance()))
                .build();

   }

   @Override
   public String getKey() {
       Set componentNames = this.components.getComponents();
       if (componentNames.isEmpty()) {
           return key;
       }
       else {
           return key + " " + joinKeys(components.getComponents());

       }
   }



}
