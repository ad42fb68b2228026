package com.dralelor.core.script.internal.profiler;

import com.dralelor.core.script.profiler.ScriptProfileEntry;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * A debugger that times every function call and top-level script and hands the timings to the
 * {@link ScriptProfilerControllerImpl}. One instance serves all contexts, on any thread.
 */
public class ScriptProfiler implements Debugger
{
	private final ScriptProfilerControllerImpl controller;

	/**
	 * Location of each script or function, worked out once.
	 */
	private final Map<DebuggableScript, String> locations = Collections.synchronizedMap(new WeakHashMap<DebuggableScript, String>());

	/**
	 * The running frames of each thread, innermost first.
	 */
	private final ThreadLocal<ArrayDeque<ScriptProfilerFrame>> stacks = new ThreadLocal<ArrayDeque<ScriptProfilerFrame>>()
	{
		@Override
		protected ArrayDeque<ScriptProfilerFrame> initialValue()
		{
			return new ArrayDeque<ScriptProfilerFrame>();
		}
	};

	/**
	 * Counts the calls of {@link #clear()}: frames that started before the last clear are not reported.
	 */
	private volatile int generation = 0;

	public ScriptProfiler(ScriptProfilerControllerImpl controller)
	{
		this.controller = controller;
	}

	public void clear()
	{
		generation++;
		locations.clear();
	}

	@Override
	public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source)
	{
	}

	@Override
	public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript)
	{
		if (controller.isMaxFrameCountExceeded() || controller.isMaxRuntimeExceeded())
		{
			return null;
		}
		String location = locations.get(fnOrScript);
		if (location == null)
		{
			location = getLocation(fnOrScript);
			locations.put(fnOrScript, location);
		}
		return new ScriptProfilerFrame(location, generation);
	}

	/**
	 * @return "cartridge:file:line (function)", the line being the first line of the function or script
	 */
	private static String getLocation(DebuggableScript fnOrScript)
	{
		String source = fnOrScript.getSourceName();
		if (source == null)
		{
			source = "-unknown-";
		}
		else if (source.indexOf(':') <= 0 && source.indexOf('/') > 0)
		{
			// "cartridge/file" as the debugger reads it
			int slash = source.indexOf('/');
			source = source.substring(0, slash) + ":" + source.substring(slash + 1);
		}

		int line = -1;
		int[] lines = fnOrScript.getLineNumbers();
		if (lines != null)
		{
			for (int l : lines)
			{
				if (line < 0 || l < line)
				{
					line = l;
				}
			}
		}

		String functionName;
		if (fnOrScript.isFunction())
		{
			functionName = fnOrScript.getFunctionName();
			if (functionName == null || functionName.length() == 0)
			{
				functionName = "-anonymous-";
			}
			functionName += "()";
		}
		else
		{
			functionName = "-toplevel-";
		}

		return source + ":" + line + " (" + functionName + ")";
	}

	/**
	 * One call of a function or script while it runs; once it has exited, the {@link ScriptProfileEntry} of its
	 * location, to which the controller adds the later calls. Frames are equal by location. Times are kept in
	 * nanoseconds and reported in microseconds.
	 */
	public class ScriptProfilerFrame implements DebugFrame, ScriptProfileEntry
	{
		private final String location;
		private final int frameGeneration;
		private long start;
		private long nestedTime;
		private long hits;
		private long ownTime;
		private long totalTime;

		ScriptProfilerFrame(String location, int generation)
		{
			this.location = location;
			this.frameGeneration = generation;
		}

		@Override
		public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args)
		{
			stacks.get().push(this);
			start = System.nanoTime();
		}

		@Override
		public void onExit(Context cx, boolean byThrow, Object resultOrException)
		{
			final long time = System.nanoTime() - start;

			// pop this frame, and any frame above it that was left without an exit (a generator that yielded)
			final ArrayDeque<ScriptProfilerFrame> stack = stacks.get();
			while (!stack.isEmpty() && stack.pop() != this)
			{
			}
			final ScriptProfilerFrame caller = stack.peek();
			if (caller != null)
			{
				caller.nestedTime += time;
			}

			hits = 1;
			totalTime = time;
			ownTime = time - nestedTime;
			if (frameGeneration == generation)
			{
				controller.add(this);
			}
		}

		@Override
		public void onLineChange(Context cx, int lineNumber)
		{
		}

		@Override
		public void onExceptionThrown(Context cx, Throwable ex)
		{
		}

		@Override
		public void onDebuggerStatement(Context cx)
		{
		}

		/**
		 * Adds the hits and times of another call of the same location.
		 */
		public synchronized void add(ScriptProfilerFrame frame)
		{
			hits += frame.hits;
			ownTime += frame.ownTime;
			totalTime += frame.totalTime;
		}

		@Override
		public String getLocation()
		{
			return location;
		}

		@Override
		public synchronized long getHits()
		{
			return hits;
		}

		@Override
		public synchronized long getOwnTime()
		{
			return ownTime / 1000;
		}

		@Override
		public synchronized long getTotalTime()
		{
			return totalTime / 1000;
		}

		@Override
		public synchronized long getAverageOwnTime()
		{
			return hits == 0 ? 0 : ownTime / hits / 1000;
		}

		@Override
		public synchronized long getAverageTotalTime()
		{
			return hits == 0 ? 0 : totalTime / hits / 1000;
		}

		@Override
		public synchronized String toLogString()
		{
			return location + ": " + hits + ", " + getAverageOwnTime() + ", " + getAverageTotalTime() + ", "
				+ getOwnTime() + ", " + getTotalTime() + "\n";
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof ScriptProfilerFrame && location.equals(((ScriptProfilerFrame) obj).location);
		}

		@Override
		public int hashCode()
		{
			return location.hashCode();
		}
	}
}
