/*
 * Live entry-set view over a MapBuilder. Lookups, size, iteration, removal and clear all go to the
 * builder, so changes appear in both. Adding is refused with UnsupportedOperationException. Bulk
 * remove and retain first call the builder's mutability check, so a read-only builder fails before
 * any element is touched. They then use the inherited set algorithm, which calls back into this
 * view's remove and iterator.
 */
package collections.view;

import kotlin.collections.builders.MapBuilder;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class BackedEntrySet extends AbstractEntrySet {
    private final MapBuilder backing;

    public BackedEntrySet(MapBuilder backing) {
        super();
        Intrinsics.checkNotNullParameter(backing, "backing");
        this.backing = backing;
    }

    @Override
    public boolean add(Object obj) {
        // A non-entry argument fails this cast with ClassCastException before addEntry can throw.
        return addEntry((Map.Entry) obj);
    }

    @Override
    public boolean addAll(Collection collection) {
        Intrinsics.checkNotNullParameter(collection, "elements");
        // Throws even for an empty collection, after the null check.
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        backing.clear();
    }

    @Override
    public boolean containsAll(Collection collection) {
        Intrinsics.checkNotNullParameter(collection, "elements");
        return backing.containsAllEntries$kotlin_stdlib(collection);
    }

    @Override
    public boolean isEmpty() {
        return backing.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return backing.entriesIterator$kotlin_stdlib();
    }

    @Override
    public boolean removeAll(Collection collection) {
        Intrinsics.checkNotNullParameter(collection, "elements");
        backing.checkIsMutable$kotlin_stdlib();
        // Calling checkIsMutable before the inherited loop means a read-only builder rejects the
        // call up front, instead of part-way through removing elements.
        return super.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection collection) {
        Intrinsics.checkNotNullParameter(collection, "elements");
        backing.checkIsMutable$kotlin_stdlib();
        return super.retainAll(collection);
    }

    @Override
    public int getSize() {
        // Supplies the count that the Kotlin base class exposes as size(); it is always the
        // builder's current size.
        return backing.size();
    }

    @Override
    public boolean containsElement(Map.Entry element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return backing.containsEntry$kotlin_stdlib(element);
    }

    public boolean addEntry(Map.Entry element) {
        Intrinsics.checkNotNullParameter(element, "element");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeEntry(Map.Entry element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // The builder's result for this entry becomes the set's remove() result.
        return backing.removeEntry$kotlin_stdlib(element);
    }
}
