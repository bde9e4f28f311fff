/*
 * Packs the values of a list of CellKeys into a BitArray of 12 bits per value, most significant
 * bit first. The list must be non-empty, and its first key must have a non-null end, or the size
 * lookup or getValue throws.
 */
package app.grid;

import com.google.zxing.common.BitArray;

import java.util.List;

abstract class ColumnMaskBuilder {

    static BitArray buildMask(List cellKeys) {
        // 首项只写结束字段, 其余各项写起始字段和非空的结束字段, 每个字段12位
        int keyCount = cellKeys.size() << 1;
        // Each key counts two fields, minus the first key's start, minus the last key's end when
        // that end is null; e.g. three keys with a non-null last end give 6 - 1 = 5 fields and 60
        // bits, and a null last end gives 4 fields and 48 bits.
        if (((CellKey) cellKeys.get(cellKeys.size() - 1)).getEnd() == null)
            keyCount -= 2;
        else
            keyCount--;

        int maskSize = keyCount * 12;
        BitArray mask = new BitArray(maskSize);

        int bitOffset = 0;
        final int firstEndValue = ((CellKey) cellKeys.get(0)).getEnd().getValue();
        // Bit 11 of the value lands at the lowest offset, and bits above 11 are not written, so
        // values from 0 to 4095 fit exactly.
        for (int i = 11; i >= 0; --i) {
            if ((firstEndValue & (1 << i)) != 0)
                mask.set(bitOffset);
            ++bitOffset;
        }

        for (int keyIndex = 1; keyIndex < cellKeys.size(); ++keyIndex) {
            final CellKey cellKey = (CellKey) cellKeys.get(keyIndex);
            final int startValue = cellKey.getStart().getValue();
            for (int i = 11; i >= 0; --i) {
                if ((startValue & (1 << i)) != 0)
                    mask.set(bitOffset);
                ++bitOffset;
            }

            if (cellKey.getEnd() != null) {
                final int endValue = cellKey.getEnd().getValue();
                for (int i = 11; i >= 0; --i) {
                    if ((endValue & (1 << i)) != 0)
                        mask.set(bitOffset);
                    ++bitOffset;
                }
            }
        }
        return mask;
    }

}
