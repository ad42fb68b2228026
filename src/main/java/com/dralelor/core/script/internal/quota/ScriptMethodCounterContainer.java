package com.dralelor.core.script.internal.quota;

import com.dralelor.core.metric.ScopedCounter;
import com.dralelor.core.scopes.AbstractScopeAware;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Script method call counter container.
 */
public class ScriptMethodCounterContainer extends AbstractScopeAware
{
	private final Map<String, ScopedCounter> counterMap = Collections.synchronizedMap(new HashMap<String, ScopedCounter>());
	
	/**
	 * Get call counter from container. If counter not exist, create one.
	 * 
	 * @param name
	 *            The counter name.
	 * @return call counter.
	 */
	public ScopedCounter getCounter(String name)
	{
		// Counters are created lazily on first use of a name.
		ScopedCounter counter = counterMap.get(name);
		if (counter == null)
		{
			counter = new ScopedCounter();
			counterMap.put(name, counter);
		}
		return counter;
	}

	/**
	 * reset container 
	 */
	public void reset()
	{
		// After a reset the next getCounter call creates a fresh counter. Counters handed out
		// earlier are no longer held here.
		counterMap.clear();
	}

}
