// Stand-in for the platform's quotas: a named limit checked against the setting of kernel.quotaConfig for the
// activity type of the current thread.
package com.dralelor.kernel.quota;

import com.dralelor.core.activity.Activity;
import com.dralelor.core.activity.ActivityType;
import com.dralelor.kernel.Kernel;
import com.dralelor.kernel.logging.KernelLogger;
import com.dralelor.kernel.quota.config.LimitSetting;
import com.dralelor.kernel.quota.config.QuotaConfig;
import com.dralelor.kernel.quota.config.QuotaConfigException;
import com.dralelor.kernel.quota.config.QuotaExceedAction;
import com.dralelor.kernel.quota.config.QuotaSetting;
import com.dralelor.kernel.spring.Beans;

import org.apache.log4j.Logger;

/**
 * A quota. {@link #get(String)} may be called before the kernel boots: the setting is looked up in
 * {@code kernel.quotaConfig} at each check. Without a booted kernel nothing is checked. The limit is the one of the
 * current activity type (else {@link ActivityType#DEFAULT}); a value above it is logged ({@link QuotaExceedAction#warn},
 * the check answers false) or refused with a {@link QuotaExceededException} ({@link QuotaExceedAction#enforce}).
 */
public final class Quota
{
    private static final Logger log = KernelLogger.getSystemLogger(Quota.class);

    private final String name;

    private final QuotaSetting setting;

    private Quota(String name, QuotaSetting setting)
    {
        this.name = name;
        this.setting = setting;
    }

    /**
     * @return the quota of the id in {@code kernel.quotaConfig}
     */
    public static Quota get(String name)
    {
        return new Quota(name, null);
    }

    /**
     * @return the quota of the setting, or null when the setting is null
     */
    public static Quota get(QuotaSetting setting)
    {
        return setting == null ? null : new Quota(setting.getId(), setting);
    }

    /**
     * @return true within the limit; false when past it and the action is warn
     * @throws QuotaExceededException
     *             past the limit of an enforced quota
     */
    public boolean check(int value)
    {
        return check(value, currentType());
    }

    public boolean check(int value, ActivityType type)
    {
        final QuotaSetting s = setting();
        final LimitSetting limit = s == null ? null : s.getLimit(type);
        if (limit == null || value <= limit.getLimit())
        {
            return true;
        }
        return exceeded(s, "Quota " + name + " exceeded: limit " + limit.getLimit() + ", value " + value
                        + " (activity type " + type.getName() + ")");
    }

    /**
     * @return whether the quota only enables or disables (a boolean limit) for the activity type
     */
    public boolean isBoolean(ActivityType type)
    {
        final LimitSetting limit = limit(type);
        return limit != null && limit.isBoolean();
    }

    /**
     * Checks that the quota enables the use (limit true, or above 0) for the current activity type.
     */
    public void checkEnabled()
    {
        checkEnabled(currentType());
    }

    public void checkEnabled(ActivityType type)
    {
        final QuotaSetting s = setting();
        final LimitSetting limit = s == null ? null : s.getLimit(type);
        if (limit != null && limit.getLimit() <= 0)
        {
            exceeded(s, "Quota " + name + " exceeded: not enabled (limit " + limit + ") for activity type "
                            + type.getName());
        }
    }

    private boolean exceeded(QuotaSetting s, String message)
    {
        if (s.getAction() == QuotaExceedAction.warn)
        {
            log.warn(message);
            return false;
        }
        throw new QuotaExceededException(name, message);
    }

    private LimitSetting limit(ActivityType type)
    {
        final QuotaSetting s = setting();
        return s == null ? null : s.getLimit(type);
    }

    /**
     * @return the setting, or null when no kernel is booted
     */
    private QuotaSetting setting()
    {
        if (setting != null)
        {
            return setting;
        }
        final QuotaConfig config = (QuotaConfig) Beans.findBean(QuotaConfig.BEAN_NAME);
        if (config == null)
        {
            return null;
        }
        final QuotaSetting s = config.getQuotaSetting(name);
        if (s == null)
        {
            throw new QuotaConfigException("No setting for quota " + name + " in " + QuotaConfig.BEAN_NAME);
        }
        return s;
    }

    private static ActivityType currentType()
    {
        final Activity activity = Kernel.isBooted() ? Kernel.getInstance().getCurrentActivity() : null;
        return activity == null ? ActivityType.DEFAULT : activity.getType();
    }
}
