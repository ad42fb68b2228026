/*
 * Exposes a Java collection to scripts as an adapter, converting values on the way in with
 * AdapterFactory.toInternal and on the way out with AdapterFactory.toAPI. Index reads on a plain
 * Collection have no direct access, so they walk a saved iterator. That iterator and the last
 * position it returned are kept in two fields, which the synchronized __get reads and updates
 * together. Growth goes through checkAddQuota first, and the nested Factory can turn an Iterator
 * into a list that is filled on first use.
 */
package dw.util;

import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.capi.adapter.IdArray;
import com.dralelor.core.script.capi.adapter.IndexedPropertySupport;
import com.dralelor.core.script.internal.engine.ScriptIterator;
import com.dralelor.kernel.quota.Quota;

import java.util.AbstractList;

/**
 * Internal Collection implementation.
 *
 */
public class Collection<T extends java.util.Collection> extends Adapter<T> implements IndexedPropertySupport {
    /**
     * Shared size quota, also consulted by Iterator.asList, so both places apply the same limit.
     */
    static Quota collectionSizeQuota = Quota.get("api.dw.util.collectionSize");

    /**
     * List view over an Iterator whose elements are copied into a buffer the first time any
     * overridden method runs.
     */
    private static class CollectionFromIterator extends AbstractList<Object> {
        private java.util.ArrayList<Object> array;
        private final java.util.Iterator<?> source;

        public CollectionFromIterator(java.util.Iterator<?> source) {
            this.source = source;
        }

        @Override
        public void add(int index, Object element) {
            list().add(index, element);
        }

        @Override
        public Object get(int index) {
            return list().get(index);
        }

        @Override
        public int size() {
            return list().size();
        }

        @Override
        public Object set(int index, Object element) {
            return list().set(index, element);
        }

        @Override
        public Object remove(int index) {
            return list().remove(index);
        }

        /**
         * Drains the whole source on the first call and reuses the buffer after that, so later
         * changes behind the source are not seen.
         */
        private java.util.ArrayList<Object> list() {
            if (array == null) {
                array = new java.util.ArrayList<>();
                while (source.hasNext()) {
                    array.add(source.next());
                }
            }
            return array;
        }
    }

    protected Collection(T iobj) {
        super(iobj);
    }

    /*
     * Implementation Methods
     */

    @Override
    public synchronized Object __get(int index) {
        // NOTE: in case of a java.util.List this function returns the value
        // directly. For a general java.util.Collection the value is obtained by
        // iterating over the entries of the Collection instance (because it
        // may be impossible to get any other way than using an Iterator).
        // However this is done in an optimised way such that iteration over an
        // entire Collection does not result in repeated iteration over the
        // source entries (and so does not have quadratic performance).

        if (impl instanceof java.util.List<?>) {
            // Lists give direct positional access, so the iterator state is not used.
            return AdapterFactory.toAPI(((java.util.List<Object>) impl).get(index));
        } else {
            // Bounds are checked against size() first, so an out-of-range index never advances the
            // shared iterator.
            if ((index < 0) || (index >= size())) {
                throw new IndexOutOfBoundsException();
            }
            // Index 0 always starts a fresh iterator, so a new loop from the start never continues
            // an older, half-finished walk.
            if (index == 0) {
                pos = -1;
                indexIterator = impl.iterator();
            }
            // Sequential case: after get(0) pos is 0, so get(1) matches pos + 1 and costs a single
            // next() call.
            if (index == pos + 1) {
                pos++;
                return AdapterFactory.toAPI(indexIterator.next());
            } else {
                // Non-sequential access: restart the iteration from the beginning and
                // remember the reached position so that following sequential calls
                // can continue from there.
                pos = -1;
                // Example: pos is 0 and index 3 is requested, so the walk restarts, calls next()
                // four times and leaves pos at 3 for a following get(4).
                indexIterator = impl.iterator();
                Object last = null;
                while (pos < index) {
                    pos++;
                    last = indexIterator.next();
                }
                return AdapterFactory.toAPI(last);
            }
        }
    }

    @Override
    public boolean __has(int index) {
        // Only bounds are checked, so no iteration is needed.
        return (index >= 0) && (index < size());
    }

    @Override
    public void __put(int index, Object value) {
        // Writing or deleting by index is refused, even though add, remove and clear still change
        // the wrapped collection.
        throw new UnsupportedOperationException("dw.util.Collection is read-only.");
    }

    @Override
    public void __delete(int index) {
        throw new UnsupportedOperationException("dw.util.Collection is read-only.");
    }

    protected boolean checkAddQuota(int increase) {
        // Only sizes of 1000 or more reach the quota. For example, size 998 plus 5 checks 1003,
        // while 10 plus 5 skips the check. The result is always true, so any limit is enforced
        // inside check.
        int newsize = this.size() + increase;
        if (newsize >= 1000) {
            collectionSizeQuota.check(newsize);
        }
        return true;
    }

    /*
     * Script API Methods
     */

    public synchronized boolean add(Object... values) {
        // A null varargs array, as from a call with one null argument, adds a single null element.
        if (values == null) {
            checkAddQuota(1);
            return impl.add(null);
        } else {
            checkAddQuota(values.length);
            boolean changed = false;
            for (int i = 0; i < values.length; i++) {
                // The result is true if at least one element changed the collection.
                changed |= impl.add(AdapterFactory.toInternal(values[i]));
            }
            return changed;
        }
    }

    public synchronized boolean add1(Object object) {
        checkAddQuota(1);
        return impl.add(AdapterFactory.toInternal(object));
    }

    public synchronized boolean addAll(Collection objs) {
        if (objs != null) {
            checkAddQuota(objs.size());
            // Elements are taken from the other collection's internal form and are not converted
            // again. The quota counts every element offered.
            return impl.addAll((java.util.Collection) objs.__impl());
        }
        // A null argument is treated as a no-op and reports true. The same rule holds in
        // containsAll, removeAll and retainAll.
        return true;
    }

    public synchronized void clear() {
        impl.clear();
    }

    public synchronized boolean contains(Object obj) {
        return impl.contains(AdapterFactory.toInternal(obj));
    }

    public synchronized boolean containsAll(Collection objs) {
        if (objs != null) {
            return impl.containsAll((java.util.Collection) objs.__impl());
        }
        return true;
    }

    public int getLength() {
        return size();
    }

    public synchronized boolean isEmpty() {
        return impl.isEmpty();
    }

    public synchronized Iterator iterator() {
        // The live iterator is wrapped, so script calls to next() advance it directly.
        return Iterator.Factory.instance.wrap((java.util.Iterator<Object>) impl.iterator());
    }

    public synchronized boolean remove(Object obj) {
        return impl.remove(AdapterFactory.toInternal(obj));
    }

    public synchronized boolean removeAll(Collection objs) {
        if (objs != null) {
            return impl.removeAll((java.util.Collection) objs.__impl());
        }
        return true;
    }

    public synchronized boolean retainAll(Collection objs) {
        if (objs != null) {
            return impl.retainAll((java.util.Collection) objs.__impl());
        }
        return true;
    }

    public int size() {
        return impl.size();
    }

    public synchronized Object __iterator__(boolean keysOnly) {
        if (keysOnly) {
            // With keysOnly a CountIterator is built, otherwise a JS17Iterator, each over a new
            // iterator of the collection.
            return new ScriptIterator.CountIterator<Object>(impl.iterator());
        } else {
            return new ScriptIterator.JS17Iterator<Object>(impl.iterator());
        }
    }

    @Override
    public synchronized Object[] __getIds() {
        // Ids are derived from the current size alone.
        return IdArray.createIdArray(this.size());
    }

    @Override
    public boolean __empty() {
        return isEmpty();
    }

    public static class Factory extends AdapterFactory<Collection<java.util.Collection>, java.util.Collection> {
        /**
         * The iterator is not read here. It is consumed when the returned collection is first
         * used.
         */
        public Collection<java.util.Collection> wrapIterator(java.util.Iterator<?> iobj) {
            return wrap(new CollectionFromIterator(iobj));
        }

        @Override
        public Collection<java.util.Collection> ctor(java.util.Collection iobj) {
            return new Collection(iobj);
        }

        public static Factory instance = new Factory();
    }

    // Simple state (i.e. java.util.Iterator and the index
    // of the last returned element) for '__get'
    private java.util.Iterator<Object> indexIterator;
    /**
     * Starts far below any index, so a first non-zero access can never match pos + 1 and always
     * takes the restart path.
     */
    private int pos = Integer.MIN_VALUE;
}
