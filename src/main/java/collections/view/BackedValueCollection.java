/*
 * Live view of a MapBuilder's values. Lookups, size, iteration, single removal and clear go to the
 * builder, so removing a value here removes a mapping. add and addAll always throw
 * UnsupportedOperationException. Bulk removeAll and retainAll first run the builder's mutability
 * check, then use the inherited collection algorithm.
 */
package collections.view;

import kotlin.collections.builders.MapBuilder;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.AbstractMutableCollection;

import java.util.Collection;
import java.util.Iterator;

public final class BackedValueCollection extends AbstractMutableCollection implements Collection {
    private final MapBuilder backing;

    public BackedValueCollection(MapBuilder backing) {
        super();
        Intrinsics.checkNotNullParameter(backing, "backing");
        this.backing = backing;
    }

    @Override
    public boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection collection) {
        Intrinsics.checkNotNullParameter(collection, "elements");
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        backing.clear();
    }

    @Override
    public boolean contains(Object obj) {
        // Uses the builder's containsValue, so a value held by several keys reports true as long
        // as any of those keys remains.
        return backing.containsValue(obj);
    }

    @Override
    public boolean isEmpty() {
        return backing.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return backing.valuesIterator$kotlin_stdlib();
    }

    @Override
    public boolean remove(Object obj) {
        // The builder removes a mapping that holds this value and returns whether it found one;
        // other keys with the same value remain.
        return backing.removeValue$kotlin_stdlib(obj);
    }

    @Override
    public boolean removeAll(Collection collection) {
        Intrinsics.checkNotNullParameter(collection, "elements");
        backing.checkIsMutable$kotlin_stdlib();
        // The mutability check comes first, so a read-only builder throws before any mapping is
        // dropped.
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
        return backing.size();
    }
}
