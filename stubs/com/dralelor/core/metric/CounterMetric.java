// Stand-in for the platform's metrics: a process-wide counter, named by its registry.
package com.dralelor.core.metric;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A process-wide counter, obtained by {@link Metric#getCounterMetric(String)}.
 */
public class CounterMetric
{
    private final AtomicLong count = new AtomicLong();

    public void inc()
    {
        count.incrementAndGet();
    }
}
