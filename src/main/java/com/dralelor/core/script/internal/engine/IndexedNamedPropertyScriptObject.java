package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.adapter.IndexedPropertySupport;
import com.dralelor.core.script.capi.adapter.NamedPropertySupport;
import com.dralelor.core.script.util.ScriptUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Wraps Java objects with indexed getter/setter methods and named property methods.
 *
 * The indexed getter methods wrapped by this class have the following signature:
 *
 * <ul>
 *   <li>Object __get(int index)</li>
 * </ul>
 *
 * The indexed setter methods wrapped by this class have the following signature:
 *
 * <ul>
 *   <li>void __put(int index, Object value)</li>
 * </ul>
 *
 * The named property accessor methods wrapped by this class have the following signatures:
 *
 * <ul>
 *   <li>Object __get(String name)</li>
 *   <li>void __put(String name, Object value)</li>
 *   <li>void __delete(String name)</li>
 * </ul>
 */
public class IndexedNamedPropertyScriptObject extends NamedPropertyScriptObject
{

    /**
     * Creates an instance of this class.
     *
     * @param scope the scope for the object
     * @param javaObject the Java object to be wrapped
     * @param staticType the static type of the object
     */
    public IndexedNamedPropertyScriptObject(Scriptable scope, Object javaObject, Class<?> staticType)
    {
        super(scope, javaObject, staticType);
    }

    /**
     * Integer indexes go to IndexedPropertySupport, while named access stays with the superclass.
     * The wrapped object must implement IndexedPropertySupport.
     */
    @Override
    public Object get (int index, Scriptable start)
    {
        Object result;

        try
        {
            result = ((IndexedPropertySupport) javaObject).__get(index);

        }
        catch (Exception exc)
        {
            // Any exception from the Java side becomes a script error that scripts can catch.
            throw Context.throwAsScriptRuntimeEx(exc);
        }

        // The sentinel is compared by identity. NOT_FOUND lets lookup continue along the prototype
        // chain, ending in undefined.
        if (result == NamedPropertySupport.PROPERTY_NOT_FOUND)
        {
            return NOT_FOUND;
        }

        return ScriptUtil.toScript(start, result);
    }

    @Override
    public void put (int index, Scriptable start, Object value)
    {
        // The script value is converted to a plain Java object before being stored.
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
        // Unlike get, put and delete, exceptions here propagate without conversion.
        return ((IndexedPropertySupport) javaObject).__has(index);
    }
}
