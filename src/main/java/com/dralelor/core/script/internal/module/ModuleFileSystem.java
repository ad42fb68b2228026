/*
 * abstracts where module sources live: ids map to entries that can be tested, read and dated, and
 * touch() changes a stamp that caches compare through lastTouch().
 */
package com.dralelor.core.script.internal.module;

import java.io.File;
import java.io.Reader;

public interface ModuleFileSystem
{
    public void touch();
    public long lastTouch();
    
    public String getModuleId(File moduleFile);
    public Reader readFile(ModuleId moduleId);
    
    public long lastModified(ModuleId moduleId);
    
    public boolean isDirectory(ModuleId moduleId);
    public boolean existsFile(ModuleId moduleId);
    public String getUniqueId(ModuleId moduleId);
}
