package enums;

import e4.f_2;
import e4.i_2;

import java.io.Serializable;

public final class EnumEntriesSerialized implements Serializable {
    private static final long serialVersionUID = 0L;
    private static final Marker Companion = new Marker((f_2)null);
    private final Class c;

    public EnumEntriesSerialized(Enum[] entries) {
        i_2.else_(entries, "entries");
        // Only the array's element class is kept, not the constants themselves.
        Class componentType = entries.getClass().getComponentType();
        i_2.new_(componentType);
        this.c = componentType;
    }

    /**
     * On deserialization, returns a fresh list built from the class's current enum constants.
     */
    private final Object readResolve() {
        Object[] constants = this.c.getEnumConstants();
        i_2.case_(constants, "getEnumConstants(...)");
        Enum[] enumConstants = (Enum[])constants;
        return EntriesHolder.enumEntriesOf(enumConstants);
    }

    private static final class Marker {
        private Marker() {
        }

        public Marker(f_2 marker) {
            this();
        }
    }
}
