/*
 * serves "dw" and every "dw/..." id by exporting the object reached from the scope's Packages
 * property, e.g. "dw/util" exports Packages.dw.util. getModuleScript only confirms that the id
 * names a class-loader resource or class and wraps a DWExports script; the lookup in Packages
 * happens when that script runs, and it sets module.exports.
 */
package com.dralelor.core.script.internal.module;

import com.google.common.base.Splitter;

import java.net.URI;

import org.hornetq.utils.ConcurrentHashSet;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.commonjs.module.ModuleScript;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;

// this provides access to the underlying java classes through 'dw' and
// 'dw/...' module ids. the module exports the matching object found
// below the 'Packages' scope property.

public class DWModuleScriptProvider implements ModuleScriptProvider
{
	/**
	 * static, so an id confirmed by any instance skips the class-loader lookups later; failed ids
	 * are not stored and are checked again.
	 */
	private static ConcurrentHashSet<String> checkedModuleIds = 
	    new ConcurrentHashSet<String>();
	
	@Override
	public ModuleScript getModuleScript(Context cx, 
	                                    String moduleId,
	                                    URI moduleUri,
	                                    URI baseUri,
	                                    Scriptable paths) throws Exception
	{
		moduleId = (moduleId.startsWith("/") ? moduleId.substring(1) : moduleId);
		// the prefix test requires "dw/", so an id such as "dwx" gets null.
		if (!moduleId.equals("dw") && !moduleId.startsWith("dw/"))
			return null;

		if (!checkedModuleIds.contains(moduleId))
		{
		    // a package shows up as a resource path and a class as its .class file, so both are
		    // tried before the ReferenceError.
		    Object resource = getClass().getClassLoader().getResource(moduleId);
		    if (resource == null) {
                resource = getClass().getClassLoader().getResource(moduleId + ".class");
                if (resource == null) {
                    throw ScriptRuntime.constructError("ReferenceError", "unknown Dralelor API module '" + moduleId + "'");
                }
		    }
		    checkedModuleIds.add(moduleId);
		}
		
		return new ModuleScript(new DWExports(moduleId), new URI("/" + moduleId), new URI("/"));
	}

	public static class DWExports implements Script
	{
		private String moduleId;

		public DWExports(String moduleId)
		{
			this.moduleId = moduleId;
		}

		@Override public Object exec(Context cx, Scriptable scope)
		{
			Scriptable result = (Scriptable)ScriptableObject.getProperty(scope, "Packages");
			// e.g. "dw/util/Foo" walks Packages.dw, then util, then Foo; a step that is not
			// Scriptable stops with a ReferenceError.
			Iterable<String> names = Splitter.on('/').split(moduleId);
            for (String name : names) {
                Object next = ScriptableObject.getProperty(result, name);
                if (!(next instanceof Scriptable)) {
                    throw ScriptRuntime.constructError("ReferenceError", "can't resolve module '" + moduleId + "'");
                }
                result = (Scriptable)next;
            }

			Scriptable moduleObject = (Scriptable)ScriptableObject.getProperty(scope, "module");
            ScriptableObject.putProperty(moduleObject, "exports", result);

			return Undefined.instance;
		}
		
	}

}
