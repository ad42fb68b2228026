/*
 * A script-facing sorted map backed by a TreeMap, adding first and last key lookup and range views
 * on top of Map. The range views wrap the backing map's own views, so writes through them reach
 * the parent map.
 */
package dw.util;

import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.util.ComparatorAdapter;

import java.util.Comparator;
import java.util.TreeMap;

import org.mozilla.javascript.Function;

public class SortedMap extends Map<java.util.SortedMap<Object, Object>> {
	public static class Factory extends
			AdapterFactory<SortedMap, java.util.SortedMap<Object, Object>> {

		@Override
		public SortedMap ctor(java.util.SortedMap<Object, Object> iobj) {
			return new SortedMap(iobj);
		}

		public static Factory instance = new Factory();
	}

	public SortedMap() {
		super(new TreeMap<Object, Object>());
	}

	public SortedMap(Object comparator) {
		// A Comparator is used as is. Anything else is cast to a script Function and adapted, so
		// other argument types fail with ClassCastException.
		super(new TreeMap<Object, Object>((comparator instanceof Comparator) ? (Comparator<Object>)comparator : new ComparatorAdapter((Function) comparator)));
	}

	private SortedMap(java.util.SortedMap<Object, Object> obj) {
		super(obj);
	}

	@SuppressWarnings("unchecked")
	@Override
	public SortedMap clone() {
		// Copies into a new TreeMap, which keeps the comparator of the sorted source.
		return Factory.instance.wrap(new TreeMap<Object, Object>(impl));
	}

	public Object firstKey() {
		return AdapterFactory.toAPI(impl.firstKey());
	}

	public SortedMap headMap(Object key) {
		return new SortedMap(impl.headMap(AdapterFactory.toInternal(key)));
	}

	public Object lastKey() {
		return AdapterFactory.toAPI(impl.lastKey());
	}

	public SortedMap subMap(Object from, Object to) {
		return new SortedMap(
				impl.subMap(
						AdapterFactory.toInternal(from), AdapterFactory.toInternal(to)));
	}

	public SortedMap tailMap(Object key) {
		return new SortedMap(impl.tailMap(AdapterFactory.toInternal(key)));
	}

}
