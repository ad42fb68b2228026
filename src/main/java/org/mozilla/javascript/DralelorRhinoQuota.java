/*
 * Declares a replaceable hook for limiting script resources. Each quota method receives a string,
 * size or object and returns whether the operation may go ahead, and createCallQuota supplies a
 * checker for one Java method or constructor. The shared instance starts as an implementation that
 * allows everything, until setInstance replaces it.
 */
package org.mozilla.javascript;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class DralelorRhinoQuota
{
	private static DralelorRhinoQuota instance = new DralelorContextNil();

	public static DralelorRhinoQuota getInstance()
	{
		return instance;
	}

	public static void setInstance(DralelorRhinoQuota drq)
	{
		instance = drq;
	}

	/**
	 * checkCall returns nothing, so an implementation can only refuse a call by throwing.
	 */
	public static interface ScriptCallQuota
	{
		void checkCall();
	}
	abstract public boolean quotaStringLength( String string );
	abstract public boolean quotaStringConcat( String arg0, String arg1 );
	abstract public boolean quotaStringConcat( StringBuilder arg0, String arg1 );
	abstract public boolean quotaObjectSize( int argSize );
	abstract public boolean quotaArraySize( int argSize );
	abstract public boolean quotaXMLfromString( int argSize );
	abstract public boolean quotaXMLSize( int argSize );
	abstract public void quotaEval();
	abstract public boolean quotaObjectCreate( Scriptable obj );
	abstract public ScriptCallQuota createCallQuota( Constructor<?> ctor );
	abstract public ScriptCallQuota createCallQuota( Method method );

	/**
	 * Permissive default: every quota check returns true, quotaEval does nothing, and
	 * createCallQuota returns null, so code using it must accept having no call checker.
	 */
	public static class DralelorContextNil extends DralelorRhinoQuota
	{
		public boolean quotaStringLength( String string )
		{
			return true;
		}
		public boolean quotaStringConcat( String arg0, String arg1 )
		{
			return true;
		}
		public boolean quotaStringConcat( StringBuilder arg0, String arg1 )
		{
			return true;
		}
		public boolean quotaObjectSize( int argSize )
		{
			return true;
		}
		public boolean quotaArraySize( int argSize )
		{
			return true;
		}
		public boolean quotaXMLfromString( int argSize )
		{
			return true;
		}
		public boolean quotaXMLSize( int argSize )
		{
			return true;
		}
		public void quotaEval() { }
		public boolean quotaObjectCreate( Scriptable obj )
		{
			return true;
		}
		public ScriptCallQuota createCallQuota( Constructor<?> ctor )
		{
			return null;
		}
		public ScriptCallQuota createCallQuota( Method method )
		{
			return null;
		}
	}
}
