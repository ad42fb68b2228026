/*
 * turns a requested module id into the id of an existing file. an id is tried as given and then
 * under the "modules" directory; a directory stands for its package.json "main" entry or for
 * "main", and an id without an extension is tried with .js, .ds and .json in that order. results,
 * including misses, are cached per instance for five seconds, so files added or removed may go
 * unnoticed that long.
 */
package com.dralelor.core.script.internal.module;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class ModuleLocator 
{
    private static final String DEFAULT_MAIN = "main";
    private static final String MODULES = "modules";
    private static final long CACHE_TTL  = 5L;
    private static final long CACHE_SIZE = 4000L;

    private ModuleFileSystem fileSystem = null;

    /**
     * misses are stored as UNDEFINED_MODULE because a Guava loading cache cannot hold null values.
     */
    private LoadingCache<ModuleId, ModuleId> resolveCache;
    
    public ModuleLocator(ModuleFileSystem fileSystem)
    {
        this.fileSystem = fileSystem;
        this.resolveCache = CacheBuilder.newBuilder()
            .expireAfterWrite(CACHE_TTL,  TimeUnit.SECONDS)
            .maximumSize(CACHE_SIZE)
            .build(new CacheLoader<ModuleId, ModuleId>() {
                @Override public ModuleId load(ModuleId moduleId) throws Exception 
                {
                    return resolveInDirectoryAndModules(moduleId); 
                } 
            });
    }

    public ModuleId resolveModule(ModuleId moduleId)
    {
        ModuleId m = null;
        try 
        {
            m = resolveCache.get(moduleId);
        } 
        catch (ExecutionException | UncheckedExecutionException exc) 
        {
            // Throwables.propagate always throws, rethrowing the loader's unchecked cause as is
            // and wrapping checked ones.
            Throwables.propagate(exc.getCause());
        }
        return m == ModuleId.UNDEFINED_MODULE ? null : m;
    }
    
    private ModuleId resolveInDirectoryAndModules(ModuleId moduleId)
    {
        ModuleId moduleIdR = resolveInDirectory(moduleId); 
        if (moduleIdR == ModuleId.UNDEFINED_MODULE)
        {
            // e.g. "util" not found directly is tried again as "modules/util".
            ModuleId moduleIdM = moduleId.prepend(MODULES);
            moduleIdR = resolveInDirectory(moduleIdM);
        }

        return moduleIdR;
    }
    
	private ModuleId resolveInDirectory(ModuleId moduleId)
    {
	    if (fileSystem.isDirectory(moduleId))
        {
            ModuleId moduleIdP = moduleId.append("package.json");
    	    if (fileSystem.existsFile(moduleIdP))
    	    {    
    	        String main = mainPackageJson(moduleIdP);
    	        if (main == null)
    	            main = DEFAULT_MAIN;
    	        // e.g. main "./index.js" in directory "lib" gives "lib/index.js"; a main without
    	        // an extension is completed by the loop below.
    	        if (main.startsWith("./"))
    	            main = main.substring(2);
    	        moduleId = moduleId.append(main);
    	    }
            else
            {
                moduleId = moduleId.append(DEFAULT_MAIN);
            }
        }

        // an explicit extension is not combined with the others: a missing "a.js" is a miss even
        // if "a.ds" exists.
        if (moduleId.hasExtension())
        {
            if (fileSystem.existsFile(moduleId))
                return moduleId;
        }
        else
        {
            for (String extension : ModuleId.ALLOWED_EXTENSIONS)
            {
                ModuleId moduleIdE = moduleId.withExtension(extension); 
                if (fileSystem.existsFile(moduleIdE))
                    return moduleIdE;
            }
        }
        
        return ModuleId.UNDEFINED_MODULE;
    }

    private String mainPackageJson(ModuleId moduleId)
    {
        PackageJSON packageJson = new PackageJSON();
        return packageJson.load(fileSystem, moduleId) ? packageJson.getString("main") : null;
    }

}
