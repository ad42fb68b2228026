package com.dralelor.core.script.internal.webservices;

import com.dralelor.core.script.util.ScriptUtil;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaPackage;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/** JavaScript package for web service objects referred by a web reference.
 */
public class WebReferencePackage extends NativeJavaPackage
{
	static final long serialVersionUID = 2248743385842122130L;
	
	/**
	 * Backs both getService and getDefaultService. No arguments give the default service, two
	 * Strings give the named service and port, and anything else raises a TypeError, so
	 * getDefaultService("a", "b") also works.
	 */
	class GetServiceFunction extends BaseFunction
	{
		private static final long serialVersionUID = 1953756388131595481L;

		public GetServiceFunction(Scriptable scope)
		{
			super(scope, null);
		}
		
		@Override
		public Object call (Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
		{
			Object svc;
			
			if(args.length == 0)
			{
				svc = webref.getDefaultService ();
			}
			else if (args.length == 2)
			{
				if(! (args[0] instanceof String) || ! (args[1] instanceof String))
				{
					throw ScriptRuntime.typeError ("getService() not called with String arguments.");				
	 			}
				svc = webref.getService((String) args[0], (String) args[1]);
			}
			else
			{
				throw ScriptRuntime.typeError ("Wrong number of arguments to getService() call.");
			}
			
			return ScriptUtil.toScript(thisObj, svc);
		}
		
		@Override
		public Scriptable construct(Context cx, Scriptable scope, Object[] args)
		{
			// Using the function with new always raises a TypeError.
			throw ScriptRuntime.typeError("Calling constructor on getDefaultService() function");
		}
		
		@Override
		public Object getDefaultValue(Class<?> typeHint)
		{
			// Text shown when the function is converted to a primitive.
			return "getService()";
		}
	}

	private final WebReference webref;

	/** Constructor.
	 * @param webref  the web reference to expose.
	 */
	public WebReferencePackage(WebReference webref)
	{
		super (webref.getPackageName(),
			   webref.getWebRefClassLoader());
		
		this.webref = webref;
	}
	
	/**
	 * Returns the default service from the web reference object. Consequently a
	 * webreference can be accessed in a script using one of the following:
	 * <ul>
	 * <li>webref.getService ()
	 * <li>webref.getService (name, port)
	 * <li>webref.getDefaultService ()
	 * <li>webref.defaultService
	 * </ul>
	 */
	@Override
	public Object get(String name, Scriptable start)
	{
		if ("getDefaultService".equals(name))
		{
			// A new function object is built on every lookup, so two reads never return the same
			// object.
			return new GetServiceFunction (start);
		}
		else if ("getService".equals(name))
		{
			return new GetServiceFunction (start);
		}
		else if ("defaultService".equals(name))
		{
			// Resolved again on every read and never cached.
			Object svc = webref.getDefaultService ();
			return ScriptUtil.toScript(this, svc);
		}
		else
		{
			return super.get(name, start);
		}
	}
}
