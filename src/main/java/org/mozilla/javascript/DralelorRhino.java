/*
 * Declares a replaceable, process-wide hook object for error naming and properties, deprecation
 * reports, name visibility, non-null parameter flags and API timing. A no-op implementation is
 * installed until setInstance swaps it. Static helpers find the source position from the current
 * script stack and let a scope's reflection class cache be copied, preloaded or cleared, so a
 * filled table can be reused by another scope.
 */
package org.mozilla.javascript;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class DralelorRhino
{
	/**
	 * One static field shared by every caller; it starts as the no-op implementation, so
	 * getInstance returns a usable object unless setInstance was given null.
	 */
	private static DralelorRhino instance = new DralelorRhinoNil();

	public static DralelorRhino getInstance()
	{
		return instance;
	}

	public static void setInstance(DralelorRhino dr)
	{
		instance = dr;
	}

	abstract public boolean reportAmbigousLabel();
	abstract public boolean eq( Object x, Object y );
	abstract public String getErrorName( Throwable javaException );
	abstract public void setErrorProperties( Scriptable errorObject, Throwable javaException );
	abstract public void reportUseOfDeprecatedFunction( String function );
	abstract public void reportUseOfDeprecatedMethod( Method method );
	abstract public void reportUseOfDeprecatedConstructor( Constructor<?> ctor );
	abstract public void reportUseOfDeprecatedField( Class<?> clazz, String fieldname );
	abstract public void reportGeneralDeprecation( String msg );
	abstract public String getPublicNameAndVersionVisibility( AccessibleObject aobj, String name );
	abstract public boolean[] getNonNullFlags( Method method );
	abstract public boolean[] getNonNullFlags( Constructor<?> ctor );
	abstract public boolean isAPIProfilingEnabled();
	abstract public void measureAPI( Method method, long duration );
	abstract public void measureAPI( Constructor<?> ctor, long duration );

	/**
	 * Delegates to Context; linep is an output array whose first slot receives the line number,
	 * while the source name is returned.
	 */
	public static String getSourcePositionFromStack( int[] linep )
	{
		return Context.getSourcePositionFromStack( linep );
	}

	/**
	 * Copies the entries into a new HashMap, so later changes to the scope's cache leave the
	 * returned table unchanged; the JavaMembers values themselves are shared, not copied.
	 */
	public static Object getClassTableCopy( Scriptable scope )
	{
		ClassCache cc = ClassCache.get( scope );
		HashMap<Class<?>, JavaMembers> ct = new HashMap<Class<?>, JavaMembers>();
		ct.putAll( cc.getClassCacheMap() );
		return ct;
	}

	/**
	 * Only fills an empty cache, so a scope that already reflected some classes keeps its own
	 * entries; map must be a HashMap, such as one from getClassTableCopy, or the cast throws
	 * ClassCastException.
	 */
	public static void fillClassTable( Scriptable scope, Object map )
	{
		ClassCache cache = ClassCache.get( scope );
		if ( cache.getClassCacheMap().size() == 0 )
		{
			cache.getClassCacheMap().putAll( (HashMap)map );
		}
	}

	public static void clearClassCache( Scriptable scope )
	{
		ClassCache.get( scope ).clearCaches();
	}

	/**
	 * Default hooks: reports nothing, eq answers false for every pair, every Java error is named
	 * "JavaException", names pass through unchanged, and null means no non-null flags are known.
	 */
	public static class DralelorRhinoNil extends DralelorRhino
	{
		public boolean reportAmbigousLabel()
		{
			return false;
		}
		public boolean eq( Object x, Object y )
		{
			return false;
		}
		public String getErrorName( Throwable javaException )
		{
			return "JavaException";
		}
		public void setErrorProperties( Scriptable errorObject, Throwable javaException ) { }
		public void reportUseOfDeprecatedFunction( String function ) { }
		public void reportUseOfDeprecatedMethod( Method method ) { }
		public void reportUseOfDeprecatedConstructor( Constructor<?> ctor ) { }
		public void reportUseOfDeprecatedField( Class<?> clazz, String fieldname) { }
		public void reportGeneralDeprecation( String msg ) { }
		public String getPublicNameAndVersionVisibility( AccessibleObject aobj, String name )
		{
			return name;
		}
		public boolean[] getNonNullFlags( Method method )
		{
			return null;
		}
		public boolean[] getNonNullFlags( Constructor<?> ctor )
		{
			return null;
		}

		public boolean isAPIProfilingEnabled()
		{
			return false;
		}
		public void measureAPI( Method method, long duration ) { }
		public void measureAPI( Constructor<?> ctor, long duration ) { }
	}
}
