/*
 * Entry-set base whose contains and remove accept any object: they return false for anything that
 * is not a Map.Entry and pass entries to the subclass's containsElement or removeEntry.
 */
package collections.view;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.AbstractMutableSet;

import java.util.Map;

public abstract class AbstractEntrySet extends AbstractMutableSet {
    public abstract boolean containsElement(Map.Entry element);

    public abstract boolean removeEntry(Map.Entry element);

    @Override
    public final boolean contains(Object element) {
        if (!(element instanceof Map.Entry)) return false;
        return containsEntry((Map.Entry) element);
    }

    public final boolean containsEntry(Map.Entry element) {
        // contains(null) returns false through the instanceof test, but a direct
        // containsEntry(null) fails this check and throws.
        Intrinsics.checkNotNullParameter(element, "element");
        return containsElement(element);
    }

    @Override
    public final boolean remove(Object element) {
        if (!(element instanceof Map.Entry)) return false;
        return removeEntry((Map.Entry) element);
    }
}
