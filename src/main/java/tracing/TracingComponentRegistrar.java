/*
 * Rebuilds a Firebase registrar's component list in its original order, wrapping the factory of
 * each named component. The wrapped factory runs its creation inside a trace section bearing that
 * name. Components whose name is null are passed through unchanged.
 */
package tracing;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {
    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar componentRegistrar) {
        List<Component<?>> arrayList = new ArrayList<>();
        for (Component component : componentRegistrar.getComponents()) {
            String name = component.getName();
            if (name != null) {
                // Keeps the unwrapped component because the loop variable is reassigned. The
                // lambda must call the original factory, not the wrapped one that calls itself.
                Component original = component;
                // wrap the factory so that creating the component is traced under its name
                component = component.withFactory(container -> {
                    try {
                        TraceSections.beginSection(name);
                        return original.getFactory().create(container);
                    } finally {
                        // Runs even when the factory throws, so every begun section is closed.
                        TraceSections.endSection();
                    }
                });
            }
            arrayList.add(component);
        }
        return arrayList;
    }
}
