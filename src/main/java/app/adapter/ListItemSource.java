/*
 * Wraps a plain List as IndexedItems, returning an empty string instead of throwing when a
 * position falls outside the list.
 */
package app.adapter;

import app.model.IndexedItems;

import java.util.List;

public class ListItemSource implements IndexedItems {

    private List items;

    public ListItemSource(List itemList) {
        this.items = itemList;
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : "";
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }
}
