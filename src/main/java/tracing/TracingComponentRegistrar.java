package tracing;

import H0.j_2;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements j_2 {
    @Override
    public List for_(ComponentRegistrar componentRegistrar) {
        ArrayList arrayList = new ArrayList<>();
        for (H0.c_2 component : (List<H0.c_2>) componentRegistrar.getComponents()) {
            // Components without a name are added unchanged, without tracing.
            String name = component.catch_();
            if (name != null) {
                // The loop variable is reassigned below, so the lambda captures this separate
                // reference instead.
                H0.c_2 original = component;
                // wrap the factory so that creating the component is traced under its name
                component = component.public_(container -> {
                    try {
                        TraceSections.beginSection(name);
                        return original.break_().for_(container);
                    } finally {
                        TraceSections.endSection();
                    }
                });
            }
            arrayList.add(component);
        }
        return arrayList;
    }
}
