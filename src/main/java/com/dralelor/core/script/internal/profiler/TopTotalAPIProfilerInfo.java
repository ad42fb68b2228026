package com.dralelor.core.script.internal.profiler;

import java.util.Collection;
import java.util.Comparator;

import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * {@code TopTotalAPIProfilerInfo} provides info about API calls with the 
 * longest execution time.
 */
@ManagedResource(
    objectName = "dralelor:category=api,name=TopTotalAPIProfilerInfo",
    description = TopTotalAPIProfilerInfo.MX_BEAN_DESCRIPTION
)
public class TopTotalAPIProfilerInfo extends AbstractAPIProfilerInfo {
	
	static final String MX_BEAN_DESCRIPTION = "Top API call based on total execution time.";
	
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
		return "TOTAL";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Collection<APIProfiler.TimingRecord> filter(Collection<APIProfiler.TimingRecord> timings) 
	{
		// sort and cut to top N entries (according to sorting) 
		return top(sort(timings, new Comparator<APIProfiler.TimingRecord>() 
		{
			@Override
            public int compare(APIProfiler.TimingRecord tr1, APIProfiler.TimingRecord tr2) 
			{
				// Orders ascending by total microseconds. Long.signum reduces the long difference
				// to -1, 0 or 1 so it fits the int result. Equal totals are ordered by name to
				// keep repeated reports consistent.
				int cmp = Long.signum(tr1.getTotalTimeMicro() - tr2.getTotalTimeMicro());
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
