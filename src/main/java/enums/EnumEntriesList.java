/*
 * Read-only list view over an array of enum constants that serves as Kotlin's EnumEntries. Lookups
 * rely on each constant sitting at the index equal to its ordinal, so contains and indexOf are
 * single array probes rather than scans. The Object overloads answer false or -1 for anything that
 * is not an Enum, and otherwise defer to the Enum overloads. On serialization, writeReplace writes
 * an EnumEntriesSerialized in place of the list.
 */
package enums;

import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;

final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {

    private final Enum[] entries;

    public EnumEntriesList(Enum[] entries) {
        super();
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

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
        Intrinsics.checkNotNullParameter(element, "element");
        // getOrNull yields null past the array end, so a constant of another enum with a larger
        // ordinal gives false instead of throwing.
        return ArraysKt.getOrNull(this.entries, element.ordinal()) == element;
    }

    @Override
    public Enum get(int index) {
        AbstractList.Companion.checkElementIndex$kotlin_stdlib(index, this.entries.length);
        return this.entries[index];
    }

    public int indexOf(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        int ordinal = element.ordinal();
        int result;
        // Example: with entries [A, B, C], indexOf(B) probes index 1, finds B itself and returns
        // 1.
        if (ArraysKt.getOrNull(this.entries, ordinal) == element) {
            result = ordinal;
        } else {
            result = -1;
        }

        return result;
    }

    public int lastIndexOf(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return this.indexOf(element);
    }
}
