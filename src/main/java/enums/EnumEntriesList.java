package enums;

import enums.a_2;
import e4.i_2;

import java.io.Serializable;

import kotlin.collections.b_2;
import kotlin.collections.f_2;

final class EnumEntriesList extends b_2 implements a_2, Serializable {

    private final Enum[] entries;

    public EnumEntriesList(Enum[] entries) {
        super();
        i_2.else_(entries, "entries");
        this.entries = entries;
    }

    /**
     * Serialized as EnumEntriesSerialized, which keeps only the enum class; deserializing rebuilds
     * entries from that class's constants.
     */
    private final Object writeReplace() {
        return new EnumEntriesSerialized(this.entries);
    }

    @Override
    public final boolean contains(Object element) {
        if (!(element instanceof Enum)) {
            return false;
        }
        else {
            return this.contains((Enum) element);
        }
    }

    @Override
    public int getSize() {
        return entries.length;
    }

    @Override
    public final int indexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        else {
            return this.indexOf((Enum) element);
        }
    }

    @Override
    public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        else {
            return this.lastIndexOf((Enum) element);
        }
    }

    public boolean contains(Enum element) {
        i_2.else_(element, "element");
        // Uses the ordinal as an index and compares by identity, so lookup is constant time and
        // assumes entries are in ordinal order.
        return f_2.break_(this.entries, element.ordinal()) == element;
    }

    @Override
    public Enum get(int index) {
        b_2.Companion.for_(index, this.entries.length);
        return this.entries[index];
    }

    public int indexOf(Enum element) {
        i_2.else_(element, "element");
        int ordinal = element.ordinal();
        int result;
        if (f_2.break_(this.entries, ordinal) == element) {
            result = ordinal;
        } else {
            result = -1;
        }

        return result;
    }

    public int lastIndexOf(Enum element) {
        i_2.else_(element, "element");
        // Same as indexOf, since a constant can sit only at its ordinal's position.
        return this.indexOf((Object) element);
    }
}
