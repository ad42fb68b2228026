/*
 * compiles module source into scripts and keeps them in a process-wide cache keyed by the file
 * system's unique id plus the current context's compile settings. a cached script is served
 * without file access until its next check time, then kept only if the file's modification time is
 * unchanged; a new touch stamp on the file system also forces that check. anything else leads to a
 * fresh compile, and the shared stats counters record how each request was served.
 */
package com.dralelor.core.script.internal.module;

import com.dralelor.core.script.internal.engine.ScriptContext;
import com.dralelor.core.script.util.ContextUtil;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.io.Reader;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.mozilla.javascript.Script;

public class ModuleCompiler
{
	static final int CACHE_TTL      = 300; // in seconds
	static final int CACHE_VALIDATE = 5;   // in seconds
	static final long CACHE_SIZE    = 4000L;

	static ModuleCompilerStats stats = new ModuleCompilerStats();

	/**
	 * contexts differing in timeout, optimization level or debugger presence get separate entries,
	 * so a script is never reused under other compile settings.
	 */
	static class CacheKey
	{
		private String sourceId         = null;
		private long timeout            = 0;
		private int optimizationLevel   = 0;
		private boolean debug           = false;

		CacheKey(ScriptContext cx, String sourceId)
		{
			this.sourceId          = sourceId;
			this.timeout           = cx.getTimeout();
			this.optimizationLevel = cx.getOptimizationLevel();
			this.debug             = cx.getDebugger() != null;
		}

		@Override public boolean equals(Object other)
		{
			if (other instanceof CacheKey)
			{
				CacheKey okey = (CacheKey) other;
				return this.sourceId.equals(okey.sourceId)
					&& this.timeout == okey.timeout
					&& this.optimizationLevel == okey.optimizationLevel
					&& this.debug == okey.debug;
			}

			return false;
		}

		@Override public int hashCode()
		{
			return 37 * this.sourceId.hashCode()
			       + 23 * (int) this.timeout
			       + 12 * this.optimizationLevel
			       + (this.debug ? 1 : 0);
		}
	};

	static class CacheValue
	{
		Script script        = null;
		long nextChecked     = 0L; // avoid checking for updates on every hit (milliseconds)
		long lastLastModified = 0L; // last time the resource changed stamp
		long fsLastTouch      = 0L; // file system touch time -- a change invalidates the entry
	};

	/**
	 * entries expire 300 seconds after the put; a validated hit only moves nextChecked without a
	 * new put, so even an unchanged script is recompiled after five minutes at the latest when
	 * requested.
	 */
	private static Cache<CacheKey, CacheValue> cache =
	    CacheBuilder.newBuilder()
              .expireAfterWrite
	            (CACHE_TTL,  TimeUnit.SECONDS)
	          .build();

	static Script compile(ModuleFileSystem fs, ModuleId moduleId)
	{
		ScriptContext cx = ContextUtil.safeGetScriptContext();

		int optimizationLevel = cx.getOptimizationLevel();
		
		try 
		{
			// the level is forced before the key is built, so debug compiles are keyed at -1; the
			// finally block restores the caller's level.
			if (cx.getDebugger() != null)
				cx.setOptimizationLevel(-1);
			cx.setGenerateObserverCount(true);

			long currentTime = System.currentTimeMillis();
			long lastTouch = fs.lastTouch();
			CacheKey key = new CacheKey(cx, fs.getUniqueId(moduleId));

			// get value from cache -- and decide if to revalidate. we validate
			// CACHE_VALIDATE seconds after the last check

			CacheValue value = cache.getIfPresent(key);
			if (value != null)
			{

				// e.g. a check at 1,000,000 ms sets nextChecked to 1,005,000; until then, with
				// lastTouch() unchanged, the cached script is returned at once.
				if (value.nextChecked > currentTime && value.fsLastTouch == lastTouch)
				{
					stats.immediateCacheHits.incrementAndGet();
					stats.cacheHits.incrementAndGet();

					return value.script;
				}

				// the cached script needs to get revalidated -- it is still
				// used if the resource has not been modified since.

				long lastModified = fs.lastModified(moduleId);
				if (lastModified == value.lastLastModified)
				{
					stats.validatedCacheHits.incrementAndGet();
					stats.cacheHits.incrementAndGet();

					value.nextChecked = currentTime + (1000L * CACHE_VALIDATE);

					return value.script;
				}
			}

			CacheValue nvalue = new CacheValue();
			nvalue.nextChecked       = currentTime + (1000L * CACHE_VALIDATE);
			// the time is read before the source, so an edit made during compilation shows as a
			// newer time at the next check and triggers a recompile.
			nvalue.lastLastModified  = fs.lastModified(moduleId);
			nvalue.fsLastTouch       = fs.lastTouch();
			nvalue.script            = compile(cx, fs.readFile(moduleId), moduleId.toString());

			stats.compiles.incrementAndGet();

			if (nvalue.script != null)
			{
				cache.put(key, nvalue);
				return nvalue.script;
			}

			// a null script, as when readFile() returned null, must not leave the old entry to be
			// served again.
			if (value != null)
				cache.invalidate(key);

			return null;
		} 
		catch (IOException ioexc)
		{
			throw Throwables.propagate(ioexc);
		}
		finally 
		{
			cx.setOptimizationLevel(optimizationLevel);
		}
	}

	static public ModuleCompilerStats stats()
	{
		return stats;
	}

	private static Script compile(ScriptContext cx,
	                              Reader reader,
	                              String sourceName) throws IOException
	{
	    Script script = null;
	    if (reader != null) 
	    {
	        try 
	        {
	        	script = cx.compileReader(reader, sourceName, 1, null);
	        } 
	        finally
	        {
	            IOUtils.closeQuietly(reader);
	        }
	    }
		return script;
	}

	public static class ModuleCompilerStats
	{
		final AtomicInteger compiles = new AtomicInteger();
		final AtomicInteger cacheHits = new AtomicInteger();
		final AtomicInteger immediateCacheHits = new AtomicInteger();
		final AtomicInteger validatedCacheHits = new AtomicInteger();
	}
	
}
