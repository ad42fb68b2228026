package com.dralelor.core.script.capi.adapter;

import com.dralelor.core.script.capi.ScriptingException;
import com.dralelor.core.script.internal.engine.ScriptContext;
import com.dralelor.core.script.internal.mapping.ClassMapping;
import com.dralelor.core.script.internal.mapping.Mapping;
import com.dralelor.core.script.internal.mapping.MappingLoader;
import com.dralelor.core.transport.data.Records;
import com.dralelor.kernel.Kernel;

import dw.system.InternalObject;
import dw.util.List;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.apache.commons.collections.map.ReferenceIdentityMap;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.w3c.dom.Node;

public abstract class AdapterFactory<P extends Adapter<?>, I>
{	
	/**
	 * Per-thread handle to a Kernel bean. The map holds weak identity keys and values, so an entry
	 * goes away once either the internal object or its adapter is no longer reachable.
	 */
	static public class AdapterCache
	{
		static private ThreadLocal<AdapterCache> localCache = new ThreadLocal<AdapterCache>();
		
		static public Map get()
		{
			AdapterCache cache = localCache.get();
			if (cache == null)
			{
				// On the first call in a thread the bean is fetched and pinned in the thread
				// local. Later calls on that thread reuse it.
				cache = (AdapterCache) Kernel.getInstance().getBean("script.adapterCache");
				localCache.set(cache);
			}
			return cache.map;
		}
		
		static public void clearCurrentCache()
		{
			// Does nothing on a thread that never called get().
			AdapterCache cache = localCache.get();
			if (cache != null)
				cache.clearCache();
		}
		
		@PreDestroy
		public void preDestroy()
		{
			map.clear();
			// This removes the thread-local entry only for the thread running preDestroy.
			localCache.remove();
		}
		
		public void clearCache()
		{
			map.clear();
		}
		
		public int cacheSize()
		{
			return map.size();
		}
		
		private final Map map = new ReferenceIdentityMap(ReferenceIdentityMap.WEAK, ReferenceIdentityMap.WEAK);
	}

	/**
	 * Both caches are keyed by class or class name and are never evicted.
	 */
	private static java.util.concurrent.ConcurrentHashMap<Class<?>, Boolean> needsWrappingCache = 
		new ConcurrentHashMap<Class<?>, Boolean>(300, 0.75f, 20);
	
	private static java.util.concurrent.ConcurrentHashMap<String, Boolean> classNameAllowedCache =
		new ConcurrentHashMap<String, Boolean>(300, 0.75f, 20);
	
	public P wrap(I iobj)
	{
		// Null in gives null out. On the same thread, the same internal instance yields the same
		// adapter while the entry is cached.
		if (iobj == null)
			return null;
		
		Map cache = AdapterCache.get();
		P robj = (P) cache.get(iobj);
		if (robj == null)
		{
			robj = ctor(iobj);
			// A null from ctor is not cached, so ctor is tried again on the next call.
			if (robj != null)
				cache.put(iobj, robj);	
		}
		
		return robj;
	}

	public abstract P ctor(I iobj);

	/**
	 * The first allowed class that matches decides. forbiddenCls then overrides it: Integer is a
	 * Number and passes unwrapped, while BigDecimal is also a Number but still needs wrapping.
	 */
	private static Class<?>[] allowedCls = new Class<?>[] { String.class, API.class, 
		Number.class, Boolean.class, Date.class, Scriptable.class, Class.class };
	private static Class<?>[] forbiddenCls = new Class<?>[] { BigDecimal.class, BigInteger.class };

	private static Mapping mapping = new Mapping();

	public static void readDefaultMapping()
	{
		StringBuilder log = new StringBuilder();
		try
		{		
			Enumeration<URL> resources = AdapterFactory.class.getClassLoader().getResources("resources/scripting/api.xml");
			for (;resources.hasMoreElements();)
			{
				URL url = resources.nextElement();
				// Stops at the first failing file. By then appendMapping has already reset the
				// mapping to empty.
				if (!appendMapping(url.openStream(), null, log))
					throw new ScriptingException("Error(s) while loading api.xml files:\n" + log.toString());
			}
		}
		catch (IOException ioexc)
		{
			throw new ScriptingException("IO error while loading api.xml files.", ioexc);
		}
	}

	public static boolean appendMapping(InputStream stream, ClassLoader classloader, StringBuilder log)
	{
		MappingLoader loader = new MappingLoader();
		boolean result = loader.appendMapping(mapping, stream, classloader, log);

		// validate mapping
		result = (result && mapping.validate(false, log));
		if (!result)
			mapping = new Mapping();

		return result;
	}
	
	public static boolean appendMapping(String className)
	{
		StringBuilder log = new StringBuilder();
		ClassMapping cmap = new ClassMapping(className, null, true, false);
		cmap.resolve(null, log);
		// The class mapping is added even when resolve logged errors. Only the return value
		// reports them.
		mapping.addClassMapping(cmap);
		return log.length() == 0;
	}

	public static Mapping getMapping()
	{
		return mapping;
	}

	/**
	 * Check if an object needs to be wrapped for the script. Use this function
	 * if wrapping is performed in bulk and the expensive call to getClass 
	 * needs to be made only once.
	 * 
	 * @param iobj The object to check.
	 * @return true in case the object needs wrapping, false otherwise.
	 */
	public static boolean needsWrapping(Object iobj)
	{
		if (iobj == null)
			return false;		

		Class<?> c;
		// A record is judged by its record type's Java type, not by its runtime class.
		if (Records.isRecord(iobj))
			c = Records.recordType(iobj).getJavaType();
		else
			c = iobj.getClass();
		return needsWrapping(c);
	}

	public static boolean needsWrapping(Class<?> itype)
	{
		Boolean cache = needsWrappingCache.get(itype);
		if (cache != null)
			return cache.booleanValue();

		// Arrays are judged by their component type.
		if (itype.isArray())
			itype = itype.getComponentType();

		boolean result = false;
		// No wrapping for API subclasses, primitives, record types, names starting "webreferences"
		// and interfaces whose simple name starts with "__". Anything else needs wrapping unless
		// it is an allowed class that is not forbidden.
		if (!API.class.isAssignableFrom(itype))
		{
			// primitive
			// records are already capi API objects 
			if (!itype.isPrimitive() && !Records.isRecordType(itype))
			{
				// webreferences
				if (itype.getName().startsWith("webreferences"))
				{
					// noop, these are allowed
				}
				// webreference interfaces
				else if (itype.isInterface() && itype.getSimpleName().startsWith("__"))
				{
					// noop, these are allowed
				}
				else
				{
					result = true;
					// now check the reverse mapping
					for (int i = 0; i < allowedCls.length; i++)
					{
						if (allowedCls[i].isAssignableFrom(itype))
						{
							result = false;

							// still need to perform a cost check here, forbid
							// certain classes
							for (int j = 0; j < forbiddenCls.length; j++)
							{
								if (forbiddenCls[j].isAssignableFrom(itype))
								{
									result = true; 
									break;
								}
							}

							break;
						}
					}
				}
			}
		}
		needsWrappingCache.put(itype, new Boolean(result));
		return result;
	}
	
	/**
	 * Converts input array values from internal to script types in place.
	 * 
	 * @param objs Input/output array. 
	 */
	public static void convertToAPI(Object[] objs)
	{
		for (int i = 0; i < objs.length; i++)
			objs[i] = AdapterFactory.toAPI(objs[i]);
	}
	
	/**
	 * Converts input array values from script to internal types in place.
	 * 
	 * @param objs Input/output array. 
	 */
	public static void convertToInternal(Object[] objs)
	{
		for (int i = 0; i < objs.length; i++)
			objs[i] = AdapterFactory.toInternal(objs[i]);
	}
	
	/**
	 * Converts _and_ copies input array values from internal to script types.
	 * 
	 * @param objs Input array to convert. 
	 * @return A new array holding the converted values.
	 */
	public static Object[] copyToAPI(Object[] objs)
	{
		// Converts a copy, so the caller's array is left untouched.
		Object[] api = new Object[objs.length];
		System.arraycopy(objs, 0, api, 0, objs.length);
		convertToAPI(api);
		return api;
	}
	
	/**
	 * Converts _and_ copies input array values from script to internal types.
	 * 
	 * @param objs Input array to convert. 
	 * @return A new array holding the converted values.
	 */
	public static Object[] copyToInternal(Object[] objs)
	{
		Object[] internal = new Object[objs.length];
		System.arraycopy(objs, 0, internal, 0, objs.length);
		convertToInternal(internal);
		return internal;
	}

	/**
	 * Wrap an internal Java object with its script counterpart. Object arrays
	 * are wrapped as a List. If the object is not of an internal type with an 
	 * associated script counterpart it is returned untouched.
	 * 
	 * @param iobj The object to wrap.
	 * @return The wrapped object.
	 */
	public static Object toAPI(Object iobj)
	{
		// Null passes through, because needsWrapping(null) is false. The order is: a mapped
		// adapter, then Object[] as a List, then Undefined or Node unchanged, and last a hidden
		// InternalObject.
		if (needsWrapping(iobj))
		{
			Class iobjClazz = iobj.getClass();
	
			ClassMapping cmap = mapping.findAdapterMapping(iobjClazz);
			if (cmap != null)
			{
				// regular objects
				return cmap.getAdapterFactory().wrap(iobj);
			}
			else if (iobj instanceof Object[])
			{
				// object arrays			
				return List.Factory.instance.wrapArray((Object[]) iobj);
			}
			else if (iobj instanceof Undefined || iobj instanceof Node)
			{
				// java types allowed to cross the API boundary unscathed
				return iobj;
			}
			else
			{
				// java types hidden
				ScriptContext cx = ScriptContext.getCurrentContext();
				// Having no current context counts as restricted, so the object gets hidden.
				if (cx == null || !cx.isUnrestricted())
					return InternalObject.Factory.instance.wrap(iobj);	
				// unrestricted execution context 
				else
					return iobj;
			}
		}
		else
		{
			return iobj;
		}
	}
	/**
	 * Checks if an object is an dralelor.capi.API. NOTE: an object belonging to
	 * a whitelisted class will not be detected as an API object.
	 * 
	 * @param iobj The object to check.
	 * @return The detection result.
	 */
	public static boolean isAPI(Object iobj)
	{
		if (iobj == null)
		{
			// Null is rejected with an exception rather than answered false.
			throw new NullPointerException("AdapterFactory.isAPI() called with 'null' obj.");
		}
		else
		{
			Class<?> clazz = iobj.getClass();
			if (API.class.isAssignableFrom(clazz))
			{
				return true;
			}
			else
			{
				// Whitelisted class names count as API. Failing that, any class with an adapter
				// mapping does, and so does any Object[].
				boolean is = getMapping().isClassNameAllowed(clazz.getName());
				if (!is)
				{
					ClassMapping cmap = mapping.findAdapterMapping(clazz);
					if (cmap != null || iobj instanceof Object[])
						is = true;
				}		
				return is;
			}
		}
	}

	/**
	 * Check if the given class name is available to scripting.
	 * 
	 * @param className The class name to check.
	 * @return <code>true</code> if the class is available to scripting else <code>false</code>.
	 */
	public static boolean visibleToScripts(String className)
	{
		// Results are cached permanently by name, including false after a failed load. A class
		// that becomes loadable later stays invisible.
		Boolean cache = classNameAllowedCache.get(className);
		if (cache != null)
			return cache.booleanValue();

		boolean result = false;
		try
		{
			// Accepted on the prefix alone, without loading the class.
			if (className.startsWith("webreferences"))
			{
				result = true;
			}
			else
			{
				Class clazz = ClassMapping.class.getClassLoader().loadClass(className);
				if (clazz != null)
				{
					// throwables of any kind
					if (Throwable.class.isAssignableFrom(clazz))
					{
						result = true;
					}
					// everything else
					else
					{
						result = !needsWrapping(clazz);
					}
				}
			}
		}
		catch (ClassNotFoundException exc)
		{
			// noop, but name wasn't allowed
		}
		catch (NoClassDefFoundError error)
		{
			// noop, but name wasn't allowed
		}

		classNameAllowedCache.put(className, new Boolean(result));
		return result;
	}

	/**
	 * Unwrap an adapter returning the wrapped object.
	 * 
	 * @param pobj The object to unwrap.
	 * @return pobj if it is <tt>null</tt> or no Adapter object. A reference
	 * 		to the wrapped internal object otherwise.
	 */
	public static Object toInternal(Object pobj)
	{
		if (pobj == null)
			return null;

		// An adapter is unwrapped directly. An API[] becomes a new Object[] in which adapter
		// elements are unwrapped and nulls and other elements are copied as they are. Any other
		// array is returned unchanged.
		if (pobj instanceof Adapter<?>)
			return ((Adapter<?>) pobj).__unwrap();

		if (pobj instanceof API[])
		{
			Object[] nobj = new Object[java.lang.reflect.Array.getLength(pobj)];
			for (int i = 0; i < nobj.length; i++)
			{
				Object eobj = java.lang.reflect.Array.get(pobj, i);
				if (eobj != null && eobj instanceof Adapter<?>)
					eobj = ((Adapter<?>) eobj).__unwrap();
				java.lang.reflect.Array.set(nobj, i, eobj);
			}

			return nobj;
		}
		return pobj;
	}
}
