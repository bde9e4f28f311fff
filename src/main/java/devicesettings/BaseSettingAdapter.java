/*
 * Lists settings rows, mapping each row position to one set bit of itemFlags. getCount reports
 * itemCount, getView passes every row to the subclass's createItemView, and getItemIndex turns a
 * row position into a bit number. When no bit fits, it returns the subclass's getEmptyIndex value.
 */
package devicesettings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.util2.CommonUtils;

public abstract class BaseSettingAdapter extends BaseAdapter {

    public Context context;
    public long itemFlags;
    public int itemCount;

    public BaseSettingAdapter(Context context, long itemFlags, int itemCount) {
        this.context = context;
        this.itemFlags = itemFlags;
        this.itemCount = itemCount;
    }

    @Override
    public int getCount() {
        // A zero or negative itemCount gives an empty list rather than a negative row count.
        return itemCount > 0 ? itemCount : 0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    protected abstract int getSettingCount();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    public abstract View createItemView(int position, View convertView, ViewGroup parent);

    /**
     * Scans bits 0 to getSettingCount()-1, counting the ones isBitSet reports, and returns the bit
     * where the count first reaches i+1. With bits 0, 2 and 5 set and i = 2, the count is 1 at bit
     * 0, 2 at bit 2 and 3 at bit 5, so the result is 5. If i is not below itemCount, or too few
     * bits are set in range, it returns getEmptyIndex().
     */
    public int getItemIndex(int i) {
        if (i < itemCount) {
            int parm = 0;
            for (int j = 0; j < getSettingCount(); ++j) {
                if (CommonUtils.isBitSet(itemFlags, j))
                    parm++;
                if (parm == i + 1)
                    return j;
            }
        }
        return getEmptyIndex();
    }

    protected abstract int getEmptyIndex();
}
