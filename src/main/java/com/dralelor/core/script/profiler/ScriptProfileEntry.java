package com.dralelor.core.script.profiler;

/**
 * The profiling result of one script location (a function or a top-level script): how often it ran and how long it
 * took. All times are in microseconds.
 */
public interface ScriptProfileEntry
{
	/**
	 * @return the location, "cartridge:file:line (function)"
	 */
	public String getLocation();

	/**
	 * @return how often the location was run
	 */
	public long getHits();

	/**
	 * @return the time spent in the location itself, without the time of the calls it made
	 */
	public long getOwnTime();

	/**
	 * @return the time spent in the location including the time of the calls it made
	 */
	public long getTotalTime();

	/**
	 * @return own time per hit
	 */
	public long getAverageOwnTime();

	/**
	 * @return total time per hit
	 */
	public long getAverageTotalTime();

	/**
	 * @return "location: hits, avg. own time, avg. total time, own time, total time" and a line break
	 */
	public String toLogString();
}
