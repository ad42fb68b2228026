package com.dralelor.core.script.internal.webservices;

import java.util.HashMap;
import java.util.Map;

import org.apache.axis.client.Stub;
import org.mozilla.javascript.NativeJavaMethod;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

/** Script object for the objects of a web reference (service stubs and their data types).
 *
 * Every Java method is handed to scripts as a {@link WebReferenceMethod}, which counts the
 * web service calls and configures the timeouts of the stub before it calls the method.
 */
public class WebReferenceScriptObject extends NativeJavaObject
{
	static final long serialVersionUID = 4862174315908762241L;

	// the method delegators by name, made on first use
	private transient Map<String, WebReferenceMethod> methods;

	/** Constructor.
	 * @param scope       the scope of the object.
	 * @param javaObject  the web reference object to wrap.
	 * @param staticType  the static type of the object.
	 */
	public WebReferenceScriptObject(Scriptable scope, Object javaObject, Class<?> staticType)
	{
		super(scope, javaObject, staticType);
	}

	/** Returns the wrapped web reference object. */
	public Object getJavaObject()
	{
		return javaObject;
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		Object result = super.get(name, start);
		if (result instanceof NativeJavaMethod)
		{
			if (methods == null)
			{
				methods = new HashMap<String, WebReferenceMethod>();
			}
			WebReferenceMethod method = methods.get(name);
			if (method == null)
			{
				method = new WebReferenceMethod((NativeJavaMethod) result, javaObject instanceof Stub);
				methods.put(name, method);
			}
			return method;
		}
		return result;
	}
}
