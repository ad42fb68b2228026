/*
 * maps module ids to files below the directory that subclasses return from root(), and maps files
 * back to ids. every id-based query goes through file(), which joins root() with the id's path. a
 * single touch stamp from touch() is folded into lastModified(), so one touch can make every
 * module look changed to caches that compare times.
 */
package com.dralelor.core.script.internal.module;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;

import org.apache.commons.io.FilenameUtils;

public abstract class AbstractModuleFileSystem implements ModuleFileSystem
{
	private long touchTime = 0L;
	
	protected abstract File root();

	@Override public void touch()
	{
		long current = System.currentTimeMillis();
		// e.g. a stamp of 1000 with the clock still at 1000 becomes 1001.
		if (current == this.touchTime)
		{
			current += 1; // ensures that the touch time changes
		}
		this.touchTime = current;
	}
	
	@Override public long lastTouch()
	{
		return this.touchTime;
	}

	// this converts a file below root() to a module id. rules are as
    // follows:
    //
    //      * a module id is relative to root()
    //      * a module id never starts with '/' nor ends with '/'
    
    @Override public String getModuleId(File moduleFile)
    {
    	String rootPath = root().toString();
    	rootPath = FilenameUtils.separatorsToUnix(rootPath);
    	String modulePath = moduleFile.toString();
    	modulePath = FilenameUtils.normalize(modulePath);
    	modulePath = FilenameUtils.separatorsToUnix(modulePath);

    	// e.g. root /srv/m and file /srv/m/lib/a.js give "lib/a.js"; /srv/mx/a.js shares the
    	// prefix but leaves "x/a.js", so it is rejected; the root itself gives "".
    	if (modulePath.startsWith(rootPath))
    	{
    		String moduleId = modulePath.substring(rootPath.length());
    		if (moduleId.startsWith("/"))
    			moduleId = moduleId.substring(1);
    		else if (!moduleId.isEmpty() && !rootPath.endsWith("/"))
    			return null;
    		if (moduleId.endsWith("/"))
    			moduleId = moduleId.substring(0, moduleId.length() - 1);
    		
    		return moduleId;
    	}

    	if (rootPath.length() == (modulePath.length() + 1) && rootPath.endsWith("/") && rootPath.startsWith(modulePath))
    		return "";

    	return null;
    }

    @Override public Reader readFile(ModuleId moduleId)
    {
        try
        {
            return new FileReader(file(moduleId));
        }
        catch (FileNotFoundException e)
        {
            // a missing file is reported as null, and callers test for it.
            return null;
        }
    }

    @Override public long lastModified(ModuleId moduleId)
    {
        long lastModified = file(moduleId).lastModified();
        // File.lastModified() is 0 for a missing file, so the touch stamp is returned then.
        return lastModified > this.touchTime ? lastModified : this.touchTime;
    }

    @Override public boolean isDirectory(ModuleId moduleId)
    {
        return file(moduleId).isDirectory();
    }

    @Override public boolean existsFile(ModuleId moduleId)
    {
        return file(moduleId).exists();
    }

    @Override public String getUniqueId(ModuleId moduleId)
    {
        return file(moduleId).toString();
    }

    private File file(ModuleId moduleId)
    {
        return new File(root(), moduleId.getURI());
    }
    
}
