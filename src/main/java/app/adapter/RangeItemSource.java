package app.adapter;

import app.model.IndexedItems;

/**
 * IndexedItems implementation for a range of values between minValue and maxValue.
 */
public class RangeItemSource implements IndexedItems {

    private int start;
    private int end;

    public RangeItemSource(int minValue, int maxValue) {
        this.start = minValue;
        this.end = maxValue;
    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0..count-1 give 0; for the range 5..10, position 2 gives 7.
        return position >=0 && position < getItemsCount() ? start + position : 0;
    }

    @Override
    public int getItemsCount() {
        // Both ends are included, so 5..10 holds 6 items.
        return end - start + 1;
    }
}
