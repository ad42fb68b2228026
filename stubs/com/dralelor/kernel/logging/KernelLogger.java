// Stand-in for the platform's logging: the system, API and custom log categories, and the deprecation log,
// all written through log4j.
package com.dralelor.kernel.logging;

import org.apache.log4j.Logger;

/**
 * Access to the platform's logs. A custom logger (from {@link #getCustomLogger(String)}) writes to the log4j category
 * {@code custom.<name>}; the API log of a class to {@code api.<class name>}.
 */
public final class KernelLogger
{
    private static final DeprecationLog deprecationLog = new DeprecationLog();

    private final Logger logger;

    private KernelLogger(Logger logger)
    {
        this.logger = logger;
    }

    public static Logger getSystemLogger(Class<?> clazz)
    {
        return Logger.getLogger(clazz);
    }

    public static Logger getSystemLogger(String name)
    {
        return Logger.getLogger(name);
    }

    public static Logger getAPILog(Class<?> clazz)
    {
        return Logger.getLogger("api." + clazz.getName());
    }

    public static KernelLogger getCustomLogger(String name)
    {
        return new KernelLogger(Logger.getLogger("custom." + name));
    }

    public static DeprecationLog getDeprecationLog()
    {
        return deprecationLog;
    }

    public void debug(Object message)
    {
        logger.debug(message);
    }

    public void info(Object message)
    {
        logger.info(message);
    }

    public void warn(Object message)
    {
        logger.warn(message);
    }
}
