package com.dralelor.core.script.capi.adapter;

/**
 * Interface to be implemented by all objects that want to be considered
 * as collections by the scripting engine.
 */
public interface CollectionSupport
{
	/**
	 * __empty is what EmptyUtil.empty uses for these objects.
	 */
	public abstract Object[] __getIds();
	public abstract boolean __empty();
}
