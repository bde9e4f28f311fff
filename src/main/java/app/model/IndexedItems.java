/*
 * Read-only access by index to a counted sequence of untyped items.
 */
package app.model;

public interface IndexedItems {
    public int getItemsCount();
    public Object getItem(int index);
}
