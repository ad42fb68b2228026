package dw.system;

import com.dralelor.core.script.capi.LogCallBack;
import com.dralelor.core.script.capi.adapter.API;
import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.internal.engine.ScriptContext;

import java.text.MessageFormat;

import org.mozilla.javascript.Context;

/**
 * Provides different log levels and associated methods to write custom or exception messages to the corresponding log file.
 */
public class Logger extends API
{
	/**
	 * Returns null outside a script context. Every method below then does nothing, returns false
	 * or returns null.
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
	
	private Logger()
	{
	}
	
	/**
	 * Adds the given message to the error log. If arguments are given, the
	 * message is formatted with MessageFormat, so a placeholder such as '{0}'
	 * is replaced by the string value of the corresponding argument.
	 *
	 * @param msg The message to log.
	 * @param args Optional replacement values for the placeholders.
	 */
	public static void error( String msg, Object ...args )
	{		
		LogCallBack log = getLog();
		if ( log != null )
		{
			// Without arguments the text is logged verbatim. With arguments MessageFormat treats
			// quotes and braces as syntax: "it's {0}" with arg "x" comes out as "its {0}".
			if ( args == null || args.length == 0 )
			{
				log.error( msg );
			}
			else
			{
				// The conversion runs on the same array that is then formatted. Any return value
				// is not used.
				AdapterFactory.convertToAPI(args);
				log.error( MessageFormat.format( msg, args ) );
			}
		}
	}
	
	/**
	 * Checks whether the level is set for the error category. If it is not set, indicates that the level is disabled.
	 */
	public static boolean isErrorEnabled()
	{
		LogCallBack log = getLog();
		// Stays false when there is no script context, so callers don't need a null check.
		boolean isEnabled = false;
		
		if ( log != null )
			isEnabled = log.isErrorEnabled();
		
		return isEnabled;
	}

	/**
	 * Adds the given message to the warn log. If arguments are given, the
	 * message is formatted with MessageFormat, so a placeholder such as '{0}'
	 * is replaced by the string value of the corresponding argument.
	 *
	 * @param msg The message to log.
	 * @param args Optional replacement values for the placeholders.
	 */
	public static void warn(String msg, Object ...args)
	{
		LogCallBack log = getLog();
		if ( log != null )
		{
			if ( args == null || args.length == 0 )
			{
				// Same rule as error: placeholders are only interpreted when at least one argument
				// is given.
				log.warn( msg );
			}
			else
			{
				AdapterFactory.convertToAPI(args);
				log.warn( MessageFormat.format( msg, args ) );
			}
		}
	}

	/**
	 * Checks whether the level is set for the warn category. If it is not set, indicates that the level is disabled.
	 */
	public static boolean isWarnEnabled()
	{
		LogCallBack log = getLog();
		boolean isEnabled = false;

		if ( log != null )
			isEnabled = log.isWarnEnabled();

		return isEnabled;
	}

	/**
	 * Adds the given message to the info log. If arguments are given, the
	 * message is formatted with MessageFormat, so a placeholder such as '{0}'
	 * is replaced by the string value of the corresponding argument.
	 *
	 * @param msg The message to log.
	 * @param args Optional replacement values for the placeholders.
	 */
	public static void info(String msg, Object ...args)
	{
		LogCallBack log = getLog();
		if ( log != null )
		{
			if ( args == null || args.length == 0 )
			{
				log.info( msg );
			}
			else
			{
				AdapterFactory.convertToAPI(args);
				log.info( MessageFormat.format( msg, args ) );
			}
		}
	}

	/**
	 * Checks whether the level is set for the info category. If it is not set, indicates that the level is disabled.
	 */
	public static boolean isInfoEnabled()
	{
		LogCallBack log = getLog();
		boolean isEnabled = false;

		if ( log != null )
			isEnabled = log.isInfoEnabled();

		return isEnabled;
	}

	/**
	 * Adds the given message to the debug log. If arguments are given, the
	 * message is formatted with MessageFormat, so a placeholder such as '{0}'
	 * is replaced by the string value of the corresponding argument.
	 *
	 * @param msg The message to log.
	 * @param args Optional replacement values for the placeholders.
	 */
	public static void debug(String msg, Object ...args)
	{
		LogCallBack log = getLog();
		if ( log != null )
		{
			if ( args == null || args.length == 0 )
			{
				log.debug( msg );
			}
			else
			{
				AdapterFactory.convertToAPI(args);
				log.debug( MessageFormat.format( msg, args ) );
			}
		}
	}

	/**
	 * Checks whether the level is set for the debug category. If it is not set, indicates that the level is disabled.
	 */
	public static boolean isDebugEnabled()
	{
		LogCallBack log = getLog();
		boolean isEnabled = false;

		if ( log != null )
			isEnabled = log.isDebugEnabled();

		return isEnabled;
	}

	/**
	 * Retrieves the root logger.
	 */
	public static Log getRootLogger() {
		// Returns null outside a script context, so callers must check before logging through the
		// result.
		LogCallBack log = getLog();
		if ( log != null )
		    return Log.Factory.instance.wrap(log.getRootLogger());
		
		return null;
	}

	/**
	 * Specifies a logger object that is used to write messages to a log file.
	 *
	 * @param category The logger to use.
	 */
	public static Log getLogger( String category )
	{
		// The returned wrapper is new on each call. The category name is passed to the callback
		// unchanged.
		LogCallBack log = getLog();
		if ( log != null )
			return Log.Factory.instance.wrap(log.getLogger( category ));
		
		return null;
	}
	
	/**
	 * Retrieves a logger with the given file name prefix and category.
	 * 
	 * @param fileNamePrefix The prefix to use for the name of the log file.
	 * @param category The logger to use.
	 */
	public static Log getLogger( String fileNamePrefix, String category )
	{
		// Same null rule as the other getters. The prefix and category are handed to the callback
		// as given.
		LogCallBack log = getLog();
		if ( log != null )
		    return Log.Factory.instance.wrap(log.getLogger( fileNamePrefix, category ));
		
		return null;
	}	
}
