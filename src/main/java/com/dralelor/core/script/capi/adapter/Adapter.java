package com.dralelor.core.script.capi.adapter;

/**
 * Adapter base class. All adapter classes must be derived from this type.
 */
public abstract class Adapter<T> extends API
{

	/**
	 * The object being adapted.
	 */
	protected T impl;

	/**
	 * Constructor.
	 * 
	 * @param iobj The object to adapt.
	 */
	protected Adapter(T iobj)
	{
		impl = iobj;
	}

	/**
	 * Two adapters are equal when they wrap the very same instance, compared by identity and not
	 * by equals, even if the adapter classes differ.
	 */
	public boolean equals(Object otherObj)
	{
		if (otherObj instanceof Adapter<?>)
			return (this == otherObj) || (this.impl == ((Adapter<?>) otherObj).impl);
		else
			return false;
	}

	public int hashCode()
	{
		// Kept in step with equals by using the wrapped object. A null impl throws here.
		return impl.hashCode();
	}

	/**
	 * Returns the implementation object. Do not use this method in scripts, it is
	 * only provided if you 'extend' an API class. Use unwrap instead.
	 * 
	 * @return The implementation object.
	 */
	public T __impl()
	{
		return impl;
	}
	
	/**
	 * Unwraps an adapter returning the wrapped object.
	 * 
	 * @return A reference to the wrapped internal engine object.
	 */
	public Object __unwrap()
	{
		return impl;
	}
	
	protected String __id()
	{
		// Uses the identity of the wrapped object, so two adapters over one instance print the
		// same id.
		return "id=" + System.identityHashCode(impl);
	}
}
