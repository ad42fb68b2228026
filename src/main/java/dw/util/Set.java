/*
 * Adds no behaviour to Collection beyond a factory that wraps any java.util.Set and a shared
 * EMPTY_SET around Collections.emptySet(), which rejects additions.
 */
package dw.util;

import com.dralelor.core.script.capi.adapter.AdapterFactory;

import java.util.Collections;

public class Set<T extends java.util.Set<Object>> extends
		Collection<T> {
	public static class Factory extends
			AdapterFactory<Set<java.util.Set<Object>>, java.util.Set<Object>> {

		@Override
		public Set<java.util.Set<Object>> ctor(java.util.Set<Object> iobj) {
			return new Set<java.util.Set<Object>>(iobj);
		}

		public static Factory instance = new Factory();
	}

	protected Set(T iobj) {
		super(iobj);
	}

	public static Set<java.util.Set<Object>> EMPTY_SET = new Set<java.util.Set<Object>>(
			Collections.emptySet());
}
