/*
 * Live key-set view over a MapBuilder. Membership, size, iteration, single removal and clear are
 * delegated to the builder, so removing a key here also removes its mapping. add and addAll always
 * throw UnsupportedOperationException. Bulk removeAll and retainAll first run the builder's
 * mutability check, then use the inherited set algorithm on this view.
 */
package collections.view;

import kotlin.collections.builders.MapBuilder;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.AbstractMutableSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class BackedKeySet extends AbstractMutableSet implements Set {
    private final MapBuilder backing;

    public BackedKeySet(MapBuilder backing) {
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
        // Membership is the builder's containsKey, so a key counts as present whatever value it
        // maps to.
        return backing.containsKey(obj);
    }

    @Override
    public boolean isEmpty() {
        return backing.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return backing.keysIterator$kotlin_stdlib();
    }

    @Override
    public boolean remove(Object obj) {
        // Removing a key here removes its whole mapping from the builder, which supplies the
        // boolean result.
        return backing.removeKey$kotlin_stdlib(obj);
    }

    @Override
    public boolean removeAll(Collection collection) {
        Intrinsics.checkNotNullParameter(collection, "elements");
        backing.checkIsMutable$kotlin_stdlib();
        // The mutability check comes first, so a read-only builder throws before any key is
        // removed.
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
