/*
 * A script-facing sorted set backed by a TreeSet, with first, last and range views. The public
 * constructors and clone register the new set through ScriptContext.quotaCollectionCreate. Range
 * views go through the private constructor and are not registered.
 */
package dw.util;

import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.internal.engine.ScriptContext;
import com.dralelor.core.script.util.ComparatorAdapter;

import java.util.Comparator;
import java.util.TreeSet;

import org.mozilla.javascript.Function;

public class SortedSet extends Set<java.util.SortedSet<Object>> {
	public static class Factory extends
			AdapterFactory<SortedSet, java.util.SortedSet<Object>> {

		@Override
		public SortedSet ctor(java.util.SortedSet<Object> iobj) {
			return new SortedSet(iobj);
		}

		public static Factory instance = new Factory();
	}

	public SortedSet() {
		// Delegates to the private constructor, so registration happens here exactly once.
		this(new TreeSet<Object>());
		ScriptContext.quotaCollectionCreate(this);
	}

	private SortedSet(java.util.SortedSet<Object> obj) {
		super(obj);
	}

	public SortedSet(Object comparator) {
		// Uses the same comparator rule as SortedMap: a Comparator is used directly, otherwise the
		// argument is cast to Function and adapted.
		super(new TreeSet<Object>((comparator instanceof Comparator) ? (Comparator<Object>)comparator : new ComparatorAdapter((Function) comparator)));
		ScriptContext.quotaCollectionCreate(this);
	}

	public SortedSet(Collection<java.util.Collection<Object>> collection) {
		// Copies the elements of the given collection's impl. A null collection throws
		// NullPointerException before any registration.
		super(new TreeSet<Object>(collection.__impl()));
		ScriptContext.quotaCollectionCreate(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public SortedSet clone() {
		// TreeSet.clone makes a shallow copy that keeps the comparator.
		SortedSet result = Factory.instance
				.wrap((java.util.SortedSet<Object>) ((TreeSet<Object>) impl)
						.clone());
		ScriptContext.quotaCollectionCreate(result);
		return result;
	}

	public Object first() {
		return AdapterFactory.toAPI(impl.first());
	}

	public SortedSet headSet(Object key) {
		return new SortedSet(impl.headSet(AdapterFactory.toInternal(key)));
	}

	public Object last() {
		return AdapterFactory.toAPI(impl.last());
	}

	public SortedSet subSet(Object from, Object to) {
		return new SortedSet(
				impl.subSet(
						AdapterFactory.toInternal(from), AdapterFactory.toInternal(to)));
	}

	public SortedSet tailSet(Object key) {
		return new SortedSet(impl.tailSet(AdapterFactory.toInternal(key)));
	}

}
