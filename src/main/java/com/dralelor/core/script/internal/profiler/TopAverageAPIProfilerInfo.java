package com.dralelor.core.script.internal.profiler;

import java.util.Collection;
import java.util.Comparator;

import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * {@code TopAverageAPIProfilerInfo} provides info about the top execution
 * timings of API calls (according to their average execution time).
 */
@ManagedResource(
    objectName = "dralelor:category=api,name=TopAverageAPIProfilerInfo",
    description = TopAverageAPIProfilerInfo.MX_BEAN_DESCRIPTION
)
public class TopAverageAPIProfilerInfo extends AbstractAPIProfilerInfo {
	
	static final String MX_BEAN_DESCRIPTION = "Top API call based on average execution time.";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getMXBeanDescription()
	{
		return MX_BEAN_DESCRIPTION;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getTimingPropertyName() 
	{
		return "AVG";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Collection<APIProfiler.TimingRecord> filter(Collection<APIProfiler.TimingRecord> timings) 
	{
		// sort API calls by average execution time and cut to top entries
		return top(sort(timings, new Comparator<APIProfiler.TimingRecord>() 
		{
			@Override
            public int compare(APIProfiler.TimingRecord tr1, APIProfiler.TimingRecord tr2) 
			{
				// Orders ascending by average microseconds. Long.signum reduces the long
				// difference to -1, 0 or 1 so it fits the int result. Equal averages are ordered
				// by name, so repeated reports list them the same way.
				int cmp = Long.signum(tr1.getAvergageTimeMicro() - tr2.getAvergageTimeMicro());
				if (cmp == 0)
				{
					// tie-break to ensure stable results
					cmp = tr1.getName().compareTo(tr2.getName());
				}
				return cmp;
            }
		}));
	}
}
