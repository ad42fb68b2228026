// Stand-in for the platform's metrics registry: named counters shared by the whole process.
package com.dralelor.core.metric;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Registry of the process-wide metrics.
 */
public final class Metric
{
    private static final ConcurrentMap<String, CounterMetric> counters = new ConcurrentHashMap<String, CounterMetric>();

    private Metric()
    {
    }

    /**
     * @return the counter of the name, created on first use
     */
    public static CounterMetric getCounterMetric(String name)
    {
        return counters.computeIfAbsent(name, key -> new CounterMetric());
    }
}
