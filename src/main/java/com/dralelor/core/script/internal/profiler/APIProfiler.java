package com.dralelor.core.script.internal.profiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Times the calls scripts make to the Java API. Each script context has its own profiler (see
 * {@code ScriptContextFactory}); it merges its timings into a table shared by all contexts when the context is
 * released. On when the system property {@value #ENABLED_PROPERTY} is "true".
 */
public class APIProfiler
{
	public static final String ENABLED_PROPERTY = "dralelor.script.apiprofiler";

	private static volatile boolean enabled = Boolean.getBoolean(ENABLED_PROPERTY);

	/**
	 * The timings of all contexts, guarded by itself.
	 */
	private static final Map<String, TimingRecord> allTimings = new HashMap<String, TimingRecord>();

	/**
	 * The timings of this context, used by its thread only.
	 */
	private final Map<String, TimingRecord> timings = new HashMap<String, TimingRecord>();

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static void setEnabled(boolean flag)
	{
		enabled = flag;
	}

	/**
	 * Records a call that has just ended.
	 * 
	 * @param name the method or constructor called
	 * @param start {@link System#nanoTime()} when the call began
	 */
	public void measure(String name, long start)
	{
		final long duration = System.nanoTime() - start;
		TimingRecord record = timings.get(name);
		if (record == null)
		{
			record = new TimingRecord(name);
			timings.put(name, record);
		}
		record.add(1, duration);
	}

	/**
	 * Moves the timings of this context into the shared table.
	 */
	public void merge()
	{
		synchronized (allTimings)
		{
			for (final TimingRecord record : timings.values())
			{
				TimingRecord all = allTimings.get(record.name);
				if (all == null)
				{
					all = new TimingRecord(record.name);
					allTimings.put(record.name, all);
				}
				all.add(record.count, record.totalTime);
			}
		}
		timings.clear();
	}

	/**
	 * @return a copy of the timings merged so far
	 */
	public static Collection<TimingRecord> getTimingRecords()
	{
		final Collection<TimingRecord> copy = new ArrayList<TimingRecord>();
		synchronized (allTimings)
		{
			for (final TimingRecord record : allTimings.values())
			{
				final TimingRecord recordCopy = new TimingRecord(record.name);
				recordCopy.add(record.count, record.totalTime);
				copy.add(recordCopy);
			}
		}
		return copy;
	}

	/**
	 * The calls of one method or constructor: how many and how long (kept in nanoseconds).
	 */
	public static class TimingRecord
	{
		private final String name;
		private long count;
		private long totalTime;

		TimingRecord(String name)
		{
			this.name = name;
		}

		void add(long count, long time)
		{
			this.count += count;
			this.totalTime += time;
		}

		public String getName()
		{
			return name;
		}

		public long getCount()
		{
			return count;
		}

		public long getTotalTimeMicro()
		{
			return totalTime / 1000;
		}

		public long getAvergageTimeMicro()
		{
			return count == 0 ? 0 : totalTime / count / 1000;
		}
	}
}
