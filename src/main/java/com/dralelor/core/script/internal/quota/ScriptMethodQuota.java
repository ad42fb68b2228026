package com.dralelor.core.script.internal.quota;

import com.dralelor.core.activity.ActivityType;
import com.dralelor.core.metric.ScopedCounter;
import com.dralelor.core.script.annotations.ScriptLimit;
import com.dralelor.core.script.annotations.ScriptQuota;
import com.dralelor.core.script.annotations.ScriptQuotaRef;
import com.dralelor.kernel.Kernel;
import com.dralelor.kernel.quota.Quota;
import com.dralelor.kernel.quota.config.LimitSetting;
import com.dralelor.kernel.quota.config.QuotaConfig;
import com.dralelor.kernel.quota.config.QuotaConfigException;
import com.dralelor.kernel.quota.config.QuotaSetting;
import com.dralelor.kernel.spring.BeanRef;
import com.dralelor.kernel.spring.Beans;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.DralelorRhinoQuota;

/**
 * Script method quota implementation.
 * <p>
 * Currently one quota metric is defined, number of calls (of this method). With a ScriptQuotaRef the
 * QuotaSetting for this method must exist, or a QuotaConfigException will be thrown at definition time.
 */
public class ScriptMethodQuota implements DralelorRhinoQuota.ScriptCallQuota
{
	/**
	 * Looked up by bean name when checkCall runs. Counters are keyed by quota name, so members
	 * sharing a quota name share one count.
	 */
	private final BeanRef<ScriptMethodCounterContainer> methodCounters = new BeanRef<ScriptMethodCounterContainer>(
	        "script.methodCounterContainer");
	private final String name;
	private String location;
	private QuotaSetting quotaSetting;
	private Quota quota;

	
	/**
	 * ScriptQuota annotation was used.
	 */
	public ScriptMethodQuota(Member member, ScriptQuota scriptQuota)
	{
		String memberName;
		if (member instanceof Constructor)
		{
			// A constructor's name is already its class's fully qualified name, so the declaring
			// class is not prepended, e.g. "com.x.Foo(String,int)".
			memberName = member.getName() + typeString(((Constructor<?>) member).getParameterTypes());
		}
		else
		{
			memberName = member.getDeclaringClass().getName() + '.' + member.getName()
			        + typeString(((Method) member).getParameterTypes());
		}

		location = memberName;
		// The quota setting id, e.g. "api.com.x.Foo.bar(String)" for a method.
		name = "api." + memberName;

		String description = scriptQuota.description();
		if (description.length() == 0)
		{
			// Applies only when the annotation gives no description. Pipelet classes also get the
			// shorter location "Pipelet " plus the simple class name.
			if (member.getDeclaringClass().getName().contains("pipelet"))
			{
				description = "Allowed number of calls to pipelet " + member.getDeclaringClass().getSimpleName();
				location = "Pipelet " + member.getDeclaringClass().getSimpleName();
			}
			else
			{
				description = "Allowed number of calls to method " + memberName + '.';
			}
		}

		final QuotaConfig qconfig = (QuotaConfig) Beans.findBean("kernel.quotaConfig");
		// Without a quota config bean, quotaSetting stays null.
		if (qconfig != null)
		{
			quotaSetting = qconfig.getQuotaSetting(name);
			// A configured setting takes precedence. The annotation's limits, description and
			// location are used only to create a runtime setting when none exists.
			if (quotaSetting == null)
			{
				quotaSetting = buildQuotaSetting(name, scriptQuota);
				quotaSetting.setDescription(description);
				quotaSetting.addLocation(location);

				qconfig.addRuntimeQuotaSetting(quotaSetting);
			}
		}

	}

	/**
	 * ScriptQuotaRef annotation was used.
	 */
	public ScriptMethodQuota(Member member, ScriptQuotaRef scriptQuotaRef)
	{
		this.name = scriptQuotaRef.name();

		if (member instanceof Constructor)
		{
			String theName = member.getName();
			// Keeps only the simple name so the location reads like a method, e.g.
			// "com.x.Foo.Foo(String)".
			if (theName.indexOf(".") >= 0)
			{
				theName = theName.substring(theName.lastIndexOf('.') + 1);
			}
			this.location = member.getDeclaringClass().getName() + '.' + theName
			        + typeString(((Constructor<?>) member).getParameterTypes());
		}
		else
		{
			this.location = member.getDeclaringClass().getName() + '.' + member.getName()
			        + typeString(((Method) member).getParameterTypes());
			if (location.contains(".pipelet"))
			{
				location = "Pipelet " + member.getDeclaringClass().getSimpleName();
			}
		}

		final QuotaConfig qconfig = (QuotaConfig) Beans.findBean("kernel.quotaConfig");
		if (qconfig != null)
		{
			quotaSetting = qconfig.getQuotaSetting(name);
			if (quotaSetting == null)
			{
				// A reference to an unconfigured quota fails when the member is defined, not when
				// it is first called.
				throw new QuotaConfigException("ScriptQuota/ScriptQuotaRef without required quota config entry at "
				        + location);
			}
			// Several members may reference one setting, and each adds its own location.
			quotaSetting.addLocation(location);
		}
	}

	public QuotaSetting getQuotaSetting()
	{
		return this.quotaSetting;
	}

	private Quota getQuota()
	{
		// Resolved on first check and cached. A null result is not cached, so the lookup repeats
		// on later calls.
		if (quota == null)
		{
			quota = Quota.get(quotaSetting);
		}

		return quota;
	}

	/**
	 * Checked before method call against the quota for the current activity type.
	 */
	@Override
	public void checkCall()
	{
		final Quota q = getQuota();
		if (q != null)
		{
			final ActivityType atype = Kernel.getInstance().getCurrentActivity().getType();
			// Boolean quotas only test whether the call is enabled and never touch the counter.
			// Counted quotas increment first, so the checked value includes the current call: with
			// limit 3, the third call checks 3.
			if (q.isBoolean(atype))
			{
				// Check enabled for these cases
				q.checkEnabled(atype);
			}
			else
			{
				final ScriptMethodCounterContainer counters = methodCounters.get();
				final ScopedCounter counter = counters.getCounter(name);
				counter.inc();
				q.check(counter.get(), atype);
			}
		}
	}

	/**
	 * Builds the quota setting for the specified values from the specified script quota. The resulting quota setting
	 * holds the script quota's limits per activity type and its limit as default for any other activity type.
	 * 
	 * @param id
	 *            The id of the quota setting.
	 * @param squota
	 *            The script quota.
	 * @return The quota setting.
	 */
	public QuotaSetting buildQuotaSetting(String id, ScriptQuota squota)
	{
		final List<LimitSetting> limits = new ArrayList<LimitSetting>();
		for (final ScriptLimit limit : squota.limits())
		{
			final LimitSetting ls = buildLimitSetting(limit);
			limits.add(ls);
		}
		// add default limit to catch any activity types not configured explicitly
		limits.add(new LimitSetting(ActivityType.DEFAULT, squota.limit()));

		return new QuotaSetting(id, null, squota.category(), limits, squota.action());
	}

	/**
	 * Builds the limit setting for the specified script limit.
	 * 
	 * @param slimit
	 *            The script limit.
	 * @return The limit setting.
	 */
	private LimitSetting buildLimitSetting(ScriptLimit slimit)
	{
		return new LimitSetting(slimit.type(), slimit.limit());
	}

	/**
	 * Returns a (short) string for the specified method parameter types.
	 * 
	 * @param types
	 *            The parameter types.
	 * @return The type string.
	 */
	public String typeString(Class<?>[] types)
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("(");
		for (Class<?> type : types)
		{
			// The builder holds only "(" before the first type, so commas go between types only.
			// An empty array gives "()".
			if (builder.length() > 1)
			{
				builder.append(",");
			}
			builder.append(type.getSimpleName());
		}
		builder.append(")");

		return builder.toString();
	}
}
