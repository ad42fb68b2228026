package com.dralelor.core.script.profiler;

import java.util.List;

/**
 * Access to the results of the script profiler.
 */
public interface ScriptProfilerController
{
	/**
	 * @return whether the profiler has run longer than it may and records no more
	 */
	public boolean isMaxRuntimeExceeded();

	/**
	 * @return whether the profiler holds as many locations as it may and records no more
	 */
	public boolean isMaxFrameCountExceeded();

	/**
	 * Discards all results and starts anew.
	 */
	public void resetProfiler();

	public String getResultByOwnTimeAsString();

	public String getResultByTotalTimeAsString();

	public String getResultByAverageTotalTimeAsString();

	public String getResultByAverageOwnTimeAsString();

	public List<ScriptProfileEntry> getResultByOwnTime(boolean ascending);

	public List<ScriptProfileEntry> getResultByTotalTime(boolean ascending);

	public List<ScriptProfileEntry> getResultByAverageTotalTime(boolean ascending);

	public List<ScriptProfileEntry> getResultByAverageOwnTime(boolean ascending);
}
