package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.annotations.ScriptQuota;
import com.dralelor.core.script.annotations.ScriptQuotaRef;
import com.dralelor.core.script.internal.quota.ScriptMethodQuota;
import com.dralelor.kernel.quota.Quota;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.DralelorRhinoQuota;
import org.mozilla.javascript.Scriptable;

/**
 * Implementation of Rhino Dralelor specific quota functions.
 */
public class DralelorRhinoQuotaImpl extends DralelorRhinoQuota
{
    /** Limit on JS String length, checked by {@link #quotaStringLength(String)} and {@link #quotaStringConcat(String, String)}
     * for strings of 50,000 chars or more.
     */ 
    private final Quota stringLengthQuota = Quota.get("api.jsStringLength");

    /** Limit on number of properties in JS objects, checked by {@link #quotaObjectSize(int)} from 500 properties on.
     */
    private final Quota objectSizeQuota = Quota.get("api.jsObjectSize");

    /** Limit on length of JS arrays, checked by {@link #quotaArraySize(int)} from 1000 elements on.
     */
    private final Quota arraySizeQuota = Quota.get("api.jsArraySize");
    
    /**
     * Limit checked by {@link #quotaXMLfromString(int)} from 100000 on.
     */
    private final Quota xmlFromStringQuota = Quota.get("api.jsXMLfromString");
    
    /**
     * Limit on XML size, checked by {@link #quotaXMLSize(int)} from 100000 on, or always in test mode.
     */
    private Quota xmlSizeQuota = Quota.get("api.jsXMLSize");

    /** Quota on calls to eval, checked by {@link #quotaEval()}.
     */
    private final Quota evalQuota = Quota.get("api.jsEval");

    /** Limit on number of JS objects tracked by the current script context, checked by {@link #quotaObjectCreate(Scriptable)}
     * from 10000 objects on.
     */
    private final Quota objectCountQuota = Quota.get("api.jsObjectCount");
    
    /**
     * Static, so it is shared by all instances. While it is set, quotaXMLSize checks every size,
     * not only sizes of 100000 and up.
     */
    private static boolean __testMode = false;

	public static void init()
    {
        DralelorRhinoQuota.setInstance(new DralelorRhinoQuotaImpl());
    }

	public static void __setTestMode(boolean testMode)
	{
	    __testMode = testMode;
	}
	
	/**
	 * Assumes the installed quota instance is a DralelorRhinoQuotaImpl, otherwise the cast fails.
	 * Re-reads the quota, which is why xmlSizeQuota is not final.
	 */
	public static void __resetXMLSizeQuota()
	{
	    ((DralelorRhinoQuotaImpl)DralelorRhinoQuota.getInstance()).xmlSizeQuota = Quota.get("api.jsXMLSize");
	}

	/**
     * Strings below 50,000 chars are not checked against the quota.
     */
    @Override
    public boolean quotaStringLength(String s)
    {
        // Null strings and strings under 50000 chars always pass.
        if (s != null)
        {
            int length = s.length();
                
            if (length >= 50000)
            {
                return stringLengthQuota.check(length);
            }
        }
        return true;
    }

    @Override
    public boolean quotaStringConcat(String s1, String s2)
    {
        // If either side is null the check is skipped. Otherwise the combined length is checked:
        // 30000 + 25000 = 55000 goes to the quota.
        if (s1 != null && s2 != null)
        {
            int newlength = s1.length() + s2.length();

            if (newlength >= 50000)
            {
                return stringLengthQuota.check(newlength);
            }
        }
        return true;
    }

    @Override
    public boolean quotaStringConcat(StringBuilder s1, String s2)
    {
        if (s1 != null && s2 != null)
        {
            int newlength = s1.length() + s2.length();

            if (newlength >= 50000)
            {
                return stringLengthQuota.check(newlength);
            }
        }
        return true;
    }
    
    @Override
    public boolean quotaObjectSize(int count)
    {
        if (count >= 500)
        {
            return objectSizeQuota.check(count);
        }
        return true;
    }
    
    @Override
    public boolean quotaArraySize(int count)
    {
        if (count >= 1000)
        {
            return arraySizeQuota.check(count);
        }
        return true;
    }
    
    @Override
    public boolean quotaXMLfromString(int count)
    {
        if (count >= 100000)
        {
            return xmlFromStringQuota.check(count);
        }
        return true;
    }
    
    @Override
    public boolean quotaXMLSize(int count)
    {
        if (count >= 100000 || __testMode)
        {
            return xmlSizeQuota.check(count);
        }
        return true;
    }
    
    @Override
    public void quotaEval()
    {
        // Eval is only checked for being enabled. Calls are not counted.
        evalQuota.checkEnabled();
    }

    @Override
    public boolean quotaObjectCreate(Scriptable obj)
    {
        // Objects are tracked only under a ScriptContext. Elsewhere creation always passes. Each
        // object is tracked, but counts below 10000 are not checked.
        Context cx = Context.getCurrentContext();
        if (cx != null && cx instanceof ScriptContext)
        {
            int n = ((ScriptContext)cx).trackNewObject(obj);
            if (n >= 10000)
            {
                return objectCountQuota.check(n);
            }
        }
        return true;
    }
    
    @Override
    public ScriptCallQuota createCallQuota(final Method method)
    {
        // ScriptQuota wins when both annotations are present. With neither, null is returned.
        if (method.getAnnotation(ScriptQuota.class) != null)
        {
            ScriptQuota squota = method.getAnnotation(ScriptQuota.class);
            return new ScriptMethodQuota(method, squota);
        }
        else if (method.getAnnotation(ScriptQuotaRef.class) != null)
        {
            ScriptQuotaRef squota = method.getAnnotation(ScriptQuotaRef.class);
            return new ScriptMethodQuota(method, squota);
        }

        return null;
    }

    @Override
    public ScriptCallQuota createCallQuota(Constructor<?> constructor)
    {
        if (constructor.getAnnotation(ScriptQuota.class) != null)
        {
            ScriptQuota squota = constructor.getAnnotation(ScriptQuota.class);
            return new ScriptMethodQuota(constructor, squota);
        } 
        else if (constructor.getAnnotation(ScriptQuotaRef.class) != null)
        {
            ScriptQuotaRef squota = constructor.getAnnotation(ScriptQuotaRef.class);
            return new ScriptMethodQuota(constructor, squota);
        }

        return null;
    }
}
