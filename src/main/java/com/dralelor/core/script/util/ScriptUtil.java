package com.dralelor.core.script.util;

import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.internal.engine.ScriptContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Converts values between Java and scripts, and accesses script properties.
 */
public class ScriptUtil
{
    /**
     * Converts a Java value for scripts: script-native values stay as they are,
     * everything else is wrapped by the context's wrap factory.
     */
    public static Object toScript(Scriptable scope, Object obj)
    {
        // Checked before the pass-through below, which would otherwise return every Number
        // unchanged.
        if (obj instanceof Number && AdapterFactory.needsWrapping(obj))
        {
            // BigDecimal, BigInteger: Context.javaToJS would hand them on as they are
            Context cx = Context.getCurrentContext();
            return cx.getWrapFactory().wrap(cx, scope, obj, null);
        }
        if (obj == null || obj instanceof String || obj instanceof Number || obj instanceof Boolean
                        || obj instanceof Scriptable)
        {
            return obj;
        }
        // Anything that is not script-native goes through Rhino's javaToJS, which uses the
        // context's wrap factory for Java objects.
        return Context.javaToJS(obj, scope);
    }

    /**
     * Converts the values of the array for scripts, in place.
     */
    public static Object[] toScript(Scriptable scope, Object[] objs)
    {
        for (int i = 0; i < objs.length; i++)
        {
            objs[i] = toScript(scope, objs[i]);
        }
        return objs;
    }

    /**
     * Converts the values of the array for scripts into a new array.
     */
    public static Object[] toScriptNewArray(Scriptable scope, Object[] objs)
    {
        // The clone is shallow: only the slots of the copy are replaced, and the caller's array
        // keeps its original values.
        return toScript(scope, objs.clone());
    }

    /**
     * Converts a script value to Java: wrappers and adapters are unwrapped,
     * undefined is null, strings are Java strings.
     */
    public static Object toJava(Object obj)
    {
        if (obj instanceof Wrapper)
        {
            // Unwrap first, so the checks below see the Java value rather than its wrapper.
            obj = ((Wrapper) obj).unwrap();
        }
        if (obj instanceof Undefined)
        {
            return null;
        }
        // Any CharSequence becomes an immutable String copy.
        if (obj instanceof CharSequence)
        {
            return obj.toString();
        }
        return AdapterFactory.toInternal(obj);
    }

    /**
     * Converts the values of the array to Java, in place.
     */
    public static void toJava(Object[] objs)
    {
        for (int i = 0; i < objs.length; i++)
        {
            objs[i] = toJava(objs[i]);
        }
    }

    /**
     * Converts a script value to the given Java type.
     */
    public static Object toJava(Object obj, Class<?> type)
    {
        Object result = toJava(obj);
        // A null type means no conversion is wanted. A null result is returned as it is, whatever
        // the type.
        if (type == null || result == null || type.isInstance(result))
        {
            return result;
        }
        // Converts the original script value, not the unwrapped result, so Rhino's conversion
        // rules apply to it.
        return Context.jsToJava(obj, type);
    }

    /**
     * Sets a property, wrapping the value for scripts.
     * 
     * @param unrestricted
     *            whether the value may be handed to scripts as internal object
     */
    public static void putProperty(Scriptable scope, String name, Object value, boolean unrestricted)
    {
        // The cast holds only while the current context factory creates ScriptContext instances.
        // The enter is paired with the exit in the finally block.
        ScriptContext cx = (ScriptContext) Context.enter();
        // Keep the caller's flag so that a put made while a script runs leaves that script's
        // setting as it was.
        boolean wasUnrestricted = cx.isUnrestricted();
        try
        {
            cx.setUnrestricted(unrestricted);
            ScriptableObject.putProperty(scope, name, toScript(scope, value));
        }
        finally
        {
            cx.setUnrestricted(wasUnrestricted);
            Context.exit();
        }
    }

    public static void removeProperty(Scriptable scope, String name)
    {
        ScriptableObject.deleteProperty(scope, name);
    }

    /**
     * Returns a property converted to Java, null if it doesn't exist.
     */
    public static Object getProperty(Scriptable scope, String name)
    {
        Object value = ScriptableObject.getProperty(scope, name);
        // NOT_FOUND becomes null, so a missing property and a property holding null or undefined
        // look the same to the caller.
        return value == Scriptable.NOT_FOUND ? null : toJava(value);
    }

    public static boolean hasProperty(Scriptable scope, String name)
    {
        return ScriptableObject.hasProperty(scope, name);
    }
}
