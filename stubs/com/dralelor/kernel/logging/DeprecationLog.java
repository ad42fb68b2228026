// Stand-in for the platform's deprecation log: records uses of deprecated API and writes each one once through log4j.
package com.dralelor.kernel.logging;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The deprecation log: each distinct report (e.g. "Use of deprecated method: dw.util.List.foo(String)") is logged once
 * at WARN to the log4j category {@code deprecation}, and kept for {@link #getReports()} (the first
 * {@value #MAX_REPORTS}).
 */
public class DeprecationLog
{
    private static final Logger log = Logger.getLogger("deprecation");

    /** The most reports kept; beyond, reports are logged each time. */
    private static final int MAX_REPORTS = 10000;

    private final Set<String> reports = new LinkedHashSet<String>();

    DeprecationLog()
    {
    }

    public void reportUseOfDeprecatedMethod(Method method)
    {
        report("Use of deprecated method: " + method.getDeclaringClass().getName() + '.' + method.getName()
                        + parameters(method.getParameterTypes()));
    }

    public void reportUseOfDeprecatedConstructor(Constructor<?> ctor)
    {
        report("Use of deprecated constructor: " + ctor.getDeclaringClass().getName()
                        + parameters(ctor.getParameterTypes()));
    }

    public void reportUseOfDeprecatedField(Class<?> clazz, String name)
    {
        report("Use of deprecated field: " + clazz.getName() + '.' + name);
    }

    public void reportUseOfDeprecatedFunction(String function)
    {
        report("Use of deprecated function: " + function);
    }

    public void reportUseOfDeprecatedClass(Class<?> clazz)
    {
        report("Use of deprecated class: " + clazz.getName());
    }

    public void reportGeneralDeprecation(String message)
    {
        report("Deprecated: " + message);
    }

    /**
     * @return the distinct reports so far, the oldest first
     */
    public synchronized List<String> getReports()
    {
        return new ArrayList<String>(reports);
    }

    private void report(String line)
    {
        final boolean isNew;
        synchronized (this)
        {
            isNew = reports.size() >= MAX_REPORTS ? !reports.contains(line) : reports.add(line);
        }
        if (isNew)
        {
            log.warn(line);
        }
    }

    private static String parameters(Class<?>[] types)
    {
        final StringBuilder builder = new StringBuilder("(");
        for (int i = 0; i < types.length; i++)
        {
            if (i > 0)
            {
                builder.append(',');
            }
            builder.append(types[i].getSimpleName());
        }
        return builder.append(')').toString();
    }
}
