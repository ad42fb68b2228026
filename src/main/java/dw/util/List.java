/*
 * Script-facing list over a java.util.List, extending Collection with positional access, sorting
 * and JavaScript-style array helpers. Values pass through AdapterFactory on the way in and out,
 * and insertions run checkAddQuota first. __get, __put, __has and __delete map script index syntax
 * onto get, add, set and removeAt.
 */
package dw.util;

import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.util.ComparatorAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Function;

public class List<T extends java.util.List<Object>> extends Collection<T> {

    public static class Factory extends AdapterFactory<List<java.util.List<Object>>, java.util.List<Object>> {
        public List<java.util.List<Object>> wrapArray(Object[] iobj) {
            // Arrays.asList is fixed-size and backed by the given array, so add and remove throw
            // UnsupportedOperationException and set writes through to the array.
            return wrap(Arrays.asList(iobj));
        }

        @Override
        public List<java.util.List<Object>> ctor(java.util.List<Object> iobj) {
            return new List(iobj);
        }

        public static Factory instance = new Factory();
    }

    /**
     * Shared instance backed by an immutable list, so any change through it throws.
     */
    public static List<java.util.List<Object>> EMPTY_LIST = new List<java.util.List<Object>>(Collections.emptyList());

    protected List(T iobj) {
        super(iobj);
    }

    /*
     * Script API Methods
     */

    public synchronized void addAt(int index, Object value) {
        checkAddQuota(1);
        // Positions from 0 to size() are accepted, and inserting shifts later elements right.
        impl.add(index, AdapterFactory.toInternal(value));
    }

    public synchronized void fill(Object obj) {
        Collections.fill(impl, AdapterFactory.toInternal(obj));
    }

    public synchronized Object get(int index) {
        return AdapterFactory.toAPI(impl.get(index));
    }

    public synchronized int indexOf(Object value) {
        return impl.indexOf(AdapterFactory.toInternal(value));
    }

    public synchronized int lastIndexOf(Object value) {
        return impl.lastIndexOf(AdapterFactory.toInternal(value));
    }

    public synchronized Object removeAt(int index) {
        return AdapterFactory.toAPI(impl.remove(index));
    }

    public synchronized boolean replaceAll(Object oldValue, Object newValue) {
        return Collections.replaceAll(impl, AdapterFactory.toInternal(oldValue), AdapterFactory.toInternal(newValue));
    }

    public synchronized Object set(int index, Object value) {
        return AdapterFactory.toAPI(impl.set(index, AdapterFactory.toInternal(value)));
    }

    public synchronized void reverse() {
        Collections.reverse(impl);
    }

    public synchronized void rotate(int distance) {
        Collections.rotate(impl, distance);
    }

    public synchronized void shuffle() {
        Collections.shuffle(impl);
    }

    public synchronized void swap(int i, int j) {
        Collections.swap(impl, i, j);
    }

    @Override
    public synchronized int size() {
        return impl.size();
    }

    public synchronized List subList(int from, int to) {
        // The result is a view, so changes to it show in this list and the reverse.
        return Factory.instance.wrap(impl.subList(from, to));
    }

    public synchronized void sort() {
        // Natural ordering is used, so elements that are not mutually Comparable make the sort
        // throw.
        Collections.sort((java.util.List) impl);
    }

    @SuppressWarnings("unchecked")
    public synchronized void sort(Object comparator) {
        // A Java Comparator is used as is, while a script Function is adapted through
        // ComparatorAdapter.
        if (comparator instanceof Comparator<?>) {
            Collections.sort(impl, (Comparator<? super Object>) comparator);
        } else if (comparator instanceof Function) {
            Collections.sort(impl, new ComparatorAdapter((Function) comparator));
        } else {
            throw new IllegalArgumentException("Argument for List.sort() must be a script function.");
        }
    }

    public synchronized int push(Object... values) {
        // Goes through add, so conversion and the quota apply. The new length is returned, as in
        // JavaScript.
        this.add(values);
        return this.size();
    }

    public synchronized Object pop() {
        // An empty list returns null instead of throwing.
        return size() == 0 ? null : this.removeAt(size() - 1);
    }

    public synchronized Object shift() {
        return size() == 0 ? null : this.removeAt(0);
    }

    public synchronized List slice(int from) {
        return slice(from, size());
    }

    public synchronized List slice(int from, int to) {
        // Negative bounds count from the end. With size 5, slice(-2) covers 3 to 5, and slice(1,
        // -1) covers 1 to 4.
        int actualFrom = from >= 0 ? from : Math.max(0, size() + from);
        int actualTo = to >= 0 ? to : size() + to;
        if (actualFrom >= size()) {
            return new ArrayList();
        } else if (actualTo >= size()) {
            actualTo = size();
        } else if (actualTo <= actualFrom) {
            return new ArrayList();
        }
        return new ArrayList(subList(actualFrom, actualTo));
    }

    public synchronized int unshift(Object... values) {
        checkAddQuota(values.length);
        for (int i = 0; i < values.length; i++) {
            // Inserting at rising positions keeps argument order, so unshift(a, b) on [x] gives
            // [a, b, x].
            impl.add(i, AdapterFactory.toInternal(values[i]));
        }
        return this.size();
    }

    public synchronized String join() {
        return join(null);
    }

    public synchronized String join(String separator) {
        // A null separator falls back to a comma. StringUtils.join writes null elements as empty
        // text.
        return StringUtils.join(impl, separator == null ? "," : separator);
    }

    public synchronized List concat(Object... values) {
        List ret = new ArrayList();
        ret.addAll(this);
        for (int i = 0; values != null && i < values.length; i++) {
            Object value = values[i];
            if (value instanceof Collection) {
                ret.addAll((Collection) value);
            } else if (value instanceof Object[]) {
                // An array goes through add(Object...), so each of its items is appended
                // separately.
                ret.add((Object[]) value);
            } else {
                ret.add(value);
            }

        }
        return ret;
    }

    // Returns 'true' if a given array (this) index is valid and 'false' otherwise.
    @Override
    public synchronized boolean __has(int index) {
        return (index >= 0) && (index < this.size());
    }

    @Override
    public synchronized Object __get(int index) {
        return get(index);
    }

    @Override
    public synchronized void __put(int index, Object value) {
        // With size 3, index 3 appends, index 1 replaces, and index 5 throws.
        if (index == this.size()) {
            add(value);
        } else if ((index >= 0) && (index < this.size())) {
            set(index, value);
        } else {
            throw new ArrayIndexOutOfBoundsException("Can't put new list element at index '" + index + "'. The list has only '" + this.size() + "' elements.");
        }
    }

    @Override
    public synchronized void __delete(int index) {
        // Unlike the read-only base class, deleting by index removes the element and shifts later
        // ones left.
        removeAt(index);
    }

}
