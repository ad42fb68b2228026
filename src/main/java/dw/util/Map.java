/*
 * Exposes a java.util.Map to scripts as an adapter that supports both named and indexed property
 * access. Keys and values pass through AdapterFactory.toInternal on the way in and
 * AdapterFactory.toAPI on the way out. The key, value and entry views are rewrapped through the
 * Set and Collection factories. Lookups and mutators synchronize on the wrapper, and puts are
 * measured against a shared size quota before the backing map changes.
 */
package dw.util;

import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.capi.adapter.IdArray;
import com.dralelor.core.script.capi.adapter.IndexedPropertySupport;
import com.dralelor.core.script.capi.adapter.NamedPropertySupport;
import com.dralelor.core.script.internal.engine.ScriptIterator;
import com.dralelor.kernel.quota.Quota;

import java.util.Collections;

public class Map<T extends java.util.Map<Object, Object>> extends Adapter<T>
		implements NamedPropertySupport, IndexedPropertySupport {
	public static class Factory extends
			AdapterFactory<Map<java.util.Map<Object, Object>>, java.util.Map<Object, Object>> {

		@Override
		public Map<java.util.Map<Object, Object>> ctor(
				java.util.Map<Object, Object> iobj) {
			return new Map<java.util.Map<Object, Object>>(iobj);
		}

		public static Factory instance = new Factory();

	}

	/**
	 * A single quota, shared by all instances, looked up once at class load under the key
	 * "api.dw.util.collectionSize".
	 */
	private static Quota mapSizeQuota = Quota.get("api.dw.util.collectionSize");

	protected Map(T iobj) {
		super(iobj);

	}

	/**
	 * Projects the size after adding increase entries and consults the quota only once that
	 * reaches 1000: size 999 plus 1 gives 1000 and is checked, while 998 plus 1 is not. The result
	 * is always true, and put ignores it.
	 */
	protected boolean checkPutQuota(int increase) {
		int newsize = this.size() + increase;
		if (newsize >= 1000) {
			mapSizeQuota.check(newsize);
		}
		return true;
	}

	public synchronized void clear() {
		this.impl.clear();
	}

	public synchronized boolean containsKey(Object key) {
		return this.impl.containsKey(AdapterFactory.toInternal(key));
	}

	public synchronized boolean containsValue(Object value) {
		return this.impl.containsValue(AdapterFactory.toInternal(value));
	}

	public synchronized Set entrySet() {
		return Set.Factory.instance.wrap(((java.util.Map) this.impl).entrySet());
	}

	public synchronized Object get(Object key) {
		return AdapterFactory.toAPI(this.impl.get(AdapterFactory.toInternal(key)));
	}

	public synchronized boolean isEmpty() {
		return this.impl.isEmpty();
	}

	public synchronized Set keySet() {
		return Set.Factory.instance.wrap(this.impl.keySet());
	}

	public synchronized Object put(Object key, Object value) {
		// Counts one new entry even when the key is already present and will only be replaced.
		checkPutQuota(1);
		return AdapterFactory.toAPI(this.impl.put(AdapterFactory.toInternal(key), AdapterFactory.toInternal(value)));
	}

	public synchronized void putAll(Map<T> t) {
		if (t != null) {
			// All of t's entries count as new, even keys both maps share, and they are copied from
			// t's impl without toInternal conversion.
			checkPutQuota(t.size());
			this.impl.putAll(t.impl);
		}
	}

	public synchronized Object remove(Object key) {
		return AdapterFactory.toAPI(this.impl.remove(AdapterFactory.toInternal(key)));
	}

	public synchronized int size() {
		return this.impl.size();
	}

	public int getLength() {
		return this.size();
	}

	public synchronized Collection values() {
		return Collection.Factory.instance.wrap(this.impl.values());
	}

	public synchronized Object __iterator__(boolean keysOnly) {
		if (keysOnly) {
			return new ScriptIterator.JS17Iterator<Object>(this.impl.keySet().iterator());
		} else {
			return new ScriptIterator.JS17Iterator<Object>(this.impl.values().iterator());
		}
	}

	@Override
	public synchronized boolean __has(String name) {
		return this.containsKey(name);
	}

	@Override
	public synchronized Object __get(String name) {
		// Presence is decided by containsKey, so a key stored with a null value is still found.
		// Because locks are reentrant, the check and the read happen under one lock.
		if (this.containsKey(name)) {
			return this.get(name);
		} else {
			return PROPERTY_NOT_FOUND;
		}
	}

	@Override
	public synchronized void __put(String name, Object value) {
		this.put(name, value);
	}

	@Override
	public synchronized void __delete(String name) {
		this.remove(name);
	}

	@Override
	public synchronized boolean __empty() {
		return this.isEmpty();
	}

	@Override
	public Object[] __getIds() {
		// Returns no ids, whatever the map holds.
		return IdArray.EMTPY_IDS;
	}

	@Override
	public synchronized boolean __has(int index) {
		// The index is boxed to an Integer key before lookup.
		return this.containsKey(Integer.valueOf(index));
	}

	@Override
	public synchronized Object __get(int index) {
		Integer idxobj = Integer.valueOf(index);
		if (this.containsKey(idxobj)) {
			return this.get(idxobj);
		} else {
			return PROPERTY_NOT_FOUND;
		}
	}

	@Override
	public synchronized void __put(int index, Object value) {
		this.put(Integer.valueOf(index), value);
	}

	@Override
	public synchronized void __delete(int index) {
		this.remove(Integer.valueOf(index));
	}

	/**
	 * A shared wrapper around Collections.emptyMap(), whose put throws
	 * UnsupportedOperationException.
	 */
	public static Map<java.util.Map<Object, Object>> EMPTY_MAP = new Map<java.util.Map<Object, Object>>(
			Collections.emptyMap());

}
