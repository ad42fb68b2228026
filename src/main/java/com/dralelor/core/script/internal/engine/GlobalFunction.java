package com.dralelor.core.script.internal.engine;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * A thin wrapper around an ordinary function to provide
 * the global scope expected by it.
 */
public class GlobalFunction extends BaseFunction
{
    static final long serialVersionUID = -990230777560877049L;

    private Scriptable owner;
    private Function function;

    /**
     * Create a GlobalFunction.
     * @param owner the global scope
     * @param function the function to be wrapped
     */
    public GlobalFunction(
        Scriptable owner, 
        Function function)
    {
        this.owner = owner;
        this.function = function;
    }

    /* (non-Javadoc)
     * @see org.mozilla.javascript.Function#call(org.mozilla.javascript.Context, org.mozilla.javascript.Scriptable, org.mozilla.javascript.Scriptable, java.lang.Object[])
     */
    @Override
    public Object call(
        Context        cx, 
        Scriptable     scope, 
        Scriptable     thisObj, 
        Object[] args
    )
    {
        // The wrapped function always runs with the owner scope as its this object. The caller's
        // thisObj is ignored.
        return function.call(
            cx, 
            scope, 
            owner, 
            args
        );
    }

    /* (non-Javadoc)
     * @see org.mozilla.javascript.Function#construct(org.mozilla.javascript.Context, org.mozilla.javascript.Scriptable, java.lang.Object[])
     */
    @Override
    public Scriptable construct(
        Context        cx, 
        Scriptable     scope,
        Object[] args
    )
    {
        // The wrapper can only be called, never used with new.
        throw new UnsupportedOperationException(
            "calling constructor on GlobalFunction"
        );
    }

    /* (non-Javadoc)
     * @see org.mozilla.javascript.BaseFunction#getDefaultValue(java.lang.Class)
     */
    @Override
    public Object getDefaultValue(Class<?> typeHint) {
        // Conversion to a primitive is delegated, so the wrapper converts exactly like the wrapped
        // function.
        return function.getDefaultValue(typeHint);
    }
}
