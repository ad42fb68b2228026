package com.dralelor.core.script.internal.webservices;

import com.dralelor.core.activity.Activity;
import com.dralelor.core.activity.ActivityType;
import com.dralelor.core.metric.CounterMetric;
import com.dralelor.core.metric.Metric;
import com.dralelor.core.metric.ScopedCounter;
import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.internal.engine.ScriptContext;
import com.dralelor.core.script.internal.engine.ScriptObject;
import com.dralelor.kernel.Kernel;
import com.dralelor.kernel.logging.KernelLogger;
import com.dralelor.kernel.quota.Quota;
import com.dralelor.kernel.spring.BeanRef;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.HashSet;

import org.apache.axis.client.Stub;
import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Delegator;
import org.mozilla.javascript.NativeJavaMethod;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

/** Method delegator which wraps a NativeJavaMethod object and calls the method on the underlying class.
 *
 * {@link NativeJavaMethod}
 */
public class WebReferenceMethod extends Delegator
{
    static final long serialVersionUID = -3440451785576452928L;

    private final Quota webserviceCallsPerPageQuota = Quota.get("api.webserviceCallsPerPage");
    private final CounterMetric webserviceCallsTotal = Metric.getCounterMetric("api.webserviceCallsTotal");
    private final BeanRef<ScopedCounter> webserviceCallsPerPage = new BeanRef<ScopedCounter>("api.webserviceCallsPerPage");

    private final String name;
    private final boolean stub;
    // a list of the Stub methods to prevent checking quota
    private static HashSet<String> stubMethods = new HashSet<String>();

    private static Logger log = KernelLogger.getSystemLogger(WebReferenceMethod.class);

    /**
     * Collects the names of every public Stub method, inherited ones included, so that calls to
     * them skip the call counters and the quota.
     */
    static
    {
        for (Method method : Stub.class.getMethods())
        {
            stubMethods.add(method.getName());
        }
    }

    /** Constructor.
     * @param method  the javabean meta method to delegate.
     * @param stub    true, if the delegator wraps a javabean that implements org.apache.axis.client.Stub
     */
    public WebReferenceMethod(NativeJavaMethod method, boolean stub)
    {
        super(method);
        this.name = method.getFunctionName();
        this.stub = stub;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
    	// Saves the caller's flag so that the finally block puts back exactly this value, even
    	// when the quota check or the call throws.
    	boolean unrestricted = ((ScriptContext)cx).isUnrestricted();
    
        // The finally block always runs. It restores the flag and clears the connection timeout
        // that configureTimeouts stored, even if none was stored.
        try
        {
        	((ScriptContext)cx).setUnrestricted(true);

            // Adapter-wrapped BigDecimal, BigInteger and Calendar arguments are replaced by their
            // unwrapped Java value in Rhino form. Every other argument is passed on unchanged.
            for (int i = 0; i < args.length; i++)
            {
                if (args [i] instanceof ScriptObject &&
                    ((ScriptObject) args [i]).unwrap () instanceof Adapter)
                {
                	Adapter<?> api = (Adapter<?>) ((ScriptObject) args [i]).unwrap ();
                	
                    Object internal = api.__unwrap ();                    
                    
                    if (internal instanceof BigDecimal)
                    {
                    	args[i] = Context.javaToJS (internal, scope);
                    }
                    else if (internal instanceof BigInteger)
                    {
                    	args[i] = Context.javaToJS (internal, scope);
                    }
                    // calendar needs to be wrapped up in a NativeJavaObject
                    else if (internal instanceof Calendar)
                    {
                        args[i] = new NativeJavaObject (scope, internal, internal.getClass ());
                    }
                }
            }

            // don't bother counting stub method calls towards total webservice calls
            // and quotas
            if (stub && !stubMethods.contains(name))
            {
                // Counts only when this delegator wraps a Stub and the method is not one of Stub's
                // own, so calls on other objects are never counted.
                webserviceCallsTotal.inc();
           
                // If no per-page counter bean is available, only the total is counted and no quota
                // is checked. Otherwise the quota sees the incremented value, so the first call
                // checks 1.
                if (webserviceCallsPerPage.get() != null)
                {
                	int count = webserviceCallsPerPage.get().inc();
                	webserviceCallsPerPageQuota.check(count);
                }
            }           
            
            // Runs before the delegated call so that the request sent by that call uses the
            // adjusted timeouts.
            configureTimeouts(cx, thisObj);
            
            final Object returnVal = super.call(cx, scope, thisObj, args);
            // let the script context observe the instruction count after the call
            ((ScriptContext)cx).observeInstructionCount(0);
            return returnVal;
        }
        finally
        {
        	((ScriptContext)cx).setUnrestricted(unrestricted);
        	
            // ensure that we remove the connection timeout
            WebReferenceConfig.removeConnectionTimeout();
        }
    }
    
    /**
     * Applies only to a Stub wrapped in a WebReferenceScriptObject. Example: script timeout 30000,
     * remaining 12000 and stub timeout 0 give 12000, which a maximum of 10000 then lowers to
     * 10000.
     */
    private void configureTimeouts(Context cx, Scriptable thisObj)
    {
        // Configuration of Stub object timeouts
        //
        // The read timeout of the stub is limited by the script timeout and the remaining
        // script time, and capped by the maximum read timeout for storefront requests or
        // jobs respectively. The connection timeout is taken from the stub property (or the
        // default), limited by the script timeout and kept within the configured bounds.
        if (stub && thisObj != null && thisObj instanceof WebReferenceScriptObject)
        {
            Object nativeJavaObject = ((WebReferenceScriptObject) thisObj).getJavaObject();
            if (nativeJavaObject != null && nativeJavaObject instanceof Stub)
            {
                try
                {
                    int scriptTimeout = (int) ((ScriptContext) cx).getTimeout();

                	int stubReadTimeout = ((Stub) nativeJavaObject).getTimeout();

                    // The stub's own read timeout is kept only if it is positive and no larger
                    // than the script timeout.
                    if (scriptTimeout > 0)
                    {
                        // if the client has set a non-zero read timeout on the stub object, then we use that as
                    	// long as it's <= the script timeout
                        if (stubReadTimeout <= 0 || stubReadTimeout > scriptTimeout)
                        {
                            // The cast to int truncates the long remaining time.
                            int remainingTime = (int) (((ScriptContext) cx).getTimeoutRemaining());

                            // use the smaller of the script timeout and the remaining time
                            stubReadTimeout = (scriptTimeout > remainingTime) ? remainingTime : scriptTimeout;
                        }
                    }
                    else
                    {
                        // no script timeout: use the minimum read timeout if the stub
                        // read timeout is not above the script timeout
                        if (stubReadTimeout <= scriptTimeout)
                        {
                            // Here the script timeout is at most 0, so a stub value of 0 or below
                            // becomes the minimum, while a positive stub value is kept.
                            stubReadTimeout = WebReferenceConfig.getMinimumReadTimeout();
                        }
                    }

                    // enforce the max permissible read timeout that we will allow a client to set
                    int maxStubReadTimeout = 0;
                    Activity activity = Kernel.getInstance().getCurrentActivity();
                    // Compares type names, not instances. A missing activity is treated as a job.
                    if (activity != null && ActivityType.STOREFRONT.getName().equals(activity.getType().getName()))
                    {
                        maxStubReadTimeout = WebReferenceConfig.getMaximumSFReadTimeout();
                    }
                    else
                    {
                        maxStubReadTimeout = WebReferenceConfig.getMaximumJobReadTimeout();
                    }

                    // restrict the stubReadTimeout to be <= maxStubReadTimeout
                    stubReadTimeout = (stubReadTimeout > maxStubReadTimeout) ? maxStubReadTimeout : stubReadTimeout;

                    // Calls setTimeout only when the value actually changes.
                    if (((Stub) nativeJavaObject).getTimeout() != stubReadTimeout)
                    {
                        ((Stub) nativeJavaObject).setTimeout(stubReadTimeout);
                    }

                    //
                    // Now configure the client socket connection timeout on the stub object
                    //
                	int connectionTimeout = WebReferenceConfig.getDefaultConnectionTimeout();
                	int minConnectionTimeout = WebReferenceConfig.getMinimumConnectionTimeout();
                	int maxConnectionTimeout = WebReferenceConfig.getMaximumConnectionTimeout();

                    // The property may hold a String, Integer or Double. A value that cannot be
                    // read leaves the default in place.
                    if (((Stub) nativeJavaObject)._getProperty("dralelor.script.webReference.connectionTimeout") != null)
                    {
                    	connectionTimeout = getConnectionPropertyValue(((Stub) nativeJavaObject)._getProperty(
                                "dralelor.script.webReference.connectionTimeout"), connectionTimeout);
                    }

                	// if the client is trying to set a connection timeout > the script timeout
                	// then we restrict it to the script timeout
                	if (scriptTimeout > 0 && connectionTimeout > scriptTimeout)
                	{
                		connectionTimeout = scriptTimeout;
                	}

                	// if connectionTimeout is not within the allowed bounds, we set it to an acceptable value
                	if (connectionTimeout < minConnectionTimeout)
                	{
                		// The bounds are applied after the script limit, so the minimum wins. For
                		// example, script timeout 500 with minimum 1000 gives 1000.
                		connectionTimeout = minConnectionTimeout;
                	}
                	else if (connectionTimeout > maxConnectionTimeout)
                	{
                		connectionTimeout = maxConnectionTimeout;
                	}

                    // set the connectionTimeout value on the stub property
                    ((Stub) nativeJavaObject)._setProperty("dralelor.script.webReference.connectionTimeout", "" + connectionTimeout);

                    // store the connection timeout in the web reference configuration
                    WebReferenceConfig.setConnectionTimeout(new Integer(connectionTimeout));
                }
                catch (Exception e)
                {
                    // Failures are only logged. The call still runs with whatever timeouts were
                    // set before the exception.
                    log.debug("Exception setting client read and connect timeouts", e);
                }
            }
        }
    }

    /**
     * A Double is truncated toward zero, so 2500.9 gives 2500. A non-numeric String or any other
     * type returns defaultValue.
     */
    private int getConnectionPropertyValue(Object object, int defaultValue)
    {
    	int returnVal = defaultValue;

    	try
    	{
	    	// value of connection timeout config entry may be String, Integer or Double
	    	// so convert to int if we can
	    	if (object != null && object instanceof String)
	    	{
	    		returnVal = Integer.parseInt((String)object);
	    	}
	    	else if (object != null && object instanceof Integer)
	    	{
	    		returnVal = ((Integer)object).intValue();
	    	}
	    	else if (object != null && object instanceof Double)
	    	{
	    		returnVal = ((Double)object).intValue();
	    	}
    	}
        catch (Exception e)
        {
        	log.debug("Exception parsing client specified connection timeout value", e);
        }

    	return returnVal;
    }
}
