// Stand-in for the platform's activity types: the kinds of work (storefront request, job, ...) a thread does.
package com.dralelor.core.activity;

/**
 * The kind of an {@link Activity}; quotas may set a limit per type.
 */
public enum ActivityType
{
    /** Any activity without a type of its own; also the fallback limit of a quota. */
    DEFAULT("Default"),
    /** A storefront request. */
    STOREFRONT("Storefront"),
    /** A job run. */
    JOB("Job");

    private final String name;

    ActivityType(String name)
    {
        this.name = name;
    }

    /**
     * @return the display name of the type
     */
    public String getName()
    {
        return name;
    }
}
