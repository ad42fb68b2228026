package com.dralelor.core.script.internal.mapping;

import com.dralelor.core.script.capi.adapter.AdapterFactory;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A mapping holds the mapping of Java container classes to an API class and namespace.
 */
public final class Mapping {
    
    /**
     * Lists of known public and protected class mappings.
     */
    private ArrayList<ClassMapping> publicClassMappings;
    /**
     * Holds mappings whose Java class lacks the public modifier. These register no class or
     * package names.
     */
    private ArrayList<ClassMapping> protectedClassMappings;

    /**
     * Set of known API class names.
     */
    private  HashSet<String> classNames;

    /**
     * Map of class names to valid flag.
     */
    private  Map<String, Boolean> allowed;

    /**
     * Set of known API packages names.
     */
    private  HashSet<String> packageNames;

    /**
     * Set of top-level packages names.
     */
    private  HashSet<String> topPackageNames;
    
    /**
     * Mapping cache (mapping of external Java types >> to mapping class mapping).
     */
    private  ConcurrentHashMap<Class<?>, ClassMapping> cache;
    
    /**
     * Mapping modification counter. Any added class mapping will bump the counter.
     */
    private int modCount;
    
    /**
     * Creates a new, empty mapping.
     */
    public Mapping() {
        this.publicClassMappings = new ArrayList<ClassMapping>();
        this.protectedClassMappings = new ArrayList<ClassMapping>();
        this.classNames = new HashSet<String>();
        // Concurrent because isClassNameAllowed2 fills this map lazily on lookup.
        this.allowed = new ConcurrentHashMap<String, Boolean>();
        this.packageNames = new HashSet<String>();
        this.topPackageNames = new HashSet<String>();
        this.cache = new ConcurrentHashMap<Class<?>, ClassMapping>();
        this.modCount = 0;
    }

    /**
     * Adds the name and every parent prefix. For example, "dw.order.x" adds "dw.order.x",
     * "dw.order" and "dw", and "dw" also goes into topPackageNames.
     */
    private void addPackageName(String name)
    {
        while(name != null)
        {
            packageNames.add(name);
            int dot = name.lastIndexOf('.');
            if (dot > 0)
            {
                name = name.substring(0, dot);
            }
            else
            {
                this.topPackageNames.add(name);
                name = null;
            }
        }
        
    }
    
    // add class mapping to the Java type container 
    public void addClassMapping(ClassMapping classMapping)
    {
        // The mapping must already be resolved, because getJavaType is used here. A duplicate, by
        // equals, returns early without bumping modCount or clearing the cache.
        if((classMapping.getJavaType().getModifiers() & Modifier.PUBLIC) != 0)
        {
            if(publicClassMappings.contains(classMapping))
                // already known class
                return;
    
            // add to public class mappings
            this.publicClassMappings.add(classMapping);
    
            if(!classMapping.isNamespace())
            {
            	// The registered name is the adapter name when present, since that is the class
            	// exposed to scripts.
            	String directName = classMapping.getAdapterClassName() == null ? classMapping.getJavaTypeName() : classMapping.getAdapterClassName();
                classNames.add(directName);
                // add to packages
                int dot = directName.lastIndexOf('.');
                // A class in the default package registers no package.
                if (dot > 0)
                {
                    this.addPackageName(directName.substring(0, dot));
                }
            }
        }
        else
        {
            if(protectedClassMappings.contains(classMapping))
                // already known class
                return;

            // add to protected class mappings
            this.protectedClassMappings.add(classMapping);
        }
        
        // Clearing the cache keeps findAdapterMapping from returning a mapping chosen before this
        // one existed.
        modCount++;
        cache.clear();
    }
    
    /**
     * Resolves only public mappings. The call comes before the && so that every mapping is
     * resolved and every failure is logged.
     */
    public boolean __resolve(ClassLoader loader, StringBuilder log)
    {
        if(loader == null)
            loader = getClass().getClassLoader();
        boolean verify = true;
        for (ClassMapping cmap : this.publicClassMappings)
        {
            boolean check = cmap.resolve(loader, log);
            verify = check && verify;
        }
        return verify;
    }
    
    public boolean validate(boolean warn, StringBuilder log)
    {
        boolean verify = true;
        for (ClassMapping cmap : this.publicClassMappings)
        {
        	// The call comes first so later mappings are validated even after one fails.
        	boolean check = cmap.validate(warn, log);
            verify = check && verify;
        }
        return verify;
    }
    
    public int getModCound()
    {
        return modCount;
    }
    
    public Collection<String> getTopPackageNames()
    {
        return this.topPackageNames;
    }
    
    public boolean isPackageNameAllowed(String name)
    {
        return this.packageNames.contains(name);
    }

    public boolean isClassNameAllowed(String name)
    {
        return this.classNames.contains(name);
    }

    /**
     * The result is cached per name, including misses and unloadable names, and this map is never
     * cleared. The check uses the global mapping from AdapterFactory, not this instance.
     */
    public boolean isClassNameAllowed2(String name)
    {
        Boolean flag = this.allowed.get(name);
        if(flag != null)
            return flag;
        // setup check
        boolean hasAdapter = false;
        try
        {
	        Class clazz = getClass().getClassLoader().loadClass(name);
	        if(clazz != null)
	        {
	        	hasAdapter = AdapterFactory.getMapping().findAdapterMapping(clazz) != null;
	        }
        }
        catch(ClassNotFoundException exc) {}
        this.allowed.put(name, hasAdapter);
        return hasAdapter;
    }

    /**
     * ConcurrentHashMap cannot hold null values, so this instance marks a cached miss. It is
     * compared by identity.
     */
    private static final ClassMapping NO_MAPPING = new ClassMapping("", "", false, false);
    
    /**
     * Returns all public and protected API classes in this mapping.
     */
    public Collection<Class<?>> getPublicAndProtectedAPIClasses()
    {
    	Collection<Class<?>> list = new ArrayList<Class<?>>();
        for(ClassMapping classMapping : this.publicClassMappings)
        {
        	// Public entries report the adapter class when present. Protected entries always
        	// report the Java class.
        	if(classMapping.getAdapterClass() != null)
        	{
        		list.add(classMapping.getAdapterClass());
        	}
            else
            {
            	list.add(classMapping.getJavaType());
            }
        }
        for(ClassMapping classMapping : this.protectedClassMappings)
        {
            list.add(classMapping.getJavaType());
        }
        return list;
    }
    
    /**
     * Returns the class mapping with the most specific class that implements behaviour for
     * the given Java container class.
     */
    public ClassMapping findAdapterMapping(Class<?> dynamicType)
    {
    	// Only mappings with an adapter are considered, and an exact type match wins at once.
    	// Otherwise a class beats an interface, a subclass beats its superclass, and a
    	// subinterface beats its superinterface. Among unrelated candidates the first in list
    	// order is kept. For example, an ArrayList checked against mappings for List and
    	// AbstractList yields AbstractList.
    	ClassMapping best = null;
    	best = cache.get(dynamicType);
    	if(best != null)
    	{
    		if(best == NO_MAPPING)
    		{
    			best = null;
    		}
    	}
    	else if(best == null)
        {
            for(ClassMapping classMapping : publicClassMappings) 
            {
            	if(classMapping.getAdapterClass() == null)
            	{
            		continue;
            	}
                // check whether it is defined for the given type
                if( classMapping.getJavaType() == dynamicType)
                {
                    // direct mapping!?
                    best = classMapping;
                    break;
                }
                
                if(classMapping.getJavaType().isAssignableFrom(dynamicType))
                {
                    if(best == null)
                        best = classMapping;
                    else if(!classMapping.getJavaType().isInterface() )
                    {
                        if(best.getJavaType().isInterface())
                        {
                            // implementation class always prefered to interface
                            best = classMapping;
                        }
                        else
                        {
                            if(best.getJavaType().isAssignableFrom(classMapping.getJavaType()))
                                // class to currently chosen type: prefer more concrete implementation
                                best = classMapping;
                        }
                    }
                    else if(best.getJavaType().isInterface())
                    {
                        if( best.getJavaType().isAssignableFrom(classMapping.getJavaType()))
                        {
                            // more concrete interface of currently chosen interface
                            best = classMapping;
                        }
                    }
                }
            }
            // Misses are cached too, so repeated lookups of unmapped types skip the scan.
            if(best != null)
            {
            	cache.put(dynamicType, best);
            }
            else
            {
            	cache.put(dynamicType, NO_MAPPING);
            }
        }
    	return best;
        
    }

    /**
     * Clears the mapping cache.
     */
    public void clearCache()
    {
        cache.clear();
    }
}
