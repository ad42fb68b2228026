/*
 * Lets scripts use numeric property access on a Java object: get, put, delete and has are
 * forwarded to the object's __get, __put, __delete and __has. Exceptions from get, put and delete
 * reach the script as runtime errors. The PROPERTY_NOT_FOUND sentinel becomes Rhino's NOT_FOUND.
 * Values cross between script and Java through ScriptUtil.toScript and Context.jsToJava.
 */
package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.adapter.IndexedPropertySupport;
import com.dralelor.core.script.capi.adapter.NamedPropertySupport;
import com.dralelor.core.script.util.ScriptUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Wraps Java objects with indexed getter/setter methods.
 */
public class IndexedPropertyScriptObject extends CollectionSupportScriptObject 
{
    /**
     * Creates an instance of this class.
     *
     * @param scope the scope for the object
     * @param javaObject the Java object to be wrapped
     * @param staticType the static type of the object
     */
    public IndexedPropertyScriptObject (Scriptable scope, Object javaObject, Class<?> staticType)
    {
        super(scope, javaObject, staticType);
    }

    @Override
    public Object get (int index, Scriptable start)
    {
        Object result;

        try
        {
            // The cast is inside the try, so a wrapped object that does not implement
            // IndexedPropertySupport also ends up as a script runtime error.
            result = ((IndexedPropertySupport) javaObject).__get(index);            
        }
        catch (Exception exc)
        {
            throw Context.throwAsScriptRuntimeEx(exc);
        }

        // Compared by identity with the sentinel; returning NOT_FOUND tells Rhino that the index
        // has no value here.
        if (result == NamedPropertySupport.PROPERTY_NOT_FOUND)
        {
            return NOT_FOUND;
        }

        return ScriptUtil.toScript(start, result);
    }

    @Override
    public void put (int index, Scriptable start, Object value)
    {
        try
        {
            ((IndexedPropertySupport) javaObject).__put(index, Context.jsToJava(value, Object.class));
        }
        catch (Exception exc)
        {
            throw Context.throwAsScriptRuntimeEx(exc);
        }
    }

    @Override
    public void delete (int index)
    {
        try {
            ((IndexedPropertySupport) javaObject).__delete(index);
        }
        catch (Exception exc)
        {
            throw Context.throwAsScriptRuntimeEx(exc);
        }
    }
    
    @Override
    public boolean has (int index, Scriptable start)
    {
        // There is no try here, so exceptions from __has propagate without being converted to
        // script errors.
        return ((IndexedPropertySupport) javaObject).__has(index);
    }
}
