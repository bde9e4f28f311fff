/*
 * Static factory that null-checks an array of enum constants and wraps it in an EnumEntriesList.
 */
package enums;

import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public abstract class EntriesHolder {
    public static final EnumEntries enumEntriesOf(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        return new EnumEntriesList(entries);
    }
}
