/*
 * Wraps a log4j logger so that scripts can write to it. Each write method looks up the log
 * callback of the current script context and passes it the wrapped logger, the level, the message
 * and the arguments. When the thread has no current Rhino Context, the message is silently
 * dropped. The enabled checks skip the callback and ask the log4j logger directly.
 */
package dw.system;

import com.dralelor.core.script.capi.LogCallBack;
import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.internal.engine.ScriptContext;

import org.apache.log4j.Level;
import org.mozilla.javascript.Context;

/**
 * Wraps a log4j logger so that scripts can write messages to a specific logger.
 */

public class Log extends Adapter<org.apache.log4j.Logger>
{
	public static class Factory extends AdapterFactory<Log,org.apache.log4j.Logger>
	{
		public Log ctor(org.apache.log4j.Logger iobj) { return new Log(iobj); }
		public static Factory instance = new Factory();
	}
	
	/**
	 * Returns null when the current thread has no Rhino Context. The cast assumes any current
	 * Context is a ScriptContext.
	 */
	private static LogCallBack getLog()
	{
		Context cx = Context.getCurrentContext();
		if ( cx != null )
		{
			return ((ScriptContext)cx).getEnvironmentCallBack().getScriptLog();
		}
		
		return null;
	}
	
	protected Log(org.apache.log4j.Logger iobj) { super(iobj); }
	
	// allocate thread local data only once
	private static final LogNDC ndc = new LogNDC();
	
	public void debug( String msg, Object ...args)
	{
		LogCallBack log = getLog();
		if ( log != null )
			log.logMessage( impl, Level.DEBUG, msg, args );
	}
	
	/**
	 * Checks the log4j level only, so it can return true even while debug() drops messages because
	 * there is no script context.
	 */
	public boolean isDebugEnabled()
	{
		return impl.isEnabledFor(Level.DEBUG);
	}
	
	public void info( String msg, Object ...args)
	{
		LogCallBack log = getLog();
		if ( log != null )
			log.logMessage( impl, Level.INFO, msg, args );
	}
	
	public boolean isInfoEnabled()
	{
		return impl.isEnabledFor(Level.INFO);
	}
	
	public void warn( String msg, Object ...args)
	{
		LogCallBack log = getLog();
		if ( log != null )
			log.logMessage( impl, Level.WARN, msg, args );
	}
	
	public boolean isWarnEnabled()
	{
		return impl.isEnabledFor(Level.WARN);
	}
	
	public void error( String msg, Object ...args )
	{
		LogCallBack log = getLog();
		if ( log != null )
			log.logMessage( impl, Level.ERROR, msg, args );
	}
	
	public boolean isErrorEnabled()
	{
		return impl.isEnabledFor(Level.ERROR);
	}
	
	public void fatal( String msg, Object ...args )
	{
		LogCallBack log = getLog();
		if ( log != null )
			log.logMessage( impl, Level.FATAL, msg, args );
	}
	
	/**
	 * Every Log and every caller gets the same static LogNDC instance.
	 */
	public static LogNDC getNDC()
	{
		return ndc;
	}
	
}
