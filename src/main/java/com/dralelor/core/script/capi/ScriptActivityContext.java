package com.dralelor.core.script.capi;

import com.dralelor.core.script.internal.engine.GlobalSharedScope;
import com.dralelor.core.script.internal.engine.GlobalSharedScopeFactory;
import com.dralelor.core.script.internal.engine.InstanceScope;
import com.dralelor.core.script.internal.engine.ScriptCompiler;
import com.dralelor.core.script.internal.engine.ScriptContext;
import com.dralelor.core.script.internal.module.ModuleFileSystem;
import com.dralelor.core.script.internal.module.ModuleUtil;
import com.dralelor.kernel.logging.KernelLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Rhino's Context.enter and exit are per thread, so the exit in preDestroy balances the enter in
 * postConstruct only on the same thread. The import maps belong to this instance, while the
 * compiled-script cache is shared by all instances.
 */
public class ScriptActivityContext
{

	private static Logger log = KernelLogger.getSystemLogger(ScriptActivityContext.class);

	/**
	 * Time interval in milliseconds to check if underlying file of importScript call changed.
	 */
	private static int CHECK_INTERVAL = 4000; // 4 seconds

	/**
	 * Initial capacity of the compiled script cache.
	 */
	private static final int LIBRARY_SCRIPT_CACHE_INIT_SIZE = 51;

	/**
	 * Maximum number of entries in the compiled script cache.
	 */
	private static final int LIBRARY_SCRIPT_CACHE_MAX_SIZE = 250;

	/**
	 * Static to indicate whether scripts should always be checked for being stale.
	 */
	public static boolean checkAlways = false;

	/**
	 * Cache for compiled scripts.
	 */
	private static final Map<String, SoftReference<LoadedScript>> scriptFileCache = Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<LoadedScript>>(
			LIBRARY_SCRIPT_CACHE_INIT_SIZE, 0.75f, true)
	{
		private static final long serialVersionUID = 1946412097;

		/**
		 * Template method to remove eldest entry if cache has expanded beyond maximum size. This method is called by
		 * put and putAll. <br>
		 * Provides automatic removal of an old entry as a new entry is added without any explicit removal mechanism.
		 * 
		 * @param eldest
		 *            The least recently accessed entry in the cache.
		 * @return
		 *         <code>true</code> if the eldest entry should be removed.
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, SoftReference<LoadedScript>> eldest)
		{
			// Access order (the third constructor argument is true) makes get() count as use, so
			// adding the 251st key evicts the least recently read script. The values are soft
			// references, so the garbage collector can also drop entries below this limit.
			return size() > LIBRARY_SCRIPT_CACHE_MAX_SIZE;
		}

	});

	/**
	 * Name space object to be passed as implicit argument to imported scripts.
	 */
	private static Object libNS;

	public static Object getImportNamespace()
	{
		return libNS;
	}

	/**
	 * The namespace is static, so it applies to later imports in every instance. Scopes already in
	 * importCache keep the namespace they were created with.
	 */
	public static void setImportNamespace(Object ns)
	{
		libNS = ns;
	}

	/**
	 * Threadsafe method (synchronized) to clear the cache of loaded scripts. Cleared cache will be reloaded at next
	 * import.
	 */
	static public synchronized void clearCache()
	{
		// Only compiled scripts are dropped. Each instance's importCache keeps its scopes, so a
		// script that instance has already imported is not executed again.
		scriptFileCache.clear();
	}

	/**
	 * Cache of imported script instance scopes. Key is the normalized absolute path of the script file. Value is the
	 * InstanceScope the script was executed in.
	 */
	private final Map<String, InstanceScope> importCache = new HashMap<String, InstanceScope>();

	/**
	 * Cross-reference map to catch cyclic importScript calls, which would result in an infinite recursion.
	 */
	private final Map<String, String> importScriptCyclicTest = new HashMap<String, String>();

	@Autowired
	private GlobalSharedScopeFactory gfactory;

	@Autowired
	private ContextFactory ctxtFactory;

	@Autowired
	private Engine engine;

	private final ScriptCompiler scriptCompiler = new ScriptCompiler();

	private GlobalSharedScope globalScope = null;
	
	/**
	 * Shared evaluation scope.
	 */
	public EvalScope sharedScope;
	
	/**
	 * Called after construction.
	 */
	@PostConstruct
	public void postConstruct()
	{
		ctxtFactory.enterContext();
	}
	
	/**
	 * Called before destruction.
	 */
	@PreDestroy
	public void preDestroy()
	{
		// Imported scopes were built on the global scope, so they are closed before the global
		// scope goes back to the factory.
		for (InstanceScope iscope : importCache.values())
		{
			iscope.close();
		}
		importCache.clear();
		importScriptCyclicTest.clear();
		if (sharedScope != null) {
			sharedScope.close();
			sharedScope = null;
		}
		if (globalScope != null)
			gfactory.release(globalScope);
		Context.exit();
	}
	
	public Engine getEngine()
	{
		return engine;
	}

	/**
	 * @return Global shared scope, obtained from the factory on first use.
	 */
	public GlobalSharedScope getGlobalScope()
	{
		if (globalScope == null)
		{
			globalScope = gfactory.get();
		}
		return globalScope;
	}

	public InstanceScope createInstanceScope()
	{
		// The exit in finally keeps the per-thread enter count balanced even when the
		// InstanceScope constructor throws.
		Context.enter();
		try
		{
			return new InstanceScope(getGlobalScope());
		}
		finally
		{
			Context.exit();
		}
	}

	/**
	 * Call needs to separate cartridge name from script name because cache lookup is based on file name.
	 * 
	 * @param scriptName
	 *            The script name within a cartridge to import.
	 */
	public void importScript(Scriptable start, String scriptName)
	{
		String cartridgeName = ModuleUtil.getCurrentCartridge(start);
		File scriptFile = ScriptContext.getCurrentEnvCallBack().getImportScriptFile(cartridgeName, scriptName);
		if (scriptFile == null)
		{
			throw Context.reportRuntimeError("Couldn't determine source location for script '" + scriptName + "'.");
		}
		String filePath = scriptFile.getAbsolutePath();
		// After normalization, different spellings of one file, such as "a/../b.js" and "b.js",
		// share one import and one cycle marker.
		filePath = FilenameUtils.normalize(filePath);
		InstanceScope importedScope = importCache.get(filePath);
		// importCache is filled only after a successful exec. A file that is still executing
		// therefore has its marker set but no cached scope, which is how a cycle is detected.
		if (importedScope == null && importScriptCyclicTest.get(filePath) != null)
		{
			throw Context.reportRuntimeError("Detected cyclic importScript call to script '" + scriptName
					+ "'.");
		}
		if (importedScope == null)
		{
			importedScope = createInstanceScope();
			String importCartridgeName = ScriptContext.getCurrentEnvCallBack().getImportScriptCartridgeName(
					cartridgeName, scriptName);
			importedScope.setScriptCartridgeName(importCartridgeName);
			importedScope.setNamespace(getImportNamespace());
			if (cartridgeName == null || cartridgeName.isEmpty())
				cartridgeName = importCartridgeName;
            
			// The finally block clears the marker even on failure, so a failed import can be
			// retried later.
			importScriptCyclicTest.put(filePath, filePath);
			try
			{
				Script importScript = getScriptForImport(scriptFile, cartridgeName, scriptName);
				importScript.exec(Context.getCurrentContext(), importedScope);
				ModuleFileSystem mfs = engine.getModuleFileSytem();
				if (mfs != null)
				{
					String moduleId = mfs.getModuleId(scriptFile);
					ModuleUtil.setModuleId(importedScope, moduleId);
				}
			}
			catch (Throwable exc)
			{
				// A failed scope is closed and never cached, so the next import executes the
				// script again.
				importedScope.close();
				throw exc;
			}
			finally
			{
				importScriptCyclicTest.remove(filePath);
			}
			importCache.put(filePath, importedScope);
		}
		// The caller's top-level scope must be an InstanceScope, or the cast throws. Variables are
		// not exported, numeric ids are skipped, and a function replaces any same-named property
		// in the caller.
		InstanceScope topScope = (InstanceScope) ScriptableObject.getTopLevelScope(start);
		Object[] ids = importedScope.getIds();
		for (int i = 0; i < ids.length; ++i)
		{
			if (ids[i] instanceof String)
			{
				Object prop = importedScope.get((String) ids[i], importedScope);
				if (prop instanceof NativeFunction && ((NativeFunction) prop).getParentScope() == importedScope)
				{
					// only functions defined at top-level
					topScope.put((String) ids[i], start, prop);
				}
			}
		}
	}

	/**
	 * Load an imported script. Avoid re-loading a script by caching scripts in memory as long as their file time stamp
	 * doesn't change.
	 * 
	 * @param scriptFile
	 *            The file from which to load script.
	 * @param cartridgeName
	 *            Cartridge for error messages.
	 * @param scriptName
	 *            Script name for error messages.
	 * @return The compiled script.
	 */
	private Script getScriptForImport(File scriptFile, String cartridgeName, String scriptName)
	{
		// This key is not normalized, unlike the importCache key, so two spellings of one file are
		// compiled and cached separately.
		String cacheKey = scriptFile.getAbsolutePath();
		// A missing entry and a collected soft reference both lead to a fresh load.
		SoftReference<LoadedScript> refLoadedScript = scriptFileCache.get(cacheKey);
		LoadedScript loadedScript = null;

		if (refLoadedScript != null)
		{
			loadedScript = refLoadedScript.get();
		}
		if (loadedScript != null)
		{
			// Check for staleness.
			synchronized (loadedScript)
			{
				// Example: if the file was last checked at 10000 ms, a call at 13000 reuses the
				// script without reading the timestamp, and a call at 14001 reads it again.
				// checkAlways skips this wait.
				long now = System.currentTimeMillis();
				if (checkAlways || (now - loadedScript.lastChecked) > CHECK_INTERVAL)
				{
					// Any difference triggers a reload, so restoring an older copy of the file
					// also reloads it.
					if (scriptFile.lastModified() != loadedScript.fileTimeStamp)
					{
						// File changed.
						loadedScript = null;
					}
					else
					{
						loadedScript.lastChecked = now;
					}
				}
			}
		}

		if (loadedScript == null)
		{
			// Load script.
			if (!scriptFile.exists())
			{
				scriptFileCache.remove(cacheKey);
				throw Context.reportRuntimeError("Script '" + cartridgeName + ":" + scriptName
						+ "' does not exist.");
			}

			loadedScript = new LoadedScript();
			loadedScript.file = scriptFile;
			// The timestamp is read before the content. If the file changes during reading, the
			// next check sees a newer time and reloads.
			loadedScript.fileTimeStamp = scriptFile.lastModified();
			loadedScript.lastChecked = System.currentTimeMillis();
			
			String aggregatePath = scriptName;
			// Example: script "lib/util.js" in cartridge "core" is compiled as "core:lib/util.js".
			// Names that already contain ":" are used unchanged.
			if (!scriptName.contains(":") && !scriptName.startsWith(cartridgeName + ":"))
				aggregatePath = cartridgeName + ":" + scriptName;

			Script script = null;
			Reader reader = null;
			try
			{
				reader = new BufferedReader(new FileReader(scriptFile));
				script = scriptCompiler.compileInContext(reader, aggregatePath, ScriptContext.getCurrentContext().getTimeout());
			}
			catch (IOException ioexc)
			{
				throw Context
						.reportRuntimeError("Can't load script '" + cartridgeName + ":"
								+ scriptName + "'. " + ioexc);
			}
			finally
			{
				IOUtils.closeQuietly(reader);
			}
			loadedScript.script = script;
			// A reloaded script replaces the stale entry. This put may also evict the least
			// recently used entry.
			scriptFileCache.put(cacheKey, new SoftReference<LoadedScript>(loadedScript));
		}
		return loadedScript.script;
	}

	/**
	 * Class to hold loaded script content.
	 */
	static class LoadedScript
	{
		Script script;
		Scriptable scope;
		File file;
		long fileTimeStamp;
		long lastChecked;
	}

	/**
	 * Returns the shared evaluation scope, created and sealed on first use, bound to the given arguments.
	 */
	private EvalScope getScope(Object namespace, EnvironmentCallBack env, boolean unrestricted)
	{
		// All eval calls reuse one scope, and each call overwrites these three settings. They hold
		// only until the next eval, setWithExpr or getWithExpr on this instance.
		if (sharedScope == null)
		{
			sharedScope = new EvalScope(null, null);
			sharedScope.sealScope();
		}
		sharedScope.setUnrestricted(unrestricted);
		sharedScope.setEnvironmentCallBack(env);
		sharedScope.setNamespace(namespace);
		return sharedScope;
	}

	/**
	 * Compile and evaluate an expression.
	 * 
	 * @param script
	 *            String containing code.
	 * @param namespace
	 *            User variable name space.
	 * @param env
	 *            Environment call back.
	 * @param unrestricted
	 *            Flag to allow access to internal objects.
	 * @return Code result.
	 */
	public Object eval(String script, Object namespace, EnvironmentCallBack env,
			boolean unrestricted)
	{
		EvalScope scope = getScope(namespace, env, unrestricted);
		return scope.eval(script, "[SCRIPT: " + script + "]");
	}
	/**
	 * Assign value to a dotted name.
	 * 
	 * @param obj
	 *            Top-level scope from which to look up identifiers.
	 * @param location
	 *            Location identifier for debugging messages.
	 * @param lexpr
	 *            String containing an assignable expression.
	 * @param value
	 *            Value to assign to lexpr.
	 * @param env
	 *            Environment call back.
	 * @param unrestricted
	 *            Flag to allow access to internal objects.
	 */
	public void setWithExpr(Object obj, String location, String lexpr, Object value,
			EnvironmentCallBack env, boolean unrestricted)
	{
		EvalScope scope = getScope(obj, env, unrestricted);
		// The value is passed as args[0] rather than written into the source, so any object can be
		// assigned. For example, "a.b" becomes "a.b=args[0]".
		scope.eval(lexpr + "=args[0]", new Object[] { value }, "[" + location + ":${" + lexpr
				+ "=...}]");
	}

	/**
	 * Get value of a dotted name context.
	 * 
	 * @param host
	 *            Top-level scope from which to look up identifiers.
	 * @param location
	 *            Location identifier for debug messages.
	 * @param rexpr
	 *            String containing an expression.
	 * @param env
	 *            Environment call back.
	 * @param unrestricted
	 *            Flag to allow access to internal objects.
	 * @return Object value returned by rexpr.
	 */
	public Object getWithExpr(Object host, String location, String rexpr, EnvironmentCallBack env,
			boolean unrestricted)
	{
		// The parentheses make the text parse as an expression. Without them, "{x:1}" would be
		// read as a block rather than an object literal.
		rexpr = '(' + rexpr + ")";
		EvalScope scope = getScope(host, env, unrestricted);
		return scope.eval(rexpr, "[" + location + ":${...=" + rexpr + "}]");
	}
}
