// Stand-in for the platform's quota configuration: one quota with its limits per activity type and its action.
package com.dralelor.kernel.quota.config;

import com.dralelor.core.activity.ActivityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A quota: its id (e.g. {@code api.jsStringLength}), limits per activity type and exceed action.
 */
public class QuotaSetting
{
    private final String id;

    private final String category;

    private final List<LimitSetting> limits;

    private final QuotaExceedAction action;

    private volatile String description;

    private final Set<String> locations = Collections.synchronizedSet(new LinkedHashSet<String>());

    /**
     * @param id
     *            the quota id
     * @param unused
     *            not used by this stand-in (callers pass null)
     * @param category
     *            e.g. "Script", "Network", "Other"
     * @param limits
     *            limits per activity type; a {@link ActivityType#DEFAULT} one serves the types without their own
     * @param action
     *            what happens when a limit is exceeded
     */
    public QuotaSetting(String id, Object unused, String category, List<LimitSetting> limits, QuotaExceedAction action)
    {
        this.id = id;
        this.category = category;
        this.limits = Collections.unmodifiableList(new ArrayList<LimitSetting>(limits));
        this.action = action == null ? QuotaExceedAction.warn : action;
    }

    public String getId()
    {
        return id;
    }

    /**
     * @return the limit of the activity type, else the {@link ActivityType#DEFAULT} one, else null (no limit)
     */
    public LimitSetting getLimit(ActivityType type)
    {
        LimitSetting fallback = null;
        for (LimitSetting limit : limits)
        {
            if (limit.getType() == type)
            {
                return limit;
            }
            if (limit.getType() == ActivityType.DEFAULT)
            {
                fallback = limit;
            }
        }
        return fallback;
    }

    public QuotaExceedAction getAction()
    {
        return action;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Adds a code location that checks this quota (e.g. a script API method).
     */
    public void addLocation(String location)
    {
        locations.add(location);
    }

    @Override
    public String toString()
    {
        return id + '=' + limits + ";action=" + action;
    }
}
