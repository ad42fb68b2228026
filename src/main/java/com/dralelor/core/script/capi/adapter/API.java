package com.dralelor.core.script.capi.adapter;

/**
 * Base class of all API classes.
 */
public abstract class API
{
	public Class<?> getConstructor()
	{
		return getClass();
	}
	
	/**
	 * Both this and propertyIsEnumerable answer from __has, so every named property counts as
	 * enumerable. An object without NamedPropertySupport reports false for every name.
	 */
	public boolean hasOwnProperty(String propname)
	{
		if (this instanceof NamedPropertySupport)
			return ((NamedPropertySupport)this).__has(propname); 
		else
			return false;
	}	
	
	public boolean isPrototypeOf(Object prototype)
	{
		return false;
	}
	
	public boolean propertyIsEnumerable(String propname)
	{
		if (this instanceof NamedPropertySupport)
			return ((NamedPropertySupport)this).__has(propname); 
		else
			return false;
	}
	
	public String toLocaleString()
	{
		return toString();
	}
	
	public Object valueOf()
	{
		return toString();
	}

	@Override
	public String toString()
	{
		// The base and Adapter versions of __id never return null, so the "[Name id=…]" form is
		// what normally shows. The bare form serves subclasses whose __id returns null.
		String id = __id();
		if (id != null)
			return "[" + getClass().getSimpleName() + " " + id + "]";
		else
			return "[" + getClass().getSimpleName() + "]";
	}

	/**
	 * Marshals the given API object into a JSON object. The base implementation
	 * returns a new, empty object.
	 * 
	 * @param key The key used to associate names with API properties.
	 * @return The JSON object for this API object.
	 */
	public Object toJSON(String key)
	{
		return new Object();
	}
	
	protected String __id()
	{
		return "id=" + System.identityHashCode(this);
	}
}
