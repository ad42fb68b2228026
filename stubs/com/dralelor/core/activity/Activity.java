// Stand-in for the platform's activity: one unit of work (request, job, ...) running on one thread.
package com.dralelor.core.activity;

import java.util.Objects;

/**
 * An activity, begun and ended by {@code Kernel.beginActivity} / {@code Kernel.endActivity}.
 */
public class Activity
{
    private final ActivityType type;

    private final String threadName = Thread.currentThread().getName();

    public Activity(ActivityType type)
    {
        this.type = Objects.requireNonNull(type, "type");
    }

    public ActivityType getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return "Activity[" + type.getName() + ", thread " + threadName + "]";
    }
}
