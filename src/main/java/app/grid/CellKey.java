/*
 * Serves as a value key that holds a start and an end DataCharacter, a FinderPattern and a flag,
 * with null-safe equality and hashing so it can be used in hash collections. equals and hashCode
 * look only at start, end and finderPattern and ignore flag, so two keys that differ only in flag
 * are equal. isEnd reports a null end, and ColumnMaskBuilder checks the same null end on the last
 * key when it sizes its mask.
 */
package app.grid;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

final class CellKey {
    private final DataCharacter start; // 起始单元格
    private final DataCharacter end; // 结束单元格
    private final FinderPattern finderPattern;
    private final boolean flag;

    CellKey(DataCharacter start, DataCharacter end, FinderPattern finderPattern, boolean flag) {
        this.start = start;
        this.end = end;
        this.finderPattern = finderPattern;
        this.flag = flag;
    }

    private static int hashOrZero(Object obj) {
        return obj == null ? 0 : obj.hashCode();
    }

    private static boolean equalsNullSafe(Object lhs, Object rhs) {
        if (lhs == null)
            return rhs == null;
        else return lhs.equals(rhs);
    }

    DataCharacter getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CellKey))
            return false;
        final CellKey that = (CellKey) obj;
        return equalsNullSafe(start, that.start)
                && equalsNullSafe(end, that.end)
                && equalsNullSafe(finderPattern, that.finderPattern);
    }

    public boolean isEnd() {
        return end == null;
    }

    @Override
    public int hashCode() {
        // XOR of the three hashes, where a null field contributes 0. Swapping start and end gives
        // the same hash, but equals still tells the two keys apart.
        return hashOrZero(start) ^ hashOrZero(end) ^ hashOrZero(finderPattern);
    }

    FinderPattern getFinderPattern() {
        return finderPattern;
    }

    @Override
    public String toString() {
        // A null finderPattern prints as "null" instead of calling getValue.
        return "[ " + start + " , " + end + " : " +
                (finderPattern == null ? "null" : finderPattern.getValue()) + " ]";
    }

    DataCharacter getStart() {
        return start;
    }
}
