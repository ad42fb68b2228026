// Stand-in for the platform's quota configuration: the limit of a quota for one activity type.
package com.dralelor.kernel.quota.config;

import com.dralelor.core.activity.ActivityType;

import java.util.Objects;

/**
 * The limit of a quota for one activity type: a number, or for a boolean quota enabled (1) / disabled (0).
 */
public class LimitSetting
{
    private final ActivityType type;

    private final int limit;

    private final boolean bool;

    public LimitSetting(ActivityType type, int limit)
    {
        this(type, limit, false);
    }

    /**
     * A boolean limit: the quota is only enabled or not.
     */
    public LimitSetting(ActivityType type, boolean enabled)
    {
        this(type, enabled ? 1 : 0, true);
    }

    private LimitSetting(ActivityType type, int limit, boolean bool)
    {
        this.type = Objects.requireNonNull(type, "type");
        this.limit = limit;
        this.bool = bool;
    }

    public ActivityType getType()
    {
        return type;
    }

    public int getLimit()
    {
        return limit;
    }

    public boolean isBoolean()
    {
        return bool;
    }

    @Override
    public String toString()
    {
        return type.name() + ':' + (bool ? String.valueOf(limit > 0) : String.valueOf(limit));
    }
}
