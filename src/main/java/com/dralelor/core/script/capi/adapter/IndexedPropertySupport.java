package com.dralelor.core.script.capi.adapter;

/**
 * Interface to be implemented by all adapter wrappers who provide
 * property functionality. Methods only take into account indexed
 * properties, for all other properties NamedPropertySupport should
 * be implemented.
 */
public interface IndexedPropertySupport extends CollectionSupport
{
	/**
	 * Index-only counterpart of NamedPropertySupport. API.hasOwnProperty consults only the named
	 * interface, so these indexes never show there.
	 */
	public abstract boolean __has(int index);
	public abstract Object __get(int index);
	public abstract void __put(int index, Object value);
	public abstract void __delete(int index);
}
