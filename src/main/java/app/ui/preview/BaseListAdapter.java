package app.ui.preview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.util2.CommonUtils;

public abstract class BaseListAdapter extends BaseAdapter {
    /** The context in which the adapter operates. */
    protected final Context context;
    /** The collection of array elements. */
    protected List items;
    /**
     * Flag indicating if notifyDataSetChanged() will be called every time the
     * content of the list changes or not.
     */
    private boolean notifyEnabled = false;

    public BaseListAdapter(Context context, List objects) {
        this.context = context;

        // The caller's list is kept by reference, so add, insert, remove and clear change that
        // list.
        this.items = objects;
    }

    /**
     * Stores the reference only and does not notify. Null is allowed, and getCount then returns 0.
     */
    public void setItems(List objects) {
        if (null == objects) {
            items = null;
        } else {
            if (items != objects) {
                items = objects;
            }
        }
    }

    /**
     * Lets addAll and insert work after a null list was set.
     */
    protected void ensureList() {
        if (items == null) {
            items = new ArrayList();
        }
    }

    /**
     * Adds the specified objects at the end of the array.
     * 
     * @param objects
     *            The objects to add at the end of the array.
     */
    public void addAll(Collection objects) {
        ensureList();
        items.addAll(objects);
        if (notifyEnabled)
            notifyDataSetChanged();
    }

    /**
     * Inserts the specified object at the specified index in the array.
     * 
     * @param object
     *            The object to insert into the array.
     * @param index
     *            The index at which the object must be inserted.
     */
    public void insert(int index, Object object) {
        ensureList();
        items.add(index, object);
        if (notifyEnabled)
            notifyDataSetChanged();
    }

    /**
     * Removes the specified object from the array.
     * 
     * @param object
     *            The object to remove.
     */
    public boolean remove(Object object) {
        boolean changed = false;
        if (items != null) {
            changed = items.remove(object);
        }
        if (notifyEnabled && changed)
            notifyDataSetChanged();
        return changed;
    }

    /**
     * Remove all elements from the list.
     */
    public void clear() {
        if (!CommonUtils.isListEmpty(items)) {
            items.clear();
            if (notifyEnabled)
                notifyDataSetChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return (null == items) ? 0 : items.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        // An empty or null list gives null. A bad position on a non-empty list throws from
        // List.get.
        return ((items != null) && !items.isEmpty()) ? items.get(position) : null;
    }

    public List getItems() {
        return items;
    }

    /**
     * Returns the position of the specified item in the array.
     * 
     * @param item
     *            The item to retrieve the position of.
     * 
     * @return The position of the specified item.
     */
    public int indexOf(Object item) {
        return (null == items) ? -1 : items.indexOf(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when items move.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        Object obj = getItem(position);
        return getViewTypeFor(obj);
    }

    /**
     * Any value other than 0 requires a getViewTypeCount override too, since Android expects types
     * below that count.
     */
    public int getViewTypeFor(Object obj) {
        return 0;
    }

    /**
     * Create a view on demand To be overridden in subclasses.
     * 
     * @param layoutId
     *            The int value that has been used in your subclass
     *            implementation for {@link #getViewTypeFor(Object obj)}
     * @param data
     *            The element that this view should represent.
     * @return The view for this item.
     */
    protected abstract View createView(int layoutId, Object data, ViewGroup parent);

    /**
     * Invoked to update the view's content.
     * 
     * @param finder
     *            a helper to find the sub-views.
     * @param data
     *            The element to update the view from.
     * @param oldData
     *            The element we update the previous state of the view.
     */
    protected abstract void bindView(ViewFinder finder, Object data, Object oldData);

    /**
     * {@inheritDoc}
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        Object oldData = null;
        final Object data = getItem(position);
        final int layoutId = getViewTypeFor(data);
        ViewFinder finder = null;
        if (null == convertView) {
            view = createView(layoutId, data, parent);
            finder = new ViewFinder(view, data, position, layoutId);
        } else {
            // A recycled view must carry a ViewFinder tag, or this cast throws. A view of a
            // different layout is not reused.
            finder = (ViewFinder) convertView.getTag();
            if (finder.getLayoutId() == layoutId) {
                view = convertView;
                // The old data is read before setPositionAndData overwrites it. New views get
                // null, so bindView can tell them apart.
                oldData = finder.getData();
                finder.setPositionAndData(position, data);
            } else {
                view = createView(layoutId, data, parent);
                finder = new ViewFinder(view, data, position, layoutId);
            }
        }
        bindView(finder, data, oldData);
        finder.setPositionAndData(position, data);
        return view;
    }

}
