package enums;

import enums.a_2;
import e4.i_2;

public abstract class EntriesHolder {
    public static final a_2 enumEntriesOf(Enum[] entries) {
        i_2.else_(entries, "entries");
        // The array is wrapped without copying, so later writes to it show through.
        return new EnumEntriesList(entries);
    }
}
