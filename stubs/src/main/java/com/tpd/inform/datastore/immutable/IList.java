// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// its immutable list.
package com.tpd.inform.datastore.immutable;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;

public interface IList<E> extends List<E> {

    default E getFirst() {
        return get(0);
    }

    /** An immutable copy of the items, in their order. */
    static <E> IList<E> copyOf(Collection<? extends E> items) {
        List<E> copy = List.copyOf(items);
        class Copy extends AbstractList<E> implements IList<E> {
            @Override
            public E get(int index) {
                return copy.get(index);
            }

            @Override
            public int size() {
                return copy.size();
            }
        }
        return new Copy();
    }
}
