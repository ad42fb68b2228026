/*
 * loads modules that resolve to ".json" files: the id is resolved through this provider's own
 * ModuleLocator, the whole file is read into a string, and a JSONExports script is returned whose
 * execution parses that string with the scope's JSON.parse and stores the result as
 * module.exports. file contents are not cached, so each call re-reads the file, and invalid JSON
 * fails only when the script runs.
 */
package com.dralelor.core.script.internal.module;

import java.io.Reader;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.commonjs.module.ModuleScript;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;

public class JSONModuleScriptProvider implements ModuleScriptProvider
{
    private ModuleFileSystem fs = null;
    private ModuleLocator    moduleLocator = null; 

    public JSONModuleScriptProvider(ModuleFileSystem fs)
    {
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
	    // without a file system no locator exists either, so every request returns null.
	    if (fs == null)
	        return null;
	    
        ModuleId mod = moduleLocator.resolveModule(new ModuleId(moduleId));
		// ids resolving to .js or .ds files, or not resolving at all, are left to other providers
		// by returning null.
		if (mod != null && ".json".equals(mod.getExtension()))
		{
		    Reader reader = fs.readFile(mod);
		    if (reader != null)
	        {
                String jsonStr = null;
                try
                {
                    jsonStr = IOUtils.toString(reader);
                }
                finally
                {
		            // the reader is closed even when reading throws; the exception still
		            // propagates.
		            IOUtils.closeQuietly(reader);
                }
                JSONExports jexports = new JSONExports(jsonStr);
                return new ModuleScript(jexports, new URI("/" + mod.getURI()), new URI("/"));
	        }
		}
		
		return null;
	}
	
	public static class JSONExports implements Script
	{
	    private String jsonStr = null; // exports JSON

	    JSONExports(String jsonStr)
	    {
	        this.jsonStr = jsonStr;
	    }
	    
        @Override
        public Object exec(Context cx, Scriptable scope) 
        {
            /////////////////////////////////////////////
            // var json = JSON.parse(<Java String>);
            // module.exports = json;
            Scriptable jsonObj = (Scriptable)ScriptableObject.getProperty(scope, "JSON"); 
            Object json = ScriptableObject.callMethod(
                cx, jsonObj, "parse", new Object[]{ jsonStr });
            Scriptable moduleObject = (Scriptable)ScriptableObject.getProperty(scope, "module");
            // the parsed value, which may be an array or a primitive as well as an object,
            // replaces module.exports.
            ScriptableObject.putProperty(moduleObject, "exports", json);
            
            return Undefined.instance;
        }
        
    }

}
