package com.dralelor.core.script.capi;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Callback interface for script logging.
 */
public interface LogCallBack
{
	/**
	 * Log TRACE level message (default string message).
	 * 
	 * @param theMessage message body.
	 * 
	 */
	public void trace(String theMessage);

	/**
	 * Log DEBUG level message (default string message).
	 * 
	 * @param theMessage  message body.
	 * 
	 */
	public void debug(String theMessage);
	
	/**
	 * Log INFO level message (default string message).
	 * 
	 * @param theMessage  message body.
	 */
    public void info(String theMessage);

    /**
	 * Log WARN level message (default string message).
     * 
	 * @param theMessage  message body.
	 */
    public void warn(String theMessage);

    /**
	 * Log ERROR level message (default string message).
     * 
	 * @param theMessage  message body.
	 */
    public void error(String theMessage);

    /**
	 * Check if INFO level is enabled
     * 
     */
    public boolean isInfoEnabled();

    /**
	 * Check if DEBUG level is enabled
     * 
     */
    public boolean isDebugEnabled();

    /**
	 * Check if ERROR level is enabled
     * 
     */
    public boolean isErrorEnabled();

    /**
	 * Check if WARN level is enabled
     * 
     */
    public boolean isWarnEnabled();

    /**
     * Get the logger for a category.
     * 
     * @param category
     * @return theLogger .{@Logger}
     */
    public Logger getLogger(String category);

    /**
     * Get the logger for a log type and class name.
     * 
     * @param logType
     * @param className
     * @return theLogger .{@Logger}
     */
    public Logger getLogger(String logType, String className);

    /**
	 * Log output implementation.
     * 
     * @param thelogger
     *            .{@Logger}
     * @param theLevel
     *            {@link Level}
     * @param message
     *            message as string.
     * @param args
     *            Object as arguments.
     */
    public void logMessage(Logger thelogger, Level theLevel, String message, Object... args);

    /**
     * Get the root logger.
     * 
     * @return Log category.
     *         {@Logger}
     */
    public Logger getRootLogger();
}
