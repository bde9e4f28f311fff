/*
 * Builds Firebase components that add a NamedKey to the set collected for NamedKey.class. keyOf
 * contributes a fixed pair of strings. keyFor requires a Context and, when the container creates
 * the component, computes the second string by passing that Context to the extractor.
 */
package keys;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import android.content.Context;

public abstract class KeyFactory {

    public static Component<NamedKey> keyOf(String first, String second) {
        return Component.intoSet(NamedKey.of(first, second), NamedKey.class);
    }

    public static Component<NamedKey> keyFor(final String first, final KeyExtractor extractor) {
        return Component.intoSetBuilder(NamedKey.class).add(Dependency.required(Context.class))
                .factory(container -> NamedKey.of(first, extractor.extract(container.get(Context.class))))
                .build();
    }

    public interface KeyExtractor {
        String extract(Object arg);
    }

}
