// Stand-in for the platform's quota configuration (bean kernel.quotaConfig): the quota settings, read from a
// properties file on the class path, plus those added at run time.
package com.dralelor.kernel.quota.config;

import com.dralelor.core.activity.ActivityType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The quota settings. Each line of a quota file reads
 * 
 * <pre>
 * &lt;id&gt;=&lt;type&gt;:&lt;limit&gt;[,&lt;type&gt;:&lt;limit&gt;...][;action=warn|enforce][;category=&lt;text&gt;][;description=&lt;text&gt;]
 * </pre>
 * 
 * where type is an {@link ActivityType} name and limit a number, or {@code true}/{@code false} for a quota that is
 * only enabled or not. The action defaults to warn, the category to "Other".
 */
public class QuotaConfig
{
    /** Name of the kernel bean. */
    public static final String BEAN_NAME = "kernel.quotaConfig";

    private final ConcurrentMap<String, QuotaSetting> settings = new ConcurrentHashMap<String, QuotaSetting>();

    /**
     * @param resource
     *            a quota file on the class path
     */
    public QuotaConfig(String resource)
    {
        load(resource);
    }

    /**
     * Reads the settings of a quota file on the class path; they replace settings of the same id.
     */
    public void load(String resource)
    {
        final Properties props = new Properties();
        try (InputStream in = QuotaConfig.class.getClassLoader().getResourceAsStream(resource))
        {
            if (in == null)
            {
                throw new QuotaConfigException("Quota file not found on the class path: " + resource);
            }
            props.load(in);
        }
        catch (IOException e)
        {
            throw new QuotaConfigException("Cannot read quota file " + resource + ": " + e);
        }
        for (String id : props.stringPropertyNames())
        {
            putQuotaSetting(parse(id, props.getProperty(id)));
        }
    }

    /**
     * @return the setting of the id, or null
     */
    public QuotaSetting getQuotaSetting(String id)
    {
        return settings.get(id);
    }

    /**
     * Adds a setting made at run time (e.g. from a {@code @ScriptQuota}), unless one of its id exists already.
     */
    public void addRuntimeQuotaSetting(QuotaSetting setting)
    {
        settings.putIfAbsent(setting.getId(), setting);
    }

    /**
     * Adds or replaces a setting; quotas see it at their next check.
     */
    public void putQuotaSetting(QuotaSetting setting)
    {
        settings.put(setting.getId(), setting);
    }

    /**
     * Parses one line of a quota file (without the id).
     */
    public static QuotaSetting parse(String id, String spec)
    {
        final String[] sections = spec.split(";");
        final List<LimitSetting> limits = new ArrayList<LimitSetting>();
        QuotaExceedAction action = QuotaExceedAction.warn;
        String category = "Other";
        String description = null;
        try
        {
            for (String limit : sections[0].split(","))
            {
                final String[] typeAndValue = limit.split(":");
                if (typeAndValue.length != 2)
                {
                    throw new IllegalArgumentException("limit '" + limit.trim() + "' is not <type>:<value>");
                }
                final ActivityType type = ActivityType.valueOf(typeAndValue[0].trim());
                final String value = typeAndValue[1].trim();
                if (value.equals("true") || value.equals("false"))
                {
                    limits.add(new LimitSetting(type, Boolean.parseBoolean(value)));
                }
                else
                {
                    limits.add(new LimitSetting(type, Integer.parseInt(value)));
                }
            }
            for (int i = 1; i < sections.length; i++)
            {
                final int eq = sections[i].indexOf('=');
                final String key = eq < 0 ? sections[i].trim() : sections[i].substring(0, eq).trim();
                final String value = eq < 0 ? "" : sections[i].substring(eq + 1).trim();
                if (key.equals("action"))
                {
                    action = QuotaExceedAction.valueOf(value);
                }
                else if (key.equals("category"))
                {
                    category = value;
                }
                else if (key.equals("description"))
                {
                    description = value;
                }
                else
                {
                    throw new IllegalArgumentException("unknown key '" + key + "'");
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new QuotaConfigException("Malformed quota setting " + id + "=" + spec + ": " + e.getMessage());
        }
        final QuotaSetting setting = new QuotaSetting(id, null, category, limits, action);
        setting.setDescription(description);
        return setting;
    }
}
