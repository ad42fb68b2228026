/*
 * Stand-in for the platform's script log: writes the messages of scripts through log4j, to the logger
 * "script" and the loggers below it.
 */
package com.dralelor.platform;

import com.dralelor.core.script.capi.LogCallBack;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Script log over log4j.
 */
public class Log4jLogCallBack implements LogCallBack
{
    public static final String ROOT = "script";

    private final Logger root = Logger.getLogger(ROOT);

    public void trace(String theMessage)
    {
        root.trace(theMessage);
    }

    public void debug(String theMessage)
    {
        root.debug(theMessage);
    }

    public void info(String theMessage)
    {
        root.info(theMessage);
    }

    public void warn(String theMessage)
    {
        root.warn(theMessage);
    }

    public void error(String theMessage)
    {
        root.error(theMessage);
    }

    public boolean isInfoEnabled()
    {
        return root.isInfoEnabled();
    }

    public boolean isDebugEnabled()
    {
        return root.isDebugEnabled();
    }

    public boolean isErrorEnabled()
    {
        return root.isEnabledFor(Level.ERROR);
    }

    public boolean isWarnEnabled()
    {
        return root.isEnabledFor(Level.WARN);
    }

    public Logger getLogger(String category)
    {
        return Logger.getLogger(ROOT + "." + category);
    }

    public Logger getLogger(String logType, String className)
    {
        return Logger.getLogger(ROOT + "." + logType + "." + className);
    }

    public void logMessage(Logger thelogger, Level theLevel, String message, Object... args)
    {
        thelogger.log(theLevel, args == null || args.length == 0 ? message : MessageFormat.format(message, args));
    }

    public Logger getRootLogger()
    {
        return root;
    }
}
