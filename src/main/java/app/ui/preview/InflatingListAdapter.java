package app.ui.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class InflatingListAdapter extends BaseListAdapter {

    final LayoutInflater inflater;
    final int layoutResId;

    public InflatingListAdapter(Context context, List elements, int layoutResId) {
        super(context, elements);
        inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    /**
     * Returns a view on demand
     * 
     * @param data
     *            The element that this view should represent.
     * @return The view for this item.
     */
    @Override
    public View createView(int layoutId, Object data, ViewGroup parent) {
        // Ignores layoutId and data, so subclasses must use a single view type. attachToRoot is
        // false because the AdapterView adds the view itself.
        return inflater.inflate(layoutResId, parent, false);
    }
}
