/*
 * Lets Java sorting use a script comparison function: each compare enters a context, converts both
 * arguments to script values and calls the function with its top-level scope as scope and this.
 */
package com.dralelor.core.script.util;

import java.util.Comparator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Adapts a script comparison function to a Java comparator.
 */
public class ComparatorAdapter implements Comparator<Object>
{
    private final Function function;

    public ComparatorAdapter(Function function)
    {
        this.function = function;
    }

    public int compare(Object o1, Object o2)
    {
        // the comparator may outlive the script, e.g. inside a TreeMap
        Context cx = Context.enter();
        try
        {
            Scriptable scope = ScriptableObject.getTopLevelScope(function);
            Object result = function.call(cx, scope, scope, new Object[] { ScriptUtil.toScript(scope, o1),
                            ScriptUtil.toScript(scope, o2) });
            double d = ScriptRuntime.toNumber(result);
            // The result is reduced to its sign, e.g. 0.5 gives 1; NaN, such as from undefined,
            // fails both tests and counts as equal.
            return d < 0 ? -1 : (d > 0 ? 1 : 0);
        }
        finally
        {
            // Balances Context.enter even when the script call throws.
            Context.exit();
        }
    }
}
