package com.dralelor.core.script.internal.module;

import com.google.common.base.Preconditions;

// a normalized module path: no leading or trailing '/', no repeated '/',
// and no './', '../' or '~/' parts.

public class ModuleId
{
	/**
	 * immutable value for a module path; the constructor normalizes every id, whether built
	 * directly or by any method here, and records whether it ends in one of ALLOWED_EXTENSIONS.
	 * the other methods derive new ids by joining names, swapping extensions or resolving "./",
	 * "../" and "~/" requests against this path.
	 */
	static final String[] ALLOWED_EXTENSIONS = new String[]{ ".js", ".ds", ".json" }; 

	/**
	 * sentinel for a failed resolution; callers compare it by identity.
	 */
	public static final ModuleId UNDEFINED_MODULE = new ModuleId("--UNDEFINED--");
	
	private final String path;
	private final boolean hasExtension;
	
	public ModuleId(String path)
	{
		Preconditions.checkNotNull(path, "moduleId is null");
		Preconditions.checkArgument(!path.contains("../") && 
				                    !path.contains("./")  &&
				                    !path.contains("~/"), 
				"moduleId contains './' or '../ or '~/'");
		
		// remove leading '/'s and trailing '/'s
		
		while (path.startsWith("/"))
			path = path.substring(1);
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		
		// remove multiple '/'s in a row
		
		int slashs;
		// e.g. "a///b": the run starts at 1, e stops at 4 on 'b', and "a" + "/b" keeps one slash,
		// giving "a/b".
		while ((slashs = path.indexOf("//")) >= 0)
		{ 
			int s = slashs, e = slashs + 2;
			while (e < path.length() && path.charAt(e) == '/')
				e++;
			path = path.substring(0, s) + path.substring(e - 1);
		}
		
		boolean found = false;
		for (String ext: ALLOWED_EXTENSIONS)
		{
		    if (path.endsWith(ext))
		    {
		        found = true;
		        break;
		    }
		}
		
		this.hasExtension = found;
		this.path = path;
	}

	@Override public boolean equals(Object other)
	{
		if (other instanceof ModuleId)
			return this.path.equals(((ModuleId)other).path);

		return false;
	}

	@Override public int hashCode()
	{
		return path.hashCode();
	}

	public String getURI()
	{
		return this.path;
	}

	public boolean hasExtension()
	{
	    return this.hasExtension;
	}

	public String getExtension()
	{
	    if (this.hasExtension)
	    {
	        // hasExtension guarantees the path ends in an allowed extension, so the last dot
	        // starts it, e.g. "lib/util.js" gives ".js".
	        int dot = this.path.lastIndexOf('.');
	        return this.path.substring(dot);
	    }
	    else
	        return null;
	}
	
	public ModuleId prepend(String name)
	{
		Preconditions.checkNotNull(name);
		Preconditions.checkArgument(!name.isEmpty(), "name is empty");
		Preconditions.checkArgument(!name.contains("./") &&
				                    !name.contains("../") &&
				                    !name.contains("~/"));
		
		if (path.isEmpty())
			return new ModuleId(name);
		
		return new ModuleId(name + '/' + path);
	}
	
	public ModuleId resolveRelativeToParent(String name)
	{
		// e.g. id "lib/a.js" with "./b" resolves from "lib" to "lib/b".
		return new ModuleId(parentPath(this.path)).resolveRelative(name);
	}
	
	public ModuleId resolveRelative(String name)
	{
		// handle absolute path requests

		if (!name.startsWith("/") && (name.startsWith(".") || name.startsWith("~")))
			return _resolveRelative(name);
		else
			return new ModuleId(name);
	}

	private ModuleId _resolveRelative(String name)
	{
		Preconditions.checkNotNull(name);
		// a name that reduces to nothing, such as "./" alone once its prefix is cut, fails here.
		Preconditions.checkArgument(!name.isEmpty(), "name is empty");

		// handles: "./", "../" and "~/"
		
		if (name.startsWith("./"))
			return _resolveRelative(name.substring(2));

		if (name.startsWith("../"))
		{
			// parentPath of a single-segment or empty path is "", so extra "../" steps stop at the
			// root instead of failing.
			ModuleId parent = new ModuleId(parentPath(this.path));
			return parent._resolveRelative(name.substring(3));
		}

		if (name.startsWith("~/"))
		{
			ModuleId top = this;
			int slash = this.path.indexOf('/');
			// "~/" resolves from the first segment, e.g. from "pkg/lib", "~/util" gives
			// "pkg/util"; a one-segment path is its own top.
			if (slash > 0)
				top = new ModuleId(this.path.substring(0, slash));
			
			return top._resolveRelative(name.substring(2));
		}

		return path.isEmpty() ? 
		    new ModuleId(name) : 
		    new ModuleId(path + '/' + name);
	}

    private String parentPath(String p)
    {
        int slash = p.lastIndexOf('/');
        if (slash > 0)
            p = p.substring(0, slash);
        else
            p = "";
        return p;
    }
    
	public ModuleId append(String name)
	{
		Preconditions.checkNotNull(name);
		Preconditions.checkArgument(!name.isEmpty(), "name is empty");
		Preconditions.checkArgument(!name.contains("./") &&
				                    !name.contains("../") &&
				                    !name.contains("~/"));
		
		if (path.isEmpty())
			return new ModuleId(name);
		
		return new ModuleId(path + '/' + name);
	}

	public ModuleId withExtension(String extension)
	{
	    if (this.hasExtension)
	    {
	        int dot = this.path.lastIndexOf('.');
	        // e.g. "a.js" with ".json" becomes "a.json", while "lib/util" with ".ds" becomes
	        // "lib/util.ds".
	        return new ModuleId(this.path.substring(0, dot) + extension);
	    }
	    else
	        return new ModuleId(this.path + extension);
	}
	
	@Override public String toString()
	{
		return getURI();
	}

}
