/*
 * Serialized form of an EnumEntriesList that keeps only the enum class, taken from the array's
 * component type. On deserialization, readResolve fetches that class's constants and rebuilds the
 * list through EntriesHolder, so the reader gets the constants of the enum class it has loaded.
 */
package enums;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class EnumEntriesSerialized implements Serializable {
    private static final long serialVersionUID = 0L;
    private static final Marker Companion = new Marker((DefaultConstructorMarker)null);
    private final Class c;

    public EnumEntriesSerialized(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        // For an array such as Color[] the component type is Color.
        Class componentType = entries.getClass().getComponentType();
        Intrinsics.checkNotNull(componentType);
        this.c = componentType;
    }

    private final Object readResolve() {
        Object[] constants = this.c.getEnumConstants();
        Intrinsics.checkNotNullExpressionValue(constants, "getEnumConstants(...)");
        Enum[] enumConstants = (Enum[])constants;
        return EntriesHolder.enumEntriesOf(enumConstants);
    }

    private static final class Marker {
        private Marker() {
        }

        public Marker(DefaultConstructorMarker marker) {
            this();
        }
    }
}
