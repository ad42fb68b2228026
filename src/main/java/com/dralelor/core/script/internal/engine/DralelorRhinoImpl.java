/*
 * Supplies the engine-specific hooks that the customised Rhino runtime calls through its static
 * singleton instances. These cover equality of adapters, deprecation reporting, mapping Java
 * exceptions to script error names and read-only error properties, API call timing, and deciding
 * under which name a Java member is visible to scripts, if at all. init installs this class
 * together with the quota and XML hook implementations and must run before scripts depend on them.
 * Version-gated visibility needs a VersionProvider, which is autowired lazily on first need.
 */
package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.annotations.APIVersion;
import com.dralelor.core.script.annotations.ScriptNotNull;
import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.internal.profiler.APIProfiler;
import com.dralelor.kernel.Kernel;
import com.dralelor.kernel.logging.KernelLogger;
import com.dralelor.kernel.version.Version;
import com.dralelor.kernel.version.VersionProvider;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.SOAPException;
import javax.xml.stream.XMLStreamException;

import org.apache.axis.AxisFault;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.DralelorRhino;
import org.mozilla.javascript.DralelorRhinoQuota;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.xmlimpl.DralelorRhinoXML;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Element;

/**
 * Implementation of Rhino Dralelor specific functions.
 */
public class DralelorRhinoImpl extends DralelorRhino
{
    /**
     * Stays null until getVersionProvider autowires it; read it only through that method.
     */
    @Autowired
    private VersionProvider vprovider;
    
    /**
     * Each call replaces all three global hook instances.
     * DralelorRhinoQuotaImpl.__resetXMLSizeQuota later casts the installed quota instance back to
     * DralelorRhinoQuotaImpl.
     */
    public static void init()
    {
        DralelorRhino.setInstance(new DralelorRhinoImpl());
        
        DralelorRhinoQuota.setInstance(new DralelorRhinoQuotaImpl());
        
        DralelorRhinoXML.setInstance(new DralelorRhinoXMLImpl());
    }
    
    /**
     * May return null; each call that still finds the field null tries autowiring again.
     */
    public VersionProvider getVersionProvider()
    {
        // Lazy autowiring, only done once the kernel is initialized.
        if (vprovider == null)
        {
            Kernel.autowireIfKernelInitialized(this);
        }
        return vprovider;
    }
    
    @Override
    public boolean reportAmbigousLabel()
    {
        return true;
    }
    
    /**
     * Only pairs of adapters are judged here. Two distinct adapter wrappers around the same
     * implementation object compare equal. Every other combination returns false, including an
     * adapter compared with a non-adapter.
     */
    @Override
    public boolean eq(Object x, Object y)
    {
        // Adapters are compared by the identity of their underlying implementation objects.
        if (x instanceof Adapter)
        {
            if (y instanceof Adapter)
            {
                return ((Adapter) x).__impl() == ((Adapter) y).__impl();
            }
        }
        return false;
    }

    @Override
    public void reportUseOfDeprecatedMethod(Method method)
    {
        // Each deprecation hook forwards unchanged to the kernel's deprecation log.
        KernelLogger.getDeprecationLog().reportUseOfDeprecatedMethod(method);
    }

    @Override
    public void reportUseOfDeprecatedConstructor(Constructor<?> ctor)
    {
        KernelLogger.getDeprecationLog().reportUseOfDeprecatedConstructor(ctor);
    }

    @Override
    public void reportUseOfDeprecatedField(Class<?> clazz, String name)
    {
        KernelLogger.getDeprecationLog().reportUseOfDeprecatedField(clazz, name);
    }

    @Override
    public void reportUseOfDeprecatedFunction(String function)
    {
        KernelLogger.getDeprecationLog().reportUseOfDeprecatedFunction(function);
    }

    @Override
    public void reportGeneralDeprecation(String msg)
    {
        KernelLogger.getDeprecationLog().reportGeneralDeprecation(msg);
    }

    /**
     * Order matters. AxisFault extends java.rmi.RemoteException, which is an IOException, so it is
     * tested first to be named "Fault" rather than "IOError". Anything unmatched becomes
     * "SystemError".
     */
    @Override
    public String getErrorName(Throwable javaException)
    {
        String errorName = null;
        if (javaException instanceof SOAPFaultException || javaException instanceof AxisFault)
        {
            errorName = "Fault";
        }
        else if (javaException instanceof IOException || javaException instanceof SOAPException)
        {
            errorName = "IOError";
        }
        else if (javaException instanceof XMLStreamException)
        {
            errorName = "XMLStreamError";
        }
        else
        {
            errorName = "SystemError";
        }
        return errorName;
    }

    /**
     * Every property is defined READONLY and PERMANENT. The java* properties are always set and
     * the cause* ones only when there is a cause. After that, at most one of the XML-location,
     * AxisFault or SOAPFaultException groups is added.
     */
    @Override
    public void setErrorProperties(Scriptable errorObject, Throwable javaException)
    {
        // java specific details
    	ScriptableObject.defineProperty(errorObject, "javaName", javaException.getClass().getSimpleName(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
        ScriptableObject.defineProperty(errorObject, "javaFullName", javaException.getClass().getName(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
    	// getMessage() may return null, in which case the property holds null.
    	ScriptableObject.defineProperty(errorObject, "javaMessage", javaException.getMessage(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
    	
		// cause exception
		if (javaException.getCause() != null)
		{
			ScriptableObject.defineProperty(errorObject, "causeName", javaException.getCause().getClass().getSimpleName(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
			ScriptableObject.defineProperty(errorObject, "causeFullName", javaException.getCause().getClass().getName(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
			ScriptableObject.defineProperty(errorObject, "causeMessage", javaException.getCause().getMessage(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
		}

        // XMLStreamException metadata
        if (javaException instanceof XMLStreamException)
		{
			if (((XMLStreamException)javaException).getLocation() != null)
			{
				ScriptableObject.defineProperty(errorObject, "xmlLineNumber",
				                                ((XMLStreamException)javaException).getLocation().getLineNumber(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
				ScriptableObject.defineProperty(errorObject, "xmlColumnNumber",
				                                ((XMLStreamException)javaException).getLocation().getColumnNumber(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);

			}
        }
        // AxisFault
        else if (javaException instanceof AxisFault)
        {
            ScriptableObject.defineProperty(errorObject, "faultActor", ((AxisFault)javaException).getFaultActor(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            ScriptableObject.defineProperty(errorObject, "faultCode", ((AxisFault)javaException).getFaultCode().toString(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            ScriptableObject.defineProperty(errorObject, "faultString", ((AxisFault)javaException).getFaultString(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            // faultDetail has the form "[name: text, name: text]". For example, details named code
            // and reason give "[code: 42, reason: bad]", and an empty array gives "[]".
            Element[] details = ((AxisFault)javaException).getFaultDetails();
            StringBuilder detailStr = new StringBuilder("[");
            for (int i = 0; i < details.length; i++)
            {
                detailStr.append(details[i].getLocalName()).append(": ").append(details[i].getTextContent());
                if (i != details.length - 1)
                {
                    detailStr.append(", ");
                }
            }
            detailStr.append("]");
            ScriptableObject.defineProperty(errorObject, "faultDetail", detailStr.toString(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
        }
        // SOAPFaultException
        else if (javaException instanceof SOAPFaultException)
        {
            ScriptableObject.defineProperty(errorObject, "faultActor", ((SOAPFaultException)javaException).getFaultActor(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            ScriptableObject.defineProperty(errorObject, "faultCode", ((SOAPFaultException)javaException).getFaultCode().toString(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            ScriptableObject.defineProperty(errorObject, "faultString", ((SOAPFaultException)javaException).getFaultString(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            Detail detail = ((SOAPFaultException)javaException).getDetail();
            // A missing Detail is treated as having no entries. The opening bracket is written
            // lazily before the first entry, and the check below supplies it when there were none,
            // so the result is "[]".
            Iterator details = detail == null ? Collections.emptyIterator() : detail.getDetailEntries();
            StringBuilder detailStr = new StringBuilder();
            while (details.hasNext())
            {
                if (detailStr.length() == 0)
                {
                    detailStr.append("[");
                }
                else
                {
                    detailStr.append(", ");
                }
                DetailEntry entry = (DetailEntry)details.next();
                detailStr.append(entry.getLocalName()).append(": ").append(entry.getValue());
            }
            if (detailStr.length() == 0)
            {
                detailStr.append("[");
            }
            detailStr.append("]");
            ScriptableObject.defineProperty(errorObject, "faultDetail", detailStr.toString(), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
        }        
    }

    @Override
    public boolean isAPIProfilingEnabled()
    {
        return APIProfiler.isEnabled();
    }
    
    /**
     * Records a timing only when the current thread's Context is a ScriptContext with a profiler
     * attached. The key looks like "pkg.Class.method(String,int)".
     */
    @Override
    public void measureAPI(Method method, long start)
    {
        Context cx = Context.getCurrentContext();
        if (cx != null && cx instanceof ScriptContext)
        {
            APIProfiler apiProfiler = ((ScriptContext)cx).getAPIProfiler();
            if (apiProfiler != null)
            {
                String name = method.getDeclaringClass().getName() +
                              "." + method.getName() + typeString(method.getParameterTypes());
                apiProfiler.measure(name, start);
            }
        }
    }

    @Override
    public void measureAPI(Constructor<?> ctor, long start)
    {
        Context cx = Context.getCurrentContext();
        if (cx != null && cx instanceof ScriptContext)
        {
            APIProfiler apiProfiler = ((ScriptContext)cx).getAPIProfiler();
            if (apiProfiler != null)
            {
                // Constructor.getName() is already the fully qualified class name, so keys look
                // like "pkg.Class(String)".
                String name = ctor.getName() + typeString(ctor.getParameterTypes());
                apiProfiler.measure(name, start);
            }
        }
    }

    /**
     * The builder starts with "(", so length > 1 puts a comma before every type except the first.
     * No parameters gives "()", and a (String, int) signature gives "(String,int)".
     */
    private String typeString(Class<?>[] types)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (Class<?> type : types)
        {
            if (builder.length() > 1)
            {
                builder.append(",");
            }
            builder.append(type.getSimpleName());
        }
        builder.append(")");
        return builder.toString();
    }

    @Override
    public String getPublicNameAndVersionVisibility(AccessibleObject aobj, String name)
    {
        // Names starting with "__" are internal and hidden from scripts, except __iterator__.
        if (name.startsWith("__") && !name.equals("__iterator__"))
        {
            return null;
        }
        
        // Handle versioned method visibility.
        APIVersion av = aobj.getAnnotation(APIVersion.class);
        if (av != null)
        {
            // An empty from or until string means that bound is open. When both are empty, no
            // version check runs and no provider is needed.
            Version from = av.from().isEmpty() ? null : new Version(av.from());
            Version until = av.until().isEmpty() ? null : new Version(av.until());
            if (from != null || until != null)
            {
                VersionProvider vp = getVersionProvider();
                
                if (vp == null)
                {
                    KernelLogger.getSystemLogger(DralelorRhinoImpl.class).warn("No version provider available. All versioned method not available.");
                    return null;
                }
                
                if (!vp.isEnabled(from, until))
                {
                    return null;
                }
            }

            if (aobj instanceof Constructor)
            {
                return ((Constructor)aobj).getName();
            }
            else
            {
                // Name override
                if (!av.name().isEmpty())
                {
                    return av.name();
                }
                else
                {
                    // Strip the suffix after the last underscore.
                    int under = name.lastIndexOf("_");
                    if (under > 0)
                    {
                        return name.substring(0, under);
                    }
                }
            }
        }
                  
        return name;
    }

    @Override
    public boolean[] getNonNullFlags(Method method)
    {
        boolean[] nonNull = null;
        Annotation[][] anno = method.getParameterAnnotations();
        for (int i = 0; i < anno.length; i++)
        {
            if (method.isVarArgs() && i == (anno.length - 1))
            {
                if (nonNull != null)
                {
                    nonNull[i] = false;
                }
            }
            else
            {
                for (int j = 0; j < anno[i].length; j++)
                {
                    if (anno[i][j] instanceof ScriptNotNull)
                    {
                        if (nonNull == null)
                        {
                            nonNull = new boolean[anno.length];
                        }
                        nonNull[i] = true;
                    }
                }
            }
        }
        return nonNull;
    }

    /**
     * Same rule as the Method overload, applied to constructor parameters.
     */
    @Override
    public boolean[] getNonNullFlags(Constructor<?> ctor)
    {
        boolean[] nonNull = null;
        Annotation[][] anno = ctor.getParameterAnnotations();
        for (int i = 0; i < anno.length; i++)
        {
            if (ctor.isVarArgs() && i == (anno.length - 1))
            {
                if (nonNull != null)
                {
                    nonNull[i] = false;
                }
            }
            else
            {
                for (int j = 0; j < anno[i].length; j++)
                {
                    if (anno[i][j] instanceof ScriptNotNull)
                    {
                        if (nonNull == null)
                        {
                            nonNull = new boolean[anno.length];
                        }
                        nonNull[i] = true;
                    }
                }
            }
        }
        return nonNull;
    }
}
