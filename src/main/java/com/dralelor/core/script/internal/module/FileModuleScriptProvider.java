package com.dralelor.core.script.internal.module;

import java.net.URI;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.commonjs.module.ModuleScript;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;

// this resolves a module by name to a compiled script. source code can
// live on any filesystem that implements the ModuleFileSystem interface.
//
// only modules resolving to a ".js" or ".ds" file are compiled here.

public class FileModuleScriptProvider implements ModuleScriptProvider
{
	private ModuleFileSystem fs = null;
	private ModuleLocator    moduleLocator = null;

	public FileModuleScriptProvider(ModuleFileSystem fs)
	{
	    // With a null fs no locator is made, and getModuleScript always returns null.
	    if (fs != null)
	    {
	        this.fs = fs;
	        this.moduleLocator = new ModuleLocator(fs);
	    }
	}

	@Override
	public ModuleScript getModuleScript(Context cx,
	                                    String moduleId,
	                                    URI moduleUri,
	                                    URI baseUri,
	                                    Scriptable paths) throws Exception
	{
	    if (moduleLocator != null)
	    {
            ModuleId mod = moduleLocator.resolveModule(new ModuleId(moduleId));
            if (mod != null)
    		{
                String extension = mod.getExtension();
    			// Any other resolved extension, such as '.json', returns null here.
    			if (".js".equals(extension) || ".ds".equals(extension))
    			{
    				// A null script, e.g. from an unreadable file, also falls through to null. The
    				// module URI is '/' plus the resolved path, e.g. '/lib/a.js'.
    				Script script = ModuleCompiler.compile(fs, mod);
    				if (script != null)
    					return new ModuleScript(script, new URI("/" + mod.getURI()), new URI("/"));
    			}
    		}
        }

		return null;
	}

}
