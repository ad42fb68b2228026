package com.dralelor.core.script.util;

import com.dralelor.core.script.internal.engine.ScriptContext;

import org.mozilla.javascript.Context;

/**
 * Access to the current script context, failing clearly when none is entered.
 */
public class ContextUtil
{
    /**
     * Returns the context of the current thread.
     * 
     * @throws IllegalStateException
     *             if no context is entered.
     */
    public static Context safeGetContext()
    {
        Context cx = Context.getCurrentContext();
        if (cx == null)
        {
            throw new IllegalStateException("No script context entered on thread '" + Thread.currentThread().getName() + "'.");
        }
        return cx;
    }

    /**
     * Returns the script context of the current thread.
     * 
     * @throws IllegalStateException
     *             if no script context is entered.
     */
    public static ScriptContext safeGetScriptContext()
    {
        return (ScriptContext) safeGetContext();
    }
}
