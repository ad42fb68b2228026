// Stand-in for the platform's metrics: a named, process-wide counter.
package com.dralelor.core.metric;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A process-wide counter, obtained by {@link Metric#getCounterMetric(String)}.
 */
public class CounterMetric
{
    private final String name;

    private final AtomicLong count = new AtomicLong();

    CounterMetric(String name)
    {
        this.name = name;
    }

    public void inc()
    {
        count.incrementAndGet();
    }
}
