/*
 * Reads a script file's text and re-reads it only when the resolved file differs or its
 * modification time has changed, checked at most once per interval. Each callFunction call builds
 * a fresh EvalScope, then compiles, runs and invokes one function in it. loadScript refreshes
 * content, file and timestamp under the object's lock. callFunction then copies content and file
 * under the same lock, so it sees one consistent load. onLoad is a hook run after each read,
 * inside that lock.
 */
package com.dralelor.core.script.capi;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;

public class ScriptLoader
{
	/**
	 * Time interval (in milliseconds) to check this.path staleness.
	 */
	private static final int CHECK_INTERVAL = 4000;

	private final String cartridgeName;

	private String path;
	private String content;

	private File currentScriptFile;
	private long currentLastModified;

	private long lastCheck;
	private long timeOut = 0;

	public ScriptLoader(String cartridgeName, String path)
	{
		this.cartridgeName = cartridgeName;
		this.path = path;
	}

	public ScriptLoader(String path)
	{
		this(null, path);
	}

	public void setTimeOut(long timeOut)
	{
		this.timeOut = timeOut;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public Object callFunction(Object namespace, EnvironmentCallBack callback, String funcName,
			Object... args)
	{
		EvalScope scope = new EvalScope(namespace, callback);
		scope.setCartridge(cartridgeName);
		// The scope's timeout is overridden only for positive values, so the default 0 keeps
		// whatever the scope itself uses.
		if (timeOut > 0)
			scope.setTimeOut(timeOut);
		try
		{
			loadScript(callback);
			String content;
			File currentScriptFile;
			synchronized (this)
			{
				content = this.content;
				currentScriptFile = this.currentScriptFile;
			}
			Script script = null;
			try
			{
				String aggregatePath = path;
				// For example, cartridge "app" and path "lib/x.js" give "app:lib/x.js"; a path
				// already starting with "app:" or a null cartridge leaves the path unchanged.
				if (cartridgeName != null && !path.startsWith(cartridgeName + ":"))
					aggregatePath = cartridgeName + ":" + path;
								
					script = scope.compile(content, aggregatePath);
			}
			catch (RhinoException rexc)
			{
				throw new ScriptingException("Can't compile script '" + path + "'. " + rexc);
			}

			scope.setModuleId(currentScriptFile);
			scope.eval(script);
			return scope.invokeFunction(funcName, Object.class, args);
		}
		finally
		{
			// Every call owns its scope, so it is closed whether evaluation succeeds or throws.
			scope.close();
		}
	}

	protected void loadScript(EnvironmentCallBack callback)
	{
		boolean load = false;
		final File scriptFile = callback.getImportScriptFile(cartridgeName, path);
		if (scriptFile == null)
		{
			throw new ScriptingException("Couldn't determine source location for script '"
					+ path + "'.");
		}
		synchronized (this)
		{
			// A different file, including the first call when none is loaded yet or after setPath,
			// forces a reload without waiting for the interval.
			if (!scriptFile.equals(currentScriptFile))
			{
				load = true;
			}
			else
			{
				long now = System.currentTimeMillis();
				if (now - lastCheck > CHECK_INTERVAL)
				{
					if (scriptFile.lastModified() != currentLastModified)
					{
						load = true;
					}
					// Recorded even when nothing changed, so the next modification-time check
					// waits a full interval.
					lastCheck = now;
				}
			}
			if (load)
			{
				if (!scriptFile.exists())
				{
					throw new ScriptingException("Script '" + path + "' doesn't exist.");
				}
				try
				{
					content = FileUtils.readFileToString(scriptFile, "UTF-8");
					onLoad(scriptFile, content);
					// File and timestamp are stored only after onLoad succeeds, so if onLoad
					// throws, the next call reloads again.
					currentLastModified = scriptFile.lastModified();
					currentScriptFile = scriptFile;
				}
				catch (IOException ioexc)
				{
					throw new ScriptingException("Can't read script '" + path + "'. " + ioexc);
				} catch (RhinoException rexc)
				{
					throw new ScriptingException("Can't compile script '" + path + "'. " + rexc);
				}
			}
		}
	}

	protected void onLoad(File file, String content)
	{

	}

	public File getScriptFile() {
		return currentScriptFile;
	}

}
