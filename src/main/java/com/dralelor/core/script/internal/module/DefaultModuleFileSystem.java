/*
 * a module file system whose root is the directory fixed at construction.
 */
package com.dralelor.core.script.internal.module;

import java.io.File;

public class DefaultModuleFileSystem extends AbstractModuleFileSystem
{
	private File root;
	
	public DefaultModuleFileSystem(File root)
	{
		this.root = root;
	}

	@Override protected File root()
	{
		return this.root;
	}	
}
