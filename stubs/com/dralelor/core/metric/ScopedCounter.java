// Stand-in for the platform's scoped counter: a counter that lives as long as its (activity scoped) bean.
package com.dralelor.core.metric;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A counter for one scope, e.g. the web service calls of one activity ({@code api.webserviceCallsPerPage}).
 */
public class ScopedCounter
{
    private final AtomicInteger count = new AtomicInteger();

    /**
     * @return the count after the increment
     */
    public int inc()
    {
        return count.incrementAndGet();
    }

    public int get()
    {
        return count.get();
    }
}
