package com.dralelor.core.script.capi.adapter;

import dw.util.Iterator;

import java.lang.reflect.Array;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Helper class implementing the empty(x) check for script values.
 */
public class EmptyUtil
{
	/**
	 * Unrecognised values, such as numbers, booleans or an empty java.util.Map, count as not
	 * empty. The Iterator check only calls hasNext, so it consumes nothing.
	 */
	public static boolean empty(Object arg)
	{
		// undefined/null
		if (arg == null)
			return true;
		// java type shortcuts, keeps that code compact ;-)
		else if (arg instanceof String)
			return ((String)arg).length() == 0;
		else if (arg.getClass().isArray())
			return java.lang.reflect.Array.getLength(arg) == 0;
		else if (arg instanceof Iterator)
			return !((Iterator)arg).hasNext();
		else if (arg instanceof CollectionSupport)
			return ((CollectionSupport)arg).__empty();
		//Scriptable undefined
		else if ((arg instanceof Undefined) || (arg == Scriptable.NOT_FOUND))
			return true;
		// JavsScript shortcuts, checks are expensive
		else if (arg instanceof org.mozilla.javascript.NativeArray)
			return ((NativeArray)arg).getLength() == 0;
		// tunnel through native java
		else if (arg instanceof NativeJavaObject)
		{
			// now, java space
			Object jarg = ((NativeJavaObject)arg).unwrap();
			// Inside a NativeJavaObject only Object[] counts as an array. A wrapped primitive
			// array falls through and counts as not empty.
			if (jarg instanceof Object[])
				return ((Object[])jarg).length == 0;
			else if (jarg instanceof String)
				return ((String)jarg).length() == 0;
			else if (jarg instanceof Iterator)
				return !((Iterator)jarg).hasNext();
			else if (jarg instanceof CollectionSupport)
				return ((CollectionSupport)jarg).__empty();
		}
		
		return false;
	}
	
}
