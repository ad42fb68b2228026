/*
 * Wraps a Java Iterator for scripts. next() converts each element through AdapterFactory.toAPI,
 * and both asList forms drain the wrapped iterator into a new List subject to the shared size
 * quota. Any consumption through this adapter advances the single underlying iterator.
 */
package dw.util;

import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.internal.engine.ScriptIterator;

/**
 * Internal Iterator implementation.
 *
 */
public class Iterator<T extends java.util.Iterator<?>> extends Adapter<T> {

    public static class Factory extends AdapterFactory<Iterator<java.util.Iterator<?>>, java.util.Iterator<?>> {
        @Override
        public Iterator<java.util.Iterator<?>> ctor(java.util.Iterator<?> iobj) {
            return new Iterator(iobj);
        }

        public static Factory instance = new Factory();
    }

    protected Iterator(T iobj) {
        super(iobj);
    }

    /*
     * Script API Methods
     */

    public boolean hasNext() {
        return impl.hasNext();
    }

    public Object next() {
        return AdapterFactory.toAPI(impl.next());
    }

    public List<java.util.List<Object>> asList() {
        java.util.ArrayList<Object> array = new java.util.ArrayList<Object>();
        while (impl.hasNext()) {
            // The quota is consulted only once 1000 elements are buffered, each time with the size
            // the next add would reach. Elements are stored unconverted.
            if (array.size() >= 1000) {
                Collection.collectionSizeQuota.check(array.size() + 1);
            }
            array.add(impl.next());
        }
        return new List(array);
    }

    public List<java.util.List<Object>> asList(int start, int size) {
        // The requested size is checked up front, before any element is read.
        if (size >= 1000) {
            Collection.collectionSizeQuota.check(size);
        }

        java.util.ArrayList<Object> array = new java.util.ArrayList<Object>();

        if (start < 0) {
            start = 0;
        }
        if (size < 0) {
            size = 0;
        }
        if (size == 0) {
            return new List(array);
        }

        // Example: start 2 and size 3 skip i = 0 and 1, keep i = 2, 3 and 4, then stop when i
        // reaches 5. Skipped elements are consumed for good.
        int i = 0;
        while (impl.hasNext()) {
            if (i >= start) {
                array.add(impl.next());
            } else {
                impl.next();
            }
            i++;
            if (i >= start + size) {
                break;
            }
        }
        return new List(array);
    }

    public synchronized Object __iterator__(boolean keysOnly) {
        if (keysOnly) {
            // Both script iterators share the wrapped iterator, so script loops consume it too.
            return new ScriptIterator.CountIterator<>((java.util.Iterator) impl);
        } else {
            return new ScriptIterator.JS17Iterator<>((java.util.Iterator) impl);
        }
    }

}
