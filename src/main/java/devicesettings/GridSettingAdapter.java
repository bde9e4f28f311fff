package devicesettings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.util2.CommonUtils;

public abstract class GridSettingAdapter extends BaseAdapter {

    public Context context;
    public long itemFlags;
    public int itemCount;

    protected abstract int getEmptyIndex();

    public GridSettingAdapter(Context context, long itemFlags, int itemCount) {
        this.context = context;
        this.itemFlags = itemFlags;
        this.itemCount = itemCount;
    }

    /**
     * For example, 7 items give 9 cells and 9 give 9, while zero or negative counts give none.
     * Cells past itemCount map to getEmptyIndex().
     */
    @Override
    public int getCount() {
        // pad the count up to a multiple of three
        return itemCount > 0 ? itemCount + (3 - itemCount % 3) % 3 : 0;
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
     * Returns the number of the (index+1)-th set bit of itemFlags within the first
     * getSettingCount() bits. With bits 0, 2 and 5 set, index 1 returns 2.
     */
    public int getItemIndex(int index) {
        if (index < itemCount) {
            int parm = 0;
            for (int i = 0; i < getSettingCount(); ++i) {
                if (CommonUtils.isBitSet(itemFlags, i))
                    parm++;
                if (parm == index + 1)
                    return i;
            }
        }
        return getEmptyIndex();
    }
}
