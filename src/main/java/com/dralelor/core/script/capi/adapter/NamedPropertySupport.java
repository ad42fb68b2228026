package com.dralelor.core.script.capi.adapter;

/**
 * Interface to be implemented by all objects that want named 
 * properties support. Indexed properties will not be considered
 * and when detecting property ids only properties with an 
 * appropriately named id will be detected, all others will be 
 * ignored.
 */
public interface NamedPropertySupport extends CollectionSupport
{
	/**
	 * Property tester.
	 * 
	 * @param name Name of the property to test for existence.
	 * @return true when the property exists on this object, false otherwise.
	 */
	public abstract boolean __has(String name);
	/**
	 * Property getter.
	 * 
	 * @param name Name of the property to get.
	 * @return Property value, PROPERTY_NOT_FOUND to indicate the property does not exist.
	 */
	public abstract Object __get(String name);
	/**
	 * Property setter.
	 * 
	 * @param name Name of the property to put.
	 * @param value New value for the property.
	 */
	public abstract void __put(String name, Object value);
	/**
	 * Property deleter.
	 * 
	 * @param name Name of the property to delete.
	 */
	public abstract void __delete(String name);
	
	/**
	 * Indicate property not found to caller. This unique
	 * object is produced by __get() in case the property
	 * lookup failed.
	 */
	public static final Object PROPERTY_NOT_FOUND = new Object();	
	
	/**
	 * Indicate property not declared to caller. This unique
	 * object is produced by __get() in case the property
	 * is explicitly known to the current class but not 
	 * yet available/assigned
	 */
	public static final Object PROPERTY_NOT_DECLARED = new Object();	
	
}
