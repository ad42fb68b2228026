/*
 * Collects script profiler frames into a map keyed by frame, merging repeated frames, and reports
 * them sorted by own, total, average own or average total time. The constructor creates the
 * ScriptProfiler and passes it this controller. add merges each frame into result until 20000
 * distinct frames are held or 15 minutes have passed since construction or the last clear. clear
 * empties both the profiler and the map and restarts that clock. The string reports sort in
 * descending order and print at most 40 entries.
 */
package com.dralelor.core.script.internal.profiler;

import com.dralelor.core.script.profiler.ScriptProfileEntry;
import com.dralelor.core.script.profiler.ScriptProfilerController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptProfilerControllerImpl implements ScriptProfilerController
{
	/**
	 * Each first-seen frame is stored as both key and value, so a frame is itself a
	 * ScriptProfileEntry; the cast in add relies on this.
	 */
	public final ConcurrentHashMap<ScriptProfiler.ScriptProfilerFrame, ScriptProfileEntry> result = new ConcurrentHashMap<ScriptProfiler.ScriptProfilerFrame, ScriptProfileEntry>();

	private final ScriptProfiler profiler;
	private long startTime = System.currentTimeMillis();

	private static final long MAX_SCRIPT_PROFILER_FRAME_COUNT = 20000;
	/**
	 * Fifteen minutes in milliseconds, 900000, measured from startTime.
	 */
	private static final long MAX_SCRIPT_PROFILER_RUN_TIME = 15 * 60 * 1000L;
	private static final int MAX_ENTRIES = 40;

	public ScriptProfilerControllerImpl()
	{
		this.profiler = new ScriptProfiler(this);
	}

	public ScriptProfiler getScriptProfiler()
	{
		return profiler;
	}

	public void clear()
	{
		profiler.clear();
		result.clear();
		startTime = System.currentTimeMillis();
	}

	@Override
	public boolean isMaxRuntimeExceeded()
	{
		final long current = System.currentTimeMillis();
		return (current - startTime) > MAX_SCRIPT_PROFILER_RUN_TIME;
	}

	@Override
	public boolean isMaxFrameCountExceeded()
	{
		return result.size() >= MAX_SCRIPT_PROFILER_FRAME_COUNT;
	}

	public void add(ScriptProfiler.ScriptProfilerFrame frame)
	{
		// Once either limit is reached, the early return drops every frame, including merges into
		// frames already recorded, until clear is called.
		ScriptProfiler.ScriptProfilerFrame captured = (ScriptProfiler.ScriptProfilerFrame) result.get(frame);
		if (isMaxFrameCountExceeded() || isMaxRuntimeExceeded())
		{
			return;
		}

		if (captured == null)
		{
			captured = frame;
			// Later equal frames are merged into this first instance rather than replacing it.
			result.put(captured, captured);
		}
		else
		{
			captured.add(frame);
		}
	}

	@Override
	public void resetProfiler()
	{
		clear();
	}

	@Override
	public String getResultByOwnTimeAsString()
	{
		return profilerResultToString(getResultByOwnTime(false));
	}

	@Override
	public String getResultByTotalTimeAsString()
	{
		return profilerResultToString(getResultByTotalTime(false));
	}

	@Override
	public String getResultByAverageTotalTimeAsString()
	{
		return profilerResultToString(getResultByAverageTotalTime(false));
	}

	@Override
	public String getResultByAverageOwnTimeAsString()
	{
		return profilerResultToString(getResultByAverageOwnTime(false));
	}

	private static String profilerResultToString(Collection<ScriptProfileEntry> result)
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("[Location]: [hits], [avg. own time], [avg. total time], [own time], [total time]\n\n");
		// Counts down the entries still allowed in the report.
		int n = MAX_ENTRIES;
		for (final ScriptProfileEntry entry : result)
		{
			builder.append(entry.toLogString());
			// With 41 entries, n reaches 0 after the 40th is printed and 41 > 40, so the marker is
			// added and the loop stops; with exactly 40, all of them print with no marker.
			if (--n <= 0 && result.size() > MAX_ENTRIES)
			{
				builder.append("\n... more ...");
				break;
			}
		}

		return builder.toString();
	}

	@Override
	public List<ScriptProfileEntry> getResultByOwnTime(boolean ascending)
	{
		return getSortedResult(new GetF<Long>()
		{
			@Override
            public Long get(ScriptProfileEntry entry)
			{
				return entry.getOwnTime();
			}
		}, ascending);
	}

	@Override
	public List<ScriptProfileEntry> getResultByTotalTime(boolean ascending)
	{
		return getSortedResult(new GetF<Long>()
		{
			@Override
            public Long get(ScriptProfileEntry entry)
			{
				return entry.getTotalTime();
			}
		}, ascending);
	}

	@Override
	public List<ScriptProfileEntry> getResultByAverageTotalTime(boolean ascending)
	{
		return getSortedResult(new GetF<Long>()
		{
			@Override
            public Long get(ScriptProfileEntry entry)
			{
				return entry.getAverageTotalTime();
			}
		}, ascending);
	}

	@Override
	public List<ScriptProfileEntry> getResultByAverageOwnTime(boolean ascending)
	{
		return getSortedResult(new GetF<Long>()
		{
			@Override
            public Long get(ScriptProfileEntry entry)
			{
				return entry.getAverageOwnTime();
			}
		}, ascending);
	}

	private <N extends Number> List<ScriptProfileEntry> getSortedResult(final GetF<N> getF, final boolean ascending)
	{
		final ArrayList<ScriptProfileEntry> sorted = new ArrayList<ScriptProfileEntry>(this.result.values());
		Collections.sort(sorted, new Comparator<ScriptProfileEntry>()
		{
			@Override
			public int compare(ScriptProfileEntry o1, ScriptProfileEntry o2)
			{
				// Compares the selected values by subtraction; for descending order the sign is
				// flipped before the sign is mapped to -1 or 1.
				long c = getF.get(o1).longValue() - getF.get(o2).longValue();
				if (!ascending)
				{
					c = -c;
				}
				if (c < 0)
				{
					return -1;
				}
				else if (c > 0)
				{
					return 1;
				}
				else
				{
					// Equal values fall back to location order, so entries with equal times still
					// come out in a fixed order.
					return o1.getLocation().compareTo(o2.getLocation());
				}
			}
		});

		return sorted;
	}


	/**
	 * Chooses which numeric field of an entry getSortedResult sorts by.
	 */
	static interface GetF<T extends Number>
	{
		public T get(ScriptProfileEntry entry);
	}


}
