/*
 * Describes one entry of a scripting API mapping: a Java class name, an optional adapter class
 * name, and two flags saying whether the entry defines an API class and whether it is a namespace.
 * The names stay plain strings until resolve loads them through a class loader. When an adapter is
 * named, resolve also loads the adapter's nested Factory class and creates an instance of it.
 * validate then inspects the loaded type by reflection and appends INFO or ERROR lines to the
 * caller's log, so it needs a successful resolve first. The class getters and isAssignable
 * likewise return loaded classes only after resolve.
 */
package com.dralelor.core.script.internal.mapping;

import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ClassMapping {
    
    /** Java class for this class mapping (set on resolve). */
    private Class<?> javaClass;

    /** Name of the Java class for this class mapping. */
    private final String javaClassName;
    
    /** Adapter class for this class mapping (set on resolve). */
    private Class<? extends Adapter<?>> adapterClass;

    /** Name of the adapter class for this class mapping. */
    private final String adapterClassName;
    
    /** Whether this class mappings defines an API class. */
    private final boolean implsAPI;
    
    /** Whether this class mapping defines a name space */
    private final boolean isNamespace;
    
    /** Adapter factory instance. */
    private AdapterFactory<? extends Adapter<?>, ? super Object> factory;

    /**
     * Creates a new class mapping using the given parameters.
     * @param javaClassName
     * @param adapterClassName
     * @param implsAPI
     * @param isNamespace
     */
    public ClassMapping(String javaClassName, String adapterClassName, boolean implsAPI, boolean isNamespace) {
        this.javaClassName = javaClassName;
        this.adapterClassName = adapterClassName;
        this.implsAPI = implsAPI;
        this.isNamespace = isNamespace;
    }

    /**
     * Two class mappings are equal in case of their class names and flags are equal.
     */
    public boolean equals(Object compare)
    {
        if(compare instanceof ClassMapping)
        {
            ClassMapping other = (ClassMapping)compare;
            // adapterClassName may be null on both sides; a null on only one side makes the
            // mappings unequal, while javaClassName is compared directly.
            return this.implsAPI == other.implsAPI && this.isNamespace == other.isNamespace &&
            		((this.adapterClassName == null && other.adapterClassName == null) || 
            		(this.adapterClassName != null && this.adapterClassName.equals(other.adapterClassName))) &&
            		this.javaClassName.equals(other.javaClassName);
        }
        else
            return false;
    }
    
    /**
     * We use just hash code of the Java class name.
     */
    public int hashCode()
    {
        // Consistent with equals, because equal mappings share javaClassName; mappings that differ
        // only in adapter or flags share a hash and are told apart by equals.
        return this.javaClassName.hashCode();
    }
    
    // setup class mapping
    public boolean resolve(ClassLoader loader, StringBuilder log)
    {
        // A null loader falls back to the loader that loaded ClassMapping itself.
        if(loader == null)
            loader = getClass().getClassLoader();
        try
        {
        	this.javaClass = loader.loadClass(this.javaClassName);
        	if(this.adapterClassName != null)
        	{
	        	this.adapterClass = (Class<? extends Adapter<?>>)loader.loadClass(this.adapterClassName);
	        	// The factory must be a nested class named Factory inside the adapter, e.g.
	        	// adapter a.B gives a.B$Factory, and it is created through its no-argument
	        	// constructor.
	        	Class<?> factoryClass = loader.loadClass(this.adapterClassName + "$Factory");
	        	this.factory = (AdapterFactory<? extends Adapter<?>, ? super Object>)factoryClass.newInstance();
        	}
            return true;
        }
        catch(Exception exc)
        {
            // Any load or instantiation failure ends here; fields assigned before the failure,
            // such as javaClass, keep their new values while the caller gets false.
            log.append("ERROR: Can't create class mapping for class '" + this.javaClassName + "'. "  
            		+ "Exception: " + exc + "\n");
            return false;
        }
    }

    public boolean validate(boolean warn, StringBuilder log)
    {
    	boolean result = true;
        // Entries that do not implement the API, such as plain java entries, pass without any
        // checks.
        if(!this.implsAPI)
        {
            return true;
        }
        // The checks apply to the type scripts actually see: the adapter when one exists,
        // otherwise the Java class itself.
        Class<?> type = this.adapterClass == null ? this.javaClass : this.adapterClass;
		if(AdapterFactory.needsWrapping(type))
        {
            log.append(type.getName() + " not allowed as API class.\n");
            result = false;
        }
        // API types that are not namespaces must be named under dw. or test., or contain a .etest.
        // package segment; namespaces are exempt from this rule.
        if((this.implsAPI && !this.isNamespace) && 
                !type.getName().startsWith("dw.") && 
                !type.getName().startsWith("test.") && 
                !type.getName().contains(".etest.")
                )
        {
            log.append("ERROR: " + type.getName() + " not in package 'dw'.\n");
            result = false;
        }
        // check public fields
        Field[] fields = type.getFields();
        for(Field field : fields)
        {
            // getFields yields only public fields, so this trips on a public instance field while
            // public static constants pass; one report per type is enough, hence the break.
            if (!Modifier.isPublic(field.getModifiers()) || !Modifier.isStatic(field.getModifiers()))
            {
                log.append("ERROR: " + type.getName() + " exposes public field(s).\n");
                result = false;
                break;
            }
        }
        // check constructors
        if(!this.isNamespace)
        {
	        // Namespaces are not constructed, so their constructors are not checked.
	        Constructor<?>[] ctors = type.getConstructors();
	        for(int i = 0; i < ctors.length; i++)
	        {
	            Constructor<?> ctor = ctors[i];
	            Class<?>[] args = ctor.getParameterTypes();
	            for(int j = 0; j < args.length; j++)
	            {
	            	if(AdapterFactory.needsWrapping(args[j]))
	                {
	                    // Object and Object[] parameters are allowed and only reported as INFO
	                    // when warn is set, because conversion is left to the code itself; any
	                    // other type that needs wrapping fails validation.
	                    if(args[j] == Object.class || args[j] == Object[].class)
	                    {
	                    	if(warn)
	                    		log.append("INFO: " + type.getName() + " exposes constructor " + ctor.getName() 
	                               + " with Object parameter type. " 
	                               + "Please check code that correct API conversion is done.\n");
	                    }
	                    else
	                    {
		                    log.append("ERROR: " + type.getName() + " exposes constructor " + ctor.getName() 
		                               + " with non-API parameter type.\n");
		                    result = false;
	                    }
	                }
	            }
	        }
        }
        // check methods
        Method[] methods = type.getMethods();
        for(int i = 0; i < methods.length; i++)
        {
            Method method = methods[i];
            // Methods whose names begin with two underscores skip both the return type and the
            // parameter checks.
            if(method.getName().startsWith("__"))
            {
                // do not need to verify __ methods
                continue;
            }
            // Return types follow the parameter rule: Object or Object[] gives INFO when warn is
            // set, and any other type that needs wrapping gives an ERROR.
            if(AdapterFactory.needsWrapping(method.getReturnType()))
            {
                if(method.getReturnType() == Object.class || method.getReturnType() == Object[].class)
                {
                    if(warn)
                        log.append("INFO: " + type.getName() + " exposes method " + method.getName() 
                                   + "() with Object return type. " 
                                   + "Please check code that API conversion is done.\n");
                }
                else if(!method.getName().equals("__getIds") || method.getReturnType() != Object[].class)
                {
                    // Note: '__getIds' methods returning generic Object[] are permitted.
                    log.append("ERROR: " + type.getName() + " exposes method " + method.getName() 
                               + "() with non-API return type.\n");
                    result = false;
                }
            }
            Class<?>[] args = method.getParameterTypes();
            for(int j = 0; j < args.length; j++)
            {
            	if(AdapterFactory.needsWrapping(args[j]))
                {
                    if(args[j] == Object.class || args[j] == Object[].class)
                    {
                    	if(warn)
                    		log.append("INFO: " + type.getName() + " exposes method " + method.getName() 
                               + "() with Object parameter type. " 
                               + "Please check code that correct API conversion is done.\n");
                    }
                    else
                    {
	                    log.append("ERROR: " + type.getName() + " exposes method " + method.getName() 
	                               + "() with non-API parameter type.\n");
	                    result = false;
                    }
                }
            }
        }
        // Every problem is logged before returning, so one call reports all violations instead of
        // stopping at the first.
        return result;
    }

    public Class<?> getJavaType()
    {
        return this.javaClass;
    }
    
    public String getJavaTypeName()
    {
        return this.javaClassName;
    }

    public String getAdapterClassName()
    {
        return this.adapterClassName;
    }
    
    public Class<? extends Adapter> getAdapterClass()
    {
        return this.adapterClass;
    }

    public boolean isNamespace()
    {
        return this.isNamespace;
    }
    
    public AdapterFactory<? extends Adapter<?>, ? super Object> getAdapterFactory()
    {
    	return this.factory;
    }
    
	/**
	 * True when dynamicType is the loaded Java class or one of its subclasses or implementations;
	 * this needs a prior resolve, since javaClass is only set there.
	 */
	public boolean isAssignable(Class<?> dynamicType)
	{
		return this.javaClass.isAssignableFrom(dynamicType);
	}
}
